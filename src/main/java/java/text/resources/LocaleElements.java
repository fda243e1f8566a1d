/*
 * Supplies fixed English contents through getContents. One "TimeZone" row holds a table of zone
 * name rows, followed by the date and time style patterns and the two settings that combine a date
 * pattern with a time pattern. All values are literals in one static array, built when the class
 * loads.
 */
package java.text.resources;

import java.util.ListResourceBundle;

/**
 * The base locale bundle: what every locale falls back to. TimeZone.getDisplayName reads its
 * zone names ("TimeZone": ID, long and short standard name, long and short daylight name), and
 * SimpleDateFormat's style constructor its date and time patterns and how they are joined.
 */
public class LocaleElements extends ListResourceBundle {

    /**
     * Returns the same static array on every call. ListResourceBundle reads it to build its key
     * lookup, and no code here changes it after class loading.
     */
    public Object[][] getContents() {
        return contents;
    }

    /**
     * Fixes the order of a zone row: ID, long standard name, short standard name, long daylight
     * name, short daylight name. A zone with no daylight names, such as "GMT" or
     * "America/Phoenix", repeats its standard names in the last two places.
     */
    private static final String[] zone(String id, String std, String stdShort, String dst, String dstShort) {
        return new String[] { id, std, stdShort, dst, dstShort };
    }

    /**
     * Each row pairs a key with its value. The IDs in the zone table are distinct, but the short
     * names are not: "CST" serves both America/Chicago and Asia/Shanghai, and "IST" both
     * Europe/Dublin and Asia/Calcutta, so only the ID picks out a row. In the patterns, "h" gives
     * the hour 1-12, so 14:05 under "h:mm a" prints as 2:05 followed by the am/pm marker.
     */
    private static final Object[][] contents = {
        { "TimeZone", new String[][] {
            zone("GMT", "Greenwich Mean Time", "GMT", "Greenwich Mean Time", "GMT"),
            zone("UTC", "Coordinated Universal Time", "UTC", "Coordinated Universal Time", "UTC"),
            zone("Europe/London", "Greenwich Mean Time", "GMT", "British Summer Time", "BST"),
            zone("Europe/Dublin", "Greenwich Mean Time", "GMT", "Irish Summer Time", "IST"),
            zone("Europe/Lisbon", "Western European Time", "WET", "Western European Summer Time", "WEST"),
            zone("Europe/Paris", "Central European Time", "CET", "Central European Summer Time", "CEST"),
            zone("Europe/Berlin", "Central European Time", "CET", "Central European Summer Time", "CEST"),
            zone("Europe/Rome", "Central European Time", "CET", "Central European Summer Time", "CEST"),
            zone("Europe/Madrid", "Central European Time", "CET", "Central European Summer Time", "CEST"),
            zone("Europe/Amsterdam", "Central European Time", "CET", "Central European Summer Time", "CEST"),
            zone("Europe/Athens", "Eastern European Time", "EET", "Eastern European Summer Time", "EEST"),
            zone("Europe/Helsinki", "Eastern European Time", "EET", "Eastern European Summer Time", "EEST"),
            zone("Europe/Moscow", "Moscow Standard Time", "MSK", "Moscow Daylight Time", "MSD"),
            zone("America/New_York", "Eastern Standard Time", "EST", "Eastern Daylight Time", "EDT"),
            zone("America/Indianapolis", "Eastern Standard Time", "EST", "Eastern Daylight Time", "EDT"),
            zone("America/Chicago", "Central Standard Time", "CST", "Central Daylight Time", "CDT"),
            zone("America/Denver", "Mountain Standard Time", "MST", "Mountain Daylight Time", "MDT"),
            zone("America/Phoenix", "Mountain Standard Time", "MST", "Mountain Standard Time", "MST"),
            zone("America/Los_Angeles", "Pacific Standard Time", "PST", "Pacific Daylight Time", "PDT"),
            zone("America/Anchorage", "Alaska Standard Time", "AKST", "Alaska Daylight Time", "AKDT"),
            zone("Pacific/Honolulu", "Hawaii Standard Time", "HST", "Hawaii Daylight Time", "HDT"),
            zone("America/Halifax", "Atlantic Standard Time", "AST", "Atlantic Daylight Time", "ADT"),
            zone("America/St_Johns", "Newfoundland Standard Time", "NST", "Newfoundland Daylight Time", "NDT"),
            zone("America/Sao_Paulo", "Brasilia Time", "BRT", "Brasilia Summer Time", "BRST"),
            zone("Asia/Tokyo", "Japan Standard Time", "JST", "Japan Daylight Time", "JDT"),
            zone("Asia/Shanghai", "China Standard Time", "CST", "China Daylight Time", "CDT"),
            zone("Asia/Calcutta", "India Standard Time", "IST", "India Daylight Time", "IDT"),
            zone("Australia/Sydney", "Australian Eastern Standard Time", "AEST", "Australian Eastern Daylight Time", "AEDT"),
            zone("Pacific/Auckland", "New Zealand Standard Time", "NZST", "New Zealand Daylight Time", "NZDT"),
        } },
        { "FullDateStyle", "EEEE, MMMM d, yyyy" },
        { "LongDateStyle", "MMMM d, yyyy" },
        { "MediumDateStyle", "MMM d, yyyy" },
        { "ShortDateStyle", "M/d/yy" },
        { "FullTimeStyle", "h:mm:ss a z" },
        { "LongTimeStyle", "h:mm:ss a z" },
        { "MediumTimeStyle", "h:mm:ss a" },
        { "ShortTimeStyle", "h:mm a" },
        // "yes": the date comes before the time; SimpleDateFormat reads only the first letter.
        { "DateBeforeTime", "yes" },
        { "DateTimeConnector", " " },
    };
}
