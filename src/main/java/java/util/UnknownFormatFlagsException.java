/*
 * Exception carrying unrecognized format-flag text, returned by getFlags and reported by
 * getMessage as "Flags = " plus it.
 */
package java.util;

public class UnknownFormatFlagsException extends IllegalFormatException {
	String flags;
	private static final long serialVersionUID = 19370506L;

	public UnknownFormatFlagsException(String f) {
		this.flags = f;
	}

	public String getFlags() {
		return this.flags;
	}

	public String getMessage() {
		return "Flags = " + this.flags;
	}
}
