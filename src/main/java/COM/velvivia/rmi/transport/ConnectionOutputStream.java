/*
 * Buffers bytes written for one TCPConnection in a fixed array and sends them to the socket stream
 * when the buffer fills, on pushOut, or on close. Any IOException while sending marks the
 * connection dead before being rethrown. close only flushes; closeConnection closes the underlying
 * stream.
 */
package COM.velvivia.rmi.transport;

import java.io.IOException;
import java.io.OutputStream;

public class ConnectionOutputStream extends OutputStream {
    private byte[]                      buf;
    private OutputStream                output;
    private int                         count;
    private TCPConnection               conn;

    public ConnectionOutputStream(OutputStream output, int size, TCPConnection conn) {
        this.output = output;
        // A zero-length buffer would make write(int) flush forever without storing, so sizes below
        // one are rejected.
        if(size <= 0) {
            throw new IllegalArgumentException("invalid buffer size");
        }
        buf = new byte[size];
        count = 0;
        this.conn = conn;
    }

    /**
     * Sends pending bytes but keeps the socket stream open, so the connection can carry another
     * call afterwards.
     */
    public void close() throws IOException {
        try {
            if(count > 0) {
                output.write(buf, 0, count);
                output.flush();
                count = 0;
            }
        }
        catch(IOException e) {
            conn.dead = true;
            throw e;
        }
    }

    public void pushOut() throws IOException {
        try {
            if(count > 0) {
                output.write(buf, 0, count);
                output.flush();
                count = 0;
            }
        }
        catch(IOException e) {
            conn.dead = true;
            throw e;
        }
    }

    public void write(int b) throws IOException {
        try {
            // The buffer is emptied only when full, so a single byte never exceeds the array
            // bounds.
            if(count == buf.length) {
                output.write(buf, 0, count);
                output.flush();
                count = 0;
            }
            buf[count++] = (byte)b;
        }
        catch(IOException e) {
            conn.dead = true;
            throw e;
        }
    }

    public void write(byte b[], int off, int len) throws IOException {
        try {
            // If len does not fit in the free space, the buffered bytes go out first and then the
            // caller's array is written directly in chunks of at most buf.length. With a 1024-byte
            // buffer holding 100 bytes, a 2500-byte write sends the 100, then 1024, then 1476,
            // then flushes.
            if(buf.length - count < len) {
                if(count > 0) {
                    output.write(buf, 0, count);
                }
                count = 0;
                do {
                    if(len <= buf.length) {
                        output.write(b, off, len);
                        break;
                    }
                    else {
                        len -= buf.length;
                        output.write(b, off, buf.length);
                        off += buf.length;
                    }
                } while(len > 0);
                output.flush();
            }
            else {
                // Otherwise the bytes are only copied, and nothing reaches the socket until a
                // later flush point.
                System.arraycopy(b, off, buf, count, len);
                count += len;
            }
        }
        catch(IOException e) {
            conn.dead = true;
            throw e;
        }
    }

    /**
     * Dropping the buffer makes any later write fail with a NullPointerException instead of
     * silently buffering.
     */
    public void closeConnection() throws IOException {
        output.close();
        buf = null;
    }

}
