package java.lang;

import COM.velvivia.io.Encoder;
import COM.velvivia.util.VelviViaSystem;
import COM.velvivia.util.StringSet;

import java.io.CharConversionException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Comparator;
import java.util.Formatter;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The String Class represents character strings. All
 * string literals in Java programs, such as  "abc" , are
 * implemented as instances of this class.
 * <p>
 * Strings are constants; their values cannot be changed after they
 * are created. String buffers support mutable strings.
 * Because String objects are immutable they can be shared. For example:
 *
 * <pre><blockquote><tt>
 *     String str = "abc";
 * </tt></blockquote></pre>
 * <p>
 * is equivalent to:
 * <p>
 * <pre><blockquote><tt>
 *     char data[] = {'a', 'b', 'c'};<br>
 *     String str = new String(data);
 * </tt></pre></blockquote><p>
 * <p>
 * Here are some more examples of how strings can be used:
 * <p>
 * <blockquote><pre>
 * System.out.println("abc");
 * String cde = "cde";
 * System.out.println("abc" + cde);
 * String c = "abc".substring(2,3);
 * String d = cde.substring(1, 2);
 * </pre></blockquote>
 * <p>
 * The class <code>String</code> includes methods for examining
 * individual characters of the sequence, for comparing strings, for
 * searching strings, for extracting substrings, and for creating a
 * copy of a string with all characters translated to uppercase or to
 * lowercase.
 * <p>
 * Java <code>String</code> conversions are implemented through the
 * <code>toString</code> method of <code>Object</code>, which is
 * inherited by all classes in Java. For additional information on
 * string concatenation and conversion, see Gosling, Joy, and Steele,
 * <i>The Java Language Specification</i>.
 *
 * @see java.lang.Object#toString()
 * @see java.lang.StringBuffer
 * @see java.lang.StringBuffer#append(boolean)
 * @see java.lang.StringBuffer#append(char)
 * @see java.lang.StringBuffer#append(char[])
 * @see java.lang.StringBuffer#append(char[], int, int)
 * @see java.lang.StringBuffer#append(double)
 * @see java.lang.StringBuffer#append(float)
 * @see java.lang.StringBuffer#append(int)
 * @see java.lang.StringBuffer#append(long)
 * @see java.lang.StringBuffer#append(java.lang.Object)
 * @see java.lang.StringBuffer#append(java.lang.String)
 * @see java.lang.String#String(byte[])
 * @see java.lang.String#String(byte[], int)
 * @see java.lang.String#String(byte[], int, int)
 * @see java.lang.String#String(byte[], int, int, int)
 * @see java.lang.String#String(char[])
 * @see java.lang.String#String(char[], int, int)
 * @see java.lang.String#String(java.lang.String)
 * @see java.lang.String#String(java.lang.StringBuffer)
 * @see java.lang.StringBuffer#toString()
 * @see java.lang.Character#toLowerCase(char)
 * @see java.lang.Character#toUpperCase(char)
 */

public final class String implements Serializable, Comparable<String>, CharSequence {
    /**
     * Holds the characters: a byte[] of 8-bit chars when STRING_TYPE_BIT is clear in count, a
     * char[] of 16-bit chars when it is set. Every read casts buf according to that bit, so buf
     * and the bit must always be set together. Substrings, the copy constructor and the builder
     * constructors share arrays, and none of the methods here write into buf after construction.
     */
    public Object buf;

    /**
     * Index in buf of this string's first character. Substrings and trimmed strings share the
     * parent's buf and differ only in offset and count, so every array access must add offset.
     */
    public int offset;

    /**
     * The top bit is STRING_TYPE_BIT (set means buf is a char[]) and the low 31 bits are the
     * length. Read the length only as count & STRING_LENGTH_MASK. Comparing that masked value with
     * the raw count is the test for an 8-bit string used throughout: an 8-bit string of 5 chars
     * has count 5, a 16-bit one has 0x80000005.
     */
    public int count;
    /**
     * OR'ed into count when buf holds a char[]. As an int it equals Integer.MIN_VALUE, so the raw
     * count of a 16-bit string is negative.
     */
    static final int STRING_TYPE_BIT = 0x80000000;
    /**
     * Strips the type bit, so lengths range from 0 to 0x7fffffff.
     */
    static final int STRING_LENGTH_MASK = 0x7fffffff;

    /** Constant pool strings used to seed the ROM string cache */
    private static String[] _constant_pool_strings;

    /**
     * Orders strings by compareToIgnoreCase. An argument that is not a String makes the cast throw
     * ClassCastException.
     */
    private static class CaseInsensitiveComparator implements Comparator, Serializable {

        private static final long serialVersionUID = 8575799808933029326L;

        CaseInsensitiveComparator() {
        }

        public int compare(Object o1, Object o2) {
            return ((String) o1).compareToIgnoreCase((String) o2);
        }
    }

    public static final Comparator CASE_INSENSITIVE_ORDER = new CaseInsensitiveComparator();

    /**
     * Built during class initialization from _constant_pool_strings, whose length is read here.
     * That array must therefore already be non-null when this class initializes.
     */
    private static StringSet _rom_cache =
            new StringSet(_constant_pool_strings,
                    (_constant_pool_strings.length / 2), 50, 150);

    /**
     * Upper and lower case tables for 8 bit characters.
     */
    private static byte[] to_upper;

    /**
     * Both case tables are indexed by a char value from 0 to 255, so each needs 256 entries. In
     * to_upper, a 0 entry for a non-zero char marks a character whose upper case does not fit in 8
     * bits, and toUpperCase relies on that. toLowerCase stores to_lower entries as they are.
     */
    private static byte[] to_lower;

    private static final long serialVersionUID = -6849794470754667710L;

    /**
     * 192 is 0xC0, the smallest lead byte of a two-byte UTF-8 sequence. Together with the upper
     * bound 0xdf it limits the 8-bit decoder to two-byte sequences.
     */
    private static final int UTF8_1ST_OF_2_MIN = 192;

    /**
     * Initializes a newly created <code>String</code> object so that it represents
     * an empty character sequence.
     */
    public String() {
        // The type bit is clear and offset is 0, so this is an empty 8-bit string.
        buf = new byte[0];
    }

    /**
     * Initializes a newly created <code>String</code> object so that it represents
     * the same sequence of characters as the argument, <code>original</code>.
     *
     * @param original A <code>String</code>.
     */
    public String(String original) {
        // Share the buffer as String are immutable
        this.buf = original.buf;
        // Copies offset and the raw count including the type bit, so the new string reads the
        // shared array the same way original does.
        this.count = original.count;
        this.offset = original.offset;
    }

    /**
     * Allocates a new <code>String</code> so that it represents the
     * sequence of characters currently contained in the character
     * array argument. The contents of the character array are copied;
     * subsequent modification of the character array does not affect the
     * newly created string.
     *
     * @param value The initial value of the string.
     */
    public String(char value[]) {
        count = value.length;
        // construct8bit gives the 8-bit buffer when it can; count carries no type bit at this
        // point. A null result means the chars are kept below as a char[] copy with the type bit
        // set.
        buf = construct8bit(value, 0, value.length);

        if (buf == null) {
            // Copy into a fresh char array so later changes to value do not affect this string
            char[] count_array = new char[value.length];
            VelviViaSystem.arraycopyC(value, 0, count_array, 0, value.length);
            buf = count_array;
            // The bit is set only after buf is a char[], so count and buf stay consistent.
            count |= STRING_TYPE_BIT;
        }
    }

    /**
     * Allocates a new <code>String</code> that contains characters from
     * a subarray of the character array argument. The <code>offset</code>
     * argument specifies the index of the first character of the
     * subarray  and the <code>count</code> argument specifies the length of
     * the subarray. The contents of the subarray are copied; subsequent
     * modification of the character array does not affect the
     * newly created string.
     *
     * @param value  Array that is the source of characters.
     * @param offset The initial offset.
     * @param count  The length.
     * @throws StringIndexOutOfBoundsException If the <code>offset</code> and
     *                                         <code>count</code> arguments index characters outside
     *                                         the bounds of the <code>value</code> array.
     */
    public String(char value[], int offset, int count) {
        // Array errors raised while building the string are rethrown as
        // StringIndexOutOfBoundsException, carrying the number parsed from the original
        // exception's message.
        try {
            this.count = count;

            buf = construct8bit(value, offset, count);

            if (buf == null) {
                char count_array[] = new char[count];

                System.arraycopy(value, offset, count_array, 0, count);
                buf = count_array;
                this.count |= STRING_TYPE_BIT;
            }
        } catch (ArrayIndexOutOfBoundsException x) {
            int value_offset = getIntFromException(x);
            throw new StringIndexOutOfBoundsException(value_offset);
        } catch (NegativeArraySizeException x) {
            int value_count = getIntFromException(x);
            throw new StringIndexOutOfBoundsException(value_count);
        }
    }

    /**
     * Allocates a new <code>String</code> constructed from a subarray
     * of an array of 8-bit integer values.
     * <p>
     * The <code>offset</code> argument is the index of the first byte
     * of the subarray, and the <code>count</code> argument specifies the
     * length of the subarray.
     * <p>
     * Each <code>byte</code> in the subarray is converted to a
     * <code>char</code> by taking the low-order 8 bits of the value in
     * the subarray, and setting the high-order 8 bits of the
     * <code>char</code> to the value <code>hibyte</code>.
     *
     * @param ascii  The bytes to be converted to characters.
     * @param hibyte The top 8 bits of each resulting Unicode
     *               character.
     * @param offset The index of the first byte to use.
     * @param count  The number of bytes to use.
     * @throws StringIndexOutOfBoundsException If <code>offset</code> or
     *                                         <code>count</code> index
     *                                         characters outside the bounds of the
     *                                         <code>ascii</code> array.
     * @deprecated This method does not properly convert bytes into characters.
     */
    @Deprecated
    public String(byte ascii[], int hibyte, int offset, int count) {
        if (count < 0) {
            throw new StringIndexOutOfBoundsException(count);
        }

        if (offset < 0) {
            throw new StringIndexOutOfBoundsException(offset);
        }

        // The second test catches int overflow: offset 10 with count Integer.MAX_VALUE wraps to a
        // negative sum that would pass the first test.
        if ((offset + count > ascii.length) || (offset + count < 0)) {
            throw new StringIndexOutOfBoundsException(offset + count);
        }

        this.count = count;

        // hibyte 0 keeps the bytes as an 8-bit string; any other value needs char storage.
        if (hibyte != 0) {
            // --- Build a char array
            char c[] = new char[count];
            // Each char has hibyte in its high byte and the unsigned byte in its low byte. For
            // example, hibyte 1 and byte 0x41 give 0x0141; the (char) cast drops any bits above
            // 16.
            int hi = hibyte << 8;

            for (int i = 0; i < count; i++) {
                c[i] = (char) (hi | (ascii[offset++] & 0xFF));
            }
            buf = c;
            this.count |= STRING_TYPE_BIT;
        } else {
            byte count_array[] = new byte[count];

            System.arraycopy(ascii, offset, count_array, 0, count);
            buf = count_array;
        }
    }

    /**
     * Allocates a new <code>String</code> containing characters
     * constructed from an array of 8-bit integer values. Each character
     * <i>c</i>in the resulting string is constructed from the
     * corresponding component <i>b</i> in the byte array such that:
     * <blockquote><pre>
     *     <b><i>c</i></b> == (char)(((hibyte &amp; 0xff) &lt;&lt; 8)
     *                         | (<b><i>b</i></b> &amp; 0xff))
     * </pre></blockquote>
     *
     * @param ascii  The bytes to be converted to characters.
     * @param hibyte The top 8 bits of each 16-bit Unicode character.
     * @see java.lang.String#String(byte[], int, int, int)
     * @deprecated This method does not properly convert bytes into
     *             characters.
     */
    @Deprecated
    public String(byte ascii[], int hibyte) {
        this(ascii, hibyte, 0, ascii.length);
    }

    /**
     * Constructs a new <code>String</code> by decoding the specified array of bytes
     * using the platform's default charset. The length of the new <tt>String</tt>
     * is a function of the charset, and hence may not be equal to the length of the
     * byte array.
     * <p>
     * The behavior of this constructor when the given bytes are not valid in the
     * default charset is unspecified. The {@link
     * java.nio.charset.CharsetDecoder} class should be used when more control
     * over the decoding process is required.
     *
     * @param bytes The bytes to be decoded into characters
     */
    public String(byte[] bytes) {
        try {
            Encoder encoder = Encoder.getDefaultEncoder();
            // A null result from ByteToByte sends decoding to ByteToChar, giving a 16-bit string.
            // Otherwise the returned bytes become an 8-bit string.
            byte[] b = encoder.ByteToByte(bytes, 0, bytes.length);
            if (b == null) {
                char[] c = encoder.ByteToChar(bytes);
                this.count = c.length;
                this.buf = c;
                // 0x80000000 is STRING_TYPE_BIT, set after buf holds the char[].
                this.count |= 0x80000000;
            } else {
                this.buf = b;
                this.count = b.length;
            }
        } catch (CharConversionException e) {
            // A CharConversionException is reported as the unchecked IllegalArgumentException.
            throw new IllegalArgumentException("does not fit encoding format");
        }
    }

    /**
     * Construct a new <tt>String</tt> by decoding the specified subarray of
     * bytes using the platform's default charset. The length of the new
     * <tt>String</tt> is a function of the charset, and hence may not be equal
     * to the length of the subarray.
     * <p>
     * The behavior of this constructor when the given bytes are not valid in the
     * default charset is unspecified. The {@link
     * java.nio.charset.CharsetDecoder} class should be used when more control
     * over the decoding process is required.
     *
     * @param bytes  The bytes to be decoded into characters
     * @param offset The index of the first byte to decode
     * @param length The number of bytes to decode
     */
    public String(byte[] bytes, int offset, int length) {
        try {
            Encoder encoder = Encoder.getDefaultEncoder();

            byte[] b = encoder.ByteToByte(bytes, offset, length);
            if (b == null) {
                char[] c = encoder.ByteToChar(bytes, offset, length);
                this.count = c.length;
                this.buf = c;
                this.count |= 0x80000000;
            } else {
                this.count = b.length;
                this.buf = b;
            }
        } catch (CharConversionException e) {
            throw new IllegalArgumentException("does not fit encoding format");
        }
    }

