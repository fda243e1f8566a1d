/*
 * Provides pl_PL resource entries to ListResourceBundle, decoded once into a static array when the
 * class is initialized.
 */
package java.text.resources;

import java.util.ListResourceBundle;

public class LocaleElements_pl_PL extends ListResourceBundle {
    private static final String stringTable =
      "CountryPLCurrencySymbolsz\u0142PLN,ISO3CountryPOLNamepl_PL" +
      "NumberPatterns#,##0.####,##0%#,##0.## \u00A4ShortDateStyledd.MM.yy";
    private static final String encoded_contents =
        "";

    public Object[][] getContents() {
        // Every call returns the same array instance.
        return contents;
    }

    private static final Object[][] contents = (Object[][]) new LocaleDecoder(encoded_contents, stringTable).decode(); 
}
