/*
 * Collects chars in buf and writes them to out in blocks; buf[0..pos) is pending output, and
 * doFlush writes it and sets pos to 0. flush also flushes out, newLine writes the system line
 * separator, and close writes pending chars, closes out and clears out and buf so checkStream
 * throws on later calls.
 */
package java.io;

import COM.velvivia.util.VelviViaSystem;

public class BufferedWriter extends Writer {
    private char[] buf;

    private int pos;

    private Writer out;

    public BufferedWriter(Writer out) {
        this(out, 8192);
    }

    public BufferedWriter(Writer out, int bufsize) {
        if (out == null) {
            throw new NullPointerException();
        }
        this.out = out;
        buf = new char[bufsize];
    }

    public void write(int c) throws IOException {
        synchronized (lock) {
            checkStream();
            if (pos == buf.length) {
                doFlush();
            }
            buf[pos++] = (char) c;
        }
    }

    public void write(char[] cbuf, int off, int len) throws IOException {
        synchronized (lock) {
            checkStream();
            // Requests at least as long as buf flush pending chars and then go straight to out.
            // Smaller ones fill the free space, flush if it filled, and then buffer or write the
            // rest: buf 8, pos 6, len 5 copies 2, flushes, then buffers 3 with pos 3.
            if (len >= buf.length) {
                doFlush();
            } else {
                int n = buf.length - pos;
                if (n > len) {
                    n = len;
                }
                VelviViaSystem.arraycopyC(cbuf, off, buf, pos, n);
                off += n;
                len -= n;
                pos += n;
                if (pos == buf.length) {
                    doFlush();
                }
            }
            if (len > 0) {
                if (len < buf.length - pos) {
                    VelviViaSystem.arraycopyC(cbuf, off, buf, pos, len);
                    pos += len;
                } else {
                    out.write(cbuf, off, len);
                }
            }
        }
    }

    public void newLine() throws IOException {
        synchronized (lock) {
            checkStream();
            // nl holds the line.separator property as chars.
            write(nl, 0, nl.length);
        }
    }

    public void flush() throws IOException {
        synchronized (lock) {
            checkStream();
            doFlush();
            out.flush();
        }
    }

    /**
     * Pending chars are written before out is closed; a second close finds out null and does
     * nothing.
     */
    public void close() throws IOException {
        if (out != null) {
            synchronized (lock) {
                checkStream();
                doFlush();
            }
            out.close();
            out = null;
            buf = null;
        }
    }

    private void doFlush() throws IOException {
        if (pos > 0) {
            out.write(buf, 0, pos);
        }
        pos = 0;
    }

    private void checkStream() throws IOException {
        if (out == null) {
            throw new IOException();
        }
    }

    /**
     * Read from the line.separator system property once, when the writer is created.
     */
    private char[] nl = System.getProperty("line.separator").toCharArray();

}
