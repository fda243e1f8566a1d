package java.util;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;

/**
 * Date stores only a millisecond count since the epoch. The deprecated field accessors convert it
 * through one shared Calendar, so every such call must hold that Calendar's lock.
 */
public class Date implements Serializable, Cloneable, Comparable<Date> {

	private static final long serialVersionUID = 7523967970034938905L;

	/**
	 * Shared by every instance and also used as the lock. The accessors reset its time zone to the
	 * default before each use, because toGMTString leaves it set to GMT.
	 */
	private static Calendar calendar;

	/**
	 * Read once when the class loads. Two-digit years in parse are resolved against this value.
	 */
	private static int cur_year;

	// Set up these strings for parsing dates. This format is
	// very dependent on the calendar. Each entry is three letters
	// (or a leading 0 and two letters) followed by its value.

	private static char[] names = { 's', 'u', 'n', 1, 'm', 'o', 'n', 2, 't',
			'u', 'e', 3, 'w', 'e', 'd', 4, 't', 'h', 'u', 5, 'f', 'r', 'i', 6,
			's', 'a', 't', 7, 'j', 'a', 'n', 0, 'f', 'e', 'b', 1, 'm', 'a',
			'r', 2, 'a', 'p', 'r', 3, 'm', 'a', 'y', 4, 'j', 'u', 'n', 5, 'j',
			'u', 'l', 6, 'a', 'u', 'g', 7, 's', 'e', 'p', 8, 'o', 'c', 't', 9,
			'n', 'o', 'v', 10, 'd', 'e', 'c', 11, 'g', 'm', 't', 0, 'u', 't',
			'c', 0, 0, 'u', 't', 0, 'e', 's', 't', 5, 'e', 'd', 't', 4, 'c',
			's', 't', 6, 'c', 'd', 't', 5, 'm', 's', 't', 7, 'm', 'd', 't', 6,
			'p', 's', 't', 8, 'p', 'd', 't', 7 };

	// Static initialization for date parsing.
	static {
		calendar = Calendar.getInstance();
		cur_year = calendar.get(Calendar.YEAR);
	}

	/*
	 * @internal The number of 1970 millis.
	 */
	public transient long millis;

	/**
	 * Sets the Date to current time.
	 */
	public Date() {
		this(System.currentTimeMillis());
	}

	/**
	 * Create Date of specified milliseconds after epoch.
	 */
	public Date(long milliseconds) {
		this.millis = milliseconds;
	}

	/**
	 * @deprecated Use Calendar.
	 */
	@Deprecated
	public Date(int year, int month, int date) {
		this(year, month, date, 0, 0, 0);
	}

	/**
	 * @deprecated Use Calendar.
	 */
	@Deprecated
	public Date(int year, int month, int date, int hrs, int min) {
		this(year, month, date, hrs, min, 0);
	}

	/**
	 * @deprecated Use Calendar.
	 */
	@Deprecated
	public Date(int year, int month, int date, int hrs, int min, int sec) {
		// The year is counted from 1900 and the month is 0-based, so (105, 2, 14) is 14 March 2005
		// in the default zone.
		millis = new GregorianCalendar(1900 + year, month, date, hrs, min, sec)
				.getTimeInMillis();
	}

	/**
	 * @deprecated Use java.text.DateFormat.
	 */
	@Deprecated
	public Date(String string) {
		millis = parse(string);
	}

	/**
	 * @deprecated Use other constructor instead.
	 */
	@Deprecated
	public static long UTC(int year, int month, int date, int hrs, int min,
			int sec) {
		Date date1 = new Date(year, month, date, hrs, min, sec);
		// getTimezoneOffset gives minutes west of GMT. Subtracting it turns local wall-clock
		// millis into the millis for the same wall clock in GMT.
		return date1.getTime() - date1.getTimezoneOffset() * 60 * 1000L;
	}

	/**
	 * Compares this Date with the specified one. (a<b -> -1) (a==b -> 0)
	 * (a>b -> 1)
	 */
	public int compareTo(Date date) {
		final long ms = date.millis;

		// Compares rather than subtracting, because the difference of two longs may not fit in an
		// int.
		return this.millis > ms ? 1 : this.millis < ms ? -1 : 0;
	}

