/*
 * Buffered reader that counts lines, taking '\n', '\r' and "\r\n" each as one line end. lastCh
 * remembers the last character handed out, so a '\n' right after a '\r' is not counted twice, even
 * across separate calls. mark and reset save and restore both the count and lastCh.
 */
package java.io;

public class LineNumberReader extends BufferedReader {

	public LineNumberReader(Reader in) {
		super(in);
		lastCh = -1;
	}

	public LineNumberReader(Reader in, int sz) {
		super(in, sz);
		lastCh = -1;
	}

	public void setLineNumber(int line) {
		this.line = line;
	}

	public int getLineNumber() {
		return line;
	}

	public int read() throws IOException {
		synchronized (lock) {
			int c = super.read();
			// A '\n' after a returned '\r' is the second half of "\r\n", so it is skipped and the
			// following character is returned instead.
			if (c == '\n' && lastCh == '\r')
				c = super.read();
			lastCh = c;
			if (c == '\n' || c == '\r') {
				line++;
				c = '\n';
			}
			return c;
		}
	}

	public int read(char cbuf[], int off, int len) throws IOException {
		synchronized (lock) {
			int n = super.read(cbuf, off, len);
			for (int k = off; k < off + n; k++) {
				// Unlike read(), array reads leave '\r' in the data; a '\n' adds a line only when
				// the character before it was not '\r'.
				if (cbuf[k] == '\r' || (cbuf[k] == '\n' && lastCh != '\r'))
					line++;
				lastCh = cbuf[k];
			}
			return n;
		}
	}

	public String readLine() throws IOException {
		synchronized (lock) {
			String str = super.readLine();
			if (str != null) {
				// An empty line right after a '\r' is the tail of a "\r\n" whose '\r' ended an
				// earlier read, so the next line is read and returned instead.
				if (lastCh == '\r' && str.length() == 0) {
					str = super.readLine();
				}
				// The line read ends with its own line end, so that '\r' is spent.
				lastCh = '\n';
				if (str != null) {
					line++;
				}
			}
			return str;
		}
	}

	public long skip(long n) throws IOException {
		char sk[] = new char[n > 8192 ? 8192 : (int) n];
		long total = 0;
		while (n > 0) {
			long read = super.read(sk, 0, n > sk.length ? sk.length : (int) n);
			if (read == -1)
				break;
			total += read;
			n -= read;
			for (int k = 0; k < read; k++) {
				if (sk[k] == '\r' || (sk[k] == '\n' && lastCh != '\r'))
					line++;
				lastCh = sk[k];
			}
		}
		return total;
	}

	public void mark(int readAheadLimit) throws IOException {
		synchronized (lock) {
			super.mark(readAheadLimit);
			markedLine = line;
			markedLastCh = lastCh;
		}
	}

	public void reset() throws IOException {
		synchronized (lock) {
			super.reset();
			line = markedLine;
			lastCh = markedLastCh;
		}
	}

	private int lastCh = -1;

	private int line;

	private int markedLastCh;

	private int markedLine;
}
