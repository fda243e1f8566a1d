/*
 * Provides the ar_MA locale resources, decoded once at class initialization into the array
 * getContents returns.
 */
package java.text.resources;

import java.util.ListResourceBundle;

public class LocaleElements_ar_MA extends ListResourceBundle {
    @Override
    public Object[][] getContents() {
        return contents;
    }

    /**
     * In the Percent pattern the value is multiplied by 100, so 0.25 formats as 25%, with no
     * decimals kept.
     */
    private static final String stringTable =
        "CountryMACurrencySymbols" +
        "\u062F.\u0645.\u200F" +        // CurrencySymbol
        // ISO4217 Currency Data
        "MAD.ISO3CountryMARNamear_MANumberPatterns" +
        "#,##0.###;#,##0.###-" +        // Decimal
        "#,##0%" +        // Percent
        "\u00A4 #,##0.##;\u00A4 #,##0.##-"        // Currency
        ;

    private static final String encoded_contents = "";

    private static final Object[][] contents = (Object[][]) new LocaleDecoder(encoded_contents, stringTable).decode();
}
