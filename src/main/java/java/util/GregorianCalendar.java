/*
 * Implements a Gregorian calendar with a movable Julian-to-Gregorian cutover, on top of Calendar's
 * field storage. computeFields turns the millisecond time into fields using a day count whose
 * years are kept as offsets from 1900, taking ten days off before the cutover. computeTime goes
 * the other way: it copies the first nine fields into temp_fields, fills defaults, picks a
 * strategy from whichever date field was set most recently, then applies the zone and daylight
 * offsets. add and roll complete both forms first, then either move time directly or rewrite
 * fields for the next recomputation. gYear and gDay mirror gregorianCutover and must be rebuilt
 * whenever it changes.
 */
package java.util;

import java.io.IOException;
import java.io.ObjectInputStream;

public class GregorianCalendar extends Calendar  {
	 public static final int BC = 0;
	    public static final int AD = 1;

	    /**
	     * Days before each zero-based month in a leap year, so lmos[m] + d is a day of the year.
	     * Searching down from index 11 for the first entry below a day of the year recovers the
	     * month: day 61 stops at index 2 (60), which gives March 1.
	     */
	    static int[] lmos = { 0, 31, 60, 91, 121, 152, 182, 213, 244, 274, 305, 335 };
	    /**
	     * Common-year version of lmos: day 60 stops at index 2 (59), which gives March 1, while
	     * day 59 stops at index 1 (31), which gives February 28.
	     */
	    static int[] mos = { 0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334 };
	    /**
	     * Month lengths by zero-based month, leap year; checkFields also uses this table to bound
	     * DAY_OF_MONTH before the year is known.
	     */
	    static int[] ldays = { 31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
	    static int[] days = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

	    /**
	     * Equals TBIAS_DAYS whole days in milliseconds (25567 * 86400000); computeTime subtracts
	     * it to move a dayMS result back onto the Date epoch.
	     */
	    static final long TBIAS = 2208988800000L;
	    /**
	     * Added in computeFields to days counted from the Date epoch, so they share the origin of
	     * dayMS and daysTo, where 365 * 70 + daysTo(gYear, 70, 0) = 25550 + 17 gives this same
	     * value.
	     */
	    static final long TBIAS_DAYS = 25567;
	    /**
	     * Default gYear, in the same minus-1900 form; the static helpers computeDayOfWeek and
	     * daysInMonth always use it and its DEFAULT_GDAY partner, whatever the instance cutover
	     * is.
	     */
	    static final int DEFAULT_GYEAR = -318;
	    static final int DEFAULT_GDAY = 288;
	    /**
	     * readObject compares the restored cutover with this to decide whether gYear and gDay can
	     * take their defaults instead of being recomputed.
	     */
	    static final long DEFAULT_GREGORIAN_CUTOVER = -12219292800000L;
	    /**
	     * Covers fields 0 to 8, ERA through DAY_OF_WEEK_IN_MONTH, in Calendar's numbering;
	     * computeTime depends on that order when it copies fields in and later writes back 0
	     * through DAY_OF_WEEK.
	     */
	    static final int TEMP_FIELD_COUNT = 9;

	    /**
	     * Bounds indexed by Calendar field number, one entry for each of the 17 fields;
	     * checkFields validates set fields against minVal and maxVal when the calendar is not
	     * lenient.
	     */
	    static int[] minVal = { 0, 1, 0, 1, 0, 1, 1, 1, -1, 0, 0, 0, 0, 0, 0, -43200000, 0 };
	    static int[] maxVal = { 1, 292278994, 11, 53, 6, 31, 366, 7, 6, 1, 11, 23, 59, 59, 999, 43200000, 3600000 };
	    static int[] leastMaxVal = { 1, 292269054, 11, 52, 4, 28, 365, 7, 4, 1, 11, 23, 59, 59, 999, 43200000, 3600000 };

	    /**
	     * Serialized, unlike gYear and gDay, which readObject rebuilds from it.
	     */
	    private long gregorianCutover = DEFAULT_GREGORIAN_CUTOVER;
	    /**
	     * Cutover year minus 1900. isLeap applies the every-fourth-year rule to all years up to
	     * it, and daysTo and dayOfWeek take it as their pivot.
	     */
	    private transient int gYear = DEFAULT_GYEAR;
	    /**
	     * Day of the year of the cutover; dayOfWeek(year, month, bias) removes ten days from month
	     * starts at or past it within the cutover year.
	     */
	    private transient int gDay = DEFAULT_GDAY;
	    /**
	     * Highest stamp at the end of the last computeFields; a field stamped above this was set
	     * by the caller since then, which checkFields and the ZONE_OFFSET test in computeTime rely
	     * on.
	     */
	    private transient int stamp_at_last_complete = 0;
	    /**
	     * Scratch copy of fields 0 to 8 that computeTime normalizes, so the caller's fields change
	     * only if the results are written back.
	     */
	    private transient int[] temp_fields = new int[TEMP_FIELD_COUNT];
	    /**
	     * Time of day computed by computeTime; computeTimeMD and computeTimeDOY move any whole
	     * days in it into the date and leave only the remainder here.
	     */
	    private transient long millis_since_midnight = 0;
	    // ten days, in milliseconds, dropped at the Gregorian cutover
	    private static final long gAdjust = 24 * 60 * 60 * 1000 * 10;

	    private static final long serialVersionUID = -8125100834729963327L;

	    public GregorianCalendar () {
	        this (TimeZone.getDefault (), Locale.getDefault ());
	    }

	    public GregorianCalendar (TimeZone zone) {
	        this (zone, Locale.getDefault ());
	    }

	    public GregorianCalendar (Locale locale) {
	        this (TimeZone.getDefault (), locale);
	    }

	    /**
	     * The offset fields are cleared so that computeFields fills them from the zone, and
	     * complete then makes every field agree with the current instant.
	     */
	    public GregorianCalendar (TimeZone zone, Locale locale) {
	        super (zone, locale);
	        clear (Calendar.ZONE_OFFSET);
	        clear (Calendar.DST_OFFSET);
	        setTime (new Date ());
	        complete ();
	    }

	    /**
	     * Only fields are set here; the millisecond time waits for computeTime. ERA is forced to
	     * AD, so the year argument counts as an AD year.
	     */
	    public GregorianCalendar (int year, int month, int day) {
	        set (year, month, day);
	        set (Calendar.ERA, GregorianCalendar.AD);
	    }

	    public GregorianCalendar (int year, int month, int day, int hour, int minute) {
	        set (year, month, day, hour, minute);
	        set (Calendar.ERA, GregorianCalendar.AD);
	    }

	    public GregorianCalendar (int year, int month, int day, int hour, int minute, int second) {
	        set (year, month, day, hour, minute, second);
	        set (Calendar.ERA, GregorianCalendar.AD);
	    }

	    GregorianCalendar (Date time) {
	        this (time, TimeZone.getDefault (), Locale.getDefault ());
	    }

	    GregorianCalendar (Date time, TimeZone zone) {
	        this (time, zone, Locale.getDefault ());
	    }

	    /**
	     * Same as the zone and locale constructor, but placed at the given instant instead of now.
	     */
	    GregorianCalendar (Date time, TimeZone zone, Locale locale) {
	        super (zone, locale);
	        clear (Calendar.ZONE_OFFSET);
	        clear (Calendar.DST_OFFSET);
	        setTime (time);
	        complete ();
	    }

	    /**
	     * ERA, YEAR and MONTH are changed as fields and left stale for the next computeTime; every
	     * other field moves time by a fixed span and recomputes the fields at once. A zero amount
	     * returns before anything is completed, and any other field throws
	     * IllegalArgumentException.
	     */
	    @Override
	    public void add(int field, int value) {
	        if (value == 0)
	            return;
	        complete ();
	        switch (field) {
	        case Calendar.ERA:
	            // Only -1 from AD or +1 from BC switches the era; other amounts leave it as it is
	            // but still mark time and fields stale.
	            if (internalGet (Calendar.ERA) == 1 && value == -1)
	                internalSet (Calendar.ERA, 0);
	            else if (internalGet (Calendar.ERA) == 0 && value == 1)
	                internalSet (Calendar.ERA, 1);
	            isTimeSet = areFieldsSet = false;
	            return;
	        case Calendar.YEAR: {
	            int year;
	            // Works on a signed year where 1 BC is 0: 2 BC plus 3 gives 1 - 2 + 3 = 2, which
	            // is AD 2, and a result of 0 or less maps back to BC as 1 - year.
	            if (internalGet (Calendar.ERA) == 1)
	                year = internalGet (Calendar.YEAR) + value;
	            else
	                year = 1 - internalGet (Calendar.YEAR) + value;
	            int fixedYear, fixedEra;
	            if (year > 0) {
	                fixedYear = year;
	                fixedEra = 1;
	            } else {
	                fixedYear = 1 - year;
	                fixedEra = 0;
	            }
	            internalSet (Calendar.ERA, fixedEra);
	            internalSet (Calendar.YEAR, fixedYear);
	            // When the target year is not leap, February 29 becomes 28 and day 366 becomes
	            // 365. set rather than internalSet gives the clamped field a newer stamp, so
	            // computeTime resolves the date through it.
	            if (!isLeap (year - 1900)) {
	                if (internalGet (Calendar.MONTH) == 1 && internalGet (Calendar.DAY_OF_MONTH) == 29)
	                    set (Calendar.DAY_OF_MONTH, 28);
	                if (internalGet (Calendar.DAY_OF_YEAR) == 366)
	                    set (Calendar.DAY_OF_YEAR, 365);
	            }
	            isTimeSet = areFieldsSet = false;
	            return;
	        }
	        case Calendar.MONTH: {
	            int year;
	            if (internalGet (Calendar.ERA) == 1)
	                year = internalGet (Calendar.YEAR);
	            else
	                year = 1 - internalGet (Calendar.YEAR);
	            // Carries months into the year: November (10) plus 5 gives 15, so one year is
	            // added and month 3 remains; January minus 1 gives -1, and the negative remainder
	            // becomes 11 with the year moved back one.
	            value += internalGet (Calendar.MONTH);
	            year += value / 12;
	            value %= 12;
	            if (value < 0) {
	                value += 12;
	                year--;
	            }
	            int fixedYear, fixedEra;
	            if (year > 0) {
	                fixedYear = year;
	                fixedEra = 1;
	            } else {
	                fixedYear = 1 - year;
	                fixedEra = 0;
	            }
	            internalSet (Calendar.ERA, fixedEra);
	            internalSet (Calendar.YEAR, fixedYear);
	            set (Calendar.MONTH, value);
	            // Clamps the day to the new month's length, so January 31 plus one month in a
	            // common year becomes February 28. DAY_OF_MONTH is set in both branches so its
	            // stamp is newer than any other date field and computeTime takes the month and day
	            // path.
	            int days[] = isLeap (year - 1900) ? GregorianCalendar.ldays : GregorianCalendar.days;
	            if (internalGet (Calendar.DAY_OF_MONTH) > days[value])
	                set (Calendar.DAY_OF_MONTH, days[value]);
	            else
	                set (Calendar.DAY_OF_MONTH, internalGet (Calendar.DAY_OF_MONTH));
	            isTimeSet = areFieldsSet = false;
	            return;
	        }
	        case Calendar.WEEK_OF_YEAR:
	        case Calendar.WEEK_OF_MONTH:
	        case Calendar.DAY_OF_WEEK_IN_MONTH:
	            // The three week-based fields all move time by whole weeks. With force set,
	            // computeFields takes the change in daylight offset back out of time, so the local
	            // clock time stays the same across a DST switch.
	            time += value * 7L * 24 * 60 * 60 * 1000;
	            computeFields (true);
	            areFieldsSet = true;
	            break;
	        case Calendar.DAY_OF_YEAR:
	        case Calendar.DAY_OF_MONTH:
	        case Calendar.DAY_OF_WEEK:
	            time += value * 24L * 60 * 60 * 1000;
	            computeFields (true);
	            areFieldsSet = true;
	            break;
	        case Calendar.AM_PM:
	            time += value * 12L * 60 * 60 * 1000;
	            computeFields (true);
	            areFieldsSet = true;
	            break;
	        case Calendar.HOUR:
	        case Calendar.HOUR_OF_DAY:
	            // Hours and smaller units move elapsed time without the daylight correction, so
	            // the local clock may jump by the DST amount.
	            time += value * 60L * 60 * 1000;
	            computeFields (false);
	            areFieldsSet = true;
	            break;
	        case Calendar.MINUTE:
	            time += value * 60L * 1000;
	            computeFields (false);
	            areFieldsSet = true;
	            break;
	        case Calendar.SECOND:
	            time += value * 1000L;
	            computeFields (false);
	            areFieldsSet = true;
	            break;
	        case Calendar.MILLISECOND:
	            time += value;
	            computeFields (false);
	            areFieldsSet = true;
	            break;
	        default:
	            throw new IllegalArgumentException ();
	        }
	        // time was updated directly in these branches and the fields were recomputed from it,
	        // so both forms now agree.
	        isTimeSet = true;
	    }

	    /**
	     * Equal only when Calendar's own equality holds and both cutover instants match.
	     */
	    @Override
	    public boolean equals(Object object) {
	        if (!(object instanceof GregorianCalendar))
	            return false;
	        if (super.equals (object)) {
	            GregorianCalendar calendar = (GregorianCalendar)object;
	            return gregorianCutover == calendar.gregorianCutover;
	        }
	        return false;
	    }

	    /**
	     * Starts from the table maximum and narrows it for fields whose upper bound depends on the
	     * current date; fields not handled below return maxVal unchanged.
	     */
	    @Override
	    public int getActualMaximum(int field) {
	        int year, month, value;

	        setDefaults ();
	        year = internalGet (Calendar.YEAR);
	        if (isSet (Calendar.ERA) && internalGet (Calendar.ERA) == BC)
	            year = 1 - year;
	        month = internalGet (Calendar.MONTH);
	        // year after carrying an out-of-range month into it
	        int monthYear = year;
	        // Folds an out-of-range month into monthYear: month 13 gives year + 1 and month 1,
	        // while month -1 gives (0 / 12) - 1, so year - 1, and month 11 + 0 = 11.
	        if (month > 11) {
	            monthYear = year + month / 12;
	            month = month % 12;
	        } else if (month < 0) {
	            monthYear = year + (month + 1) / 12 - 1;
	            month = 11 + (month + 1) % 12;
	        }
	        value = GregorianCalendar.maxVal[field];
	        switch (field) {
	        case Calendar.YEAR:
	        {
	            // A lenient clone is completed so the current instant can be read without changing
	            // this calendar's fields or leniency.
	            GregorianCalendar cal = (GregorianCalendar) clone ();
	            cal.setLenient (true);
	            cal.complete ();
	            int dst_era = cal.internalGet (Calendar.ERA);
	            int dst_month = cal.internalGet (Calendar.MONTH);
	            int dst_dom = cal.internalGet (Calendar.DAY_OF_MONTH);
	            int dst_hour = cal.internalGet (Calendar.HOUR_OF_DAY) * 3600000;
	            dst_hour += cal.internalGet (Calendar.MINUTE) * 60000;
	            dst_hour += cal.internalGet (Calendar.SECOND) * 1000;
	            dst_hour += cal.internalGet (Calendar.MILLISECOND);
	            int dst_zone_offset = cal.internalGet (Calendar.ZONE_OFFSET);
	            int dst_dst_offset = cal.internalGet (Calendar.DST_OFFSET);
	            // day and time of day at which the representable range ends in the last year
	            int adj_limit_dom, adj_limit_hour;
	            // The last year in range is complete only up to a fixed month, day and time; that
	            // limit is moved by this calendar's zone and daylight offsets, and a negative
	            // result borrows one day.
	            if (dst_era == 1) { 
	                adj_limit_dom = 17; 
	                adj_limit_hour = 25975807 + dst_zone_offset + dst_dst_offset; 
	            } else { 
	                adj_limit_dom = 2; 
	                adj_limit_hour = 60424192 + dst_zone_offset + dst_dst_offset; 
	            }
	            if (adj_limit_hour < 0) {
	                adj_limit_hour += 24 * 60 * 60 * 1000;
	                adj_limit_dom--;
	            }
	            // An AD date past the limit point in August (month 7) loses one year from maxVal;
	            // a BC date at or past the limit in December gains one over leastMaxVal.
	            if (dst_era == 1) {
	                value = GregorianCalendar.maxVal[Calendar.YEAR];
	                if (dst_month > 7 || dst_month == 7 && dst_dom > adj_limit_dom || dst_month == 7 && dst_dom == adj_limit_dom && dst_hour > adj_limit_hour)
	                    value--; 
	            } else {
	                value = GregorianCalendar.leastMaxVal[Calendar.YEAR];
	                if (dst_month == 11 && dst_dom > adj_limit_dom || dst_month == 11 && dst_dom == adj_limit_dom && dst_hour >= adj_limit_hour)
	                    value++; 
	            }
	            break;
	        }
	        case Calendar.DAY_OF_YEAR:
	            value = isLeap (year - 1900) ? 366 : 365;
	            break;
	        case Calendar.DAY_OF_MONTH:
	        {
	            // Completes first so MONTH, ERA and YEAR match the current time before the month
	            // length is read.
	            complete ();
	            int mon = internalGet (Calendar.MONTH);
	            int y;
	            if (internalGet (Calendar.ERA) == BC)
	                y = 1 - internalGet (Calendar.YEAR);
	            else
	                y = internalGet (Calendar.YEAR);
	            value = isLeap (y - 1900) ? GregorianCalendar.ldays[mon] : GregorianCalendar.days[mon];
	            break;
	        }
	        case Calendar.WEEK_OF_YEAR:
	            value = weeksInYear (year - 1900);
	            break;
	        case Calendar.WEEK_OF_MONTH:
	            value = weeksInMonth (monthYear - 1900, month);
	            break;
	        // Finds which day of the month falls first on the target weekday, then counts how many
	        // of those days fit: a first match on day 3 of a 31-day month gives 1 + 28 / 7 = 5.
	        // Without DAY_OF_WEEK, the current day of the month, reduced into 1..7, is used as
	        // that first match.
	        case Calendar.DAY_OF_WEEK_IN_MONTH: {
	            int day;
	            if (!isSet[Calendar.DAY_OF_WEEK])
	                for (day = internalGet (Calendar.DAY_OF_MONTH); day > 7; day -= 7);
	            else {
	                int first_day = dayOfWeek (monthYear - 1900, month, gYear) + 1;
	                day = internalGet (Calendar.DAY_OF_WEEK) - first_day + 1;
	                // Wraps the distance into 1..7: a target weekday two places before the month's
	                // first weekday gives -1, then 6.
	                day = day + ( day <= 0 ? 7 : 0);
	            }
	            int days = isLeap (monthYear - 1900) ? GregorianCalendar.ldays[month] : GregorianCalendar.days[month];
	            value = 1 + (days - day) / 7;
	            break;
	        }
	        default:
	            break;
	        }
	        return value;
	    }

	    @Override
	    public int getActualMinimum(int field) {
	        return GregorianCalendar.minVal[field];
	    }

	    @Override
	    public int getGreatestMinimum(int field) {
	        return GregorianCalendar.minVal[field];
	    }

	    /**
	     * Returns a new Date on every call, so changing the result does not move the cutover.
	     */
	    public final Date getGregorianChange() {
	        return new Date (gregorianCutover);
	    }

	    @Override
	    public int getLeastMaximum(int field) {
	        return GregorianCalendar.leastMaxVal[field];
	    }

	    @Override
	    public int getMaximum(int field) {
	        return GregorianCalendar.maxVal[field];
	    }

	    @Override
	    public int getMinimum(int field) {
	        return GregorianCalendar.minVal[field];
	    }

	    /**
	     * Uses only the week settings, so it agrees with equals, which also compares them through
	     * Calendar.
	     */
	    @Override
	    public int hashCode() {
	        return getFirstDayOfWeek () ^ getMinimalDaysInFirstWeek ();
	    }

	    /**
	     * Takes a full year number; isLeap applies the plain every-fourth-year rule to years up to
	     * the cutover year and the century rules after it.
	     */
	    public boolean isLeapYear(int year) {
	        return isLeap (year - 1900);
	    }

	    /**
	     * Maps the direction to a roll of +1 or -1.
	     */
	    @Override
	    public void roll(int field, boolean increment) {
	        if (field == Calendar.DST_OFFSET || field == Calendar.ZONE_OFFSET)
	            throw new IllegalArgumentException ();
	        if (increment)
	            roll (field, 1);
	        else
	            roll (field, -1);
	    }

	    /**
	     * Unlike add, the field wraps within [min, max] without carrying into larger fields. value
	     * % range keeps large amounts to one lap: DAY_OF_MONTH 30 in a 31-day month rolled by +3
	     * gives 33 > 31, then 33 - 31 = 2.
	     */
	    @Override
	    public void roll(int field, int value) {
	        if (value == 0)
	            return;
	        complete ();
	        int oldValue = internalGet (field);
	        int min;
	        // These two fields use 1 as their minimum here, while minVal lists 0 for them.
	        if (field == Calendar.WEEK_OF_MONTH || field == Calendar.DAY_OF_WEEK_IN_MONTH)
	            min = 1;
	        else
	            min = getActualMinimum (field);
	        int max;
	        // The year bound comes straight from the tables by era rather than from
	        // getActualMaximum.
	        if (field == Calendar.YEAR) {
	            if (internalGet (Calendar.ERA) == 1)
	                max = GregorianCalendar.maxVal[Calendar.YEAR];
	            else
	                max = GregorianCalendar.leastMaxVal[Calendar.YEAR];
	        } else
	            max = getActualMaximum (field);
	        if (field == Calendar.WEEK_OF_YEAR) {
	            // Week 1 found late in the year (day of year above 7) is the next year's first
	            // week, so YEAR is increased in place and the maximum is taken for that year.
	            if (oldValue == 1 && internalGet (Calendar.DAY_OF_YEAR) > 7) {
	                internalSet (Calendar.YEAR, internalGet (Calendar.YEAR) + 1);
	                max = getActualMaximum (Calendar.WEEK_OF_YEAR);
	            }
	        }
	        // For HOUR_OF_DAY (0 to 23) the range is 24, so 22 rolled by +5 gives 27, which wraps
	        // to 3, and 1 rolled by -5 gives -4, which wraps to 20.
	        int range = max - min + 1;
	        if (value > 0) {
	            value = oldValue + value % range;
	            if (value > max)
	                value -= range;
	        } else {
	            value = oldValue + value % range;
	            if (value < min)
	                value += range;
	        }
	        switch (field) {
	        case Calendar.ERA:
	        case Calendar.AM_PM:
	        case Calendar.DAY_OF_MONTH:
	        case Calendar.DAY_OF_YEAR:
	            set (field, value);
	            break;
	        case Calendar.YEAR: {
	            int year;
	            if (internalGet (Calendar.ERA) == 1)
	                year = value;
	            else
	                year = 1 - value;
	            // Rolling February 29 into a common year first clamps the day to 28, so the new
	            // date exists.
	            if (!isLeap (year - 1900) && internalGet (Calendar.MONTH) == 1 && internalGet (Calendar.DAY_OF_MONTH) == 29)
	                set (Calendar.DAY_OF_MONTH, 28);
	            set (Calendar.YEAR, value);
	            break;
	        }
	        case Calendar.MONTH: {
	            // Clamps the day to the target month's length in the current year, so rolling
	            // March 31 back one month gives February 28 or 29.
	            int dom = internalGet (Calendar.DAY_OF_MONTH);
	            int year = internalGet (Calendar.YEAR);
	            if (internalGet (Calendar.ERA) == 0)
	                year = 1 - year;
	            int[] monthDays = isLeap (year - 1900) ? ldays : days;
	            if (dom > monthDays[value])
	                dom = monthDays[value];
	            set (Calendar.DAY_OF_MONTH, dom);
	            set (Calendar.MONTH, value);
	            break;
	        }
	        case Calendar.WEEK_OF_YEAR: {
	            // DAY_OF_WEEK is set again first so that WEEK_OF_YEAR ends up with the latest
	            // stamp and computeTime resolves the date by week of year and weekday.
	            set (Calendar.DAY_OF_WEEK, internalGet (Calendar.DAY_OF_WEEK));
	            set (Calendar.WEEK_OF_YEAR, value);
	            break;
	        }
	        case Calendar.WEEK_OF_MONTH: {
	            int dom = internalGet (Calendar.DAY_OF_MONTH);
	            // Moves the day by whole weeks, then clamps it to the month, so rolling into a
	            // week that has no matching day lands on day 1 or on the last day.
	            dom += 7 * (value - internalGet (Calendar.WEEK_OF_MONTH));
	            if (dom < 1)
	                dom = 1;
	            else {
	                int year = internalGet (Calendar.YEAR);
	                if (internalGet (Calendar.ERA) == 0)
	                    year = 1 - year;
	                int lastDom = lastDay (year - 1900, internalGet (Calendar.MONTH));
	                if (dom > lastDom)
	                    dom = lastDom;
	            }
	            set (Calendar.DAY_OF_MONTH, dom);
	            break;
	        }
	        case Calendar.DAY_OF_WEEK: {
	            // WEEK_OF_YEAR is set again after the weekday, so computeTime resolves the date
	            // within the same week instead of by day of month.
	            set (Calendar.DAY_OF_WEEK, value);
	            set (Calendar.WEEK_OF_YEAR, internalGet (Calendar.WEEK_OF_YEAR));
	            break;
	        }
	        case Calendar.DAY_OF_WEEK_IN_MONTH: {
	            // The same stamp ordering as for WEEK_OF_YEAR, so computeTime takes the
	            // weekday-in-month path with DAY_OF_WEEK present.
	            set (Calendar.DAY_OF_WEEK, internalGet (Calendar.DAY_OF_WEEK));
	            set (Calendar.DAY_OF_WEEK_IN_MONTH, value);
	            break;
	        }
	        case Calendar.HOUR:
	        case Calendar.HOUR_OF_DAY:
	            // Applied through add as a difference so time moves at once: HOUR_OF_DAY 23 rolled
	            // by +2 wraps to 1, which is add(-22).
	            add (field, value - internalGet (field));
	            break;
	        case Calendar.MINUTE:
	        case Calendar.SECOND:
	        case Calendar.MILLISECOND:
	            set (field, value);
	            break;
	        default:
	            throw new IllegalArgumentException ();
	        }
	        // These three fields are resolved right away, so the other fields reflect the new date
	        // before the next call.
	        if (field == Calendar.DAY_OF_WEEK || field == Calendar.DAY_OF_WEEK_IN_MONTH || field == Calendar.DAY_OF_YEAR)
	            complete ();
	    }

	    /**
	     * The cutover's year and day of the year are read from a clone placed at that instant,
	     * leaving this calendar's own fields untouched.
	     */
	    public void setGregorianChange(Date date) {
	        GregorianCalendar cal = (GregorianCalendar) clone ();
	        cal.setTimeInMillis (date.getTime ());
	        int year = cal.get (Calendar.YEAR);
	        gregorianCutover = date.getTime (); 
	        gYear = year - 1900;
	        gDay = cal.get (Calendar.DAY_OF_YEAR);
	    }

	    /**
	     * The no-argument form never applies the daylight realignment that add uses for day and
	     * week changes.
	     */
	    @Override
	    protected void computeFields() {
	        computeFields (false);
	        areFieldsSet = true;
	    }

	    /**
	     * Rebuilds time from temp_fields. In strict mode checkFields runs before the isTimeSet
	     * shortcut, so invalid fields throw even when time is current.
	     */
	    @Override
	    protected void computeTime() {
	        if (!isLenient ())
	            checkFields ();
	        if (isTimeSet)
	            return;
	        int zoneOffset;
	        boolean useMillis = true;

	        for (int i = 0; i < TEMP_FIELD_COUNT; i++)
	            temp_fields[i] = internalGet (i);

	        setDefaults ();

	        // Whichever of HOUR and HOUR_OF_DAY was set more recently gives the time of day; when
	        // neither is set the result is -1, and HOUR_OF_DAY is used.
	        int millisField = findLatestTimeStamp (new int[] { Calendar.HOUR_OF_DAY, Calendar.HOUR });
	        if (millisField == Calendar.HOUR)
	            millis_since_midnight = computeMillisAH ();
	        else
	            millis_since_midnight = computeMillisHD ();
	        // The most recently set date field picks the strategy; -1, when none is set, falls to
	        // the default month-and-day path.
	        int timeField = findLatestTimeStamp (new int[] { Calendar.DAY_OF_MONTH, Calendar.DAY_OF_YEAR,
	                                                         Calendar.WEEK_OF_YEAR, Calendar.WEEK_OF_MONTH, Calendar.DAY_OF_WEEK,
	                                                         Calendar.DAY_OF_WEEK_IN_MONTH });

	        switch (timeField) {
	        default:
	        case Calendar.DAY_OF_MONTH:
	            time = computeTimeMD ();
	            break;
	        case Calendar.DAY_OF_YEAR:
	            time = computeTimeDOY ();
	            break;
	        case Calendar.WEEK_OF_YEAR:
	            // A week number needs a weekday. Without one, a day of month or day of year, if
	            // set, decides instead; otherwise the week path uses the defaulted Sunday.
	            if (isSet[Calendar.DAY_OF_WEEK]) {
	                time = computeTimeDW ();
	            } else {
	                int dayOfWeekField = findLatestTimeStamp (new int[] { Calendar.DAY_OF_MONTH, Calendar.DAY_OF_YEAR });
	                if (dayOfWeekField == Calendar.DAY_OF_MONTH)
	                    time = computeTimeMD ();
	                else if (dayOfWeekField == Calendar.DAY_OF_YEAR)
	                    time = computeTimeDOY ();
	                else
	                    time = computeTimeDW ();
	            }
	            break;
	        case Calendar.WEEK_OF_MONTH:
	            if (isSet[Calendar.DAY_OF_WEEK]) {
	                time = computeTimeMWD ();
	            } else {
	                int dayOfWeekField = findLatestTimeStamp (new int[] { Calendar.DAY_OF_MONTH, Calendar.DAY_OF_YEAR });
	                if (dayOfWeekField == Calendar.DAY_OF_MONTH)
	                    time = computeTimeMD ();
	                else if (dayOfWeekField == Calendar.DAY_OF_YEAR)
	                    time = computeTimeDOY ();
	                else
	                    time = computeTimeMWD ();
	            }
	            break;
	        case Calendar.DAY_OF_WEEK:
	            // A weekday alone is tied to a week of the month first, then to a weekday-in-month
	            // count, then to a week of the year. With none of these and no day field set, the
	            // first such weekday of the month is used.
	            if (isSet[Calendar.WEEK_OF_MONTH]) {
	                time = computeTimeMWD ();
	            } else if (isSet[Calendar.DAY_OF_WEEK_IN_MONTH]) {
	                time = computeTimeMDD ();
	            } else if (isSet[Calendar.WEEK_OF_YEAR]) {
	                time = computeTimeDW ();
	            } else {
	                int dayOfWeekField = findLatestTimeStamp (new int[] { Calendar.DAY_OF_MONTH, Calendar.DAY_OF_YEAR });
	                if (dayOfWeekField == Calendar.DAY_OF_MONTH)
	                    time = computeTimeMD ();
	                else if (dayOfWeekField == Calendar.DAY_OF_YEAR)
	                    time = computeTimeDOY ();
	                else {
	                    temp_fields[Calendar.DAY_OF_WEEK_IN_MONTH] = 1;
	                    time = computeTimeMDD ();
	                }
	            }
	            break;
	        case Calendar.DAY_OF_WEEK_IN_MONTH:
	            if (isSet[Calendar.DAY_OF_WEEK]) {
	                time = computeTimeMDD ();
	            } else {
	                int dayOfWeekField = findLatestTimeStamp (new int[] { Calendar.DAY_OF_MONTH, Calendar.DAY_OF_YEAR });
	                if (dayOfWeekField == Calendar.DAY_OF_MONTH)
	                    time = computeTimeMD ();
	                else if (dayOfWeekField == Calendar.DAY_OF_YEAR)
	                    time = computeTimeDOY ();
	                else
	                    time = computeTimeMDD ();
	            }
	            break;
	        }

	        // dayMS gives local midnight on the internal day count; adding the time of day and
	        // removing TBIAS gives local wall time on the Date epoch. For AD 1970, month 0, day 1
	        // at 00:00 that is 25567 days, exactly TBIAS, so the result is 0 before the zone
	        // offset.
	        time += millis_since_midnight - TBIAS;
	        int year = temp_fields[Calendar.YEAR];
	        if (temp_fields[Calendar.ERA] == GregorianCalendar.BC)
	            year = 1 - year;
	        TimeZone zone = super.getTimeZone ();
	        // The zone is asked with AD and a signed year, so BC years reach it as 0 or below.
	        time -= zone.getOffset (GregorianCalendar.AD, year, temp_fields[Calendar.MONTH], temp_fields[Calendar.DAY_OF_MONTH], temp_fields[Calendar.DAY_OF_WEEK], (int)millis_since_midnight);

	        int dst_offset = zone.inDaylightStart (GregorianCalendar.AD, year, temp_fields[Calendar.MONTH], temp_fields[Calendar.DAY_OF_MONTH], temp_fields[Calendar.DAY_OF_WEEK], (int)millis_since_midnight);
	        if (dst_offset != 0)
	            time += dst_offset;
	        // A ZONE_OFFSET set by the caller since the last complete overrides the zone's raw
	        // offset: with raw +1 h and a set +3 h, time moves back two hours, and the fields are
	        // then not overwritten.
	        if (isSet[Calendar.ZONE_OFFSET] && stamp ()[Calendar.ZONE_OFFSET] > stamp_at_last_complete) {
	            zoneOffset = super.getTimeZone ().getRawOffset() - internalGet (Calendar.ZONE_OFFSET);
	            time += zoneOffset;
	            useMillis = false;
	        }
	        // Strict mode with month and day both given keeps the caller's fields as entered
	        // rather than writing back the normalized ones.
	        if (!isLenient () && isSet[Calendar.MONTH] && isSet[Calendar.DAY_OF_MONTH])
	            useMillis = false;
	        // Writes the normalized ERA through DAY_OF_WEEK back, so lenient input such as month
	        // 13 appears carried into the next year.
	        if (useMillis)
	            for (int i = 0; i <= Calendar.DAY_OF_WEEK; ++i)
	                internalSet (i, temp_fields[i]);
	        // Balances the ten days computeFields removes for times before the cutover.
	        if (time < gregorianCutover)
	            time += gAdjust;
	    }

	    /**
	     * Static weekday of the first day of zero-based month offset, for year minus 1900, from 0
	     * for Sunday, always under the default cutover. In that cutover year, months starting at
	     * or past DEFAULT_GDAY lose the ten skipped days.
	     */
	    static int computeDayOfWeek(int year, int offset) {
	        int[] months = isLeap (year, DEFAULT_GYEAR) ? lmos : mos;
	        int day = months[offset];
	        if (year == DEFAULT_GYEAR && day >= DEFAULT_GDAY)
	            day -= 10;
	        day = dayOfWeek (year, DEFAULT_GYEAR) + day % 7;
	        day = day < 7 ? day : day - 7;
	        return day;
	    }

	    /**
	     * Static month length under the default cutover rules, with year given minus 1900.
	     */
	    static int daysInMonth(int year, int monthArg) {
	        int[] months = isLeap (year, DEFAULT_GYEAR) ? ldays : days;
	        return months[monthArg];
	    }

	    /**
	     * Converts time into every field. The raw zone offset is applied first, days are split
	     * from the time of day, and the year is found. The month comes from the cumulative tables,
	     * and the daylight offset is then asked for that local date. With force, the change in
	     * daylight offset since the previous DST_OFFSET is taken out of time itself.
	     */
	    private void computeFields(boolean force) {
	        long year;
	        int j;
	        boolean use10 = false;
	        long days;
	        int daysOfMonth;
	        int[] months;
	        long dayOfWeek, millisToday, millisOffset, gmtOffset;

	        long tempTime = time;
	        gmtOffset = super.getTimeZone ().getRawOffset ();
	        internalSet (ZONE_OFFSET, (int)gmtOffset);
	        // add the zone offset, saturating instead of overflowing
	        if (tempTime > 0 && gmtOffset > 0) {
	            if (gmtOffset > Long.MAX_VALUE - tempTime)
	                tempTime = Long.MAX_VALUE;
	            else
	                tempTime += gmtOffset;
	        } else if (tempTime < 0 && gmtOffset < 0) {
	            if (-gmtOffset > tempTime - Long.MIN_VALUE)
	                tempTime = Long.MIN_VALUE;
	            else
	                tempTime += gmtOffset;
	        } else
	            tempTime += gmtOffset;

	        // Integer division truncates toward zero, so for negative times the loop below borrows
	        // the day: -1 ms gives a remainder of -1, which becomes 86399999 with days reduced by
	        // one.
	        days = tempTime / (24 * 60 * 60 * 1000) + GregorianCalendar.TBIAS_DAYS;
	        if (tempTime < gregorianCutover) {
	            days -= 10;
	            use10  = true;
	        }
	        millisToday = tempTime % (24 * 60 * 60 * 1000);
	        while (millisToday < 0) {
	            millisToday += 24 * 60 * 60 * 1000;
	            days--;
	        }

	        // Estimates the year from a mean year length, then steps it until days lies between
	        // that year's start and the next, where each start is 365 * year plus daysTo's
	        // leap-day count.
	        if (days < 0) {
	            if (days < 365 * (gYear - 1900))
	                year = (long)(days / 365.25) - 1;
	            else
	                year = (long)(days / 365.2425) - 1;
	            while (days >= 365 * (year + 1) + daysTo (gYear, (int)year + 1, 0))
	                year++;
	            days -= 365 * year + daysTo (gYear, (int)year, 0);
	        } else {
	            year = (long)(days / 365.2425 + 1);
	            while (days < (365 * year + daysTo (gYear, (int)year, 0)))
	                year--;
	            days -= 365 * year + daysTo (gYear, (int)year, 0);
	        }
	        // One-based day of the year; the loop that follows finds the month as in lmos and mos.
	        int daysOfYear = (int)days + 1;
	        months = isLeap ((int)year) ? lmos : mos;
	        for (j = 11; months[j] >= daysOfYear; --j);
	        daysOfMonth = daysOfYear - months[j];

	        // In the cutover year, for times at or after the cutover, the weekday is counted from
	        // a day of the year ten smaller.
	        int dowDays = daysOfYear;
	        if (year == gYear && !use10)
	            dowDays -= 10;
	        dayOfWeek = (dayOfWeek ((int)year, gYear) + (dowDays - 1)) % 7;

	        // getOffset minus the raw offset is the daylight amount for this local date, which
	        // becomes DST_OFFSET; a positive amount moves the clock forward.
	        millisOffset = super.getTimeZone ().getOffset (GregorianCalendar.AD, (int)year + 1900, j, daysOfMonth, (int)(dayOfWeek + 1), (int)millisToday) - gmtOffset;
	        if (millisOffset > 0)
	            millisToday += millisOffset;
	        if (force) {
	            int dstOfs = internalGet (DST_OFFSET);
	            time -= millisOffset - dstOfs;
	            millisToday -= millisOffset - dstOfs;
	        }

	        // If a daylight shift pushes the clock past midnight, the day moves forward or back,
	        // crossing into the next or previous year if needed, and month, day and weekday are
	        // derived again.
	        if (millisOffset > 0 || force) {
	            if (millisToday >= 24 * 60 * 60 * 1000) {
	                millisToday -= 24 * 60 * 60 * 1000;
	                daysOfYear++;
	                if (daysOfYear > (isLeap ((int)year) ? 366 : 365)) {
	                    year++;
	                    daysOfYear = 1;
	                }
	            } else if (millisToday < 0) {
	                millisToday += 24 * 60 * 60 * 1000;
	                daysOfYear--;
	                if (daysOfYear < 1) {
	                    year--;
	                    daysOfYear = isLeap ((int)year) ? 366 : 365;
	                }
	            }
	            months = isLeap ((int)year) ? lmos : mos;
	            for (j = 11; months[j] >= daysOfYear; --j);
	            daysOfMonth = daysOfYear - months[j];
	            dayOfWeek = (dayOfWeek ((int)year, gYear) + (daysOfYear - 1)) % 7;
	        }

	        internalSet (DST_OFFSET, (int)millisOffset);
	        internalSet (Calendar.MONTH, j);
	        internalSet (Calendar.DAY_OF_MONTH, daysOfMonth);
	        internalSet (Calendar.DAY_OF_WEEK, (int)dayOfWeek + 1);
	        internalSet (Calendar.DAY_OF_YEAR, daysOfYear);
	        int fixedYear, fixedEra;
	        // A stored year of -1900 (signed year 0) becomes 1 BC, and -1901 becomes 2 BC.
	        if (year + 1900 > 0) {
	            fixedYear = (int)(year + 1900);
	            fixedEra = AD;
	        } else {
	            fixedYear = 1 - (int)(year + 1900);
	            fixedEra = BC;
	        }
	        internalSet (Calendar.ERA, fixedEra);
	        internalSet (Calendar.YEAR, fixedYear);

	        // Days 1 to 7 give 1, days 8 to 14 give 2, and so on.
	        internalSet (Calendar.DAY_OF_WEEK_IN_MONTH, (daysOfMonth - 1) / 7 + 1);
	        internalSet (Calendar.WEEK_OF_YEAR, weekNo ((int)year, daysOfYear, (int)dayOfWeek));
	        internalSet (Calendar.WEEK_OF_MONTH, weekNo (daysOfMonth, (int)dayOfWeek));

	        long millis = millisToday;
	        long hours;

	        hours = millis / (60 * 60 * 1000);
	        millis %= 60 * 60 * 1000;
	        long minutes = millis / (60 * 1000);
	        millis %= 60 * 1000;
	        long seconds = millis / (1000);
	        millis %= 1000;

	        internalSet (Calendar.HOUR_OF_DAY, (int)hours);
	        if (hours < 12) {
	            internalSet (Calendar.HOUR, (int)hours);
	            internalSet (Calendar.AM_PM, AM);
	        } else {
	            internalSet (Calendar.HOUR, (int)(hours - 12));
	            internalSet (Calendar.AM_PM, PM);
	        }

	        internalSet (Calendar.MINUTE, (int)minutes);
	        internalSet (Calendar.SECOND, (int)seconds);
	        internalSet (Calendar.MILLISECOND, (int)millis);

	        // Stamps every field with the current maximum, so any later set by the caller is newer
	        // than stamp_at_last_complete.
	        stamp_at_last_complete = maxStamp ();
	        for (int i = 0; i < Calendar.FIELD_COUNT; i++) {
	            isSet[i] = true;
	            stamp ()[i] = stamp_at_last_complete;
	        }
	    }

	    /**
	     * Throws IllegalArgumentException on the first set field outside the static bounds and on
	     * DAY_OF_WEEK_IN_MONTH 0. DAY_OF_MONTH and DAY_OF_YEAR set since the last complete are
	     * also tested against the month and year, so February 29 or day 366 is rejected in a
	     * common year.
	     */
	    private void checkFields() {
	        boolean invalid = false;
	        for (int i = 0; i < FIELD_COUNT; i++) {
	            if (isSet (i)) {
	                if (internalGet (i) < GregorianCalendar.minVal[i] || GregorianCalendar.maxVal[i] < internalGet (i)) {
	                    invalid = true;
	                    break;
	                }
	                if (i == Calendar.DAY_OF_WEEK_IN_MONTH && internalGet (Calendar.DAY_OF_WEEK_IN_MONTH) == 0) {
	                    invalid = true;
	                    break;
	                }
	                if (i == Calendar.DAY_OF_MONTH && isSet (Calendar.MONTH) && stamp ()[i] > stamp_at_last_complete) {
	                    if (internalGet (Calendar.DAY_OF_MONTH) > ldays[internalGet (Calendar.MONTH)]) {
	                        invalid = true;
	                        break;
	                    }
	                    if (isSet (Calendar.YEAR) && internalGet (Calendar.DAY_OF_MONTH) == 29 && internalGet (Calendar.MONTH) == 1) {
	                        int year = internalGet (Calendar.YEAR);
	                        if (isSet (Calendar.ERA) && internalGet (Calendar.ERA) == BC)
	                            year = 1 - year;
	                        if (!isLeap (year - 1900)) {
	                            invalid = true;
	                            break;
	                        }
	                    }
	                }
	                if (i == Calendar.DAY_OF_YEAR && isSet (Calendar.YEAR) && stamp ()[i] > stamp_at_last_complete) {
	                    int year = internalGet (Calendar.YEAR);
	                    if (isSet (Calendar.ERA) && internalGet (Calendar.ERA) == BC)
	                        year = 1 - year;
	                    if (!isLeap (year - 1900) && internalGet (Calendar.DAY_OF_YEAR) > 365) {
	                        invalid = true;
	                        break;
	                    }
	                }
	            }
	        }
	        if (invalid)
	            throw new IllegalArgumentException ();
	    }

	    /**
	     * Only unset fields get defaults, and only in temp_fields: AD, 1970, Sunday, day 1 and
	     * January.
	     */
	    private void setDefaults() {
	        if (!isSet[Calendar.ERA])
	            temp_fields[Calendar.ERA] = AD;
	        if (!isSet[Calendar.YEAR])
	            temp_fields[Calendar.YEAR] = 1970; 
	        if (!isSet[Calendar.DAY_OF_WEEK])
	            temp_fields[Calendar.DAY_OF_WEEK] = Calendar.SUNDAY;
	        if (!isSet[Calendar.DAY_OF_MONTH])
	            temp_fields[Calendar.DAY_OF_MONTH] = 1;
	        if (!isSet[Calendar.MONTH])
	            temp_fields[Calendar.MONTH] = Calendar.JANUARY;
	    }

	    /**
	     * Carries MONTH into YEAR in temp_fields and rewrites a year of 0 or less as BC. It is
	     * skipped when areFieldsSet, since the fields are then already normalized.
	     */
	    private void normalizeMY () {
	        if (areFieldsSet)
	            return;

	        int m = temp_fields[Calendar.MONTH];
	        int y = temp_fields[Calendar.YEAR];
	        int e = temp_fields[Calendar.ERA];
	        if (e == BC) {
	            y = 1 - y;
	            e = AD;
	        }
	        y += m / 12;
	        m %= 12;
	        if (m < 0) {
	            m += 12;
	            y--;
	        }

	        temp_fields[Calendar.MONTH] = m;
	        if (y <= 0) {
	            temp_fields[Calendar.YEAR] = 1 - y;
	            // e is AD at this point, so 1 - e yields BC.
	            temp_fields[Calendar.ERA] = 1 - e;
	        } else {
	            temp_fields[Calendar.YEAR] = y;
	            temp_fields[Calendar.ERA] = e;
	        }
	    }

	    /**
	     * Turns month and day into a day of the year, then moves whole years in or out until it
	     * fits. January 32 in a common year gives 32, which is February 1; day 0 of January steps
	     * back a year and gives December 31. It also fills DAY_OF_YEAR and DAY_OF_WEEK.
	     */
	    private void normalizeMDY () {
	        int m = temp_fields[Calendar.MONTH];
	        int y = temp_fields[Calendar.YEAR];
	        int d = temp_fields[Calendar.DAY_OF_MONTH];
	        int e = temp_fields[Calendar.ERA];
	        if (e == BC) {
	            y = 1 - y;
	            e = AD;
	        }

	        y += m / 12;
	        m %= 12;
	        if (m < 0) {
	            m += 12;
	            y--;
	        }
	        int dy = (isLeap (y - 1900) ? lmos[m] : mos[m]) + d;
	        while (dy < 1) {
	            y--;
	            dy += isLeap (y - 1900) ? 366 : 365;
	        }
	        while (dy > (isLeap (y - 1900) ? 366 : 365)) {
	            dy -= isLeap (y - 1900) ? 366 : 365;
	            y++;
	        }

	        int[] months = isLeap (y - 1900) ? lmos : mos;
	        for (m = 11; months[m] >= dy; --m);
	        d = dy - months[m];
	        if (y <= 0) {
	            temp_fields[Calendar.YEAR] = 1 - y;
	            temp_fields[Calendar.ERA] = 1 - e;
	        } else {
	            temp_fields[Calendar.YEAR] = y;
	            temp_fields[Calendar.ERA] = e;
	        }
	        temp_fields[Calendar.MONTH] = m;
	        temp_fields[Calendar.DAY_OF_MONTH] = d;
	        temp_fields[Calendar.DAY_OF_YEAR] = dy;
	        temp_fields[Calendar.DAY_OF_WEEK] = (dayOfWeek (y - 1900, gYear) + (dy - 1)) % 7 + 1;
	    }

	    /**
	     * Moves whole days from millis_since_midnight into the day of the month before
	     * normalizing, so HOUR_OF_DAY 25 becomes one more day plus one hour.
	     */
	    private long computeTimeMD() {
	        int daysFromMillis;
	        daysFromMillis = (int)(millis_since_midnight / (24 * 60 * 60 * 1000));
	        millis_since_midnight = millis_since_midnight % (24 * 60 * 60 * 1000);
	        if (millis_since_midnight < 0) {
	            millis_since_midnight += 24 * 60 * 60 * 1000;
	            daysFromMillis -= 1;
	        }
	        temp_fields[Calendar.DAY_OF_MONTH] += daysFromMillis;
	        normalizeMDY ();
	        return dayMS (temp_fields[Calendar.ERA], temp_fields[Calendar.YEAR], temp_fields[Calendar.MONTH], temp_fields[Calendar.DAY_OF_MONTH]);
	    }

	    /**
	     * Week of the month: dow is the month's first weekday relative to the first day of the
	     * week. If that partial week has at least the minimal days, week 1 starts before day 1;
	     * otherwise it starts after it. With Sunday first, minimal days 1 and a month starting
	     * Wednesday (dow 3), week 1 starts at -2, so Sunday of week 2 is -2 + 7 = 5.
	     */
	    private long computeTimeMWD() {
	        normalizeMY ();
	        int y = temp_fields[Calendar.YEAR];
	        int m = temp_fields[Calendar.MONTH];
	        if (temp_fields[Calendar.ERA] == BC)
	            y = 1 - y;

	        int dow = dayOfWeek (y - 1900, m, gYear) - (getFirstDayOfWeek () - 1);
	        dow = dow + (dow < 0 ? 7 : 0);
	        int day_of_month = 1;

	        if (dow > 0) {
	            if (7 - dow >= getMinimalDaysInFirstWeek ())
	                day_of_month += -dow;
	            else
	                day_of_month += 7 - dow;
	        }

	        day_of_month += 7 * (temp_fields[Calendar.WEEK_OF_MONTH] - 1) + temp_fields[Calendar.DAY_OF_WEEK] - 1;
	        temp_fields[Calendar.DAY_OF_MONTH] = day_of_month;
	        return computeTimeMD ();
	    }

	    /**
	     * first_day becomes the day of the month of the first matching weekday: a month starting
	     * Wednesday (index 3) with target Friday (6) gives 5 - 3 + 1 = 3, so dwim 2 gives 10.
	     */
	    private long computeTimeMDD() {
	        normalizeMY ();
	        int y = temp_fields[Calendar.YEAR];
	        int m = temp_fields[Calendar.MONTH];
	        if (temp_fields[Calendar.ERA] == BC)
	            y = 1 - y;

	        int dwim = temp_fields[Calendar.DAY_OF_WEEK_IN_MONTH];
	        int first_day = temp_fields[Calendar.DAY_OF_WEEK] - 1;
	        first_day -= dayOfWeek (y - 1900, m, gYear);
	        first_day++;
	        int day_of_month;
	        if (dwim < 0) {
	            // counting back from the last matching weekday of the month
	            while (first_day < 1)
	                first_day += 7;
	            int month_length = isLeap (y - 1900) ? ldays[m] : days[m];
	            // Starting five weeks on and stepping back keeps the last match in the month: 3 +
	            // 28 = 31 fits a 31-day month, so dwim -1 gives 31 and -2 gives 24.
	            first_day += 28; 
	            while (first_day > month_length)
	                first_day -= 7; 
	            day_of_month = first_day + (dwim + 1) * 7;
	        } else {
	            if (first_day < 1)
	                first_day += 7;
	            day_of_month = first_day + (dwim - 1) * 7;
	        }

	        temp_fields[Calendar.DAY_OF_MONTH] = day_of_month;
	        return computeTimeMD ();
	    }

	    /**
	     * Moves whole days from millis_since_midnight into DAY_OF_YEAR, then moves whole years
	     * until the day fits, and fills month, day and weekday in temp_fields.
	     */
	    private long computeTimeDOY() {
	        int m, e;
	        int daysFromMillis = (int)(millis_since_midnight / (24 * 60 * 60 * 1000));
	        millis_since_midnight = millis_since_midnight % (24 * 60 * 60 * 1000);
	        if (millis_since_midnight < 0) {
	            millis_since_midnight += 24 * 60 * 60 * 1000;
	            daysFromMillis -= 1;
	        }
	        temp_fields[Calendar.DAY_OF_YEAR] += daysFromMillis;
	        int y = temp_fields[Calendar.YEAR];
	        e = temp_fields[Calendar.ERA];
	        if (e == BC) {
	            y = 1 - y;
	            e = AD;
	        }
	        int dy = temp_fields[Calendar.DAY_OF_YEAR];
	        while (dy < 1) {
	            y--;
	            dy += isLeap (y - 1900) ? 366 : 365;
	        }
	        while (dy > (isLeap (y - 1900) ? 366 : 365)) {
	            dy -= isLeap (y - 1900) ? 366 : 365;
	            y++;
	        }

	        int[] months = isLeap (y - 1900) ? lmos : mos;
	        for (m = 11; months[m] >= dy; --m);

	        temp_fields[Calendar.DAY_OF_YEAR] = dy;
	        temp_fields[Calendar.MONTH] = m;
	        temp_fields[Calendar.DAY_OF_MONTH] = dy - months[m];
	        temp_fields[Calendar.DAY_OF_WEEK] = (dayOfWeek (y - 1900, gYear) + (dy - 1)) % 7 + 1;
	        if (y <= 0) {
	            temp_fields[Calendar.YEAR] = 1 - y;
	            temp_fields[Calendar.ERA] = 1 - e;
	        } else {
	            temp_fields[Calendar.YEAR] = y;
	            temp_fields[Calendar.ERA] = e;
	        }
	        return dayMS (temp_fields[Calendar.ERA], temp_fields[Calendar.YEAR], m, dy - months[m]);
	    }

	    /**
	     * Like computeTimeMWD, but over the year: it finds where week 1 starts relative to January
	     * 1, adds the weeks and the weekday, and lets computeTimeDOY resolve a result outside the
	     * year.
	     */
	    private long computeTimeDW() {
	        int y = temp_fields[Calendar.YEAR];
	        if (temp_fields[Calendar.ERA] == BC)
	            y = 1 - y;

	        int dow = dayOfWeek (y - 1900, gYear) - (getFirstDayOfWeek () - 1);
	        dow = dow + (dow < 0 ? 7 : 0);
	        int day_of_year;
	        if (dow == 0)
	            day_of_year = 1;
	        else if (7 - dow >= getMinimalDaysInFirstWeek ())
	            day_of_year = 1 - dow;
	        else
	            day_of_year = 1 + (7 - dow);

	        day_of_year += 7 * (temp_fields[Calendar.WEEK_OF_YEAR] - 1) + (temp_fields[Calendar.DAY_OF_WEEK] - 1);
	        temp_fields[Calendar.DAY_OF_YEAR] = day_of_year;
	        return computeTimeDOY ();
	    }

	    /**
	     * Days on the internal count up to the given date, in milliseconds: 365 per year from the
	     * stored year minus 1900, plus daysTo's leap days and the days before the month, with any
	     * out-of-range month carried into the year first.
	     */
	    private long dayMS(int fixedEra, int year, int month, int day) {
	        long y;
	        int m, dd;
	        m = month;
	        dd = m / 12;
	        m = m - dd * 12;
	        if (m < 0) {
	            m += 12;
	            dd--;
	        }
	        if (fixedEra == BC)
	            year = 1 - year;
	        y = year - 1900 + dd;
	        long days = y * 365 + daysTo (gYear, (int) y, m) - 1;
	        days += day;
	        return days * 1000 * 24 * 60 * 60;
	    }

	    /**
	     * Time of day from HOUR_OF_DAY: 13:05:00.250 gives 47100250.
	     */
	    private final long computeMillisHD() {
	        return (internalGet (Calendar.HOUR_OF_DAY) * 3600 + internalGet (Calendar.MINUTE) * 60 + internalGet (Calendar.SECOND)) * 1000L + internalGet (Calendar.MILLISECOND);
	    }

	    /**
	     * Time of day from AM_PM and HOUR: PM (1) with HOUR 3 gives 15 hours.
	     */
	    private final long computeMillisAH() {
	        return ((internalGet (Calendar.AM_PM) * 12 + internalGet (Calendar.HOUR)) * 3600 + internalGet (Calendar.MINUTE) * 60 + internalGet (Calendar.SECOND)) * 1000L + internalGet (Calendar.MILLISECOND);
	    }

	    /**
	     * Weeks in the year for the current week settings: the days are widened or narrowed so
	     * counting starts at week 1, and a trailing partial week counts only if it is too short to
	     * start the next year's week 1.
	     */
	    private int weeksInYear(int year) {
	        int delta = isLeap (year) ? 366 : 365;
	        int first_day = dayOfWeek (year, gYear) - (getFirstDayOfWeek () - 1);
	        first_day = first_day + (first_day < 0 ? 7 : 0);
	        int min_days = getMinimalDaysInFirstWeek ();
	        if (first_day > 0) {
	            if (7 - first_day >= min_days)
	                delta += first_day;
	            else
	                delta -= 7 - first_day;
	        }
	        int weeks_in_year = delta / 7;
	        if (7 - delta % 7 < min_days)
	            weeks_in_year++;
	        return weeks_in_year;
	    }

	    /**
	     * Same widening as weeksInYear for a month, but any trailing partial week counts.
	     */
	    private int weeksInMonth(int year, int month) {
	        int[] months = isLeap (year) ? ldays : days;
	        int delta = months[month];
	        int first_day = dayOfWeek (year, month, gYear) - (getFirstDayOfWeek () - 1);
	        first_day = first_day + (first_day < 0 ? 7 : 0);
	        int min_days = getMinimalDaysInFirstWeek ();
	        if (first_day > 0) {
	            if (7 - first_day >= min_days)
	                delta += first_day;
	            else
	                delta -= 7 - first_day;
	        }
	        int weeks_in_year = delta / 7;
	        if (delta % 7 > 0)
	            weeks_in_year += 1;
	        return weeks_in_year;
	    }

	    /**
	     * Month length from the cumulative table; December has no next entry, so it is fixed at
	     * 31.
	     */
	    private int lastDay(int year, int month) {
	        int[] months = isLeap (year) ? lmos : mos;
	        return month == 11 ? 31 : months[month + 1] - months[month];
	    }

	    /**
	     * year is minus 1900. Years up to the cutover year need only divide by 4, later ones also
	     * follow the century rules, and years of 0 or less use the fourth-year rule alone. With
	     * the default cutover, 1700 is not leap and 1600 is.
	     */
	    private boolean isLeap(int year) {
	        int yr = year + 1900;
	        if (yr > 0) {
	            if (yr % 4 == 0 && (yr <= gYear + 1900 || yr % 100 != 0 || yr % 400 == 0))
	                return true;
	            return false;
	        }
	        if (yr % 4 == 0)
	            return true;
	        return false;
	    }

	    /**
	     * Weekday, from 0 for Sunday, of the first day of the month; in the bias year, month
	     * starts at or past gDay lose the ten skipped days.
	     */
	    private int dayOfWeek(int year, int month, int bias) {
	        int[] months = isLeap (year, bias) ? lmos : mos;
	        int day = months[month];
	        if (year == bias && day >= gDay)
	            day -= 10;
	        day = dayOfWeek (year, bias) + day % 7;
	        return day >= 7 ? day - 7 : day;
	    }

	    /**
	     * relDow says where day 1 falls within its week; if that first partial week is shorter
	     * than the minimal days it becomes week 0, so the count starts one week later.
	     */
	    private int weekNo(int daysOfMonth, int dayOfWeek) {
	        int relDow = dayOfWeek - (daysOfMonth - 1) % 7 - (getFirstDayOfWeek () - 1);
	        if (relDow < 0)
	            relDow += 7;
	        if (7 - relDow < getMinimalDaysInFirstWeek ())
	            relDow -= 7;
	        return (daysOfMonth + relDow + 6) / 7;
	    }

	    /**
	     * Same idea as the month version, with edge cases: the last days of the year may count as
	     * week 1, and the first days may count as the last week of the year before.
	     */
	    private int weekNo(int year, int daysOfYear, int dayOfWeek) {
	        int relDow = dayOfWeek - (daysOfYear - 1) % 7 - (getFirstDayOfWeek () - 1);
	        while (relDow < 0)
	            relDow += 7;
	        int min_days = getMinimalDaysInFirstWeek ();
	        int days = isLeap (year) ? 366 : 365;
	        int day_of_week = (relDow + days) % 7;
	        // the last days of the year may already belong to week 1 of the next year
	        if (7 - day_of_week >= min_days)
	            if (daysOfYear > days - day_of_week)
	                return 1;
	        if (7 - relDow < min_days) {
	            // the first days of the year may still belong to the last week of the previous year
	            if (daysOfYear <= 7 - relDow) {
	                // The first days take the week number of the year before, counted over that
	                // year's length with the same short-week rule.
	                int days_in_last_year = isLeap (year - 1) ? 366 : 365;
	                int last = (days_in_last_year - relDow) / 7 + 1;
	                if ((days_in_last_year - relDow) % 7 >= min_days)
	                    last++;
	                return last;
	            }
	            relDow -= 7;
	        }
	        return (daysOfYear + relDow + 6) / 7;
	    }

	    /**
	     * Calendar's stamp array, which the JDK's Calendar keeps private: reached through
	     * reflection, and read afresh each time since each clone has its own.
	     */
	    private int[] stamp() {
	        try {
	            return (int[]) STAMP.get (this);
	        } catch (IllegalAccessException e) {
	            throw new InternalError (e.toString ());
	        }
	    }

	    /**
	     * Found once; the static initializer throws InternalError if Calendar has no such field.
	     */
	    private static final java.lang.reflect.Field STAMP;
	    static {
	        try {
	            STAMP = Calendar.class.getDeclaredField ("stamp");
	            STAMP.setAccessible (true);
	        } catch (NoSuchFieldException e) {
	            throw new InternalError (e.toString ());
	        }
	    }

	    /**
	     * Highest stamp among all fields, stored as stamp_at_last_complete once fields are
	     * computed.
	     */
	    private int maxStamp() {
	        int max = 0;
	        for (int i = 0; i < Calendar.FIELD_COUNT; i++) {
	            if (stamp ()[i] > max)
	                max = stamp ()[i];
	        }
	        return max;
	    }

	    /**
	     * Returns the field set most recently among the candidates, or -1 when none is set with a
	     * nonzero stamp; on a tie the earlier candidate wins, as the comparison is strict.
	     */
	    private int findLatestTimeStamp(int[] fieldIndices) {
	        int latest = 0;
	        int mostRecentIndex = 0;

	        for (int i = 0; i < fieldIndices.length; i++) {
	            if (stamp ()[fieldIndices[i]] > latest && isSet[fieldIndices[i]]) {
	                latest = stamp ()[fieldIndices[i]];
	                mostRecentIndex = i;
	            }
	        }
	        return (fieldIndices.length == 0 || latest == 0) ? -1 : fieldIndices[mostRecentIndex];
	    }

	    /**
	     * gregorianCutover is the only one of these fields restored from the stream; the transient
	     * state is rebuilt, and for a non-default cutover gYear and gDay come from a clone placed
	     * at that instant.
	     */
	    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
	        stream.defaultReadObject ();
	        stamp_at_last_complete = 0;
	        temp_fields = new int[TEMP_FIELD_COUNT];

	        if (gregorianCutover == DEFAULT_GREGORIAN_CUTOVER) {
	            gYear = DEFAULT_GYEAR;
	            gDay = DEFAULT_GDAY;
	        } else {
	            GregorianCalendar calendar = (GregorianCalendar) clone ();
	            calendar.setTime (getGregorianChange ());
	            gYear = calendar.get (Calendar.YEAR) - 1900;
	            gDay = calendar.get (Calendar.DAY_OF_YEAR);
	        }
	    }

