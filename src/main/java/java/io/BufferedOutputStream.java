/*
 * Collects written bytes in buf and hands them to out in blocks, sending buf[0..count) to out only
 * when buf fills, a large write arrives or flush is called; flush also flushes out and resets
 * count.
 */
package java.io;

public class BufferedOutputStream extends FilterOutputStream {
    protected byte buf[];

    protected int count = 0;

    public BufferedOutputStream(OutputStream out) {
        this(out, 8192);
    }

    public BufferedOutputStream(OutputStream out, int size) {
        super(out);
        buf = new byte[size];
    }

    public synchronized void write(int b) throws IOException {
        // Flushing only when full keeps room for the byte stored next.
        if (count == buf.length) {
            flush();
        }
        buf[count++] = (byte) b;
    }

    public synchronized void write(byte[] b, int off, int len)
            throws IOException {
        // Buffered bytes are flushed first so output order is kept, then the whole request goes
        // straight to out.
        if (buf.length - count < len) {
            flush();
            out.write(b, off, len);
        } else {
            System.arraycopy(b, off, buf, count, len);
            count += len;
        }
    }

    public synchronized void flush() throws IOException {
        if (count != 0) {
            out.write(buf, 0, count);
        }
        out.flush();
        count = 0;
    }

}
