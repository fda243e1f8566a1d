/*
 * Serves the pt_BR locale's entries, including its date and time style patterns, to
 * ListResourceBundle after decoding them once at class load.
 */
package java.text.resources;

import java.util.ListResourceBundle;

public class LocaleElements_pt_BR extends ListResourceBundle {
    private static final String stringTable =
      "CountryBRCurrencySymbolsR$BRL,FullTimeStyleHH'h'mm'min'ss's' z" +
      "ISO3CountryBRALongTimeStyleH'h'm'min's's' zMediumDateStyledd/MM/yyyy" +
      "MediumTimeStyleHH:mm:ssNamept_BRShortDateStyledd/MM/yyShortTimeStyleHH:mm";
    private static final String encoded_contents =
        "";

    public Object[][] getContents() {
        return contents;
    }

    /**
     * The two string constants are already set when this decode runs.
     */
    private static final Object[][] contents = (Object[][]) new LocaleDecoder(encoded_contents, stringTable).decode(); 
}