    /**
     * Construct a new <tt>String</tt> by decoding the specified array of bytes
     * using the given charset.  The length of the new <tt>String</tt> is a
     * function of the charset, and hence may not be equal to the length of the
     * byte array.
     * <p>
     * The behavior of this constructor when the given bytes are not valid in
     * the given charset is unspecified.  The {@link
     * java.nio.charset.CharsetDecoder} class should be used when more control
     * over the decoding process is required.
     *
     * @param bytes       The bytes to be decoded into characters
     * @param charsetName The name of a supported {@link java.nio.charset.Charset
     *                    <tt>charset</tt> }
     * @throws UnsupportedEncodingException If the named charset is not supported
     */
    public String(byte[] bytes, String charsetName) throws UnsupportedEncodingException {
        this(bytes, 0, bytes.length, charsetName);
    }

    /**
     * Construct a new <tt>String</tt> by decoding the specified subarray of
     * bytes using the given charset.  The length of the new <tt>String</tt> is
     * a function of the charset, and hence may not be equal to the length of
     * the subarray.
     * <p>
     * The behavior of this constructor when the given bytes are not valid in
     * the given charset is unspecified.  The {@link
     * java.nio.charset.CharsetDecoder} class should be used when more control
     * over the decoding process is required.
     *
     * @param bytes       The bytes to be decoded into characters
     * @param offset      The index of the first byte to decode
     * @param length      The number of bytes to decode
     * @param charsetName The name of a supported {@link java.nio.charset.Charset
     *                    <tt>charset</tt> }
     * @throws UnsupportedEncodingException If the named charset is not supported
     */
    public String(byte[] bytes, int offset, int length, String charsetName) throws UnsupportedEncodingException {
        if (charsetName == null) {
            throw new NullPointerException("charsetName");
        }

        if (length < 0) {
            throw new StringIndexOutOfBoundsException(length);
        }

        if (offset < 0) {
            throw new StringIndexOutOfBoundsException(offset);
        }

        // The second test catches a sum of offset and length that wraps past Integer.MAX_VALUE.
        if ((offset + length > bytes.length) || (offset + length < 0)) {
            throw new StringIndexOutOfBoundsException(offset + length);
        }

        // Notice that this is a private and undocumented support
        // for UTF8 decoding
        if (charsetName.equals("UTF8") || charsetName.equals("UTF-8")
                || charsetName.equals("utf8") || charsetName.equals("utf-8")) {
            // Only these four exact spellings take the built-in decoder; other spellings go
            // through Encoder.getEncoder. A byte[] of length entries is enough because the 8-bit
            // decoder writes at most one byte per input byte.
            this.buf = new byte[length];
            this.count = decodeUTF8(bytes, offset, length, (byte[]) this.buf);
            // -1 means some character did not fit in 8 bits, so decoding restarts from the first
            // byte into a char[]. The char decoder never writes more chars than input bytes, so
            // length chars is enough. buf may therefore be longer than the decoded count.
            if (this.count < 0) {
                this.buf = new char[length];
                this.count = decodeUTF8(bytes, offset, length, (char[]) this.buf);
                this.count |= 0x80000000;
            }
            // Returns here so the Encoder path below does not run.
            return;
        }

        try {
            Encoder encoder = Encoder.getEncoder(charsetName);

            byte[] b = encoder.ByteToByte(bytes, offset, length);
            if (b == null) {
                char[] c = encoder.ByteToChar(bytes, offset, length);
                this.count = c.length;
                this.buf = c;
                this.count |= 0x80000000;
            } else {
                this.count = b.length;
                this.buf = b;
            }
        } catch (CharConversionException e) {
            throw new IllegalArgumentException("does not fit encoding format");
        }
    }


    /**
     * Allocates a new string that contains the sequence of characters
     * currently contained in the string buffer argument. The contents of
     * the string buffer are copied; subsequent modification of the
     * string buffer does not affect the newly created string.
     *
     * @param buffer The string buffer to copy.
     */
    public String(StringBuffer buffer) {
        // As StringBuffer is optimized for immutable string construction (setting shared flag),
        // we do not need to reallocate the buffer.

        this.buf = buffer.value;
        this.count = buffer.count;
        // The buffer's array is taken without copying and offset stays 0, so the characters must
        // start at value[0]. count is copied raw, so the buffer's count must carry the same type
        // bit this class uses. This string stays unchanged only while the buffer does not write
        // into that array after shared is set.
        buffer.shared = true;
    }

    public String(StringBuilder builder) {
      // As StringBuilder is optimized for immutable string construction (setting shared flag),
      // we do not need to reallocate the buffer.

      this.buf = builder.value;
      this.count = builder.count;
      // Same sharing rules as the StringBuffer constructor: no copy, offset 0, raw count with its
      // type bit.
      builder.shared = true;
  }

    public String(final int[] codePoints, final int offset, final int count) {
        // Bounds failures here throw plain IndexOutOfBoundsException, not the String variant.
        if (offset < 0 || count < 0 || offset > codePoints.length || (offset + count) > codePoints.length) {
            throw new IndexOutOfBoundsException();
        }

        // this.count starts as the number of code points and is adjusted in the scan below.
        this.count = count;
        boolean utf16Needed = false;
        int endPos = offset + count;
        for (int i = offset; i < endPos; i++) {
            if (codePoints[i] < 0 || codePoints[i] > Character.MAX_CODE_POINT) {
                throw new IllegalArgumentException();
            } else if (codePoints[i] > 0xffff) {
                utf16Needed = true;
                // Each supplementary code point takes a surrogate pair, so the length grows by one
                // more. For example, {0x41, 0x1F600} gives length 3.
                ++this.count;
            } else if (codePoints[i] > 0xff) {
                // Any code point above 0xff needs char storage, even when it fits in one char.
                utf16Needed = true;
            }
        }

        if (utf16Needed) {
            final char[] utf16 = new char[this.count];
            buf = utf16;
            int pos = 0;
            // The loop bound uses the parameter count, which shadows the field; the field has
            // already grown by the surrogate extras.
            for (int i = offset; i <  offset + count; i++) {
                // toChars writes one or two chars and returns how many, so pos ends equal to
                // this.count.
                pos += Character.toChars(codePoints[i], utf16, pos);
            }
            this.count |= STRING_TYPE_BIT;
        } else {
            final byte[] utf8 = new byte[this.count];
            buf = utf8;
            int pos = 0;
            for (int i = offset; i <  offset + count; i++) {
                // Every code point is at most 0xff here, so the byte cast loses nothing. Values
                // 0x80 to 0xff are read back with & 0xff.
                utf8[pos++] = (byte) codePoints[i];
            }
        }
    }

    /*
     * Private constructor. Creates a new string without copying the
     * contents of the character array.
     */
    String(char value[], int offset, int count, boolean share) {
        // Rejects a negative offset or count and a range running past value.length.
        if ((offset < 0) || (count < 0)

                || (offset + count > value.length)) {
            throw new IndexOutOfBoundsException();
        }
        // value is kept by reference, not copied, so callers must hand over an array that nothing
        // writes to afterwards. The boolean only selects this constructor. The type bit is set
        // because buf is a char[].
        buf = value;
        this.offset = offset;
        this.count = count;
        this.count |= STRING_TYPE_BIT;
    }

    /*
     * Private constructor. Creates a new string without copying the
     * contents of the byte array.
     */
    String(byte value[], int offset, int count, boolean share) {
        if ((offset < 0) || (count < 0)

                || (offset + count > value.length)) {
            throw new IndexOutOfBoundsException();
        }
        // No type bit is set, because a byte[] buf is the 8-bit form. value is kept by reference.
        buf = value;
        this.offset = offset;
        this.count = count;
    }


    String(AbstractStringBuilder value) {
        this.buf = value.value;
        this.count = value.count;
        // Same sharing rules as the StringBuffer constructor: no copy, offset 0, raw count with
        // its type bit.
        value.shared = true;
    }
    /**
     * Returns the length of this string.
     * The length is equal to the number of 16-bit
     * Unicode characters in the string.
     *
     * @return The length of the sequence of characters represented by this
     *         object.
     */
    public int length() {
        // Masks off the type bit, because the raw count of a 16-bit string is negative.
        return this.count & STRING_LENGTH_MASK;
    }

    /**
     * Returns the character at the specified index. An index ranges from
     * <code>0</code> to <i>length</i> <code>- 1</code>.
     *
     * @param index The index of the desired character.
     * @return The desired character.
     * @throws StringIndexOutOfBoundsException If the index is
     *                                         not in the range <code>0</code> to <i>length</i>
     *                                         <code>-1</code>, inclusive.
     */
    public char charAt(int index) {
        // The index is checked against the masked length, not the array size, because a shared buf
        // can be longer than this string.
        if ((index < 0) || (index >= (this.count & STRING_LENGTH_MASK))) {
            throw new StringIndexOutOfBoundsException(index);
        }

        try {
            char c;

            if ((count & STRING_TYPE_BIT) == 0) {
                c = (char) (((byte[]) buf)[offset + index] & 0xff);
            } else {
                c = ((char[]) buf)[offset + index];
            }
            return (c);
        } catch (ArrayIndexOutOfBoundsException x) {
            throw new StringIndexOutOfBoundsException(index);
        }
    }

    /**
     * Compares this <code>String</code> to another <code>String</code>, ignoring case
     * considerations. Each pair of characters is compared after converting
     * it to upper case and then to lower case.
     *
     * @param anotherString the <code>String</code> to compare this <code>String</code>
     *                      against.
     * @return a negative integer, zero, or a positive integer as this string
     *         is less than, equal to, or greater than the argument, ignoring case.
     */
    public int compareToIgnoreCase(String anotherString) {
        // The end positions are absolute indexes into each buf: length plus offset.
        int end1 = (this.count & STRING_LENGTH_MASK) + this.offset;
        int end2 = (anotherString.count & STRING_LENGTH_MASK) + anotherString.offset;
        int i1;
        int i2;

        // Four loops cover the byte and char combinations so each array is cast once. Bytes are
        // widened with & 0xff so 0x80 to 0xff compare as chars, not as negative numbers.
        if ((count & STRING_TYPE_BIT) == 0) {
            byte[] b1 = (byte[]) this.buf;

            if ((anotherString.count & STRING_TYPE_BIT) == 0) {
                // Straight 8 bit compare
                byte[] b2 = (byte[]) anotherString.buf;
                char c1;
                char c2;

                for (i1 = this.offset, i2 = anotherString.offset;
                     (i1 < end1) && (i2 < end2); i1++, i2++) {
                    c1 = (char) (b1[i1] & 0xff);
                    c2 = (char) (b2[i2] & 0xff);
                    // Each char is mapped to upper case, then to lower case, so pairs that differ
                    // only in case compare equal. The result is the difference of the mapped
                    // chars: 'a' against 'C' gives 'a' - 'c' = -2.
                    c1 = Character.toLowerCase(Character.toUpperCase(c1));
                    c2 = Character.toLowerCase(Character.toUpperCase(c2));
                    if (c1 != c2) {
                        return c1 - c2;
                    }
                }
            } else {
                // Mix 8 / 16 bit compare
                char[] b2 = (char[]) anotherString.buf;
                char c1;
                char c2;

                for (i1 = this.offset, i2 = anotherString.offset;
                     (i1 < end1) && (i2 < end2); i1++, i2++) {
                    c1 = (char) (b1[i1] & 0xff);
                    c2 = b2[i2];
                    c1 = Character.toLowerCase(Character.toUpperCase(c1));
                    c2 = Character.toLowerCase(Character.toUpperCase(c2));
                    if (c1 != c2) {
                        return c1 - c2;
                    }
                }
            }
        } else {
            char[] b1 = (char[]) this.buf;

            if ((anotherString.count & STRING_TYPE_BIT) == 0) {
                // Mix 16 / 8 bit compare
                byte[] b2 = (byte[]) anotherString.buf;
                char c1;
                char c2;

                for (i1 = this.offset, i2 = anotherString.offset;
                     (i1 < end1) && (i2 < end2); i1++, i2++) {
                    c1 = b1[i1];
                    c2 = (char) (b2[i2] & 0xff);

                    c1 = Character.toLowerCase(Character.toUpperCase(c1));
                    c2 = Character.toLowerCase(Character.toUpperCase(c2));
                    if (c1 != c2) {
                        return c1 - c2;
                    }
                }
            } else {
                // Straight 16 bit compare
                char[] b2 = (char[]) anotherString.buf;
                char c1;
                char c2;

                for (i1 = this.offset, i2 = anotherString.offset;
                     (i1 < end1) && (i2 < end2); i1++, i2++) {
                    c1 = b1[i1];
                    c2 = b2[i2];
                    c1 = Character.toLowerCase(Character.toUpperCase(c1));
                    c2 = Character.toLowerCase(Character.toUpperCase(c2));
                    if (c1 != c2) {
                        return c1 - c2;
                    }
                }
            }
        }

        // Every compared char matched, so the shorter string sorts first by the length difference:
        // "ab" against "abcd" gives -2.
        return ((this.count & STRING_LENGTH_MASK) -
                (anotherString.count & STRING_LENGTH_MASK));
    }

