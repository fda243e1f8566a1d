/*
 * Provides the ar_LB locale resources: LocaleDecoder builds the key/value array from
 * encoded_contents and stringTable once at class initialization, and getContents returns that
 * array.
 */
package java.text.resources;

import java.util.ListResourceBundle;

public class LocaleElements_ar_LB extends ListResourceBundle {
    /**
     * Returns the shared static array itself, not a copy, so a write through it reaches every
     * later caller.
     */
    @Override
    public Object[][] getContents() {
        return contents;
    }

    /**
     * Keys and values are joined with no separator, and the trailing comments are not part of the
     * string; the currency symbol ends in U+200F, the right-to-left mark, and the Decimal
     * pattern's part after ';' gives negatives a trailing minus, so -1234.5 formats as 1,234.5-.
     */
    private static final String stringTable =
        "CountryLBCurrencySymbols" +
        "\u0644.\u0644.\u200F" +        // CurrencySymbol
        // ISO4217 Currency Data
        "LBP.ISO3CountryLBNMonths" +
        "\u0643\u0627\u0646\u0648\u0646 \u0627\u0644\u062b\u0627\u0646\u064A" +        // January
        "\u0634\u0628\u0627\u0637" +        // February
        "\u0622\u0630\u0627\u0631" +        // March
        "\u0646\u064A\u0633\u0627\u0646" +        // April
        "\u0646\u0648\u0627\u0631" +        // May
        "\u062D\u0632\u064A\u0631\u0627\u0646" +        // June
        "\u062A\u0645\u0648\u0632" +        // July
        "\u0622\u0628" +        // August
        "\u0623\u064A\u0644\u0648\u0644" +        // September
        "\u062A\u0634\u0631\u064A\u0646 \u0627\u0644\u0623\u0648\u0644" +        // October
        "\u062A\u0634\u0631\u064A\u0646 \u0627\u0644\u062B\u0627\u0646\u064A" +        // November
        "\u0643\u0627\u0646\u0648\u0646 \u0627\u0644\u0623\u0648\u0644" +        // December
        "Namear_LB" +
        "NumberPatterns" +
        "#,##0.###;#,##0.###-" +        // Decimal
        "#,##0%" +        // Percent
        "\u00A4 #,##0.##;\u00A4 #,##0.##-" +        // Currency
        "ShortMonths" +
        "ShortWeekDays" +
        "\u0627\u0644\u0623\u062D\u062F" +        // SUNDAY
        "\u0627\u0644\u0627\u062B\u0646\u064A\u0646" +        // MONDAY
        "\u0627\u0644\u062B\u0644\u0627\u062B\u0627\u0621" +        // TUESDAY
        "\u0627\u0644\u0623\u0631\u0628\u0639\u0627\u0621" +        // WEDNESDAY
        "\u0627\u0644\u062E\u0645\u064A\u0633" +        // THURSDAY
        "\u0627\u0644\u062C\u0645\u0639\u0629" +        // FRIDAY
        "\u0627\u0644\u0633\u0628\u062A"        // SATURDAY
        ;

    private static final String encoded_contents = "";

    /**
     * The cast throws ClassCastException if decode returns anything but an Object[][].
     */
    private static final Object[][] contents = (Object[][]) new LocaleDecoder(encoded_contents, stringTable).decode();
}
