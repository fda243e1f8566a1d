package java.lang;

import COM.velvivia.util.DoubleStringUtil;

/**
 * The {@link Float} class wraps a value of the primitive type
 * <tt>float</tt> in an object. An object of type <tt>Float</tt>
 * contains a single field whose type is <tt>float</tt>.
 *
 * <p>In addition, this class provides several methods for converting
 * a <tt>float</tt> to a string and a string to a <tt>float</tt>, as
 * well as other constants and methods useful when dealing with a
 * <tt>float</tt>.
 *
 */
public final class Float extends Number implements Comparable<Float> {
    /**
     * The mask selecting the sign bit of a <tt>float</tt>.
     */
    public static final int SignBit = specialValue(-1);
    /**
     * Static fields initialize in textual order, so these three must stay above the constants
     * built from them.
     */
    public static final int InfBits = specialValue(1);
    private static final int NaNBits = specialValue(0);

    /**
     * The {@link Class} instance representing the primitive type
     * <code>float</code>.
     */
    @SuppressWarnings("unchecked")
    public static final Class<Float>        TYPE = getType();

    /**
     * The number of bits used to represent a <tt>float</tt> value.
     */
    public static final int SIZE = 32;

    /**
     * A constant holding the largest positive finite value of type
     * <tt>float</tt>, (2-2<sup>-23</sup>)&middot;2<sup>127</sup>.  It
     * is equal to the hexadecimal floating-point literal
     * <tt>0x1.fffffeP+127f</tt> and also equal to
     * <tt>Float.intBitsToFloat(0x7f800000-1)</tt>.
     */
    public final static float MAX_VALUE = intBitsToFloat(InfBits-1);

    /**
     * A constant holding the smallest positive nonzero value of type
     * <tt>float</tt>, 2<sup>-149</sup>. It is equal to the
     * hexadecimal floating-point literal <tt>0x0.000002P-126f</tt>
     * and also equal to <tt>Float.intBitsToFloat(1)</tt>.
     */
    public final static float MIN_VALUE = intBitsToFloat(1);

    /**
     * A Not-a-Number (NaN) value of type <tt>float</tt>.
     */
    public final static float NaN = intBitsToFloat(NaNBits);

    /**
     * A constant holding the negative infinity of type
     * <tt>float</tt>. It is equal to the value returned by
     * <tt>Float.intBitsToFloat(0xff800000)</tt>.
     */
    public final static float NEGATIVE_INFINITY = intBitsToFloat( SignBit | InfBits);

    /**
     * A constant holding the positive infinity of type
     * <tt>float</tt>. It is equal to the value returned by
     * <tt>Float.intBitsToFloat(0x7f800000)</tt>.
     */
    public final static float POSITIVE_INFINITY = intBitsToFloat(InfBits);

    /** use serialVersionUID for interoperability */
   private final static long serialVersionUID = -2671257302660747028L;

   /**
	 * The value of the Float.
	 *
	 */
	public float value;

	/**
	 * Constructs a newly allocated <code>Float</code> object that
	 * represents the primitive <code>float</code> argument.
	 *
	 * @param   val   the value to be represented by the
	 * @			<code>Float</code>.
	 */
	public Float(float val)
	{
		value = val;
	}

	/**
	 * Constructs a newly allocated <code>Float</code> instance that
	 * represents the floating-point value of type <code>float</code>
	 * represented by the argument.
	 *
	 * @param      s   a string to be converted to a <code>Float</code>.
	 * @throws     NumberFormatException  if the string does not contain a
	 *               parsable number.
	 * @exception  NumberFormatException  if the string does not contain a
	 * 			parsable <code>float</code>.
	 * @see        java.lang.Float#valueOf(String)
	 */
	public Float(String s) throws NumberFormatException
	{
		// A null s throws NullPointerException from toCharArray.
		value = FloatConverter.strtof(s.toCharArray());
	}

	/**
	 * Constructs a newly allocated <code>Float</code> instance that
	 * represents the supplied double value.
	 *
	 * @param      d   a <code>double</code> to be converted to a <code>Float</code>.
	 */
	public Float(double d)
	{
		// Narrowing rounds to nearest; magnitudes beyond float range become infinity.
		value = (float)d;
	}

