/*
 * Adapts a PERCSocketImpl to OutputStream: writes go to sendOneByte or to a loop over send. Each
 * SocketException from the impl is rewritten according to its message before it reaches the
 * caller. close closes the impl and drops the reference, so the stream cannot be used again.
 */
package java.net;

import java.io.IOException;
import java.io.OutputStream;

class SocketOutputStream extends OutputStream
{
    private PERCSocketImpl impl;

    SocketOutputStream(PERCSocketImpl impl)
    {
        this.impl = impl;
    }

    public void write(int oneByte) throws IOException
    {
        PERCSocketImpl impl = this.impl;

        if (impl == null)
        {
            // impl is null only after close, so writing to a closed stream fails here.
            throw new SocketException("Socket closed");
        }
        try {
            impl.sendOneByte(oneByte);
        } catch (SocketException e) {
            final String msg = e.getMessage();
            if (msg == null) {
                throw new SocketException();
            } else if (msg.equals("Cannot send after socket shutdown")) {
                // A send after shutdown is reported as a write error on a shut-down connection.
                throw new SocketException("Connection shutdown: socket write error");
            } else if (msg.equals("socket was closed")) {
                throw new SocketException(msg);
            }
            // Any other message gets ": socket write error" appended.
            throw new SocketException(msg + ": socket write error");
        }
    }

    public void write(byte[] buffer) throws IOException
    {
        write(buffer, 0, buffer.length);
    }

    public void write(byte[] buffer, int offset, int length) throws IOException
    {
        // This tests buffer.length, not length, so an empty array returns at once. A zero length
        // on a non-empty array instead runs the loop zero times.
        if (buffer.length == 0)
        {
            return;
        }
        if (offset + length > buffer.length || offset < 0 || length < 0)
        {
            throw new ArrayIndexOutOfBoundsException();
        }

        PERCSocketImpl impl = this.impl;

        if (impl == null)
        {
            throw new SocketException("Descriptor not a socket");
        }

        try {
            while (length > 0)
            {
                // send may write fewer bytes than asked, so the loop moves offset forward. For
                // length 100, writes of 60 then 40 end after two calls.
                int written = impl.send(buffer, offset, length);

                length -= written;
                offset += written;
            }
        } catch (SocketException e) {
            final String msg = e.getMessage();
            if (msg == null) {
                throw new SocketException();
            } else if (msg.equals("Cannot send after socket shutdown")) {
                throw new SocketException("Connection shutdown: socket write error");
            } else if (msg.equals("socket was closed")) {
                throw new SocketException(msg);
            }
            throw new SocketException(msg + ": socket write error");
        }
    }

    public void close() throws IOException {
        if (impl != null) {
            impl.close();
        }
        // After close, writes throw "Socket closed" or "Descriptor not a socket", and a second
        // close does nothing.
        impl = null;
    }
}
