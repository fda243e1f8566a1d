package java.io;

import COM.velvivia.io.Encoder;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

/**
 * Class java.io.OutputStreamWriter implementation.
 * 
 * @see java.io.InputStreamReader
 * @see java.io.PrintStream
 */

public class OutputStreamWriter extends Writer {

	/*
	 * Slave output stream to which converted output is written
	 */
	OutputStream out;

	/* object thats encodes char arrays to bytes */
	Encoder encoder;

	/**
	 * Class constructor using the default character encoding scheme.
	 * 
	 * @param out Output stream to be setted.
	 */
	public OutputStreamWriter(OutputStream out) {
		// Passing the stream to the superclass makes it the lock for writes.
		super(out);
		encoder = Encoder.newDefaultEncoder();
		this.out = out;
		encoder.setOutputStream(out);
	}

	/**
	 * Class constructor specifying the character encoding scheme.
	 * 
	 * @param out
	 *            Output stream to be setted.
	 * @param encodingName
	 *            Name of the character encoding.
	 * 
	 * @exception UnsupportedEncodingException
	 *                if character encoding is not supported.
	 */
	public OutputStreamWriter(OutputStream out, String encodingName)
	throws UnsupportedEncodingException {
		super(out);
		encoder = Encoder.newEncoder(encodingName);
		this.out = out;
		encoder.setOutputStream(out);
	}
	
	public OutputStreamWriter(OutputStream out, Charset cs) {
		this( out, cs.newEncoder() );
	}
	
	/**
	 * This constructor does not pass the stream to the superclass, so the lock is this writer.
	 */
	public OutputStreamWriter(OutputStream out, CharsetEncoder enc) {
		encoder = Encoder.wrap(enc);
		this.out = out;
		encoder.setOutputStream(out);
	}

	/**
	 * Returns this object's encoding name.
	 * 
	 * @return the name of this object's encoding
	 */
	public String getEncoding() {
		// close() nulls the stream, so a closed writer reports no encoding.
		if (out == null) return null;
		return encoder.canonicalName();
	}

	public void write(int c) throws IOException {
		synchronized (lock) {
			checkStream();
			// The cast keeps the low 16 bits, e.g. 0x10041 becomes 'A'.
			char cbuf[] = new char[] {(char)c};
			encoder.setChars(cbuf, 0, 1);
		}
	}

	/**
	 * Writes characters to this output stream.
	 * 
	 * @param cbuf Characters to be written.
	 * @param off  from index
	 * @param len  number of characters
	 * 
	 * @exception IOException if an I/O error occurs.
	 */
	public void write(char cbuf[], int off, int len) throws IOException {
		
		// Zero-length writes return before the closed check, so they do not throw on a closed
		// writer.
		if (off < 0)
			throw new IndexOutOfBoundsException();
		else if (len < 0)
			throw new IndexOutOfBoundsException();
		else if (cbuf.length - off < len)
			throw new IndexOutOfBoundsException();
		else if (len == 0)
			return;
		
		synchronized (lock) {
			checkStream();
			encoder.setChars(cbuf, off, len);
		}
	}

	public void write(String str, int off, int len) throws IOException {

		// Each exception carries the offending value.
		if (off < 0)
			throw new StringIndexOutOfBoundsException(off);
		else if (len < 0)
			throw new StringIndexOutOfBoundsException(len);
		else if ((str.length() - off) < len)
			throw new StringIndexOutOfBoundsException(str.length() - off);
		else if (len == 0)
			return;

		synchronized (lock) {
			checkStream();
			// Copies the range to a char array and goes through the checked array write. The lock
			// is reentrant.
			write(str.substring(off, off + len).toCharArray(), 0, len);
		}
	}

	/**
	 * Flushes the encoder's pending output.
	 * 
	 * @exception IOException if an I/O error occurs.
	 */
	public void flush() throws IOException {
		synchronized (lock) {
			checkStream();
			encoder.flush();
		}
	}

	/**
	 * Closes the stream and releases any system resources associated to it.
	 * Closing a previously-closed stream has no effect.
	 * 
	 * @exception IOException if an I/O error occurs.
	 */
	public void close() throws IOException {
		if (out != null) {
			// Flushing first sends pending encoder output to the stream before it closes. The
			// encoder is then detached.
			flush();
			out.close();
			encoder.setOutputStream(null);
			out = null;
		}
	}
	
	/**
	 * Verifies the state of the stream for receiving.
	 * 
	 * @exception IOException if an I/O error occurs.
	 */
	private void checkStream() throws IOException {
		// A null stream is the only marker of a closed writer.
		if (out == null) {
			throw new IOException("Stream closed");
		}
	}	
}
