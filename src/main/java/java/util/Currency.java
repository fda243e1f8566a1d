/*
 * Keeps a fixed registry of currencies, built once when the class loads: one table maps each
 * currency code to a single shared Currency, and another maps a two-letter country code to a
 * currency code. Both getInstance methods read these tables and hand back the shared instance, so
 * the private constructor is called only while the tables are filled. Each instance carries a
 * code, an optional country, an optional symbol and a default number of fraction digits. Only the
 * code survives serialization, and readResolve swaps a deserialized copy for the registered one so
 * the other fields come back.
 */
package java.util;

import java.io.Serializable;

public final class Currency implements Serializable {
    /**
     * The only serialized state: the other instance fields are transient, so after deserialization
     * they hold defaults until readResolve replaces the object. Both the currency lookup and
     * readResolve key the currency table by this value.
     */
    public String currencyCode;
    /**
     * The country this currency is tied to, or null for EUR and the X-prefixed codes.
     * getSymbol(Locale) returns the stored symbol only when the locale's country is this very
     * String object.
     */
    private transient String countryCode;
    /**
     * Null for every entry except USD, whose value is the literal "$". getSymbol falls back to the
     * code when it is null.
     */
    private transient String currencySymbol;
    /**
     * Default minor-unit digits: 0, 2 or 3 for most entries and -1 for the X-prefixed codes.
     * getDefaultFractionDigits passes the value on unchanged.
     */
    private transient int fractionDigits;

