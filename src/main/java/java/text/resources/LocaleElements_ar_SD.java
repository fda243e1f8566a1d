/*
 * Provides the ar_SD locale resources, decoded once at class initialization into the array
 * getContents returns.
 */
package java.text.resources;

import java.util.ListResourceBundle;

public class LocaleElements_ar_SD extends ListResourceBundle {
    @Override
    public Object[][] getContents() {
        return contents;
    }

    private static final String stringTable =
        "CountrySDCurrencySymbols" +
        "\u062C.\u0633.\u200F" +        // CurrencySymbol
        // ISO4217 Currency Data
        "SDD.ISO3CountrySDNNamear_SDNumberPatterns" +
        "#,##0.###;#,##0.###-" +        // Decimal
        "#,##0%" +        // Percent
        "\u00A4 #,##0.##;\u00A4 #,##0.##-"        // Currency
        ;

    private static final String encoded_contents = "";

    /**
     * Both strings are constants, already set when this runs; the cast throws ClassCastException
     * unless decode returns an Object[][].
     */
    private static final Object[][] contents = (Object[][]) new LocaleDecoder(encoded_contents, stringTable).decode();
}
