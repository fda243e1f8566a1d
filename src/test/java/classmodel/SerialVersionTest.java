/*
 * Checks that the default serialVersionUID of a small Serializable class, which has a static
 * initializer and a protected method, equals a fixed expected value.
 */
package classmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The default serialVersionUID comes from the class model's view of a class, static initializer included. */
class SerialVersionTest {

    static class Counted implements Serializable {
        /**
         * Initializing this static field gives Counted a static initializer, which the default UID
         * computation takes into account.
         */
        static final List<String> NAMES = new ArrayList<String>();
        int count;

        protected String name(int i) {
            return NAMES.get(i);
        }
    }

    @Test
    void defaultSerialVersionUidIsTheOneOtherJvmsCompute() {
        // What HotSpot's own ObjectStreamClass gives for Counted.
        assertEquals(2999444747768012593L, ObjectStreamClass.lookup(Counted.class).getSerialVersionUID());
    }
}
