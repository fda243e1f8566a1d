package java.io;

public abstract class InputStream implements Closeable
{
	private static final int MAX_BUF = 65536; //max blocklength to use for skip() 
	/**
	 * Reads the next byte of data from the input stream. 
	 * @return     the next byte of data, or <code>-1</code> 
	 *             if the end of the stream is reached.
	 */ 
	public abstract int read() throws IOException;
	/**
	 * Reads up to b.length bytes of data from this input stream into an array of bytes.
	 * @param      b     the buffer into which the data is read.
	 * @return     the total number of bytes read into the buffer, or
	 *             <code>-1</code> if there is no more data because the end of
	 *             the stream has been reached.
	 * @exception  IOException  if an I/O error occurs.
	 */ 
	public int read(byte b[]) throws IOException{
		return read( b, 0, b.length);
	}

	/**
	 * Reads up to len bytes of data from this input stream into an array of bytes.
	 * @param      b     the buffer into which the data is read.
	 * @param      off   the start offset of the data.
	 * @param      len   the maximum number of bytes read.
	 * @return     the total number of bytes read into the buffer, or
	 *             <code>-1</code> if there is no more data because the end of
	 *             the stream has been reached.
	 * @exception  IOException  if an I/O error occurs.
	 */ 
	public int read(byte b [], int ofs, int len) throws IOException{
		if( b.length - ofs < len || ofs < 0 || len < 0 )
		    throw new IndexOutOfBoundsException();
		if( len == 0 ) return 0;
		// A -1 or an IOException from the first read reaches the caller unchanged.
		int c = read();
		
		if( c == -1 ) return -1;
		b[ofs] = (byte)c;
		int i = ofs + 1;
		// An IOException after at least one byte is swallowed, and the count read so far is
		// returned.
		try {
			for( ; i < ofs + len; i++ ){
			    c = read();
			    if( c == -1 ) break;
			    b[i] = (byte) c;
			}
		}catch( IOException ee ){
		}
		return i - ofs;
	}

	/**
	 * Skips n bytes of input. Fewer bytes might be skipped if the 
	 * end of the input stream is reached.
	 * @param      n     the number of bytes to be skipped.
	 * @return     the actual number of bytes skipped.
	 * @exception  IOException  if an I/O error occurs.
	 */
	public long skip(long n) throws IOException{
		if( n <= 0 ) return 0;
		long rv = 0;
		// Skipping reads through a buffer of at most 64 KiB. n=100000 reads 65536 bytes, then
		// 34464.
		int size = (n - rv < MAX_BUF) ? (int)(n - rv) : MAX_BUF;
		byte[] buf = new byte[size];
		// The loop ends when exactly n bytes are consumed or read reports end of stream.
		while( size > 0 ){
			int cnt = read(buf, 0, size);
			if( cnt == -1 ) return rv;
			rv += cnt;
			if( n - rv < size )
				size = (int)(n - rv);
		}
		return rv;
	}
	/**
	 * Returns the number of bytes that can be read from this input stream without blocking.
	 * @return     the number of bytes that can be read from this input stream without blocking.
	 * @exception  IOException  if an I/O error occurs.
	 */
	public int available() throws IOException{
		// By default nothing is reported as available without blocking.
		return 0;
	}
	/**
	 * Closes this input stream and releases any system resources associated with the stream.
	 */
	public void close() throws IOException {
	}

	/**
	 * Does nothing; marking is not supported by default.
	 * @param readlimit -- this parameter is ignored
     */
	public synchronized void mark( int readlimit ){
	}

	/**
	 * Repositions this stream to the position at the time the mark method was last called on this input stream. 
	 * Default version throws an IOException.
	 */
	public void reset() throws IOException{
		throw new IOException("mark/reset not supported");
	}
	/**
	 * Returns true if this stream supports mark() and reset() methods (Default=false).
	 * The method markSupported of InputStream always returns false.
     */
	public boolean markSupported(){
		return false;
	}

}
