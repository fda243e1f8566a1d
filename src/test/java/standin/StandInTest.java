/*
 * Checks that StringTokenizer and java.rmi.server.UID load from patched directories for java.base
 * and java.rmi, not from the JDK's own modules.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.util.StringTokenizer;

import org.junit.jupiter.api.Test;

/** The tests run on the stand-in: the library's classes in place of the JDK's. */
class StandInTest {

    @Test
    void libraryClassesReplaceTheJdks() {
        URL where = StringTokenizer.class.getResource("StringTokenizer.class");
        // The URL doubles as the failure message, so a failure shows where the class came from.
        assertTrue(where.toString().contains("/patch/java.base/java/util/StringTokenizer.class"), where.toString());
        URL rmi = java.rmi.server.UID.class.getResource("UID.class");
        assertTrue(rmi.toString().contains("/patch/java.rmi/"), rmi.toString());
    }
}
