/*
 * Provides the ru_RU locale's entries to ListResourceBundle from an array decoded once during
 * class initialization.
 */
package java.text.resources;

import java.util.ListResourceBundle;

public class LocaleElements_ru_RU extends ListResourceBundle {
    private static final String stringTable =
      "CountryRUCurrencySymbols\u0440\u0443\u0431.RUB,ISO3CountryRUSNameru_RU" +
      "NumberPatterns#,##0.####,##0%#,##0.## \u00A4";
    private static final String encoded_contents =
        "";

    public Object[][] getContents() {
        // ListResourceBundle reads its entries through this method, and it gets the same array
        // each time.
        return contents;
    }

    private static final Object[][] contents = (Object[][]) new LocaleDecoder(encoded_contents, stringTable).decode(); 
}
