package COM.velvivia.www.protocols.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * This is an InputStream which knows about byte limits, so that it is
 * easier to adapt something like Content-Length to the InputStream model.
 * Subclasses may well want to not *only* add cleanup processing, but may
 * also override methods like markSupported / mark / reset, as well as
 * other methods for which delegation to the underlying stream isn't
 * proper, such as methods which get stream content.
 * -- 
 * We may not actually have fully read our content, but may
 * have read all the bytes allowed.  The embedded InputStream
 * object should not be used again, and the enclosing stream
 * reference should be nulled.
 */

class LimitedInputStream extends InputStream
{
    protected int           byte_limit;
    protected InputStream   input_stream;
    
    public LimitedInputStream (InputStream in, int limit)
            throws IOException
    {
    	byte_limit = limit;
	    input_stream = in;

		// the stream reader is at its end,
		// from the get-go; so call the "EOF" code paths.

		if (limit <= 0)
			close (false);
    }

    /**
     * Reaching EOF before the limit means the body was cut short, so the connection is broken with
     * close(true); reaching the limit releases it with close(false).
     */
    public synchronized int read () throws IOException
    {
    	InputStream		in = input_stream;
        int             temp;


        if (in == null)
            return -1;
        temp = in.read ();
        if (temp == -1)
            close (true);
        else if (--byte_limit <= 0)
            close (false);
        return temp;
    }

    public int read (byte data []) throws IOException
    {
    	int     len = data.length;
        return read (data, 0, len);
    }

    public synchronized void mark (int readLimit)
    {
		if (input_stream != null)
        	input_stream.mark (readLimit);
    }

    public synchronized void reset () throws IOException
    {
    	if (input_stream != null)
	        input_stream.reset ();
    }

    public synchronized int read (byte data [], int off, int len) throws IOException
    {
    	InputStream		in = input_stream;
        int             temp;

        if (in == null)
            return -1;

        // Reads are clamped so no byte past the limit is consumed from the shared stream.
        if (len > byte_limit)
            len = byte_limit;

        temp = in.read (data, off, len);
        if (temp == -1)
            close (true);
        else 
            if ((byte_limit -= temp) <= 0)
            	close (false);
        return temp;
    }

    public synchronized long skip (long n) throws IOException
    {
    	InputStream		in = input_stream;

		if (in == null)
	        return 0;

		if (n > byte_limit)
            n = byte_limit;

       	n = in.skip (n);
        // Only the bytes actually skipped are counted, which may be fewer than asked.
        byte_limit -= n;

        if (byte_limit <= 0)
            close (false);
        return n;
    }

    public synchronized int available () throws IOException
    {
    	InputStream		in = input_stream;
        int             temp;

        if (in == null)
            return 0;

        temp = in.available ();
        // Never reports more than the bytes left within the limit.
        return (byte_limit < temp) ? byte_limit : temp;
    }

	// use close (boolean) for things with extra cleanup.
 	
    public synchronized void close () throws IOException
    {
    	InputStream		in = input_stream;

		if (in == null)
			return;
		input_stream = null;
        in.close ();
    }


    /**
     * skip may return 0 without progress; one read then forces progress or EOF, and either end
     * closes the stream, ending the loop.
     */
    public synchronized void skipToEnd () throws IOException
    {
    	while (input_stream != null) {
	        long    skipped = skip (byte_limit);

            if (0 == skipped)
            	read ();
        }
    }

	// Subclasses will need to extend this.

    protected void close (boolean explicit) throws IOException
    {
        close ();
    }
}
