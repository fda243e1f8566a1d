/*
 * Formats dates into text and parses text back into dates by following a pattern of repeated
 * letters, quoted literals and other characters. getNextToken splits the pattern into those tokens
 * for both doFormat and parse. A letter's position in patternChars picks its calendar field, its
 * DateFormat.Field and its case in the switches of both. Formatting and parsing work on a clone of
 * the shared calendar but share numberFormat, whose digit limits formatNumber resets on each call.
 * The two-digit-year start, held as defaultCenturyStart and its century default_century, is set up
 * by each constructor and by set2DigitYearStart, and parse reads both.
 */
package java.text;

import COM.velvivia.pvm.PERCZoneinfo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.ResourceBundle;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class SimpleDateFormat extends DateFormat {

	/**
	 * The standard-letter pattern; applyPattern stores it unchecked, while the pattern
	 * constructors check it through toLocalizedPattern.
	 */
	private String pattern;
	/**
	 * Kept as a private copy: constructors and setDateFormatSymbols clone what they are given, and
	 * getDateFormatSymbols hands out a clone.
	 */
	private DateFormatSymbols formatData;
	/**
	 * Earliest instant a two-digit year may stand for; adjustTime moves a parsed yy date that
	 * falls before it forward 100 years.
	 */
	private Date defaultCenturyStart;
	/**
	 * Hundreds of the start year, added to a two-digit year while parsing; transient, so
	 * readObject rebuilds it.
	 */
	private transient int default_century; 
	/**
	 * Written with the object; readObject treats a value below 1 as a stream without a usable
	 * defaultCenturyStart.
	 */
	private int serialVersionOnStream = 1;
	private static final long serialVersionUID = 4774881970558875024L;
	private static final int SERIAL_VERSION = 1;
	/**
	 * A letter's position here indexes CALENDAR_FIELDS, format_map and the cases of doFormat and
	 * parse, so all of them must change together.
	 */
	private static final String patternChars = "GyMdkHmsSEDFwWahKzZ";
	// Calendar field for each character of patternChars, by position
	private static final int CALENDAR_FIELDS[] = { 
		0, 
		1, 
		2, 
		5,
		11,
		11,
		12,
		13,
		14,
		7,
		6, 
		8,
		3,
		4,
		9,
		10, 
		10, 
		15,
		15
	};
	/**
	 * Attribute for each pattern letter by position; it has no entry for 'Z', the last letter, so
	 * updateFieldPosition records no span for it.
	 */
	private static final DateFormat.Field format_map[] = {
		Field.ERA,
		Field.YEAR,
		Field.MONTH,
		Field.DAY_OF_MONTH,
		Field.HOUR_OF_DAY1,
		Field.HOUR_OF_DAY0,
		Field.MINUTE,
		Field.SECOND,
		Field.MILLISECOND,
		Field.DAY_OF_WEEK,
		Field.DAY_OF_YEAR,
		Field.DAY_OF_WEEK_IN_MONTH,
		Field.WEEK_OF_YEAR,
		Field.WEEK_OF_MONTH,
		Field.AM_PM,
		Field.HOUR1,
		Field.HOUR0,
		Field.TIME_ZONE
	};
	/**
	 * Bundle keys indexed by the style number 0 to 3; the style constructor reads its date pattern
	 * under the chosen key.
	 */
	private static final String dateStyleChoices[] = {
			"FullDateStyle",
			"LongDateStyle",
			"MediumDateStyle",
			"ShortDateStyle"
	};
	private static final String timeStyleChoices[] = {
		"FullTimeStyle",
		"LongTimeStyle",
		"MediumTimeStyle",
		"ShortTimeStyle"
	};
	private static final int ONE_HOUR_IN_MILLIS = 60*60*1000;
	// No style: the style constructor takes it for a date or a time left out.
	private static final int EMPTY = -1;
	// The zone names common to all locales, searched after the locale's own: the base bundle's.
	private static final String[][] commonZoneStrings = (String[][])ResourceBundle.getBundle("java.text.resources.LocaleElements", Locale.ROOT).getObject("TimeZone");
	// A formatted field's span, for formatToCharacterIterator.
	private static class info { int start, end; Format.Field field; }
	/**
	 * Bundles already loaded by the style constructor, keyed by Locale; static, so every instance
	 * shares it.
	 */
	private static final Hashtable recentData = new Hashtable(3);

	/**
	 * Builds the pattern from the locale's style patterns, where EMPTY leaves out the date or the
	 * time. With both present, the first character of DateBeforeTime decides the order, 'y' or 'Y'
	 * putting the date first, with DateTimeConnector between. Both EMPTY throws
	 * IllegalArgumentException; a style outside 0 to 3 indexes past the choice arrays.
	 */
	SimpleDateFormat(int dateStyle, int timeStyle, Locale loc){
		ResourceBundle resources = (ResourceBundle)recentData.get(loc);
		if(resources == null){
			resources = ResourceBundle.getBundle("java.text.resources.LocaleElements",loc);
			recentData.put(loc,resources);
		}
		
		String dateFormat = null;
		String timeFormat = null;		
		if ((dateStyle != EMPTY) || (timeStyle != EMPTY)){
			if (dateStyle != EMPTY) {
				dateFormat = resources.getString(dateStyleChoices[dateStyle]);
			}
			
			if (timeStyle != EMPTY) {
				timeFormat = resources.getString(timeStyleChoices[timeStyle]);
			}

			if ((dateFormat != null) &&
				(timeFormat != null)) {			//both date and time	
				String dateTimeOrder = resources.getString("DateBeforeTime");

				String connector = resources.getString("DateTimeConnector");

				char firstChar = dateTimeOrder.charAt(0);
				if ((firstChar == 'y') || (firstChar == 'Y')) {
					pattern = new StringBuilder(dateFormat).append(connector).append(timeFormat).toString();
				}
				else {
					pattern = new StringBuilder(timeFormat).append(connector).append(dateFormat).toString();
				}
			}
			else {											//only date or only time
				pattern = (dateFormat == null ? timeFormat : dateFormat);
			}		
		}
		else{			
			throw new IllegalArgumentException("No date or time style specified");
		}	
		

		//TBD: Is using getDefault standard behavior or should
		//     we use the loc param?
		formatData = new DateFormatSymbols(loc);
		formatData.getZoneStrings(); // loads zoneStrings, which the JDK's symbols fill only on first use
		// The calendar must exist before initializeDefaultCentury, which moves it back 80 years;
		// calendar.getTime() then yields that start for setAmbiguousDatesAsAfter.
		calendar = Calendar.getInstance(TimeZone.getDefault(),loc);
		initializeDefaultCentury();
		setAmbiguousDatesAsAfter(calendar.getTime());

		// initNumberFormat makes numbers integer-only and ungrouped, for formatting and parsing
		// alike.
		numberFormat = NumberFormat.getInstance(loc);
		initNumberFormat();
	}	
	
	public SimpleDateFormat() {
		this(SHORT,SHORT,Locale.getDefault());
	}

	public SimpleDateFormat(String pattern) {
		this(pattern, Locale.getDefault());
	}

	/**
	 * Patterns given here are checked by initialize, which throws IllegalArgumentException for an
	 * unknown letter or an unclosed quote.
	 */
	public SimpleDateFormat(String pattern, Locale loc) {
		initialize(pattern, new DateFormatSymbols(loc), loc);
	}

	public SimpleDateFormat(String pattern, DateFormatSymbols formatSymbols) {
		initialize(pattern, formatSymbols, Locale.getDefault());
	}

	/**
	 * setAmbiguousDatesAsAfter puts startDate into the calendar first, so the year read next is
	 * the start's; a start year of 1950 gives default_century 1900.
	 */
	public void set2DigitYearStart(Date startDate) {
		setAmbiguousDatesAsAfter(startDate);
		default_century = (calendar.get(Calendar.YEAR) / 100) * 100;
	}	

	public Date get2DigitYearStart() {
		return defaultCenturyStart;
	}

	/**
	 * Appends to buffer and fills pos with the span of the first field matching it; no span list
	 * is kept.
	 */
	public StringBuffer format(Date date, StringBuffer buffer, FieldPosition pos) {
		doFormat(date,buffer,pos,null);
		return buffer;
	}

	/**
	 * Reads one date from source starting at pos.index, matching the pattern token by token and
	 * setting fields on a cleared calendar copy; the zone may come from a name, GMT text or +hhmm.
	 * On success pos.index moves past the consumed text. On any mismatch or caught exception it
	 * returns null and pos is left unchanged.
	 */
	public Date parse(String source, ParsePosition pos) {
		int index;
		Date currentTime = null;
		ParsePosition tempPos;
		ParsePosition tokenPos;		
		String token;
		boolean needToAdjustDST = false;
		int sourceLength = source.length();
		index = pos.index;
		int i = 0;
		// Leading spaces and tabs in source are skipped, stepping past matching blanks at the
		// pattern's start too; if the next source character isn't a digit, both go back to where
		// they began, so literal blanks in the pattern can still match them.
		while(index < sourceLength
			 && (" \t".indexOf(source.charAt(index)) != -1)){
			index++;
			if (" \t".indexOf(pattern.charAt(i)) != -1) {
				i++;
			}
		}
		char startchar = index < sourceLength ? source.charAt(index) : ' ';
		if(startchar < '0' || startchar > '9'){
			index = pos.index;
			i = 0;
		}	
		tokenPos = new ParsePosition(index);
		tempPos = new ParsePosition(i);
		// A cleared clone: fields the pattern doesn't set keep the cleared defaults, and
		// this.calendar is not changed.
		Calendar calendar = (Calendar)this.calendar.clone();
		calendar.clear();

		boolean double2digit = false;      
		try {    
			while ((token = getNextToken(pattern, tempPos)) != null) {
				char typechar = token.charAt(0);
				int count = token.length();
				// Quoted text and any token not starting with a letter must match source exactly;
				// a quoted token loses its enclosing quotes first.
				if(typechar == '\'' || typechar < 'A' ||
					(typechar > 'Z' && typechar < 'a') ||
					typechar > 'z') {
						if(typechar == '\'') {
							if(token.charAt(count-1) != '\'') return null;
							token = token.substring(1,count-1);
							count-=2;
						}
						if(!source.startsWith(token,index)) {
							return null;
						}
						index+=count;
						tokenPos.index = index;
				}
				else {
					String part = source.substring(index);
					int x = 0;
					String [] arrayAlias;
					int tmpIndex = "GyMdkHmsSEDFwWahKzZ".indexOf(typechar);
					Number num = null;
					// Every field except z and Z (positions 17 and 18) is tried as a number first;
					// a null result sends the text to the name lookups below.
					if(tmpIndex != 17 && tmpIndex != 18) {
						if(tempPos.getIndex() < pattern.length()) {
							char nextch = pattern.charAt(tempPos.getIndex());
							// When another letter field follows directly, as in yyyyMM, the number
							// may take no more characters than the token has letters: for source
							// 12340567, yyyy sees 1234, then MM parses substring(0, 6) from index
							// 4 and reads 05.
							if( (nextch >= 'a' && nextch <= 'z') || 
								(nextch >= 'A' && nextch <= 'Z') ) {							
								String tmpStr;
								int tmpindex1 = tokenPos.getIndex() + token.length();
								
								if (tmpindex1 > source.length()){
									tmpStr = source;
								} else {
									tmpStr = source.substring(0, tmpindex1);
								}
								
								num = numberFormat.parse(tmpStr, tokenPos);
							}
							else {
								num = numberFormat.parse(source,tokenPos);
							}
						}
						else {
							num = numberFormat.parse(source,tokenPos);
						}
					}
	
					if (num != null){
						x = num.intValue();
						// inc counts the characters consumed, so a year counts as two-digit only
						// when y or yy read exactly two.
						int inc = tokenPos.index - index;
						index = tokenPos.index;
						switch (tmpIndex) {
							case 1:
								// With default_century 1900, yy reading 07 sets year 1907 and
								// flags double2digit for adjustTime; three digits or yyyy keep the
								// value as read.
								if(count <= 2 && inc==2){
									if(x>=0) { 	
										x += default_century;
										double2digit = true;
									}
								}
								break;
							case 2:
								// Numeric months are 1-based in text and 0-based in Calendar, so 1
								// becomes 0; MMM and longer reject digits.
								if (count <= 2) x--; else return null;
								break;
							case 4:
								// k counts 1 to 24 and h counts 1 to 12, so 24 and 12 become the
								// field's 0.
								if (x == 24) x = 0;
								break;
							case 15:
								if (x == 12) x = 0;
								break;
							// Era, am/pm and weekday accept only names.
							case 0:
							case 14:
							case 9:
								return null;
							default:
								break;
						}
					
						calendar.set(CALENDAR_FIELDS[tmpIndex],x);
					}
					else {
						// Names are found by getFieldIndex, a case-insensitive prefix match; no
						// match throws NoSuchElementException, which the outer catch turns into
						// null.
						switch (tmpIndex) {
							case 0:
								arrayAlias = formatData.eras;
								int i1 = getFieldIndex(arrayAlias,part);
								x = i1;
								index += arrayAlias[i1].length();
								break;
							case 14:
								arrayAlias = formatData.ampms;
								x = getFieldIndex(arrayAlias,part);
								index += (arrayAlias[x]==null?"":arrayAlias[x]).length();
								break;
							case 9:
								// The full names are tried first, as a short name need not be a
								// prefix of its full name ("jeu." and "jeudi").
								arrayAlias = formatData.weekdays;
								try {
									x = getFieldIndex(arrayAlias,part);
								} catch (NoSuchElementException e) {
									arrayAlias = formatData.shortWeekdays;
									x = getFieldIndex(arrayAlias,part);
								}
								index += arrayAlias[x].length();
								break;
							case 2:	
								if (count >= 3) {
									// The full names are tried first, as a short name need not be a
									// prefix of its full name ("févr." and "février").
									arrayAlias = formatData.months;
									int c;
									try {
										c = getFieldIndex(arrayAlias,part);
									} catch (NoSuchElementException e) {
										arrayAlias = formatData.shortMonths;
										c = getFieldIndex(arrayAlias,part);
									}
									x = c;
									index += arrayAlias[c].length();
								}
								else { return null; }
								break;							
							case 17:
							case 18:
								String sub = part.trim();
								// A sign followed by at least four more characters is read as
								// +hhmm; anything else is a zone name or GMT text.
								if (sub.length() < 5 || (sub.charAt(0) != '+' && sub.charAt(0) != '-')) {

									int zoneMatchInfo[] = new int[2];
									String timeZoneID = null;
                        			String[][] timezoneInfo;
									// GMT may be followed by a sign, hours, a required colon and
									// minutes: GMT+05:30 gives 5 * 60 + 30 = 330 minutes, 19800000
									// ms; bare GMT gives offset 0.
									if (sub.startsWith("GMT")) {
										index += "GMT".length();
										int zone = 0;
										if (index < source.length()) {
											char sign = source.charAt(index);
											if (sign == '-' || sign == '+') {												
												tokenPos.index = index + 1;
												num = numberFormat.parse(source, tokenPos);
												if (num == null) return null;
												int offset = num.intValue() * 60;
												if (tokenPos.index < sourceLength && source.charAt(tokenPos.index) == ':') {
													tokenPos.index++;
												}
												else return null;
												
												// Cutting source two characters past the colon
												// limits the minutes to two digits.
												num = numberFormat.parse(source.length() > tokenPos.index + 1 ? source.substring(0,tokenPos.index + 2) : source,tokenPos);
												if (num == null) return null;
												offset += num.intValue();
												if (source.charAt(index) == '-') offset = -offset;
												index = tokenPos.index;
												zone = offset * 60 * 1000;
											}
										}
										calendar.setTimeZone(new SimpleTimeZone(zone, "GMT"));
									} else {										
										timezoneInfo = formatData.zoneStrings;
										// getZoneID advances tokenPos past the matched name and
										// reports its row and column in zoneMatchInfo.
										timeZoneID = getZoneID(timezoneInfo, sub, zoneMatchInfo, tokenPos);
										index = tokenPos.index;
										//adjust DST switching
										if(zoneMatchInfo[1] > 2){
											needToAdjustDST = true;
										}
										calendar.setTimeZone(TimeZone.getTimeZone(timeZoneID));
									}
								} else {
									// -0800 gives -(8 * 60) minutes, -28800000 ms, under the ID
									// GMT-08:00; hours over 23 or minutes over 59 return null.
									int hour = 0; 
									int min = 0;									 
									try {
										hour = Integer.parseInt(sub.substring(1, 3));
										min = Integer.parseInt(sub.substring(3, 5));
										if (hour > 23 || min > 59) return null;
									} catch (NumberFormatException e) {
										return null;
									}
									int zone = hour * 60 + min;
									zone = zone * 60 * 1000;
									if (sub.charAt(0) == '-') {
										zone = -zone;
									}
									String ID = "GMT" + sub.substring(0, 3) + ":" + sub.substring(3, 5);
									calendar.setTimeZone(new SimpleTimeZone(zone, ID));
									// Exactly five characters are consumed: the sign and four
									// digits.
									index = tokenPos.index = tokenPos.index + 5;
								}																
								break;
							default:
								return null;    
						}
						// The zone cases set the time zone themselves, not a field.
						if(tmpIndex != 17 && tmpIndex != 18){
						  calendar.set(CALENDAR_FIELDS[tmpIndex],x);
						 }
					}
					// Keeps tokenPos in step with index for the next number parse.
					tokenPos.index = index;
				}
			}
			
			// adjustTime applies the daylight and century corrections to the assembled fields.
			currentTime = adjustTime(calendar, needToAdjustDST, double2digit);
			
			pos.index = index;
		} catch (ArrayIndexOutOfBoundsException e) {
			currentTime = null;
		} catch (StringIndexOutOfBoundsException e) {
			currentTime = null;
		} catch (NoSuchElementException ex) {
			currentTime = null;
		} catch (IllegalArgumentException ex) {
			currentTime = null;
		}
		return currentTime;
	}

	public String toPattern() {
		return pattern;
	}	

	/**
	 * Replaces each unquoted standard letter with the letter at the same position in the locale's
	 * pattern characters.
	 */
	public String toLocalizedPattern() {
		String localChars = formatData.getLocalPatternChars();
		return stringConversion(pattern,patternChars, localChars);
	}

	/**
	 * Stored unchecked: for an unknown letter, formatting later throws IllegalArgumentException
	 * and parsing returns null.
	 */
	public void applyPattern(String pat) {
		pattern = pat;
	}

	public void applyLocalizedPattern(String pat) {
		// Translates local letters back to standard ones; an unknown letter or unclosed quote
		// throws before the pattern is replaced.
		pattern = stringConversion(pat, formatData.getLocalPatternChars(), patternChars);
	}
	
	public DateFormatSymbols getDateFormatSymbols() {    
		return (DateFormatSymbols)formatData.clone();
	}

	public void setDateFormatSymbols(DateFormatSymbols newFormatSymbols) {
		formatData = (DateFormatSymbols)newFormatSymbols.clone();
		formatData.getZoneStrings(); // loads zoneStrings, which the JDK's symbols fill only on first use
	}

	public Object clone() {
		SimpleDateFormat that = (SimpleDateFormat)super.clone();
		that.formatData = (DateFormatSymbols)formatData.clone();
		return that;
	}

	public int hashCode() {
		// Combines the superclass hash with the pattern and symbols, both of which equals also
		// compares.
		return super.hashCode() ^ pattern.hashCode() ^ formatData.hashCode();
	}

	public boolean equals(Object other) {    
		if(this == other) return true;
		// Requires the exact same class, then equal pattern, symbols, calendar, number format and
		// two-digit start.
		if(other == null || other.getClass() != this.getClass())
				return false;
		SimpleDateFormat otherSDF = (SimpleDateFormat)other;

		return (otherSDF.pattern.equals(pattern) && otherSDF.formatData.equals(formatData) &&
				otherSDF.calendar.equals(calendar) && otherSDF.numberFormat.equals(numberFormat) &&
				otherSDF.defaultCenturyStart.equals(defaultCenturyStart));
	}
	
	/**
	 * Formats into a fresh buffer while doFormat collects each field's span; each span becomes an
	 * attribute whose key and value are the same field. input must be a Date.
	 */
	public AttributedCharacterIterator formatToCharacterIterator(Object input) {
		ArrayList internalVector = new ArrayList();
		
		StringBuffer result = new StringBuffer();
		
		doFormat((Date)input,result,new FieldPosition(-1),internalVector);
		
		AttributedString as = new AttributedString(result.toString());
		
		for (Iterator i = internalVector.iterator();i.hasNext();) {
			info fi = (info)i.next();
			as.addAttribute(fi.field,fi.field,fi.start,fi.end);
		}
		return as.getIterator();
	}
	
	/**
	 * Walks the pattern tokens over a calendar clone set to date: letter tokens print their field
	 * as a name or a padded number, and quoted and other tokens are copied. index starts at the
	 * buffer's existing length, so field spans count from the buffer's start.
	 */
	private void doFormat(Date date, StringBuffer buffer, FieldPosition pos, ArrayList internalVector) {
		String token;
		int length,index;
		index = buffer.length();
		// Reset so updateFieldPosition fills it at the first matching field.
		pos.setBeginIndex(0); pos.setEndIndex(0);
		Calendar calendar = (Calendar)this.calendar.clone();
		calendar.setTime(date);
		ParsePosition location = new ParsePosition(0);
		while((token = getNextToken(pattern, location)) != null) {
			length = token.length();
			char typechar = token.charAt(0);
			int tmpIndex = "GyMdkHmsSEDFwWahKzZ".indexOf(typechar);
			if(tmpIndex != -1) {
				int value = calendar.get(CALENDAR_FIELDS[tmpIndex]);
				String newstring = null;
				switch (tmpIndex){
					case 0: //Era
						newstring = formatData.eras[value];
						break;
					case 1: //Year
						// Only yy prints two digits: the number format drops the higher digits, so
						// 1999 gives "99".
						newstring = length == 2 ? formatNumber(value, 2, 2) : formatNumber(value, 127, length);
						break;
					case 17:
					case 18:
						TimeZone currentTZ = calendar.getTimeZone();
						int tzidx = -1;
						// The if covers just the next line, so only z looks up a name; Z keeps -1
						// and prints a numeric offset.
						if (tmpIndex == 17)
							tzidx = getZoneIndex(PERCZoneinfo.gettableID(currentTZ.getID()));
							// z to zzz take column 2, or 4 in daylight time; zzzz and longer take
							// 1, or 3 in daylight time.
							if (tzidx >= 0){
								int secondIndex;
								if(currentTZ.useDaylightTime() && currentTZ.inDaylightTime(date)){
									secondIndex = length <= 3 ? 4 : 3;
								}
								else {
									secondIndex = length <= 3 ? 2 : 1;
								}
								// Indices past the locale's table continue into commonZoneStrings,
								// numbered as getZoneIndex numbers them.
								if (tzidx < formatData.zoneStrings.length){
									newstring = formatData.zoneStrings[tzidx][secondIndex];
								}
								else {
									newstring = commonZoneStrings[tzidx - formatData.zoneStrings.length][secondIndex];
								}
							}
							else { //tz not found so we use a numeric representation.
								// ZONE_OFFSET leaves out daylight saving, so one hour is added in
								// daylight time.
								int offset = calendar.get(calendar.ZONE_OFFSET);
								if (currentTZ.useDaylightTime() && currentTZ.inDaylightTime(calendar.getTime())){
										offset += ONE_HOUR_IN_MILLIS;
								}
								
								StringBuffer newdata = new StringBuffer();
								if(tmpIndex == 17){
									newdata.append("GMT");
								}
								
								if (offset < 0){ 
									newdata.append('-');
									offset = offset * -1;
								}
								else {
									newdata.append('+');
								}
								String tmpOffset;
								// An offset of 19800000 ms gives hour 5 and minutes 1800000 /
								// 60000 = 30, printed as GMT+05:30 for z or +0530 for Z.
								int hour = offset/ONE_HOUR_IN_MILLIS;
								int offsetInMin = offset % ONE_HOUR_IN_MILLIS;
								int min = offsetInMin / 60000;
								tmpOffset = formatNumber(hour, 127, 2); 
								newdata.append(tmpOffset);
								if(tmpIndex == 17){
									newdata.append(':');
								}
								tmpOffset = formatNumber(min, 127, 2);
								newdata.append(tmpOffset);
								newstring = newdata.toString();
							}						
						break;
					case 14:
						newstring = formatData.ampms[value];
						break;
					case 2: 
						// M and MM print a 1-based number, MMM a short name and MMMM or longer a
						// full name.
						if(length <= 2) { value++; 
							newstring = formatNumber(value, 127, length);
						}
						else{ 
							newstring = length==3?formatData.shortMonths[value]:formatData.months[value];
						}
						break;
					case 9: //Weekday
						newstring = length<=3?formatData.shortWeekdays[value]:formatData.weekdays[value];
						break;
					// k falls through: once 0 has become 24, the h test no longer applies, and
					// both end in the default number formatting, where h turns 0 into 12.
					case 4: 
						if(value == 0) value = 24;
					case 15:
						if(value == 0) value = 12;
					default:
						newstring = formatNumber(value, 127, length);
						break;
				}
				// A missing name prints nothing but still records an empty span.
				String temp = newstring!=null?newstring:"";
				index = updateFieldPosition(pos, tmpIndex, temp, index,internalVector);
				buffer.append(temp);
			}
			else if (typechar == '\'') {
				String tt;
				// A quote left open at the end of the pattern keeps everything after it.
				if(token.charAt(length-1) != '\'')
					tt=token.substring(1,length);
				else tt=token.substring(1,length-1);
				index = updateFieldPosition(pos, tmpIndex, tt, index,internalVector);
				buffer.append(tt);
			}
			else if ((typechar >= 'A' && typechar <= 'Z') ||
						(typechar >= 'a' && typechar <= 'z')) {
							// A letter outside patternChars throws instead of printing as literal
							// text.
							throw new IllegalArgumentException("Illegal pattern character '" + typechar + "'");
			}
			else {
				index = updateFieldPosition(pos, tmpIndex, token, index,internalVector);
				buffer.append(token);
			}
		}
		
	}

	/**
	 * Also moves the shared calendar to the start, which set2DigitYearStart relies on when it
	 * reads the start's year.
	 */
	private void setAmbiguousDatesAsAfter(Date startDate) {
		defaultCenturyStart = startDate;
		calendar.setTime(defaultCenturyStart);
	}

	/**
	 * Shared by the pattern constructors: clones the symbols, makes a calendar in the default
	 * zone, sets the two-digit start and the number format, then checks the pattern.
	 */
	private void initialize(String pattern, DateFormatSymbols formatData, Locale loc) {
		this.pattern = pattern;
		this.formatData = (DateFormatSymbols)formatData.clone();
		this.formatData.getZoneStrings(); // loads zoneStrings, which the JDK's symbols fill only on first use

		this.defaultCenturyStart = null;
		this.calendar = Calendar.getInstance(TimeZone.getDefault(),loc);
		initializeDefaultCentury();
		setAmbiguousDatesAsAfter(calendar.getTime());

		numberFormat = NumberFormat.getInstance(loc);
		initNumberFormat();

		// The result is dropped, but an unknown letter or unclosed quote still throws
		// IllegalArgumentException out of the constructor.
		toLocalizedPattern();
	}

	private void initNumberFormat() {
		numberFormat.setParseIntegerOnly(true);
		numberFormat.setGroupingUsed(false);
		numberFormat.setMaximumFractionDigits(0);
	}

	/**
	 * Moves the calendar 80 years back from the time it holds and keeps that instant as the start;
	 * a calendar at year 2030 gives start year 1950 and default_century 1900.
	 */
	private void initializeDefaultCentury() {
		int defYear = calendar.get(Calendar.YEAR) - 80;
		calendar.set(Calendar.YEAR,defYear);
		defaultCenturyStart = calendar.getTime();
		default_century = (defYear / 100) * 100;
	}

	/**
	 * Resets the shared number format's integer digit limits on each call, raising the maximum to
	 * the minimum when needed; with max 2, 1999 prints 99, and with min 4, 7 prints 0007.
	 */
	private String formatNumber(int value, int maxIntDigits, int minIntDigits) {
		if(maxIntDigits < minIntDigits)
			maxIntDigits = minIntDigits;
		numberFormat.setMaximumIntegerDigits(maxIntDigits);
		numberFormat.setMinimumIntegerDigits(minIntDigits);
		return numberFormat.format(value);
	}
	
	/**
	 * default_century is transient, so it is rebuilt: from the current time for streams older than
	 * version 1, otherwise from the stored defaultCenturyStart read in the default zone.
	 */
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
		//This is to simulate pushing up the
		// 2 digit start date to the correct place
		if(serialVersionOnStream < 1) {
			initializeDefaultCentury();
		} else {
			Calendar tmpCal = Calendar.getInstance();
			tmpCal.setTime(defaultCenturyStart);
			default_century = ((tmpCal.get(Calendar.YEAR)/100) * 100);
		}
		serialVersionOnStream = SERIAL_VERSION;
	}
	
	/**
	 * Takes an hour off when the text named a daylight zone but the instant is not in daylight
	 * time. Then a two-digit year landing before defaultCenturyStart gains 100 years: with a start
	 * in 1950, a parsed 1907 becomes 2007.
	 */
	private Date adjustTime(Calendar currentCal, boolean needToAdjustDST, boolean double2digit) {
		Date currentTime = currentCal.getTime();
		TimeZone cal_timezone = currentCal.getTimeZone();		
		long t = currentTime.getTime();
		if ( !cal_timezone.inDaylightTime(currentTime) && needToAdjustDST)	{
			t -= ONE_HOUR_IN_MILLIS;
		}
		currentTime.setTime(t);
		if(double2digit && currentTime.before(defaultCenturyStart)) {			
			currentCal.setTime(currentTime);
			currentCal.set(Calendar.YEAR,currentCal.get(Calendar.YEAR) + 100);
			currentTime = currentCal.getTime();
		}
		return currentTime;
	}
	
	/**
	 * Case-insensitive search of column 0: locale rows first, then commonZoneStrings numbered
	 * after them; -1 when neither has the ID.
	 */
	private int getZoneIndex(String ZoneID) {
		int ZoneCount = formatData.zoneStrings.length;
	
		for (int i = 0; i < ZoneCount; i++) {
			if(ZoneID.equalsIgnoreCase(formatData.zoneStrings[i][0])) {
				return i;
			}
		}
		
		if (commonZoneStrings != null) {
			int len = commonZoneStrings.length;
			for (int i = 0; i < len; i++) {
				if(ZoneID.equalsIgnoreCase(commonZoneStrings[i][0])) {
					return i + formatData.zoneStrings.length;
				}
			}
			return -1;
		}
		else {
			return -1;
		}
	}

	/**
	 * Returns the token starting at position and moves position past it, or returns null at the
	 * end. A token is a run of one repeated letter, a quoted section kept with its quotes, or a
	 * run of other characters up to the next letter or quote.
	 */
	private static String getNextToken(String theString, ParsePosition position) {
		char ch;
		int newstart = position.getIndex();
		int i = newstart;
		int thelength = theString.length();
		if (i >= thelength)
			{
				return null;
			}
		StringBuffer currentToken = new StringBuffer();
		try {
			ch = theString.charAt(i++);		
			currentToken.append(ch);
			
			if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z'))
				{
					char ch2;
					while (i < thelength) {
						ch2 = theString.charAt(i);
						if (ch2 == ch) {
							i++;
							currentToken.append(ch2);
						} else {
							break;
						}
					}
					
				} else if (ch == '\'') {
					// Inside quotes, a quote followed by another quote continues the section; a
					// single quote or the end of the pattern ends it.
					if(i < thelength)
						{
					 		ch = theString.charAt(i++);
					 		if(ch != '\'') {
					 			while (true) {
					 				currentToken.append(ch);
					 				if (i >= thelength)
					 					{
					 						break;
					 					}
					 				if (ch == '\'')
					 					{
					 						ch = theString.charAt(i);
					 						if (ch != '\'')
					 							{
					 								break;
					 							}
					 						i++;
					 					}
					 				ch = theString.charAt(i++);
					 			}
					 		} else {
					 			currentToken.append("''");
					 		}
						}
					else currentToken.setLength(currentToken.length()-1);
				} else {
					while (i < thelength) {
						ch = theString.charAt(i);
						if(ch == '\'' || (ch >= 'A' && ch <= 'Z') ||
							(ch >= 'a' && ch <= 'z'))
							break;
							
						currentToken.append(ch);
						i++;
					}
				}
		} catch (StringIndexOutOfBoundsException e) {
			// Running off the end returns what was collected, or null if nothing was.
			if(currentToken.length() == 0)
				return null;
		}
		position.setIndex(i);
		return currentToken.toString();
	}									
	
	/**
	 * Sets pos to newstring's span when its field matches pos by attribute or by index, but only
	 * while pos has no span, so the first occurrence wins. It adds the span to vector when one is
	 * given and the field has an attribute, and returns the offset after newstring.
	 */
	private static int updateFieldPosition(FieldPosition pos, int currentField, String newstring, int index, ArrayList vector) {
		int len = newstring.length();
		Field attr = null;
		
		try{
			// Indices without an entry, -1 for literals or 18 for Z, throw here and leave attr
			// null.
			attr = format_map[currentField];
		}
		catch (Throwable e){} // Ignore....
				
		Format.Field attrInPos = pos.getFieldAttribute();
		int currentCalIdx = currentField;
		int posIdx = pos.getField();
		
		if (((attrInPos != null) && (attrInPos == attr)) || (posIdx == currentCalIdx)) {
			if( pos.getEndIndex() == 0 ){
				pos.setBeginIndex(index);
				pos.setEndIndex(index + len);
			}
		}
		if (attr != null) {
			if (vector != null) {
				info tmp = new info();
				tmp.start = index;
				tmp.end = index + len;
				tmp.field = attr;
				vector.add(tmp);
			}
		}		
		
		return index + len;
	}	
	
	/**
	 * Returns the first index whose non-empty entry begins compare, ignoring case, so an earlier
	 * entry wins when one name is a prefix of another.
	 */
	private static int getFieldIndex(String array[], String compare) {
		int numItems = array.length;
		for(int i = 0; i < numItems; i++) {
			String temp = array[i]!=null?array[i]:"";
			if( temp.length() > 0 && (compare.regionMatches(true,0,temp,0,temp.length())) ) {
				return i;
			}
		}
		throw new NoSuchElementException();
	}
	
	/**
	 * Tries the default zone's row first, so a name several zones share resolves to the default
	 * zone, then scans all rows in order. Names in columns 1 onward must be case-insensitive
	 * prefixes of toCompare; the column 0 ID is returned and tmppos advanced by the name's length.
	 * Text starting with GMT falls back to ID GMT, three characters long.
	 */
	private static String getZoneID(String zoneList[][], String toCompare, int zoneIndexArray[], ParsePosition tmppos) {
		int listlen = zoneList.length;
		String defaultID = TimeZone.getDefault().getID();
		int x,y;
		int defaultIndex = 0;
					
		while(defaultIndex < listlen && (!defaultID.equals(zoneList[defaultIndex][0]))) {
			defaultIndex++;
		}
		
		if(defaultIndex < listlen) {
			int len2 = zoneList[defaultIndex].length;
			for ( x = 1; x < len2; x++) {
				String testTZ = zoneList[defaultIndex][x]!=null?zoneList[defaultIndex][x]:"";
				if(testTZ.length() > 0 && (toCompare.regionMatches(true,0,testTZ,0,testTZ.length()))) {
					zoneIndexArray[0] = defaultIndex;
					zoneIndexArray[1] = x;
					tmppos.setIndex(tmppos.getIndex() + testTZ.length());
					return defaultID;
				}
			}
		}
		for (y = 0; y < listlen; y++) {
			int len2 = zoneList[y].length;
			for ( x = 1; x < len2; x++) {
				String testTZ = zoneList[y][x]!=null?zoneList[y][x]:"";
				if(testTZ.length() > 0 && (toCompare.regionMatches(true,0,testTZ,0,testTZ.length()))) {
					zoneIndexArray[0] = y;
					zoneIndexArray[1] = x;
					tmppos.setIndex(tmppos.getIndex() + testTZ.length());
					return zoneList[y][0];
				}
			}
		}
		
		if (toCompare.startsWith("GMT")) {
			tmppos.setIndex(tmppos.getIndex() + 3);
			zoneIndexArray[0] = -1;
			zoneIndexArray[0] = -1;
			return "GMT";    			
		}
		else {
		throw new NoSuchElementException();
	}}

	/**
	 * Maps each unquoted character found in fromChars to the character at the same position in
	 * toChars. Quoted text and non-letters pass through; a doubled quote is copied as two quotes
	 * without toggling quoting.
	 */
	private static String stringConversion(String from, String fromChars, String toChars) {
		 char ch;
		boolean quoted = false;
		int length = from.length();
		StringBuffer buffer = new StringBuffer();
		for(int i = 0;i < length;i++) {
			ch = from.charAt(i);
			switch(ch) {
				case '\'': 
					buffer.append(ch);
					if(i < length - 1 && ch == from.charAt(i+1)) {
							buffer.append(ch);
							i++;
						}
					else quoted = !quoted;
					break;
				default:
					if(quoted) buffer.append(ch);
					else {
						int idx = fromChars.indexOf(ch);
						if (idx == -1) {
							if ((ch >= 'A' && ch <= 'Z') || 
												(ch >= 'a' && ch <= 'z')) {
								throw new IllegalArgumentException("Illegal pattern character '" + ch + "'");}
							else {
								buffer.append(ch);
							}
						}
						else {
							buffer.append(toChars.charAt(idx));
						}
					}
				}
		}
		// A quote still open at the end makes the pattern invalid.
		if(quoted) throw new IllegalArgumentException("Unterminated quote");
		return buffer.toString();
	}    	
}
