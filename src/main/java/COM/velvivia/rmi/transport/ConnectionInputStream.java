/*
 * Wraps a socket input stream for one TCPConnection so that any IOException from reading, skipping
 * or querying available bytes marks that connection dead before the exception is rethrown. Closing
 * this stream does nothing; the underlying stream is shut only through closeConnection.
 */
package COM.velvivia.rmi.transport;

import java.io.IOException;
import java.io.InputStream;

public class ConnectionInputStream extends InputStream {
    InputStream         input;
    TCPConnection       conn;

    public ConnectionInputStream(InputStream input, TCPConnection conn) {
        this.input = input;
        this.conn = conn;
    }

    /**
     * Left empty so that callers that close the call's stream leave the shared socket stream open
     * for the connection's next use.
     */
    public void close() throws IOException {
    }

    public void closeConnection() throws IOException {
        input.close();
    }

    public int available() throws IOException {
        try {
            return input.available();
        }
        catch(IOException e) {
            // The dead flag is set before rethrowing, so TCPConnection.isDead will report the
            // connection as dead without probing it.
            conn.dead = true;
            throw e;
        }
    }

    public long skip(long n) throws IOException {
        try {
            return input.skip(n);
        }
        catch(IOException e) {
            conn.dead = true;
            throw e;
        }
    }

    public int read() throws IOException {
        try {
            return input.read();
        }
        catch(IOException e) {
            conn.dead = true;
            throw e;
        }
    }

    public int read(byte b[]) throws IOException {
        try {
            return input.read(b);
        }
        catch(IOException e) {
            conn.dead = true;
            throw e;
        }
    }

    public int read(byte b[], int off, int len) throws IOException {
        try {
            return input.read(b, off, len);
        }
        catch(IOException e) {
            conn.dead = true;
            throw e;
        }
    }
}
