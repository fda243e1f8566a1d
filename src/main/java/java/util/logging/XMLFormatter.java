/*
 * Renders log records as XML: getHead emits the declaration with an encoding, a doctype and the
 * opening log element, format emits one record element per record, and getTail closes the log
 * element. A handler such as StreamHandler calls getHead once, format for each record and getTail
 * at close. Logger names, source class and method, messages, parameters and exception text pass
 * through escape, while the level, catalog name and numbers are appended as they are. All
 * indentation comes from one static buffer of spaces.
 */
package java.util.logging;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.MissingResourceException;

public class XMLFormatter extends Formatter {
	/**
	 * The logger, class and method elements are left out when their value is null. The message
	 * element holds formatMessage's result (localized and with parameters filled in), but only
	 * when the raw message is not null.
	 */
	public String format(LogRecord record) {
		StringBuffer sb = new StringBuffer();

		sb.append("<record>");
		sb.append(LINE_SEPARATOR);

		final int offset = 2;

		sb.append(spaces(offset) + "<date>");
		// A new formatter on each call, in the default time zone and without milliseconds; the
		// exact value goes in the millis element.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		sb.append(sdf.format(new Date(record.getMillis())));
		sb.append("</date>");
		sb.append(LINE_SEPARATOR);

		sb.append(spaces(offset) + "<millis>");
		sb.append(record.getMillis());
		sb.append("</millis>");
		sb.append(LINE_SEPARATOR);

		sb.append(spaces(offset) + "<sequence>");
		sb.append(record.getSequenceNumber());
		sb.append("</sequence>");
		sb.append(LINE_SEPARATOR);

		if (record.getLoggerName() != null) {
			sb.append(spaces(offset) + "<logger>");
			sb.append(escape(record.getLoggerName()));
			sb.append("</logger>");
			sb.append(LINE_SEPARATOR);
		}

		sb.append(spaces(offset) + "<level>");
		sb.append(record.getLevel());
		sb.append("</level>");
		sb.append(LINE_SEPARATOR);

		if (record.getSourceClassName() != null) {
			sb.append(spaces(offset) + "<class>");
			sb.append(escape(record.getSourceClassName()));
			sb.append("</class>");
			sb.append(LINE_SEPARATOR);
		}

		if (record.getSourceMethodName() != null) {
			sb.append(spaces(offset) + "<method>");
			sb.append(escape(record.getSourceMethodName()));
			sb.append("</method>");
			sb.append(LINE_SEPARATOR);
		}

		sb.append(spaces(offset) + "<thread>");
		sb.append(record.getThreadID());
		sb.append("</thread>");
		sb.append(LINE_SEPARATOR);

		String formattedMsg = super.formatMessage(record);

		if (record.getMessage() != null) {
			sb.append(spaces(offset) + "<message>");
			sb.append(escape(formattedMsg));
			sb.append("</message>");
			sb.append(LINE_SEPARATOR);
		}

		// Key, catalog and param elements appear only when the record's bundle has the raw message
		// as a key. getString throws MissingResourceException for an absent key, and the catch
		// then skips the whole group.
		String message = record.getMessage();
		try {
			if (record.getResourceBundle() != null && record.getResourceBundle().getString(record.getMessage()) != null) {
				sb.append(spaces(offset) + "<key>");
				sb.append(escape(message));
				sb.append("</key>");
				sb.append(LINE_SEPARATOR);
				sb.append(spaces(offset) + "<catalog>");
				sb.append(record.getResourceBundleName());
				sb.append("</catalog>");
				sb.append(LINE_SEPARATOR);
				Object[] parameters = record.getParameters();
				if (parameters != null) {
					for (int i = 0; i < parameters.length; i++) {
						sb.append(spaces(offset) + "<param>");
						// A null parameter is written as "null".
						sb.append(escape(String.valueOf(parameters[i])));
						sb.append("</param>");
						sb.append(LINE_SEPARATOR);
					}
				}
			}
		} catch (MissingResourceException ex) {
			// ignore
		}

		// The exception element comes after all other children, just before the record closes.
		if (record.getThrown() != null) {
			sb.append(createExceptionTag(record));
		}
		sb.append("</record>");
		return sb.toString() + LINE_SEPARATOR;
	}

	/**
	 * With no handler encoding, the file.encoding property is turned into its charset's display
	 * name, so "utf8" becomes "UTF-8"; if that lookup throws, the raw property value is written.
	 */
	public String getHead(Handler h) {
		StringBuffer sb = new StringBuffer(50);
		sb.append("<?xml version=\"1.0\" encoding=\"");
		String encoding = h.getEncoding();
		if (encoding == null) {
			encoding = System.getProperty("file.encoding");
			try {
				encoding = Charset.forName(encoding).displayName();
			} catch (Exception ex) {
				// ignore
			}
		}
		sb.append(encoding);
		sb.append("\" standalone=\"no\"?>");
		sb.append(LINE_SEPARATOR);
		sb.append("<!DOCTYPE log SYSTEM \"logger.dtd\">");
		sb.append(LINE_SEPARATOR);
		sb.append("<log>");
		sb.append(LINE_SEPARATOR);
		return sb.toString();
	}

	public String getTail(Handler h) {
		return "</log>\n";
	}

	/**
	 * Indentation is 2 for the exception element, 4 for its message and each frame, and 6 inside a
	 * frame. Each frame raises the offset by 2 and lowers it again, so every frame starts back at
	 * 4.
	 */
	private String createExceptionTag(LogRecord record) {
		StringBuffer sb = new StringBuffer(25);
		Throwable t = record.getThrown();
		int offset = 2;
		sb.append(spaces(offset) + "<exception>");
		sb.append(LINE_SEPARATOR);
		offset += 2;
		sb.append(spaces(offset) + "<message>");
		sb.append(escape(t.toString()));
		sb.append("</message>");
		sb.append(LINE_SEPARATOR);
		StackTraceElement[] elements = t.getStackTrace();
		for (int i = 0; i < elements.length; i++) {
			sb.append(spaces(offset) + "<frame>");
			sb.append(LINE_SEPARATOR);
			offset += 2;
			sb.append(spaces(offset) + "<class>");
			sb.append(escape(elements[i].getClassName()));
			sb.append("</class>");
			sb.append(LINE_SEPARATOR);
			sb.append(spaces(offset) + "<method>");
			sb.append(escape(elements[i].getMethodName()));
			sb.append("</method>");
			sb.append(LINE_SEPARATOR);
			offset -= 2;
			sb.append(spaces(offset) + "</frame>\n");
		}
		offset -= 2;
		sb.append(spaces(offset) + "</exception>");
		sb.append(LINE_SEPARATOR);
		return sb.toString();
	}

	/**
	 * Grows the shared buffer to at least n spaces and returns its first n; for example, spaces(6)
	 * after spaces(2) appends 4 more.
	 */
	private String spaces(int n) {
		if (spaces.length() < n) {
			spaces.ensureCapacity(n);
			for (int i = n - spaces.length(); i > 0; i--) {
				spaces.append(' ');
			}
		}
		return spaces.substring(0, n);
	}

	/**
	 * Shared by every instance; it holds only spaces and never shrinks.
	 */
	private static StringBuffer spaces = new StringBuffer();

	/**
	 * Returns s with &, < and > as character entities, for example "a<b" as "a&lt;b".
	 */
	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
