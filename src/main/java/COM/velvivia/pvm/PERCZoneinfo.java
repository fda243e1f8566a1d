/*
 * Holds a built-in table of time-zone rule strings and answers lookups by region-style zone ID, by
 * three-letter ID, or by an alias name. A static initializer turns three flat key/value string
 * arrays into Hashtables once, when the class loads, and then drops the arrays. No other code
 * writes to the tables, so every later call reads fixed contents. Lookups first pass an ID through
 * the alias table, then try the region-ID table, and fall back to the three-letter table. The
 * enumeration and count methods expose only the two rule tables, never the aliases, and the class
 * is used only through its static members.
 */
package COM.velvivia.pvm;

import java.util.Enumeration;
import java.util.Hashtable;

/** Built-in time zone rules, looked up by zone ID, deprecated three-letter ID or alias. */
public final class PERCZoneinfo
{

/**
 * Maps a region-style zone ID such as "Europe/Paris" to its rule string; it is filled from uprules
 * and is the first rule table getZoneRule consults.
 */
private static Hashtable rules;
/**
 * Maps an alias name to a zone ID and is filled from tran_rules; callers do one lookup only, so a
 * target is used as given and is never passed through this table a second time.
 */
private static Hashtable translation_rules;
/**
 * Maps a three-letter ID such as "PST" to its rule string and is filled from tla_rules;
 * getZoneRule reaches it only after a miss in rules.
 */
private static Hashtable dep_rules;

/**
 * Flat key/value pairs: each even index holds a zone ID and the next odd index holds its rule, a
 * string of space-separated integers. Some rules have two fields (e.g. "0 0") and others have
 * fourteen, and the loader stores each string as is without parsing it. The array must have an
 * even length, or the loading loop reads one past its end and throws.
 */
private static String[] uprules = new String[]{
"Africa/Abidjan", "0 0", "Africa/Accra",
"0 0", "Africa/Addis_Ababa", "10800 0", "Africa/Algiers", "3600 0",
"Africa/Asmera", "10800 0", "Africa/Bangui", "3600 0", "Africa/Banjul", "0 0",
"Africa/Bissau", "0 0", "Africa/Blantyre", "7200 0", "Africa/Bujumbura",
"7200 0", "Africa/Cairo", "7200 3600 2 3 -1 6 0 1 2 8 -1 5 82800 1",
"Africa/Casablanca", "0 0", "Africa/Conakry", "0 0", "Africa/Dakar", "0 0",
"Africa/Dar_es_Salaam", "10800 0", "Africa/Djibouti", "10800 0",
"Africa/Douala", "3600 0", "Africa/Freetown", "0 0", "Africa/Gaborone",
"7200 0", "Africa/Harare", "7200 0", "Africa/Johannesburg", "7200 0",
"Africa/Kampala", "10800 0", "Africa/Khartoum", "10800 0", "Africa/Kigali",
"7200 0", "Africa/Kinshasa", "3600 0", "Africa/Lagos", "3600 0",
"Africa/Libreville", "3600 0", "Africa/Lome", "0 0", "Africa/Luanda", "3600 0",
"Africa/Lubumbashi", "7200 0", "Africa/Lusaka", "7200 0", "Africa/Malabo",
"3600 0", "Africa/Maputo", "7200 0", "Africa/Maseru", "7200 0",
"Africa/Mbabane", "7200 0", "Africa/Mogadishu", "10800 0", "Africa/Monrovia",
"0 0", "Africa/Nairobi", "10800 0", "Africa/Ndjamena", "3600 0",
"Africa/Niamey", "3600 0", "Africa/Nouakchott", "0 0", "Africa/Ouagadougou",
"0 0", "Africa/Porto-Novo", "3600 0", "Africa/Sao_Tome", "0 0",
"Africa/Timbuktu", "0 0", "Africa/Tripoli", "7200 0", "Africa/Tunis", "3600 0",
"Africa/Windhoek", "3600 3600 3 8 1 1 7200 0 3 3 1 1 7200 0", "America/Adak",
"-36000 3600 2 2 2 1 7200 0 2 10 1 1 7200 0", "America/Anchorage",
"-32400 3600 2 2 2 1 7200 0 2 10 1 1 7200 0", "America/Anguilla", "-14400 0",
"America/Antigua", "-14400 0", "America/Aruba", "-14400 0",
"America/Asuncion", "-14400 3600 3 9 1 1 0 0 3 2 1 1 0 0", "America/Barbados",
"-14400 0", "America/Belize", "-21600 0", "America/Bogota", "-18000 0",
"America/Buenos_Aires", "-10800 0", "America/Caracas", "-14400 0",
"America/Cayenne", "-10800 0", "America/Cayman", "-18000 0",
"America/Chicago", "-21600 3600 2 2 2 1 7200 0 2 10 1 1 7200 0",
"America/Costa_Rica", "-21600 0", "America/Cuiaba",
"-14400 3600 3 9 8 1 0 0 3 1 15 1 0 0", "America/Curacao", "-14400 0",
"America/Dawson_Creek", "-25200 0", "America/Denver",
"-25200 3600 2 2 2 1 7200 0 2 10 1 1 7200 0", "America/Dominica", "-14400 0",
"America/Edmonton", "-25200 3600", "America/El_Salvador", "-21600 0",
"America/Fortaleza", "-10800 0", "America/Godthab",
"-10800 3600 2 2 -1 1 3600 2 2 9 -1 1 3600 2", "America/Grand_Turk",
"-18000 3600 3 3 1 1 0 0 2 9 -1 1 0 0", "America/Grenada", "-14400 0",
"America/Guadeloupe", "-14400 0", "America/Guatemala", "-21600 0",
"America/Guayaquil", "-18000 0", "America/Guyana", "-14400 0",
"America/Halifax", "-14400 3600", "America/Havana",
"-18000 3600 3 3 1 1 0 1 2 9 -1 1 0 1", "America/Indianapolis",
"-18000 3600 2 2 2 1 7200 0 2 10 1 1 7200 0", "America/Jamaica", "-18000 0",
"America/La_Paz", "-14400 0", "America/Lima", "-18000 0",
"America/Los_Angeles", "-28800 3600 2 2 2 1 7200 0 2 10 1 1 7200 0",
"America/Managua", "-21600 0", "America/Manaus", "-14400 0",
"America/Martinique", "-14400 0", "America/Mazatlan",
"-25200 3600 3 4 1 1 7200 0 2 8 -1 1 7200 0", "America/Mexico_City",
"-21600 3600 3 4 1 1 7200 0 2 8 -1 1 7200 0", "America/Miquelon",
"-10800 3600", "America/Montevideo", "-10800 0", "America/Montreal",
"-18000 3600", "America/Montserrat", "-14400 0", "America/Nassau",
"-18000 3600", "America/New_York",
"-18000 3600 2 2 2 1 7200 0 2 10 1 1 7200 0", "America/Noronha", "-7200 0",
"America/Panama", "-18000 0", "America/Paramaribo", "-10800 0",
"America/Phoenix", "-25200 0", "America/Port-au-Prince", "-18000 0",
"America/Port_of_Spain", "-14400 0", "America/Porto_Acre", "-18000 0",
"America/Puerto_Rico", "-14400 0", "America/Regina", "-21600 0",
"America/Rio_Branco", "-18000 0", "America/Santiago",
"-14400 3600 3 9 9 1 14400 2 3 2 9 1 10800 2", "America/Santo_Domingo",
"-14400 0", "America/Sao_Paulo", "-10800 3600 3 9 8 1 0 0 3 1 15 1 0 0",
"America/Scoresbysund", "-3600 3600 2 2 -1 1 3600 2 2 9 -1 1 3600 2",
"America/St_Johns", "-12600 3600 3 3 1 1 60 0 2 9 -1 1 60 0",
"America/St_Kitts", "-14400 0", "America/St_Lucia", "-14400 0",
"America/St_Thomas", "-14400 0", "America/St_Vincent",
"-14400 0", "America/Tegucigalpa", "-21600 0", "America/Thule",
"-14400 3600", "America/Tijuana", "-28800 3600", "America/Tortola",
"-14400 0", "America/Vancouver", "-28800 3600", "America/Winnipeg",
"-21600 3600 3 3 1 1 7200 0 2 9 -1 1 7200 1", "Antarctica/Casey",
"28800 0", "Antarctica/DumontDUrville", "36000 0", "Antarctica/Mawson",
"21600 0", "Antarctica/McMurdo",
"43200 3600 3 9 1 1 7200 1 3 2 15 1 7200 1", "Antarctica/Palmer",
"-14400 3600 3 9 9 1 0 0 3 2 9 1 0 0", "Asia/Aden", "10800 0",
"Asia/Almaty", "21600 3600 2 2 -1 1 0 0 2 9 -1 1 0 0",
"Asia/Amman", "7200 3600 2 2 -1 5 0 1 2 8 -1 5 0 1",
"Asia/Anadyr", "43200 3600 2 2 -1 1 7200 1 2 9 -1 1 7200 1",
"Asia/Aqtau", "14400 3600 2 2 -1 1 0 0 2 9 -1 1 0 0",
"Asia/Aqtobe", "18000 3600 2 2 -1 1 0 0 2 9 -1 1 0 0",
"Asia/Ashgabat", "18000 0", "Asia/Ashkhabad", "18000 0", "Asia/Baghdad",
"10800 3600 1 3 1 0 10800 1 1 9 1 0 10800 1", "Asia/Bahrain", "10800 0",
"Asia/Baku", "14400 3600 2 2 -1 1 3600 0 2 9 -1 1 3600 0",
"Asia/Bangkok", "25200 0", "Asia/Beirut", "7200 3600 2 2 -1 1 0 0 2 9 -1 1 0 0",
"Asia/Bishkek", "18000 3600 2 2 -1 1 9000 0 2 9 -1 1 9000 0",
"Asia/Brunei", "28800 0", "Asia/Calcutta", "19800 0", "Asia/Colombo",
"21600 0", "Asia/Dacca", "21600 0", "Asia/Damascus",
"7200 3600 1 3 1 0 0 0 1 9 1 0 0 0", "Asia/Dhaka", "21600 0",
"Asia/Dubai", "14400 0", "Asia/Dushanbe", "18000 0", "Asia/Hong_Kong",
"28800 0", "Asia/Irkutsk", "28800 3600 2 2 -1 1 7200 1 2 9 -1 1 7200 1",
"Asia/Jakarta", "25200 0", "Asia/Jayapura", "32400 0", "Asia/Jerusalem",
"7200 3600 1 3 9 0 3600 0 1 8 24 0 3600 0", "Asia/Kabul", "16200 0",
"Asia/Kamchatka", "43200 3600 2 2 -1 1 7200 1 2 9 -1 1 7200 1",
"Asia/Karachi", "18000 0", "Asia/Katmandu", "20700 0",
"Asia/Krasnoyarsk", "25200 3600 2 2 -1 1 7200 1 2 9 -1 1 7200 1",
"Asia/Kuala_Lumpur", "28800 0", "Asia/Kuwait", "10800 0",
"Asia/Macao", "28800 0", "Asia/Magadan", "39600 3600 2 2 -1 1 7200 1 2 9 -1 1 7200 1",
"Asia/Manila", "28800 0", "Asia/Muscat", "14400 0",
"Asia/Nicosia", "7200 3600 2 2 -1 1 3600 2 2 9 -1 1 3600 2",
"Asia/Novosibirsk", "21600 3600 2 2 -1 1 7200 1 2 9 -1 1 7200 1",
"Asia/Phnom_Penh", "25200 0", "Asia/Pyongyang", "32400 0",
"Asia/Qatar", "10800 0", "Asia/Rangoon", "23400 0", "Asia/Riyadh",
"10800 0", "Asia/Saigon", "25200 0", "Asia/Seoul", "32400 0",
"Asia/Shanghai", "28800 0", "Asia/Singapore", "28800 0", "Asia/Taipei",
"28800 0", "Asia/Tashkent", "18000 0", "Asia/Tbilisi",
"14400 3600 2 2 -1 1 0 0 2 9 -1 1 0 0", "Asia/Tehran",
"12600 3600 1 2 21 0 0 0 1 8 23 0 0 0", "Asia/Thimbu", "21600 0",
"Asia/Thimphu", "21600 0", "Asia/Tokyo", "32400 0", "Asia/Ujung_Pandang",
"28800 0", "Asia/Ulaanbaatar", "28800 0", "Asia/Ulan_Bator", "28800 0",
"Asia/Vientiane", "25200 0", "Asia/Vladivostok",
"36000 3600 2 2 -1 1 7200 1 2 9 -1 1 7200 1", "Asia/Yakutsk",
"32400 3600 2 2 -1 1 7200 1 2 9 -1 1 7200 1", "Asia/Yekaterinburg",
"18000 3600 2 2 -1 1 7200 1 2 9 -1 1 7200 1", "Asia/Yerevan",
"14400 3600 2 2 -1 1 7200 1 2 9 -1 1 7200 1", "Atlantic/Azores",
"-3600 3600 2 2 -1 1 3600 2 2 9 -1 1 3600 2", "Atlantic/Bermuda",
"-14400 3600", "Atlantic/Canary", "0 3600 2 2 -1 1 3600 2 2 9 -1 1 3600 2",
"Atlantic/Cape_Verde", "-3600 0", "Atlantic/Faeroe",
"0 3600 2 2 -1 1 3600 2 2 9 -1 1 3600 2", "Atlantic/Jan_Mayen",
"-3600 0", "Atlantic/Reykjavik", "0 0", "Atlantic/South_Georgia",
"-7200 0", "Atlantic/St_Helena", "0 0", "Atlantic/Stanley",
"-14400 3600 3 8 1 1 7200 0 3 3 15 1 7200 0", "Australia/Adelaide",
"34200 3600 2 9 -1 1 7200 1 2 2 -1 1 7200 1", "Australia/Brisbane",
"36000 0", "Australia/Broken_Hill", "34200 3600 2 9 -1 1 7200 1 2 2 -1 1 7200 1",
"Australia/Darwin", "34200 0", "Australia/Hobart",
"36000 3600 3 9 1 1 7200 1 2 2 -1 1 7200 1", "Australia/Lord_Howe",
"37800 1800 2 9 -1 1 7200 0 2 2 -1 1 7200 0", "Australia/Perth",
"28800 0", "Australia/Sydney", "36000 3600 2 9 -1 1 7200 1 2 2 -1 1 7200 1",
"Europe/Amsterdam", "3600 3600 2 2 -1 1 3600 2 2 9 -1 1 3600 2", "Europe/Andorra",
"3600 3600 2 2 -1 1 3600 2 2 9 -1 1 3600 2", "Europe/Athens",
"7200 3600 2 2 -1 1 3600 2 2 9 -1 1 3600 2", "Europe/Belgrade",
"3600 3600 2 2 -1 1 3600 2 2 9 -1 1 3600 2", "Europe/Berlin",
"3600 3600 2 2 -1 1 3600 2 2 9 -1 1 3600 2", "Europe/Brussels",
"3600 3600 2 2 -1 1 3600 2 2 9 -1 1 3600 2", "Europe/Bucharest",
"7200 3600 2 2 -1 1 3600 2 2 9 -1 1 3600 2", "Europe/Budapest",
"3600 3600 2 2 -1 1 3600 2 2 9 -1 1 3600 2", "Europe/Chisinau",
"7200 3600 2 2 -1 1 3600 2 2 9 -1 1 3600 2", "Europe/Copenhagen",
"3600 3600 2 2 -1 1 3600 2 2 9 -1 1 3600 2", "Europe/Dublin",
"0 3600 2 2 -1 1 3600 2 2 9 -1 1 3600 2", "Europe/Gibraltar",
"3600 3600 2 2 -1 1 3600 2 2 9 -1 1 3600 2", "Europe/Helsinki",
"7200 3600 2 2 -1 1 3600 2 2 9 -1 1 3600 2", "Europe/Istanbul",
"7200 3600 2 2 -1 1 3600 2 2 9 -1 1 3600 2", "Europe/Kaliningrad",
"7200 3600 2 2 -1 1 7200 1 2 9 -1 1 7200 1", "Europe/Kiev",
"7200 3600 2 2 -1 1 3600 2 2 9 -1 1 3600 2", "Europe/Lisbon",
"0 3600 2 2 -1 1 3600 2 2 9 -1 1 3600 2", "Europe/London",
"0 3600 2 2 -1 1 3600 2 2 9 -1 1 3600 2", "Europe/Luxembourg",
"3600 3600 2 2 -1 1 3600 2 2 9 -1 1 3600 2", "Europe/Madrid",
"3600 3600 2 2 -1 1 3600 2 2 9 -1 1 3600 2", "Europe/Malta",
"3600 3600 2 2 -1 1 3600 2 2 9 -1 1 3600 2", "Europe/Minsk",
"7200 3600 2 2 -1 1 7200 1 2 9 -1 1 7200 1", "Europe/Monaco",
"3600 3600 2 2 -1 1 3600 2 2 9 -1 1 3600 2", "Europe/Moscow",
"10800 3600 2 2 -1 1 7200 1 2 9 -1 1 7200 1", "Europe/Oslo",
"3600 3600 2 2 -1 1 3600 2 2 9 -1 1 3600 2", "Europe/Paris",
"3600 3600 2 2 -1 1 3600 2 2 9 -1 1 3600 2", "Europe/Prague",
"3600 3600 2 2 -1 1 3600 2 2 9 -1 1 3600 2", "Europe/Riga",
"7200 3600 2 2 -1 1 3600 2 2 9 -1 1 3600 2", "Europe/Rome",
"3600 3600 2 2 -1 1 3600 2 2 9 -1 1 3600 2", "Europe/Samara",
"14400 3600 2 2 -1 1 7200 1 2 9 -1 1 7200 1", "Europe/Simferopol",
"7200 3600 2 2 -1 1 3600 2 2 9 -1 1 3600 2", "Europe/Sofia",
"7200 3600 2 2 -1 1 3600 2 2 9 -1 1 3600 2", "Europe/Stockholm",
"3600 3600 2 2 -1 1 3600 2 2 9 -1 1 3600 2", "Europe/Tallinn",
"7200 0", "Europe/Tirane", "3600 3600 2 2 -1 1 3600 2 2 9 -1 1 3600 2",
"Europe/Vaduz", "3600 3600 2 2 -1 1 3600 2 2 9 -1 1 3600 2",
"Europe/Vienna", "3600 3600 2 2 -1 1 3600 2 2 9 -1 1 3600 2",
"Europe/Vilnius", "7200 0", "Europe/Warsaw",
"3600 3600 2 2 -1 1 3600 2 2 9 -1 1 3600 2", "Europe/Zurich",
"3600 3600 2 2 -1 1 3600 2 2 9 -1 1 3600 2", "Indian/Antananarivo",
"10800 0", "Indian/Chagos", "18000 0", "Indian/Christmas", "25200 0",
"Indian/Cocos", "23400 0", "Indian/Comoro", "10800 0", "Indian/Kerguelen",
"18000 0", "Indian/Mahe", "14400 0", "Indian/Maldives", "18000 0",
"Indian/Mauritius", "14400 0", "Indian/Mayotte", "10800 0",
"Indian/Reunion", "14400 0", "Pacific/Apia", "-39600 0", "Pacific/Auckland",
"43200 3600 3 9 1 1 7200 1 3 2 15 1 7200 1", "Pacific/Chatham",
"45900 3600 3 9 1 1 9900 1 3 2 15 1 9900 1", "Pacific/Easter",
"-21600 3600 3 9 9 1 14400 2 3 2 9 1 10800 2", "Pacific/Efate",
"39600 0", "Pacific/Enderbury", "46800 0", "Pacific/Fakaofo", "-36000 0",
"Pacific/Fiji", "43200 0", "Pacific/Funafuti", "43200 0",
"Pacific/Galapagos", "-21600 0", "Pacific/Gambier", "-32400 0",
"Pacific/Guadalcanal", "39600 0", "Pacific/Guam", "36000 0",
"Pacific/Honolulu", "-36000 0", "Pacific/Kiritimati", "50400 0",
"Pacific/Kosrae", "39600 0", "Pacific/Majuro", "43200 0", "Pacific/Marquesas",
"-34200 0", "Pacific/Nauru", "43200 0", "Pacific/Niue", "-39600 0",
"Pacific/Norfolk", "41400 0", "Pacific/Noumea", "39600 0",
"Pacific/Pago_Pago", "-39600 0", "Pacific/Palau", "32400 0",
"Pacific/Pitcairn", "-28800 0", "Pacific/Ponape", "39600 0",
"Pacific/Port_Moresby", "36000 0", "Pacific/Rarotonga", "-36000 0",
"Pacific/Saipan", "36000 0", "Pacific/Tahiti", "-36000 0",
"Pacific/Tarawa", "43200 0", "Pacific/Tongatapu", "46800 0",
"Pacific/Truk", "36000 0", "Pacific/Wake", "43200 0", "Pacific/Wallis",
"43200 0" }; 


/**
 * Uses the same pair layout as uprules but is keyed by three-letter IDs; several strings repeat
 * ones from uprules, e.g. "PST" carries exactly the same rule as "America/Los_Angeles".
 */
private static String[] tla_rules = new String[]{
"SST", "39600 0", "GMT",
"0 0", "UTC", "0 0", "VST", "25200 0", "WET",
"0 3600 2 2 -1 1 3600 2 2 9 -1 1 3600 2", "JST", "32400 0",
"MET", "12600 3600 1 2 21 0 0 0 1 8 23 0 0 0", "MIT",
"-39600 0", "MST",
"-25200 3600 2 2 2 1 7200 0 2 10 1 1 7200 0",
"NET", "14400 3600 2 2 -1 1 7200 1 2 9 -1 1 7200 1", "NST",
"43200 3600 3 9 1 1 7200 1 3 2 15 1 7200 1", "PLT",
"18000 0", "PNT", "-25200 0", "PRT", "-14400 0", "PST",
"-28800 3600 2 2 2 1 7200 0 2 10 1 1 7200 0", "HST",
"-36000 0", "IET", "-18000 3600 2 2 2 1 7200 0 2 10 1 1 7200 0", "IST",
"19800 0", "BET", "-10800 3600 3 9 8 1 0 0 3 1 15 1 0 0", "BST",
"21600 0", "CAT", "7200 0", "CNT", "-12600 3600 3 3 1 1 60 0 2 9 -1 1 60 0",
"CST", "-21600 3600 2 2 2 1 7200 0 2 10 1 1 7200 0", "CTT", "28800 0",
"EAT", "10800 0", "ECT", "3600 3600 2 2 -1 1 3600 2 2 9 -1 1 3600 2",
"EET", "7200 3600 2 2 -1 1 3600 2 2 9 -1 1 3600 2", "EST",
"-18000 3600 2 2 2 1 7200 0 2 10 1 1 7200 0", "ACT",
"34200 0", "AET", "36000 3600 2 9 -1 1 7200 1 2 2 -1 1 7200 1",
"AGT", "-10800 0", "ART", "7200 3600 2 3 -1 6 0 1 2 8 -1 5 82800 1",
"AST", "-32400 3600 2 2 2 1 7200 0 2 10 1 1 7200 0" }; 

/**
 * Pairs of alias and target ID, covering descriptive names such as "Eastern Standard Time" and
 * older IDs such as "US/Eastern". Several aliases may share one target, e.g. "US/Pacific" and
 * "US/Pacific-New" both map to "America/Los_Angeles".
 */
private static String[] tran_rules = new String[]{
"US Mountain Standard Time",
"America/Phoenix", "Mountain Standard Time", "America/Denver",
"Afghanistan Standard Time", "Asia/Kabul", "Alaskan Standard Time",
"America/Anchorage", "Arabian Standard Time", "Asia/Muscat",
"Atlantic Standard Time", "America/Halifax", "AUS Central Standard Time",
"Australia/Darwin", "AUS Eastern Standard Time", "Australia/Sydney",
"Azores Standard Time", "Atlantic/Azores", "Bangkok Standard Time",
"Asia/Bangkok", "Canada Central Standard Time", "America/Regina",
"Caucasus Standard Time", "Asia/Yerevan", "Cen. Australia Standard Time",
"Australia/Adelaide", "Central Asia Standard Time", "Asia/Dacca",
"Central Europe Standard Time", "Europe/Prague",
"Central European Standard Time", "Europe/Paris",
"Central Pacific Standard Time", "Pacific/Guadalcanal",
"Central Standard Time", "America/Chicago", "China Standard Time",
"Asia/Shanghai", "Dateline Standard Time", "GMT-12:00",
"E. Australia Standard Time", "Australia/Brisbane",
"E. Europe Standard Time", "Europe/Bucharest",
"E. South America Standard Time", "America/Sao_Paulo",
"Eastern Standard Time", "America/New_York", "Egypt Standard Time",
"Africa/Cairo", "Ekaterinburg Standard Time", "Asia/Yekaterinburg",
"Fiji Standard Time", "Pacific/Fiji", "FLE Standard Time", "Europe/Istanbul",
"GTB Standard Time", "Europe/Istanbul", "Hawaiian Standard Time",
"Pacific/Honolulu", "India Standard Time", "Asia/Calcutta",
"Iran Standard Time", "Asia/Tehran", "Israel Standard Time", "Asia/Jerusalem",
"Korea Standard Time", "Asia/Tokyo", "Mexico Standard Time",
"America/Mexico_City", "Mid-Atlantic Standard Time", "Atlantic/South_Georgia",
"New Zealand Standard Time", "Pacific/Auckland",
"Newfoundland Standard Time", "America/St_Johns",
"Pacific Standard Time", "America/Los_Angeles",
"Romance Standard Time", "Europe/Paris", "Russian Standard Time",
"Europe/Moscow", "SA Eastern Standard Time", "America/Buenos_Aires",
"SA Pacific Standard Time", "America/Bogota", "SA Western Standard Time",
"America/Caracas", "Samoa Standard Time", "Pacific/Apia",
"SE Asia Standard Time", "Asia/Bangkok", "Singapore Standard Time",
"Asia/Shanghai", "South Africa Standard Time", "Africa/Harare",
"Sri Lanka Standard Time", "Asia/Dacca", "Sydney Standard Time",
"Australia/Sydney", "Taipei Standard Time", "Asia/Taipei",
"Tasmania Standard Time", "Australia/Hobart", "Tokyo Standard Time",
"Asia/Tokyo", "US Eastern Standard Time", "America/Indianapolis",
"Vladivostok Standard Time", "Australia/Sydney",
"W. Australia Standard Time", "Asia/Shanghai", "West Asia Standard Time",
"Asia/Karachi", "West Pacific Standard Time", "Pacific/Guam",
"Yakutsk Standard Time", "Asia/Tokyo", "US/Alaska", "America/Anchorage",
"America/Juneau",       "America/Anchorage", "America/Nome",         "America/Anchorage",
"America/Yakutat",      "America/Anchorage", "US/Aleutian",          "America/Adak",
"America/Atka",         "America/Adak",      "US/Arizona",           "America/Phoenix",
"US/Central",           "America/Chicago",   "America/Menominee",    "America/Chicago",
"America/North_Dakota/Center", "America/Chicago",
"US/East-Indiana",      "America/Indianapolis", "US/Eastern", "America/New_York",
"US/Hawaii",            "Pacific/Honolulu",  "US/Indiana-Starke",    "America/Indianapolis",
"US/Michigan",          "America/New_York",  "US/Mountain",          "America/Denver",
"Navajo",               "America/Denver",    "America/Boise",        "America/Denver",
"US/Pacific",           "America/Los_Angeles", "US/Pacific-New",     "America/Los_Angeles",
"US/Samoa",             "Pacific/Pago_Pago", "America/Detroit",      "America/New_York",    
"America/Fort_Wayne",   "America/Indianapolis", "America/Indiana/Indianapolis", "America/Indianapolis",   
"America/Indiana/Knox", "America/Indianapolis",
"America/Indiana/Marengo", "America/Indianapolis",  "America/Indiana/Vevay",  "America/Indianapolis",   
"America/Knox_IN",      "America/Indianapolis",
"America/Shiprock",     "America/Denver",    "America/Louisville",   "America/New_York",    
"America/Kentucky/Monticello", "America/New_York",   "America/Kentucky/Louisville", "America/New_York" }; 

static {
  int i;
  
  // Capacity is the pair count plus 10 with a load factor of 1.0, so the threshold stays above the
  // number of entries and the table never rehashes during this load. If a key repeated, put would
  // replace the value, so the later pair would win.
  translation_rules = new Hashtable(tran_rules.length/2 + 10, (float) 1.0);  
  // Steps by two so that i always lands on a key and i+1 on its value; the correct pairing depends
  // entirely on the array's alternating layout.
  for(i = 0; i < tran_rules.length; i+=2) {
    translation_rules.put(tran_rules[i], tran_rules[i+1]);
  }
  // Clears the array reference so only the Hashtable keeps the pairs; from here on tran_rules is
  // null, and any code must read translation_rules instead.
  tran_rules = null;
  
  // Uses the same sizing and pair walk for region IDs, e.g. uprules[0] "Africa/Abidjan" becomes a
  // key with uprules[1] "0 0" as its value.
  rules = new Hashtable(uprules.length/2 + 10, (float) 1.0);  
  for(i = 0; i < uprules.length; i+=2) {
    rules.put(uprules[i], uprules[i+1]);
  }
  // Released like tran_rules, so uprules is null once class initialization finishes.
  uprules = null;
  
  // Loads the three-letter table the same way; the three loads share no data, so their order has
  // no effect on any lookup.
  dep_rules = new Hashtable(tla_rules.length/2 + 10, (float) 1.0);  
  for(i = 0; i < tla_rules.length; i+=2) {
    dep_rules.put(tla_rules[i], tla_rules[i+1]);
  }
  tla_rules = null;    
} 

/**
 * Private and empty, so no instance can be created and all access goes through the static methods.
 */
private PERCZoneinfo(){ }

/**
 * Returns the rule string for a zone ID, an alias or a three-letter ID, or null when no table
 * resolves it. Hashtable.get throws NullPointerException on a null key, so a null id fails at the
 * first lookup rather than returning null.
 */
public static final String getZoneRule(String id) { 
  // Trace: "US/Eastern" maps to "America/New_York", whose rule is found in rules. "EST" has no
  // alias, misses rules and is found in dep_rules. An unknown string misses both tables and yields
  // null.
  String nid = (String)translation_rules.get(id);
  // The conditional keeps the caller's own id when no alias exists, so a plain zone ID is looked
  // up unchanged.
  String rule = (String) rules.get((nid==null)? id : nid);   
  // A miss in rules is the only path into dep_rules, so a key present in both tables resolves to
  // the rules entry.
  if(rule == null) {
    // The fallback reuses the resolved ID rather than the raw one, so an alias whose target is a
    // three-letter key is also served from dep_rules.
    rule = (String) dep_rules.get((nid==null)? id : nid);
  }
  return rule;
}

/**
 * Returns only the keys of the region-ID table; alias names and three-letter IDs are not included,
 * and the order is whatever the Hashtable enumeration yields.
 */
public static final Enumeration getZones() { 
  return rules.keys();  
}
/**
 * Returns only the three-letter IDs, in unspecified Hashtable order; these are the keys
 * getDeprecatedRule accepts.
 */
public static final Enumeration getDeprecatedZones() { 
  return dep_rules.keys();  
}

/**
 * Yields one rule string per region-ID key, so a string shared by several zones appears once for
 * each of them; for example, many Europe entries carry the same value.
 */
public static final Enumeration getRules() { 
  return rules.elements();
}
/**
 * Yields one rule string per three-letter key, again with repeats wherever keys share a string.
 */
public static final Enumeration getDeprecatedRules() { 
  return dep_rules.elements();
}

/**
 * Counts distinct region-ID keys after loading; this equals the number of pairs in uprules only
 * when no key repeats, since put collapses duplicates.
 */
public static final int getNumRules() { 
  return rules.size();
}

/**
 * Counts the keys in dep_rules, which is also the number of entries getDeprecatedZones and
 * getDeprecatedRules will yield.
 */
public static final int getNumDeprecatedRules() { 
  return dep_rules.size();
}

/**
 * Resolves an alias to its target and otherwise returns id unchanged, even when id names no known
 * zone; e.g. "Navajo" gives "America/Denver" and "Foo" gives "Foo". It never consults the rule
 * tables, so the result may have no rule.
 */
public static final String getZoneID(String id) {
  String nid = (String)translation_rules.get(id);
  return (nid==null)? id : nid;
}

/**
 * Looks up only the three-letter table, with no alias translation: "PST" returns its rule, while
 * "America/Los_Angeles" and "US/Pacific" both return null.
 */
public static final String getDeprecatedRule(String id) {
  return (String) dep_rules.get(id);
}

/**
 * Resolves the same way as getZoneID: an alias yields its target, and any other id, known or not,
 * comes back exactly as given.
 */
public static String gettableID(String id) {
  String nid = (String)translation_rules.get(id);
  if(nid != null)
    return nid;
  else 
    return id;
}
}
