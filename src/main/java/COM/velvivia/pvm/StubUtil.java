package COM.velvivia.pvm;

import COM.velvivia.PercClassLoader.DoNotExpand;
import COM.velvivia.PercClassLoader.DoNotInline;

/**
 * StubUtil provides support for stubs (i.e., methods that should have
 * been filled in, but weren't.)
 */
public class StubUtil implements DoNotInline {

    /**
     * Throws an exception indicating that a stub was called.
     * The stack trace starts at the caller.
     */
    public static void throwStubException() {
	// s[0] is this method's own frame and s[1] is the method that called it.
	StackTraceElement[] s = (new Throwable()).getStackTrace();
	// The message names the calling class.
	String msg = s[1].getClassName()+" is a stub";
	// Dropping frame 0 makes the reported stack trace begin at the caller.
	StackTraceElement[] tmp = new StackTraceElement[s.length-1];
	System.arraycopy(s, 1, tmp, 0, s.length-1);	
	RuntimeException re = new RuntimeException(msg);
	re.setStackTrace(tmp);
	throw re;
    }

    /**
     * Marker interface for stubs.
     */
    public static interface Stub extends DoNotExpand {
    }

}
