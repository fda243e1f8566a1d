/*
 * Decodes form-encoded text. A '+' becomes a space, each run of consecutive %XX escapes is
 * gathered into bytes and turned into characters with the given charset, and other characters pass
 * through. The one-argument form looks up and caches a default charset name, then delegates to the
 * two-argument form. No buffer is created until the first '+' or '%', so input with neither is
 * returned as the same String object.
 */
package java.net;

import COM.velvivia.io.Encoder;

import java.io.UnsupportedEncodingException;

public class URLDecoder {
	private static String defaultEncoding;

	@Deprecated
	public static String decode(String value) {
		try {
			if (defaultEncoding == null)
			{
				// Looked up once and kept in the static field for later calls.
				defaultEncoding = Encoder.getEncoder(null).canonicalName();
			}
			return decode(value, defaultEncoding);
		} catch (UnsupportedEncodingException e) {
			InternalError e1 = new InternalError();
			e1.initCause(e);
			throw e1;
		}
	}

	public static String decode(String value, String enc)
			throws UnsupportedEncodingException {
		int len;
		if ((value == null) || (enc == null))
			throw new NullPointerException();

		StringBuffer strBuf = null;
		int i = 0;
		byte[] buf = (byte[]) null;

		len = value.length();
		while (i < len) {
			char c = value.charAt(i);
			if (c == '%') {
				if (strBuf == null) {
					// The untouched prefix before the first change is copied in; after this, plain
					// characters are appended one by one.
					strBuf = new StringBuffer(len); // size needed!
					strBuf.append(value.substring(0, i));
				}
				// len bytes is always enough, since every decoded byte uses three input
				// characters.
				if (buf == null)
					buf = new byte[len];
				int count = 0;
				do {
					// Fewer than two characters follow the '%': for "a%4", len is 3 and i is 1, so
					// 1 > 0 and this throws.
					if (i > len - 3)
						throw new IllegalArgumentException(
								"URLDecoder: Incomplete trailing escape (%) pattern");
					i++;
					int h = Character.digit(value.charAt(i), 16);
					i++;
					int l = Character.digit(value.charAt(i), 16);
					if ((h < 0) || (l < 0))
						throw new IllegalArgumentException(
								new StringBuilder()
										.append(
												"URLDecoder: Illegal hex characters in escape (%) pattern - For input string: \"")
										.append(value.substring(i - 1, i + 1))
										.append("\"").toString());
					// For "%4A", h is 4 and l is 10, giving the byte 0x4A.
					buf[(count++)] = (byte) ((h << 4) | l);
				} while ((++i < len) && ((c = value.charAt(i)) == '%'));

				// The loop has already moved past the run, and the outer i++ will advance again,
				// so step back one.
				i--;
				// The whole run is decoded in one go, so a multi-byte sequence such as "%C3%A9" in
				// UTF-8 yields a single character.
				try {
					strBuf.append(new String(buf, 0, count, enc));
				} catch (RuntimeException e) {
					UnsupportedEncodingException e1 = new UnsupportedEncodingException(enc);
					e1.initCause(e);
					throw e1;
				}
			} else if (c == '+') {
				if (strBuf == null) {
					strBuf = new StringBuffer(len); // size needed!
					strBuf.append(value.substring(0, i));
				}
				strBuf.append(' ');
			} else if (strBuf != null) {
				strBuf.append(c);
			}
			i++;
		}
		return (strBuf == null) ? value : strBuf.toString();
	}
}
