package java.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * SimpleTimeZone is a concrete subclass of TimeZone that represents a time
 * zone for use with a Gregorian calendar.
 * 
 * @see GregorianCalendar
 * @see TimeZone
 */
public class SimpleTimeZone extends TimeZone {
	// starting month, day, day of week and time
	private int startMonth, startDay, startDayOfWeek, startTime,
			// ending month, day, day of week and time
			startTimeMode, endMonth, endDay, endDayOfWeek, endTime,
			// first year the rules apply, and the raw offset from UTC
			endTimeMode, startYear, rawOffset;

	private boolean useDaylight;// whether daylight saving time is active for
								// this TimeZone

	static final int millisPerHour = 60 * 60 * 1000, millisPerDay = millisPerHour * 24;

	/**
	 * Each holds one of DOM_MODE to DOW_LE_DOM_MODE once a rule is set. 0 means no rule yet, which
	 * keeps the setters from enabling daylight.
	 */
	private int startMode, endMode;

	/**
	 * Time mode for either the startTime or the endTime field: wall clock time.
	 */
	public static final int WALL_TIME = 0;

	/**
	 * Time mode for either the startTime or the endTime field: standard time.
	 */
	public static final int STANDARD_TIME = 1;

	/**
	 * Time mode for either the startTime or the endTime field: UTC.
	 */
	public static final int UTC_TIME = 2;

	private static final int DOM_MODE = 1, // For:
	// 10 = the tenth of the month
	DOW_IN_MONTH_MODE = 2, // For:
	// 2 = the second in the month
	// -1 = the last in the month
	DOW_GE_DOM_MODE = 3, // For:
	// 13 = The Friday on or after the 13th
	DOW_LE_DOM_MODE = 4;// For:
						// 25 = the Sunday on or before the 25th

	private static final int MILLISECONDS_PER_SECOND = 1000;

	private static final byte[] staticMonthLength = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

	private static final long serialVersionUID = -403250971215465050L;

	private int dstSavings;

	private byte[] monthLength = staticMonthLength;

	private int serialVersionOnStream = 2;

	/**
	 * Constructs a SimpleTimeZone with the given offset from UTC.
	 */
	public SimpleTimeZone(final int offset, final String zoneID) {
		setID(zoneID);
		rawOffset = offset;
		dstSavings = millisPerHour;
	}

	/**
	 * Constructs a SimpleTimeZone with the given offset from UTC and start and
	 * end rules for day light savings time.
	 */
	public SimpleTimeZone(final int offset, final String zoneID, final int startMonth, final int startDay,
			final int startDayOfWeek, final int startTime, final int endMonth, final int endDay,
			final int endDayOfWeek, final int endTime) {
		setID(zoneID);
		rawOffset = offset;
		dstSavings = millisPerHour;
		startYear = 0;

		// A negative day of week selects an "on or after" / "on or before"
		// rule; zero selects an exact day of the month.
		if (startDayOfWeek > 0) {
			setStartRule(startMonth, startDay, startDayOfWeek, startTime);
		} else if (startDayOfWeek < 0) {
			// A negative day of week selects a weekday relative to a day of the month. A positive
			// startDay means on or after that day, and a negative startDay means on or before its
			// absolute value. Example: 8 with -SUNDAY is the Sunday on or after the 8th, and -21
			// is the Sunday on or before the 21st.
			setStartRule(startMonth, (startDay < 0) ? (-startDay) : startDay, -startDayOfWeek, startTime,
					(startDay > 0));
		} else {
			setStartRule(startMonth, startDay, startTime);
		}

		if (endDayOfWeek > 0) {
			setEndRule(endMonth, endDay, endDayOfWeek, endTime);
		} else if (endDayOfWeek < 0) {
			setEndRule(endMonth, (endDay < 0) ? (-endDay) : endDay, -endDayOfWeek, endTime, (endDay > 0));
		} else {
			setEndRule(endMonth, endDay, endTime);
		}
	}

	/**
	 * Constructs a SimpleTimeZone with the given offset from UTC and start and
	 * end rules for day light savings time.
	 */

	public SimpleTimeZone(final int offset, final String zoneID, final int startMonth, final int startDay,
			final int startDayOfWeek, final int startTime, final int startTimeMode, final int endMonth, final int endDay,
			final int endDayOfWeek, final int endTime, final int endTimeMode, final int daylightSavings) {
		// The time modes are assigned after delegation because every setStartRule and setEndRule
		// overload resets them to WALL_TIME.
		this(offset, zoneID, startMonth, startDay, startDayOfWeek, startTime, endMonth, endDay, endDayOfWeek, endTime,
				daylightSavings);
		this.startTimeMode = startTimeMode;
		this.endTimeMode = endTimeMode;
	}

	/**
	 * Constructs a SimpleTimeZone with the given offset from UTC and start and
	 * end rules for day light savings time.
	 */

