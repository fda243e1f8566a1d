/*
 * Hands ListResourceBundle the sl_SI entries, built once into a static array by LocaleDecoder.
 */
package java.text.resources;

import java.util.ListResourceBundle;

public class LocaleElements_sl_SI extends ListResourceBundle {
    /**
     * Text the decoder reads entries from, together with encoded_contents.
     */
    private static final String stringTable =
      "CountrySICurrencySymbolstolSIT,ISO3CountrySVNNamesl_SI" +
      "NumberPatterns#,##0.####,##0%\u00A4 #,##0.##";
    private static final String encoded_contents =
        "";

    public Object[][] getContents() {
        return contents;
    }

    private static final Object[][] contents = (Object[][]) new LocaleDecoder(encoded_contents, stringTable).decode(); 
}
