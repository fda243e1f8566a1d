/*
 * Stand-in for the VM's console streams (not part of the class library): the
 * standard input of a VM shell session. When the shell does not let a program
 * replace its streams, System.setIn hands the new stream to it instead, and
 * reading goes on from that stream.
 */
package COM.velvivia.Shell;

import java.io.FilterInputStream;
import java.io.InputStream;

public class ShellInputStream extends FilterInputStream {
    private final boolean allow_set_io;

    public ShellInputStream(InputStream in, boolean allowSetIO) {
        super(in);
        allow_set_io = allowSetIO;
    }

    /** Whether System.setIn may replace this stream. */
    public boolean getAllowSetIO() {
        return allow_set_io;
    }

    /** Reads from newIn from now on. */
    public synchronized void setIn(InputStream newIn) {
        in = newIn;
    }
}