	public SimpleTimeZone(final int offset, final String zoneID, final int startMonth, final int startDay,
			final int startDayOfWeek, final int startTime, final int endMonth, final int endDay,
			final int endDayOfWeek, final int endTime, final int daylightSavings) {
		this(offset, zoneID, startMonth, startDay, startDayOfWeek, startTime, endMonth, endDay, endDayOfWeek, endTime);
		// This check runs after the rules are set because this(...) must come first. It keeps the
		// same rule as setDSTSavings: zero or negative savings are rejected.
		if (daylightSavings <= 0) {
			throw new IllegalArgumentException("Illegal daylight saving value: " + daylightSavings);
		}
		dstSavings = daylightSavings;
	}

	/**
	 * Parses whitespace-separated integers: raw offset and savings in seconds, then optionally six
	 * start values and six end values. Each group is mode, month, day, day of week, time in
	 * seconds, and time mode. Example: "3600 3600" gives one-hour offset and savings with the
	 * default rules below. A null or empty string leaves every field zero and daylight off. Too
	 * few tokens throw NoSuchElementException, and non-numbers throw NumberFormatException.
	 */
	SimpleTimeZone(final String str) {
		if(str == null || str.equals("")) {
			return;
		}
		final StringTokenizer toke = new StringTokenizer(str);
		rawOffset = Integer.parseInt(toke.nextToken()) * MILLISECONDS_PER_SECOND; // rawOffset in
																// milliseconds
		dstSavings = Integer.parseInt(toke.nextToken()) * MILLISECONDS_PER_SECOND;
		if (dstSavings == 0) {
			return; // No daylight saving supported
		}
		useDaylight = true;

		if (toke.hasMoreTokens() == false) {
			// Default rules: the first Sunday on or after April 1 at 02:00, and (see the end rule)
			// the last Sunday in October at 02:00.
			setStartRule(Calendar.APRIL, 1, Calendar.SUNDAY, 2 * millisPerHour, true);
			setEndRule(Calendar.OCTOBER, -1, Calendar.SUNDAY, 2 * millisPerHour);
			return;
		}

		// These fields are stored without the range checks the setters apply. The mode token must
		// be 1 to 4, or rule evaluation throws InternalError.
		startMode = Integer.parseInt(toke.nextToken());
		startMonth = Integer.parseInt(toke.nextToken());
		startDay = Integer.parseInt(toke.nextToken());
		startDayOfWeek = Integer.parseInt(toke.nextToken());
		startTime = Integer.parseInt(toke.nextToken()) * MILLISECONDS_PER_SECOND;
		startTimeMode = Integer.parseInt(toke.nextToken());

		if (toke.hasMoreTokens() == false) {
			setEndRule(Calendar.OCTOBER, -1, Calendar.SUNDAY, 2 * millisPerHour);
			return;
		}
		endMode = Integer.parseInt(toke.nextToken());
		endMonth = Integer.parseInt(toke.nextToken());
		endDay = Integer.parseInt(toke.nextToken());
		endDayOfWeek = Integer.parseInt(toke.nextToken());
		endTime = Integer.parseInt(toke.nextToken()) * MILLISECONDS_PER_SECOND;
		endTimeMode = Integer.parseInt(toke.nextToken());
	}

	/**
	 * Sets the first year in which the daylight saving rules apply.
	 * 
	 * @param startYear
	 *            the first year with daylight saving time.
	 */
	public void setStartYear(final int startYear) {
		this.startYear = startYear;
	}

	/**
	 * Sets the start rule to the given dayOfMonth, month and time in
	 * milliseconds after midnight. This rule expects an exact day of the
	 * month, e.g. April 25.
	 * 
	 * @param month
	 *            the start month of the year, e.g. Calendar.JANUARY.
	 * @param dayOfMonth
	 *            the day of the month on which the rule occurs.
	 * @param time
	 *            milliseconds after midnight.
	 */
	public void setStartRule(final int month, final int dayOfMonth, final int time) {
		if (month < 0 || month > 11) {
			throw new IllegalArgumentException("Illegal start month " + month);
		}
		if (time < 0 || time >= millisPerDay) {
			throw new IllegalArgumentException("Illegal start time " + time);
		}
		if (dayOfMonth < 0 || dayOfMonth > GregorianCalendar.days[month]) {
			throw new IllegalArgumentException("Illegal start day " + dayOfMonth);
		}
		startMonth = month;
		startDay = dayOfMonth;
		startTime = time;
		startTimeMode = WALL_TIME;
		startDayOfWeek = 0;
		// Daylight is enabled only once the other rule already holds a mode and a nonzero day.
		// Setting start and end in either order therefore turns it on with the second call, and a
		// zero day here turns it off again.
		if ((endMode == DOM_MODE || endMode == DOW_GE_DOM_MODE || endMode == DOW_LE_DOM_MODE || endMode == DOW_IN_MONTH_MODE)
				&& endDay != 0) { // don't lose an existing rule
			useDaylight = true;
		}
		if (dayOfMonth == 0) {
			useDaylight = false; // cancel
		}
		startMode = DOM_MODE;
	}