    /**
     * Compares two strings lexicographically.
     * The comparison is based on the Unicode value of each character in
     * the strings. The String object is then converted to a
     * array of Unicode Character values.
     * This array then contains the sequence of characters of
     * the Unicode representation of the String object.
     * A consequence of this is that Unicode strings are ordered primarily by
     * the Character value in element 0 of the array obtained as above and then
     * by further elements of the array.
     * <p>
     * The result is a negative integer if this String object
     * lexicographically precedes the string argument. The result is a
     * positive integer if this String object lexicographically follows
     * the string argument. The result is zero if the strings
     * are equal; <code>compareTo</code> returns <code>0</code> exactly when
     * the {@link java.lang.String#equals(Object)} method would return
     * <code>true</code>.
     * <p>
     * This is the definition of lexicographic ordering. If two strings are
     * different, then either they have different characters at some index
     * that is a valid index for both strings, or their lengths are different,
     * or both. If they have different characters at one or more index
     * positions, let <i>k</i> be the smallest such
     * index; then the string whose character at position <i>k</i> has
     * the smaller value, as determined by using the &lt; operator, lexicographically
     * precedes the other string. In this case, <code>compareTo</code> returns
     * the difference of the two character values at position <code>k</code> in
     * the two string -- that is, the value:
     * <blockquote><pre>
     * this.charAt(k)-anotherString.charAt(k)
     * </pre></blockquote>
     * If there is no index position at which they differ, then the shorter
     * string lexicographically precedes the longer string. In this case,
     * <code>compareTo</code> returns the difference of the lengths of the
     * strings -- that is, the value:
     * <blockquote><pre>
     * this.length()-anotherString.length()
     * </pre></blockquote>
     *
     * @param anotherString the <code>String</code> to be compared.
     * @return the value <code>0</code> if the argument string is equal to
     *         this string; a value less than <code>0</code> if this string
     *         is lexicographically less than the string argument; and a
     *         value greater than <code>0</code> if this string is
     *         lexicographically greater than the string argument.
     */
    public int compareTo(String anotherString) {
        int end1 = (this.count & STRING_LENGTH_MASK) + this.offset;
        int end2 = (anotherString.count & STRING_LENGTH_MASK) + anotherString.offset;
        int i1;
        int i2;

        if ((count & STRING_TYPE_BIT) == 0) {
            byte b1[] = (byte[]) this.buf;

            if ((anotherString.count & STRING_TYPE_BIT) == 0) {
                // Straight 8 bit compare
                byte b2[] = (byte[]) anotherString.buf;

                for (i1 = this.offset, i2 = anotherString.offset;
                     (i1 < end1) && (i2 < end2); i1++, i2++) {
                    // Bytes can be tested for equality as signed values, but the difference must
                    // use unsigned ones. For example, 0xE9 against 0x41 gives 168; signed bytes
                    // would give -88.
                    if (b1[i1] != b2[i2]) {
                        return (b1[i1] & 0xff) - (b2[i2] & 0xff);
                    }
                }
            } else {
                // Mix 8 / 16 bit compare
                char b2[] = (char[]) anotherString.buf;
                char c;

                for (i1 = this.offset, i2 = anotherString.offset;
                     (i1 < end1) && (i2 < end2); i1++, i2++) {
                    // A widened byte is compared against a char and the char difference is
                    // returned, so 8-bit and 16-bit strings with the same characters compare as
                    // equal.
                    if ((c = (char) (b1[i1] & 0xff)) != b2[i2]) {
                        return c - b2[i2];
                    }
                }
            }
        } else {
            char b1[] = (char[]) this.buf;

            if ((anotherString.count & STRING_TYPE_BIT) == 0) {
                // Mix 16 / 8 bit compare
                byte b2[] = (byte[]) anotherString.buf;
                char c;

                for (i1 = this.offset, i2 = anotherString.offset;
                     (i1 < end1) && (i2 < end2); i1++, i2++) {
                    if (b1[i1] != (c = (char) (b2[i2] & 0xff))) {
                        return b1[i1] - c;
                    }
                }
            } else {
                // Straight 16 bit compare
                char b2[] = (char[]) anotherString.buf;

                for (i1 = this.offset, i2 = anotherString.offset;
                     (i1 < end1) && (i2 < end2); i1++, i2++) {
                    if (b1[i1] != b2[i2]) {
                        return b1[i1] - b2[i2];
                    }
                }
            }
        }
        // End of comparison, determine return value


        return (this.count & STRING_LENGTH_MASK) - (anotherString.count & STRING_LENGTH_MASK);
    }

    /**
     * Concatenates the specified string to the end of this string.
     * <p>
     * If the length of the argument string is <code>0</code>, then this
     * <code>String</code> object is returned. Otherwise, a new
     * <code>String</code> object is created, representing a character
     * sequence that is the concatenation of the character sequence
     * represented by this <code>String</code> object and the character
     * sequence represented by the argument string.<p>
     * Examples:
     * <blockquote><pre>
     * "cares".concat("s") returns "caress"
     * "to".concat("get").concat("her") returns "together"
     * </pre></blockquote>
     *
     * @param str The <code>String</code> that is concatenated to the end
     *            of this <code>String</code>.
     * @return a string that represents the concatenation of this object's characters
     *         followed by the string argument's characters.
     */
    public String concat(String str) {
        int len;

        // If this is empty, the result is a new String sharing str's buffer, not str itself. If
        // str is empty, this is returned unchanged.
        if ((len = this.count & STRING_LENGTH_MASK) == 0) {
            return new String(str);
        }

        if ((str.count & STRING_LENGTH_MASK) == 0) {
            return this;
        }

        // The raw counts equal their masked lengths only when both strings are 8-bit. Then bytes
        // are copied directly and this.count can be used as a length.
        if ((this.count == len) && (str.count == (str.count & STRING_LENGTH_MASK))) {
            int fromIndex = 0;
            byte buf[] = new byte[len + (str.count & STRING_LENGTH_MASK)];

            VelviViaSystem.arraycopyB((byte[]) this.buf, this.offset, buf, fromIndex, this.count);
            fromIndex += this.count;
            VelviViaSystem.arraycopyB((byte[]) str.buf, str.offset, buf, fromIndex, str.count);
            // The fresh array is handed to the sharing constructor, so it is not copied again.
            return new String(buf, 0, len + (str.count & STRING_LENGTH_MASK), true);
        } else {
            // If either side is 16-bit, the result is 16-bit; an 8-bit side is widened with
            // arraycopyB2C.
            int fromIndex = 0;
            char buf[] = new char[len + (str.count & STRING_LENGTH_MASK)];

            if ((this.count & STRING_TYPE_BIT) == 0) {
                VelviViaSystem.arraycopyB2C((byte[]) this.buf, this.offset, buf, fromIndex, len);
            } else {
                VelviViaSystem.arraycopyC((char[]) this.buf, this.offset, buf, fromIndex, len);
            }

            fromIndex += len;
            if ((str.count & STRING_TYPE_BIT) == 0) {
                VelviViaSystem.arraycopyB2C((byte[]) str.buf, str.offset, buf, fromIndex, (str.count & STRING_LENGTH_MASK));
            } else {
                VelviViaSystem.arraycopyC((char[]) str.buf, str.offset, buf, fromIndex, (str.count & STRING_LENGTH_MASK));
            }
            return new String(buf, 0, len + (str.count & STRING_LENGTH_MASK), true);
        }
    }

    /**
     * Tests if this string ends with the specified suffix.
     *
     * @param suffix the suffix.
     * @return <code>true</code> if the character sequence represented by the
     *         argument is a suffix of the character sequence represented by
     *         this object; <code>false</code> otherwise. Note that the
     *         result will be <code>true</code> if the argument is the
     *         empty string.
     */
    public boolean endsWith(String suffix) {
        // A suffix longer than this string gives a negative offset, which regionMatches answers
        // with false. An empty suffix matches at the end.
        return regionMatches((this.count & STRING_LENGTH_MASK) - (suffix.count & STRING_LENGTH_MASK), suffix, 0, (suffix.count & STRING_LENGTH_MASK));
    }

    /**
     * Compares this string to the specified <code>StringBuffer</code>.
     * This result is <code>true</code> if
     * this <code>String</code> object represents the same sequence of
     * characters as the specified <code>StringBuffer</code>, false otherwise.
     *
     * @param sb The <code>StringBuffer</code> to compare this string to.
     * @return <code>true</code> if the <code>String</code> and the
     *         the <code>StringBuffer</code> represent the same character
     *         sequence;
     *         <code>false</code> otherwise.
     */
    public boolean contentEquals(StringBuffer sb) {
        // sb.count is passed raw, so its type bit decides how sb.value is read, just as for a
        // String. The buffer's characters start at index 0.
        return equalsImpl(this.buf, this.count, this.offset, sb.value, sb.count, 0);
    }


    /**
     * Compares this <code>String</code> to the specified <code>CharSequence</code>.
     * This result is <code>true</code> if
     * this <code>String</code> object represents the same sequence of
     * characters as the specified <code>CharSequence</code>, false otherwise.
     *
     * @param cs The <code>CharSequence</code> to compare this string to.
     * @return <code>true</code> if the <code>String</code> and the
     *         the <code>CharSequence</code> represent the same character
     *         sequence;
     *         <code>false</code> otherwise.
     */
    public boolean contentEquals(CharSequence cs) {
        // Strings and builders are compared array to array. Any other CharSequence is read through
        // length() and charAt().
        if (cs instanceof String) {
            return equals((String) cs);
        }

        if (cs instanceof AbstractStringBuilder) {
            AbstractStringBuilder sb = (AbstractStringBuilder) cs;
            return equalsImpl(this.buf, this.count, this.offset, sb.value, sb.count, 0);
        }

        int len = this.count & STRING_LENGTH_MASK;
        if (len != cs.length()) {
            return false;
        }

        // A raw count equal to the masked length means an 8-bit buffer.
        if (len == count) {
            byte[] value = (byte[]) this.buf;
            int offs = this.offset;
            for (int i = 0; i < len; i++) {
                // Each byte is widened with & 0xFF so it matches chars 0x80 to 0xff.
                if ((value[offs++] & 0xFF) != cs.charAt(i)) {
                    return false;
                }
            }
        } else {
            char[] value = (char[]) this.buf;
            int offs = this.offset;
            for (int i = 0; i < len; i++) {
                if ((value[offs++]) != cs.charAt(i)) {
                    return false;
                }
            }
        }

        return true;
    }


    /**
     * Returns a formatted string using the specified locale, format string, and arguments.
     *
     * @param l      The {@linkplain java.util.Locale locale} to apply during
     *               formatting.  If <tt>l</tt> is <tt>null</tt> then no localization
     *               is applied.
     * @param format A format string as described in <a
     *               href="../util/Formatter.html#syntax">Format string syntax</a>
     * @param args   Arguments referenced by the format specifiers in the format
     *               string.  If there are more arguments than format specifiers, the
     *               extra arguments are ignored.  The number of arguments is
     *               variable and may be zero.  The maximum number of arguments is
     *               limited by the maximum dimension of a Java array as defined by
     *               <cite>The Java&trade; Virtual Machine Specification</cite>.
     *               The behaviour on a
     *               <tt>null</tt> argument depends on the <a
     *               href="../util/Formatter.html#syntax">conversion</a>.
     * @throws java.util.IllegalFormatException
     *          If a format string contains an illegal syntax, a format
     *          specifier that is incompatible with the given arguments,
     *          insufficient arguments given the format string, or other
     *          illegal conditions.  For specification of all possible
     *          formatting errors, see the <a
     *          href="../util/Formatter.html#detail">Details</a> section of the
     *          formatter class specification.
     * @throws NullPointerException If the <tt>format</tt> is <tt>null</tt>
     */
    public static String format(Locale l, String format, Object... args) {
        // The Formatter has no destination given, so toString returns the text it built.
        return new Formatter().format(l, format, args).toString();
    }

    /**
     * Returns a formatted string using the specified format string and
     * arguments.
     * <p>
     * <p> The locale always used is the one returned by {@link
     * java.util.Locale#getDefault() Locale.getDefault()}.
     *
     * @param format A format string as described in <a
     *               href="../util/Formatter.html#syntax">Format string syntax</a>.
     * @param args   Arguments referenced by the format specifiers in the format
     *               string.  If there are more arguments than format specifiers, the
     *               extra arguments are ignored.  The number of arguments is
     *               variable and may be zero.  The maximum number of arguments is
     *               limited by the maximum dimension of a Java array as defined by
     *               <cite>The Java&trade; Virtual Machine Specification</cite>.
     *               The behaviour on a
     *               <tt>null</tt> argument depends on the <a
     *               href="../util/Formatter.html#syntax">conversion</a>.
     * @throws java.util.IllegalFormatException
     *          If a format string contains an illegal syntax, a format
     *          specifier that is incompatible with the given arguments,
     *          insufficient arguments given the format string, or other
     *          illegal conditions.  For specification of all possible
     *          formatting errors, see the <a
     *          href="../util/Formatter.html#detail">Details</a> section
     *          of the formatter class specification.
     * @throws NullPointerException If the <tt>format</tt> is <tt>null</tt>
     * @see java.util.Formatter
     */
    public static String format(String format, Object... args) {
        return new Formatter().format(format, args).toString();
    }

    /**
     * Compares this string to the specified object.
     * The result is <code>true</code> if and only if the argument is not
     * <code>null</code> and is a <code>String</code> object that represents the
     * same sequence of characters as this object.
     *
     * @param anObject the object to compare this <code>String</code> against.
     * @return <code>true</code> if the <code>String</code> are equal;
     *         <code>false</code> otherwise.
     * @see java.lang.String#compareTo(String)
     * @see java.lang.String#equalsIgnoreCase(String)
     */
    public boolean equals(Object anObject) {
        if (anObject == null) {
            return false;
        }

        if (anObject == this) {
            return true;
        }

        // A non-String argument makes the cast throw ClassCastException, which the catch turns
        // into false. equalsImpl compares characters, so an 8-bit and a 16-bit string with the
        // same text are equal.
        try {
            String anotherString = (String) anObject;

            return equalsImpl(this.buf,
                    this.count,
                    this.offset,
                    anotherString.buf,
                    anotherString.count,
                    anotherString.offset);
        } catch (Exception e) {
            // Any exception from the cast or the comparison counts as not equal.
            return (false);
        }
    }

    /**
     * Compares this <code>String</code> to another <code>String</code>, ignoring case
     * considerations. Two strings are considered equal ignoring case if they
     * are of the same length, and corresponding characters in the two strings
     * are equal ignoring case.
     * <p>
     * Two characters <code>c1</code> and <code>c2</code> are considered the same
     * ignoring case if at least one of the following is true:
     * <ul>
     * <li> The two characters are the same (as compared by the
     * <code>equals</code> method <code>Character.</code>)
     * <li> Applying the method <code>Character.toUpperCase(char)</code> to
     * each character produces the same result
     * <li> Applying the method <code>Character.toLowerCase(char)</code> to
     * each character produces the same result
     * </ul>
     *
     * @param anotherString the <code>String</code> to compare this <code>String</code>
     *                      against.
     * @return <code>true</code> if the argument is not <code>null</code>
     *         and the <code>Strings</code> are equal,
     *         ignoring case; <code>false</code> otherwise.
     * @see java.lang.Character#toLowerCase(char)
     * @see java.lang.Character#toUpperCase(char)
     * @see java.lang.String#equals(Object)
     */
    public boolean equalsIgnoreCase(String anotherString) {
        // A null argument or a length mismatch gives false without comparing characters. Otherwise
        // the whole of both strings goes through the case-ignoring regionMatches.
        return ((anotherString != null) && ((this.count & STRING_LENGTH_MASK) == (anotherString.count & STRING_LENGTH_MASK))) ? regionMatches(true, 0, anotherString, 0, (this.count & STRING_LENGTH_MASK)) : false;
    }

    /**
     * Encode this <tt>String</tt> into a sequence of bytes using the platform's
     * default charset, storing the result into a new byte array.
     * <p>
     * <p> The behavior of this method when this string cannot be encoded in
     * the default charset is unspecified.  The {@link
     * java.nio.charset.CharsetEncoder} class should be used when more control
     * over the encoding process is required.
     *
     * @return The resultant byte array
     */
    public byte[] getBytes() {
        return getBytes(Encoder.getDefaultEncoder());
    }

