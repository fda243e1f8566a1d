/*
 * Reaches private static converters by reflection and checks parsing edge cases, shortest text, a
 * Bigint helper and %a formatting. call unwraps InvocationTargetException, so assertThrows sees
 * the method's own exception.
 */
package core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

/**
 * Double and Float stay out of HotSpot, so their calls are followed to where they land:
 * DoubleConverter and FloatConverter (text to number and back) and DoubleStringUtil (hex text,
 * through the library's Formatter).
 */
class NumbersTest {

    static Object call(String cls, String name, Class<?> type, Object arg) throws Exception {
        Method m = Class.forName("java.lang." + cls).getDeclaredMethod(name, type);
        m.setAccessible(true);
        try {
            return m.invoke(null, arg);
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    static double parse(String s) throws Exception {
        return (Double) call("DoubleConverter", "strtod", char[].class, s.toCharArray());
    }

    @Test
    void doublesAndFloatsReadBackFromTheirShortestText() throws Exception {
        assertEquals(1e23, parse("1e23"));
        // MIN_VALUE is about 4.94e-324. The first text lies just above half of it and rounds up,
        // and the second lies just below and rounds to zero. The next input is past the point
        // where rounding to MAX_VALUE stops, so it overflows.
        assertEquals(Double.MIN_VALUE, parse("2.4703282292062328e-324"));
        assertEquals(0.0, parse("2.4703282292062327e-324"));
        assertEquals(Double.POSITIVE_INFINITY, parse("1.7976931348623159e308"));
        // Surrounding spaces are allowed, and 0x1.8p1 is 1.5 times 2.
        assertEquals(-3.0, parse(" -0x1.8p1 "));
        assertEquals(Double.NaN, parse("NaN"));
        assertEquals("1.0E23", call("DoubleConverter", "fmt", double.class, 1e23));
        assertEquals("0.1", call("DoubleConverter", "fmt", double.class, 0.1));
        assertEquals("-1234.5678", call("DoubleConverter", "fmt", double.class, -1234.5678));
        assertEquals("1.1754944E-38", call("FloatConverter", "fmt", float.class, Float.MIN_NORMAL));
        assertEquals(3.4028235e38f, call("FloatConverter", "strtof", char[].class, "3.4028235e38f".toCharArray()));
        // Rejected here: empty text, an exponent with no digits, hex with no p exponent, two
        // points, two signs, and a suffix before an exponent.
        for (String bad : new String[] { "", "1e", "0x1.0", "1.2.3", "--1", "1f5" }) {
            assertThrows(NumberFormatException.class, () -> parse(bad), bad);
        }
    }

    @Test
    void leadingBitsOfAFourWordNumberComeFromItsTopWords() throws Exception {
        Class<?> bigint = Class.forName("java.lang.FPConverter$Bigint");
        Constructor<?> c = bigint.getDeclaredConstructor(int.class);
        c.setAccessible(true);
        Object b = c.newInstance(2);
        // 2^96 + 2^63: its leading bits read 1 + 2^-33
        int[] x = { 0, 0x80000000, 0, 1 };
        for (String f : new String[] { "x", "wds" }) {
            Field field = bigint.getDeclaredField(f);
            field.setAccessible(true);
            field.set(b, f.equals("x") ? x : (Object) 4);
        }
        Method b2d = bigint.getDeclaredMethod("b2d", bigint, int[].class);
        b2d.setAccessible(true);
        // Only the returned double is checked, not what goes into the one-element array.
        assertEquals(1 + 0x1p-33, b2d.invoke(null, b, new int[1]));
    }

    @Test
    void hexTextRoundsToThePrecisionAsked() {
        // Bare %a prints the whole hex fraction. %.3a rounds to three hex digits, so -0.1 ends in
        // a and 1.99999 carries up to 0x1.000p1. MIN_VALUE prints as a subnormal at exponent
        // -1022.
        assertEquals("0x1.0p0 -0x1.99ap-4 0x1.000p1 0x0.0000000000001p-1022",
            String.format("%a %.3a %.3a %a", 1.0, -0.1, 1.99999, Double.MIN_VALUE));
    }
}
