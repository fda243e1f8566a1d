/*
 * Wraps an 8-bit signed value and parses it from text, either in a given radix or with decimal,
 * octal or hex prefixes. Every parse goes through one private parser that accumulates the digits
 * as a negative number so that -128 fits. valueOf(byte) keeps a lazily filled cache of shared
 * instances, while the String-based factories and decode always allocate.
 */
package java.lang;

public final class Byte extends Number implements Comparable<Byte> {
    public static final Class<Byte> TYPE = getType();
    public static final byte MAX_VALUE = (byte) 0x7F;
    public static final byte MIN_VALUE = (byte) 0x80;
    public static final int SIZE = 8;

    public final byte value;

    /**
     * Slot b + 128 holds the instance for value b, so indexes 0..255 cover -128..127.
     */
    private static final Byte[] valuesOf = new Byte[256];

    public Byte(byte value) {
        this.value = value;
    }

    public Byte(String s) throws NumberFormatException {
        value = parseByte(s, 10, true);
    }

    public byte byteValue() {
        return value;
    }

    public int compareTo(Byte b) {
        // The difference of two bytes lies in -255..255, so the subtraction cannot overflow.
        return value - b.value;
    }

    public static Byte decode(String s) throws NumberFormatException {
        byte value;
        // "0x" is tested before the octal "0" rule, and a lone "0" falls through to decimal. These
        // prefix branches parse unsigned, so a minus sign is accepted only in the decimal form.
        // For example, "010" gives 8, and "0x" with nothing after it throws.
        if (s.startsWith("#")) {
            value = parseByte(s.substring(1), 16, false);
        } else if (s.startsWith("0x")) {
            value = parseByte(s.substring(2), 16, false);
        } else if (s.startsWith("0") && 1 < s.length()) {
            value = parseByte(s.substring(1), 8, false);
        } else {
            value = parseByte(s, 10, true);
        }
        return new Byte(value);
    }

    public double doubleValue() {
        return value;
    }

    public boolean equals(Object object) {
        return object instanceof Byte && value == ((Byte) object).value;
    }

    public float floatValue() {
        return value;
    }

    public int hashCode() {
        return value;
    }

    public int intValue() {
        return value;
    }

    public long longValue() {
        return value;
    }

    /* Parsing methods */

    public static byte parseByte(String s) throws NumberFormatException {
        return parseByte(s, 10, true);
    }

    public static byte parseByte(String s, int radix) throws NumberFormatException {
        return parseByte(s, radix, true);
    }

    private static byte parseByte(final String s, int radix, boolean signed) {
        if (s == null || s.length() == 0) {
            throw new NumberFormatException(s);
        }
        boolean negative = false;
        int result = 0;
        int limit = 0;
        boolean validDigits = false;
        int pos = 0;
        // Digits are summed as a negative number against a limit of -127 for positive input, or
        // -128 after a leading minus, because -128 has no positive counterpart in a byte.
        if (!signed) {
            limit = -MAX_VALUE;
        } else if (0 < s.length() && s.charAt(0) != '-') {
            limit = -MAX_VALUE;
        } else {
            limit = MIN_VALUE;
            negative = true;
            pos++;
        }
        while (pos < s.length()) {
            int digit = Character.digit(s.charAt(pos), radix);
            // A digit is accepted only if result * radix - digit stays at or above the limit. For
            // "128", after -12 the digit 8 tests -12 >= (-127 + 8) / 10 = -11, which fails and
            // stops the loop; the leftover character then makes the parse throw.
            boolean rangeCheck = 0 <= digit && result >= (limit + digit) / radix;
            if (rangeCheck) {
                result *= radix;
                result -= digit;
                pos++;
                validDigits = true;
            } else {
                break;
            }
        }
        boolean fullLength = pos >= s.length();
        // A lone "-", or digits followed by any non-digit, throws here.
        if (!validDigits || !fullLength) {
            throw new NumberFormatException(s);
        }
        result = negative ? result : -result;
        return (byte) result;
    }

    public short shortValue() {
        return value;
    }

    public String toString() {
        return String.valueOf(value);
    }

    public static String toString(byte b) {
        return String.valueOf(b);
    }

    public static Byte valueOf(byte b) {
        synchronized (valuesOf) {
            if (valuesOf[b + 128] == null) {
                valuesOf[b + 128] = new Byte(b);
            }
            return valuesOf[b + 128];
        }
    }

    public static Byte valueOf(String s) throws NumberFormatException {
        return valueOf(s, 10);
    }

    public static Byte valueOf(String s, int radix) throws NumberFormatException {
        return new Byte(parseByte(s, radix, true));
    }

    private static Class<Byte> getType() {
        return (TYPE);
    }

    private static final long serialVersionUID = -7183698231559129828L;
}
