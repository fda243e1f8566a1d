/*
 * Encodes text for forms. ASCII letters, digits and . - * _ are kept, spaces become '+', and each
 * maximal run of other characters is converted to bytes in the given charset and written as
 * uppercase %XX escapes. The public method scans once, records where an unsafe run starts in
 * startSpan, and flushes that run through the private helper when a safe character, a space or the
 * end of input arrives. No buffer is made until something changes, so unchanged input is returned
 * as is.
 */
package java.net;

import COM.velvivia.io.Encoder;

import java.io.UnsupportedEncodingException;

public class URLEncoder {
	private static String defaultEncoding;

	private URLEncoder() {
	}

	@Deprecated
	public static String encode(String value) {
		try {
			if (defaultEncoding == null)
			{
				defaultEncoding = Encoder.getEncoder(null).canonicalName();
			}
			return encode(value, defaultEncoding);
		} catch (UnsupportedEncodingException e) {
			InternalError e1 = new InternalError();
			e1.initCause(e);
			throw e1;
		}
	}

	public static String encode(String value, String enc)
			throws UnsupportedEncodingException {
		// A null value comes back as null without checking enc.
		if ((value == null) || (value == ""))
			return value;

		StringBuffer strBuf = null;
		int startSpan = -1;

		int i = 0;

		int len = value.length();
		while (i < len) {
			char c = value.charAt(i);
			if (((c >= 'a') && (c <= 'z'))
					|| ((c >= 'A') && (c <= 'Z'))
					|| ((c >= '0') && (c <= '9'))
					|| ((c == '.') || (c == '-') || (c == '*') || (c == '_'))) {
				// The pending unsafe run must be written before this character so the output keeps
				// the input order.
				if (startSpan != -1) {
					strBuf = encode(strBuf, value, enc, startSpan, i);
					startSpan = -1;
				}
				if (strBuf != null)
					strBuf.append(c);
			} else if (c == ' ') {
				if (startSpan != -1) {
					strBuf = encode(strBuf, value, enc, startSpan, i);
					startSpan = -1;
				}
				if (strBuf == null) {
					strBuf = new StringBuffer(len);
					strBuf.append(value.substring(0, i));
				}
				strBuf.append('+');
			} else if (startSpan == -1) {
				startSpan = i;
			}
			i++;
		}
		// A run reaching the end of input has no later character to flush it.
		if (startSpan != -1)
			strBuf = encode(strBuf, value, enc, startSpan, value.length());
		return (strBuf == null) ? value : strBuf.toString();
	}

	private static StringBuffer encode(StringBuffer strBuf, String value,
			String enc, int start, int end)
			throws UnsupportedEncodingException {
		if (strBuf == null) {
			// Created lazily by the first unsafe run, with the unchanged prefix copied in and room
			// for the escapes.
			strBuf = new StringBuffer(value.length() + (end - start) * 2);
			strBuf.append(value.substring(0, start));
		}

		// The run is converted as one substring, so a surrogate pair inside it is encoded
		// together.
		byte[] bytes = value.substring(start, end).getBytes(enc);

		for (int i = 0; i < bytes.length; i++) {
			strBuf.append('%');
			// The & 0xF keeps the nibble within 0 to 15 despite sign extension: byte 0xE9 (-23)
			// gives 14 and 9, written as "%E9".
			strBuf.append(Character.toUpperCase(Character.forDigit(
					bytes[i] >> 4 & 0xF, 16)));
			strBuf.append(Character.toUpperCase(Character.forDigit(
					bytes[i] & 0xF, 16)));
		}
		return strBuf;
	}
}
