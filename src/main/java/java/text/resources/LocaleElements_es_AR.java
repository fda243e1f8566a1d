/*
 * Provides the Argentine Spanish resource bundle, whose pairs array is decoded once at class
 * initialization and shared by all callers of getContents.
 */
package java.text.resources;

import java.util.ListResourceBundle;

public class LocaleElements_es_AR extends ListResourceBundle {
    /**
     * Overrides ListResourceBundle
     */
    public Object[][] getContents() {
        return contents;
    }

    /**
     * In FullTimeStyle, 'h' is a quoted literal letter and '' yields one apostrophe in
     * SimpleDateFormat. For example, 14:30 formats as 14h'30 followed by the zone.
     */
    private static final String stringTable="CountryARCurrencySymbols$ARS,FullTimeStyleHH'h'''mm zISO3CountryARGMediumDateStyledd/MM/yyyyMediumTimeStyleHH:mm:ssNamees_ARNumberPatterns#,##0.####,##0%\u00a4#,##0.00;\u00a4-#,##0.00ShortDateStyledd/MM/yyShortTimeStyleHH:mm";
    private static final String encoded_contents = "";

    private static final Object[][] contents = (Object[][]) new LocaleDecoder(encoded_contents, stringTable).decode();
}
