/*
 * Provides the ar_OM locale resources, decoded once at class initialization into the array
 * getContents returns.
 */
package java.text.resources;

import java.util.ListResourceBundle;

public class LocaleElements_ar_OM extends ListResourceBundle {
    @Override
    public Object[][] getContents() {
        return contents;
    }

    /**
     * Pieces run together with no separator; the currency symbol ends in U+200F, the right-to-left
     * mark.
     */
    private static final String stringTable =
        "CountryOMCurrencySymbols" +
        "\u0631.\u0639.\u200F" +        // CurrencySymbol
        // ISO4217 Currency Data
        "OMR.ISO3CountryOMNNamear_OM"
        ;

    private static final String encoded_contents = "";

    private static final Object[][] contents = (Object[][]) new LocaleDecoder(encoded_contents, stringTable).decode();
}
