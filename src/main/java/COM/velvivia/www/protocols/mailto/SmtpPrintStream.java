package COM.velvivia.www.protocols.mailto;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * @class SmtpPrintStream
 * @description
 * PrintStream handed to the end-user to write her/his
 * message.  It writes to the MailToURLConnection
 * instance's output stream.
 * Bytes are reduced to 7 bits, '\n' is sent as CRLN and
 * a '.' at the start of a line is doubled.
 * Any write error disconnects the owning connection.
 * close() terminates the DATA section and ends the
 * SMTP session.
 */
class SmtpPrintStream extends PrintStream {
	MailToURLConnection owner;
	/**
	 * Starts as '\n' so a '.' as the very first body byte is also doubled.
	 */
	private byte lastbyte = (byte) '\n';

	SmtpPrintStream(OutputStream out, MailToURLConnection owner) {
		super(out);
		this.owner = owner;
	}
	public synchronized void write(int b) {
		// Only the low 7 bits are sent; e.g. 0xE9 goes out as 0x69.
		b &= 0x7f;
		try {
			if (b == '\n') {
				out.write('\r');
			}
			else if (b == '.') {
				// A '.' at the start of a line is doubled
				if (lastbyte == '\n') {
					out.write('.');
				}
			}
			out.write(b);
		}
		catch (IOException e) {
			// Clearing owner makes close() skip the DATA terminator and QUIT after a failed write.
			if (owner != null) {
				owner.disconnect();
				owner = null;
			}
			setError();
		}
		lastbyte = (byte) b;
	}
	public synchronized void write(byte buf[], int off, int len) {
		if (off < 0 || ((buf.length - off) < len) || len < 0) {
			throw new IndexOutOfBoundsException();
		}
		for (; len> 0; len--) {
			write((int) buf[off++]);
		}
	}
	public synchronized void close() {
		if (owner != null) {
			// The ".\r\n" terminator must start on its own line.
			if (lastbyte != '\n') {
				write('\n');
				if (owner == null) {
					return;
				}
			}
			try {
				out.flush(); // Must send any pending output to peer
			}
			catch (IOException e) {
				owner.disconnect();
				owner = null;
				setError();
				return;
			}
			try {
				owner.close();
			}
			catch (IOException e) {
				setError();
			}
			owner = null;
		}
		super.close();
	}
}
