/*
 * Adds no state. Its only change from SimpleTimeZone is isInternal answering true, which is what
 * selects the forward move of skipped wall times.
 */
package java.util;

/**
 * A time zone built from one of the library's own zone rules (COM.velvivia.pvm.PERCZoneinfo):
 * the rule string is read by SimpleTimeZone's package constructor. These zones are the
 * internal ones, so a wall time in the hour skipped at the start of daylight time is moved
 * forward by the daylight savings (SimpleTimeZone.inDaylightStart).
 */
class PERCTimeZone extends SimpleTimeZone {

	PERCTimeZone(String rule) {
		super(rule);
	}

	boolean isInternal() {
		return true;
	}
}
