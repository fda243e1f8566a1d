/*
 * Runs DoubleConverter's conversions with float's 24-bit precision and a smallest subnormal of
 * 2^-149.
 */
package java.lang;

/**
 * Text to float and back, for Float: DoubleConverter's exact conversions in
 * the float format (24 bits of precision, smallest subnormal 2^-149).
 */
class FloatConverter extends FPConverter
{
    static float strtof(char[] s)
    {
        // The double holds a float value exactly, so the cast keeps it.
        return (float) DoubleConverter.parse(s, 24, -149);
    }

    static String fmt(float f)
    {
        // The float widens exactly, and passing float's format makes the digits the shortest for
        // the float rather than for the double.
        return DoubleConverter.fmt(f, 24, -149);
    }
}