    /**
     * Fixed stream identifier, so serialized Currency objects stay readable as long as it is
     * unchanged.
     */
    private static final long serialVersionUID = -158308464356906721L;
    /**
     * Maps a two-letter country code to a currency code string, which is then looked up in
     * htCurrency. It is assigned in the static block below.
     */
    private static Hashtable htCountry;
    /**
     * Maps a currency code to its one shared instance. This initializer runs before the static
     * block because static initializers run in textual order, so the block can fill the table.
     */
    private static Hashtable htCurrency = new Hashtable();
	static  {
		// The country table holds only strings, so it can be filled after the currency table. Any
		// code it maps that is missing from htCurrency makes getInstance(Locale) return null.
		htCountry = new Hashtable();
		// Arguments are code, country, symbol and fraction digits. Hashtable.put replaces any
		// earlier value for the same key, so when a code appears twice the later entry is the one
		// every lookup and readResolve sees.
		htCurrency.put("AFA", new Currency("AFA", "AF", null, 2) );
		htCurrency.put("ALL", new Currency("ALL", "AL", null, 2) );
		htCurrency.put("DZD", new Currency("DZD", "DZ", null, 2) );
		htCurrency.put("ADP", new Currency("ADP", "AD", null, 0) );
		htCurrency.put("AOA", new Currency("AOA", "AO", null, 2) );
		htCurrency.put("ARS", new Currency("ARS", "AR", null, 2) );
		htCurrency.put("AMD", new Currency("AMD", "AM", null, 2) );
		htCurrency.put("AWG", new Currency("AWG", "AW", null, 2) );
		htCurrency.put("AUD", new Currency("AUD", "AU", null, 2) );
		htCurrency.put("ATS", new Currency("ATS", "AT", null, 2) );
		htCurrency.put("AZM", new Currency("AZM", "AZ", null, 2) );
		htCurrency.put("BSD", new Currency("BSD", "BS", null, 2) );
		htCurrency.put("BHD", new Currency("BHD", "BH", null, 3) );
		htCurrency.put("BDT", new Currency("BDT", "BD", null, 2) );
		htCurrency.put("BBD", new Currency("BBD", "BB", null, 2) );
		htCurrency.put("BYR", new Currency("BYR", "BY", null, 0) );
		htCurrency.put("BEF", new Currency("BEF", "BE", null, 0) );
		htCurrency.put("BZD", new Currency("BZD", "BZ", null, 2) );
		htCurrency.put("BMD", new Currency("BMD", "BM", null, 2) );
		htCurrency.put("BTN", new Currency("BTN", "BT", null, 2) );
		htCurrency.put("BOB", new Currency("BOB", "BO", null, 2) );
		htCurrency.put("BOV", new Currency("BOV", "BO", null, 2) );
		htCurrency.put("BAM", new Currency("BAM", "BA", null, 2) );
		htCurrency.put("BWP", new Currency("BWP", "BW", null, 2) );
		htCurrency.put("BRL", new Currency("BRL", "BR", null, 2) );
		htCurrency.put("BND", new Currency("BND", "BN", null, 2) );
		htCurrency.put("BGN", new Currency("BGN", "BG", null, 2) );
		htCurrency.put("BGL", new Currency("BGL", "BG", null, 2) );
		htCurrency.put("BIF", new Currency("BIF", "BI", null, 0) );
		htCurrency.put("KHR", new Currency("KHR", "KH", null, 2) );
		htCurrency.put("CAD", new Currency("CAD", "CA", null, 2) );
		htCurrency.put("CVE", new Currency("CVE", "CV", null, 2) );
		htCurrency.put("KYD", new Currency("KYD", "KY", null, 2) );
		htCurrency.put("CLP", new Currency("CLP", "CL", null, 0) );
		htCurrency.put("CLF", new Currency("CLF", "CL", null, 0) );
		htCurrency.put("CNY", new Currency("CNY", "CN", null, 2) );
		htCurrency.put("COP", new Currency("COP", "CO", null, 2) );
		htCurrency.put("KMF", new Currency("KMF", "KM", null, 0) );
		htCurrency.put("CDF", new Currency("CDF", "CD", null, 2) );
		htCurrency.put("CRC", new Currency("CRC", "CR", null, 2) );
		htCurrency.put("HRK", new Currency("HRK", "HR", null, 2) );
		htCurrency.put("CUP", new Currency("CUP", "CU", null, 2) );
		htCurrency.put("CYP", new Currency("CYP", "CY", null, 2) );
		htCurrency.put("CZK", new Currency("CZK", "CZ", null, 2) );
		htCurrency.put("DKK", new Currency("DKK", "DK", null, 2) );
		htCurrency.put("DJF", new Currency("DJF", "DJ", null, 0) );
		htCurrency.put("DOP", new Currency("DOP", "DO", null, 2) );
		htCurrency.put("TPE", new Currency("TPE", "TP", null, 0) );
		htCurrency.put("EGP", new Currency("EGP", "EG", null, 2) );
		htCurrency.put("SVC", new Currency("SVC", "SV", null, 2) );
		htCurrency.put("ERN", new Currency("ERN", "ER", null, 2) );
		htCurrency.put("EEK", new Currency("EEK", "EE", null, 2) );
		htCurrency.put("ETB", new Currency("ETB", "ET", null, 2) );
		htCurrency.put("FKP", new Currency("FKP", "FK", null, 2) );
		// This second DKK entry replaces the one above, so the shared DKK instance has country FO,
		// not DK.
		htCurrency.put("DKK", new Currency("DKK", "FO", null, 2) );
		htCurrency.put("FJD", new Currency("FJD", "FJ", null, 2) );
		htCurrency.put("FIM", new Currency("FIM", "FI", null, 2) );
		htCurrency.put("GMD", new Currency("GMD", "GM", null, 2) );
		htCurrency.put("GEL", new Currency("GEL", "GE", null, 2) );
		htCurrency.put("DEM", new Currency("DEM", "DE", null, 2) );
		htCurrency.put("GHC", new Currency("GHC", "GH", null, 2) );
		htCurrency.put("GIP", new Currency("GIP", "GI", null, 2) );
		htCurrency.put("GRD", new Currency("GRD", "GR", null, 0) );
		htCurrency.put("GTQ", new Currency("GTQ", "GT", null, 2) );
		htCurrency.put("GNF", new Currency("GNF", "GN", null, 0) );
		htCurrency.put("GWP", new Currency("GWP", "GW", null, 2) );
		htCurrency.put("GYD", new Currency("GYD", "GY", null, 2) );
		htCurrency.put("HTG", new Currency("HTG", "HT", null, 2) );
		htCurrency.put("HNL", new Currency("HNL", "HN", null, 2) );
		htCurrency.put("HKD", new Currency("HKD", "HK", null, 2) );
		htCurrency.put("HUF", new Currency("HUF", "HU", null, 2) );
		htCurrency.put("ISK", new Currency("ISK", "IS", null, 2) );
		htCurrency.put("INR", new Currency("INR", "IN", null, 2) );
		htCurrency.put("IDR", new Currency("IDR", "ID", null, 2) );
		htCurrency.put("IRR", new Currency("IRR", "IR", null, 2) );
		htCurrency.put("IQD", new Currency("IQD", "IQ", null, 3) );
		htCurrency.put("IEP", new Currency("IEP", "IE", null, 2) );
		htCurrency.put("ILS", new Currency("ILS", "IL", null, 2) );
		htCurrency.put("ITL", new Currency("ITL", "IT", null, 0) );
		htCurrency.put("JMD", new Currency("JMD", "JM", null, 2) );
		htCurrency.put("JPY", new Currency("JPY", "JP", null, 0) );
		htCurrency.put("JOD", new Currency("JOD", "JO", null, 3) );
		htCurrency.put("KZT", new Currency("KZT", "KZ", null, 2) );
		htCurrency.put("KES", new Currency("KES", "KE", null, 2) );
		htCurrency.put("KPW", new Currency("KPW", "KP", null, 2) );
		htCurrency.put("KRW", new Currency("KRW", "KR", null, 0) );
		htCurrency.put("KWD", new Currency("KWD", "KW", null, 3) );
		htCurrency.put("KGS", new Currency("KGS", "KG", null, 2) );
		htCurrency.put("LAK", new Currency("LAK", "LA", null, 2) );
		htCurrency.put("LVL", new Currency("LVL", "LV", null, 2) );
		htCurrency.put("LBP", new Currency("LBP", "LB", null, 2) );
		htCurrency.put("LSL", new Currency("LSL", "LS", null, 2) );
		// This is the first of three ZAR entries. It and the NA entry are replaced, which leaves
		// the ZA entry further down as the registered ZAR.
		htCurrency.put("ZAR", new Currency("ZAR", "LS", null, 2) );
		htCurrency.put("LRD", new Currency("LRD", "LR", null, 2) );
		htCurrency.put("LYD", new Currency("LYD", "LY", null, 3) );
		htCurrency.put("LTL", new Currency("LTL", "LT", null, 2) );
		htCurrency.put("LUF", new Currency("LUF", "LU", null, 0) );
		htCurrency.put("MOP", new Currency("MOP", "MO", null, 2) );
		htCurrency.put("MKD", new Currency("MKD", "MK", null, 2) );
		htCurrency.put("MGF", new Currency("MGF", "MG", null, 0) );
		htCurrency.put("MWK", new Currency("MWK", "MW", null, 2) );
		htCurrency.put("MYR", new Currency("MYR", "MY", null, 2) );
		htCurrency.put("MVR", new Currency("MVR", "MV", null, 2) );
		htCurrency.put("MTL", new Currency("MTL", "MT", null, 2) );
		htCurrency.put("MRO", new Currency("MRO", "MR", null, 2) );
		htCurrency.put("MUR", new Currency("MUR", "MU", null, 2) );
		htCurrency.put("MXN", new Currency("MXN", "MX", null, 2) );
		htCurrency.put("MXV", new Currency("MXV", "MX", null, 2) );
		htCurrency.put("MDL", new Currency("MDL", "MD", null, 2) );
		htCurrency.put("MNT", new Currency("MNT", "MN", null, 2) );
		htCurrency.put("MAD", new Currency("MAD", "MA", null, 2) );
		htCurrency.put("MZM", new Currency("MZM", "MZ", null, 2) );
		htCurrency.put("MMK", new Currency("MMK", "MM", null, 2) );
		htCurrency.put("NAD", new Currency("NAD", "NA", null, 2) );
		htCurrency.put("ZAR", new Currency("ZAR", "NA", null, 2) );
		htCurrency.put("NPR", new Currency("NPR", "NP", null, 2) );
		htCurrency.put("NLG", new Currency("NLG", "NL", null, 2) );
		htCurrency.put("ANG", new Currency("ANG", "AN", null, 2) );
		htCurrency.put("NZD", new Currency("NZD", "NZ", null, 2) );
		htCurrency.put("NIO", new Currency("NIO", "NI", null, 2) );
		htCurrency.put("NGN", new Currency("NGN", "NG", null, 2) );
		htCurrency.put("NOK", new Currency("NOK", "NO", null, 2) );
		htCurrency.put("OMR", new Currency("OMR", "OM", null, 3) );
		htCurrency.put("PKR", new Currency("PKR", "PK", null, 2) );
		htCurrency.put("PAB", new Currency("PAB", "PA", null, 2) );
		htCurrency.put("PGK", new Currency("PGK", "PG", null, 2) );
		htCurrency.put("PYG", new Currency("PYG", "PY", null, 0) );
		htCurrency.put("PEN", new Currency("PEN", "PE", null, 2) );
		htCurrency.put("PHP", new Currency("PHP", "PH", null, 2) );
		htCurrency.put("PLN", new Currency("PLN", "PL", null, 2) );
		htCurrency.put("PTE", new Currency("PTE", "PT", null, 0) );
		htCurrency.put("QAR", new Currency("QAR", "QA", null, 2) );
		htCurrency.put("ROL", new Currency("ROL", "RO", null, 2) );
		htCurrency.put("RUR", new Currency("RUR", "RU", null, 2) );
		htCurrency.put("RUB", new Currency("RUB", "RU", null, 2) );
		htCurrency.put("RWF", new Currency("RWF", "RW", null, 0) );
		htCurrency.put("SHP", new Currency("SHP", "SH", null, 2) );
		htCurrency.put("WST", new Currency("WST", "WS", null, 2) );
		htCurrency.put("STD", new Currency("STD", "ST", null, 2) );
		htCurrency.put("SAR", new Currency("SAR", "SA", null, 2) );
		htCurrency.put("SCR", new Currency("SCR", "SC", null, 2) );
		htCurrency.put("SLL", new Currency("SLL", "SL", null, 2) );
		htCurrency.put("SGD", new Currency("SGD", "SG", null, 2) );
		htCurrency.put("SKK", new Currency("SKK", "SK", null, 2) );
		htCurrency.put("SIT", new Currency("SIT", "SI", null, 2) );
		htCurrency.put("SBD", new Currency("SBD", "SB", null, 2) );
		htCurrency.put("SOS", new Currency("SOS", "SO", null, 2) );
		// This is the last ZAR entry, so the registered ZAR has country ZA, and getSymbol(Locale)
		// takes its country branch only for that country string.
		htCurrency.put("ZAR", new Currency("ZAR", "ZA", null, 2) );
		htCurrency.put("ESP", new Currency("ESP", "ES", null, 0) );
		htCurrency.put("LKR", new Currency("LKR", "LK", null, 2) );
		htCurrency.put("SDD", new Currency("SDD", "SD", null, 2) );
		htCurrency.put("SRG", new Currency("SRG", "SR", null, 2) );
		htCurrency.put("SZL", new Currency("SZL", "SZ", null, 2) );
		htCurrency.put("SEK", new Currency("SEK", "SE", null, 2) );
		htCurrency.put("CHF", new Currency("CHF", "CH", null, 2) );
		htCurrency.put("SYP", new Currency("SYP", "SY", null, 2) );
		htCurrency.put("TWD", new Currency("TWD", "TW", null, 2) );
		htCurrency.put("TJS", new Currency("TJS", "TJ", null, 2) );
		htCurrency.put("TZS", new Currency("TZS", "TZ", null, 2) );
		htCurrency.put("THB", new Currency("THB", "TH", null, 2) );
		htCurrency.put("TOP", new Currency("TOP", "TO", null, 2) );
		htCurrency.put("TTD", new Currency("TTD", "TT", null, 2) );
		htCurrency.put("TND", new Currency("TND", "TN", null, 3) );
		htCurrency.put("TRL", new Currency("TRL", "TR", null, 0) );
		htCurrency.put("TMM", new Currency("TMM", "TM", null, 2) );
		htCurrency.put("UGX", new Currency("UGX", "UG", null, 2) );
		htCurrency.put("UAH", new Currency("UAH", "UA", null, 2) );
		htCurrency.put("AED", new Currency("AED", "AE", null, 2) );
		htCurrency.put("GBP", new Currency("GBP", "GB", null, 2) );
		// This is the only entry with a symbol. Because string literals are interned, getSymbol's
		// == test against "$" holds for this instance and returns the symbol for every non-null
		// locale.
		htCurrency.put("USD", new Currency("USD", "US", "$", 2) );
		htCurrency.put("USS", new Currency("USS", "US", null, 2) );
		htCurrency.put("USN", new Currency("USN", "US", null, 2) );
		htCurrency.put("UYU", new Currency("UYU", "UY", null, 2) );
		htCurrency.put("UZS", new Currency("UZS", "UZ", null, 2) );
		htCurrency.put("VUV", new Currency("VUV", "VU", null, 0) );
		htCurrency.put("VEB", new Currency("VEB", "VE", null, 2) );
		htCurrency.put("VND", new Currency("VND", "VN", null, 2) );
		// This entry replaces the earlier MAD entry, so the registered MAD carries country EH
		// rather than MA.
		htCurrency.put("MAD", new Currency("MAD", "EH", null, 2) );
		htCurrency.put("YER", new Currency("YER", "YE", null, 2) );
		htCurrency.put("YUM", new Currency("YUM", "YU", null, 2) );
		htCurrency.put("ZMK", new Currency("ZMK", "ZM", null, 2) );
		htCurrency.put("ZWD", new Currency("ZWD", "ZW", null, 2) );
		htCurrency.put("XCD", new Currency("XCD", "AI", null, 2) );
		htCurrency.put("XOF", new Currency("XOF", "BJ", null, 0) );
		htCurrency.put("XAF", new Currency("XAF", "CM", null, 0) );
		htCurrency.put("FRF", new Currency("FRF", "FR", null, 2) );
		htCurrency.put("XPF", new Currency("XPF", "PF", null, 0) );
		// The X-prefixed codes have no country and -1 fraction digits. For example,
		// getInstance("XAU").getDefaultFractionDigits() is -1, and getSymbol(Locale) of a non-null
		// locale reaches the country branch for them only if getCountry returns null.
		htCurrency.put("XDR", new Currency("XDR", null, null, -1) );
		htCurrency.put("XAU", new Currency("XAU", null, null, -1) );
		htCurrency.put("XBA", new Currency("XBA", null, null, -1) );
		htCurrency.put("XBB", new Currency("XBB", null, null, -1) );
		htCurrency.put("XBC", new Currency("XBC", null, null, -1) );
		htCurrency.put("XBD", new Currency("XBD", null, null, -1) );
		htCurrency.put("XPD", new Currency("XPD", null, null, -1) );
		htCurrency.put("XPT", new Currency("XPT", null, null, -1) );
		htCurrency.put("XAG", new Currency("XAG", null, null, -1) );
		htCurrency.put("XFU", new Currency("XFU", null, null, -1) );
		htCurrency.put("XFO", new Currency("XFO", null, null, -1) );
		htCurrency.put("XTS", new Currency("XTS", null, null, -1) );
		htCurrency.put("XXX", new Currency("XXX", null, null, -1) );
		// EUR has no country of its own but two fraction digits. Many countries below map to it,
		// so getInstance for any of those locales returns this one shared instance.
		htCurrency.put("EUR", new Currency("EUR", null, null, 2) );

		// Every value in the country table is a code string that is resolved through htCurrency at
		// lookup time, so several countries share one Currency object; for example, AT and DE both
		// give the EUR instance.
		htCountry.put("AF", "AFA");
		htCountry.put("AL", "ALL");
		htCountry.put("DZ", "DZD");
		htCountry.put("AS", "USD");
		htCountry.put("AD", "EUR");
		htCountry.put("AO", "AOA");
		htCountry.put("AI", "XCD");
		// The empty string marks a country with no currency, and getInstance(Locale) returns null
		// for it instead of throwing.
		htCountry.put("AQ", "");
		htCountry.put("AG", "XCD");
		htCountry.put("AR", "ARS");
		htCountry.put("AM", "AMD");
		htCountry.put("AW", "AWG");
		htCountry.put("AU", "AUD");
		htCountry.put("AT", "EUR");
		htCountry.put("AZ", "AZM");
		htCountry.put("BS", "BSD");
		htCountry.put("BH", "BHD");
		htCountry.put("BD", "BDT");
		htCountry.put("BB", "BBD");
		htCountry.put("BY", "BYR");
		htCountry.put("BE", "EUR");
		htCountry.put("BZ", "BZD");
		htCountry.put("BJ", "XOF");
		htCountry.put("BM", "BMD");
		htCountry.put("BT", "BTN");
		htCountry.put("BO", "BOB");
		htCountry.put("BA", "BAM");
		htCountry.put("BW", "BWP");
		htCountry.put("BV", "NOK");
		htCountry.put("BR", "BRL");
		htCountry.put("IO", "USD");
		htCountry.put("BN", "BND");
		htCountry.put("BG", "BGN");
		htCountry.put("BF", "XOF");
		htCountry.put("BI", "BIF");
		htCountry.put("KH", "KHR");
		htCountry.put("CM", "XAF");
		htCountry.put("CA", "CAD");
		htCountry.put("CV", "CVE");
		htCountry.put("KY", "KYD");
		htCountry.put("CF", "XAF");
		htCountry.put("TD", "XAF");
		htCountry.put("CL", "CLP");
		htCountry.put("CN", "CNY");
		htCountry.put("CX", "AUD");
		htCountry.put("CC", "AUD");
		htCountry.put("CO", "COP");
		htCountry.put("KM", "KMF");
		htCountry.put("CG", "XAF");
		htCountry.put("CD", "CDF");
		htCountry.put("CK", "NZD");
		htCountry.put("CR", "CRC");
		htCountry.put("CI", "XOF");
		htCountry.put("HR", "HRK");
		htCountry.put("CU", "CUP");
		htCountry.put("CY", "CYP");
		htCountry.put("CZ", "CZK");
		htCountry.put("DK", "DKK");
		htCountry.put("DJ", "DJF");
		htCountry.put("DM", "XCD");
		htCountry.put("DO", "DOP");
		htCountry.put("TP", "TPE");
		htCountry.put("EC", "USD");
		htCountry.put("EG", "EGP");
		htCountry.put("SV", "SVC");
		htCountry.put("GQ", "XAF");
		htCountry.put("ER", "ERN");
		htCountry.put("EE", "EEK");
		htCountry.put("ET", "ETB");
		htCountry.put("FK", "FKP");
		htCountry.put("FO", "DKK");
		htCountry.put("FJ", "FJD");
		htCountry.put("FI", "EUR");
		htCountry.put("FR", "EUR");
		htCountry.put("GF", "EUR");
		htCountry.put("PF", "XPF");
		htCountry.put("TF", "EUR");
		htCountry.put("GA", "XAF");
		htCountry.put("GM", "GMD");
		htCountry.put("GE", "GEL");
		htCountry.put("DE", "EUR");
		htCountry.put("GH", "GHC");
		htCountry.put("GI", "GIP");
		htCountry.put("GR", "EUR");
		htCountry.put("GL", "DKK");
		htCountry.put("GD", "XCD");
		htCountry.put("GP", "EUR");
		htCountry.put("GU", "USD");
		htCountry.put("GT", "GTQ");
		htCountry.put("GN", "GNF");
		htCountry.put("GW", "GWP");
		htCountry.put("GY", "GYD");
		htCountry.put("HT", "HTG");
		htCountry.put("HM", "AUD");
		htCountry.put("VA", "EUR");
		htCountry.put("HN", "HNL");
		htCountry.put("HK", "HKD");
		htCountry.put("HU", "HUF");
		htCountry.put("IS", "ISK");
		htCountry.put("IN", "INR");
		htCountry.put("ID", "IDR");
		htCountry.put("IR", "IRR");
		htCountry.put("IQ", "IQD");
		htCountry.put("IE", "EUR");
		htCountry.put("IL", "ILS");
		htCountry.put("IT", "EUR");
		htCountry.put("JM", "JMD");
		htCountry.put("JP", "JPY");
		htCountry.put("JO", "JOD");
		htCountry.put("KZ", "KZT");
		htCountry.put("KE", "KES");
		htCountry.put("KI", "AUD");
		htCountry.put("KP", "KPW");
		htCountry.put("KR", "KRW");
		htCountry.put("KW", "KWD");
		htCountry.put("KG", "KGS");
		htCountry.put("LA", "LAK");
		htCountry.put("LV", "LVL");
		htCountry.put("LB", "LBP");
		htCountry.put("LS", "LSL");
		htCountry.put("LR", "LRD");
		htCountry.put("LY", "LYD");
		htCountry.put("LI", "CHF");
		htCountry.put("LT", "LTL");
		htCountry.put("LU", "EUR");
		htCountry.put("MO", "MOP");
		htCountry.put("MK", "MKD");
		htCountry.put("MG", "MGF");
		htCountry.put("MW", "MWK");
		htCountry.put("MY", "MYR");
		htCountry.put("MV", "MVR");
		htCountry.put("ML", "XOF");
		htCountry.put("MT", "MTL");
		htCountry.put("MH", "USD");
		htCountry.put("MQ", "EUR");
		htCountry.put("MR", "MRO");
		htCountry.put("MU", "MUR");
		htCountry.put("YT", "EUR");
		htCountry.put("MX", "MXN");
		htCountry.put("FM", "USD");
		htCountry.put("MD", "MDL");
		htCountry.put("MC", "EUR");
		htCountry.put("MN", "MNT");
		htCountry.put("MS", "XCD");
		htCountry.put("MA", "MAD");
		htCountry.put("MZ", "MZM");
		htCountry.put("MM", "MMK");
		htCountry.put("NA", "NAD");
		htCountry.put("NR", "AUD");
		htCountry.put("NP", "NPR");
		htCountry.put("NL", "EUR");
		htCountry.put("AN", "ANG");
		htCountry.put("NC", "XPF");
		htCountry.put("NZ", "NZD");
		htCountry.put("NI", "NIO");
		htCountry.put("NE", "XOF");
		htCountry.put("NG", "NGN");
		htCountry.put("NU", "NZD");
		htCountry.put("NF", "AUD");
		htCountry.put("MP", "USD");
		htCountry.put("NO", "NOK");
		htCountry.put("OM", "OMR");
		htCountry.put("PK", "PKR");
		htCountry.put("PW", "USD");
		htCountry.put("PS", "ILS");
		htCountry.put("PA", "PAB");
		htCountry.put("PG", "PGK");
		htCountry.put("PY", "PYG");
		htCountry.put("PE", "PEN");
		htCountry.put("PH", "PHP");
		htCountry.put("PN", "NZD");
		htCountry.put("PL", "PLN");
		htCountry.put("PT", "EUR");
		htCountry.put("PR", "USD");
		htCountry.put("QA", "QAR");
		htCountry.put("RE", "EUR");
		htCountry.put("RO", "ROL");
		htCountry.put("RU", "RUR");
		htCountry.put("RW", "RWF");
		htCountry.put("SH", "SHP");
		htCountry.put("KN", "XCD");
		htCountry.put("LC", "XCD");
		htCountry.put("PM", "EUR");
		htCountry.put("VC", "XCD");
		htCountry.put("WS", "WST");
		htCountry.put("SM", "EUR");
		htCountry.put("ST", "STD");
		htCountry.put("SA", "SAR");
		htCountry.put("SN", "XOF");
		htCountry.put("SC", "SCR");
		htCountry.put("SL", "SLL");
		htCountry.put("SG", "SGD");
		htCountry.put("SK", "SKK");
		htCountry.put("SI", "SIT");
		htCountry.put("SB", "SBD");
		htCountry.put("SO", "SOS");
		htCountry.put("ZA", "ZAR");
		htCountry.put("GS", "GBP");
		htCountry.put("ES", "EUR");
		htCountry.put("LK", "LKR");
		htCountry.put("SD", "SDD");
		htCountry.put("SR", "SRG");
		htCountry.put("SJ", "NOK");
		htCountry.put("SZ", "SZL");
		htCountry.put("SE", "SEK");
		htCountry.put("CH", "CHF");
		htCountry.put("SY", "SYP");
		htCountry.put("TW", "TWD");
		htCountry.put("TJ", "TJS");
		htCountry.put("TZ", "TZS");
		htCountry.put("TH", "THB");
		htCountry.put("TG", "XOF");
		htCountry.put("TK", "NZD");
		htCountry.put("TO", "TOP");
		htCountry.put("TT", "TTD");
		htCountry.put("TN", "TND");
		htCountry.put("TR", "TRL");
		htCountry.put("TM", "TMM");
		htCountry.put("TC", "USD");
		htCountry.put("TV", "AUD");
		htCountry.put("UG", "UGX");
		htCountry.put("UA", "UAH");
		htCountry.put("AE", "AED");
		htCountry.put("GB", "GBP");
		htCountry.put("US", "USD");
		htCountry.put("UM", "USD");
		htCountry.put("UY", "UYU");
		htCountry.put("UZ", "UZS");
		htCountry.put("VU", "VUV");
		htCountry.put("VE", "VEB");
		htCountry.put("VN", "VND");
		htCountry.put("VG", "USD");
		htCountry.put("VI", "USD");
		htCountry.put("WF", "XPF");
		htCountry.put("EH", "MAD");
		htCountry.put("YE", "YER");
		htCountry.put("YU", "YUM");
		htCountry.put("ZM", "ZMK");
		htCountry.put("ZW", "ZWD");

	}