	/**
	 * Sets the daylight saving rule to start on the nth occurrence of the
	 * given day of week in the month.
	 * 
	 * @param month
	 *            the start month of the year, e.g. Calendar.JANUARY.
	 * @param dayOfWeekInMonth
	 *            a value n from 1 to 5, or -1 to -5 indicating the nth, or nth
	 *            from last occurrence of the given day in the month.
	 * @param dayOfWeek
	 *            the start day of week, e.g. Calendar.SUNDAY.
	 * @param time
	 *            milliseconds after midnight.
	 */
	public void setStartRule(final int month, int dayOfWeekInMonth, int dayOfWeek, final int time) {
		if (month < 0 || month > 11) {
			throw new IllegalArgumentException("Illegal start month " + month);
		}
		if (time < 0 || time >= millisPerDay) {
			throw new IllegalArgumentException("Illegal start time " + time);
		}

		// A negative weekday with a negative count becomes "on or before" the absolute day. With a
		// non-negative count only the sign of the weekday is dropped, and the rule stays
		// nth-in-month.
		if (dayOfWeek < 0) {
			if (dayOfWeekInMonth < 0) {
				setStartRule(month, -dayOfWeekInMonth, -dayOfWeek, time, false);
				return;
			}
			dayOfWeek = -dayOfWeek;
		}

		// A weekday of 0 means dayOfWeekInMonth is an exact day of the month.
		if (dayOfWeek == 0) {
			// We take this to mean a specific day of the month
			setStartRule(month, dayOfWeekInMonth, time);
			return;
		}
		if (dayOfWeek > 7) {
			throw new IllegalArgumentException("Illegal start day of week " + dayOfWeek);
		}
		// Counts from -5 to 5 are accepted. A count of 0 is stored but cancels daylight below.
		if (dayOfWeekInMonth < -5 || dayOfWeekInMonth > 5) {
			throw new IllegalArgumentException("Illegal start day of week in month " + dayOfWeekInMonth);
		}
		startMonth = month;
		startDay = dayOfWeekInMonth;
		startDayOfWeek = dayOfWeek;
		startTime = time;
		startTimeMode = WALL_TIME;
		if ((endMode == DOM_MODE || endMode == DOW_GE_DOM_MODE || endMode == DOW_LE_DOM_MODE || endMode == DOW_IN_MONTH_MODE)
				&& endDay != 0) { // don't lose an existing rule
			useDaylight = true;
		}
		if (dayOfWeekInMonth == 0) {
			useDaylight = false; // cancel
		}
		startMode = DOW_IN_MONTH_MODE;
	}

	/**
	 * Sets the daylight saving rule to start on the given day of week on or
	 * after (or on or before) the given day of the month.
	 * 
	 * @param month
	 *            the start month of the year, e.g. Calendar.JANUARY.
	 * @param day
	 *            the day of the month the rule is anchored to.
	 * @param dayOfWeek
	 *            the start day of week, e.g. Calendar.SUNDAY.
	 * @param time
	 *            milliseconds after midnight.
	 * @param after
	 *            true for on or after the day, false for on or before.
	 */
	public void setStartRule(final int month, int day, final int dayOfWeek, final int time, final boolean after) {
		if (month < 0 || month > 11) {
			throw new IllegalArgumentException("Illegal start month " + month);
		}
		if (time < 0 || time >= millisPerDay) {
			throw new IllegalArgumentException("Illegal start time " + time);
		}
		if (day < 0 || day > GregorianCalendar.ldays[month]) {
			throw new IllegalArgumentException("Illegal start day " + day);
		}
		if (dayOfWeek > 7) {
			throw new IllegalArgumentException("Illegal start day of week " + dayOfWeek);
		}
		startMonth = month;
		startDay = day;
		startDayOfWeek = dayOfWeek;
		startTime = time;
		startTimeMode = WALL_TIME;
		if ((endMode == DOM_MODE || endMode == DOW_GE_DOM_MODE || endMode == DOW_LE_DOM_MODE || endMode == DOW_IN_MONTH_MODE)
				&& endDay != 0) { // don't lose an existing rule
			useDaylight = true;
		}
		if (day == 0) {
			useDaylight = false; // cancel
		}
		startMode = after ? DOW_GE_DOM_MODE : DOW_LE_DOM_MODE;
	}

