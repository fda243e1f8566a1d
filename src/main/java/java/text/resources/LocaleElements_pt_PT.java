/*
 * Gives ListResourceBundle the pt_PT entries, held in one static array that LocaleDecoder builds
 * from the string table at class load.
 */
package java.text.resources;

import java.util.ListResourceBundle;

public class LocaleElements_pt_PT extends ListResourceBundle {
    private static final String stringTable =
      "CountryPTCurrencySymbols\u20ACEUR,ISO3CountryPRTNamept_PT" +
      "NumberPatterns#,##0.####,##0%#,##0.00 \u00A4minimalDaysInFirstWeek4";
    private static final String encoded_contents =
        "";

    public Object[][] getContents() {
        // Returns that prebuilt array, so nothing is decoded per call.
        return contents;
    }

    private static final Object[][] contents = (Object[][]) new LocaleDecoder(encoded_contents, stringTable).decode(); 
}
