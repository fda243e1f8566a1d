package COM.velvivia.www.protocols.http;

import java.io.IOException;

/**
 * This is an InputStream which extends LimitedInputStream,
 * but also knows how to clean up after itself.
 */

public class KeepAliveInputStream extends LimitedInputStream
{
    private HttpConnection    connection;

    public KeepAliveInputStream (HttpConnection connection, int length)
    		throws IOException
    {
        super (connection.getInputStream(), length);
        this.connection = connection;
        // the superclass could not release the connection before it was set
        if (length <= 0)
            close (false);
    }

    /**
     * Skipping the rest of the body lets the connection be reused, and skipToEnd ends via
     * close(false), which hands the connection back. If skipping fails, the connection is dropped
     * and the error rethrown.
     */
    public synchronized void close () throws IOException
    {
        if (input_stream == null)
             return;

        if (byte_limit > 0) {

            // LimitedInput will call "close(false)".  If there's an
            // I/O error, we ensure the keepalive stream disconnects.
                 
            try {
                skipToEnd ();
            } catch (IOException e) {
				connection.disconnect ();
	            connection = null;
				input_stream = null;
	            throw e;
            }

        }
    }

    public void reset () throws IOException
    {
        // mark/reset always fails here, whatever the underlying stream supports.
        throw new IOException ("mark/reset not supported");
    }

	// special close()....
	//    close (false) ==> reuse connection
	//    close (true)  ==> break the connection
	
    protected synchronized void close (boolean disconnect) throws IOException
    {
        HttpConnection    c = connection;

		// Fields are cleared before the call so that a second close does nothing.
		connection = null;
		input_stream = null;
        if (c == null)
            return;
        if (disconnect)
			c.disconnect ();
        else
            c.close ();
    }
}
