/*
 * Reads bytes from the caller's array in place; pos moves toward the end index count, and mark and
 * reset only save and restore pos.
 */
package java.io;

public class ByteArrayInputStream extends InputStream {
    protected byte[] buf;

    protected int pos;

    protected int count;

    protected int mark;

    public ByteArrayInputStream(byte[] b) {
        this(b, 0, b.length);
    }

    public ByteArrayInputStream(byte[] buf, int offset, int length) {
        this.buf = buf;
        pos = offset;
        // count is an end index capped at the array length: offset 4 and length 10 on an 8-byte
        // array give count 8.
        count = length + offset;
        if (count > buf.length) {
            count = buf.length;
        }
    }

    public synchronized int read() {
        // Masking with 255 keeps byte values apart from the -1 end marker.
        return pos == count ? -1 : buf[pos++] & 255;
    }

    public synchronized int read(byte[] b, int off, int len) {
        if (pos == count) {
            return -1;
        }
        if (count - pos < len) {
            len = count - pos;
        }
        try {
            System.arraycopy(buf, pos, b, off, len);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IndexOutOfBoundsException();
        }
        pos += len;
        return len;
    }

    public synchronized long skip(long n) {
        if (n <= 0) {
            return 0;
        }
        if (count - pos < n) {
            n = count - pos;
        }
        pos = (int) (pos + n);
        return n;
    }

    public synchronized int available() {
        return count - pos;
    }

    public boolean markSupported() {
        return true;
    }

    public void mark(int readAheadLimit) {
        // readAheadLimit is ignored since the whole array stays readable; mark starts at 0, so
        // reset before any mark moves pos to index 0.
        mark = pos;
    }

    public synchronized void reset() {
        pos = mark;
    }

}
