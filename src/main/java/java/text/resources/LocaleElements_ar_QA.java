/*
 * Provides the ar_QA locale resources, decoded once at class initialization into the array
 * getContents returns.
 */
package java.text.resources;

import java.util.ListResourceBundle;

public class LocaleElements_ar_QA extends ListResourceBundle {
    @Override
    public Object[][] getContents() {
        return contents;
    }

    /**
     * In the Currency pattern U+00A4 is replaced by the currency symbol and two decimals at most
     * are kept, so 1234.567 gives 1,234.57.
     */
    private static final String stringTable =
        "CountryQACurrencySymbols" +
        "\u0631.\u0642.\u200F" +        // CurrencySymbol
        // ISO4217 Currency Data
        "QAR.ISO3CountryQATNamear_QANumberPatterns" +
        "#,##0.###;#,##0.###-" +        // Decimal
        "#,##0%" +        // Percent
        "\u00A4 #,##0.##;\u00A4 #,##0.##-"        // Currency
        ;

    private static final String encoded_contents = "";

    private static final Object[][] contents = (Object[][]) new LocaleDecoder(encoded_contents, stringTable).decode();
}
