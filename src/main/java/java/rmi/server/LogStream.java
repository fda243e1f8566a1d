/*
 * Prefixes each line written to an output stream with the time, the log name and the current
 * thread name. Bytes wait in a private buffer until a newline byte arrives; then the whole
 * prefixed line is written and flushed in one synchronized step. Named logs are kept in a static
 * table, so log returns the same instance for a name once one exists, and new ones write to the
 * default stream.
 */
package java.rmi.server;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.Hashtable;

public class LogStream extends PrintStream {

    LogStream(String name) throws IOException {
        super(new FileOutputStream(name));
        buffer = new ByteArrayOutputStream();
        this.name = name;
        // Registering in the shared table lets log find this stream by name later.
        cache.put(name, this);
    }

    LogStream(OutputStream out) {
        super(out);
        buffer = new ByteArrayOutputStream();
    }

    LogStream(OutputStream out, boolean autoFlush) {
        super(out, autoFlush);
        buffer = new ByteArrayOutputStream();
    }

    LogStream(OutputStream out, String name) {
        super(out);
        buffer = new ByteArrayOutputStream();
        this.name = name;
        cache.put(name, this);
    }

    public void write(int b) {
        synchronized (this) {
            // Byte 10 is the newline. It is not buffered, and the line is closed with an explicit
            // newline after the buffered bytes: writing a, b, 10 emits the date, a colon, the
            // name, a colon, the thread name, a colon, then ab and a newline.
            if (b == 10) {
                try {
                    out.write((new Date()).toString().getBytes());
                    out.write(':');
                    out.write(name.getBytes());
                    out.write(':');
                    out.write(Thread.currentThread().getName().getBytes());
                    out.write(':');
                    out.write(buffer.toByteArray());
                    out.write('\n');
                    out.flush();
                } catch (IOException _ex) {
                    super.setError();
                } catch (NullPointerException npe) {
                    throw npe;
                } finally {
                    // The buffer is cleared even when writing fails, so a failed line is dropped
                    // rather than joined to the next one.
                    buffer.reset();
                }
            } else {
                buffer.write(b);
            }
        }
    }

    public void write(byte buf[], int off, int len) {
        synchronized (this) {
            // Each byte goes through write(int), so newlines inside the array still split lines;
            // the same monitor is re-entered for every byte.
            for (int i = off; i < off + len; i++)
                write(buf[i]);

        }
    }

    public String toString() {
        return name;
    }

    public synchronized OutputStream getOutputStream() {
        return out;
    }

    public synchronized void setOutputStream(OutputStream out) {
        this.out = out;
    }

    public static LogStream log(String name) {
        // A cached entry wins, so the default stream applies to a name only when that name is
        // first requested.
        Object obj = cache.get(name);
        if (obj != null)
            return (LogStream) obj;
        else
            return new LogStream(defaultStream, name);
    }

    public synchronized static PrintStream getDefaultStream() {
        return defaultStream;
    }

    public synchronized static void setDefaultStream(PrintStream newDefault) {
        defaultStream = newDefault;
    }

    public static int parseLevel(String s) {
        if (s.equalsIgnoreCase("SILENT"))
            return SILENT;
        if (s.equalsIgnoreCase("BRIEF"))
            return BRIEF;
        // Matching ignores case; any other text yields -1.
        return !s.equalsIgnoreCase("VERBOSE") ? -1 : VERBOSE;
    }

    public static final int SILENT = 0;
    public static final int BRIEF = 10;
    public static final int VERBOSE = 20;
    private ByteArrayOutputStream buffer;
    /**
     * Streams built without a name prefix their lines with this value and report it from toString.
     */
    private String name = "RMI";
    private static PrintStream defaultStream = new PrintStream(System.err);
    private static Hashtable cache = new Hashtable();

}