	/**
	 * Sets daylight saving to end on the given day of the month, e.g. September
	 * 16.
	 * 
	 * @param month
	 *            the end month, of the year, e.g. Calendar.SEPTEMBER.
	 * @param dayOfMonth
	 *            the day of the month on which the rule occurs.
	 * @param time
	 *            milliseconds after midnight.
	 */
	public void setEndRule(final int month, final int dayOfMonth, final int time) {
		if (month < 0 || month > 11) {
			throw new IllegalArgumentException("Illegal end month " + month);
		}
		if (time < 0 || time >= millisPerDay) {
			throw new IllegalArgumentException("Illegal end time " + time);
		}
		if (dayOfMonth < 0 || dayOfMonth > GregorianCalendar.days[month]) {
			throw new IllegalArgumentException("Illegal end day " + dayOfMonth);
		}
		endMonth = month;
		endDay = dayOfMonth;
		endTime = time;
		endTimeMode = WALL_TIME;
		endDayOfWeek = 0;
		if ((startMode == DOM_MODE || startMode == DOW_GE_DOM_MODE || startMode == DOW_LE_DOM_MODE || startMode == DOW_IN_MONTH_MODE)
				&& startDay != 0) { // don't lose an existing rule
			useDaylight = true;
		}
		if (dayOfMonth == 0) {
			useDaylight = false; // cancel
		}
		endMode = DOM_MODE;
	}

	/**
	 * Sets the daylight saving ending day as the nth occurrence of the given
	 * day of week in the month, e.g. the last Sunday in October.
	 * 
	 * @param month
	 *            the end month, of the year, e.g. Calendar.SEPTEMBER.
	 * @param dayOfWeekInMonth
	 *            a value n from 1 to 5, or -1 to -5 indicating the nth, or nth
	 *            from last occurrence of the given day in the month.
	 * @param dayOfWeek
	 *            the end day of week e.g. Calendar.SUNDAY.
	 * @param time
	 *            milliseconds after midnight.
	 */
	public void setEndRule(final int month, int dayOfWeekInMonth, int dayOfWeek, final int time) {
		if (month < 0 || month > 11) {
			throw new IllegalArgumentException("Illegal end month " + month);
		}
		if (time < 0 || time >= millisPerDay) {
			throw new IllegalArgumentException("Illegal end time " + time);
		}

		if (dayOfWeek < 0) {
			if (dayOfWeekInMonth < 0) {
				setEndRule(month, -dayOfWeekInMonth, -dayOfWeek, time, false);
				return;
			}
			dayOfWeek = -dayOfWeek;
		}

		if (dayOfWeek == 0) {
			setEndRule(month, dayOfWeekInMonth, time);
			return;
		}
		if (dayOfWeek > 7) {
			throw new IllegalArgumentException("Illegal start day of week " + dayOfWeek);
		}
		if (dayOfWeekInMonth < -5 || dayOfWeekInMonth > 5) {
			throw new IllegalArgumentException("Illegal end day of week in month " + dayOfWeekInMonth);
		}
		endMonth = month;
		endDay = dayOfWeekInMonth;
		endDayOfWeek = dayOfWeek;
		endTime = time;
		endTimeMode = WALL_TIME;
		if ((startMode == DOM_MODE || startMode == DOW_GE_DOM_MODE || startMode == DOW_LE_DOM_MODE || startMode == DOW_IN_MONTH_MODE)
				&& startDay != 0) { // don't lose an existing rule
			useDaylight = true;
		}
		if (dayOfWeekInMonth == 0) {
			useDaylight = false; // cancel
		}
		endMode = DOW_IN_MONTH_MODE;
	}

	/**
	 * Sets the daylight saving rule to end on the given day of week on or
	 * after (or on or before) the given day of the month.
	 * 
	 * @param month
	 *            the end month, of the year, e.g. Calendar.SEPTEMBER.
	 * @param day
	 *            the day of the month the rule is anchored to.
	 * @param dayOfWeek
	 *            the end day of week, e.g. Calendar.SUNDAY.
	 * @param time
	 *            milliseconds after midnight.
	 * @param after
	 *            true for on or after the day, false for on or before.
	 */
	public void setEndRule(final int month, int day, final int dayOfWeek, final int time, final boolean after) {
		if (month < 0 || month > 11) {
			throw new IllegalArgumentException("Illegal end month " + month);
		}
		if (time < 0 || time >= millisPerDay) {
			throw new IllegalArgumentException("Illegal end time " + time);
		}
		if (day < 0 || day > GregorianCalendar.ldays[month]) {
			throw new IllegalArgumentException("Illegal end day " + day);
		}
		endMonth = month;
		endDay = day;
		endDayOfWeek = dayOfWeek;
		endTime = time;
		endTimeMode = WALL_TIME;
		if ((startMode == DOM_MODE || startMode == DOW_GE_DOM_MODE || startMode == DOW_LE_DOM_MODE || startMode == DOW_IN_MONTH_MODE)
				&& startDay != 0) { // don't lose an existing rule
			useDaylight = true;
		}
		if (day == 0) {
			useDaylight = false; // cancel
		}
		endMode = after ? DOW_GE_DOM_MODE : DOW_LE_DOM_MODE;
	}

