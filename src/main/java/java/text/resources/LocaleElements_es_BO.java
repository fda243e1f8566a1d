/*
 * Provides the Bolivian Spanish resource bundle. LocaleDecoder builds its pairs array a single
 * time at static initialization, and getContents returns that array.
 */
package java.text.resources;

import java.util.ListResourceBundle;

public class LocaleElements_es_BO extends ListResourceBundle {
    /**
     * Overrides ListResourceBundle
     */
    public Object[][] getContents() {
        return contents;
    }

    /**
     * The time styles here use hh, a 12-hour field, together with the AM/PM marker a. For example,
     * 14:05 would format as 02:05 followed by the PM text.
     */
    private static final String stringTable="CountryBOCurrencySymbolsB$BOB.DecimalSymbols0,%\u2030-#;\u221e\ufffdFullTimeStylehh:mm:ss a zISO3CountryBOLLongTimeStyleMediumDateStyledd-MM-yyyyMediumTimeStylehh:mm:ss aNamees_BOShortDateStyledd-MM-yyShortTimeStylehh:mm a";
    private static final String encoded_contents = "";

    private static final Object[][] contents = (Object[][]) new LocaleDecoder(encoded_contents, stringTable).decode();
}
