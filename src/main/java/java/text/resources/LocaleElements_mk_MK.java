/*
 * Gives ListResourceBundle this locale's entries, decoded once at class load from the string table
 * by LocaleDecoder.
 */
package java.text.resources;

import java.util.ListResourceBundle;

public class LocaleElements_mk_MK extends ListResourceBundle {
    private static final String stringTable =
      "CountryMKCurrencySymbolsDenMKD,ISO3CountryNamemk_MKNumberPatterns#,##0.###;(#,##0.###)#,##0%\u00A4 #,##0.##";
    private static final String encoded_contents =
        "";

    public Object[][] getContents() {
        return contents;
    }

    /**
     * Runs at class initialization, and getContents hands back this same array every time.
     */
    private static final Object[][] contents = (Object[][]) new LocaleDecoder(encoded_contents, stringTable).decode(); 
}
