/*
 * Collects written chars in a growing array under the lock; count is the number written and the
 * rest is spare room. toCharArray and toString use only buf[0..count), reset reuses the array, and
 * flush and close leave the data in place. The append overrides return this writer and drop
 * IOException, which its own writes never throw.
 */
package java.io;

import COM.velvivia.util.VelviViaSystem;

public class CharArrayWriter extends Writer {
    protected char[] buf;

    protected int count;

    public CharArrayWriter() {
        this(32);
    }

    public CharArrayWriter(int size) {
        if (size < 0) {
            throw new IllegalArgumentException();
        }
        buf = new char[size];
    }

    public void write(int b) {
        synchronized (lock) {
            // resize doubles its argument, leaving spare room for later single writes.
            if (count == buf.length) {
                resize(count + 1);
            }
            buf[count++] = (char) b;
        }
    }

    public void write(char[] b, int off, int len) {
        // Bounds are checked before the lock is taken, so bad arguments fail without holding it.
        if (off < 0 || len < 0 || b.length - off < len) {
            throw new IndexOutOfBoundsException();
        }
        if (len == 0) {
            return;
        }
        synchronized (lock) {
            if (buf.length < count + len) {
                // Grows from the array length, which resize then doubles: length 32, count 30 and
                // len 10 call resize(42) and give an 84-char array.
                resize(buf.length + len);
            }
            VelviViaSystem.arraycopyC(b, off, buf, count, len);
            count += len;
        }
    }

    public void write(String str, int off, int len) {
        if (off < 0 || len < 0) {
            throw new StringIndexOutOfBoundsException();
        }
        if (str.length() < off + len) {
            throw new StringIndexOutOfBoundsException(off + len);
        }
        if (len == 0) {
            return;
        }
        synchronized (lock) {
            // Each char goes through write(int), which takes the same lock again; Java monitors
            // allow that.
            while ((len--) > 0) {
                write(str.charAt(off++));
            }
        }
    }

    public void writeTo(Writer out) throws IOException {
        synchronized (lock) {
            out.write(buf, 0, count);
        }
    }

    /**
     * Keeps the array, so its capacity stays for later writes.
     */
    public void reset() {
        count = 0;
    }

    public char[] toCharArray() {
        synchronized (lock) {
            char[] ret = new char[count];
            VelviViaSystem.arraycopyC(buf, 0, ret, 0, count);
            return ret;
        }
    }

    public int size() {
        return count;
    }

    public String toString() {
        synchronized (lock) {
            return new String(buf, 0, count);
        }
    }

    public void flush() {
        // Nothing to do: the data is only held in memory.
    }

    public void close() {
        // Nothing to do: the data is only held in memory.
    }

    /**
     * The inherited append passes c to write; the IOException it declares is dropped and this
     * writer is returned for chaining.
     */
    public CharArrayWriter append(char c) {
        try {
            super.append(c);
        } catch (IOException e) {
        }
        return this;
    }

    public CharArrayWriter append(CharSequence csq) {
        try {
            super.append(csq);
        } catch (IOException e) {
        }
        return this;
    }

    public CharArrayWriter append(CharSequence csq, int start, int end) {
        try {
            super.append(csq, start, end);
        } catch (IOException e) {
        }
        return this;
    }

    private void resize(int newsize) {
        // Allocates twice the requested size and copies the first count chars.
        char[] newbuf = new char[newsize * 2];
        VelviViaSystem.arraycopyC(buf, 0, newbuf, 0, count);
        buf = newbuf;
    }

}
