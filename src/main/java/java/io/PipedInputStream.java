/*
 * Reader side of a byte pipe backed by a 1024-byte circular buffer. The writer thread pushes bytes
 * through receive and the reader pulls them through read; both synchronize on this object and wake
 * each other with notifyAll. Waits last at most one second, so a dead peer thread is caught as a
 * broken pipe. in is the next write slot, or -1 when empty; out is the next read slot.
 */
package java.io;

public class PipedInputStream extends InputStream {

	protected static final int PIPE_SIZE = 1024;

	protected byte buffer[];

	protected int in = -1;

	protected int out = 0;

	private Thread reader;

	private Thread writer;

	PipedOutputStream source;
	
	private boolean open;

	public PipedInputStream(PipedOutputStream src) throws IOException {
		this();
		connect(src);
	}

	public PipedInputStream() {
		buffer = new byte[PIPE_SIZE];
	}

	public void connect(PipedOutputStream src) throws IOException {
		if (source != null) {
			throw new IOException("Already connected");
		}
		source = src;
		if (source.sink == null) {
			source.connect(this);
		}
		open = true;
	}

	protected synchronized void receive(int b) throws IOException {
		checkRead();
		writer = Thread.currentThread();
		// in equal to out with in not -1 means the buffer is full, so the writer waits for the
		// reader to drain it.
		while (in == out) {
			if ((reader != null) && !reader.isAlive()) {
				throw new IOException("Pipe broken");
			}
			try {
				notifyAll();
				wait(1000);
			} catch (InterruptedException ex) {
				throw new InterruptedIOException();
			}
		}
		checkRead();
		// An empty buffer restarts filling at slot 0.
		if (in == -1) {
			out = 0;
			in = 0;
		}
		buffer[in++] = (byte) b;
		if (in == buffer.length) {
			in = 0;
		}
	}

	synchronized void receive(byte[] b, int off, int len) throws IOException {
		for (int k = 0; k < len; k++) {
			receive(b[off + k]);
		}
	}

	public synchronized int read() throws IOException {
		if (!prepareRead()) {
			return -1;
		}
		int ret = (buffer[out++] & 0xFF);
		if (out == buffer.length) {
			out = 0;
		}
		// When out catches up with in, the last byte was taken, so the buffer is marked empty and
		// reset.
		if (in == out) {
			in = -1;
			out = 0;
		}
		notifyAll();
		return ret;
	}

	public synchronized int read(byte[] b, int off, int len) throws IOException {
		if (((b.length - off) < len) || (off < 0) || (len < 0)) {
			throw new IndexOutOfBoundsException();
		}
		if (len == 0)
			return 0;
		int ch = read();
		if (ch < 0)
			return -1;
		b[off] = (byte) ch;
		int rd = 1;
		// After one blocking read, bytes are copied only while data remains, e.g. 3 waiting bytes
		// and len 10 return 3.
		while ((in >= 0) && (--len > 0)) {
			b[off + rd++] = buffer[out++];
			if (out >= buffer.length) {
				out = 0;
			}
			if (in == out) {
				in = -1;
			}
		}

		return rd;
	}

	public synchronized int available() throws IOException {
		if (in == -1)
			return 0;
		// Wrapped case: with out 1000 and in 10, 1024 - 990 = 34 bytes are waiting.
		return (out <= in) ? in - out : buffer.length - (out - in);
	}

	public void close() throws IOException {
		synchronized (this) {
			in = -1;
			open = false;
			buffer = null;
		}
	}

	private boolean prepareRead() throws IOException {
		checkRead();
		reader = Thread.currentThread();
		while (in == -1) {
			// An empty buffer with the writer closed is end of stream.
			if (!source.open) {
				return false;
			}
			if ((writer != null) && !writer.isAlive()) {
				throw new IOException("Pipe broken");
			}
			try {
				wait(1000);
			} catch (InterruptedException ex) {
				throw new InterruptedIOException();
			}
		}
		return true;
	}

	private void checkRead() throws IOException {
		if (!open) {
			throw new IOException((source == null) ? "Pipe not opened" : "Pipe closed");
		}
	}
}
