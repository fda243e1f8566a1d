/*
 * Provides the United States English resource bundle, decoded once at class load into the array
 * that getContents returns.
 */
package java.text.resources;

import java.util.ListResourceBundle;

public class LocaleElements_en_US extends ListResourceBundle {
    /**
     * Overrides ListResourceBundle
     */
    public Object[][] getContents() {
        return contents;
    }

    private static final String stringTable="CountryUSCurrencySymbols$USD.ISO3CountryUSANameen_USNumberPatterns#,##0.####,##0%\u00a4#,##0.00;(\u00a4#,##0.00)";
    private static final String encoded_contents = "";

    private static final Object[][] contents = (Object[][]) new LocaleDecoder(encoded_contents, stringTable).decode();
}
