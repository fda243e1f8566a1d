/*
 * Provides the South African English resource bundle. A decoder runs at static initialization to
 * produce the pairs array that getContents returns on each call.
 */
package java.text.resources;

import java.util.ListResourceBundle;

public class LocaleElements_en_ZA extends ListResourceBundle {
    /**
     * Overrides ListResourceBundle
     */
    public Object[][] getContents() {
        return contents;
    }

    private static final String stringTable="CountryZACurrencySymbolsRZAR.FullDateStyledd MMMM yyyyFullTimeStylehh:mm:ss aISO3CountryZAFLongDateStyleLongTimeStylehh:mm:ssMediumDateStyleyyyy/MM/ddMediumTimeStyleNameen_ZANumberPatterns#,##0.####,##0%\u00a4 #,##0.00;\u00a4-#,##0.00ShortDateStyleyy/MM/ddShortTimeStylehh:mm";
    private static final String encoded_contents = "";

    private static final Object[][] contents = (Object[][]) new LocaleDecoder(encoded_contents, stringTable).decode();
}
