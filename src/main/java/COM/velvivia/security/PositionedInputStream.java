/*
 * Wraps a stream and adds to its count only the bytes actually returned, so end of stream (-1) and
 * empty reads leave the position where it was.
 */
package COM.velvivia.security;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that counts the bytes read through it, so that a decoder
 * can tell where each element starts and ends.
 */
class PositionedInputStream extends FilterInputStream {

    private int position;

    PositionedInputStream(InputStream in) {
        super(in);
    }

    /** The number of bytes read so far: the position of the next byte. */
    int currentPosition() {
        return position;
    }

    public int read() throws IOException {
        int b = in.read();
        if (b >= 0)
            position++;
        return b;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        // A request for 10 bytes that returns 4 moves the position by 4, not 10.
        int n = in.read(b, off, len);
        if (n > 0)
            position += n;
        return n;
    }
}
