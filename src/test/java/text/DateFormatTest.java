/*
 * Formats one fixed instant with SimpleDateFormat in several patterns, locales and zones, and
 * parses each result back. It then checks that bad text and bad patterns are rejected, and covers
 * the default pattern, empty input, a summer offset and how the Date(String) constructor reads
 * twelve o'clock. sdf() sets the zone on each formatter, since the output depends on it.
 */
package text;

import static org.junit.jupiter.api.Assertions.*;

import java.text.*;
import java.util.*;

import org.junit.jupiter.api.Test;

/** The library's SimpleDateFormat (over the JDK's Calendar and zones, as on the stand-in). */
class DateFormatTest {

    static final Date WHEN = new Date(1710090123000L); // 2024-03-10 17:02:03 UTC, 13:02:03 EDT

    static SimpleDateFormat sdf(String pattern, Locale l, String zone) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, l);
        f.setTimeZone(TimeZone.getTimeZone(zone));
        return f;
    }

    @Test
    void formatsAndParsesBackInSeveralPatternsAndLocales() throws Exception {
        String[][] cases = {
            { "yyyy-MM-dd HH:mm:ss", "en", "GMT", "2024-03-10 17:02:03" },
            { "EEEE, d MMMM yyyy HH:mm z", "en", "America/New_York", "Sunday, 10 March 2024 13:02 EDT" },
            { "EEEE d MMMM yyyy HH:mm", "nl", "Europe/Amsterdam", "zondag 10 maart 2024 18:02" },
            { "EEEE d MMMM yyyy HH:mm", "fr", "Europe/Paris", "dimanche 10 mars 2024 18:02" },
            { "dd.MM.yyyy HH:mm:ss Z", "de", "Asia/Tokyo", "11.03.2024 02:02:03 +0900" },
            { "G yyyy 'day' D, h:mm:ss a", "en", "GMT", "AD 2024 day 70, 5:02:03 PM" },
            { "y-M-d HH:mm", "en", "GMT", "2024-3-10 17:02" },
        };
        for (String[] c : cases) {
            SimpleDateFormat f = sdf(c[0], new Locale(c[1]), c[2]);
            assertEquals(c[3], f.format(WHEN), c[0]);
            // Compared to the minute: patterns without seconds parse back to :00, and integer
            // division by 60000 drops the 3 seconds of WHEN on both sides; patterns with z or Z
            // read the zone from the text, the others use the formatter's zone.
            assertEquals(WHEN.getTime() / 60000, f.parse(c[3]).getTime() / 60000, c[0]);
        }
        // A two-digit year lands in the 100 years that start 80 years back.
        assertEquals(2030 - 1900, sdf("dd/MM/yy", Locale.US, "GMT").parse("05/06/30").getYear());
    }

    @Test
    void unparseableTextAndBadPatternsAreRejected() {
        assertThrows(ParseException.class, () -> sdf("yyyy-MM-dd", Locale.US, "GMT").parse("not a date"));
        // Foo is not a month name in the US locale.
        assertThrows(ParseException.class, () -> sdf("MMM d", Locale.US, "GMT").parse("Foo 3"));
        // q is not a pattern letter.
        assertThrows(IllegalArgumentException.class, () -> new SimpleDateFormat("yyyy-qq"));
        // The quote is never closed.
        assertThrows(IllegalArgumentException.class, () -> new SimpleDateFormat("'open"));
        SimpleDateFormat strict = sdf("MM/dd/yyyy", Locale.US, "GMT");
        strict.setLenient(false);
        // Strict parsing rejects a day past the month's end instead of rolling it into the next
        // month.
        assertThrows(ParseException.class, () -> strict.parse("02/30/2024"));
    }

    @Test
    void defaultStylesComeFromTheBaseLocaleBundle() {
        // The no-argument constructor uses the short date and short time styles; the expected text
        // is the US-style pattern from the base bundle.
        assertEquals("M/d/yy h:mm a", new SimpleDateFormat().toPattern());
    }

    @Test
    void emptyTextTwelveOClockAndSummerOffsets() {
        assertThrows(ParseException.class, () -> sdf("yyyy-MM-dd", Locale.US, "GMT").parse(""));
        // London is on summer time at this instant, so the offset is +0100 rather than +0000.
        assertEquals("2024-07-03 +0100", sdf("yyyy-MM-dd Z", Locale.US, "Europe/London").format(new Date(1720000000000L)));
        // 12 pm stays hour 12 and 12 am becomes hour 0.
        assertEquals(12, new Date("Mar 14 2024 12:30 pm").getHours());
        assertEquals(0, new Date("Mar 14 2024 12:30 am").getHours());
    }
}
