/*
 * Provides the British English resource bundle. A single pairs array is decoded once at class
 * initialization and shared by all getContents callers.
 */
package java.text.resources;

import java.util.ListResourceBundle;

public class LocaleElements_en_GB extends ListResourceBundle {
    /**
     * Overrides ListResourceBundle
     */
    public Object[][] getContents() {
        return contents;
    }

    /**
     * Key names and values run together with no separators, here including the week settings
     * firstDayOfWeek and minimalDaysInFirstWeek. The string itself marks no boundaries between
     * them.
     */
    private static final String stringTable="CountryGBCurrencySymbols\u00a3GBP.FullDateStyledd MMMM yyyyFullTimeStyleHH:mm:ss 'o''clock' zISO3CountryGBRLongDateStyleLongTimeStyleHH:mm:ss zMediumDateStyledd-MMM-yyyyMediumTimeStyleHH:mm:ssNameen_GBShortDateStyledd/MM/yyShortTimeStyleHH:mmfirstDayOfWeek2minimalDaysInFirstWeek4";
    private static final String encoded_contents = "";

    private static final Object[][] contents = (Object[][]) new LocaleDecoder(encoded_contents, stringTable).decode();
}
