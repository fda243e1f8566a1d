/*
 * Provides the nl_BE locale's entries to ListResourceBundle, decoded once when the class
 * initializes.
 */
package java.text.resources;

import java.util.ListResourceBundle;

public class LocaleElements_nl_BE extends ListResourceBundle {
    private static final String stringTable =
      "CountryBECurrencySymbols\u20ACEUR,FullTimeStyleH.mm' u. 'z" +
      "ISO3CountryBELNamenl_BENumberPatterns#,##0.####,##0%#,##0.00 \u00A4" +
      "ShortDateStyled/MM/yy";
    private static final String encoded_contents =
        "";

    public Object[][] getContents() {
        return contents;
    }

    /**
     * The string fields are compile-time constants, so both are set before this runs.
     */
    private static final Object[][] contents = (Object[][]) new LocaleDecoder(encoded_contents, stringTable).decode(); 
}
