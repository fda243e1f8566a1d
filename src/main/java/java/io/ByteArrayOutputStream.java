/*
 * Collects written bytes in a growing array; count is the number written and the rest of buf is
 * spare room. toByteArray returns a copy of the first count bytes, the toString forms decode
 * buf[0..count) directly, and reset reuses the array.
 */
package java.io;

import COM.velvivia.util.VelviViaSystem;

public class ByteArrayOutputStream extends OutputStream {
    public byte[] buf;

    protected int count;

    public ByteArrayOutputStream() {
        this(32);
    }

    public ByteArrayOutputStream(int size) {
        buf = new byte[size];
    }

    public synchronized void write(int b) {
        if (count == buf.length) {
            // resize doubles its argument, so the next 32 single-byte writes after a full 32-byte
            // array need no further growth.
            resize(count + 1);
        }
        buf[count++] = (byte) b;
    }

    public synchronized void write(byte[] b, int off, int len) {
        // A zero-length write returns without touching buf.
        if (off >= 0 && b.length - off >= len && len >= 0) {
            if (len == 0) {
                return;
            }
            if (buf.length < count + len) {
                resize(count + len);
            }
            VelviViaSystem.arraycopyB(b, off, buf, count, len);
            count += len;
            return;
        }
        throw new IndexOutOfBoundsException();
    }

    public synchronized void writeTo(OutputStream out) throws IOException {
        out.write(buf, 0, count);
    }

    public synchronized void reset() {
        // Keeps the array, so capacity stays and old bytes are overwritten by later writes.
        count = 0;
    }

    public synchronized byte[] toByteArray() {
        byte[] data = new byte[count];
        VelviViaSystem.arraycopyB(buf, 0, data, 0, count);
        return data;
    }

    public int size() {
        return count;
    }

    public String toString() {
        return new String(buf, 0, count);
    }

    public String toString(String enc) throws UnsupportedEncodingException {
        return new String(buf, 0, count, enc);
    }

    @Deprecated
    public String toString(int hibyte) {
        // The deprecated String constructor uses hibyte as the upper 8 bits of each char.
        return new String(buf, hibyte, 0, count);
    }

    private void resize(int newsize) {
        // Allocates twice the requested size: a full 32-byte array and one more byte calls
        // resize(33), giving 66.
        byte[] newbuf = new byte[newsize * 2];
        VelviViaSystem.arraycopyB(buf, 0, newbuf, 0, count);
        buf = newbuf;
    }
}
