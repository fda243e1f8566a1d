package java.io;

/**
 * Class java.io.OutputStream implementation.
 * 
 * @see java.io.InputStream
 * @see java.io.PipedInputStream
 */

public abstract class OutputStream implements Closeable, Flushable {

	/**
	 * Writes a byte to this output stream.
	 * 
	 * @param b Byte to be written.
	 * 
	 * @exception IOException if an I/O error occurs.
	 */
	public abstract void write(int b) throws IOException;

	/**
	 * Writes a vector of bytes taken from the buffer to this output stream.
	 * 
	 * @param b Buffer which data comes.
	 * 
	 * @exception IOException if an I/O error occurs.
	 */
	public void write(byte b[]) throws IOException {
		// Writes the whole array. A null array fails at b.length.
		write(b, 0, b.length);
	}

	/**
	 * Writes a vector of bytes taken from the buffer between a starting point
	 * and a certain size to this output stream.
	 * 
	 * @param b Buffer which data comes.
	 * @param off Initial position in the buffer where the data is get.
	 * @param len Size of the data put in the stream.
	 * 
	 * @exception IOException if an I/O error occurs.
	 * @exception NullPointerException if <code>b</code> is <code>null</code>.
	 * @exception IndexOutOfBoundsException if <code>off</code> or
	 *                <code>len</code> is outside the array bounds.
	 */
	public void write(byte b[], int off, int len) throws IOException {
		// Written as b.length - off < len so off + len cannot overflow. For example, off = 1 and
		// len = Integer.MAX_VALUE would wrap negative.
		if (b.length - off < len || off < 0 || len < 0)
			throw new IndexOutOfBoundsException();
		// Writes one byte at a time through write(int). Subclasses can override this for bulk
		// output.
		for (int k = off; k < off + len; k++)
			write(b[k]);
	}

	/**
	 * Flushes (forces a write to) this output stream's internal buffer.
	 * 
	 * @exception IOException if an I/O error occurs.
	 */
	public void flush() throws IOException {
	}

	/**
	 * Closes the stream.
	 * 
	 * @exception IOException if an I/O error occurs.
	 */
	public void close() throws IOException {
	}
}
