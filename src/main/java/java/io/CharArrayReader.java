/*
 * Reads chars from the caller's array in place; pos moves toward the end index count, mark and
 * reset save and restore pos, and close clears buf so checkStream throws for later calls.
 */
package java.io;

public class CharArrayReader extends Reader {
    protected char[] buf;

    protected int count;

    protected int markedPos;

    protected int pos;

    public CharArrayReader(char[] b) {
        this(b, 0, b.length);
    }

    public CharArrayReader(char[] buf, int offset, int length) {
        this.buf = buf;
        // count is the end index, not the number of chars
        count = offset + (length < buf.length - offset ? length
                : (buf.length - offset));
        pos = offset;
        markedPos = offset;
    }

    public int read() throws IOException {
        synchronized (lock) {
            checkStream();
            return (pos == count ? -1 : buf[pos++]);
        }
    }

    public int read(char[] b, int off, int len) throws IOException {
        synchronized (lock) {
            checkStream();
            // Checked before clamping, so a zero-length request at the end still returns -1.
            if (count == pos) {
                return -1;
            }
            if (count - pos < len) {
                len = count - pos;
            }
            System.arraycopy(buf, pos, b, off, len);
            pos += len;
            return len;
        }
    }

    public long skip(long amount) throws IOException {
        synchronized (lock) {
            checkStream();
            if (amount <= 0) {
                return 0;
            }
            // Clamped to the chars left: pos 5, count 8 and amount 10 skip 3.
            int cskip = (amount < count - pos ? (int) amount
                    : count - pos);
            pos += cskip;
            return cskip;
        }
    }

    public boolean ready() throws IOException {
        // Always true without a closed check, since all data is in memory.
        return true;
    }

    public boolean markSupported() {
        return true;
    }

    public void mark(int readAheadLimit) throws IOException {
        // readAheadLimit is ignored; the whole array stays available.
        synchronized (lock) {
            checkStream();
            markedPos = pos;
        }
    }

    public void reset() throws IOException {
        synchronized (lock) {
            checkStream();
            pos = markedPos;
        }
    }

    /**
     * No lock is taken; clearing buf is what makes later calls throw.
     */
    public void close() {
        buf = null;
    }

    private void checkStream() throws IOException {
        if (buf == null) {
            throw new IOException();
        }
    }

}