    /**
     * Encode this <tt>String</tt> into a sequence of bytes using the named
     * charset, storing the result into a new byte array.
     * <p>
     * <p> The behavior of this method when this string cannot be encoded in
     * the given charset is unspecified.  The {@link
     * java.nio.charset.CharsetEncoder} class should be used when more control
     * over the encoding process is required.
     *
     * @param charsetName The name of a supported {@link java.nio.charset.Charset
     *                    <tt> charset </tt> }
     * @return The resultant byte array
     * @throws UnsupportedEncodingException If the named charset is not supported
     */
    public byte[] getBytes(String charsetName) throws UnsupportedEncodingException {
        // A null name is rejected before any encoder lookup.
        if (charsetName == null) {
            throw new NullPointerException();
        }

        return getBytes(Encoder.getEncoder(charsetName));
    }


    /**
     * Copies characters from this string into the destination byte array. Each
     * byte receives
     * the 8 low-order bits of the corresponding character. The eight
     * high-order bits of each character are not copied and do not participate in the transfer in any way.
     * <p>
     * The first character to be copied is at index <code>srcBegin</code>;
     * the last character to be copied is at index <code>srcEnd-1</code>.
     * <p>
     * The total number of characters to be copied is <code>srcEnd-srcBegin</code>.
     * The characters are copied into the subarray of <code>dst</code> starting
     * at index <code>dstBegin</code> and ending at index:
     * <p>
     * <blockquote><pre>
     * dstbegin + (srcEnd-srcBegin) - 1
     * </pre></blockquote>
     *
     * @param srcBegin Index of the first character in the string
     *                 to copy.
     * @param srcEnd   Index after the last character in the string
     *                 to copy.
     * @param dst      The destination array.
     * @param dstBegin The start offset in the destination array.
     * @throws IndexOutOfBoundsException If any of the following
     *                                            is true:
     *                                            <ul><li><code>srcBegin</code> is less than zero
     *                                            <li><code>srcBegin</code> is greater than <code>srcEnd</code>
     *                                            <li><code>srcEnd</code> is greater than the length of this String
     *                                            <li><code>dstBegin</code> is less than zero
     *                                            <li><code>dstBegin</code> is not less than the length of the array <code>dst</code>
     *                                            <li><code>dstbegin + (srcEnd-srcBegin) - 1</code> is larger than the
     *                                            length of the array <code>dst</code>
     *                                            </ul>
     * @deprecated Use  {@link java.lang.String#getBytes()} or {@link java.lang.String#getBytes(String)}
     * @see java.lang.String#getBytes()
     * @see java.lang.String#getBytes(String)
     */
    @Deprecated
    public void getBytes(int srcBegin, int srcEnd, byte dst[], int dstBegin) {
        // Equal indexes return before any check, so even out-of-range equal values copy nothing
        // and throw nothing.
        if (srcBegin == srcEnd) return;
        if (srcBegin < 0) {
            throw new StringIndexOutOfBoundsException(srcBegin);
        }

        if (srcBegin > srcEnd) {
            // The exception carries srcEnd - srcBegin, which is negative here.
            throw new StringIndexOutOfBoundsException(srcEnd - srcBegin);
        }

        if (srcEnd > (this.count & STRING_LENGTH_MASK)) {
            throw new StringIndexOutOfBoundsException(srcEnd);
        }

        // Unlike getChars, dstBegin must also lie inside dst. The ArrayIndexOutOfBoundsException
        // message is the offending number as text.
        if (dstBegin < 0 || dstBegin >= dst.length) {
            throw new ArrayIndexOutOfBoundsException(valueOf(dstBegin));
        }

        if ((dstBegin + srcEnd - srcBegin) > dst.length) {
            throw new ArrayIndexOutOfBoundsException(valueOf(dst.length));
        }

        if ((count & STRING_TYPE_BIT) != 0) {
            char[] value = (char[]) buf;
            // Source character buffer for 16 bit characters
            int i = srcBegin + offset;
            int end = srcEnd + offset;

            for (; i < end; i++, dstBegin++) {
                dst[dstBegin] = (byte) value[i];
            }
        } else {
            // An 8-bit string is copied byte for byte.
            VelviViaSystem.arraycopyB((byte[]) buf,
                    srcBegin + offset,
                    dst,
                    dstBegin,
                    srcEnd - srcBegin);
        }
    }


    /**
     * Copies characters from this string into the destination character
     * array.
     * <p>
     * The first character to be copied is at index <code>srcBegin</code>;
     * the last character to be copied is at index <code>srcEnd-1</code>
     * (thus the total number of characters to be copied is
     * <code>srcEnd-srcBegin</code>). The characters are copied into the
     * subarray of <code>dst</code> starting at index <code>dstBegin</code>
     * and ending at index:
     * <p>
     * <blockquote><pre>
     * dstbegin + (srcEnd-srcBegin) - 1
     * </pre></blockquote>
     *
     * @param srcBegin Index of the first character in the string
     *                 to copy.
     * @param srcEnd   Index after the last character in the string
     *                 to copy.
     * @param dst      The destination array.
     * @param dstBegin The start offset in the destination array.
     * @throws StringIndexOutOfBoundsException If any of the following
     *                                         is true:
     *                                         <ul><li><code>srcBegin</code> is negative.
     *                                         <li><code>srcBegin</code> is greater than <code>srcEnd</code>
     *                                         <li><code>srcEnd</code> is greater than the length of this
     *                                         string</ul>
     * @throws ArrayIndexOutOfBoundsException If <code>dstBegin</code>
     *                                        is negative or
     *                                        <code>dstBegin+(srcEnd-srcBegin)</code> is larger than
     *                                        <code>dst.length</code>
     */
    public void getChars(int srcBegin, int srcEnd, char[] dst, int dstBegin) {
        if (srcBegin < 0) {
            throw new StringIndexOutOfBoundsException(srcBegin);
        }

        if (srcBegin > srcEnd) {
            throw new StringIndexOutOfBoundsException(srcEnd - srcBegin);
        }

        if (srcEnd > (this.count & STRING_LENGTH_MASK)) {
            throw new StringIndexOutOfBoundsException(srcEnd);
        }

        if (dstBegin < 0) {
            throw new ArrayIndexOutOfBoundsException();
        }


        if ((dstBegin + srcEnd - srcBegin) > dst.length) {
            throw new ArrayIndexOutOfBoundsException();
        }

        // 8-bit contents are widened to chars; 16-bit contents are copied as they are.
        if ((count & STRING_TYPE_BIT) == 0) {
            VelviViaSystem.arraycopyB2C((byte[]) buf,
                    srcBegin + offset,
                    dst,
                    dstBegin,
                    srcEnd - srcBegin);
        } else {
            VelviViaSystem.arraycopyC((char[]) buf,
                    srcBegin + offset,
                    dst,
                    dstBegin,
                    srcEnd - srcBegin);
        }
    }

    /**
     * Returns a hash code for this string.
     *
     * @return a hash code value for this object.
     */
    public native int hashCode();

    /**
     * Returns the index within this string of the first occurrence of the
     * specified character. If a character with value <code>ch</code> occurs
     * in the character sequence represented by this <code>String</code>
     * object, then the index of the first such occurrence is returned --
     * that is, the smallest value <b><code>k</code></b> such that:
     * <blockquote><pre>
     * this.charAt(k) == ch
     * </pre></blockquote>
     * is <code>true</code>. If no such character occurs in this string,
     * then <code>-1</code> is returned.
     *
     * @param ch a character.
     * @return the index of the first occurrence of the character in the
     *         character sequence represented by this object, or
     *         <code>-1</code> if the character does not occur.
     */
    public int indexOf(int ch) {
        return indexOf(ch, 0);
    }

    /**
     * Returns the index within this string of the first occurrence of the
     * specified character, starting the search at the specified index.
     * <p>
     * If a character with value <code>ch</code> occurs in the character
     * sequence represented by this <code>String</code> object at an index
     * no smaller than <code>fromIndex</code>, then the index of the first
     * such occurrence is returned--that is, the smallest value
     * <b><code>k</code></b> such that:
     * <pre>
     * (ch == this.charAt(<i>k</i>)) && (<i>k</i> &gt;= fromIndex)
     * </pre>
     * is true. If no such character occurs in this string at or after
     * position <code>fromIndex</code>, then <code>-1</code> is returned.
     *
     * @param ch        a character.
     * @param fromIndex the index to start the search from.
     * @return the index of the first occurrence of the character in the
     *         character sequence represented by this object that is greater
     *         than or equal to <code>fromIndex</code>, or <code>-1</code>
     *         if the character does not occur.
     */
    public native int indexOf(int ch, int fromIndex);

    /**
     * Returns the index within this string of the first occurrence of the
     * specified substring. The integer returned is the smallest value
     * <i>k</i> such that: <blockquote><pre>
     * this.startsWith(str, <i>k</i>)
     * </pre></blockquote>
     * is <code>true</code>.
     *
     * @param str any string.
     * @return if the string argument occurs as a substring within this
     *         object, then the index of the first character of the first
     *         such substring is returned; if it does not occur as a
     *         substring, <code>-1</code> is returned.
     */
    public int indexOf(String str) {
        // Passes raw counts so indexOfImpl can see each string's type bit.
        return indexOfImpl(this.buf,
                this.count,
                this.offset,
                str.buf,
                str.count,
                str.offset,
                0);
    }

    /**
     * Returns the index within this string of the first occurrence of the
     * specified substring, starting at the specified index.
     * <p>
     * The integer returned is the smallest value <b><code>k</code></b> such that:
     * <blockquote><pre>
     * this.startsWith(str, <i>k</i>) && (<i>k</i> &gt;= fromIndex)
     * </pre></blockquote>
     * is <code>true</code>.
     *
     * @param str       the substring to search for.
     * @param fromIndex the index to start the search from.
     * @return If the string argument occurs as a substring within this
     *         object at a starting index no smaller than
     *         <code>fromIndex</code>, then the index of the first character of
     *         the first such substring is returned. If it does not occur as
     *         a substring starting at <code>fromIndex</code> or beyond,
     *         <code>-1</code> is returned.
     */
    public int indexOf(String str, int fromIndex) {
        return indexOfImpl(this.buf,
                this.count,
                this.offset,
                str.buf,
                str.count,
                str.offset,
                fromIndex);
    }

    /**
     * Returns the canonical representation of this string, looking in the
     * ROM string cache first.
     */
    public String intern() {
        // The lookup without locking serves strings already in the ROM cache. Only on a miss does
        // intern0 run, while holding the cache object's lock.
        String s = _rom_cache.get(this);
        if (s != null) {
            return s;
        }

        synchronized (_rom_cache) {
            return intern0(this);
        }
    }

    /**
     * Returns the index within this string of the last occurrence of
     * the specified character. That is, the index returned is the
     * largest value <b><code>k</code></b> such that:
     * <blockquote><pre>
     * this.charAt(k) == ch
     * </pre></blockquote>
     * is true.
     * The String is searched backwards starting at the last character.
     *
     * @param ch a character.
     * @return the index of the last occurrence of the character in the
     *         character sequence represented by this object, or
     *         <code>-1</code> if the character does not occur.
     */
    public int lastIndexOf(int ch) {
        // Starts at the last index; an empty string gives a start of -1 and so returns -1.
        return lastIndexOfImpl(this.buf,
                this.count,
                this.offset,
                ch,
                (this.count & STRING_LENGTH_MASK) - 1);
    }

    /**
     * Returns the index within this string of the last occurrence of
     * the specified character, searching backward starting at the
     * specified index.
     * <p>
     * If a character with value <code>ch</code> occurs in the character
     * sequence represented by this <code>String</code> object at an index
     * no larger than <code>fromIndex</code>, then the index of the first
     * such occurrence is returned--that is, the largest value
     * <b><code>k</code></b> such that:
     * <pre>
     * (ch == this.charAt(<i>k</i>)) && (<i>k</i> &lt;= fromIndex)
     * </pre>
     * is true. If no such character occurs in this string at or before
     * position <code>fromIndex</code>, then <code>-1</code> is returned.
     * <p>
     * If <code>fromIndex</code> is not less than the length of this string,
     * the entire string is searched.
     *
     * @param ch        a character.
     * @param fromIndex the index to start the search from.
     * @return the index of the last occurrence of the character in the
     *         character sequence represented by this object that is less
     *         than or equal to <code>fromIndex</code>, or <code>-1</code>
     *         if the character does not occur before that point.
     */
    public int lastIndexOf(int ch, int fromIndex) {
        return lastIndexOfImpl(this.buf,
                this.count,
                this.offset,
                ch,
                fromIndex);
    }


    /**
     * Returns the index within this string of the rightmost occurrence
     * of the specified substring. The rightmost empty string "" is
     * considered to occur at the index value <code>this.length()</code>.
     * The returned index is the largest value <b><code>k</code></b> such that
     * <blockquote><pre>
     * this.startsWith(str, k)
     * </pre></blockquote>
     * is true.
     *
     * @param str the substring to search for.
     * @return if the string argument occurs one or more times as a substring
     *         within this object, then the index of the first character of
     *         the last such substring is returned. If it does not occur as
     *         a substring, <code>-1</code> is returned.
     */
    public int lastIndexOf(String str) {
        // Starts at the last position where str fits entirely.
        return lastIndexOfImpl(this.buf,
                this.count,
                this.offset,
                str,
                (this.count & STRING_LENGTH_MASK) - (str.count & STRING_LENGTH_MASK));
    }

    /**
     * Returns the index within this string of the last occurrence of the
     * specified substring, searching backward starting at the specified index.
     * <p>
     * The substring search proceeds from a starting value of <code>fromIndex</code>
     * toward the beginning of this string until it succeeds.
     * <p>
     * The returned index is the largest value <b><code>k</code></b> such that:
     * <blockquote><pre>
     * this.startsWith(str, <i>k</i>) && (<i>k</i> &lt;= fromIndex)
     * </pre></blockquote>
     * is true.<p>
     * All indices are specified in <code>char</code> values
     * (Unicode code units).
     *
     * @param str       the substring to search for.
     * @param fromIndex the index to start the search from.
     * @return If there is a substring equal to the <code>str</code> argument
     *         at or starting before <code>fromIndex</code>,
     *         then the index of the first character
     *         of the last such substring  is returned.
     *         Otherwise, <code>-1</code> is returned.
     */
    public int lastIndexOf(String str, int fromIndex) {
        return lastIndexOfImpl(this.buf,
                this.count,
                this.offset,
                str,
                fromIndex);
    }


