/*
 * Hands ListResourceBundle the no_NO entries, which LocaleDecoder produces once from the string
 * table and the encoded contents string.
 */
package java.text.resources;

import java.util.ListResourceBundle;

public class LocaleElements_no_NO extends ListResourceBundle {
    private static final String stringTable =
      "CountryNOCurrencySymbolskrNOK,ISO3CountryNORNameno_NONumberPatterns" +
      "#,##0.####,##0%\u00A4 #,##0.00;\u00A4 -#,##0.00";
    private static final String encoded_contents =
        "";

    public Object[][] getContents() {
        // No decoding happens here, because the work was done in the static initializer below.
        return contents;
    }

    private static final Object[][] contents = (Object[][]) new LocaleDecoder(encoded_contents, stringTable).decode(); 
}