	/**
	 * Returns the value of this <code>Float</code> as a <code>byte</code>.
	 */
	public byte byteValue()
	{
		// Converts through int, then keeps the low 8 bits: 300.7f gives 300, then 44. NaN gives 0.
		return (byte)value;
	}

	/**
	 * Compares two <tt>Float</tt> objects numerically.
	 * See {@link #compare(float, float)} for a description of
	 * the numerical comparison technique.
	 *
	 * @param	anotherFloat			the <code>Float</code> to be compared.
	 * @return	the value <code>0</code> if the argument is a
	 * @		<code>Float</code> numerically equal to this
	 * @		<code>Float</code>; a value less than
	 * @		<code>0</code> if this <code>Float</code>
	 * @		is numerically less than the argument
	 * @		<code>float</code>; and a value greater
	 * @		than <code>0</code> if this <code>Float</code>
	 * @		is numerically greater than the
	 * @		argument <code>float</code> (signed comparison).
	 */
	public int compareTo(Float anotherFloat)
	{
		return compare(value, anotherFloat.value);
	}

	/**
	 * Returns the value of this {@link Float} as a <code>double</code>.
	 */
	public double doubleValue()
	{
		return value;
	}

	public boolean equals(Object obj)
	{
		if (!(obj instanceof Float))
			return false;
		// Compares bit patterns, so 0.0f and -0.0f differ. Magnitude bits above InfBits mark a NaN
		// of any payload or sign.
		int bits = Float.floatToIntBits(value), bits2 = Float.floatToIntBits(((Float)obj).value);
		// two NaN values are equal
		if ((bits & ~SignBit) > InfBits && (bits2 & ~SignBit) > InfBits)
			return true;

		return (bits == bits2);
	}

	/**
	 * Returns the representation of the specified floating-point value
	 * according to the IEEE 754 floating-point "single format" bit
	 * layout.
	 *
	 * <p>Bit 31 (the bit that is selected by the mask
	 * <code>0x80000000</code>) represents the sign of the floating-point
	 * number.
	 * <br>Bits 30-23 (the bits that are selected by the mask
	 * <code>0x7f800000</code>) represent the exponent.
	 * <br>Bits 22-0 (the bits that are selected by the mask
	 * <code>0x007fffff</code>) represent the significand (sometimes called
	 * the mantissa) of the floating-point number.
	 *
	 * @param value a floating-point number.
	 * @return the bit representation of the specified floating-point number.
	 * @see java.lang.Float#intBitsToFloat(int)
	 */
	public static native int floatToIntBits(float value);

	/**
	 * Returns a hexadecimal string representation of the
	 * <code>float</code> argument.
	 *
	 * <ul>
	 * <li>If the argument is NaN, the result is the string
	 *     &quot;<code>NaN</code>&quot;.
	 * <li>Positive infinity produces the result <code>"Infinity"</code>
	 * and negative infinity produces the result <code>"-Infinity"</code>.
	 * <li>Zero and normalized values are formatted by
	 * {@link DoubleStringUtil#toHexString}.
	 * <li>A denormalized value is represented by the characters
	 * <code>"0x0."</code> (preceded by '<code>-</code>' if negative)
	 * followed by a hexadecimal representation of the significand
	 * with trailing zeros removed, followed by <code>"p-126"</code>.
	 * </ul>
	 *
	 * @param f
	 *            the <code>float</code> to convert
	 * @return a hex string representation of the specified value.
	 */
	public static String toHexString(float f) {
		// Only NaN is unequal to itself.
		if (f != f) {
			// NaN
			return "NaN"; //$NON-NLS-1$
		}
		if (f == POSITIVE_INFINITY) {
			return "Infinity"; //$NON-NLS-1$
		}
		if (f == NEGATIVE_INFINITY) {
			return "-Infinity"; //$NON-NLS-1$
		}

		int floatBit = floatToIntBits(f);
		// True for both +0.0f and -0.0f.
		if (f == 0) {
			// Zero
			return DoubleStringUtil.toHexString(f, 6, -1);
		}

		// Normalized number
		if (((floatBit >> 23) & 0xFF) != 0) {
			return DoubleStringUtil.toHexString(f, 6, -1);
		}

		// Denormalized number
		StringBuilder hexString = new StringBuilder(
				(f < 0) ? "-0x0." : "0x0."); //$NON-NLS-1$ //$NON-NLS-2$
		// significand = 0.xxxx ... xxx
		int significand = (floatBit & 0x7FFFFF) * 2;
		// Doubling turned the 23 fraction bits into 24, six hex digits. MIN_VALUE gives "2",
		// padded to "000002", printing 0x0.000002p-126.
		String significandString = Integer.toHexString(significand);
		// Restores the leading zeros that Integer.toHexString drops.
		for (int i = significandString.length(); i < 6; i++) {
			hexString.append('0'); //$NON-NLS-1$
		}

		int endIndex = significandString.length();
		// A subnormal has a nonzero fraction, so a digit always remains.
		while (endIndex != 0
				&& significandString.charAt(endIndex - 1) == '0') {
			endIndex--;
		}
		hexString.append(significandString.substring(0, endIndex));

		hexString.append("p-126"); //$NON-NLS-1$
		return hexString.toString();
	}

