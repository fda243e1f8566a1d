/*
 * Supplies entries for the no_NO_NY variant to ListResourceBundle, decoded once at class load.
 */
package java.text.resources;

import java.util.ListResourceBundle;

public class LocaleElements_no_NO_NY extends ListResourceBundle {
    private static final String stringTable =
      "Nameno_NO_NYShortWeekDayssum\u00E5tyontofrlauVariantNYWeekDayssundagm\u00E5ndagtysdagonsdagtorsdagfredaglaurdag";
    private static final String encoded_contents =
        "";

    public Object[][] getContents() {
        return contents;
    }

    private static final Object[][] contents = (Object[][]) new LocaleDecoder(encoded_contents, stringTable).decode(); 
}
