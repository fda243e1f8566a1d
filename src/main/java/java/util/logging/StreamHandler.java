/*
 * Writes formatted log records as characters to an OutputStream through an OutputStreamWriter,
 * with the formatter's head before the records and its tail at close. The state field moves from
 * open (createWriter) to published (publish) to closed (closeStream), and once closed both publish
 * and flush do nothing. The head is written lazily, before the first record or at close if no
 * record came, and isWriteHead guards it; setOutputStream resets that flag so each new stream gets
 * its own head. Both constructors read level and formatter defaults through readProperties before
 * a stream is installed.
 */
package java.util.logging;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

public class StreamHandler extends Handler {

	/**
	 * Property prefix passed to readProperties by initializeProperties.
	 */
	String className;

	/**
	 * Running byte total of every string passed to writeLogMessage, measured in the platform
	 * default charset whatever the writer's encoding is.
	 */
	long writtenLen = 0;

	boolean isWriteHead = true;

	/**
	 * Stays -1 until a constructor finishes.
	 */
	int state = -1;

	private OutputStream out;

	OutputStreamWriter outWriter;

	private static final int STREAM_OPEN = 0;
	private static final int STREAM_PUBLISH = 1;
	private static final int STREAM_CLOSED = 2;
   
	public StreamHandler() {
		super();
		initializeProperties();
		state = STREAM_OPEN;
	}

	/**
	 * setFormatter runs after initializeProperties, so the formatter argument replaces the one
	 * read from properties.
	 */
	public StreamHandler(OutputStream os, Formatter formatter) {
		super();
		if (os == null) {
			throw new NullPointerException();
		}
		initializeProperties();
		setOutputStream(os);
		setFormatter(formatter);
		state = STREAM_OPEN;
	}

	/**
	 * Acts only while the state is open, so once a record has been published or the stream closed,
	 * the call changes nothing; otherwise the writer is rebuilt on the same stream with the new
	 * encoding.
	 */
	public void setEncoding(String encoding) throws SecurityException,
			UnsupportedEncodingException {
		if (state == STREAM_OPEN) {
			LogManager.getLogManager().checkAccess();
			super.setEncoding(encoding);
			createWriter(out);
		}
	}

	/**
	 * The order is head, then the formatted record, then, for SimpleFormatter only, the stack
	 * trace. A formatting failure is reported and the record dropped, but by then the head has
	 * already been written.
	 */
	public synchronized void publish(LogRecord record) {
		if (outWriter == null || state == STREAM_CLOSED) {
			return;
		}
		if (!isLoggable(record)) {
			return;
		}
		if (isWriteHead) {
			writeHead();
		}
        String msg = null;
		try {
			msg = formatter.format(record);
		} catch (Exception ex) {
			reportError(null, ex, ErrorManager.GENERIC_FAILURE);
			return;
		}
		writeLogMessage(msg);
		if (formatter instanceof SimpleFormatter) {
			writeThrown(record);
		}
		state = STREAM_PUBLISH;

	}

	/**
	 * False whenever no writer exists; otherwise Handler's level and filter check decides.
	 */
	public boolean isLoggable(LogRecord record) {
		int flag = 0;
		if (outWriter != null) {
			flag = super.isLoggable(record) ? flag + 1 : 0;
		}
		return flag != 0;
	}

	public void close() throws SecurityException {
		closeStream();
	}

	public void flush() {
		try {
			if (state == STREAM_CLOSED) {
				return;
			}
			if (outWriter != null) {
				outWriter.flush();
			}
		} catch (IOException ex) {
			reportError(null, ex, ErrorManager.FLUSH_FAILURE);
		}
	}

	/**
	 * Closing the old writer writes its tail and also closes the stream under it before the new
	 * stream is wrapped.
	 */
	protected void setOutputStream(OutputStream os) throws SecurityException {
		if (outWriter != null) {
			closeStream();
		}
		createWriter(os);
		isWriteHead = true;
	}

	void initializeProperties() {
		try {
			className = "java.util.logging.StreamHandler";
			readProperties(className, Level.INFO, SimpleFormatter.class);
		} catch (Exception ex) {
			reportError(null, ex, ErrorManager.GENERIC_FAILURE);
		}
	}

	void setWriteHead(boolean b) {
		isWriteHead = b;
	}

	void writeHead() {
		writeLogMessage(formatter.getHead(this));
		isWriteHead = false;
	}

	/**
	 * The access check runs even on a closed handler. The state becomes closed only after flush,
	 * because flush returns early once the state is closed and the buffered head and tail would
	 * then never reach the stream.
	 */
	void closeStream() {
		LogManager.getLogManager().checkAccess();
		if (state == STREAM_CLOSED) {
			return;
		}
		try {
			if (outWriter != null) {
				if (isWriteHead) {
					writeHead();
				}
				writeTail();
				flush();
				outWriter.close();
				state = STREAM_CLOSED;
			}
		} catch (IOException ex) {
			reportError(null, ex, ErrorManager.CLOSE_FAILURE);
		}
	}

	/**
	 * A null stream clears both the stream and the writer, which makes publish and isLoggable
	 * treat the handler as having no output.
	 */
	final void createWriter(OutputStream os) {
		if (os == null) {
			out = null;
			outWriter = null;
			return;
		}
		out = os;
		if (encoding == null) {
			outWriter = new OutputStreamWriter(os);
		} else {
			try {
				outWriter = new OutputStreamWriter(os, encoding);
			} catch (UnsupportedEncodingException ex) {
				// keep the previous writer, ignore this exception.
			}
		}
		state = STREAM_OPEN;
	}

	private void writeLogMessage(String msg) {
		try {
			writtenLen += msg.getBytes().length;
			outWriter.write(msg);
		} catch (IOException ex) {
			reportError(null, ex, ErrorManager.WRITE_FAILURE);
		}
	}

	/**
	 * An empty tail writes nothing; otherwise the line separator is added after it.
	 */
	private void writeTail() {
		String tail = formatter.getTail(this);
		if (!tail.equals("")) {
			writeLogMessage(tail + Formatter.LINE_SEPARATOR);
		}
	}

	/**
	 * The PrintWriter is left unclosed so the shared writer stays open; autoflush flushes it after
	 * each println of the trace.
	 */
	private void writeThrown(LogRecord record) {
		if (record.getThrown() == null) {
			return;
		}
		PrintWriter pw = new PrintWriter(outWriter, true);
		record.getThrown().printStackTrace(pw);
	}

}