	/**
	 * Returns a Copy of this Date.
	 */
	@Override
	public Object clone() {
		try {
			final Date d = (Date) super.clone();
			d.millis = this.millis;
			return d;
		} catch (final CloneNotSupportedException e) {
			throw new InternalError("couldn't clone Date");
		}
	}

	// Static parsing routine, which parses some date. There are two modes,
	// a US mode (indicated by date strings with "/") and a "word" mode.
	/**
	 * @deprecated Use java.text.DateFormat.
	 */
	@Deprecated
	public static long parse(String dateStr) {
		// -1 marks a field as not yet seen. Seeing a field a second time is an error.
		int date = -1, month = -1, year = -1;
		int hour = -1, min = -1, sec = -1;
		int zoneOffset = -1;
		int dayOfWeek = -1;
		// Convert string to lower case.
		final String wordStr = dateStr.toLowerCase();
		int pos = 0;
		final int strLen = wordStr.length();
		// Set when the previous number was followed by ':'.
		boolean afterC = false;
		boolean error = false;

		// The date can be in American mixed format. (We know it's American
		// because slashes are used.)
		final boolean american = wordStr.indexOf('/') != -1;
		// Get first character (skipping over whitespace).
		pos = skipWhite(wordStr, pos, strLen);

		// Tokens are matched from the table first. Only text that matches no name is read as a
		// number.
		while (!error && pos < strLen) {
			final int result = findName(wordStr, pos, strLen);

			// Process keyword. Anything left over is treated as a plain number.
			if (result >= 79) { // find time zone
				if (zoneOffset != -1) { // can't be duplicated
					error = true;
				} else {
					// Table zone values are hours west of GMT. This stores minutes, so "est" gives
					// 300.
					zoneOffset = names[result] * 60;
					char nextC = 0;

					if (pos + 3 < strLen) {
						nextC = wordStr.charAt(pos + 3);
					}

					// "gmt+5" or "utc-0530": the signed number replaces the zero offset. A number
					// followed by ':' comes back negative and is rejected.
					if (zoneOffset == 0 && (nextC == '+' || nextC == '-')) {
						// Get num for general time zone
						final int num = findNumber(wordStr, pos + 4, strLen);

						if (num < 0) { // Did we get a valid number?
							error = true;
						} else {
							if (num < 24) {
								zoneOffset = num * 60;
							} else { /* HHMM format. */
								// Values of 24 and above are HHMM, so 530 gives 5*60+30 = 330
								// minutes.
								zoneOffset = (num / 100) * 60 + num % 100;
							}

							// Zones east of GMT have negative offsets here, matching
							// getTimezoneOffset.
							if (nextC == '+') {
								zoneOffset = -zoneOffset;
							}
						}

						pos += 1;
					}

					pos = skipToWhite(wordStr, pos + 3, strLen);
				}
			} else if (result >= 31) { // find (truncated) month
				// We found a (truncated) month name. Set the month if
				// the month hasn't already been set.
				if (month != -1) { // Can't duplicate month field.
					error = true;
				} else {
					month = names[result];
					pos = skipToWhite(wordStr, pos + 3, strLen);
				}
			} else if (result >= 3) { // find (truncated) day
				// We found a weekday. It may only appear once.
				if (dayOfWeek != -1) {
					error = true;
				} else {
					dayOfWeek = names[result];
					pos = skipToWhite(wordStr, pos + 3, strLen);
				}
			} else if (result >= 0) {
				// We found A.M. or P.M.
				if (hour < 0 || hour > 12) {
					// If hour was not set, or if it was set to a
					// value > 12, this is an error.
					error = true;
				} else {
					// Only hours 0..12 reach this step. "pm" adds 12, so "3 pm" gives 15.
					if (hour == 12) {
						hour = 0;
					}
					if (result == 2) {
						// PM, add 12 to hours.
						hour += 12;
					}

					pos = skipToWhite(wordStr, pos + 2, strLen);
				}
			} else {
				// This is a number, so we have to see what it is.
				int num = findNumber(wordStr, pos, strLen);

				if (num == -1) {
					error = true;
				} else {
					pos = skipToWhite(wordStr, pos + 1, strLen);

					// findNumber subtracts 30000 when a ':' follows. For "10:30:15", 10 and 30
					// arrive negative and are restored. 15 still counts as a time field because
					// afterC is set.
					if (num <= -1 || afterC) {
						// negative number, -> hours and minutes
						if (num < -1) { // number followed by ':'
							// Add 30000 to offset to make it positive again
							num += 30000;
							afterC = true;
						} else {
							afterC = false;
						}

						if (hour == -1) {
							hour = num;
						} else if (min == -1) {
							min = num;
						} else if (sec == -1) {
							sec = num;
						} else {
							error = true;
						}
					} else {
						// Positive number is either a day-of-month,
						// month, year, or part of the HH:MM:SS string.
						// In American format the first number is the month.
						if (american && month == -1) {
							// The American first number is 1-based, so "3/14/05" stores month 2.
							month = num - 1;
						} else if (date == -1) {
							date = num;
						} else if (year == -1) {
							year = num;
						} else if (hour == -1) {
							hour = num;
						} else if (min == -1) {
							min = num;
						} else if (sec == -1) {
							sec = num;
						} else {
							error = true;
						}
					}
				}
			}

			// Skip forwards ignoring white space and commas.
			pos = skipWhite(wordStr, pos, strLen);
		}

		// Year, month and day must all be present. Time fields and zone are optional.
		if (error || year < 0 || month < 0 || date < 0) {
			throw new IllegalArgumentException();
		}
		// A month above 32 is really a year, so rotate the fields.
		if (month > 32) {
			// A four-digit first field was taken as the month. For "2005/3/14", month=2004, date=3
			// and year=14 rotate to year 2004, month 3, date 14. The American adjustment then
			// gives year 2005 and month 2.
			final int temp = year;
			year = month;
			month = date;
			date = temp;

			if (american) {
				year += 1;
				month -= 1;
			}
		}

		if (date > 32) {
			// A day above 32 was really the year, as in "2005 mar 14".
			final int temp = year;
			year = date;
			date = temp;
		}

		// Interpret 2 digit year as, for example, the year 98 being
		// 1998 and the year 5 being 2005.
		if (year < 100) {
			year += 1900;
			// Years are moved forward by whole centuries until within 80 years of cur_year. With
			// cur_year at least 1986, 5 becomes 2005. 98 stays 1998 until cur_year passes 2078.
			while (year + 80 < cur_year) {
				year += 100;
			}
		}

		// The Date(int...) constructors expect the year counted from 1900.
		year -= 1900;

		// Unset time fields default to zero.
		if (hour == -1) {
			hour = 0;
		}
		if (min == -1) {
			min = 0;
		}
		if (sec == -1) {
			sec = 0;
		}
		// Convert milliseconds to UTC time.
		if (zoneOffset == -1) {
			// Without a zone, the fields are read as local time in the default zone.
			return new Date(year, month, date, hour, min, sec).getTime();
		}
		// The fields are read as GMT, then the zone offset in minutes is added to reach true UTC.
		return UTC(year, month, date, hour, min, sec) + zoneOffset * 60 * 1000L;
	}

