/*
 * Wraps a 32-bit int in an immutable object and supplies static conversions between int and text,
 * plus bit-manipulation helpers. All string parsing (parseInt, valueOf(String), the String
 * constructor and decode) ends in the private parseInt. decode first picks a radix from a '#',
 * '0x' or '0' prefix, and the getInteger methods run a system property through decode. All text
 * output goes through the private toString, shared by the signed forms and the unsigned binary,
 * octal and hex forms. valueOf(int) hands out shared instances for -128 to 127 from a lazily
 * filled array guarded by a lock on that array.
 */
package java.lang;

public final class Integer extends Number
    implements Comparable<Integer>
{
// Constants.

    private static final long serialVersionUID = 1360826667806852920L;

    // The minimum value.
    public static final int MIN_VALUE = 0x80000000;

    // The maximum value.
    public static final int MAX_VALUE = 0x7fffffff;

    // The Class object for int.
    public static final Class<Integer> TYPE = getType();

    // Lower limit (inclusive) to the pre-created object range.
    private static final byte minCache = -128;

    // Upper limit (exclusive) to the pre-created object range.
    private static final int maxCache = 128;

    // The number of bits in an Integer.
    public static final int SIZE = 32;

// Instance variables.

    // The integer that this object wraps.
    public final int value;

// Constructors.

    public Integer(int value)
    {
        this.value = value;
    }

    public Integer(String s) throws NumberFormatException
    {
        // Decimal with an optional leading '-'; a '+' is not a digit, so "+5" is rejected.
        value = parseInt(s, 10, true);
    }

// Instance methods.

    public byte byteValue()
    {
        return (byte) value;
    }

    /**
     * Compares with two tests instead of subtracting, since value - i.value overflows for pairs
     * such as MIN_VALUE and 1. A null argument throws NullPointerException at the field access.
     */
    public int compareTo(Integer i)
    {
        return (value > i.value) ? 1 : (value < i.value) ? -1 : 0;
    }

    /**
     * The sign is stripped first, and the prefix after it chooses the radix: '#' or "0x" means
     * hex, '0' followed by any other character means octal, and anything else goes whole to
     * decimal parsing. Only a lowercase 'x' is recognized, and a lone "0" has no second character,
     * so it takes the decimal branch.
     */
    public static Integer decode(String s) throws NumberFormatException
    {
        boolean negative = s.startsWith("-");
        int len = s.length();
        int i = 0;
        boolean isNegative = false;
        int value = 0;
        if (negative)
            i++;
        try
            {
                if (len > i && s.charAt(i) == '#')
                    {
                        // A '-' right after the prefix, as in "#-1", is flagged so that the
                        // specific wrong-position message is raised below.
                        if (len > i+1 && s.charAt(i+1) == '-')
                            isNegative = true;
                        else
                            value = parseInt(s.substring(i+1), 16, false);
                    }
                else if (len > i+1 && s.charAt(i) == '0')
                    {
                        char ch = s.charAt(i+1);
                        if (ch == 'x')
                            {
                                if (len > i+2 && s.charAt(i+2) == '-')
                                    isNegative = true;
                                else 
                                    value = parseInt(s.substring(i+2), 16, false);
                            }
                        else if (ch == '-')
                            isNegative = true;
                        else
                            value = parseInt(s.substring(i+1), 8, false);
                    }
                else
                    {
                        // The decimal path parses the whole string including its sign, so the sign
                        // must not be applied a second time at the end.
                        negative = false;
                        value = parseInt(s, 10, true);
                    }
                if (isNegative)
                    throw new NumberFormatException("Negative sign in wrong "
                                                     + "position");
            }
        catch (StringIndexOutOfBoundsException e)
            {
                // A StringIndexOutOfBoundsException during the parse yields null instead of an
                // exception; getInteger treats that null like a missing value.
                return null;
            }
        // Prefixed forms were parsed as unsigned magnitudes, so the sign is applied here: "-0x10"
        // parses "10" in base 16 to 16 and returns -16.
        return new Integer(negative ? -value : value);
    }

    public double doubleValue()
    {
        return (double) value;
    }

    public boolean equals(Object obj)
    {
        // instanceof is false for null, so equals(null) returns false.
        return (obj instanceof Integer && value == ((Integer) obj).value)
            ? true : false;
    }

    public float floatValue()
    {
        return (float) value;
    }

    public static Integer getInteger(String property)
    {
        return getInteger(property, null);
    }

    public static Integer getInteger(String property, int default_value)
    {
        // Looks up with a null default, so that an absent or unreadable property can be detected
        // and replaced by a newly boxed default_value.
        Integer result = getInteger(property, null);
        return result == null ? new Integer(default_value) : result;
    }

    public static Integer getInteger(String property, Integer default_value)
    {
        if (property == null)
            return default_value;
        property = System.getProperty(property);
        if (property == null)
            return default_value;

        try
            {
                // decode gives the property its prefix rules, so "0x1F" and "#1F" read as 31 and
                // "017" as 15.
                Integer result = Integer.decode(property);
                return result == null ? default_value : result;
            }
        catch (NumberFormatException e)
            {
                return default_value;
            }
    }

    public int hashCode()
    {
        return value;
    }

    public int intValue()
    {
        return value;
    }

    public long longValue()
    {
        return (long) value;
    }

    public static int parseInt(String s) throws NumberFormatException
    {
        return parseInt(s, 10, true);
    }

    public static int parseInt(String s, int radix)
        throws NumberFormatException
    {
        return parseInt(s, radix, true);
    }

    /**
     * Accumulates the number as a negative value, so that MIN_VALUE, whose magnitude exceeds
     * MAX_VALUE, can be built without overflow; the sign is applied on return. With default_radix
     * false (decode's prefixed forms) no sign is accepted, and the text is taken as a magnitude.
     */
    private static int parseInt(String s, int radix, boolean default_radix)
    {
        int limit = MIN_VALUE;
        boolean negative = false;
        int start = 0;
        int val = 0;
        boolean seen_one = false;

        if (s != null)
            {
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
                // Without a sign the result is negated at the end, so the limit of -MAX_VALUE
                // keeps it within MAX_VALUE. Character.digit returns -1 for a non-digit or for a
                // radix outside 2..36, which ends the loop.
                while (start < s.length())
                    {
                        int c = Character.digit(s.charAt(start), radix);
                        // Breaks before val * radix - c would pass limit; integer division
                        // truncates toward zero. With radix 10 and limit -2147483647, val is
                        // -214748364 near the end. For c = 7 the bound (limit + 7) / 10 is
                        // -214748364, so the step reaches -2147483647. For c = 8 the bound is
                        // -214748363 and the loop stops. A break leaves start short of the end,
                        // which throws below.
                        if (c < 0 || val < (limit + c) / radix)
                            break;
                        seen_one = true;
                        val *= radix;
                        val -= c;
                        start++;
                    }
            }
        // Throws on null, on no digits (an empty string or a lone "-"), on a stray or overflowing
        // character, and on unsigned input equal to 2^31: -val is negative only when val is
        // MIN_VALUE.
        if (s == null || ! seen_one || start < s.length()
         || (! default_radix && -val < 0))
            throw NumberFormatException.forInputString(s, radix);
        // Negating for the positive case cannot overflow, because the limit or the check above
        // kept val above MIN_VALUE.
        return negative ? val : -val;
    }

    public short shortValue()
    {
        return (short) value;
    }

    public static String toBinaryString(int i)
    {
        // Unsigned form, where the sign bit counts as a digit, so -1 yields 32 ones.
        return toString(i, 2, false);
    }

    public static String toHexString(int i)
    {
        // -1 yields "ffffffff"; Character.forDigit produces lowercase letters.
        return toString(i, 16, false);
    }

    public static String toOctalString(int i)
    {
        return toString(i, 8, false);
    }

    public String toString()
    {
        return toString(value, 10, true);
    }

    public static String toString(int i)
    {
        return toString(i, 10, true);
    }

    public static String toString(int i, int radix)
    {
        return toString(i, radix, true);
    }

    /**
     * Fills a byte buffer from its end backwards. Signed mode works on a non-positive value, so
     * MIN_VALUE needs no special case. Unsigned mode relies on radix being 2, 8 or 16, the values
     * its public callers pass, because only those have a sign-bit adjustment below.
     */
    private static String toString(int i, int radix, boolean default_radix)
    {
        // An out-of-range radix quietly becomes 10 instead of throwing.
        if (radix < 2 || radix > 36)
            radix = 10;
        // 33 bytes hold 32 binary digits plus '-'; 12 bytes hold 11 octal digits, or 10 decimal
        // digits plus '-'.
        int size = radix < 8 ? 33 : 12;
        byte[] buffer = new byte[size];
        boolean isNeg = i < 0;
        int div, rem;

        if (default_radix)
            {
                // Negating a positive value is always safe, whereas negating MIN_VALUE would
                // overflow, so both signs share non-positive arithmetic.
                if (! isNeg)
                    i = -i;
                // Dividing by -radix gives a non-negative quotient. For i = -123 and radix 10, div
                // = 12 and rem = -(-123 + 120) = 3; for MIN_VALUE, div = 214748364 and rem = 8.
                div = i / -radix;
                rem = -(i + div * radix);
            }
        else
            {
                // Because 2^31 is a multiple of the radix, the cleared bit changes only the
                // quotient, by 2^31 / radix, which the OR restores. For -1 in hex, 0x7fffffff
                // gives div 0x7ffffff and rem 15; div then becomes 0xfffffff, so eight 'f's are
                // printed.
                i &= MAX_VALUE;
                div = i / radix;
                rem = i - div * radix;
                // Put the cleared sign bit back into the quotient.
                if (isNeg)
                    div |= radix == 2 ? (1<<30)
                          : radix == 8 ? (1<<28)
                          : (1<<27);
                // The unsigned forms never print a '-'.
                isNeg = false;
            }

        {
            // The lowest digit is written even when it is zero, so 0 prints as "0"; the loop then
            // adds the quotient's digits from low to high.
            buffer[--size] = (byte) Character.forDigit(rem, radix);
            for (int j = div; j > 0; j /= radix)
                {
                    rem = j % radix;
                    buffer[--size] = (byte) Character.forDigit(rem, radix);
                }
        }
        if (isNeg)
            buffer[--size] = '-';

        // size now marks the first filled byte, and only the tail from there forms the string.
        return new String(buffer, size, buffer.length - size, true);
    }

    /**
     * A value in -128..127 maps to slot v + 128 of valuesOf, which is created on first request and
     * returned by every later call. The lock on the array keeps two concurrent first calls from
     * creating two instances. Any other value gets a new object on each call.
     */
    public static Integer valueOf(int v)
    {
        if (v >= minCache && v < maxCache)
            {
                synchronized (valuesOf)
                    {
                        if (valuesOf[v - minCache] == null)
                            valuesOf[v - minCache] = new Integer (v);
                        return valuesOf[v - minCache];
                    }
            }
        return new Integer(v);
    }

    public static Integer valueOf(String s) throws NumberFormatException
    {
        return valueOf(s, 10);
    }

    private static Class<Integer> getType()
    {
        return TYPE;
    }

    public static Integer valueOf(String s, int radix)
        throws NumberFormatException
    {
        // Always returns a new object; the cache used by valueOf(int) is not consulted.
        return new Integer(parseInt(s, radix, true));
    }

    /**
     * Swaps ever smaller fields: the 16-bit halves, then the bytes within each half, then nibbles,
     * bit pairs and single bits, so bit k ends at bit 31 - k. For example, 1 becomes 0x80000000.
     */
    public static int reverse(int x)
    {
        x = (x << 16) | (x >>> (1 << 4));
        x = ((x & (0xFF00FF00)) >>> 8) | ((x & (0x00FF00FF)) << 8);
        x = ((x & (0xF0F0F0F0)) >>> 4) | ((x & (0x0F0F0F0F)) << 4);
        x = ((x & (0xCCCCCCCC)) >>> 2) | ((x & (0x33333333)) << 2);
        x = ((x & (0xAAAAAAAA)) >>> 1) | ((x & (0x55555555)) << 1);
        return x;
    }

    /**
     * ORing shifted copies sets every bit below the highest one, so 0x50 becomes 0x7F. Subtracting
     * that value shifted right by one leaves only the top bit: 0x7F - 0x3F = 0x40. The signed
     * shift turns a negative input into -1, which gives 0x80000000, and 0 gives 0.
     */
    public static int highestOneBit(int i)
    {
        i = i | (i >> 1);
        i = i | (i >> 2);
        i = i | (i >> 4);
        i = i | (i >> 8);
        i = i | (i >> 16);
        return i - (i >>> 1);              
    }

    /**
     * Left shifts set every bit from the lowest one upward, which in two's complement is the
     * negative of that lowest bit; negating recovers it. For 12 (binary 1100) the smear gives -4
     * and the result is 4, and 0 stays 0.
     */
    public static int lowestOneBit(int i)
    {
        i = i | (i << 1);
        i = i | (i << 2);
        i = i | (i << 4);
        i = i | (i << 8);
        i = i | (i << 16);
        return -i;      
    }

    /**
     * Binary search: each test checks whether the top part of the remaining window is empty,
     * counts it and shifts it out. For 1 the count runs 16, 24, 28, 30 and then 31.
     */
    public static int numberOfLeadingZeros(int i)
    {
        // Needed because the search assumes some bit is set; without it, 0 would be reported as
        // 31.
        if (i == 0)
            return 32;
        int n = 0;
        if ((i & 0xFFFF0000) == 0)
            {
                n += 16;
                i <<= 16;
            }
        if ((i & 0xFF000000) == 0)
            {
                n += 8;
                i <<= 8;
            }
        if ((i & 0xF0000000) == 0)
            {
                n += 4;
                i <<= 4;
            }
        if ((i & 0xC0000000) == 0)
            {
                n += 2;
                i <<= 2;
            }
        if ((i & 0x80000000) == 0)
            {
                n += 1;
            }
        return n;
    }
  

    /**
     * Mirrors numberOfLeadingZeros at the low end, shifting empty low parts out to the right. For
     * 8 the 16-, 8- and 4-bit tests find a set bit, the 2-bit test adds 2 and shifts to 2, and the
     * last test adds 1, giving 3.
     */
    public static int numberOfTrailingZeros(int i)
    {
        if (i == 0)
            return 32;
        int n = 0;
        if ((i & 0x0000FFFF) == 0)
            {
                n += 16;
                i >>>= 16;
            }
        if ((i & 0x000000FF) == 0)
            {
                n += 8;
                i >>>= 8;
            }         
        if ((i & 0x0000000F) == 0)
            {
                n += 4;
                i >>>= 4;
            }
        if ((i & 0x00000003) == 0)
            {
                n += 2;
                i >>>= 2;
            }
        if ((i & 0x00000001) == 0)
            {
                n += 1;
            }
        return n;
    }

    /**
     * Counts bits in parallel. Each 2-bit field first holds its own count, then each nibble, byte
     * and 16-bit half does, and finally the whole word; masks drop sums that spilled into
     * neighbouring fields. For 0xFF the result is 8.
     */
    public static int bitCount(int i)
    {
        // x - (x >> 1) within a 2-bit field gives its count: 11 becomes 10, 10 becomes 01, and 01
        // stays 01.
        i = i - ((i >> 1) & (0x55555555));
        i = ((i >> 2) & (0x33333333)) + (i & (0x33333333));
        i = (i >> (1 << 2)) + i;
        i = i & (0x0F0F0F0F);
        i = (i >> (1 << 3)) + i;
        i = i & (0x00FF00FF);
        i = (i >> (1 << 4)) + i;
        // The total is at most 32, so the low 16 bits hold it.
        i = i & (0x0000FFFF);
        return i;
    }

    /**
     * Java int shifts use only the low five bits of the distance, so -distance acts as 32 -
     * distance, and any distance, even a negative one, wraps around. For example,
     * rotateLeft(0x80000001, 1) is 3.
     */
    public static int rotateLeft(int i, int distance)
    {
        return (i << distance | i >>>-distance);
    }

    /**
     * Wraps around like rotateLeft with the directions swapped; rotateRight(3, 1) is 0x80000001.
     */
    public static int rotateRight(int i, int distance)
    {
        return (i >>>distance | i << -distance);
    }

    public static int signum(int i)
    {
        if (i == 0)
            return 0;
        else if (i < 0)
            return -1;
        return 1;
    }

    public static int reverseBytes(int i)
    {
        // Each byte is masked and moved to the mirrored position, so 0x11223344 becomes
        // 0x44332211. The top byte moves down with an unsigned shift, so no sign bits spread into
        // the result.
        return (i << 24) | ((i & (0xFF00)) << 8) | ((i & (0xFF0000))>>> 8)
            | ((i & (0xFF << 24)) >>> 24);
    }
     

// Cache a number of Integer objects, in case they're needed.
    private static final Integer[] valuesOf =
        new Integer[maxCache - minCache];
}