    /**
     * Called only from the static block, so the tables hold every instance that getInstance can
     * return. Deserialization bypasses the constructor and relies on readResolve instead.
     */
    private Currency(String currencyCode, String countryCode,
                     String currencySymbol, int fractionDigits) {
        this.currencyCode = currencyCode;
        this.countryCode = countryCode;
        this.currencySymbol = currencySymbol;
        this.fractionDigits = fractionDigits;
    }

    /**
     * Same value as toString. It is non-null for every instance the tables hold.
     */
    public String getCurrencyCode() {
        return currencyCode;
    }

    /**
     * Returns the stored value as is: for example, 0 for JPY, 2 for USD, 3 for KWD and -1 for XXX.
     */
    public int getDefaultFractionDigits() {
        return fractionDigits;
    }

    /**
     * Delegates with the default locale, so the result can change when that default changes. For
     * most currencies and countries the result is just the code.
     */
    public String getSymbol() {
		return getSymbol(Locale.getDefault());
    }

    /**
     * Picks the result in three steps. First, USD gives its symbol for any locale. Next, when the
     * locale's country is the same String object as countryCode, it returns the stored symbol, or
     * the code if there is none. Otherwise it returns the code. For example, GBP with a GB locale
     * gives "GBP" either way, since its symbol is null.
     */
    public String getSymbol(Locale locale) {
   	 // Checked first, so a null locale throws even for USD, whose answer does not otherwise depend
   	 // on the locale.
   	 if(locale==null)
	       throw new NullPointerException();
		// A reference test against the interned literal; only the USD entry stores that literal.
		if( currencySymbol == "$" ) {
			return currencySymbol;
	    }
	    String country = locale.getCountry();
	    // The test is ==, so it holds when getCountry returns the same String object stored in
	    // countryCode. Equal but distinct strings fall through to the code.
	    if( countryCode == country ) {
			if( currencySymbol == null ) return currencyCode;
			return currencySymbol;	    	
	    }
		return currencyCode;
    }