	// -------------------------------------------------------------------
	// Interface between TimeZone and the outside world
	// -------------------------------------------------------------------

	/**
	 * Returns the difference in milliseconds between local time and UTC time,
	 * taking into account both the raw offset and the effect of daylight saving
	 * time, for the given time in milliseconds since January 1, 1970 UTC.
	 */
	@Override
	public int getOffset(final long time) {
		// inDaylightTime(Date) already returns false when daylight is off, so no separate check is
		// needed here.
		int offset = rawOffset;
		if (inDaylightTime(new Date(time))) {
			offset += dstSavings;
		}
		return offset;
	}

	/**
	 * Returns the difference in milliseconds between local time and UTC time,
	 * taking into account both the raw offset and the effect of daylight saving
	 * time, for the specified date and time.
	 * 
	 * @param era
	 *            The GregorianCalendar era, either BC or AD.
	 * @param year
	 *            The year.
	 * @param month
	 *            The month index from Calendar, e.g. Calendar.SEPTEMBER.
	 * @param day
	 *            The day of the month.
	 * @param dayOfWeek
	 *            The day of week, from 1 to 7.
	 * @param time
	 *            The time of day in milliseconds.
	 * @exception IllegalArgumentException
	 *                if the arguments are invalid.
	 */

	@Override
	public int getOffset(final int era, final int year, final int month, final int day, final int dayOfWeek, final int time) {
		if (month < 0 || month > 11) {
			throw new IllegalArgumentException();
		}

		final int daysInMonth = era == GregorianCalendar.AD ? GregorianCalendar.daysInMonth(year - 1900, month) : GregorianCalendar
				.daysInMonth(1, month);
		// Arguments are validated before the daylight check, so invalid input throws even for
		// zones without DST.
		if ((era != GregorianCalendar.AD && era != GregorianCalendar.BC) || day < 1 || day > daysInMonth || dayOfWeek < 1
				|| dayOfWeek > 7 || time < 0 || time >= SimpleTimeZone.millisPerDay) {
			throw new IllegalArgumentException();
		}

		if (!useDaylight || dstSavings == 0) {
			return rawOffset;
		}

		return rawOffset + (inDaylightTime(era, year, month, day, dayOfWeek, time) ? dstSavings : 0);
	}

	/**
	 * Returns the offset to be added to UTC to get local time, ignoring the
	 * effect of daylight savings time.
	 * 
	 * @return the offset to add to UTC to get local time.
	 */
	@Override
	public int getRawOffset() {
		return rawOffset;
	}

	/**
	 * Sets the base time zone offset to GMT. This is the offset to add to UTC
	 * to get local time.
	 */
	@Override
	public void setRawOffset(final int offset) {
		rawOffset = offset;
	}

	/**
	 * Sets the daylight savings offset in milliseconds for this time zone.
	 * This does not affect the daylight savings schedule; Only the offset
	 * added to standard time to get the time in DST.
	 */
	public void setDSTSavings(final int millisSavedDuringDST) {
		if (millisSavedDuringDST <= 0) {
			throw new IllegalArgumentException("Illegal daylight saving value: " + millisSavedDuringDST);
		}
		dstSavings = millisSavedDuringDST;
	}

	/**
	 * Returns the daylight savings offset in milliseconds of this TimeZone.
	 * 
	 * @return the daylight savings offset in milliseconds.
	 */
	@Override
	public int getDSTSavings() {
		return useDaylight ? dstSavings : 0;
	}

	/**
	 * Returns whether this zone uses daylight saving time.
	 * 
	 * @return true if daylight saving time is active for this zone.
	 */
	@Override
	public boolean useDaylightTime() {
		return useDaylight;
	}

	/**
	 * Returns whether the given date is in daylight saving time in this zone.
	 * 
	 * @param date
	 *            the date to check.
	 * @return true if the date is in daylight saving time.
	 */
	@Override
	public boolean inDaylightTime(final Date date) {
		// The calendar is built on a copy that has daylight turned off. Its fields are therefore
		// local standard time, and time below is milliseconds into that standard day, for example
		// 01:30 gives 5400000.
		final SimpleTimeZone zone = (SimpleTimeZone) clone();
		zone.useDaylight = false;// avoid recursive loop
		final GregorianCalendar cal = new GregorianCalendar(date, zone);
		final int time = cal.get(Calendar.HOUR_OF_DAY) * millisPerHour + cal.get(Calendar.MINUTE) * 60000
				+ cal.get(Calendar.SECOND) * MILLISECONDS_PER_SECOND + cal.get(Calendar.MILLISECOND);
		return inDaylightTime(cal.get(Calendar.ERA), cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal
				.get(Calendar.DATE), cal.get(Calendar.DAY_OF_WEEK), time);
	}