	// Skip over whitespace and ',' returning position.
	private static int skipWhite(String str, int pos, int len) {
		// Also skips the separators ':' '/' '-', and any text inside parentheses, nested to any
		// depth.
		int parens = 0;
		while (pos < len) {
			final char chr = str.charAt(pos);
			if (chr == '(') {
				parens++;
			}
			if (chr == ')' && parens > 0) {
				parens--;
			}
			if (' ' < chr && chr != ',' && chr != ':' && chr != '(' && chr != ')'
					&& chr != '/' && chr != '-' && parens == 0) {
				break;
			}
			pos++;
		}
		return pos;
	}

	// Skip to whitespace and ','. Return position.
	private static int skipToWhite(String str, int pos, int len) {
		while (pos < len) {
			final char ch = str.charAt(pos);
			// Stops at the same separators skipWhite skips, so "10:30" splits into two tokens.
			if (ch <= ' ' || ch == ',' || ch == ':' || ch == '/' || ch == '-') {
				break;
			}
			pos++;
		}
		return pos;
	}

	// Get number at position. If not valid number, return -1. If
	// found number and succeeding ':', return negative number.
	private static int findNumber(String str, int pos, int len) {
		boolean foundNumber = false;
		int value = 0;

		while (pos < len) { // loop through any numbers
			final char ch = str.charAt(pos);
			if (ch >= '0' && ch <= '9') {
				foundNumber = true;
				value = value * 10 + ch - '0';
				pos++;
			} else {
				if (ch == ':') {
					// Marks "number followed by ':'" by making the value negative. Callers add
					// 30000 back.
					value -= 30000; // negative number
				}
				break;
			}
		}
		return foundNumber ? value : -1;
	}