	/**
	 * Compares the two specified <tt>float</tt> values. The sign
	 * of the integer value returned is the same as that of
	 * <pre style="padding-left: 2em"><tt>
	 *    new Float(f1).compareTo(new Float(f2))</tt>.</pre>
	 *
	 * @param   f1        the first <tt>float</tt> to compare.
	 * @param   f2        the second <tt>float</tt> to compare.
	 * @return  the value <tt>0</tt> if <tt>f1</tt> is
	 * @		numerically equal to <tt>f2</tt>; a value less than
	 * @		<tt>0</tt> if <tt>f1</tt> is numerically less than
	 * @		<tt>f2</tt>; and a value greater than <tt>0</tt>
	 * @		if <tt>f1</tt> is numerically greater than
	 * @		<tt>f2</tt>.
	 */
	public static int compare(float f1, float f2)
	{
		// These settle ordered unequal values; what remains is equal values or a NaN.
		if (f1 > f2)
			return 1;
		else if (f1 < f2)
			return -1;

		// floatToIntBits turns every NaN into 0x7fc00000, so single tests suffice. -0.0f ranks
		// below 0.0f, and NaN ranks above +infinity while equal to itself.
		int bits1 = floatToIntBits(f1), bits2 = floatToIntBits(f2);
		if (bits1 == 0 && bits2 == Integer.MIN_VALUE)
			return 1;
		else if (bits1 == Integer.MIN_VALUE && bits2 == 0)
			return -1;
        // 0x7fc00000 is the canonical NaN bit pattern
        else if (bits1 == 0x7fc00000) {
              return (bits2 == 0x7fc00000) ? 0 : 1;
        }
        else if (bits2 == 0x7fc00000) {
              return -1;
        }
		return 0;
	}

	/**
	 * Returns the value of this <code>Float</code> as a <code>float</code>.
	 */
	public float floatValue()
	{
		return value;
	}

	public int hashCode()
	{
		// Consistent with equals: equal objects share one bit pattern, and all NaNs collapse to
		// one pattern.
		return floatToIntBits(value);
	}

	/**
	 * Returns the <code>float</code> value corresponding to a given bit
	 * representation.
	 * The argument is considered to be a representation of a
	 * floating-point value according to the IEEE 754 floating-point
	 * "single format" bit layout.
	 *
	 * <p>If the argument is <code>0x7f800000</code>, the result is positive
	 * infinity.
	 *
	 * <p>If the argument is <code>0xff800000</code>, the result is negative
	 * infinity.
	 *
	 * <p>If the argument is any value in the range
	 * <code>0x7f800001</code>
	 * through
	 * <code>0x7fffffff</code> or in the range
	 * <code>0xff800001</code>
	 * through
	 * <code>0xffffffff</code>, the result is a NaN.  No IEEE 754
	 * floating-point operation provided by Java will
	 * lead to a floating-point result represented by these bit patterns.
	 *
	 * <p>In all other cases, let
	 * <i>s</i>, <i>e</i>, and <i>m</i> be three values that might be
	 * computed from the argument:
	 *
	 * <blockquote><pre>
	 * int s = ((bits >> 31) == 0) ? 1 : -1;
	 * int e = ((bits >> 23) & 0xff);
	 * int m = (e == 0) ?
	 *                 (bits & 0x7fffff) << 1 :
	 *                 (bits & 0x7fffff) | 0x800000;
	 * </pre></blockquote>
	 *
	 * Then the floating-point result equals the value of the mathematical
	 * expression
	 * <i>s</i>&middot;<i>m</i>&middot;2<sup>e-150</sup>.
	 *
	 * @param bits an integer.
	 * @return the <code>float</code> floating-point value with the same bit
	 *			pattern.
	 * @see java.lang.Float#floatToIntBits(float)
	 */
	public static native float intBitsToFloat(int bits);

