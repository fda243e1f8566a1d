package java.util;

/**
 * This exception is thrown if a flag character is used more than once to format
 * a string with a {@link Formatter}.
 *
 */

@SuppressWarnings({ "javadoc", "serial" })
public class DuplicateFormatFlagsException extends IllegalFormatException {

	private static final long serialVersionUID = 18890531L;

	private String flags;

	/**
	 * Constructs a new DuplicateFormatFlagsException with the duplicate
	 * format flags.
	 *
	 * @param flags
	 *            the duplicate flags.
	 */
	public DuplicateFormatFlagsException(String flags) {
		// No message is passed to the superclass. getMessage builds it from flags instead.
		this.flags = flags;
	}

	/**
	 * Returns the duplicate flags.
	 *
	 * @return the duplicate flags.
	 */
	public String getFlags() {
		return flags;
	}

	@Override
	public String getMessage() {
		// A null flags value yields "Flags = null".
		return "Flags = " + flags;
	}
}