	/**
	 * Determines whether the given date and time lies between the daylight
	 * saving start and end days.
	 * 
	 * @param month
	 *            The month of the year, e.g. Calendar.JANUARY.
	 * @param dayOfMonth
	 *            The day of the month.
	 * @param time
	 *            The time in milliseconds since midnight.
	 * @param start
	 *            The day of the month on which daylight savings starts.
	 * @param end
	 *            The day of the month on which daylight savings ends.
	 * @return true if the given date and time are between the start and end.
	 */
	private boolean inDaylightTime(final int month, final int dayOfMonth, final int time, final int start, final int end) {
		int millisInDay = time;

		int startTime = this.startTime;
		int endTime = this.endTime;

		// Rule times are moved onto the same local standard clock as millisInDay: UTC times by
		// rawOffset (07:00 UTC with a rawOffset of -5h becomes 02:00), a wall end time back by
		// the savings, as the wall clock is then in daylight time.
		if (startTimeMode == UTC_TIME) {
			startTime += rawOffset;
		}

		if (endTimeMode == UTC_TIME) {
			endTime += rawOffset;
		} else if (endTimeMode == WALL_TIME) {
			endTime -= dstSavings;
		}

		// When the start falls before the end within the calendar year, DST is the span between
		// them and both tests must hold. Otherwise the period wraps over the new year, for example
		// from October to March, and either test is enough.
		if (startDatePrecedesEndDate(start, end)) {
			return startDatePrecedesDate(month, dayOfMonth, millisInDay, startTime, start)
					&& datePrecedesEndDate(month, dayOfMonth, millisInDay, endTime, end);
		}

		return startDatePrecedesDate(month, dayOfMonth, millisInDay, startTime, start)
				|| datePrecedesEndDate(month, dayOfMonth, millisInDay, endTime, end);
	}

	private boolean startDatePrecedesEndDate(final int start, final int end) {
		if (startMonth < endMonth) {
			return true;
		}

		if (startMonth > endMonth) {
			return false;
		}

		if (start < end) {
			return true;
		}

		if (start > end) {
			return false;
		}

		// start == end
		if (startTime < endTime) {
			return true;
		}

		return false;
	}

	private boolean startDatePrecedesDate(final int month, final int dayOfMonth, final int millisInDay, final int startTime,
			final int start) {
		if (startMonth < month) {
			return true;
		}

		if (startMonth > month) {
			return false;
		}

		if (start < dayOfMonth) {
			return true;
		}

		if (start > dayOfMonth) {
			return false;
		}

		// start == dayOfMonth
		if (startTime <= millisInDay) {
			return true;
		}

		return false;
	}

	private boolean datePrecedesEndDate(final int month, final int dayOfMonth, final int millisInDay, final int endTime, final int end) {
		if (month < endMonth) {
			return true;
		}

		if (month > endMonth) {
			return false;
		}

		if (dayOfMonth < end) {
			return true;
		}

		if (dayOfMonth > end) {
			return false;
		}

		// dayOfMonth == end
		if (millisInDay < endTime) {
			return true;
		}

		return false;
	}

	/**
	 * Returns the day of the month that a weekday rule selects in the given year. dayOfWeek is
	 * zero-based here, which is why every caller passes startDayOfWeek - 1 or endDayOfWeek - 1.
	 * The "after" branch counts forward from the 1st and the other branch counts back from the
	 * last day. Example with the 1st on weekday 3 in a 31-day month and dayOfWeek 0: forward gives
	 * 1 + (7 - 3) = 5, so the second one is 12 and "on or after the 13th" steps 5, 12, 19.
	 * Backward gives (3 + 30) % 7 = 5, so the last one is 31 - 5 = 26 and dayOfMonth -2 gives 19.
	 */
	private int getDate(final int year, final int month, final int dayOfMonth, final int dayOfWeek, final int mode, final boolean after) {
		int date, daysInMonth, first, offset;

		if (after) {
			first = GregorianCalendar.computeDayOfWeek(year - 1900, month);
			offset = dayOfWeek - first;

			date = 1 + (offset < 0 ? 7 + offset : offset);

			if (mode == DOW_IN_MONTH_MODE) {
				date += 7 * (dayOfMonth - 1);
			} else if (dayOfMonth > 1) {
				// advance to the first matching weekday on or after dayOfMonth
				while (date < dayOfMonth) {
					date += 7;
				}
			}
		} else {
			first = GregorianCalendar.computeDayOfWeek(year - 1900, month);
			daysInMonth = GregorianCalendar.daysInMonth(year - 1900, month);
			offset = ((first + daysInMonth - 1) % 7) - dayOfWeek;
			date = daysInMonth - (offset + (offset < 0 ? 7 : 0));
			if (mode == DOW_IN_MONTH_MODE) {
				// In DOW_IN_MONTH_MODE dayOfMonth is negative on this branch. -1 keeps the last
				// occurrence, and -n steps back n - 1 weeks.
				date -= 7 * (-dayOfMonth - 1);
			} else if (dayOfMonth > 0) {
				// step back to the last matching weekday on or before
				// dayOfMonth
				while (date > dayOfMonth) {
					date -= 7;
				}
			}
		}

		return date;
	}