	/**
	 * Returns the value of this <code>Float</code> as an
	 * <code>int</code>.
	 */
	public int intValue()
	{
		// NaN gives 0, out-of-range values saturate at the int bounds, and fractions truncate
		// toward zero.
		return (int)value;
	}

	/**
	* @return Whether the float is infinite
	*/
	public boolean isInfinite()
	{
		return isInfinite(value);
	}

	/**
	 * @param v the float to check
	 * @return Whether the float is infinite
	 */
	public static boolean isInfinite(float v)
	{
		// Clearing the sign makes both infinities match.
		if ((floatToIntBits(v) & ~SignBit) == InfBits)
		   return true;
		return false;
	}

	/**
	* @return Whether the float is NaN
	*/
	public boolean isNaN()
	{
		if (value != value)
			return true;
		return false;
	}

	/**
	 * @param v the float to check
	 * @return Whether the float is NaN
	 */
	public static boolean isNaN(float v)
	{
		if (v != v)
			return true;
		return false;
	}

	/**
	 * Returns the value of this <code>Float</code> as a
	 * <code>long</code>.
	 */
	public long longValue()
	{
		// Same rules as intValue, with long bounds.
		return (long)value;
	}

	/**
	 * Returns the value of this <code>Float</code> as a <code>short</code>.
	 */
	public short shortValue()
	{
		// Converts through int, then keeps the low 16 bits: 70000.5f gives 70000, then 4464.
		return (short)value;
	}

	/**
	 * Returns the special float constant value specified by the type.
	 * 
	 * @return	int		0 = nan
	 * 					1 = infinity
	 * 				   -1 = sign mask
	 *                           
	 */
	private static native int specialValue(int type);

	/**
	 * Returns a <code>String</code> object representing this
	 * <code>Float</code>'s value.  The value is converted to the
	 * equivalent string representation as defined by the
	 * {@link #toString(float)} method.
	 *
	 * @see    java.lang.Float#toString(float)
	 */
	public String toString()
	{
		return toString(value);
	}

	/**
	 * Returns a new {@link java.lang.String} object representing the
	 * specified <code>float</code>.
	 *
	 * @param f	the <code>float</code> to be converted
	 */
	public static String toString(float f)
	{
		/* handle scientific notation specially */
		if (f == MIN_VALUE)
			return "1.4E-45";
		else if (f == -MIN_VALUE)
			return "-1.4E-45";
		return FloatConverter.fmt(f);
	}

	/**
	 * Returns a new <code>Float</code> instance representing the specified
	 * <code>float</code> value.
	 *
	 * @param  f the float value for which to return a <code>Float</code> instance.
	 * @return a <code>Float</code> instance representing <code>f</code>.
	 */
	public static Float valueOf(float f)
	{
		// Always a new instance, so == between two results is false.
		return new Float(f);
	}

	/**
	 * Returns a new <code>Float</code> initialized to the value
	 * represented by the specified <code>String</code>.
	 *
	 * @param s the string to be parsed.
	 */
	public static Float valueOf(String s) throws NumberFormatException
	{
		return new Float(s);
	}

	/**
	 * Parses the specified string and returns a new
	 * <code>float</code> initialized to the value represented by the
	 * specified <code>String</code> argument.
	 *
	 * @param   s   a <code>String</code> containing the <code>float</code>
	 *               representation to be parsed.
	 */
	public static float parseFloat(String s) throws NumberFormatException
	{
		// A null s throws NullPointerException.
		return FloatConverter.strtof(s.toCharArray());
	}

	/**
	 * Returns the bits that represent the floating point number,
	 * preserving Not-a-Number values.
	 */
	public native static int floatToRawIntBits(float v);

	@SuppressWarnings("unchecked")
	private static Class<Float> getType()
	{
		return TYPE;
	}
}
