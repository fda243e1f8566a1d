/*
 * Reads an HTTP body sent in chunked transfer encoding, returning only the chunk data and hiding
 * the hex size lines and CRLFs between chunks. The constructor reads the first size line, and
 * bytes_left then counts what remains of the current chunk. Each time that count reaches zero,
 * advanceToNextChunk consumes the CRLF and reads the next size. A zero-size chunk ends the body:
 * its trailer headers are read into the shared HttpHeader, and the connection is then disconnected
 * or handed back through close. After that, or at end of stream, input_stream is null and reads
 * return -1.
 */
package COM.velvivia.www.protocols.http;

import java.io.IOException;
import java.io.InputStream;

class ChunkedInputStream extends InputStream {
	HttpConnection connection;
	InputStream input_stream;
	HttpHeader header;
	/**
	 * Bytes still unread in the current chunk; it is 0 once the last chunk has been reached.
	 */
	int bytes_left;

	public ChunkedInputStream(HttpConnection connection, HttpHeader header) throws IOException{
		super();
		input_stream = connection.getInputStream();
		this.connection = connection;
		this.header = header;
		bytes_left = readChunkSize();
	}

	public synchronized int read() throws IOException{
		if (input_stream==null) {
			return -1;
		}
		int ret = input_stream.read();
		if (ret==-1) {
			disconnect();
		} else if (--bytes_left<=0) {
			bytes_left = advanceToNextChunk();
		} 
		return ret;
	}
	public int read(byte b[]) throws IOException{
		return read(b,0,b.length);
	}
	public synchronized int read(byte b[],int off,int len)
			throws IOException{
		if (input_stream==null) {
			return -1;
		}
		int read_bytes_left = bytes_left, ret;
		int startlen = len;
		while (len>0) {
			ret = input_stream.read(b,off,
					((len>read_bytes_left)? read_bytes_left : len));
			if (ret==-1) {
				disconnect();
				// Returns the bytes copied so far, or -1 if none were copied.
				return (((startlen-len)<=0)? -1 : (startlen-len));
			} else {
				len -= ret;
				off += ret;
				read_bytes_left -= ret;
				if (read_bytes_left<=0) {
					read_bytes_left = advanceToNextChunk();
					// A zero size marks the final chunk, so a partial count is returned. For
					// example, asking for 100 bytes with 30 left in the last data chunk returns
					// 30.
					if (read_bytes_left==0) {
						return (((startlen-len)<=0)? -1 : (startlen-len));
					}
				} 
				bytes_left = read_bytes_left;
			}
		}
		return startlen;
	}

	public synchronized long skip(long n) throws IOException{
		if (input_stream==null) {
			return 0;
		}
		long startlen = n;
		int read_bytes_left = bytes_left;
		int ret;
		while (n>0) {
			ret = (int) input_stream.skip(((n>read_bytes_left)?read_bytes_left:(int)n));
			// if the skip() method returns zero then this status is
			// really indistinguishable from EOF.  therefore following
			// the very strict definition of return values, this code
			// will consider the EOF condition and return gracefully...
			if (ret==0) {
				bytes_left = read_bytes_left;
				// A one-byte read tells a stalled skip apart from end of stream, and it moves one
				// byte forward when data is present.
				if (-1==read()) {
					return startlen-n;
				}
				ret = 1;
			}
			n -= ret; 
			read_bytes_left -= ret;
			if (read_bytes_left==0) {
				read_bytes_left = advanceToNextChunk();
				if (read_bytes_left==0) {
					// Reaching the final chunk stops the skip early, and the method reports how
					// many bytes were passed over.
					return ((startlen-n)<=0)? 0 : (startlen-n);
				}
			}
			bytes_left = read_bytes_left;
		}
		return startlen;
	}

	public synchronized int available() throws IOException{
		if (input_stream!=null) {
			int i=input_stream.available();
			// The count is capped at the current chunk so it never includes the framing bytes that
			// follow.
			return (i>bytes_left)?bytes_left:i;
		}
		return 0;
	}
	public synchronized void close() throws IOException{
		if (input_stream==null) {
			return;
		}
		// Without keep-alive the socket cannot be reused, so it is closed rather than drained.
		if (!connection.isKeepAlive()) {
			disconnect();
			return;
		}
		try {
			// drain the remaining chunks; reaching the last chunk releases the stream
			do {
				if (bytes_left<=0) {
					disconnect();
					return;
				}
				// Skipping a whole chunk ends in advanceToNextChunk, so each pass moves on one
				// chunk until the final chunk clears input_stream.
				skip((long)bytes_left);
			} while (input_stream!=null);
		} catch (IOException ioe) {
			disconnect();
			throw ioe;
		}
	}
	/**
	 * Closes the socket and drops both references, after which reads return -1 and close returns
	 * at once.
	 */
	private void disconnect() {
		connection.disconnect();
		connection = null;
		input_stream = null;
	}
	final int readChunkSize() throws IOException {
		int chunk_size = -1;
		InputStream in = input_stream;
		// The size line is in hex, so "1a" gives 1*16+10 = 26. Parsing stops at the first non-hex
		// character, and the loop below skips the rest of the line.
		int chunk_char = in.read();
		if (chunk_char == -1) {
			disconnect();
			return 0;
		}
		while (true) {
			if (chunk_char >= '0' && chunk_char <= '9')
				chunk_char = chunk_char - '0';
			else if (chunk_char >= 'A' && chunk_char <= 'F')
				chunk_char = chunk_char - 'A' + 10;
			else if (chunk_char >= 'a' && chunk_char <= 'f')
				chunk_char = chunk_char - 'a' + 10;
			else break;

			if (chunk_size < 0)
				chunk_size = 0;
			chunk_size = chunk_size * 16 + chunk_char;

			chunk_char = in.read();			
		}
		// If there is no hex digit at all, the size stays at -1 and is treated as malformed.
		if (chunk_size < 0) {
			disconnect();
			throw new IOException("Bogus chunk size");
		}
		// Discards the rest of the size line up to its LF. A CR that is not followed by LF causes
		// the character after it to be checked again.
		do {
			switch (chunk_char) {
			case -1:
				disconnect();
				return 0;
			case '\r':
				chunk_char = input_stream.read();
				if (chunk_char != '\n') {
					continue;
				}
				// CRLF: falls through to the end-of-line handling
			case '\n':
				// For the last chunk, the trailer headers are read. Depending on what readHeaders
				// returns, the connection is disconnected or returned through close, and either
				// way this stream stops reading.
				if (chunk_size == 0) {
					if (header.readHeaders(in)) {
						disconnect();
						return chunk_size;
					}
					connection.close();
					connection = null;
					input_stream = null;
				}
				return chunk_size;
			}
			chunk_char = in.read();			
		} while (true);
	}
	private int advanceToNextChunk() throws IOException {
		if (input_stream==null) {
			return 0;
		}
		// Every chunk's data must be followed by CR LF; anything else closes the connection and
		// fails.
		if ('\r'==input_stream.read()) {
			if ('\n'==input_stream.read()) {
				return readChunkSize();
			}
		}
		disconnect();
		throw new IOException("missing CRLF");
	}
}
