/*
 * Reads chars from another Reader through a char array and adds line reading that accepts "\n",
 * "\r" or "\r\n" as line ends. buf[pos..count) holds unread chars, and refill runs only once that
 * window is empty. When readLine stops at a '\r' that is the last buffered char it cannot see
 * whether '\n' follows, so it sets last_was_CR and the next read, readLine or skip drops one
 * leading '\n'. mark moves the unread chars so the marked one sits at index 0, which is why reset
 * only sets pos to 0.
 */
package java.io;

import COM.velvivia.util.VelviViaSystem;

public class BufferedReader extends Reader {
    private char buf[];

    private int count;

    private int pos;

    /**
     * Read-ahead limit from mark; 0 means no mark, so after mark(0) reset still throws.
     */
    private int marklimit;

    private Reader in;

    /**
     * Set when a line ended with '\r' and the following char was not yet buffered; the next read
     * removes one '\n' if it comes first.
     */
    private boolean last_was_CR;

    /**
     * Copy of last_was_CR taken by mark so reset restores the pending line-end state too.
     */
    private boolean mark_after_CR;

    public BufferedReader(Reader in) {
        this(in, 8192);
    }

    public BufferedReader(Reader in, int size) {
        if (in == null) {
            throw new NullPointerException();
        }
        if (size <= 0) {
            throw new IllegalArgumentException("Buffer size <= 0");
        }
        buf = new char[size];
        this.in = in;
    }

    public int read() throws IOException {
        synchronized (lock) {
            checkStream();
            // After readLine returned "a" from "a\r" and the next chars are "\nb", this returns
            // 'b'.
            if (last_was_CR) {
                last_was_CR = false;
                int ch = nextChar();
                if (ch != '\n') {
                    return ch;
                } else {
                    return nextChar();
                }
            } else if (count <= pos && !refill()) {
                return -1;
            }
            return buf[pos++];
        }
    }

    public int read(char[] cbuf, int off, int len) throws IOException {
        synchronized (lock) {
            checkStream();
            if ((cbuf.length < off + len) || off < 0 || len < 0) {
                throw new IndexOutOfBoundsException();
            }
            if (cbuf.length == 0 || len == 0) {
                return 0;
            }
            // A pending '\n' is dropped from the buffer before anything is copied.
            if (last_was_CR && count > pos) {
                if (buf[pos] == '\n') {
                    pos++;
                }
                last_was_CR = false;
            }
            int n = 0;
            int avail = count - pos;
            if (avail > 0) {
                if (avail > len) {
                    avail = len;
                }
                VelviViaSystem.arraycopyC(buf, pos, cbuf, off, avail);
                n += avail;
                pos += avail;
                off += avail;
                len -= avail;
            }
            // Same rule as BufferedInputStream: once some chars are read, only continue while in
            // is ready.
            while (len > 0 && (n == 0 || in.ready())) {
                if (marklimit == 0 && len >= buf.length) {
                    int nread = in.read(cbuf, off, len);
                    if (nread > 0) {
                        // The direct read may start with the pending '\n': the rest is shifted
                        // down one place, so "\nabcd" with nread 5 becomes "abcd" with nread 4.
                        if (last_was_CR) {
                            if (cbuf[off] == '\n') {
                                VelviViaSystem.arraycopyC(cbuf, off + 1,
                                        cbuf, off, nread - 1);
                                nread--;
                            }
                            last_was_CR = false;
                        }
                        n += nread;
                        off += nread;
                        len -= nread;
                        continue;
                    }
                } else if (refill()) {
                    if (last_was_CR && count > pos) {
                        if (buf[pos] == '\n') {
                            pos++;
                        }
                        last_was_CR = false;
                    }
                    int bytes = count - pos;
                    if (bytes > 0) {
                        if (bytes > len) {
                            bytes = len;
                        }
                        VelviViaSystem.arraycopyC(buf, pos, cbuf, off,
                                bytes);
                        n += bytes;
                        pos += bytes;
                        off += bytes;
                        len -= bytes;
                    }
                    continue;
                }
                break;
            }
            return n == 0 ? -1 : n;
        }
    }