	// Get index of the value of the name at position, 1 for "am", 2 for
	// "pm", or -1 if not found.
	private static int findName(String str, int pos, int len) {
		// Only the first two or three characters are compared, so "monday" and "march" match "mon"
		// and "mar". Callers skip the rest with skipToWhite.
		if (len - pos < 2) {
			return -1;
		}
		final char ch1 = str.charAt(pos + 0);
		final char ch2 = str.charAt(pos + 1);

		if (ch2 == 'm') {
			if (ch1 == 'a') {
				return 1;
			}
			if (ch1 == 'p') {
				return 2;
			}
		}

		if (len - pos >= 3) {
			final char ch3 = str.charAt(pos + 2);

			// Returns the index of the entry's value byte. Callers classify it by range: 3..27
			// weekdays, 31..75 months, 79 and up zones.
			for (int i = 0; i < names.length; i += 4) {
				if (ch1 == names[i] && ch2 == names[i + 1]
						&& ch3 == names[i + 2]) {
					return i + 3;
				}
			}
		} else {
			// With exactly two characters left, only entries padded with a leading 0 can match.
			for (int i = 0; i < names.length; i += 4) {
				if (names[i] == 0 && ch1 == names[i + 1]
						&& ch2 == names[i + 2]) {
					return i + 3;
				}
			}
		}

		return -1;
	}

	/**
	 * @deprecated Use Calendar.
	 */
	@Deprecated
	public int getYear() {
		// The time zone is rechecked on each call, so a changed default zone or the GMT left by
		// toGMTString is corrected.
		synchronized (Date.calendar) {
			TimeZone timeZone = TimeZone.getDefault();
			if (timeZone != Date.calendar.getTimeZone()) {
				Date.calendar.setTimeZone(timeZone);
			}
			// Skips recomputing the fields when the Calendar already holds this instant.
			if (millis != Date.calendar.time) {
				Date.calendar.setTimeInMillis(millis);
			}
			return Date.calendar.get(Calendar.YEAR) - 1900;
		}
	}

	/**
	 * @deprecated Use Calendar.
	 */
	@Deprecated
	public void setYear(int value) {
		synchronized (Date.calendar) {
			TimeZone timeZone = TimeZone.getDefault();
			if (timeZone != Date.calendar.getTimeZone()) {
				Date.calendar.setTimeZone(timeZone);
			}
			if (millis != Date.calendar.time) {
				Date.calendar.setTimeInMillis(millis);
			}
			Date.calendar.set(Calendar.YEAR, value + 1900);
			// Setters write the recomputed instant back. Out-of-range values are left to the
			// Calendar to handle.
			millis = Date.calendar.getTimeInMillis();
		}
	}

	/**
	 * @deprecated Use Calendar.
	 */
	@Deprecated
	public int getMonth() {
		synchronized (Date.calendar) {
			TimeZone timeZone = TimeZone.getDefault();
			if (timeZone != Date.calendar.getTimeZone()) {
				Date.calendar.setTimeZone(timeZone);
			}
			if (millis != Date.calendar.time) {
				Date.calendar.setTimeInMillis(millis);
			}
			return Date.calendar.get(Calendar.MONTH);
		}
	}

	/**
	 * @deprecated Use Calendar.
	 */
	@Deprecated
	public void setMonth(int value) {
		synchronized (Date.calendar) {
			TimeZone timeZone = TimeZone.getDefault();
			if (timeZone != Date.calendar.getTimeZone()) {
				Date.calendar.setTimeZone(timeZone);
			}
			if (millis != Date.calendar.time) {
				Date.calendar.setTimeInMillis(millis);
			}
			Date.calendar.set(Calendar.MONTH, value);
			millis = Date.calendar.getTimeInMillis();
		}
	}

