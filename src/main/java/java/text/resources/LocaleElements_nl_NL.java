/*
 * Supplies the nl_NL locale's resource entries to ListResourceBundle from a single static array
 * built when the class loads.
 */
package java.text.resources;

import java.util.ListResourceBundle;

public class LocaleElements_nl_NL extends ListResourceBundle {
    private static final String stringTable =
      "CountryNLCurrencySymbols\u20ACEUR,ISO3CountryNLDNamenl_NL" +
      "NumberPatterns#,##0.####,##0%\u00A4 #,##0.00;\u00A4 #,##0.00-";
    private static final String encoded_contents =
        "";

    public Object[][] getContents() {
        // Returns the shared decoded array rather than a new one per call.
        return contents;
    }

    private static final Object[][] contents = (Object[][]) new LocaleDecoder(encoded_contents, stringTable).decode(); 
}
