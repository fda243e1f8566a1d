/*
 * Wraps a 64-bit floating-point value, taking the infinity, NaN and sign-bit patterns from native
 * code and deriving the public limits from them. Equality, hashing and ordering work on the bit
 * patterns from doubleToLongBits: all NaNs are equal to each other, and compare ranks -0.0 below
 * 0.0. Text conversion is delegated to DoubleConverter and DoubleStringUtil.
 */
package java.lang;

import COM.velvivia.util.DoubleStringUtil;

public final class Double extends Number implements Comparable<Double> {
    /**
     * These masks drive the tests below: with its sign bit cleared, a value equals InfBits when
     * infinite and exceeds it when NaN.
     */
    private static final long InfBits = Double.specialValue(1);
    private static final long NaNBits = Double.specialValue(0);
    private static final long SignBit = Double.specialValue(-1);

    /**
     * The bit pattern just below infinity is the largest finite value, and pattern 1 is the
     * smallest positive one.
     */
    public static final double MAX_VALUE = longBitsToDouble(InfBits - 1);
    public static final double MIN_VALUE = longBitsToDouble((long) 1);
    public static final double NaN = longBitsToDouble(NaNBits);
    public static final double NEGATIVE_INFINITY = longBitsToDouble(SignBit | InfBits);
    public static final double POSITIVE_INFINITY = longBitsToDouble(InfBits);
    public static final Class<Double> TYPE = getType();
    public static final int SIZE = 64;

    public double value;

    public Double(double d) {
        value = d;
    }

    public Double(String s) throws NumberFormatException {
        // A null string throws NullPointerException from toCharArray before any parsing.
        value = DoubleConverter.strtod(s.toCharArray());
    }

    public byte byteValue() {
        return (byte)value;
    }

    public int compareTo(Double value) {
        return compare(this.value, value.value);
    }

    public double doubleValue() {
        return value;
    }

    public boolean equals(Object object) {
        boolean equals = false;
        if (!(object instanceof Double)) {
            // equals already false
        } else {
            long lhsBits = doubleToLongBits(value);
            long rhsBits = doubleToLongBits(((Double) object).value);
            // Clearing the sign bit lets a NaN of either sign be detected by one comparison with
            // InfBits, so two NaNs count as equal even though NaN != NaN.
            boolean lhsNaN = InfBits < (lhsBits & ~SignBit);
            boolean rhsNaN = InfBits < (rhsBits & ~SignBit);
            if (lhsNaN && rhsNaN) {
                equals = true;
            } else if (lhsBits == rhsBits) {
                equals = true;
            } else {
                // equals already false
            }
        }
        return equals;
    }

    public static native long doubleToLongBits(double d);
    public static String toHexString(double d) {
        if (d != d) {
            return "NaN";
        }
        if (d == POSITIVE_INFINITY) {
            return "Infinity";
        }
        if (d == NEGATIVE_INFINITY) {
            return "-Infinity";
        }

        // Thirteen hex digits carry the 52 fraction bits of a double.
        final int fracbits = 13;
        
        return DoubleStringUtil.toHexString(d, fracbits, -1);
    }

    public static int compare(double v1, double v2) {
        int compare = 0;
        if (v1 > v2) {
            compare = 1;
            return compare;
        }
        if (v1 < v2) {
            compare = -1;
            return compare;
        }
        // Reached only when the values are == or at least one is NaN. The bits then separate 0.0,
        // which is 0, from -0.0, which is Long.MIN_VALUE, so compare(0.0, -0.0) = 1. NaN ranks
        // above every other value, including positive infinity.
        long lv1 = doubleToLongBits(v1);
        long lv2 = doubleToLongBits(v2);
        if (lv1 == 0 && lv2 == Long.MIN_VALUE) {
            compare = 1;
        } else if (lv1 == Long.MIN_VALUE && lv2 == 0) {
            compare = -1;
        } else if (lv1 == 0x7FF8000000000000L /* v1 is QNaN */) {
            // recall that doubleToLongBits transforms all NaNs to 0x7FF8000000000000L
            compare = (lv2 == 0x7FF8000000000000L /* v2 is QNaN */) 
                ? 0 /* v1 is equal to v2 */
                : 1 /* v1 is greater than v2 */;
        } else if (lv2 == 0x7FF8000000000000L /* v2 is QNaN */) {
            compare = -1 /* v1 is less than v2 */;
        }
        // -Inf < any number
        // +Inf > any number
        // normal numbers compare as in mathamatical expectation
        return compare;
    }

    public float floatValue() {
        return (float)value;
    }

    public int hashCode() {
        long bits = doubleToLongBits(value);
        // Folds the high word into the low one. The cast keeps the low 32 bits, which equal the
        // low word XOR the high word whether or not the shift extends the sign.
        return (int) (bits ^ (bits >> 32));
    }

    public int intValue() {
        return (int)value;
    }

    public boolean isInfinite() {
        return isInfinite(value);
    }

    public static boolean isInfinite(double value) {
        boolean isInfinite = false;
        long bits = doubleToLongBits(value);
        // Masking off the sign makes this true for both infinities.
        if ((bits & ~SignBit) == InfBits) {
            isInfinite = true;
        } else {
            isInfinite = false;
        }
        return isInfinite;
    }

    public boolean isNaN() {
        // NaN is the only value not equal to itself.
        return (value != value) /* function of NaN */;
    }

    public static boolean isNaN(double value) {
        return (value != value) /* function of NaN */;
    }

    public static native double longBitsToDouble(long longBits);

    public long longValue() {
        return (long)value;
    }

    public short shortValue() {
        return (short)value;
    }

    private static native long specialValue(int which);

    public String toString() {
        return toString(value);
    }

    public static String toString(double d) {
        String toString = "";
        // The smallest positive value and its negative get fixed text instead of going through
        // DoubleConverter.fmt.
        if (d == MIN_VALUE) {
            toString = "4.9E-324";
        } else if (d == -MIN_VALUE) {
            toString = "-4.9E-324";
        } else {
            toString = DoubleConverter.fmt(d);
        }
        return toString;
    }

    public static Double valueOf(double d) {
        // Allocates a new instance on each call; there is no cache.
        return new Double(d);
    }

    public static Double valueOf(String s) throws NumberFormatException {
        return new Double(s);
    }

    public static double parseDouble(String s) throws NumberFormatException {
        return DoubleConverter.strtod(s.toCharArray());
    }

    public static native long doubleToRawLongBits(double d);
    private static Class<Double> getType() {
        return (TYPE);
    }

    private static final long serialVersionUID = -9172774392245257468L;
}