	/**
	 * @deprecated Use Calendar.
	 */
	@Deprecated
	public int getDate() {
		synchronized (Date.calendar) {
			TimeZone timeZone = TimeZone.getDefault();
			if (timeZone != Date.calendar.getTimeZone()) {
				Date.calendar.setTimeZone(timeZone);
			}
			if (millis != Date.calendar.time) {
				Date.calendar.setTimeInMillis(millis);
			}
			return Date.calendar.get(Calendar.DAY_OF_MONTH);
		}
	}

	/**
	 * @deprecated Use Calendar.
	 */
	@Deprecated
	public void setDate(int value) {
		synchronized (Date.calendar) {
			TimeZone timeZone = TimeZone.getDefault();
			if (timeZone != Date.calendar.getTimeZone()) {
				Date.calendar.setTimeZone(timeZone);
			}
			if (millis != Date.calendar.time) {
				Date.calendar.setTimeInMillis(millis);
			}
			Date.calendar.set(Calendar.DAY_OF_MONTH, value);
			millis = Date.calendar.getTimeInMillis();
		}
	}

	/**
	 * @deprecated Use Calendar.
	 */
	@Deprecated
	public int getDay() {
		synchronized (Date.calendar) {
			TimeZone timeZone = TimeZone.getDefault();
			if (timeZone != Date.calendar.getTimeZone()) {
				Date.calendar.setTimeZone(timeZone);
			}
			if (millis != Date.calendar.time) {
				Date.calendar.setTimeInMillis(millis);
			}
			// Calendar numbers Sunday as 1, so this returns 0 for Sunday through 6 for Saturday.
			return Date.calendar.get(Calendar.DAY_OF_WEEK) - 1;
		}
	}

	/**
	 * @deprecated Use Calendar.
	 */
	@Deprecated
	public int getHours() {
		synchronized (Date.calendar) {
			TimeZone timeZone = TimeZone.getDefault();
			if (timeZone != Date.calendar.getTimeZone()) {
				Date.calendar.setTimeZone(timeZone);
			}
			if (millis != Date.calendar.time) {
				Date.calendar.setTimeInMillis(millis);
			}
			return Date.calendar.get(Calendar.HOUR_OF_DAY);
		}
	}

	/**
	 * @deprecated Use Calendar.
	 */
	@Deprecated
	public void setHours(int value) {
		synchronized (Date.calendar) {
			TimeZone timeZone = TimeZone.getDefault();
			if (timeZone != Date.calendar.getTimeZone()) {
				Date.calendar.setTimeZone(timeZone);
			}
			if (millis != Date.calendar.time) {
				Date.calendar.setTimeInMillis(millis);
			}
			Date.calendar.set(Calendar.HOUR_OF_DAY, value);
			millis = Date.calendar.getTimeInMillis();
		}
	}

	/**
	 * @deprecated Use Calendar.
	 */
	@Deprecated
	public int getMinutes() {
		synchronized (Date.calendar) {
			TimeZone timeZone = TimeZone.getDefault();
			if (timeZone != Date.calendar.getTimeZone()) {
				Date.calendar.setTimeZone(timeZone);
			}
			if (millis != Date.calendar.time) {
				Date.calendar.setTimeInMillis(millis);
			}
			return Date.calendar.get(Calendar.MINUTE);
		}
	}

	/**
	 * @deprecated Use Calendar.
	 */
	@Deprecated
	public void setMinutes(int value) {
		synchronized (Date.calendar) {
			TimeZone timeZone = TimeZone.getDefault();
			if (timeZone != Date.calendar.getTimeZone()) {
				Date.calendar.setTimeZone(timeZone);
			}
			if (millis != Date.calendar.time) {
				Date.calendar.setTimeInMillis(millis);
			}
			Date.calendar.set(Calendar.MINUTE, value);
			millis = Date.calendar.getTimeInMillis();
		}
	}

	/**
	 * @deprecated Use Calendar.
	 */
	@Deprecated
	public int getSeconds() {
		synchronized (Date.calendar) {
			TimeZone timeZone = TimeZone.getDefault();
			if (timeZone != Date.calendar.getTimeZone()) {
				Date.calendar.setTimeZone(timeZone);
			}
			if (millis != Date.calendar.time) {
				Date.calendar.setTimeInMillis(millis);
			}
			return Date.calendar.get(Calendar.SECOND);
		}
	}