    /**
     * Tests if two string regions are equal.<p>
     * A substring of this <tt>String</tt> object is compared to a
     * substring of the argument <tt>other</tt>. The result is <tt>true</tt>
     * if these substrings represent the same character sequence,
     * <tt>false</tt> otherwise.
     *
     * @param toffset The starting offset of the subregion in this string.
     * @param other   the string argument.
     * @param ooffset The starting offset of the subregion in the string
     *                argument.
     * @param len     the number of chars to compare.
     * @return <code>true</code> if the specified subregion of this string
     *         exactly matches the specified subregion of the string argument;
     *         <code>false</code> otherwise.
     */
    public boolean regionMatches(int toffset, String other, int ooffset, int len) {
        int to;
        int po;

        // Bounds are checked by subtracting offsets from lengths rather than adding offsets to
        // len. Any negative argument, or a region past either end, returns false and never throws.
        if ((((other.count & STRING_LENGTH_MASK) - ooffset) < len) ||
                (toffset < 0) ||
                (((this.count & STRING_LENGTH_MASK) - toffset) < len) ||
                (ooffset < 0) || (len < 0)) {
            return false;
        }

        to = toffset + this.offset;
        po = ooffset + other.offset;
        if ((this.count & STRING_TYPE_BIT) == 0) {
            byte b1[] = (byte[]) this.buf;

            if ((other.count & STRING_TYPE_BIT) == 0) {
                // Straight 8 bit compare
                byte b2[] = (byte[]) other.buf;

                for (int i = 0; i < len; i++, to++, po++) {
                    // Signed byte equality gives the same answer as unsigned equality.
                    if (b1[to] != b2[po]) {
                        return false;
                    }
                }
            } else {
                // Mix 8 / 16 bit compare
                char b2[] = (char[]) other.buf;

                for (int i = 0; i < len; i++, to++, po++) {
                    char s1 = (char) (b1[to] & 0xff);
                    char s2 = b2[po];

                    if (s1 != s2) {
                        return false;
                    }
                }
            }
        } else {
            char b1[] = (char[]) this.buf;

            if ((other.count & STRING_TYPE_BIT) == 0) {
                // Mix 16 / 8 bit compare
                byte b2[] = (byte[]) other.buf;

                for (int i = 0; i < len; i++, to++, po++) {
                    if (b1[to] != (char) (b2[po] & 0xff)) {
                        return false;
                    }
                }
            } else {
                // Straight 16 bit compare
                char b2[] = (char[]) other.buf;

                for (int i = 0; i < len; i++, to++, po++) {
                    if (b1[to] != b2[po]) {
                        return false;
                    }
                }
            }
        }
        return (true);
    }


