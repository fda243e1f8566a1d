/*
 * Wraps another InputStream with a byte array so that single-byte and small reads are served from
 * memory, and supports mark and reset by keeping the marked bytes in that array. The unread window
 * is buf[pos..count); every read path drains it first and calls refill only once it is empty,
 * which refill enforces by throwing InternalError otherwise. markpos and marklimit decide whether
 * refill may reuse, shift or enlarge the array. close sets in and buf to null; the read methods,
 * skip and available test in for that state, while reset tests buf.
 */
package java.io;

import COM.velvivia.util.VelviViaSystem;

public class BufferedInputStream extends FilterInputStream {
    /**
     * Read-ahead bytes from in; entries below count are valid and pos is the next one handed out.
     * close sets it to null.
     */
    protected volatile byte[] buf;

    protected int count;

    protected int pos;

    /**
     * -1 means no mark; otherwise the index that reset returns pos to, which refill may move to 0
     * or drop back to -1.
     */
    protected int markpos = -1;

    /**
     * Only consulted by refill, and only when the mark sits at index 0 and the array is full.
     */
    protected int marklimit;

    public BufferedInputStream(InputStream in) {
        this(in, 8192);
    }

    public BufferedInputStream(InputStream in, int size) {
        super(in);
        if (size <= 0) {
            throw new IllegalArgumentException("Buffer size <= 0");
        }
        buf = new byte[size];
        markpos = -1;
    }

    public synchronized int read() throws IOException {
        if (in == null) {
            throw new IOException("Stream closed");
        }
        // refill runs only once the window is empty; if it reads nothing the stream has ended.
        if (count <= pos && !refill()) {
            return -1;
        }
        // Masking with 255 gives values 0..255, which keeps -1 free to mean end of stream.
        return buf[pos++] & 255;
    }

    public synchronized int read(byte[] b, int off, int len)
            throws IOException {
        if ((b.length < off + len) || off < 0 || len < 0) {
            throw new IndexOutOfBoundsException();
        }
        // A zero-length request returns 0 before the closed check, so it does so even after close.
        if (b.length == 0 || len == 0) {
            return 0;
        }
        if (in == null) {
            throw new IOException("Stream closed");
        }
        int n = 0;
        int avail = count - pos;
        if (avail > 0) {
            if (avail > len) {
                avail = len;
            }
            VelviViaSystem.arraycopyB(buf, pos, b, off, avail);
            n += avail;
            pos += avail;
            off += avail;
            len -= avail;
        }
        // After the first bytes are in hand the loop only goes on while in reports available
        // bytes, so it stops instead of blocking; with 10 bytes buffered, len 100 and nothing
        // available, it returns 10.
        while (len > 0 && (n == 0 || in.available() > 0)) {
            // With no mark and a request at least as large as buf, bytes go straight into the
            // caller's array; with a mark they must pass through buf so reset can replay them.
            if (markpos < 0 && len >= buf.length) {
                int nread = in.read(b, off, len);
                if (nread > 0) {
                    n += nread;
                    off += nread;
                    len -= nread;
                    continue;
                }
            } else if (refill()) {
                int bytes = count - pos;
                if (bytes > 0) {
                    if (bytes > len) {
                        bytes = len;
                    }
                    VelviViaSystem.arraycopyB(buf, pos, b, off, bytes);
                    n += bytes;
                    pos += bytes;
                    off += bytes;
                    len -= bytes;
                }
                continue;
            }
            // Reached when the direct read gave 0 or -1 or refill found nothing.
            break;
        }
        // -1 only when nothing at all was transferred, so a partial result is still returned as a
        // count.
        return n == 0 ? -1 : n;
    }

    public synchronized long skip(long n) throws IOException {
        if (n <= 0) {
            return 0;
        }
        if (in == null) {
            throw new IOException("Stream closed");
        }
        long total = 0;
        long avail = count - pos;
        // Only the buffered bytes are skipped here, so the result can be smaller than n.
        if (avail > 0) {
            if (avail > n) {
                avail = n;
            }
            total = avail;
            pos = (int) (pos + avail);
        } else if (markpos < 0) {
            return in.skip(n);
        } else if (!refill()) {
            return 0;
        } else {
            avail = count - pos;
            if (avail > 0) {
                if (avail > n) {
                    avail = n;
                }
                total = avail;
                pos = (int) (pos + avail);
            }
        }
        return total;
    }

    public synchronized int available() throws IOException {
        if (in == null) {
            throw new IOException("Stream closed");
        }
        return count - pos + in.available();
    }

    public synchronized void mark(int readlimit) {
        // No closed check; the index is kept and refill later decides if it survives.
        markpos = pos;
        marklimit = readlimit;
    }

    public synchronized void reset() throws IOException {
        if (buf == null) {
            throw new IOException("Stream closed");
        }
        if (markpos < 0) {
            throw new IOException("Resetting to invalid mark");
        }
        // The bytes from markpos onward are still in buf because refill keeps them while a mark is
        // set.
        pos = markpos;
    }

    public boolean markSupported() {
        return true;
    }

    public void close() throws IOException {
        // A second close finds in null and skips the inner close.
        if (in != null) {
            in.close();
        }
        in = null;
        buf = null;
    }

    /**
     * Without a mark, the array is reused from index 0. With a mark above 0 and a full array, the
     * marked bytes move to the front: length 8, markpos 5, count 8 gives count 3, pos 3, markpos 0
     * and 5 free slots. With the mark at 0 and a full array, the array grows if marklimit exceeds
     * its length, else the mark is dropped. A partly filled array is just appended to.
     */
    private boolean refill() throws IOException {
        if (pos < count) {
            throw new InternalError("refill called with data already available");
        }
        if (markpos < 0) {
            pos = 0;
            count = 0;
        } else if (markpos > 0 && count >= buf.length) {
            count -= markpos;
            pos -= markpos;
            VelviViaSystem.arraycopyB(buf, markpos, buf, 0, count);
            markpos = 0;
        } else if (markpos == 0 && count >= buf.length) {
            if (marklimit > buf.length) {
                /* need new, bigger buffer */
                int newsize = 2 * buf.length;
                if (marklimit < newsize) {
                    newsize = marklimit;
                }
                byte[] newbuf = new byte[newsize];
                VelviViaSystem.arraycopyB(buf, 0, newbuf, 0, count);
                buf = newbuf;
            } else {
                /* invalidate mark */
                count = pos = 0;
                markpos = -1;
            }
        }
        // One read into the free tail; 0 or -1 from in makes refill report false.
        int n = in.read(buf, count, buf.length - count);
        if (n > 0) {
            count += n;
            return true;
        } else {
            return false;
        }
    }

}