	/**
	 * @deprecated Use Calendar.
	 */
	@Deprecated
	public void setSeconds(int value) {
		synchronized (Date.calendar) {
			TimeZone timeZone = TimeZone.getDefault();
			if (timeZone != Date.calendar.getTimeZone()) {
				Date.calendar.setTimeZone(timeZone);
			}
			if (millis != Date.calendar.time) {
				Date.calendar.setTimeInMillis(millis);
			}
			Date.calendar.set(Calendar.SECOND, value);
			millis = Date.calendar.getTimeInMillis();
		}
	}

	/**
	 * Gets the milliseconds since Jan-1-1970, 00:00:00 GMT.
	 */
	public long getTime() {
		return millis;
	}

	/**
	 * Sets the milliseconds since Jan-1-1970, 00:00:00 GMT.
	 */
	public void setTime(long time) {
		this.millis = time;
	}

	/**
	 * Returns if this Date is before the specified Date.
	 */
	public boolean before(Date when) {
		if (millis < when.millis) {
			return true;
		}
		return false;
	}

	/**
	 * Returns if this Date is after the specified Date.
	 */
	public boolean after(Date when) {
		if (millis > when.millis) {
			return true;
		}
		return false;
	}

	/**
	 * Returns if this Date equals another Date.
	 */
	@Override
	public boolean equals(Object object) {
		if (object instanceof Date) {
			if (getTime() == ((Date) object).getTime())
				return true;
		}
		return false;
	}

	/**
	 * Returns the hash code for the date.
	 */
	@Override
	public int hashCode() {
		final long aTime = getTime();
		// Folds the high 32 bits into the low 32 bits, so dates that differ only above bit 31
		// still hash differently.
		return (int) aTime ^ (int) (aTime >> 32);
	}

	/**
	 * Formats the date in it's default representation.
	 */
	@Override
	public String toString() {
		final StringBuffer buffer = new StringBuffer(30);
		new SimpleDateFormat("E MMM dd HH:mm:ss z yyyy").format(this, buffer,
				new FieldPosition(0));

		// Strips leading zeros from the trailing year field, always keeping its last character.
		int i = buffer.lastIndexOf(" ") + 1;
		while (i < buffer.length() - 1 && buffer.charAt(i) == '0') {
			buffer.deleteCharAt(i);
		}
		return buffer.toString();
	}

	/**
	 * @deprecated Use Calendar.
	 */
	@Deprecated
	public String toLocaleString() {
		return DateFormat.getDateTimeInstance().format(this);
	}

	/**
	 * Formats the date in GMT.
	 *
	 * @deprecated Use DateFormat with TimeZone.
	 */
	@Deprecated
	public String toGMTString() {
		synchronized (Date.calendar) {
			// Leaves the shared Calendar in GMT. The other accessors restore the default zone
			// before use.
			Date.calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
			Date.calendar.setTimeInMillis(millis);
			final SimpleDateFormat dateFormat = new SimpleDateFormat(
					"d MMM yyyy HH:mm:ss z");
			dateFormat.setCalendar(Date.calendar);
			final StringBuffer buffer = new StringBuffer(30);
			dateFormat.format(this, buffer, new FieldPosition(0));

			// Moves to the third field, the year, and strips its leading zeros up to its last
			// digit.
			int i = buffer.indexOf(" ");
			i = buffer.indexOf(" ", i + 1) + 1;
			while (buffer.charAt(i) == '0' && buffer.charAt(i + 1) != ' ') {
				buffer.deleteCharAt(i);
			}
			return buffer.toString();
		}
	}

	/**
	 * @deprecated Use Calendar.
	 */
	@Deprecated
	public int getTimezoneOffset() {
		final Calendar localCalendar = new GregorianCalendar(this);
		// Gives minutes west of GMT, including daylight saving. A zone at GMT-5 without daylight
		// saving gives 300.
		return -(localCalendar.get(Calendar.ZONE_OFFSET) + localCalendar
				.get(Calendar.DST_OFFSET)) / (60 * 1000);
	}

	/**
	 * millis is transient, so the stream holds exactly one long. readObject must read it back in
	 * the same form.
	 */
	private void writeObject(java.io.ObjectOutputStream strm)
			throws java.io.IOException {
		strm.writeLong(millis);
	}

	private void readObject(java.io.ObjectInputStream strm)
			throws java.io.IOException, java.lang.ClassNotFoundException {
		millis = strm.readLong();
	}
}
