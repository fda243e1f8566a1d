/*
 * Adapts a PERCSocketImpl to InputStream: reads pass to receive or receiveOneByte, and a
 * SocketException from the impl is rewritten according to its message. The "Cannot send after
 * socket shutdown" message becomes end of stream. skip drains data through a scratch buffer, and
 * available and close go straight to the impl.
 */
package java.net;

import java.io.IOException;
import java.io.InputStream;

class SocketInputStream extends InputStream
{
    private PERCSocketImpl impl;

    SocketInputStream(PERCSocketImpl impl)
    {
        this.impl = impl;
    }

    public int read(byte[] buffer) throws IOException
    {
        return read(buffer, 0, buffer.length);
    }

    public int read(byte[] buffer, int offset, int length) throws IOException
    {
        // A zero-length read returns 0 before the bounds check, so no bounds are checked in that
        // case.
        if (length == 0)
        {
            return 0;
        }
        if (offset + length > buffer.length || offset < 0 || length < 0)
        {
            throw new ArrayIndexOutOfBoundsException();
        }

        PERCSocketImpl impl = this.impl;

        try {
            final int result = impl.receive(buffer, offset, length);
            // A receive result of 0 is reported as -1, end of stream, so callers never see 0 from
            // a non-empty request.
            return result == 0 ? -1 : result;
        } catch (SocketException e) {
            final String msg = e.getMessage();
            // A message-less failure becomes a plain IOException, not a SocketException.
            if (msg == null) {
                throw new IOException();
            } else if (msg.equals("Cannot send after socket shutdown")) {
                return -1;
            } else if (msg.equals("socket was closed")) {
                throw new SocketException(msg);
            }
            throw new SocketException(msg);
        }
    }

    public int read() throws IOException
    {
        PERCSocketImpl impl = this.impl;

        try {
            // The byte comes straight from the impl, with the same message mapping as the array
            // read.
            return impl.receiveOneByte();
        } catch (SocketException e) {
            final String msg = e.getMessage();
            if (msg == null) {
                throw new IOException();
            } else if (msg.equals("Cannot send after socket shutdown")) {
                return -1;
            } else if (msg.equals("socket was closed")) {
                throw new SocketException(msg);
            }
            throw new SocketException(msg);
        }
    }

    public long skip(long byteCount) throws IOException
    {
        if (byteCount <= 0)
        {
            return 0;
        }

        int bytesSkipped = 0;
        long totalSkipped = 0;
        byte[] skipBuffer = new byte[1024];

        while (totalSkipped < byteCount)
        {
            // At most 1024 bytes are read per pass, so skipping 2500 reads 1024, 1024, then 452.
            int bytesToRead = (byteCount - totalSkipped > 1024) ? 1024 : (int)(byteCount - totalSkipped);
            bytesSkipped = read(skipBuffer, 0, bytesToRead);
            if (bytesSkipped < 0)
            {
                // End of stream stops the loop, and the count returned is what was actually
                // consumed.
                break;
            }
            totalSkipped += bytesSkipped;
        }

        return totalSkipped;
    }

    public int available() throws IOException
    {
        return impl.available();
    }

    public void close() throws IOException
    {
        if (impl != null)
        {
            // Closes the whole impl, not just the input side.
            impl.close();
        }
    }
}