    public String readLine() throws IOException {
        synchronized (lock) {
            checkStream();
            StringBuffer sb = new StringBuffer(256);
            int ch;
            // A second '\r' is an empty line and the flag stays set so a '\n' after it is dropped
            // too; -1 means end; a '\n' is swallowed; any other char starts the line.
            if (last_was_CR) {
                ch = nextChar();
                if (ch == '\r') {
                    return "";
                } else if (ch == -1) {
                    last_was_CR = false;
                    return null;
                } else {
                    last_was_CR = false;
                    if (ch != '\n') {
                        sb.append((char) ch);
                    }
                }
            }
            while ((ch = nextChar()) != -1 && ch != '\n' && ch != '\r') {
                sb.append((char) ch);
            }
            // If the next char is already buffered a following '\n' is consumed now; otherwise the
            // check is deferred through last_was_CR.
            if (ch == '\r') {
                if (pos < count) {
                    if (buf[pos] == '\n') {
                        pos++;
                    }
                } else {
                    last_was_CR = true;
                }
            }
            // null only when the stream ended with nothing collected; a last line without a
            // terminator is still returned.
            return ch == -1 && sb.length() == 0 ? null : sb.toString();
        }
    }

    public long skip(long n) throws IOException {
        synchronized (lock) {
            checkStream();
            if (n < 0) {
                throw new IllegalArgumentException("skip value is negative");
            } else if (n == 0) {
                return 0;
            }
            // The pending '\n' is dropped before counting, so it does not use up part of n.
            if (last_was_CR && count > pos) {
                if (buf[pos] == '\n') {
                    pos++;
                }
                last_was_CR = false;
            }
            long total = 0;
            long avail = count - pos;
            if (avail > 0) {
                if (avail > n) {
                    avail = n;
                }
                total += avail;
                n -= avail;
                pos = (int) (pos + avail);
            }
            // Unlike read, skip keeps refilling until n is used up or in has no more data.
            while (n > 0 && refill()) {
                if (last_was_CR && count > pos) {
                    if (buf[pos] == '\n') {
                        pos++;
                    }
                    last_was_CR = false;
                }
                avail = count - pos;
                if (avail > 0) {
                    if (avail > n) {
                        avail = n;
                    }
                    total += avail;
                    n -= avail;
                    pos = (int) (pos + avail);
                }
            }
            return total;
        }
    }

    public boolean ready() throws IOException {
        synchronized (lock) {
            checkStream();
            return pos < count || in.ready();
        }
    }

    public boolean markSupported() {
        return true;
    }

    public void mark(int readlimit) throws IOException {
        synchronized (lock) {
            checkStream();
            if (readlimit < 0) {
                throw new IllegalArgumentException("Read-ahead limit < 0");
            }
            marklimit = readlimit;
            // Example: buf length 8, pos 3, count 7, readlimit 4 moves chars 3..6 to 0..3, then
            // count becomes 4 and pos 0.
            if (readlimit > buf.length) {
                char[] newbuf = new char[readlimit];
                if (pos < count) {
                    VelviViaSystem.arraycopyC(buf, pos, newbuf, 0, count
                            - pos);
                }
                buf = newbuf;
            } else if (pos < count && pos != 0) {
                VelviViaSystem.arraycopyC(buf, pos, buf, 0, count - pos);
            }
            // After the move, count equals the number of unread chars.
            count -= pos;
            pos = 0;
            mark_after_CR = last_was_CR;
        }
    }

    public void reset() throws IOException {
        synchronized (lock) {
            checkStream();
            if (marklimit == 0) {
                throw new IOException("Stream not marked");
            }
            pos = 0;
            last_was_CR = mark_after_CR;
        }
    }

    /**
     * in and buf are cleared only here, and a second close finds in null and does nothing.
     */
    public void close() throws IOException {
        if (in != null) {
            in.close();
            in = null;
            buf = null;
        }
    }

    /**
     * Unmarked: start again at index 0. Marked and count has reached marklimit: the mark is
     * dropped and the buffer starts over. Otherwise new chars are appended after count so the
     * marked ones stay. Since mark makes buf at least marklimit long, the mark is dropped no later
     * than when the buffer fills.
     */
    private boolean refill() throws IOException {
        if (pos < count) {
            throw new InternalError("refill called with data already available");
        }
        if (marklimit == 0) {
            pos = 0;
            count = 0;
        } else if (count >= marklimit) {
            /* "read too far" force marklimit to be invalid */
            marklimit = 0;
            pos = 0;
            count = 0;
        }
        int n = in.read(buf, count, buf.length - count);
        if (n > 0) {
            count += n;
            return true;
        } else {
            return false;
        }
    }

    /**
     * One char or -1, refilling as needed; it does no line-end handling, which its callers do.
     */
    private int nextChar() throws IOException {
        if (pos >= count && !refill()) {
            return -1;
        } else {
            return buf[pos++];
        }
    }

    private void checkStream() throws IOException {
        if (in == null) {
            throw new IOException("Stream closed");
        }
    }

}
