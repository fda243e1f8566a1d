/*
 * Checks java.util.Formatter output against expected strings for each conversion, flag, width,
 * precision, argument index and locale. It also checks that each bad specifier raises its own
 * exception type. f() makes a new Formatter per call, so no output accumulates between checks.
 */
package text;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.*;

import org.junit.jupiter.api.Test;

/** The library's java.util.Formatter on the stand-in. */
class FormatterTest {

    static String f(Locale l, String fmt, Object... args) {
        return new Formatter(l).format(fmt, args).toString();
    }

    @Test
    void rendersEachConversionWithWidthPrecisionAndFlags() {
        // %(d puts a negative number in parentheses, %#X adds 0X, and %#o adds a leading 0.
        assertEquals("  42|42   |00042|+42|1,234,567|(42)|ff|0XFF|010",
                f(Locale.US, "%4d|%-5d|%05d|%+d|%,d|%(d|%x|%#X|%#o", 42, 42, 42, 42, 1234567, -42, 255, 255, 8));
        assertEquals("3.142|  3.1|1.235e+04|12345.7|0x1.0p0",
                f(Locale.US, "%.3f|%5.1f|%.3e|%g|%a", 3.14159, 3.14159, 12345.678, 12345.678, 1.0));
        // %8$s and %7$s pick arguments by position, and %<s repeats the last one used, giving b a
        // a.
        assertEquals("   hi|hel|UP|x|true|FALSE|%|b a a",
                f(Locale.US, "%5s|%.3s|%S|%c|%b|%B|%%|%8$s %7$s %<s", "hi", "hello", "up", 'x', true, false, "a", "b"));
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US);
        c.clear();
        c.set(2024, Calendar.FEBRUARY, 29, 14, 5, 7);
        // %<t reuses the one Calendar for every field.
        assertEquals("2024-02-29 14:05:07|Thursday, February 29|02 pm", f(Locale.US, "%tF %<tT|%<tA, %<tB %<te|%<tI %<tp", c));
    }

    @Test
    void roundsHalfUpPadsAndFormatsDatesAsSpecified() {
        // Rounding is half up on the decimal value: 2.25 gives 2.3, 2.5 gives 3, and 0.05 gives
        // 0.1. %#.0f keeps the point, and %g with 6 significant digits gives 0.000123400. A width
        // of 3 never truncates true or the hash, and %h prints hello's hashCode in hex.
        assertEquals("2.3|3|0.1|2.|-000003.50|0.000123400|true|5e918d2|    %",
                f(Locale.US, "%.1f|%.0f|%.1f|%#.0f|%010.2f|%g|%3b|%3h|%5%", 2.25, 2.5, new BigDecimal("0.05"), 2.0, -3.5, 0.0001234, true, "hello"));
        Calendar ny = Calendar.getInstance(TimeZone.getTimeZone("America/New_York"), Locale.US);
        ny.clear();
        ny.set(2024, Calendar.JULY, 4, 9, 5, 7);
        ny.set(Calendar.MILLISECOND, 89);
        Calendar in = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"), Locale.US);
        // The plain %tz after the %<t specifiers takes the next ordinary argument, in, because
        // relative references do not advance the index; millisecond 89 prints as nanoseconds
        // 089000000.
        assertEquals("24 089000000 -0400 EDT|+0530", f(Locale.US, "%ty %<tN %<tz %<tZ|%tz", ny, in));
        ny.set(Calendar.HOUR_OF_DAY, 0);
        // Hour 0 shows as 12 in both the 12-hour %tl and %tr.
        assertEquals("12 12:05:07 AM", f(Locale.US, "%tl %<tr", ny));
        // Digits and separators come from the ar-EG locale rather than ASCII.
        assertEquals("\u0661\u0662\u0663\u0664|\u0661\u066b\u0662\u0663\u0664\u0665\u0660\u0660e-\u0660\u0664",
                f(new Locale("ar", "EG"), "%d|%e", 1234, 0.00012345));
        assertEquals("1,234500e+03", f(new Locale("sv"), "%e", 1234.5));
    }

    @Test
    void badFlagsAndArgumentsGiveTheirExceptions() {
        // The exception names the flag that was repeated.
        assertEquals("-", assertThrows(DuplicateFormatFlagsException.class, () -> f(Locale.US, "%--5d", 1)).getFlags());
        // An unknown character after '%' ends the flags and is read as the conversion.
        assertEquals("q", assertThrows(UnknownFormatConversionException.class, () -> f(Locale.US, "%q", 1)).getConversion());
        // '#' does not apply to %d.
        assertThrows(FormatFlagsConversionMismatchException.class, () -> f(Locale.US, "%#d", 1));
        // '-' needs a width.
        assertThrows(MissingFormatWidthException.class, () -> f(Locale.US, "%-d", 1));
        assertThrows(IllegalFormatConversionException.class, () -> f(Locale.US, "%d", "x"));
        assertThrows(MissingFormatArgumentException.class, () -> f(Locale.US, "%s %s", "one"));
    }

    @Test
    void numberPatternsFollowTheLocaleSymbols() {
        // The German locale groups with a dot and uses a comma as the decimal point; 1.2345 rounds
        // half up to 1.235.
        assertEquals("1.234.567,89|-1,235e-04", f(Locale.GERMANY, "%,.2f|%.3e", 1234567.891, -0.00012345));
    }

    @Test
    void textAroundSpecifiersKeepsItsPlace() {
        assertEquals("$   42 each", f(Locale.US, "$%5d each", 42));
        Formattable tag = (fmt, flags, width, precision) -> fmt.format("<t>");
        assertEquals("a <t> b 7 <t>", f(Locale.US, "a %s b %d %s", tag, 7, tag));
        // %% uses no argument and %<d repeats 1, so the extra argument 2 is never printed and
        // raises nothing.
        assertEquals("1 % 1", f(Locale.US, "%d %% %<d", 1, 2));
    }
}
