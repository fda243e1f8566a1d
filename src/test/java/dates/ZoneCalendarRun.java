/*
 * Prints labelled lines from the time zone and calendar classes so that the JVM which launched
 * this one can compare the whole output with expected text. It looks up zones by ID and reads one
 * from the zone file whose path is the first argument. It then queries offsets of a SimpleTimeZone
 * built from explicit rules and reuses one GregorianCalendar in the New York zone for adds, rolls,
 * steps across daylight-time changes, leniency and actual maxima. The calendar keeps its fields
 * from one check to the next, so each check sets the date before it acts.
 */
package dates;

import java.util.*;

/**
 * Runs in the JVM that ZoneCalendarTest starts: the library's GregorianCalendar, TimeZone,
 * SimpleTimeZone and PERCTimeZone patched in (with the JDK's Date). Prints what they give.
 */
public class ZoneCalendarRun {

    /**
     * MONTH is zero-based, so 1 is added; DST_OFFSET is in milliseconds, and dividing by 60000
     * gives minutes, for example 3600000 gives 60.
     */
    static String s(Calendar c) {
        return String.format("%04d-%02d-%02d %02d:%02d dst=%d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.DST_OFFSET) / 60000);
    }

    /**
     * One line per check, "label: value", which keeps the expected output a simple list of lines.
     */
    static void out(String what, Object v) {
        System.out.println(what + ": " + v);
    }

    public static void main(String[] a) {
        TimeZone ny = TimeZone.getTimeZone("America/New_York");
        // getOffset takes era, year, month, day, day of week and milliseconds of the day, and
        // returns the total offset in milliseconds at that local time, daylight saving included.
        out("zone", ny.getClass().getName() + " " + ny.getRawOffset() + " " + ny.useDaylightTime() + " "
                + ny.getOffset(GregorianCalendar.AD, 2024, Calendar.JULY, 1, Calendar.MONDAY, 0) + " "
                + TimeZone.getTimeZone("Australia/Sydney").getOffset(GregorianCalendar.AD, 2024, Calendar.JANUARY, 15, Calendar.MONDAY, 0));
        out("ids", TimeZone.getTimeZone("EST5EDT").getID() + " " + TimeZone.getTimeZone("GMT-03:30").getRawOffset()
                + " " + ny.getDisplayName(true, TimeZone.SHORT, Locale.US) + " " + TimeZone.getTimeZone("Foo/Bar").getID()
                + " " + TimeZone.getTimeZone("US/Hawaii").useDaylightTime());
        // The first argument is the path of the zone file written by the launching test, passed
        // after a colon.
        TimeZone local = TimeZone.getTimeZone(":" + a[0]);
        out("zone file in daylight time", local.getID() + " " + local.getRawOffset() + " " + local.useDaylightTime());

        // Daylight time from the last Sunday of March to the last Sunday of October, 01:00 UTC
        // (the start given as 02:00 standard time).
        SimpleTimeZone cet = new SimpleTimeZone(3600000, "CET", Calendar.MARCH, -1, Calendar.SUNDAY, 7200000,
                SimpleTimeZone.STANDARD_TIME, Calendar.OCTOBER, -1, Calendar.SUNDAY, 3600000, SimpleTimeZone.UTC_TIME, 3600000);
        // 2024-03-31 is the last Sunday of March. At 01:00 local (3600000 ms) daylight time hasn't
        // begun, so the offset is 3600000. At 02:00 plus 1 ms it has begun, giving 7200000. On 27
        // October at 01:30 daylight time still holds until 01:00 UTC, giving 7200000. 1 November
        // gives 3600000. A zone built without rules reports 0 DST savings.
        out("rules", cet.getOffset(GregorianCalendar.AD, 2024, Calendar.MARCH, 31, Calendar.SUNDAY, 3600000) + " "
                + cet.getOffset(GregorianCalendar.AD, 2024, Calendar.MARCH, 31, Calendar.SUNDAY, 2 * 3600000 + 1) + " "
                + cet.getOffset(GregorianCalendar.AD, 2024, Calendar.OCTOBER, 27, Calendar.SUNDAY, 5400000) + " "
                + cet.getOffset(GregorianCalendar.AD, 2024, Calendar.NOVEMBER, 1, Calendar.FRIDAY, 0) + " "
                + new SimpleTimeZone(3600000, "CET").getDSTSavings());
        try {
            // Month 12 lies outside 0..11, so the rule is refused and the exception message is
            // printed.
            cet.setStartRule(12, 1, 0);
        } catch (IllegalArgumentException e) {
            out("bad rule", e.getMessage());
        }

        GregorianCalendar c = new GregorianCalendar(ny, Locale.US);
        // clear() drops all fields, including the seconds and milliseconds of the current time, so
        // only the values set below decide the date.
        c.clear();
        c.set(2024, Calendar.JANUARY, 31, 10, 0);
        // 2024-01-31 plus one month clamps to 2024-02-29, the last day of a leap February; the
        // same step from 2023 gives 2023-02-28.
        c.add(Calendar.MONTH, 1);
        out("jan 31 + month", s(c));
        c.set(2023, Calendar.JANUARY, 31, 10, 0);
        c.add(Calendar.MONTH, 1);
        out("2023", s(c));
        c.set(2024, Calendar.FEBRUARY, 29, 10, 0);
        c.add(Calendar.YEAR, 1);
        out("feb 29 + year", s(c));
        c.set(2024, Calendar.DECEMBER, 31, 10, 0);
        c.add(Calendar.DAY_OF_MONTH, 1);
        out("dec 31 + day", s(c));
        c.set(2024, Calendar.DECEMBER, 31, 10, 0);
        // roll changes only the day within the month, so day 31 wraps to 1 and the month and year
        // stay: 2024-12-01.
        c.roll(Calendar.DAY_OF_MONTH, true);
        out("dec 31 roll day", s(c));
        c.set(2024, Calendar.JANUARY, 31, 10, 0);
        // Rolling by 13 in a 12-month year moves January to February, the day clamps to 29, and
        // the year stays 2024.
        c.roll(Calendar.MONTH, 13);
        out("jan 31 roll 13 months", s(c));
        c.set(2024, Calendar.MARCH, 9, 12, 0);
        long before = c.getTimeInMillis();
        // The wall time stays at 12:00 across the 2024-03-10 change, so the elapsed time is 23 h;
        // the fall change below gives 25 h.
        c.add(Calendar.DAY_OF_MONTH, 1);
        out("over spring change", s(c) + " " + (c.getTimeInMillis() - before) / 3600000 + "h");
        c.set(2024, Calendar.NOVEMBER, 2, 12, 0);
        before = c.getTimeInMillis();
        c.add(Calendar.DAY_OF_MONTH, 1);
        out("over fall change", s(c) + " " + (c.getTimeInMillis() - before) / 3600000 + "h");
        // 02:30 on 2024-03-10 doesn't exist in New York; the lenient calendar moves it to 03:30
        // daylight time.
        c.set(2024, Calendar.MARCH, 10, 2, 30);
        out("skipped hour", s(c));
        // 1900 is divisible by 100 but not by 400, so it is not a leap year; 2000 and 2024 are.
        out("leap", c.isLeapYear(1900) + " " + c.isLeapYear(2000) + " " + c.isLeapYear(2024));
        c.setLenient(false);
        c.set(2023, Calendar.FEBRUARY, 29);
        try {
            // The strict calendar rejects 2023-02-29 only when the fields are computed here, not
            // when they are set.
            c.getTimeInMillis();
        } catch (IllegalArgumentException e) {
            out("strict feb 29 2023", "rejected");
        }
        // Leniency is restored so that the out-of-range month below is normalised instead of
        // rejected.
        c.setLenient(true);
        c.clear();
        // Month -12 from 2024 normalises to January 2023, which starts on a Sunday and has 31
        // days: weeks 1-7, 8-14, 15-21, 22-28 and 29-31 give 5, and 31 days give at most 5 of each
        // weekday.
        c.set(2024, -12, 1);
        out("month -12", c.getActualMaximum(Calendar.WEEK_OF_MONTH) + " " + c.getActualMaximum(Calendar.DAY_OF_WEEK_IN_MONTH));
    }
}