    /**
     * Tests if two string regions are equal.<p>
     * A substring of this <tt>String</tt> object is compared to a
     * substring of the argument other. The result is true if these
     * substrings represent identical character sequences, optionally
     * ignoring case, false otherwise.
     * <p>
     * Two characters c1 and c2 are considered the same, optionally
     * ignoring case, if at least one of the following conditions is true:
     * <ul>
     * <li> c1 == c2
     * <li> <code>Character.toUpperCase(c1) == Character.toUpperCase(c2)</code>
     * <li> <code>Character.toLowerCase(c1) == Character.toLowerCase(c2)</code>
     * </ul>*
     *
     * @param ignoreCase if <code>true</code>, ignore case when comparing
     *                   characters.
     * @param toffset    the starting offset of the subregion in this string.
     * @param other      the string argument.
     * @param ooffset    the starting offset of the subregion in the string
     *                   argument.
     * @param len        the number of characters to compare.
     * @return <code>true</code> if the specified subregion of this string
     *         matches the specified subregion of the string argument;
     *         <code>false</code> otherwise. Whether the matching is exact
     *         or case insensitive depends on the <code>ignoreCase</code>
     *         argument.
     */
    public boolean regionMatches(boolean ignoreCase, int toffset, String other, int ooffset, int len) {
        int to;
        int po;

        if ((((other.count & STRING_LENGTH_MASK) - ooffset) < len) ||
                (toffset < 0) ||
                (((this.count & STRING_LENGTH_MASK) - toffset) < len) ||
                (ooffset < 0) || (len < 0)) {
            return false;
        }

        to = toffset + this.offset;
        po = ooffset + other.offset;
        if ((this.count & STRING_TYPE_BIT) == 0) {
            byte b1[] = (byte[]) this.buf;

            if ((other.count & STRING_TYPE_BIT) == 0) {
                // Straight 8 bit compare
                byte b2[] = (byte[]) other.buf;

                for (int i = 0; i < len; i++, to++, po++) {
                    // Characters match when equal, when their upper cases match, or when their
                    // lower cases match; with ignoreCase false only the first test applies. Bytes
                    // are widened with & 0xff before case mapping.
                    if ((b1[to] != b2[po]) &&
                            (!ignoreCase ||
                                    (Character.toUpperCase((char) (b1[to] & 0xff)) !=
                                            Character.toUpperCase((char) (b2[po] & 0xff))) &&
                                    (Character.toLowerCase((char) (b1[to] & 0xff)) !=
                                            Character.toLowerCase((char) (b2[po] & 0xff))))) {
                        return false;
                    }
                }
            } else {
                // Mix 8 / 16 bit compare
                char b2[] = (char[]) other.buf;

                for (int i = 0; i < len; i++, to++, po++) {

                    if (((char) (b1[to] & 0xff) != b2[po]) &&
                            (!ignoreCase ||
                                    (Character.toUpperCase((char) (b1[to] & 0xff)) !=
                                            Character.toUpperCase(b2[po])) &&
                                    (Character.toLowerCase((char) (b1[to] & 0xff)) !=
                                            Character.toLowerCase(b2[po])))) {
                        return false;
                    }
                }
            }
        } else {
            char b1[] = (char[]) this.buf;

            if ((other.count & STRING_TYPE_BIT) == 0) {
                // Mix 16 / 8 bit compare
                byte b2[] = (byte[]) other.buf;

                for (int i = 0; i < len; i++, to++, po++) {
                    if ((b1[to] != (char) (b2[po] & 0xff)) &&
                            (!ignoreCase ||
                                    (Character.toUpperCase(b1[to]) !=
                                            Character.toUpperCase(((char) (b2[po] & 0xff)))) &&
                                    (Character.toLowerCase(b1[to]) !=
                                            Character.toLowerCase(((char) (b2[po] & 0xff)))))) {
                        return false;
                    }
                }
            } else {
                // Straight 16 bit compare
                char b2[] = (char[]) other.buf;

                for (int i = 0; i < len; i++, to++, po++) {
                    if ((b1[to] != b2[po]) &&
                            (!ignoreCase ||
                                    (Character.toUpperCase(b1[to]) !=
                                            Character.toUpperCase(b2[po])) &&
                                    (Character.toLowerCase(b1[to]) !=
                                            Character.toLowerCase(b2[po])))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Returns a new string resulting from replacing all occurrences of
     * <code>oldChar</code> in this string with <code>newChar</code>.
     * <p>
     * If the character <code>oldChar</code> does not occur in the
     * character sequence represented by this <code>String</code> object,
     * then a reference to this <code>String</code> object is returned.
     * Otherwise, a new <code>String</code> object is created that
     * represents a character sequence identical to the character sequence
     * represented by this <code>String</code> object, except that every
     * occurrence of <code>oldChar</code> is replaced by an occurrence
     * of <code>newChar</code>.
     * <p>
     * Examples:
     * <blockquote><pre>
     * "mesquite in your cellar".replace('e', 'o')
     *         returns "mosquito in your collar"
     * "the war of baronets".replace('r', 'y')
     *         returns "the way of bayonets"
     * "sparring with a purple porpoise".replace('p', 't')
     *         returns "starring with a turtle tortoise"
     * "JonL".replace('q', 'x') returns "JonL" (no change)
     * </pre></blockquote>
     *
     * @param oldChar the old character.
     * @param newChar the new character.
     * @return a string derived from this string by replacing every
     *         occurrence of <code>oldChar</code> with <code>newChar</code>.
     */
    public String replace(char oldChar, char newChar) {
        // An 8-bit string cannot contain a char above 0xff, so there is nothing to replace and
        // this is returned.
        if (oldChar == newChar
                || ((this.count & STRING_TYPE_BIT) == 0 && oldChar > 0xff)) {
            return this;
        }
        boolean changed = false;
        // Substitute characters directly in 8 bit buffer if possible
        if ((this.count & STRING_TYPE_BIT) == 0
                && newChar <= 0xff) {
            // Both old and new chars fit in a byte, so the result stays 8-bit. this.count serves
            // as the length because the type bit is clear.
            byte[] b1 = (byte[]) this.buf;
            byte[] buf = new byte[this.count];
            byte replaceChar = (byte) oldChar;
            byte newByte = (byte) newChar;

            for (int i = 0, j = this.offset; i < this.count; i++, j++) {
                if (b1[j] == replaceChar) {
                    buf[i] = newByte;
                    changed = true;
                } else {
                    buf[i] = b1[j];
                }
            }
            // When nothing matched, this is returned and the new array is dropped.
            return changed
                    ? new String(buf, 0, buf.length, true)
                    : this;
        } else {
            // Must use char buffer
            int realLen = this.count & STRING_LENGTH_MASK;
            char buf[] = new char[realLen];

            // The result is 16-bit because either the source is 16-bit or newChar is above 0xff.
            if (realLen == count) {
                // 8 Bit string
                byte b = (byte) oldChar;
                // oldChar is at most 0xff on this path, because larger values returned early when
                // the string is 8-bit. Comparing against the truncated byte is therefore exact.
                byte b1[] = (byte[]) this.buf;

                for (int i = 0, j = this.offset; i < realLen; i++, j++) {
                    if (b1[j] == b) {
                        buf[i] = newChar;
                        changed = true;
                    } else {
                        buf[i] = (char) (b1[j] & 0xff);
                    }
                }
            } else {
                // 16 Bit string
                char c;
                char b1[] = (char[]) this.buf;

                for (int i = 0, j = this.offset; i < realLen; i++, j++) {
                    if ((c = b1[j]) == oldChar) {
                        changed = true;
                        c = newChar;
                    }
                    buf[i] = c;
                }
            }
            return changed
                    ? new String(buf, 0, buf.length, true)
                    : this;
        }
    }


    /**
     * Replaces each substring of this string that matches the literal target
     * sequence with the specified literal replacement sequence.
     * The replacement proceeds from the beginning of the string to the end, for
     * example, replacing "aa" with "b" in the string "aaa" will result in "ba" rather than "ab".
     *
     * @param target      The sequence of char values to be replaced
     * @param replacement The replacement sequence of char values
     * @return The resulting string
     * @throws NullPointerException if <code>target</code> or
     *                              <code>replacement</code> is <code>null</code>.
     */
    public String replace(CharSequence target, CharSequence replacement) {
        String tstr = target.toString();
        StringBuilder sb = null;
        int j = 0;
        // j is the end of the previous match and the next search starts there, so matches never
        // overlap. For example, "aa" in "aaa" is replaced once, at index 0.
        for (int i = indexOf(tstr, j); i >= 0; i = (tstr.length() == 0)
                ? (((j = i) < length()) ? i + 1 : -1)
                : indexOf(tstr, j = i + tstr.length())) {
            // The capacity is sized for one replacement. It cannot be negative, because a match
            // was found and so length() >= tstr.length().
            if (sb == null)
                sb = new StringBuilder(length() + replacement.length() - tstr.length());
            sb.append(this, j, i);
            sb.append(replacement);
        }

        // With no match, this is returned rather than a copy.
        if (sb == null)
            return this;

        // Appends the text after the last match.
        sb.append(this, j, length());
        return sb.toString();
    }


    /**
     * Tests if this string starts with the specified prefix beginning
     * a specified index.
     *
     * @param prefix  the prefix.
     * @param toffset Index where to begin looking in the
     *                table.
     * @return <code>true</code> if the character sequence represented by the
     *         argument is a prefix of the substring of this object starting
     *         at index <code>toffset</code>; <code>false</code> otherwise.
     *         The result is <code>false</code> if <code>toffset</code> is
     *         negative or greater than the length of this
     *         <code>String</code> object; otherwise the result is the same
     *         as the result of the expression
     *         this.substring(toffset).startsWith(prefix)
     */
    public boolean startsWith(String prefix, int toffset) {
        // A negative or too large toffset makes regionMatches return false.
        return regionMatches(toffset, prefix, 0, prefix.count & STRING_LENGTH_MASK);
    }

    /**
     * Tests if this string starts with the specified prefix.
     *
     * @param prefix the prefix.
     * @return <code>true</code> if the character sequence represented by the
     *         argument is a prefix of the character sequence represented by
     *         this string; <code>false</code> otherwise.
     *         Note also that <code>true</code> will be returned if the
     *         argument is an empty string or is equal to this
     *         <code>String</code> object as determined by the
     *         {@link #equals(Object)} method.
     */
    public boolean startsWith(String prefix) {
        return regionMatches(0, prefix, 0, prefix.count & STRING_LENGTH_MASK);
    }


    /**
     * Returns a new string that is a substring of this string. The
     * substring begins with the character at the specified index and
     * extends to the end of this string. <p>
     * Examples:
     * <blockquote><pre>
     * "unhappy".substring(2) returns "happy"
     * "Harbison".substring(3) returns "bison"
     * "emptiness".substring(9) returns "" (an empty string)
     * </pre></blockquote>
     *
     * @param beginIndex the beginning index, inclusive.
     * @return the specified substring.
     * @throws StringIndexOutOfBoundsException if
     *                                         <code>beginIndex</code> is negative
     *                                         or larger than the length of this <tt>String</tt> object.
     */
    public String substring(int beginIndex) {
        return substring(beginIndex, this.count & STRING_LENGTH_MASK);
    }

    /**
     * Returns a new character sequence that is a subsequence of this string.
     * The subsequence begins at the specified <code>beginIndex</code> and
     * extends to the character at index <code>endIndex - 1</code>.
     *
     * @param beginIndex the beginning index, inclusive.
     * @param endIndex   the ending index, exclusive.
     * @return the specified subsequence.
     * @throws StringIndexOutOfBoundsException if the
     *                                         <code>beginIndex</code> is negative, or
     *                                         <code>endIndex</code> is larger than the length of this
     *                                         <tt>String</tt> object, or
     *                                         <code>beginIndex</code> is larger than
     *                                         <code>endIndex</code>.
     */
    public CharSequence subSequence(int beginIndex, int endIndex) {
        return this.substring(beginIndex, endIndex);
    }

    /**
     * Returns a string that is a substring of this string. The
     * substring begins at the specified <code>beginIndex</code> and
     * extends to the character at index <code>endIndex - 1</code>.
     * Thus the length of the substring is <code>endIndex-beginIndex</code>.
     * <p>
     * Examples:
     * <blockquote><pre>
     * "hamburger".substring(4, 8) returns "urge"
     * "smiles".substring(1, 5) returns "mile"
     * </pre></blockquote>
     *
     * @param beginIndex the beginning index, inclusive.
     * @param endIndex   the ending index, exclusive.
     * @return the specified substring.
     * @throws StringIndexOutOfBoundsException if the
     *                                         <code>beginIndex</code> is negative, or
     *                                         <code>endIndex</code> is larger than the length of this
     *                                         <tt>String</tt> object, or
     *                                         <code>beginIndex</code> is larger than
     *                                         <code>endIndex</code>.
     */
    public String substring(int beginIndex, int endIndex) {
        // Checks endIndex, then the span, then beginIndex. The exception carries whichever value
        // fails first, so substring(3, 1) reports -2.
        if ((endIndex < 0) || (((this.count & STRING_LENGTH_MASK) < endIndex))) {
            throw new StringIndexOutOfBoundsException(endIndex);
        }

        if ((endIndex - beginIndex) < 0) {
            throw new StringIndexOutOfBoundsException(endIndex - beginIndex);
        }

        if ((beginIndex < 0) || ((this.count & STRING_LENGTH_MASK) < beginIndex)) {
            throw new StringIndexOutOfBoundsException(beginIndex);
        }

        // The result shares this string's buffer with a new offset and length; nothing is copied.
        if ((count & STRING_TYPE_BIT) == 0) {
            return new String((byte[]) this.buf,
                    (beginIndex + this.offset),
                    endIndex - beginIndex, true);
        } else {
            return new String((char[]) this.buf,
                    (beginIndex + this.offset),
                    endIndex - beginIndex, true);
        }
    }


    /**
     * Converts this string to a new character array.
     *
     * @return a newly allocated character array whose length is the length
     *         of this string and whose contents are initialized to contain
     *         the character sequence represented by this string.
     */
    public char[] toCharArray() {
        char result[] = new char[this.count & STRING_LENGTH_MASK];

        // An array length equal to the raw count means an 8-bit buffer, which is widened to chars.
        if (result.length == this.count) {
            VelviViaSystem.arraycopyB2C((byte[]) this.buf, this.offset, result, 0, result.length);
        } else {
            VelviViaSystem.arraycopyC((char[]) this.buf, this.offset, result, 0, result.length);
        }
        return result;
    }

    /**
     * Converts all of the characters in this <code>String</code> to lower
     * case. The <code>locale</code> argument is ignored; this is the same
     * as {@link #toLowerCase()}.
     *
     * @param locale ignored
     * @return the <code>String</code>, converted to lowercase.
     * @see java.lang.String#toLowerCase()
     * @see java.lang.String#toUpperCase()
     * @see java.lang.String#toUpperCase(Locale)
     */
    public String toLowerCase(Locale locale) {
        return toLowerCase();
    }


    /**
     * Converts all of the characters in this <code>String</code> to lower
     * case.
     * <p>
     * If no character in this <code>String</code> has a different lowercase version,
     * then the original <code>String</code> is returned.
     * <p>
     * Otherwise, this method initializes a new <code>String</code> object
     * representing this same sequence of characters, but with every character
     * that has a different lowercase representation replaced by its lowercase
     * equivalent. 8 bit strings use the lower case table, 16 bit strings use
     * <code>Character.toLowerCase</code>.
     *
     * @return the <code>String</code>, converted to lowercase.
     * @see java.lang.String#toLowerCase(Locale)
     */
    public String toLowerCase() {
        int len = this.count & STRING_LENGTH_MASK;
        int i;

        if (len == this.count) {
            // 8 Bit String
            byte ll[] = (byte[]) this.buf;
            int thisOff = this.offset;
            int thisEnd = thisOff + len;

            // First finds the first char the table changes. If there is none, this is returned
            // without allocating.
            for (i = thisOff; i < thisEnd; i++) {
                char c = (char) (ll[i] & 0xff);

                if (c != (to_lower[c] & 0xff)) {
                    break;
                }
            }
            if (i < thisEnd) {
                byte buf[] = new byte[len];
                if (i != thisOff) {
                    // The unchanged prefix is copied and the rest is mapped through to_lower, so
                    // the result stays 8-bit.
                    VelviViaSystem.arraycopyB(ll, thisOff, buf, 0, i - thisOff);
                }

                while (i < thisEnd) {
                    char c = (char) (ll[i] & 0xff);

                    buf[i - thisOff] = to_lower[c];
                    i++;
                }

                return new String(buf, 0, len, true);
            } else {
                return this;
            }
        } else {
            // 16 Bit String
            int thisStart = this.offset;
            int thisEnd = thisStart + len;

            i = thisStart - 1;
            char val[] = (char[]) this.buf;
            while (++i < thisEnd) {
                // The same scan for a 16-bit string, using Character.toLowerCase.
                if (val[i] != Character.toLowerCase(val[i])) {
                    break;
                }
            }
            if (i < thisEnd) {
                char buf[] = new char[len];

                if (i != thisStart) {
                    VelviViaSystem.arraycopyC(val, thisStart, buf, 0, i - thisStart);
                }

                while (i < thisEnd) {
                    char c = val[i];

                    buf[i - thisStart] = Character.toLowerCase(c);
                    i++;
                }
                return new String(buf, 0, len, true);
            }
            return this;
        }

    }


    /**
     * This method returns a string equal to the string representation of the object used to invoke this object.
     *
     * @return A (this) reference to a string equal to this string
     */
    public String toString() {
        return this;
    }

    /**
     * Converts all of the characters in this <code>String</code> to upper
     * case. The <code>locale</code> argument is ignored; this is the same
     * as {@link #toUpperCase()}.
     *
     * @param locale ignored
     * @return the <code>String</code>, converted to uppercase.
     * @see java.lang.String#toUpperCase()
     * @see java.lang.String#toLowerCase()
     * @see java.lang.String#toLowerCase(Locale)
     */
    public String toUpperCase(Locale locale) {
        return toUpperCase();
    }

    /**
     * Converts all of the characters in this <code>String</code> to upper
     * case.
     * <p>
     * If no character in this <code>String</code> has a different uppercase version,
     * then the original <code>String</code> is returned.
     * <p>
     * Otherwise, this method returns a new <code>String</code> object
     * representing this same sequence of characters, but with every character
     * that has a different uppercase representation replaced by its uppercase
     * equivalent. 8 bit strings use the upper case table and switch to a 16 bit
     * result when a character has no 8 bit upper case form.
     *
     * @return the <code>String</code>, converted to uppercase.
     * @see java.lang.String#toUpperCase(Locale)
     * @see java.lang.String#toLowerCase()
     * @see java.lang.String#toLowerCase(Locale)
     */
    public String toUpperCase() {
        int len = this.count & STRING_LENGTH_MASK;
        int i;
        if (len == this.count) {  //8 bit
            byte ll[] = (byte[]) this.buf;
            int thisOff = this.offset;
            int thisEnd = thisOff + len;
            for (i = thisOff; i < thisEnd; i++) {
                char c = (char) (ll[i] & 0xff);

                // Stops at the first char whose to_upper entry differs from itself.
                if ((c != (to_upper[c] & 0xff))) {
                    break;
                }
            }
            if (i < thisEnd) {
                byte buf[] = new byte[len];
                if (i != thisOff) {
                    VelviViaSystem.arraycopyB(ll, thisOff, buf, 0, i - thisOff);
                }
                // pos indexes the result, while i indexes the source buffer and is offset by
                // thisOff.
                int pos = i - thisOff;
                while (i < thisEnd) {
                    char c = (char) (ll[i] & 0xff);

                    // A 0 entry for a non-zero char means its upper case does not fit in 8 bits.
                    // The bytes already converted are widened into a char[] and the rest, this
                    // char included, go through Character.toUpperCase, giving a 16-bit result. The
                    // 0 just stored in buf is never copied, since only pos bytes are widened.
                    if ((buf[pos] = to_upper[c]) == 0 && c != '\0') {
                        // No 8 bit upper case form, transform in 16 bit mode
                        char lm[] = new char[len];
                        VelviViaSystem.arraycopyB2C(buf, 0, lm, 0, pos);

                        while (i < thisEnd) {
                            lm[pos] = Character.toUpperCase((char) (ll[i] & 0xff));
                            pos++;
                            i++;
                        }
                        return new String(lm, 0, len, true);
                    }
                    pos++;
                    i++;
                }
                return new String(buf, 0, len, true);
            } else {
                return this;
            }  // end 8 step
        } else {  // 16 bit
            // 16 Bit String
            int thisStart;
            int thisEnd;
            char value[] = (char[]) this.buf;
            char dest[];

            thisStart = this.offset;
            thisEnd = thisStart + len;
            // Starts one before thisStart so the pre-increment test visits thisStart first.
            int i2 = thisStart - 1;

            while (++i2 < thisEnd) {
                if (value[i2] != Character.toUpperCase(value[i2])) {
                    break;
                }
            }
            if (i2 < thisEnd) {
                dest = new char[len];
                if (i2 != thisStart) {
                    VelviViaSystem.arraycopyC(value, thisStart, dest, 0, i2 - thisStart);
                }
                while (i2 < thisEnd) {
                    char c = value[i2];

                    dest[i2 - thisStart] = Character.toUpperCase(c);
                    i2++;
                }
                return new String(dest, 0, len, true);
            }
            return this;
        }
    }


    /**
     * Returns a copy of the string, with leading and trailing whitespace
     * omitted.
     * <p>
     * If this <code>String</code> object has no leading or trailing
     * whitespace, then this <code>String</code> object is returned.
     * Otherwise, a new <code>String</code> object is created, initialized
     * with the same sequence of characters as currently represented by this
     * <code>String</code> object, except that all leading and trailing
     * space characters and control characters are removed.
     *
     * @return A copy of this <code>String</code> with leading and
     *         trailing white space removed, or this
     *         <code>String</code> if it has no leading or trailing space.
     */
    public String trim() {
        int len = this.count & STRING_LENGTH_MASK;
        int st = this.offset;
        int off = this.offset;
        int limit = this.offset + len;

        if ((this.count & STRING_TYPE_BIT) == 0) {
            // 8 Bit String
            byte b[] = (byte[]) this.buf;

            // Every char up to and including ' ' (0x20), control chars among them, counts as
            // whitespace.
            while ((st < limit) && ((b[st] & 0xFF) <= ' ')) {
                st++;
            }

            // Input that is all whitespace, including an empty string, returns the literal ""
            // instead of a substring.
            if (st == limit) {
                return "";
            }

            // From here on, len is the absolute end index in b, not a length.
            len += this.offset;
            while ((st < len) && ((b[len - 1] & 0xFF) <= ' ')) {
                len--;
            }
            // Returns this when nothing was removed; otherwise returns a substring sharing b.
            return ((st > off) || (len < (off + (this.count & STRING_LENGTH_MASK)))) ? new String(b,
                    st,
                    (len - st),
                    true) : this;
        }
        char b[] = (char[]) this.buf;

        while ((st < limit) && (b[st] <= ' ')) {
            st++;
        }

        if (st == limit) {
            return "";
        }

        len += this.offset;
        while ((st < len) && (b[len - 1] <= ' ')) {
            len--;
        }
        return ((st > off) || (len < (off + (this.count & STRING_LENGTH_MASK)))) ? new String(b, st, (len - st), true) : this;
    }

    /**
     * Tells whether or not this string matches the given <a
     * href="../util/regex/Pattern.html#sum">regular expression</a>.
     *
     * <p> An invocation of this method of the form
     * <i>str</i><tt>.matches(</tt><i>regex</i><tt>)</tt>
     * yields exactly the same
     * result as the expression
     *
     * <blockquote><tt>
     * {@link java.util.regex.Pattern}.{@link java.util.regex.Pattern#matches matches}(<i>regex</i>, <i>str</i>)
     * </tt></blockquote>
     *
     * @param regex The expression to be compiled
     * @return <tt>true</tt> if, and only if, this string matches
     *         the given regular expression
     * @throws java.util.regex.PatternSyntaxException
     *          If the regular expression's syntax is invalid
     * @see java.util.regex.Pattern
     */
    public boolean matches(String regex) {
        return java.util.regex.Pattern.matches(regex, this);
    }

    /**
     * Splits this string around matches of the given <a
     * href="../util/regex/Pattern.html#sum">regular expression</a>.
     *
     * <p> This method works as if by invoking the two-argument {@link
     * #split(String, int) split} method with the given expression and a limit
     * argument of zero.  Trailing empty strings are therefore not included in
     * the resulting array.
     *
     * @param regex The delimiting regular expression
     * @return The array of strings computed by splitting this string
     *         around matches of the given regular expression
     * @throws java.util.regex.PatternSyntaxException
     *          If the regular expression's syntax is invalid
     * @see java.util.regex.Pattern
     */
    public String[] split(String regex) {
        return split(regex, 0);
    }

    /**
     * Splits this string around matches of the given
     * <a href="../util/regex/Pattern.html#sum">regular expression</a>.
     *
     * <p> An invocation of this method of the form
     * <i>str.</i><tt>split(</tt><i>regex</i>,&nbsp;<i>n</i><tt>)</tt>
     * yields the same result as the expression
     *
     * <blockquote>
     * <tt>
     * {@link java.util.regex.Pattern}.{@link java.util.regex.Pattern#compile compile}(<i>regex</i>)
     * .{@link java.util.regex.Pattern#split(java.lang.CharSequence,int) split}(<i>str</i>, <i>n</i>)
     * </tt>
     * </blockquote>
     *
     * @param regex The delimiting regular expression
     * @param limit The result threshold
     * @return The array of strings computed by splitting this string
     *         around matches of the given regular expression
     * @throws java.util.regex.PatternSyntaxException
     *          If the regular expression's syntax is invalid
     * @see java.util.regex.Pattern
     */
    public String[] split(String regex, int limit) {
        return java.util.regex.Pattern.compile(regex).split(this, limit);
    }

    public int codePointAt(int index) {
        return Character.codePointAt(this, index);
    }

    public int codePointBefore(int index) {
        return Character.codePointBefore(this, index);
    }

    public int codePointCount(int beginIndex, int endIndex) {
        return Character.codePointCount(this, beginIndex, endIndex);
    }

    public int offsetByCodePoints(int index, int codePointOffset) {
        return Character.offsetByCodePoints(this, index, codePointOffset);
    }


    /**
     * Returns a String that represents the character sequence in the
     * array specified.
     *
     * @param data The array to convert to a string.
     * @return A newly allocated string representing the same sequence of
     *         characters contained in the array argument.
     */
    public static String copyValueOf(char data[]) {
        return new String(data, 0, data.length);
    }


    /**
     * @param data   The array to convert to a string.
     * @param offset The initial offset.
     * @param count  The length.
     */
    public static String copyValueOf(char data[], int offset, int count) {
        return new String(data, offset, count);
    }

    /**
     * Returns the string representation of the <code>Object</code> argument.
     *
     * @param obj an <code>Object</code>.
     * @return if the argument is <code>null</code>, then a string equal to
     *         <code>"null"</code>; otherwise, the value of
     *         <code>obj.toString()</code> is returned.
     * @see java.lang.Object#toString()
     */
    public static String valueOf(Object obj) {
        return (obj == null) ? "null" : obj.toString();
    }


    /**
     * Returns the string representation of the <code>char</code> array
     * argument. The contents of the character array are copied; subsequent
     * modification of the character array does not affect the newly
     * created string.
     *
     * @param data A <code>char</code> array.
     * @return A newly allocated string representing the same sequence
     *         of characters contained in the character array argument.
     */
    public static String valueOf(char data[]) {
        return new String(data, 0, data.length);
    }

    /**
     * Returns the string representation of a specific subarray of the
     * <code>char</code> array argument.
     * <p>
     * The <code>offset</code> argument is the index of the first
     * character of the subarray. The <code>count</code> argument
     * specifies the length of the subarray. The contents of the subarray
     * are copied; subsequent modification of the character array does not
     * affect the newly created string.
     *
     * @param data   The character array.
     * @param offset Initial offset of the subarray.
     * @param count  Length of the subarray.
     * @return A newly allocated string representing the
     *         sequence of characters contained in the
     *         subarray of the character array argument.
     * @throws NullPointerException           if <code>data</code> is
     *                                        <code>null</code>.
     * @throws IndexOutOfBoundsException if <code>offset</code> is
     *                                   negative, or <code>count</code> is negative, or
     *                                   <code>offset+count</code> is larger than
     *                                   <code>data.length</code>.
     */
    public static String valueOf(char data[], int offset, int count) {
        return new String(data, offset, count);
    }

    /**
     * Returns the string representation of the <code>boolean</code> argument.
     *
     * @param b a <code>boolean</code>.
     * @return if the argument is <code>true</code>, a string equal to
     *         <code>"true"</code> is returned; otherwise, a string equal to
     *         <code>"false"</code> is returned.
     */
    public static String valueOf(boolean b) {
        return b ? "true" : "false";
    }

    /**
     * Returns the string representation of the <code>char</code>
     * argument.
     *
     * @param c a <code>char</code>.
     * @return A newly allocated string of length <code>1</code> containing
     *         as its single character the argument <code>c</code>.
     */
    public static String valueOf(char c) {
        // Chars below 256 fit the 8-bit form.
        return (c < 256) ? new String(new byte[]{(byte) c}, 0, 1, true) :
                new String(new char[]{c}, 0, 1, true);
    }

    /**
     * Returns the string representation of the <code>int</code> argument.
     *
     * @param i an <code>int</code>.
     * @return a string representation of the <code>int</code> argument.
     * @see java.lang.Integer#toString(int, int)
     */
    public static String valueOf(int i) {
        int digits;
        int val = i;
        boolean neg = (i < 0);
        boolean maxNeg = false;

        if (val == 0) {
            // Zero is handled first because the digit loop below writes nothing for 0.
            return new String("0");
        } else {
            if (neg) {
                // Negating Integer.MIN_VALUE overflows back to itself. MAX_VALUE is used instead
                // and the last digit is fixed up after the loop.
                if (i == 0x80000000)    // Math.abs does not work here
                {
                    val = 0x7FFFFFFF;
                    maxNeg = true;
                } else {
                    val = -val;
                }
            }

            // Determine the required size of the array (decimal digits only)
            if (val > 99999) {
                if (val > 99999999) {
                    if (val > 999999999) {
                        digits = 10;
                    } else {
                        digits = 9;
                    }
                } else if (val > 9999999) {
                    digits = 8;
                } else if (val > 999999) {
                    digits = 7;
                } else {
                    digits = 6;
                }
            } else if (val > 999) {
                if (val > 9999) {
                    digits = 5;
                } else {
                    digits = 4;
                }
            } else if (val > 9) {
                if (val > 99) {
                    digits = 3;
                } else {
                    digits = 2;
                }
            } else {
                digits = 1;
            }
            // The digit count comes from comparisons against 9, 99, up to 999999999, plus one for
            // the sign. For example, -42 gives 2 + 1 = 3 bytes, "-42".
            if (neg) {
                digits++;
            }

            byte[] buf = new byte[digits];
            int charPos = digits;

            if (neg) {
                buf[0] = (byte) '-';    // Set sign
            }

            // -- Write low digits
            while (val > 0) {
                charPos -= 1;
                // Digits are written right to left. The loop stops at 0 before reaching buf[0],
                // which keeps the '-'.
                buf[charPos] = (byte) ((char) (val % 10) + '0');
                val = val / 10;
            }
            // Cover Integer.MIN_VALUE (-2147483648)
            if (maxNeg) {
                // 2147483647 ends in 7, so adding 1 to the last byte gives "-2147483648" without a
                // carry.
                buf[digits - 1] += 1;
            }
            return new String(buf, 0, digits, true);
        }
    }

    /**
     * Returns the string representation of the <code>long</code> argument.
     *
     * @param l a <code>long</code>.
     * @return a string representation of the <code>long</code> argument.
     * @see java.lang.Long#toString(long)
     */
    public static String valueOf(long l) {
        // Values in int range go to valueOf(int). Integer.MIN_VALUE is handled here because of <=,
        // so every value here has at least 10 digits, which is why the smallest count below is 10.
        if (l > Integer.MAX_VALUE || l <= Integer.MIN_VALUE) {
            int digits;
            long val = l;
            boolean neg = (l < 0);
            boolean maxNeg = false;

            if (neg) {
                if (l == 0x8000000000000000L)    // Math.abs does not work here
                {
                    val = 0x7FFFFFFFFFFFFFFFL;
                    maxNeg = true;
                } else {
                    val = -val;
                }
            }

            // Determine the required size of the array (decimal digits only)
            if (val > 99999999999999L) {
                if (val > 99999999999999999L) {
                    if (val > 999999999999999999L) {
                        digits = 19;
                    } else {
                        digits = 18;
                    }
                } else if (val > 9999999999999999L) {
                    digits = 17;
                } else if (val > 999999999999999L) {
                    digits = 16;
                } else {
                    digits = 15;
                }
            } else if (val > 99999999999L) {
                if (val > 9999999999999L) {
                    digits = 14;
                } else if (val > 999999999999L) {
                    digits = 13;
                } else {
                    digits = 12;
                }
            } else if (val > 9999999999L) {
                digits = 11;
            } else {
                digits = 10;
            }
            if (neg) {
                digits++;
            }

            byte[] buf = new byte[digits];
            int charPos = digits;

            if (neg) {
                buf[0] = (byte) '-';    // Set sign
            }

            // -- Write low digits
            while (val > 0) {
                charPos -= 1;
                // The remainder is 0 to 9, so narrowing it to int loses nothing.
                buf[charPos] = (byte) ((char) (int) (val % 10) + '0');
                val = val / 10;
            }
            // Cover Long.MIN_VALUE (-9223372036854775808L)
            if (maxNeg) {
                // 9223372036854775807 ends in 7, so the last byte becomes '8' without a carry.
                buf[digits - 1] += 1;
            }
            return new String(buf, 0, digits, true);
        } else {
            return valueOf((int) l);
        }
    }

    /**
     * Returns the string representation of the <code>float</code> argument.
     * <p>
     * The representation is exactly the one returned by the
     * <code>Float.toString</code> method of one argument.
     *
     * @param f a <code>float</code>.
     * @return a string representation of the <code>float</code> argument.
     * @see java.lang.Float#toString(float)
     */
    public static String valueOf(float f) {
        return Float.toString(f);
    }

    /**
     * Returns the string representation of the <code>double</code> argument.
     * <p>
     * The representation is exactly the one returned by the
     * <code>Double.toString</code> method of one argument.
     *
     * @param d a <code>double</code>.
     * @return a  string representation of the <code>double</code> argument.
     * @see java.lang.Double#toString(double)
     */
    public static String valueOf(double d) {
        return Double.toString(d);
    }

    /**
     * Replaces each substring of this string that matches the given <a
     * href="../util/regex/Pattern.html#sum">regular expression</a> with the
     * given replacement.
     *
     * <p> An invocation of this method of the form
     * <i>str</i><tt>.replaceAll(</tt><i>regex</i><tt>,</tt>&nbsp;<i>repl</i><tt>)</tt>
     * yields exactly the same result as the expression
     *
     * <blockquote><pre>
     * {@link java.util.regex.Pattern}.{@link java.util.regex.Pattern#compile compile}(<i>regex</i>).
     * {@link java.util.regex.Pattern#matcher(java.lang.CharSequence) matcher}(<i>str</i>).
     * {@link java.util.regex.Matcher#replaceAll replaceAll}(<i>repl</i>)
     * </pre></blockquote>
     *
     * @param regex       The regular expression to which this string is to be matched
     * @param replacement The string to be substituted for each match
     * @return The resulting <tt>String</tt>
     * @throws java.util.regex.PatternSyntaxException
     *          If the regular expression's syntax is invalid
     * @see java.util.regex.Pattern
     */
    public String replaceAll(String regex, String replacement) {
        return Pattern.compile(regex).matcher(this).replaceAll(replacement);
    }

    /**
     * Replaces the first substring of this string that matches the given <a
     * href="../util/regex/Pattern.html#sum">regular expression</a> with the
     * given replacement.
     *
     * <p> An invocation of this method of the form
     * <i>str</i><tt>.replaceFirst(</tt><i>regex</i><tt>,</tt>&nbsp;<i>repl</i><tt>)</tt>
     * yields exactly the same result as the expression
     *
     * <blockquote><pre>
     * {@link java.util.regex.Pattern}.{@link java.util.regex.Pattern#compile compile}(<i>regex</i>).
     * {@link java.util.regex.Pattern#matcher(java.lang.CharSequence) matcher}(<i>str</i>).
     * {@link java.util.regex.Matcher#replaceFirst replaceFirst}(<i>repl</i>)
     * </pre></blockquote>
     *
     * @param regex       The regular expression to which this string is to be matched
     * @param replacement The string to be substituted for the first match
     * @return The resulting <tt>String</tt>
     * @throws java.util.regex.PatternSyntaxException
     *          If the regular expression's syntax is invalid
     * @see java.util.regex.Pattern
     */
    public String replaceFirst(String regex, String replacement) {
        return Pattern.compile(regex).matcher(this).replaceFirst(replacement);
    }

    /**
     * Searches for s's text with indexOf(String); a null s throws NullPointerException at
     * s.toString().
     */
    public boolean contains(CharSequence s) {
        boolean result = true;
        int index = indexOf(s.toString());

        if (index == -1) {
            result = false;
        }
        return result;
    }


    char[] getActualChars() {
        // Returns null for an 8-bit string. For a 16-bit string it returns the string's own shared
        // buffer, which must be read starting at getActualCharOffset.
        return ((this.count & STRING_TYPE_BIT) == 0) ? null : (char[]) this.buf;
    }

    int getActualCharOffset() {
        return this.offset;
    }

    /**
     * 8-bit contents are widened into a fresh char[] at offset 0. A 16-bit string passes its own
     * buffer and offset, so the encoder must not write into chars.
     */
    public byte[] getBytes(Encoder encoder) {
        // Encode using the specified encoder
        int len = this.count & STRING_LENGTH_MASK;
        char chars[];
        int offset;

        if ((this.count & STRING_TYPE_BIT) == 0) {
            byte b1[] = (byte[]) this.buf;

            chars = new char[len];
            VelviViaSystem.arraycopyB2C(b1, this.offset, chars, 0, len);
            offset = 0;
        } else {
            // 16 bit string
            chars = (char[]) this.buf;
            offset = this.offset;
        }
        return encoder.CharToByte(chars, offset, len);
    }

    // Warning, this method is used by several string constructors. Do not
    // use this except for creating brand new and unique new strings
    static native Object construct8bit(char value[], int offset, int count);

    private static native String intern0(String s);

    /**
     * Takes the text after the last ':' of the message and parses it as an int, so the message
     * must end in ':' followed by a number. A null message throws NullPointerException. With no
     * colon the whole message is parsed, and text that is not a number throws
     * NumberFormatException instead of the index exception.
     */
    private static int getIntFromException(Exception x) {
        String message = x.getMessage();
        int colon = message.lastIndexOf(":");
        String intAsString = message.substring(colon + 1, message.length());

        return Integer.parseInt(intAsString);
    }

    /**
     * fromIndex is a character index relative to loffset; the result is relative to loffset too,
     * or -1.
     */
    private static int lastIndexOfImpl(Object lvalue,
                                       int lcount,
                                       int loffset,
                                       int rvalue,
                                       int fromIndex) {
        // Check for fromIndex out-of-range

        if ((lcount & STRING_LENGTH_MASK) <= fromIndex) {
            // A fromIndex at or past the end is clamped to the last index. A negative one leaves
            // off below end, so the loop never runs and -1 comes back.
            fromIndex = (lcount & STRING_LENGTH_MASK) - 1;
        }

        // Calculate offset range to search within
        int off = fromIndex + loffset;
        int end = loffset;

        if ((lcount & STRING_TYPE_BIT) == 0) {
            byte bvalue[] = (byte[]) lvalue;

            while (off >= end) {
                // The unsigned byte is compared with the int ch, so a ch above 0xff never matches
                // in an 8-bit string.
                if ((bvalue[off] & 0xff) == rvalue) {
                    return off - loffset;
                }
                off--;
            }
        } else {
            char cvalue[] = (char[]) lvalue;

            while (off >= end) {
                if (cvalue[off] == rvalue) {
                    return off - loffset;
                }
                off--;
            }
        }
        return -1;
    }

    /**
     * Counts are raw, so each type bit picks byte[] or char[] for its side. Offsets are absolute
     * buffer indexes.
     */
    private static boolean equalsImpl(Object lvalue,
                                      int lcount,
                                      int loffset,
                                      Object rvalue,
                                      int rcount,
                                      int roffset) {
        // if counts are not equal, cannot be equal
        if ((lcount & STRING_LENGTH_MASK) != (rcount & STRING_LENGTH_MASK)) {
            // Different lengths return false before either buffer is read.
            return false;
        }

        // OK, must do the item by item compare
        int numITC = loffset + (lcount & STRING_LENGTH_MASK);

        // numITC is the end index in the left buffer; the right index k advances in step from
        // roffset.
        if ((lcount & STRING_TYPE_BIT) == 0) {
            byte b1[] = (byte[]) lvalue;

            if ((rcount & STRING_TYPE_BIT) == 0) {
                // Straight 8 bit compare
                byte b2[] = (byte[]) rvalue;

                for (int i = loffset, k = roffset; i < numITC; i++, k++) {
                    if (b1[i] != b2[k]) {
                        return false;
                    }
                }
            } else {
                // Mix 8 / 16 bit compare
                char b2[] = (char[]) rvalue;

                for (int i = loffset, k = roffset; i < numITC; i++, k++) {
                    char s1 = (char) (b1[i] & 0xff);
                    char s2 = b2[k];

                    if (s1 != s2) {
                        return false;
                    }
                }
            }
        } else {
            char b1[] = (char[]) lvalue;

            if ((rcount & STRING_TYPE_BIT) == 0) {
                // Mix 16 / 8 bit compare
                byte b2[] = (byte[]) rvalue;

                for (int i = loffset, k = roffset; i < numITC; i++, k++) {
                    if (b1[i] != (char) (b2[k] & 0xff)) {
                        return false;
                    }
                }
            } else {
                // Straight 16 bit compare
                char b2[] = (char[]) rvalue;

                for (int i = loffset, k = roffset; i < numITC; i++, k++) {
                    if (b1[i] != b2[k]) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    static int lastIndexOfImpl(Object sourceValue,
                               int sourceCount,
                               int sourceOffset,
                               String str,
                               int fromIndex) {
        // An empty str matches at fromIndex clamped to the source length, or nowhere when
        // fromIndex is negative.
        if ((str.count & STRING_LENGTH_MASK) == 0) {
            if (fromIndex < 0) {
                return -1;
            }

            if (fromIndex > (sourceCount & STRING_LENGTH_MASK)) {
                fromIndex = sourceCount & STRING_LENGTH_MASK;
            }
            return fromIndex;
        }

        // Moves fromIndex back so that str fits. For a str longer than the source it becomes
        // negative and nothing is found.
        if ((sourceCount & STRING_LENGTH_MASK) < (fromIndex + (str.count & STRING_LENGTH_MASK))) {
            fromIndex = (sourceCount & STRING_LENGTH_MASK) - (str.count & STRING_LENGTH_MASK);
        }

        // Candidates are found by scanning backward for str's first char, then checked in full.
        char strFirstChar = str.charAt(0);
        int i = lastIndexOfImpl(sourceValue, sourceCount, sourceOffset, strFirstChar, fromIndex);
        // equalsImpl reads sourceValue according to the type bit in the count it is given. So
        // str's length is paired with the source's type bit; passing str.count with its own bit
        // would cast the source array to the wrong type when the widths differ.
        int lcount = str.count;

        // Length of str with the buffer type of the source
        if ((sourceCount & STRING_TYPE_BIT) != 0) {
            lcount |= STRING_TYPE_BIT;
        } else {
            lcount &= STRING_LENGTH_MASK;
        }

        while (i != -1) {
            if (equalsImpl(sourceValue, lcount, i + sourceOffset, str.buf, str.count, str.offset)) {
                return i;
            }
            // The scan resumes one position before the rejected candidate.
            i = lastIndexOfImpl(sourceValue, sourceCount, sourceOffset, strFirstChar, i - 1);
        }
        return -1;
    }

    /**
     * Called only with masked counts and arrays of the same width.
     */
    private static native int nativeIndexOfImpl(Object source,
                                                int sourceCount,
                                                int sourceOffset,
                                                Object target,
                                                int targetCount,
                                                int targetOffset,
                                                int fromIndex);

    /**
     * Counts are raw, so each side's type bit picks byte[] or char[]. fromIndex and the result are
     * character indexes relative to sourceOffset, not buffer indexes.
     */
    public static int indexOfImpl(Object source,
                                  int sourceCount,
                                  int sourceOffset,
                                  Object target,
                                  int targetCount,
                                  int targetOffset,
                                  int fromIndex) {
        // A negative fromIndex searches from 0.
        if (fromIndex < 0) {
            fromIndex = 0;
        }

        int targetLeft = targetCount & STRING_LENGTH_MASK;
        int sourceLeft = sourceCount & STRING_LENGTH_MASK;

        // This also returns -1 for an empty target when fromIndex is past the end.
        if ((fromIndex + targetLeft) > sourceLeft) {
            return -1;
        }

        if (targetLeft == 0) {
            // For an empty target, a fromIndex equal to a non-zero source length gives -1; every
            // other fromIndex that passed the check above is returned. So "".indexOf("") is 0 and
            // "ab".indexOf("", 2) is -1.
            if (fromIndex >= sourceLeft && fromIndex != 0) {
                return -1;
            } else {
                return fromIndex;
            }
        }

        int sourceIndex;
        int targetIndex = targetOffset;
        int targetEnd = targetIndex + targetLeft;
        int sourceStart = sourceOffset + fromIndex;
        int sourceEnd = sourceOffset + sourceLeft;

        // Same-width pairs go to nativeIndexOfImpl with masked counts; mixed-width pairs use the
        // loops below.
        if ((sourceCount & STRING_TYPE_BIT) == 0) {
            if ((targetCount & STRING_TYPE_BIT) == 0) {
                // 8 Bit Strings, do native call for better performance

                return nativeIndexOfImpl(source, sourceLeft, sourceOffset, target, targetLeft, targetOffset, fromIndex);
            } else {
                byte sval[] = (byte[]) source;
                char tval[] = (char[]) target;

                // Source is byte array, target is char array
                for (sourceIndex = sourceStart; sourceIndex < sourceEnd; sourceIndex++) {
                    char c = (char) (sval[sourceIndex] & 0xff);

                    if (c == tval[targetIndex]) {
                        if (targetIndex == targetOffset) {
                            // sourceStart records where the current partial match began and
                            // becomes the result once the whole target has matched.
                            sourceStart = sourceIndex;
                        }
                        if (++targetIndex == targetEnd) {
                            return sourceStart - sourceOffset;
                        }
                    } else {
                        if (targetIndex != targetOffset) {
                            // On a mismatch after k matched chars, sourceIndex moves back by k and
                            // the loop's ++ resumes one past the start of that partial match. For
                            // example, source "aab" and target "ab": a match starts at 0 and fails
                            // at 1, the search restarts at 1 and succeeds, returning 1.
                            sourceIndex -= (targetIndex - targetOffset);
                        }
                        targetIndex = targetOffset;
                    }
                }
            }
            return -1;
        } else {
            char cval[] = (char[]) source;

            if ((targetCount & STRING_TYPE_BIT) == 0) {
                // Source is char array, target is byte array
                byte tval[] = (byte[]) target;

                for (sourceIndex = sourceStart; sourceIndex < sourceEnd; sourceIndex++) {
                    if (cval[sourceIndex] == (char) (tval[targetIndex] & 0xff)) {
                        if (targetIndex == targetOffset) {
                            sourceStart = sourceIndex;
                        }
                        if (++targetIndex == targetEnd) {
                            return sourceStart - sourceOffset;
                        }
                    } else {
                        if (targetIndex != targetOffset) {
                            sourceIndex -= (targetIndex - targetOffset);
                        }
                        targetIndex = targetOffset;
                    }
                }
                return -1;
            } else {
                return nativeIndexOfImpl(source, sourceLeft, sourceOffset, target, targetLeft, targetOffset, fromIndex);
            }
        }
    }

    // Decodes UTF8 into 8 bit characters; returns -1 if a character does not fit in 8 bits
    private static int decodeUTF8(byte[] buf, int off, int len, byte[] newbuf) {
        int newlen = 0;

        // --- Scan for a UF8 encoded character
        for (int i = off, end = off + len; i < end; i++) {
            // Masking makes the byte 0 to 255 so the lead-byte ranges compare as unsigned values.
            int c0 = (int) buf[i] & 0x0ff;

            if (c0 <= 0x7f) {
                newbuf[newlen++] = (byte) c0;
            } else {
                // Only two-byte sequences (lead byte 0xC0 to 0xDF) can decode to a char up to
                // 0xff. Any other non-ASCII lead byte returns -1 so the caller switches to the
                // char decoder.
                if ((c0 < UTF8_1ST_OF_2_MIN) || (c0 > 0xdf)) {
                    return -1;    // --- Not an 8 bit character
                }

                // A lead byte that is the last input byte also returns -1.
                if (++i >= end) {
                    return -1;    // --- Mangled UTF8
                }

                int c1 = (int) buf[i] & 0x0ff;

                if ((c1 & 0xc0) != 0x80) {
                    return -1;    // --- Mangled UTF8
                }

                // For example, C3 A9 gives (0x03 << 6) | 0x29 = 0xE9, which fits, while C4 80
                // gives 0x100 and returns -1.
                int result = ((c0 & 0x1f) << 6) | (c1 & 0x3f);

                if (result > 0xff) {
                    return -1;
                }
                newbuf[newlen++] = (byte) result;
            }
        }
        return newlen;
    }

    /**
     * Decodes into UTF-16 chars and never fails: bad or cut-off sequences become U+FFFD. Returns
     * the number of chars written. Every char written consumes at least one byte (a four-byte
     * sequence gives two chars), so newbuf needs at least len chars.
     */
    private static int decodeUTF8(byte[] buf, int off, int len, char[] newbuf) {
        int newlen = 0;

        // --- Scan for a UF8 encoded character
        for (int i = off, end = off + len; i < end; i++) {
            int c0 = (int) buf[i] & 0x0ff;

            if (c0 <= 0x7f) {
                newbuf[newlen++] = (char) c0;
                continue;
            }

            if ((c0 >= 0xc0) && (c0 <= 0xdf)) {
                if (++i < end) {
                    int c1 = (int) buf[i] & 0x0ff;

                    if ((c1 >= 0x80) && (c1 <= 0xbf)) {
                        // c0 lies in 0xC0 to 0xDF here, so c0 & 0x3f equals c0 & 0x1f. For
                        // example, C3 A9 gives 0xE9.
                        newbuf[newlen++] = (char) (((c0 & 0x3f) << 6) |
                                (c1 & 0x3f));
                        continue;
                    }
                }
                // A missing or invalid second byte yields one U+FFFD. The i-- makes the loop read
                // that byte again as a new lead byte; at the end of the input, i-- followed by the
                // loop's i++ simply leaves the loop.
                newbuf[newlen++] = '\uFFFD';
                i--;
                continue;
            }

            if ((c0 >= 0xe0) && (c0 <= 0xef)) {
                // (i + 2) < end means both continuation bytes are present.
                if ((i + 2) < end) {
                    int c1 = (int) buf[++i] & 0x0ff;

                    if ((c1 & 0xc0) == 0x80) {
                        int c2 = (int) buf[++i] & 0x0ff;

                        if ((c2 & 0xc0) == 0x80) {
                            // For example, E2 82 AC gives (0x2 << 12) | (0x02 << 6) | 0x2C =
                            // 0x20AC.
                            newbuf[newlen++] =
                                    (char) (((c0 & 0x0f) << 12) |
                                            ((c1 & 0x3f) << 6) |
                                            ((c2 & 0x3f)));
                            continue;
                        }
                    }
                    // After a bad continuation byte, i-- steps back one so the loop re-reads the
                    // byte that failed. The lead byte and any valid bytes before it are consumed
                    // by this one U+FFFD.
                    newbuf[newlen++] = '\uFFFD';
                    i--;
                    continue;
                }
                // Fewer than three bytes remain: one U+FFFD is written and the loop stops, so the
                // trailing bytes are dropped.
                newbuf[newlen++] = '\uFFFD';
                break;
            }

            if ((c0 >= 0xf0) && (c0 <= 0xf4)) {
                if ((i + 3) < end) {
                    int c1 = (int) buf[++i] & 0x0ff;

                    if ((c1 & 0xc0) == 0x80) {
                        int c2 = (int) buf[++i] & 0x0ff;

                        if ((c2 & 0xc0) == 0x80) {
                            int c3 = (int) buf[++i] & 0x0ff;

                            if ((c3 & 0xc0) == 0x80) {
                                // For example, F0 9F 98 80 gives (0x1F << 12) | (0x18 << 6) =
                                // 0x1F600.
                                int ucs4 = ((c0 & 0x07) << 18) |
                                        ((c1 & 0x3f) << 12) |
                                        ((c2 & 0x3f) << 6) |
                                        ((c3 & 0x3f));

                                // Supplementary code points are split into a surrogate pair. For
                                // example, 0x1F600 - 0x10000 = 0xF600; the high char is (0xF600 >>
                                // 10) + 0xD800 = 0xD83D and the low char is 0x200 + 0xDC00 =
                                // 0xDE00.
                                ucs4 -= 0x10000;
                                newbuf[newlen++] =
                                        (char) ((ucs4 >> 10) + 0xD800);
                                newbuf[newlen++] =
                                        (char) ((ucs4 & 0x3FF) + 0xDC00);
                                continue;
                            }
                        }
                    }
                    newbuf[newlen++] = '\uFFFD';
                    i--;
                    continue;
                }
                // Fewer than four bytes remain: one U+FFFD is written and the loop stops, dropping
                // the trailing bytes.
                newbuf[newlen++] = '\uFFFD';
                break;
            }

            if ((c0 >= 0xf5) && (c0 <= 0xf7)) {
                // For lead bytes 0xF5 to 0xF7, three more bytes are skipped; for 0xF8 to 0xFB,
                // four; for 0xFC to 0xFD, five. Each case yields one U+FFFD without looking at the
                // skipped bytes, and skipping past the end ends the loop.
                newbuf[newlen++] = '\uFFFD';
                i += 3;
                continue;
            }

            if ((c0 >= 0xf8) && (c0 <= 0xfb)) {
                newbuf[newlen++] = '\uFFFD';
                i += 4;
                continue;
            }

            if ((c0 >= 0xfc) && (c0 <= 0xfd)) {
                newbuf[newlen++] = '\uFFFD';
                i += 5;
                continue;
            }

            // Any other byte, such as a stray continuation byte 0x80 to 0xBF, 0xFE or 0xFF,
            // becomes one U+FFFD.
            newbuf[newlen++] = '\uFFFD';
        }
        return newlen;
    }
}
