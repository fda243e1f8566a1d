/*
 * Calls StubUtil.throwStubException from a helper, then checks that the exception's message names
 * the calling class and that its stack trace starts at the helper rather than inside StubUtil.
 */
package pvm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import COM.velvivia.pvm.StubUtil;

import org.junit.jupiter.api.Test;

/** A stub reports itself by its class, with a stack trace that starts where it was called. */
class StubUtilTest {

    static void unfinished() {
        StubUtil.throwStubException();
    }

    @Test
    void namesTheStubAndStartsTheTraceThere() {
        RuntimeException e = assertThrows(RuntimeException.class, StubUtilTest::unfinished);
        assertEquals("pvm.StubUtilTest is a stub", e.getMessage());
        assertEquals("unfinished", e.getStackTrace()[0].getMethodName());
    }
}
