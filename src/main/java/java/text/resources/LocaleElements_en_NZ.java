/*
 * Provides the New Zealand English resource bundle. Its contents array is decoded a single time
 * during static initialization and then served by getContents.
 */
package java.text.resources;

import java.util.ListResourceBundle;

public class LocaleElements_en_NZ extends ListResourceBundle {
    /**
     * Overrides ListResourceBundle
     */
    public Object[][] getContents() {
        return contents;
    }

    /**
     * Carries country, currency, and date and time style entries. Any key a lookup finds missing
     * here is searched for in parent bundles through normal ResourceBundle lookup.
     */
    private static final String stringTable="CountryNZCurrencySymbols$NZD.FullDateStyleEEEE, d MMMM yyyyFullTimeStylehh:mm:ss a zISO3CountryNZLLongDateStyled MMMM yyyyLongTimeStyleH:mm:ssMediumDateStyled/MM/yyyyMediumTimeStyleHH:mm:ssNameen_NZShortDateStyled/MM/yyShortTimeStyleHH:mm";
    private static final String encoded_contents = "";

    private static final Object[][] contents = (Object[][]) new LocaleDecoder(encoded_contents, stringTable).decode();
}
