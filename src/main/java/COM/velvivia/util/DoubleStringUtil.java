/*
 * Works on the raw IEEE 754 bits: it takes out the sign, the 11-bit biased exponent and the 52-bit
 * fraction, cuts or rounds the fraction to the requested width, and pads the hex digits to that
 * width. Only the static method is used, and the private constructor keeps instances from being
 * made.
 */
package COM.velvivia.util;

/**
 * Hexadecimal text of floating-point values, for Double.toHexString,
 * Float.toHexString and Formatter's %a.
 */
public final class DoubleStringUtil {

    private DoubleStringUtil() {
    }

    /**
     * The value as "[-]0x1.<fraction>p<exponent>" ("0x0." for zero and
     * subnormals, whose exponent is -1022; zero prints "0x0.0p0"). With bits
     * -1 the fraction is the first fracDigits hex digits of the 52 fraction
     * bits with trailing zeros dropped (one digit stays); otherwise it is
     * rounded half-even to bits bits and printed as bits / 4 digits, and
     * below 52 bits a subnormal is first normalized to "0x1." with its own
     * exponent (Double.MIN_VALUE gives "0x1.000p-1074" for 12 bits). Infinity
     * and NaN are the caller's.
     */
    public static String toHexString(double value, int fracDigits, int bits) {
        long raw = Double.doubleToRawLongBits(value);
        StringBuilder sb = new StringBuilder(32);
        if (raw < 0) {
            sb.append('-');
        }
        // A biased exponent of 0 marks zero or a subnormal. 1.0 has biased exponent 1023, which
        // gives exponent 0.
        int biased = (int) (raw >>> 52) & 0x7ff;
        long fraction = raw & 0xfffffffffffffL;
        if (biased == 0 && fraction == 0) {
            sb.append("0x0.0");
            // Zero gets one digit plus one more for every 4 bits after the first 4, so with bits
            // 12 it prints "0x0.000p0", and with bits -1 "0x0.0p0".
            if (bits > 4) {
                for (int i = 4; i < bits; i += 4) {
                    sb.append('0');
                }
            }
            return sb.append("p0").toString();
        }
        int lead = biased == 0 ? 0 : 1;
        // Subnormals keep the fixed exponent -1022 with a leading 0, since they have no implicit 1
        // bit.
        int exponent = biased == 0 ? -1022 : biased - 1023;
        int digits;
        if (bits < 0) {
            digits = fracDigits;
            // Keeps the top fracDigits hex digits. 1.5 has fraction 0x8000000000000, and with 13
            // digits this later trims to "0x1.8p0".
            fraction >>>= 52 - 4 * digits;
        } else {
            digits = bits / 4;
            if (bits < 52) {
                if (lead == 0) {
                    // The shift moves the highest set bit to bit 52, where the mask removes it as
                    // the implicit 1. For Double.MIN_VALUE the fraction is 1, the shift is 63 - 11
                    // = 52, the fraction becomes 0, and the exponent becomes -1074.
                    int shift = Long.numberOfLeadingZeros(fraction) - 11;
                    fraction = (fraction << shift) & 0xfffffffffffffL;
                    exponent -= shift;
                    lead = 1;
                }
                int drop = 52 - bits;
                long half = 1L << (drop - 1);
                long rest = fraction & ((1L << drop) - 1);
                fraction >>>= drop;
                // Rounds half to even on the dropped bits. For 0x1.fff8 at 12 bits, the dropped
                // part is exactly half and fff is odd, so the fraction rounds up.
                if (rest > half || (rest == half && (fraction & 1) != 0)) {
                    fraction++;
                }
                // Rounding up can carry out of the kept bits: 0x1.fff8 at 12 bits becomes 0x1000,
                // so the fraction resets to 0 and the exponent rises, giving "0x1.000p1".
                if (fraction == 1L << bits) {
                    fraction = 0;
                    if (lead == 0) {
                        lead = 1;
                    } else {
                        exponent++;
                    }
                }
            }
        }
        sb.append(lead == 0 ? "0x0." : "0x1.");
        // The 52 fraction bits give at most 13 hex digits; any further digits requested are
        // appended as zeros below.
        int shown = Math.min(digits, 13);
        String hex = Long.toHexString(fraction);
        // Long.toHexString drops leading zeros, so they are put back; a fraction of 1 shown as 3
        // digits reads "001".
        for (int i = hex.length(); i < shown; i++) {
            sb.append('0');
        }
        sb.append(hex);
        if (bits < 0) {
            int end = sb.length();
            // Trailing zeros are dropped, but the digit right after the point always stays, so
            // "0x1.0" is kept.
            while (sb.charAt(end - 1) == '0' && sb.charAt(end - 2) != '.') {
                end--;
            }
            sb.setLength(end);
        } else {
            for (int i = shown; i < digits; i++) {
                sb.append('0');
            }
        }
        return sb.append('p').append(exponent).toString();
    }
}