	    /**
	     * Called as daysTo(gYear, y, m) with y minus 1900. It counts leap days before y to be
	     * added to 365 per year, applies century corrections beyond the larger of y and the pivot,
	     * and adds the days before month index digits. daysTo(gYear, 70, 0) gives 69 / 4 = 17 with
	     * no corrections.
	     */
	    private static int daysTo(int year, int month, int digits) {
	        int days = 0;
	        int oldyear = month < -1900 ? -1900 : month;
	        if (oldyear > 0)
	            days = ((oldyear - 1) / 4);
	        else if (oldyear <= -4)
	            days = 1 - ((4 - oldyear) / 4);

	        oldyear = month < year ? year : month;

	        if (200 < oldyear)
	            days -= 1 + ((oldyear - 201) / 100);
	        else if (oldyear <= -100)
	            days += -1 + ((100 - oldyear) / 100);
	        if (500 < oldyear)
	            days += 1 + ((oldyear - 501) / 400);
	        else if (oldyear <= -300)
	            days -= -1 + ((500 - oldyear) / 400);
	        if (month < -1900)
	            days -= -(month + 1900) / 4;
	        days += isLeap (month, year) ? lmos[digits] : mos[digits];
	        return days;
	    }

	    /**
	     * Weekday of the year's first day, from 0 for Sunday. Years at or before the pivot get ten
	     * extra days. For 70: 25550 + 17 = 25567, and 25567 % 7 = 3, plus 1 gives 4, a Thursday.
	     */
	    private static int dayOfWeek(int dayOfYear, int pivot) {
	        int dayOfWeek = (int) ((dayOfYear * 365L + daysTo (pivot, dayOfYear, 0) + (dayOfYear <= pivot ? 10 : 0)) % 7);

	        if (dayOfWeek < 0) dayOfWeek += 7;
	        dayOfWeek++;
	        return (dayOfWeek >= 7 ? dayOfWeek - 7 : dayOfWeek);
	    }

	    /**
	     * Static form of isLeap, with the pivot passed in rather than read from gYear.
	     */
	    private static boolean isLeap(int dayOfYear, int year) {
	        int yr = dayOfYear + 1900;
	        if (yr > 0) {
	            if (yr % 4 == 0 && (yr <= year + 1900 || yr % 100 != 0 || yr % 400 == 0))
	                return true;
	            return false;
	        }
	        if (yr % 4 == 0)
	            return true;
	        return false;
	    }
}
