/*
 * Collects written bytes in an in-memory ByteArrayOutputStream while counting down a byte
 * allowance, and throws an IOException once a write would exceed it. HttpURLConnectionImpl sizes
 * it from the fixed content length or Integer.MAX_VALUE, then reads back size() and the bytes when
 * it writes the request. Every method is synchronized on the stream.
 */
package COM.velvivia.www.protocols.http;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This is an OutputStream which buffers up to a fixed
 * number of bytes in memory.
 */

class MaxByteOutputStream extends FilterOutputStream
{
    /**
     * Bytes still allowed; decremented by each write and never raised.
     */
    private int         max_bytes;

    public MaxByteOutputStream (int maxBytes)
    {
        super (new ByteArrayOutputStream ());
        max_bytes = maxBytes;
    }

    public synchronized void write (int b) throws IOException
    {
        if (max_bytes == 0)
            throw new IOException ("too many bytes written");
        max_bytes--;
        out.write (b);
    }

    public synchronized void write (byte buf []) throws IOException
    {
        write (buf, 0, buf.length);
    }

    public synchronized void write (byte buf[], int offset, int len)
    		throws IOException
    {
    	// The allowance is checked only for ranges that fit the array; the whole write is rejected
    	// before any byte is stored, so a refused write leaves the buffer unchanged.
    	if (offset >= 0 && buf.length - offset >= len && len >= 0) {
        	 if (max_bytes - len < 0)
	            throw new IOException ("too many bytes written");
	    }
		
		max_bytes -= len;
		out.write (buf, offset, len);
    }

    /**
     * Copies the whole buffer to dest without clearing it, so size() and toByteArray() still see
     * the same bytes afterwards.
     */
    public synchronized void writeTo (OutputStream dest) throws IOException
    {
        ((ByteArrayOutputStream)out).writeTo (dest);
    }

    public synchronized int size ()
    {
        return ((ByteArrayOutputStream)out).size();
    }

    public synchronized byte[] toByteArray ()
    {
        return ((ByteArrayOutputStream)out).toByteArray();
    }
}