	@Override
	int inDaylightStart(final int era, int year, final int month, final int day, final int dayOfWeek, final int time) {
		boolean after = false;
		int date;

		// Era BC is mapped to a continuous year number before the startYear check: 1 BC becomes 0
		// and 2 BC becomes -1.
		if (era == GregorianCalendar.BC) {
			year = 1 - year;
		}

		if (!useDaylight || year < startYear) {
			return 0;
		}

		if (month != startMonth) {
			return 0;
		}

		switch (startMode) {
		case DOM_MODE:
			date = startDay;
			break;
		case DOW_GE_DOM_MODE:
			after = true;
			date = getDate(year, startMonth, startDay, startDayOfWeek - 1, startMode, after);
			break;
		case DOW_LE_DOM_MODE:
			date = getDate(year, startMonth, startDay, startDayOfWeek - 1, startMode, after);
			break;
		case DOW_IN_MONTH_MODE:
			after = startDay > 0;
			date = getDate(year, startMonth, startDay, startDayOfWeek - 1, startMode, after);
			break;
		default:
			throw new InternalError("Invalid mode in SimpleTimeZone");
		}

		if (date != day) {
			return 0;
		}

		if (startTime <= time && time < startTime + dstSavings) {
			return isInternal() ? dstSavings : 0;
		}

		return 0;
	}

	boolean isInternal() {
		return false;
	}

	@Override
	boolean inDaylightTime(final int era, int year, final int month, final int day, final int dayOfWeek, final int time) {
		int start, end, date;
		boolean after = false;

		if (era == GregorianCalendar.BC) {
			year = 1 - year;
		}

		if (!useDaylight || year < startYear) {
			return false;
		}

		switch (startMode) {
		case DOM_MODE:
			date = startDay;
			break;
		case DOW_GE_DOM_MODE:
			after = true;
			date = getDate(year, startMonth, startDay, startDayOfWeek - 1, startMode, after);
			break;
		case DOW_LE_DOM_MODE:
			date = getDate(year, startMonth, startDay, startDayOfWeek - 1, startMode, after);
			break;
		case DOW_IN_MONTH_MODE:
			after = startDay > 0;
			date = getDate(year, startMonth, startDay, startDayOfWeek - 1, startMode, after);
			break;
		default:
			throw new InternalError("Invalid mode in SimpleTimeZone");
		}
		start = date;

		switch (endMode) {
		case DOM_MODE:
			date = endDay;
			break;
		case DOW_GE_DOM_MODE:
			// after is shared with the start computation, so each end case that uses it sets it
			// explicitly.
			after = true;
			date = getDate(year, endMonth, endDay, endDayOfWeek - 1, endMode, after);
			break;
		case DOW_LE_DOM_MODE:
			after = false;
			date = getDate(year, endMonth, endDay, endDayOfWeek - 1, endMode, after);
			break;
		case DOW_IN_MONTH_MODE:
			after = endDay > 0;
			date = getDate(year, endMonth, endDay, endDayOfWeek - 1, endMode, after);
			break;
		default:
			throw new InternalError("Invalid mode in SimpleTimeZone");
		}
		end = date;

		return inDaylightTime(month, day, time, start, end);
	}

	// -------------------------------------------------------------------
	// Standard Object methods
	// -------------------------------------------------------------------

	/**
	 * Creates a copy of this SimpleTimeZone.
	 */
	@Override
	public Object clone() {
		// The rule and offset fields are copied explicitly after super.clone, so the copy carries
		// the full rule set used by inDaylightTime(Date).
		final SimpleTimeZone zone = (SimpleTimeZone) super.clone();
		zone.rawOffset = rawOffset;
		zone.dstSavings = dstSavings;
		zone.useDaylight = useDaylight;
		zone.startYear = startYear;
		zone.startMode = startMode;
		zone.startMonth = startMonth;
		zone.startDay = startDay;
		zone.startDayOfWeek = startDayOfWeek;
		zone.startTime = startTime;
		zone.startTimeMode = startTimeMode;
		zone.endMode = endMode;
		zone.endMonth = endMonth;
		zone.endDay = endDay;
		zone.endDayOfWeek = endDayOfWeek;
		zone.endTime = endTime;
		zone.endTimeMode = endTimeMode;
		return zone;
	}

	@Override
	public synchronized int hashCode() {
		return rawOffset ^ startMonth ^ startDay ^ startDayOfWeek ^ startTime ^ endMonth ^ endDay ^ endDayOfWeek ^ endTime
				^ startTimeMode ^ endTimeMode ^ startYear ^ dstSavings ^ startMode ^ endMode;
	}

