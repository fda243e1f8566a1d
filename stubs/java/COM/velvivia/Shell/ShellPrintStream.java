/*
 * Stand-in for the VM's console streams (not part of the class library): the
 * standard output or error of a VM shell session. When the shell does not let a
 * program replace its streams, System.setOut and setErr hand the new stream to
 * it instead, and printing goes on to that stream.
 */
package COM.velvivia.Shell;

import java.io.OutputStream;
import java.io.PrintStream;

public class ShellPrintStream extends PrintStream {
    private final boolean allow_set_io;

    public ShellPrintStream(OutputStream out, boolean allowSetIO) {
        super(out, true);
        allow_set_io = allowSetIO;
    }

    /** Whether System.setOut or setErr may replace this stream. */
    public boolean getAllowSetIO() {
        return allow_set_io;
    }

    /** Prints to newOut from now on. */
    public synchronized void setOut(PrintStream newOut) {
        flush();
        out = newOut;
    }
}
