/*
 * Decodes a wrapped stream by XOR-ing each byte read with a repeating key. The position in the key
 * is carried across calls in pwdIndex. Both read methods and skip advance pwdIndex by the number
 * of bytes consumed, so the key stays aligned with the stream position however reads and skips are
 * mixed.
 */
package COM.velvivia.security;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PasswordProtectedInputStream extends FilterInputStream {
	private byte password[];
	private int pwdIndex;

	/**
	 * Create a password protected inputstream.
	 * 
	 * @param is java.io.InputStream
	 * @param password byte[]
	 */
	public PasswordProtectedInputStream(InputStream is, byte password[]) {
		super(is);
		this.pwdIndex = 0;
		// The caller's array is kept as passed, not copied.
		this.password = password;
	}
    
	/**
	 * Reads the next byte and XORs it with the next password byte.
	 * 
	 * @return the decoded byte, or -1 if EOF
	 */
	public int read() throws IOException {
		int b = in.read();
		// EOF (-1) is returned as is and does not advance the key.
		if (b >= 0) {
			b = b ^ password[pwdIndex];
			pwdIndex = (pwdIndex + 1) % password.length;
		}
		return b;
	}
	/**
	 * Reads up to len bytes into b starting at off and XORs each
	 * byte read with the password, cycling through the password.
	 * 
	 * @param b destination buffer
	 * @param off start writing at b[off]
	 * @param len maximum number of bytes to read
	 * @return number of bytes read, or -1 if EOF
	 * @exception java.io.IOException
	 */
	public int read(byte b[], int off, int len) throws IOException {
		int bytesRead = in.read(b, off, len);
		// A result of 0 or -1 from the wrapped stream is returned unchanged, and the key index
		// stays where it was.
		if (bytesRead > 0) {
			int m = off + bytesRead;
			for (int i = off ; i < m; i++) {
				b[i] = (byte) (b[i] ^ password[pwdIndex]);
				pwdIndex = (pwdIndex + 1) % password.length;
			}
			return bytesRead;
		}
		return bytesRead;
	}

	/**
	 * Skips bytes and advances the index into the password by the
	 * number of bytes actually skipped.
	 */
	public long skip(long n) throws IOException {
		// FilterInputStream.skip skips on the wrapped stream without decoding. The index moves by
		// the count actually skipped: with key length 5, index 3 and 4 bytes skipped, it becomes
		// (3 + 4) % 5 = 2.
		long bytesRead = super.skip(n);
		long index = pwdIndex + bytesRead;
		if (password != null && password.length > 0)
			index %= password.length;
		pwdIndex = (int) index;
		return bytesRead;
	}
}
