package text;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.Test;

/** The library's java.util.Formatter on the stand-in. */
class FormatterTest {

    static String f(Locale l, String fmt, Object... args) {
        return new Formatter(l).format(fmt, args).toString();
    }

    @Test
    void rendersEachConversionWithWidthPrecisionAndFlags() {
        assertEquals("  42|42   |00042|+42|1,234,567|(42)|ff|0XFF|010",
                f(Locale.US, "%4d|%-5d|%05d|%+d|%,d|%(d|%x|%#X|%#o", 42, 42, 42, 42, 1234567, -42, 255, 255, 8));
        assertEquals("3.142|  3.1|1.235e+04|12345.7|0x1.0p0",
                f(Locale.US, "%.3f|%5.1f|%.3e|%g|%a", 3.14159, 3.14159, 12345.678, 12345.678, 1.0));
        assertEquals("   hi|hel|UP|x|true|FALSE|%|b a a",
                f(Locale.US, "%5s|%.3s|%S|%c|%b|%B|%%|%8$s %7$s %<s", "hi", "hello", "up", 'x', true, false, "a", "b"));
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US);
        c.clear();
        c.set(2024, Calendar.FEBRUARY, 29, 14, 5, 7);
        assertEquals("2024-02-29 14:05:07|Thursday, February 29|02 PM", f(Locale.US, "%tF %<tT|%<tA, %<tB %<te|%<tI %<tp", c));
    }

    @Test
    void badFlagsAndArgumentsGiveTheirExceptions() {
        assertEquals("-", assertThrows(DuplicateFormatFlagsException.class, () -> f(Locale.US, "%--5d", 1)).getFlags());
        // An unknown character after '%' ends the flags and is read as the conversion.
        assertEquals("q", assertThrows(UnknownFormatConversionException.class, () -> f(Locale.US, "%q", 1)).getConversion());
        assertThrows(FormatFlagsConversionMismatchException.class, () -> f(Locale.US, "%#d", 1));
        assertThrows(MissingFormatWidthException.class, () -> f(Locale.US, "%-d", 1));
        assertThrows(IllegalFormatConversionException.class, () -> f(Locale.US, "%d", "x"));
        assertThrows(MissingFormatArgumentException.class, () -> f(Locale.US, "%s %s", "one"));
    }

    @Test
    void numberPatternsFollowTheLocaleSymbols() {
        assertEquals("1.234.567,89|-1,234e-04", f(Locale.GERMANY, "%,.2f|%.3e", 1234567.891, -0.00012345));
    }
}
