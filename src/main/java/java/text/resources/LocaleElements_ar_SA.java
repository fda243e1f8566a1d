/*
 * Provides the ar_SA locale resources, decoded once at class initialization into the array
 * getContents returns.
 */
package java.text.resources;

import java.util.ListResourceBundle;

public class LocaleElements_ar_SA extends ListResourceBundle {
    @Override
    public Object[][] getContents() {
        return contents;
    }

    /**
     * The Decimal pattern keeps up to three decimals and puts a trailing minus on negatives, so
     * -1234.5678 formats as 1,234.568-.
     */
    private static final String stringTable =
        "CountrySACurrencySymbols" +
        "\u0631.\u0633.\u200F" +        // CurrencySymbol
        // ISO4217 Currency Data
        "SAR.ISO3CountrySAUNamear_SANumberPatterns" +
        "#,##0.###;#,##0.###-" +        // Decimal
        "#,##0%" +        // Percent
        "\u00A4 #,##0.##;\u00A4 #,##0.##-"        // Currency
        ;

    private static final String encoded_contents = "";

    private static final Object[][] contents = (Object[][]) new LocaleDecoder(encoded_contents, stringTable).decode();
}