	/**
	 * Returns true if this zone has the same rules and offset as another zone.
	 * The ID of the zone is ignored.
	 */
	@Override
	public boolean hasSameRules(final TimeZone zone) {
		if (!(zone instanceof SimpleTimeZone)) {
			return false;
		}

		final SimpleTimeZone other = (SimpleTimeZone) zone;

		if (rawOffset != other.rawOffset) {
			return false;
		}

		if (useDaylight != other.useDaylight) {
			return false;
		}

		// Zones without daylight compare on rawOffset alone, whatever their stored rules are.
		if (!useDaylight && !other.useDaylight) { // If they do not use
													// daylight
			return true; // they are the same
		}

		return startMonth == other.startMonth && startDay == other.startDay && startDayOfWeek == other.startDayOfWeek
				&& startTime == other.startTime && endMonth == other.endMonth && endDay == other.endDay
				&& endDayOfWeek == other.endDayOfWeek && endTime == other.endTime && startTimeMode == other.startTimeMode
				&& endTimeMode == other.endTimeMode && startYear == other.startYear && dstSavings == other.dstSavings
				&& startMode == other.startMode && endMode == other.endMode;

	}

	/**
	 * Compares this SimpleTimeZone to the argument. The zones are equal if
	 * they have the same rules and the same ID.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof SimpleTimeZone)) {
			return false;
		}
		final SimpleTimeZone other = (SimpleTimeZone) obj;
		// Equality is the same rules plus an identical ID, so equal rules under different IDs are
		// not equal.
		return (hasSameRules(other) && getID().equals(other.getID()));
	}

	/**
	 * Returns a string with the ID, offsets and rules of this zone.
	 */
	@Override
	public String toString() {
		final StringBuffer buffer = new StringBuffer(getClass().getName());
		buffer.append("[id=");
		buffer.append(getID());
		buffer.append(",offset=");
		buffer.append(rawOffset);
		buffer.append(",dstSavings=");
		final boolean internal = isInternal();
		if (internal) {
			buffer.append(dstSavings);
		} else {
			// A non-internal zone with zero savings reports one hour, the value the public
			// constructors set by default.
			buffer.append((dstSavings == 0) ? millisPerHour : dstSavings);
		}
		buffer.append(",useDaylight=");
		buffer.append(useDaylight);
		if (internal && dstSavings == 0) {
			// don't bother
		} else {
			buffer.append(",startYear=");
			buffer.append(startYear);
			buffer.append(",startMode=");
			buffer.append(startMode);
			buffer.append(",startMonth=");
			buffer.append(startMonth);
			buffer.append(",startDay=");
			buffer.append(startDay);
			buffer.append(",startDayOfWeek=");
			buffer.append(startDayOfWeek);
			buffer.append(",startTime=");
			buffer.append(startTime);
			buffer.append(",startTimeMode=");
			buffer.append(startTimeMode);
			buffer.append(",endMode=");
			buffer.append(endMode);
			buffer.append(",endMonth=");
			buffer.append(endMonth);
			buffer.append(",endDay=");
			buffer.append(endDay);
			buffer.append(",endDayOfWeek=");
			buffer.append(endDayOfWeek);
			buffer.append(",endTime=");
			buffer.append(endTime);
			buffer.append(",endTimeMode=");
			buffer.append(endTimeMode);
		}
		buffer.append(']');
		return buffer.toString();
	}

	private void writeObject(final ObjectOutputStream stream) throws IOException {
		stream.defaultWriteObject(); // Writes all 'official' fields
		// The fields written after this version number must stay in the order readObject reads
		// them. Days, weekdays and time modes are narrowed to a byte, which holds their ranges
		// (about ±31, up to 7, 0 to 2).
		stream.writeInt(6); // Version 6

		// Now write extra fields

		stream.writeByte(startDay);
		stream.writeByte(startDayOfWeek);
		stream.writeByte(endDay);
		stream.writeByte(endDayOfWeek);
		stream.writeByte(startTimeMode);
		stream.writeByte(endTimeMode);

		stream.writeObject(new int[] { startTime, endTime });

	}

	private void readObject(final ObjectInputStream stream) throws IOException, ClassNotFoundException {
		stream.defaultReadObject(); // Reads all 'official' fields

		final int version = stream.readInt();

		// Streams from version 4 onward carry the four day and weekday bytes. Older streams keep
		// the values read by defaultReadObject.
		if (version >= 4) {
			startDay = stream.readByte();
			startDayOfWeek = stream.readByte();
			endDay = stream.readByte();
			endDayOfWeek = stream.readByte();
		}

		if (version == 6) {
			startTimeMode = stream.readByte();
			endTimeMode = stream.readByte();

			// When present, the array replaces the start and end times read by defaultReadObject.
			// A null or short array leaves those times unchanged.
			final int[] fallbackTimes = (int[]) stream.readObject();
			if (fallbackTimes != null && fallbackTimes.length >= 2) {
				startTime = fallbackTimes[0];
				endTime = fallbackTimes[1];
			}
		}
	}
}
