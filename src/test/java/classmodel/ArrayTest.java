/*
 * Checks that reflective arrays have the runtime class of a plain array, and that get and set
 * convert values only where Java allows widening.
 */
package classmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Array;

import org.junit.jupiter.api.Test;

/** The library's Array: arrays of any depth made in the component's loader, and widening access. */
class ArrayTest {

    @Test
    void makesArraysOfAnyDepth() {
        Object a = Array.newInstance(ArrayTest.class, 2, 3);
        assertEquals(ArrayTest[][].class, a.getClass());
        assertEquals(3, ((ArrayTest[][]) a)[1].length);
        assertEquals(int[][].class, Array.newInstance(int[].class, 4).getClass());
        assertThrows(NegativeArraySizeException.class, () -> Array.newInstance(int.class, -1));
    }

    @Test
    void widensButDoesNotNarrow() {
        // 'x' is 120, and char widens to long. long to int would narrow, so getInt refuses.
        assertEquals(120L, Array.getLong(new char[] { 'x' }, 0));
        assertThrows(IllegalArgumentException.class, () -> Array.getInt(new long[] { 1 }, 0));
        double[] d = new double[1];
        // 'A' is stored as 65.0, a char widened to double. An Integer cannot go into a String
        // array.
        Array.set(d, 0, 'A');
        assertEquals(65.0, d[0]);
        assertThrows(IllegalArgumentException.class, () -> Array.set(new String[1], 0, 1));
    }
}
