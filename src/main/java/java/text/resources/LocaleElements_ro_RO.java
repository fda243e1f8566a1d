/*
 * Supplies ro_RO resource entries to ListResourceBundle, decoded once from the string constants
 * when the class initializes.
 */
package java.text.resources;

import java.util.ListResourceBundle;

public class LocaleElements_ro_RO extends ListResourceBundle {
    private static final String stringTable =
      "CountryROCurrencySymbolsLEIRON,ISO3CountryROUNamero_RO" +
      "NumberPatterns#,##0.####,##0%#,##0.00 \u00A4";
    private static final String encoded_contents =
        "";

    public Object[][] getContents() {
        return contents;
    }

    /**
     * Any exception thrown by decode or by the cast here stops the class from initializing.
     */
    private static final Object[][] contents = (Object[][]) new LocaleDecoder(encoded_contents, stringTable).decode(); 
}
