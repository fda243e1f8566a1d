/*
 * Serves sk_SK resource entries to ListResourceBundle, decoding them once from the string table at
 * class load.
 */
package java.text.resources;

import java.util.ListResourceBundle;

public class LocaleElements_sk_SK extends ListResourceBundle {
    private static final String stringTable =
      "CountrySKCurrencySymbolsSkSKK,ISO3CountrySVKNamesk_SK" +
      "NumberPatterns#,##0.####,##0%#,##0.00 \u00A4";
    private static final String encoded_contents =
        "";

    public Object[][] getContents() {
        return contents;
    }

    /**
     * The cast assumes decode yields an Object[][], and class initialization fails if it does not.
     */
    private static final Object[][] contents = (Object[][]) new LocaleDecoder(encoded_contents, stringTable).decode(); 
}
