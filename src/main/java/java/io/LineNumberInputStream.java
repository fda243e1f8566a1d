/*
 * Byte filter stream that counts lines while reading and turns both a lone '\r' and a "\r\n" pair
 * into one '\n'. After a '\r' it reads one byte ahead and keeps it in lastCh, which the next read
 * returns before touching the stream. available, mark and reset take that held byte into account.
 */
package java.io;

/**
 * @deprecated This class does not handle correctly characters that are not 8-bit.  Use
 * LineNumberReader instead.
 */ 
@Deprecated
public class LineNumberInputStream extends FilterInputStream {

	private int line = 0;

	private int markedLine;

	private int markedLastCh;

	public LineNumberInputStream(InputStream in) {
		super(in);
	}

	public int read() throws IOException {
		int ch;
		InputStream in = this.in;
		if (lastCh == -1)
			ch = in.read();
		else {
			ch = lastCh;
			lastCh = -1;
		}

		if (ch == '\n')
			line++;
		else if (ch == '\r') {
			ch = '\n';
			// A '\r' reads the next byte at once: a '\n' there is dropped so "\r\n" counts as one
			// line, and any other byte waits in lastCh for the next call.
			lastCh = in.read();
			if (lastCh == '\n')
				lastCh = -1;
			line++;
		}
		return ch;
	}

	public int read(byte buffer[], int offset, int length) throws IOException {
		if (buffer.length - offset < length || offset < 0 || length < 0)
			throw new IndexOutOfBoundsException();

		int index = offset;
		int nextByte = 0;
		// Copying through read() applies the same line counting and folding; -1 comes back only
		// when no byte was copied at all.
		while (--length >= 0 && ((nextByte = read()) != -1))
			buffer[index++] = (byte) nextByte;
		if (index == offset && nextByte == -1)
			return -1;

		return index - offset;
	}

	public void setLineNumber(int line) {
		this.line = line;
	}

	public int getLineNumber() {
		return line;
	}

	public long skip(long count) throws IOException {
		if (count <= 0)
			return 0;
		long skipped = 0;
		while (skipped < count && read() != -1)
			skipped++;
		return skipped;
	}

	public int available() throws IOException {
		return lastCh != -1 ? in.available() + 1 : in.available();
	}

	public void mark(int readlimit) {
		in.mark(readlimit);
		markedLine = line;
		markedLastCh = lastCh;
	}

	public void reset() throws IOException {
		in.reset();
		line = markedLine;
		lastCh = markedLastCh;
	}

	private int lastCh = -1;
}
