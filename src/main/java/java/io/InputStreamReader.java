package java.io;

import COM.velvivia.io.Encoder;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

/**
 * Class java.io.InputStreamReader implementation.
 * 
 * @see java.io.InputStream
 * @see java.io.PrintStream
 */

public class InputStreamReader extends Reader {

	/*
	 * Slave input stream from which converted input is read
	 */
	InputStream in;
	
	/* object that encodes bytes to chars */
	Encoder encoder;

	/**
	 * Class constructor using the default character encoding scheme.
	 * 
	 * @param in
	 *            Input stream to be setted.
	 */
	public InputStreamReader(InputStream in) {
		// Passing the stream to the superclass makes it the lock that read() synchronizes on.
		super(in);
		encoder = Encoder.newDefaultEncoder();
		encoder.setStream(in);
		this.in = in;
	}

	/**
	 * Class constructor specifying the character encoding scheme.
	 * 
	 * @param in Input stream to be setted.
	 * @param encodingName Name of the character encoding.
	 * 
	 * @throws UnsupportedEncodingException if character encoding is not supported.
	 */
	public InputStreamReader(InputStream in, String encodingName)
			            throws UnsupportedEncodingException {
		super(in);
		encoder = Encoder.newEncoder(encodingName);
		encoder.setStream(in);
		this.in = in;
	}
	
	public InputStreamReader(InputStream in, Charset cs) {
		this( in, cs.newDecoder() );
	}
	
	/**
	 * This constructor does not pass the stream to the superclass, so the lock is this reader.
	 */
	public InputStreamReader(InputStream in, CharsetDecoder dec) {
		encoder = Encoder.wrap(dec);
		encoder.setStream(in);
		this.in = in;
	}	
	
    /**
     * Returns this object's encoding name.
     * 
     * @return the name of this object's encoding
     */
    public String getEncoding() {
    	// close() nulls the stream, so a closed reader reports no encoding.
    	if (in == null) return null;
    	return encoder.canonicalName();
    }

    /**
     * Reads a single character.
     * 
     * @return the character read, or -1 at the end of the stream
     * @exception IOException if an I/O error occurs
     */
    public int read() throws IOException {
        synchronized (lock) {
        	checkStream();
        	return encoder.getNextChar();
        }
    }	

	/**
	 * Reads characters from this input stream into a portion of an array.
	 * 
	 * @param cbuf Buffer which data is put.
	 * @param off Initial position in the buffer where begin to put.
	 * @param len Size of the data to read.
	 * @exception IOException if an I/O error occurs.
	 * @exception IndexOutOfBoundsException if {@code off+len > cbuf.length}.
	 */

	public int read(char cbuf[], int off, int len) throws IOException {
		// Written as cbuf.length - off < len so a huge len cannot overflow off + len. Bad bounds
		// throw before the closed check.
		if ( (off < 0) || (len < 0) || ((cbuf.length - off) < len) ) {
			throw new IndexOutOfBoundsException();
		} 
		synchronized (lock) {
			checkStream();
			// A zero-length read still throws on a closed stream because checkStream runs first.
			if (len == 0) return 0;
        	return encoder.getChars(cbuf, off, len);
		}
	}

    /**
     * Tells whether this stream is ready to be read.
     * 
     * @exception IOException If an I/O error occurs
     */
    public boolean ready() throws IOException {
    	// Ready if the stream has bytes or the encoder has decoded characters waiting.
    	if (in.available() == 0) {
    		if (!encoder.ready()) return false;
    	}
    	return true;
    }

    /**
     * Closes the stream and releases any system resources associated
     * with it.  Closing a previously-closed stream has no effect.
     *
     * @exception IOException  If an I/O error occurs
     */
    public void close() throws IOException {
    	// Nulling the stream makes a second close a no-op and marks the reader closed.
    	if (in != null) {
    		in.close();
    		in = null;
    	}
    }

	/**
	 * Verifies the state of the stream for reading.
	 * 
	 * @exception IOException if an I/O error occurs.
	 */
	private void checkStream() throws IOException {
		// A null stream is the only marker of a closed reader.
		if (in == null) {
			throw new IOException("Stream closed");
		}
	}	
}