    @Override
    public String toString() {
    	// Returns the bare code, for example "EUR", matching getCurrencyCode.
    	return currencyCode;
    }

    /**
     * Resolves a locale in two lookups: country to code in htCountry, then code to instance in
     * htCurrency. For example, a locale with country "JP" gives "JPY" and then the shared JPY
     * instance.
     */
    public static Currency getInstance(Locale locale) {
    	if(locale==null)
    	   throw new NullPointerException();
    	String country = locale.getCountry();
    	// Makes the null case explicit before the Hashtable lookup, which also throws
    	// NullPointerException for a null key.
    	if( country == null ) 
    		throw new NullPointerException();
    	// Calling containsKey before get separates an unknown country, which throws
    	// IllegalArgumentException, from a known country with no currency, which returns null.
    	if( htCountry.containsKey(country) ) {
    		String s = (String)htCountry.get(country);
    		// country without a currency
    		if( s == "" ) return null;
    		// Returns the shared instance. A code absent from htCurrency would give null here
    		// rather than an exception.
    		return (Currency)htCurrency.get(s);
    	}
		// Reached for any country string not in the table, including an empty one, since no key is
		// empty.
		throw new IllegalArgumentException();
    }

    /**
     * Looks up the code exactly as given, so case matters: "usd" is not a key and throws
     * IllegalArgumentException. "USD" returns the shared instance, and it is the same object on
     * every call.
     */
    public static Currency getInstance(String currencyCode) {
    	if(currencyCode == null)
    		throw new NullPointerException();
	    // The table is filled only in the static block, so an entry found by containsKey is still
	    // there for the get that follows.
	    if( htCurrency.containsKey(currencyCode) ) {
	    	return (Currency)htCurrency.get(currencyCode);
	    }
      	throw new IllegalArgumentException();   	
    }
    /**
     * Serialization calls this after an object is read. It returns the registered instance for the
     * stored code, so the transient fields are restored and the result is the same object
     * getInstance returns. An unknown code keeps the deserialized object, whose country and symbol
     * are null and whose fraction digits are 0.
     */
    private Object readResolve() {
		Object c = htCurrency.get(currencyCode);
		if( c == null ) {
			c = this;
		}
		return c;
	}

}
