package java.util;

import COM.velvivia.pvm.PERCZoneinfo;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.Serializable;

/**
 * TimeZone class backed by ZoneInfo data.
 *
 */
public 
abstract class TimeZone 
	implements Serializable,Cloneable {
	
	/***************************** fields & accessors ****************************/

	// members
	private String ID;

	public String getID() {
		return ID;
	}

	public void setID(String pID) {
		if (pID == null) {
			throw new NullPointerException();
		}
		ID = pID;
	}

	// serial UID
	private static final long serialVersionUID = 3581463369166924961L;

	// constants
	public static final int LONG = 1;
	/**
	 * getDisplayName uses LONG and SHORT arithmetically to pick a column, so their values 1 and 0
	 * must stay.
	 */
	public static final int SHORT = 0;

	// singleton TimeZone
	private static TimeZone deflt = null;


	/******************************* Class getters & setters ***************************/

	/* 
	   Looks the ID up in ZoneInfo first, then handles GMT offset IDs,
	   deprecated IDs and zoneinfo files.
	*/
	public static synchronized TimeZone
	getTimeZone (String ID)
	{
		String rule;
		String gmt_match = "GMT";

		// If it's in ZoneInfo, use it
		rule = PERCZoneinfo.getZoneRule (ID.trim());
		if (rule != null) {
			PERCTimeZone pz = new PERCTimeZone (rule);
			pz.setID (ID);
			return pz; 
		}


		/* Empty ID or ":file": read the offset from a zoneinfo file */
		if (ID == null || ID.length() == 0 || ID.charAt(0) == ':') {
			// An empty ID reads the system's local zone file; ":path" reads the file named after
			// the colon.
			String filename = "/etc/localtime";
			
			try {
				if ((ID == null) || (ID.length() == 0)) {
					filename = "/etc/localtime";
				} else {
					filename = ID.substring(1);
				}
				
				DataInputStream zi_tmp = new DataInputStream (new FileInputStream (filename));			   	
				
				int len, len_1;
				int stdoff_index = -1;
				int ktimes_offset;


				/* The String "TZif" */
				ktimes_offset = (int)(System.currentTimeMillis() / 1000) ;
				// tzfile header: 4-byte magic, one version byte and 15 reserved bytes, then six
				// 4-byte counts.
				zi_tmp.skipBytes (20); 

				/* isGMT */
				zi_tmp.readInt ();
				/* isSTD */
				zi_tmp.readInt ();
				/* tzh_leapcnt */
				zi_tmp.readInt ();
				/* tzh_timecnt */
				len_1 = len = zi_tmp.readInt ();
				/* tzh_typecnt */
				zi_tmp.readInt ();
				/* tzh_charcnt*/
				zi_tmp.readInt ();
				
				// Transition times are stored in ascending order, so counting the ones at or
				// before now leaves stdoff_index on the latest past transition, or -1 when there
				// is none.
				for (int j = 0; j < len; j++) {
					int transTime = zi_tmp.readInt();                                      

					/*
					    Transtimes are stored as signed 32 bit numbers with the
					    value being the number of seconds since GMT January 1 00:00 1970.
					    We add them up until they are greater than current time (seconds).
					*/
					if (ktimes_offset >= transTime) 
						stdoff_index++;
				}
				
				/*
				    standard offset is at position 0 - this number index is positioned in tzh_types[] 
				    by the above algorithm. We have to adjust it to be 0
				    if we ran off the end of tzh_timecnt.
				*/
				int skip = (stdoff_index < 0)?0 : stdoff_index;
				
				// The stream now sits at the one-byte type indices, one per transition; this moves
				// to the entry for that transition.
				zi_tmp.skipBytes (skip);
				
				int offset_idx = zi_tmp.readUnsignedByte ();
				
				// Skip the rest of the index array and then whole 6-byte ttinfo records; the next
				// int is that type's UTC offset in seconds. Example: 10 transitions, latest past
				// at 7: skip 7, read one, skip 2, then skip 6 * type.
				zi_tmp.skipBytes (len_1 - skip -1);
				zi_tmp.skipBytes (6 * offset_idx);

				int offset = zi_tmp.readInt ();
				// The next byte, tt_isdst, marks a daylight type; its offset includes the saving,
				// taken as SimpleTimeZone's default of one hour, so zones match by raw offset.
				if (zi_tmp.readUnsignedByte () != 0)
					offset -= SimpleTimeZone.millisPerHour / 1000;

				// The zone is treated as observing daylight time only when at least one transition
				// still lies after the current one.
				boolean isDST = (skip < len - 1 && skip >= 0);

				// Candidates share the raw offset; the first whose rule's DST flag matches isDST
				// is used, so enumeration order decides between equal offsets.
				String[] auxilVal = getAvailableIDs (offset * 1000);

				if (ID != null && auxilVal.length == 0) {
					return new SimpleTimeZone (offset * 1000, "Custom"); 	
				}

				for (int i = 0; i < auxilVal.length; i++) {
					if (isDST == decodeDST (PERCZoneinfo.getZoneRule (auxilVal[i]))) {
						rule = auxilVal[i];
						PERCTimeZone pz = new PERCTimeZone (PERCZoneinfo.getZoneRule (rule));
						pz.setID(rule); 
						// we might as well close the stream
						zi_tmp.close ();
						return pz;
					}
				}
			} catch (ThreadDeath td){
				// Read or parse failures fall back to GMT below, but these VM errors are passed on
				// rather than hidden.
				throw td;
			} // don't eat errors in trouble here
			catch (OutOfMemoryError oom) {
				throw oom;
			} catch (StackOverflowError sof) {
				throw sof;
			} catch (Throwable e) {
				/* Something went terribly wrong, so set it to GMT */
				return new SimpleTimeZone(0, "GMT");
			}

			/* Something went wrong with zoneinfo, so set default offset */
			return new SimpleTimeZone (0, "GMT");
		}


		/************* Not zoneinfo  **************/

		/* Check if we have a GMT offset ID */
		if (ID.startsWith(gmt_match) && ID.length() > gmt_match.length ()) {
			int hour = 0;
			int minute = 0;
			// Without a sign, the hour is taken from characters 3 and 4, as in "GMT05".
			int index = 5;
			int n = ID.length ();
			char sign = ID.charAt (3);
			if (sign == '-' || sign == '+') {
				// Clamped to the length so a short ID like "GMT+5" still parses.
				index = (6 < n) ? 6 : n;
			} 
			
			// Example "GMT+5:30": index backs off from 6 to 5, hour is "5", minutes "30", giving
			// (5*60+30)*60*1000 = 19,800,000 ms.
			if (ID.charAt (index - 1) == ':') {
				index --;
			}
			
			// Values parsed before a NumberFormatException are kept, so a malformed ID can end up
			// with an offset of zero.
			try {
				if (sign == '+') {
					hour = Integer.parseInt (ID.substring (4, index));
				} else {
					hour = Integer.parseInt (ID.substring (3, index));
				}

				/* Check if minutes are specified */
				if (n > index + 1) { 
					if (ID.charAt (index) == ':') {
						index = index + 1;
					}

					minute = Integer.parseInt (ID.substring (index));

					// The hour keeps its sign from parsing ("-03" is -3), so minutes take the same
					// sign: "GMT-03:30" gives -12,600,000 ms.
					if (hour < 0)
						minute = -minute;
				}

			} catch (NumberFormatException e) {
				/* here we can do nothing cause we just have invalid data */
			}
			
			/* Create the TimeZone object */
			return new SimpleTimeZone ((hour * 60 + minute) * 60 *1000 , "Custom");
		} 

		/* This could be a deprecated id */
		int i;
		// The letters before the first digit name a deprecated rule, and the digits that follow
		// are hours west of GMT: "EST5EDT" gives prefix "EST", offset -18,000,000 ms and suffix
		// "EDT".
		for (i = 0; i < ID.length(); i++) {
			if (Character.isDigit (ID.charAt(i))) {
				break;
			}
		}

		String time = ID.substring (0, i);
		rule = PERCZoneinfo.getDeprecatedRule (time);
		int offset = 0;
		int sign = 1;

		// This is standard offset, so no digits appear in ID; an unknown ID gives GMT
		if (i == ID.length()) { 
			if (rule == null) {
				return new SimpleTimeZone (0, "GMT");
			}
			PERCTimeZone pz = new PERCTimeZone (rule);
	        	pz.setID(time); 
	        	return pz;
		}

		for (; i < ID.length(); i++) {
			if (Character.isDigit (ID.charAt(i))) {
				offset = offset * 10 + (ID.charAt(i) - '0');
			} else {
				break;
			}
		}

		offset = -offset * 60 * 60 * 1000;
		boolean nonExactMatch = false;

		if (rule != null) {
			int deprecatedoffset = decodeOffset (rule);
			if ((deprecatedoffset == offset) || (nonExactMatch == true)) {
				String[] availTmp = getAvailableIDs (deprecatedoffset);
				String partID = null;
				if (i == ID.length()) {
					partID = null;
				} else {
					partID = ID.substring (i);
				}

				int numAvailTmp = availTmp.length;

				// Among zones with that offset, a suffix selects the first zone that uses daylight
				// time; no suffix selects the first that does not.
				for (int j = 0; j < numAvailTmp; j++) {
					SimpleTimeZone s = new PERCTimeZone (PERCZoneinfo.getZoneRule (availTmp[j]));
					if (((partID == null) && (s.useDaylightTime() == false)) 
					    || ((partID != null) && (s.useDaylightTime() == true))) {
						s.setID (availTmp[j]);	
						return s;
					}
				}
			}
		}

		/* Not a real zone offset so just return JVM specific Simple TimeZone */
		return new SimpleTimeZone (offset, "Custom");
	}

	public static synchronized String[]
	getAvailableIDs (int rawOffset)
	{
		Vector zones = new Vector ();
		String zoneToBeAdded;
		String ruleToBe;
		Enumeration et;
		Enumeration ert;
		Enumeration et_dep;
		Enumeration ert_dep;

		et = PERCZoneinfo.getRules ();
		ert = PERCZoneinfo.getZones ();

		// Rules and zones are enumerated in step, with the k-th rule belonging to the k-th zone,
		// so both enumerations must share order and length.
		while (et.hasMoreElements()) {
			ruleToBe = (String) et.nextElement ();
			zoneToBeAdded = (String) ert.nextElement ();
			if (decodeOffset (ruleToBe) == rawOffset) {
				zones.addElement (zoneToBeAdded);
			} 
		}

		et_dep = PERCZoneinfo.getDeprecatedRules ();
		ert_dep = PERCZoneinfo.getDeprecatedZones ();

		while (et_dep.hasMoreElements()) {
			ruleToBe = (String) et_dep.nextElement();
			zoneToBeAdded = (String) ert_dep.nextElement();
			if (decodeOffset (ruleToBe) == rawOffset) {
				zones.addElement (zoneToBeAdded);
			} 
		}

        	String pids[] = new String[zones.size()];
        	zones.copyInto(pids);
        	return pids;

	} // getAvailableIDs(int)

	public static synchronized String[]
	getAvailableIDs ()
	{
		// Regular zones come first, then deprecated ones.
		String[] availTmp = new String [PERCZoneinfo.getNumRules () + PERCZoneinfo.getNumDeprecatedRules ()];
		int count = 0;

		Enumeration et = PERCZoneinfo.getZones ();
		Enumeration ert = PERCZoneinfo.getDeprecatedZones ();

		while (et.hasMoreElements()) {
			availTmp[count++] = (String)et.nextElement ();
		}

		while (ert.hasMoreElements()) {
			availTmp[count++] = (String)ert.nextElement ();
		}

		return availTmp;
	}

	// Singleton method
	public static synchronized TimeZone 
	getDefault()
	{
		// Loaded lazily from user.timezone, or GMT when that is unset; setDefault(null) makes the
		// next call load it again.
		if (deflt == null) {
			String timezone = System.getProperty ("user.timezone", "GMT");
			deflt = getTimeZone (timezone);
		}

		return deflt;
	}

	public static synchronized void 
	setDefault (TimeZone zone)
	{
		deflt = zone;
	}

	private String
	getGMTOffsetName (boolean bDST)
	{
		// Example: a raw offset of 19,800,000 ms gives hour 5 and min 30, so "GMT+05:30", or
		// "GMT+06:30" with bDST, since daylight adds one hour.
		int time_zone_offset = getRawOffset() / 1000;
		int hour = time_zone_offset / 3600; 
		int min = (time_zone_offset - hour * 3600) / 60;
		StringBuffer sb = new StringBuffer ("GMT");
		
		if (bDST == true) 
			hour++;
		
		if (hour >= 0) {
			sb.append("+");
		}
		
		if (hour < 10 && hour >= 0) {
			sb.append("0");
		}
		
		if (hour < 0 && hour > -10) {
			sb.append("-0");
			sb.append(-hour);
		} else	sb.append(hour);
		sb.append(":");
		if (min < 10) {
			sb.append("0");
		}
		sb.append(min);
		return sb.toString();
	}

	/**************************** rule decoding **************************************/

	private static int
	decodeOffset (String property)
	{
		// A rule string starts with whitespace-separated fields: the first is the raw offset in
		// seconds, returned here in milliseconds, and the second is nonzero when the zone uses
		// daylight time.
		int offset = 0;
		StringTokenizer tk = new StringTokenizer (property);
		String offset_str = tk.nextToken();
		offset = Integer.parseInt (offset_str);
		return 1000 * offset;
	}

	private static boolean
	decodeDST (String property)
	{
		StringTokenizer tk = new StringTokenizer (property);
		String offset_str = tk.nextToken();
		offset_str = tk.nextToken();
		int isDst = Integer.parseInt (offset_str);
		return (isDst != 0) ? true : false;
	}

	public abstract void
	setRawOffset (int offsetMillis);
	
	public abstract int 
	getRawOffset();

	public abstract boolean 
	useDaylightTime();

	public abstract int
	getOffset (int era, int year, int month, int day, int dayOfWeek,
		   int milliseconds);
	
	boolean
	inDaylightTime (int month, int day, int dayOfWeek,
			int milliseconds, int startDay, int gmtOffset) {
		return false;
	}

	int
	inDaylightStart (int month, int day, int dayOfWeek,
			int milliseconds, int startDay, int gmtOffset) {
		return 0;
	}

	public abstract boolean
	inDaylightTime (Date date);

	
	public boolean
	hasSameRules (TimeZone other)
	{
		// Only the raw offset and whether DST is used are compared, so zones with different
		// transition dates still count as the same.
		if (getRawOffset () == other.getRawOffset () &&
		    useDaylightTime () == other.useDaylightTime ()) {
			return true;
		}

		return false;
	}

	public Object clone ()
	{
		TimeZone tz;
		try {
			tz = (TimeZone) super.clone ();
		} catch (CloneNotSupportedException e) {
			throw new InternalError ("TimeZone.clone");
		}

		tz.ID = ID;
		return tz;
	}
	
	public final String
	getDisplayName ()
	{
		return getDisplayName (false, LONG, Locale.getDefault ());
	}

	public final String
	getDisplayName (Locale locale)
	{
		return getDisplayName (false, LONG, locale);
	}

	public final String
	getDisplayName (boolean daylight, int style)
	{
		return getDisplayName (daylight, style, Locale.getDefault ());
	}

	/* 
	   Looks the name up in the locale's resources, then in the default
	   locale's, and falls back to a GMT offset name.
	*/
	public String
	getDisplayName (boolean daylight, int style, Locale locale) 
	{ 
		String str = null;

		if (style != LONG && style != SHORT)
			throw new IllegalArgumentException ("Illegal style: " + style);
		
		boolean daylightActive = (daylight == true && useDaylightTime ());
		String ID_timeZone = PERCZoneinfo.gettableID (ID);
		
		// Missing bundles or malformed tables end in the GMT offset name rather than an exception.
		try {
			ResourceBundle resource = ResourceBundle.getBundle ("java.text.resources.LocaleElements", locale);
			String[][] strZone = (String[][])resource.getObject ("TimeZone");
			for (int count = 0; count < strZone.length; count++) {
				if (strZone[count][0].equals (ID_timeZone)) {
					// Each row is ID, long standard, short standard, long daylight, short
					// daylight; the column is 1 + 2*daylight + (1 - style), e.g. 4 for short
					// daylight.
					return strZone[count][1 + 2 * ((daylightActive) ? 1 : 0) + (1 - style)];
				}
			}

			/* Not found so check default */
			if (locale != Locale.getDefault()) {
				resource = ResourceBundle.getBundle("java.text.resources.LocaleElements", Locale.getDefault());
				strZone = (String[][])resource.getObject ("TimeZone");
				
				for (int count = 0; count < strZone.length; count++) {
					if((strZone[count][0]).equals (ID_timeZone)) 
						return strZone[count][1 + 2 * ((daylightActive) ? 1 : 0) + (1 - style)];
				}
			}
			
		} catch (ThreadDeath td){
			throw td;
		} // don't eat errors in trouble here
		catch (OutOfMemoryError oom) {
			throw oom;
		} catch (StackOverflowError sof) {
			throw sof;
		} catch (Throwable e) {
		}
			
		return getGMTOffsetName(daylightActive);
	}

	public int
	getOffset (long date)
	{
		int time_zone_offset = (new GregorianCalendar(this)).get (Calendar.ZONE_OFFSET);

		if (inDaylightTime(new Date(date))) {
			GregorianCalendar cal = new GregorianCalendar(this);
			cal.setTime (new Date(date));
			time_zone_offset += cal.get (Calendar.DST_OFFSET);
		}

		return time_zone_offset;
	}

	public int
	getDSTSavings ()
	{
		if (!useDaylightTime())
			return 0;
		GregorianCalendar cal = new GregorianCalendar(this);
		for (int m = 0; m < 12; m++) {
			cal.set (Calendar.MONTH, m);
			cal.set (Calendar.DAY_OF_MONTH, 15);
			int dst = cal.get (Calendar.DST_OFFSET);
			if (dst != 0)
				return dst;
		}
		return 0;
	}
}
