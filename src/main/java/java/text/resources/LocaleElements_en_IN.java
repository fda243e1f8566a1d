/*
 * Provides the Indian English resource bundle from a pairs array that LocaleDecoder builds once
 * when the class initializes.
 */
package java.text.resources;

import java.util.ListResourceBundle;

public class LocaleElements_en_IN extends ListResourceBundle {
    /**
     * Overrides ListResourceBundle
     */
    public Object[][] getContents() {
        // Returns the same array reference on every call, so ListResourceBundle and any other
        // caller share one instance.
        return contents;
    }

    private static final String stringTable="CountryINCurrencySymbolsRs.INR.FullDateStyleEEEE, d MMMM, yyyyISO3CountryINDLongDateStyled MMMM, yyyyMediumDateStyled MMM, yyyyNameen_INShortDateStyled/M/yy";
    private static final String encoded_contents = "";

    private static final Object[][] contents = (Object[][]) new LocaleDecoder(encoded_contents, stringTable).decode();
}
