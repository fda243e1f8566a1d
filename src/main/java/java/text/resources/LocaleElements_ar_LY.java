/*
 * Provides the ar_LY locale resources: LocaleDecoder turns encoded_contents and stringTable into
 * the key/value array once at class initialization, and getContents returns that same array on
 * each call.
 */
package java.text.resources;

import java.util.ListResourceBundle;

public class LocaleElements_ar_LY extends ListResourceBundle {
    @Override
    public Object[][] getContents() {
        return contents;
    }

    private static final String stringTable =
        "CountryLYCurrencySymbols" +
        "\u062F.\u0644.\u200F" +        // CurrencySymbol
        // ISO4217 Currency Data
        "LYD.ISO3CountryLBY" +
        "Namear_LY"
        ;

    private static final String encoded_contents = "";

    private static final Object[][] contents = (Object[][]) new LocaleDecoder(encoded_contents, stringTable).decode();
}
