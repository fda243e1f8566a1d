/*
 * Wraps a 64-bit long in an immutable object and supplies static conversions between long and
 * text, plus bit-manipulation helpers that mirror the int versions at double width. All string
 * parsing (parseLong, valueOf(String), the String constructor and decode) ends in the private
 * parseLong. decode first picks a radix from a '#', '0x' or '0' prefix, and getLong runs a system
 * property through decode. The private toString serves the signed forms and the unsigned binary,
 * octal and hex forms. valueOf(long) shares instances for -128 to 127 through a lazily filled,
 * locked array.
 */
package java.lang;

public final class Long extends Number
    implements Comparable<Long>
{
// Constants.

    private static final long serialVersionUID = 4290774380558885855L;

    // The minimum value.
    public static final long MIN_VALUE = 0x8000000000000000L;

    // The maximum value.
    public static final long MAX_VALUE = 0x7fffffffffffffffL;

    // The Class object for long.
    public static final Class<Long> TYPE = getType();

    // Lower limit (inclusive) to the pre-created object range.
    private static final byte minCache = -128;

    // Upper limit (exclusive) to the pre-created object range.
    private static final int maxCache = 128;

    // The number of bits in a long.
    public static final int SIZE = 64;
// Instance variables.

    // The long that this object wraps.
    public final long value;

// Constructors.

    public Long(long value)
    {
        this.value = value;
    }

    public Long(String s) throws NumberFormatException
    {
        // Decimal with an optional leading '-'; text outside the long range throws
        // NumberFormatException.
        value = parseLong(s, 10, true);
    }

// Instance methods.

    public byte byteValue()
    {
        return (byte) value;
    }

    public int compareTo(Long i)
    {
        // Comparing instead of subtracting matters even more here: a long difference such as
        // MAX_VALUE - (-1) overflows, and an int cast of a difference would lose the high bits.
        return (value > i.value) ? 1 : (value < i.value) ? -1 : 0;
    }

    /**
     * A leading '-' is stripped, then '#' or "0x" selects hex and a '0' followed by another
     * character selects octal. Anything else is parsed whole as decimal. Only a lowercase 'x'
     * counts, and a lone "0" takes the decimal branch.
     */
    public static Long decode(String s) throws NumberFormatException
    {
        boolean negative = s.startsWith("-");
        int len = s.length();
        int i = 0;
        boolean isNegative = false;
        long value = 0;
        if (negative)
            i++;
        try
            {
                if (len > i && s.charAt(i) == '#')
                    {
                        // A '-' after a prefix, as in "0x-5", is flagged so that the
                        // wrong-position message is thrown.
                        if (len > i+1 && s.charAt(i+1) == '-')
                            isNegative = true;
                        else 
                            value = parseLong(s.substring(i+1), 16, false);
                    }
                else if (len > i+1 && s.charAt(i) == '0')
                    {
                        char ch = s.charAt(i+1);
                        if (ch == 'x')
                            {
                                if (len > i+2 && s.charAt(i+2) == '-')
                                    isNegative = true;
                                else
                                    value = parseLong(s.substring(i+2), 16, false);
                            }
                        else if (ch == '-')
                            isNegative = true;
                        else
                            value = parseLong(s.substring(i+1), 8, false);
                    }
                else
                    {
                        // Decimal parsing already consumed the sign, so the final negation must be
                        // switched off.
                        negative = false;
                        value = parseLong(s, 10, true);
                    }
                if (isNegative) 
                    throw new NumberFormatException("Negative sign in wrong "
                                                    + "position");
            }
        catch (StringIndexOutOfBoundsException e)
            {
                // An index error during parsing gives null, which getLong turns into its default.
                return null;
            }
       // The magnitude parsed under a prefix gets its sign here: "-#ff" gives -255.
       return new Long(negative ? -value : value);
    }

    public double doubleValue()
    {
        return (double) value;
    }

    public boolean equals(Object obj)
    {
        return (obj instanceof Long && value == ((Long) obj).value)
            ? true : false;
    }

    public float floatValue()
    {
        return (float) value;
    }

    public static Long getLong(String property)
    {
        return getLong(property, null);
    }

    public static Long getLong(String property, long default_value)
    {
        // A null default makes a missing or bad property visible, so default_value is boxed only
        // when needed.
        Long result = getLong(property, null);
        return result == null ? new Long(default_value) : result;
    }

    public static Long getLong(String property, Long default_value)
    {
        property = System.getProperty(property);
        if (property == null)
            return default_value;
        
        try
            {
                // The property text follows decode's prefix rules, so "0x10" reads as 16.
                Long result = Long.decode(property);
                return result == null ? default_value : result;
            }
        catch (NumberFormatException e)
            {
                // Malformed text yields the default instead of an exception.
                return default_value;
            }
    }

    public int hashCode()
    {
        // Folds the high 32 bits onto the low 32 by XOR before truncating, so both halves affect
        // the hash. For example, 1L << 32 hashes to 1, and -1 hashes to 0 because the signed shift
        // copies the all-ones pattern.
        return (int) (value ^ (value >> 32));
    }

    public int intValue()
    {
        // Keeps only the low 32 bits, so 1L << 32 becomes 0.
        return (int) value;
    }

    public long longValue()
    {
        return value;
    }

    public static long parseLong(String s) throws NumberFormatException
    {
        return parseLong(s, 10, true);
    }

    public static long parseLong(String s, int radix)
        throws NumberFormatException
    {
        return parseLong(s, radix, true);
    }

    /**
     * Builds the value negatively so that MIN_VALUE fits and applies the sign at the end. In
     * prefixed mode (default_radix false) no sign is read, and the digits are a magnitude.
     */
    private static long parseLong(String s, int radix, boolean default_radix)
    {
        long limit = MIN_VALUE;
        boolean negative = false;
        int start = 0;
        long val = 0;
        boolean seen_one = false;

        if (s != null)
            {
                // With no sign allowed, the only value the loop can reach that stays negative
                // after negation, 2^63, is rejected after the loop.
                if (! default_radix)
                    limit = MIN_VALUE;
                else if (s.length() != 0 && s.charAt(0) == '-')
                    {
                        limit = MIN_VALUE;
                        negative = true;
                        start++;
                    }
                else
                    limit = -MAX_VALUE;
                // Without a '-', limit -MAX_VALUE keeps the later negation within range.
                // Character.digit returns -1 for a non-digit or a bad radix, which ends the scan.
                while (start < s.length())
                    {
                        int c = Character.digit(s.charAt(start), radix);
                        // Stops before val * radix - c would pass limit. In radix 10 without a
                        // sign, val = -922337203685477580 accepts c = 7, because (limit + 7) / 10
                        // equals val, and the step ends at -MAX_VALUE. c = 8 gives the bound
                        // -922337203685477579, so the loop breaks and the leftover character makes
                        // the check below throw.
                        if (c < 0 || val < (limit + c) / radix)
                            break;
                        seen_one = true;
                        val *= radix;
                        val -= c;
                        start++;
                    }
            }
        // Throws on null, on empty input or a lone "-", on unparsed trailing characters, and on an
        // unsigned result of exactly 2^63, where -val stays negative.
        if (s == null || ! seen_one || start < s.length()
         || (! default_radix && -val < 0))
            throw NumberFormatException.forInputString(s, radix);
        // val is above MIN_VALUE whenever it is negated here, so the result cannot overflow.
        return negative ? val : -val;
    }

    public short shortValue()
    {
        return (short) value;
    }

    public static String toBinaryString(long i)
    {
        // The sign bit counts as a digit, so -1 prints as 64 ones.
        return toString(i, 2, false);
    }

    public static String toHexString(long i)
    {
        // -1 prints as sixteen lowercase 'f's.
        return toString(i, 16, false);
    }

    public static String toOctalString(long i)
    {
        return toString(i, 8, false);
    }

    public String toString()
    {
        return toString(value, 10, true);
    }

    public static String toString(long i)
    {
        return toString(i, 10, true);
    }

    public static String toString(long i, int radix)
    {
        return toString(i, radix, true);
    }

    /**
     * Writes digits from the end of a byte buffer toward the front. Signed mode uses non-positive
     * arithmetic so MIN_VALUE works, and unsigned mode depends on radix being 2, 8 or 16 for its
     * sign-bit adjustment.
     */
    private static String toString(long i, int radix, boolean default_radix)
    {
        // An invalid radix falls back to 10 rather than failing.
        if (radix < 2 || radix > 36)
            radix = 10;
        // 20 bytes fit 19 decimal digits and '-'; 65 bytes fit 64 binary digits and '-', and radix
        // 8 and 9 also get 65.
        int size = radix >= 10 ? 20 : 65;
        byte[] buffer = new byte[size];
        boolean isNeg = i < 0;
        long div;
        int rem;

        if (default_radix)
            {
                // Only positive values are negated, since -MIN_VALUE would overflow.
                if (! isNeg)
                    i = -i;
                // For MIN_VALUE in radix 10, div = 922337203685477580 and rem = -(MIN_VALUE +
                // 9223372036854775800) = 8. The cast to int is safe because the remainder is below
                // the radix.
                div = i / -radix;
                rem = -(int) (i + div * radix);
            }
        else
            {
                // 2^63 divides evenly by 2, 8 and 16, so the cleared sign bit adds exactly 2^63 /
                // radix to the quotient and nothing to the remainder. For -1 in hex, div
                // 0x7ffffffffffffff with rem 15 becomes 0xfffffffffffffff after the OR, giving
                // sixteen 'f's.
                i &= MAX_VALUE;
                div = i / radix;
                rem = (int) (i - div * radix);
                // Put the cleared sign bit back into the quotient.
                if (isNeg)
                    div |= radix == 2 ? (1L<<62)
                          : radix == 8 ? (1L<<60)
                          : (1L<<59);
                // The unsigned forms have no '-'.
                isNeg = false;
            }

        {
            // Writing the lowest digit unconditionally makes 0 print as "0"; the loop adds the
            // higher digits of div.
            buffer[--size] = (byte) Character.forDigit(rem, radix);
            for (long j = div; 0 < j; j /= (long) radix)
                {
                    rem = (int) (j % radix);
                    buffer[--size] = (byte) Character.forDigit(rem, radix);
                }
        }
        if (isNeg)
            buffer[--size] = '-';

        // Only the filled tail of the buffer, from size onward, becomes the string.
        return new String(buffer, size, buffer.length - size, true);
    }

    /**
     * A value in -128..127 uses slot v + 128, filled on first request under the array's lock and
     * then reused by every later call; other values always get a new Long.
     */
    public static Long valueOf(long v)
    {
        if (v >= minCache && v < maxCache)
            {
                synchronized (valuesOf)
                    {
                        // The cast comes before the subtraction and is exact, because v was
                        // range-checked above.
                        if (valuesOf[(int) v - minCache] == null)
                            valuesOf[(int) v - minCache] = new Long (v);
                        return valuesOf[(int) v - minCache];
                    }
            }
        return new Long(v);
    }

    public static Long valueOf(String s) throws NumberFormatException
    {
        return valueOf(s, 10);
    }

    private static Class<Long> getType()
    {
        return TYPE;
    }

    public static Long valueOf(String s, int radix)
        throws NumberFormatException
    {
        // Always a new object, bypassing the valueOf(long) cache.
        return new Long(parseLong(s, radix, true));
    }

    /**
     * Swaps the 32-bit halves, then 16-bit fields, bytes, nibbles, bit pairs and single bits, so
     * bit k lands at bit 63 - k. For example, 1L becomes MIN_VALUE.
     */
    public static long reverse(long x)
    {
        x = (x << 32) | x>>> 32;
        x = ((x & 0xFFFF0000FFFF0000L) >>> 16) | ((x & 0x0000FFFF0000FFFFL) << 16);
        x = ((x & 0xFF00FF00FF00FF00L) >>> 8) | ((x & 0x00FF00FF00FF00FFL) << 8);
        x = ((x & 0xF0F0F0F0F0F0F0F0L) >>> 4) | ((x & 0x0F0F0F0F0F0F0F0FL) << 4);
        x = ((x & 0xCCCCCCCCCCCCCCCCL) >>> 2) | ((x & 0x3333333333333333L) << 2);
        x = ((x & 0xAAAAAAAAAAAAAAAAL) >>> 1) | ((x & 0x5555555555555555L) << 1);
        return x;
    }

    /**
     * Unsigned shifts smear the highest set bit downward, so 0x50 becomes 0x7F and subtracting
     * 0x3F leaves 0x40. A negative input smears to -1 and yields MIN_VALUE.
     */
    public static long highestOneBit(long i)
    {
        i = i | (i >>> 1);
        i = i | (i >>> 2);
        i = i | (i >>> 4);
        i = i | (i >>> 8);
        i = i | (i >>> 16);
        i = i | (i >>> 32);      
        return i - (i >>> 1);
    }

    /**
     * The smear sets every bit from the lowest one up, which equals minus that bit, and negation
     * isolates it. For 80 (binary 1010000) the smear is -16 and the result is 16.
     */
    public static long lowestOneBit(long i)
    {
        i = i | (i << 1);
        i = i | (i << 2);
        i = i | (i << 4);
        i = i | (i << 8);
        i = i | (i << 16);
        i = i | (i << 32);
        return -i;   
    }

    /**
     * Halving search over empty top parts; for 1 the count goes 32, 48, 56, 60, 62, 63. The zero
     * check is needed because the search alone would return 63.
     */
    public static int numberOfLeadingZeros(long i)
    {
        if (i == 0)
            return 64;
        int n = 0;
        if ((i & 0xFFFFFFFF00000000L) == 0)
            {
                n += 32;
                i <<= 32;
            }
        if ((i & 0xFFFF000000000000L) == 0)
            {
                n += 16;
                i <<= 16;
            }
        if ((i & 0xFF00000000000000L) == 0)
            {
                n += 8;
                i <<= 8;
            }
        if ((i & 0xF000000000000000L) == 0)
            {
                n += 4;
                i <<= 4;
            }
        if ((i & 0xC000000000000000L) == 0)
            {
                n += 2;
                i <<= 2;
            }
        if ((i & 0x8000000000000000L) == 0)
            {
                n += 1;
            }
        return n;
    }
       

    /**
     * Strips empty low parts by halving: for 1L << 40, the 32-bit test adds 32 and leaves 256,
     * then the 8-bit test adds 8 and leaves 1, giving 40. Zero is answered first because the
     * search alone would return 63.
     */
    public static int numberOfTrailingZeros(long i)
    {
        if (i == 0) return (64);
        int n = 0;
        if ((i & 0x00000000FFFFFFFFL) == 0)
            {
                n += 32;
                i >>>= 32;
            }
        if ((i & 0x000000000000FFFFL) == 0)
            {
                n += 16;
                i >>>= 16;
            }
        if ((i & 0x00000000000000FFL) == 0)
            {
                n += 8;
                i >>>= 8;
            }
        if ((i & 0x000000000000000FL) == 0)
            {
                n += 4;
                i >>>= 4;
            }
        if ((i & 0x0000000000000003L) == 0)
            {
                n += 2;
                i >>>= 2;
            }
        if ((i & 0x0000000000000001L) == 0)
            {
                n += 1;
            }
        return n;
    }

    public static long rotateLeft(long i, int distance)
    {
        // Long shifts use the low six bits of the distance, so -distance acts as 64 - distance.
        // For example, rotateLeft(MIN_VALUE, 1) is 1.
        return (i << distance | i >>>-distance);
    }

    public static long rotateRight(long i, int distance)
    {
        return (i >>>distance | i << -distance);
    }

    public static int signum(long i)
    { 
        if (i == 0)
            return 0;
        else if (i < 0)
            return -1;
        return 1;
    }

    public static long reverseBytes(long i)
    {
        // Moves each byte to its mirrored position, turning 0x0102030405060708L into
        // 0x0807060504030201L. The small int masks are positive, so widening them to long adds no
        // high bits, and the unsigned right shifts keep sign bits out.
        return (i << 56) 
            | ((i & (0xFF00)) << 40) 
            | ((i & (0xFF0000)) << 24)
            | ((i & (0xFFL << 24)) << 8)
            | ((i & (0xFFL << 32)) >>> 8)
            | ((i & (0xFFL << 40)) >>> 24)
            | ((i & (0xFFL << 48)) >>> 40)
            | ((i & (0xFFL << 56)) >>> 56);
    }

    /**
     * The same parallel count as the int version, with one more doubling step for the 32-bit
     * halves.
     */
    public static int bitCount(long i)
    {
        i = i - ((i >> 1) & (0x5555555555555555L));
        i = ((i >> 2) & (0x3333333333333333L)) + (i & (0x3333333333333333L));
        i = (i >> (1 << 2)) + i;
        i = i & (0x0F0F0F0F0F0F0F0FL);
        i = (i >> (1 << 3)) + i;
        i = i & (0x00FF00FF00FF00FFL);
        i = (i >> (1 << 4)) + i;
        i = i & (0x0000FFFF0000FFFFL);
        i = (i >> (1 << 5)) + i;
        i = i & (0x00000000FFFFFFFFL);
        // The count is at most 64, so narrowing to int loses nothing.
        return (int)i;
    }
 
    // Cache a number of Long objects, in case they're needed.
    private static final Long[] valuesOf =
        new Long[maxCache - minCache];
}
