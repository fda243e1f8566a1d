package java.util.logging;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * When a handler takes a LogRecord it will use a Formatter to format the
 * LogRecord into a string.
 * <p>
 * There is no default implementation and this is an abstract class.
 */
public abstract class Formatter {

	// Prints line separator for the OS running on.
	static final String LINE_SEPARATOR = System.getProperty("line.separator");

	// Empty String set in default implementation
	String head = "";

	// Empty String set in default implementation
	String tail = "";

	/**
	 * Constructs a Formatter.
	 */
	protected Formatter() {
	}

	/**
	 * Formats and converts a LogRecord into a String
	 *
	 * @param record log to be formatted
	 * @return Resulting String
	 */
	public abstract String format(LogRecord record);

	/**
	 * Returns the header for a group of records, typically used in FileHandler.
	 * <p>
	 * The default implementation returns an empty String.
	 * </p>
	 *
	 * @param h Target handler
	 * @return The header for the group of records.
	 */
	public String getHead(Handler h) {
		// head and tail are package fields left empty here. The same value is returned for any
		// handler argument.
		return head;
	}

	/**
	 * Returns the tail for a group of records, typically used in FileHandler.
	 * <p>
	 * The default implementation returns an empty String.
	 * </p>
	 *
	 * @param h Target handler
	 * @return The tail for a group of records.
	 */
	public String getTail(Handler h) {
		return tail;
	}

	/**
	 * Returns a formatted String message determined by the record.
	 * <p>
	 * The string will be a MessageFormat finalized String created with the message
	 * catalog key and its params.
	 * </p>
	 *
	 * @param r LogRecord to be localized and formatted.
	 * @return Localized and formatted String.
	 */
	public String formatMessage(LogRecord r) {
		String msg = null;
		String formattedMsg = null;

		// Get localized string, return string without ResourceBundle
		if (r.getResourceBundle() != null) {
			// The message serves as the bundle key. A missing key leaves the message unchanged.
			msg = getLocalizedString(r.getMessage(), r.getResourceBundle());
		} else {
			msg = r.getMessage();
		}

		// Perform formatting if passed args
		if (r.getParameters() != null) {
			// Any non-null array, even an empty one, goes through MessageFormat, so its quoting
			// applies: "it''s" becomes "it's". "{0} of {1}" with 3 and 5 gives "3 of 5".
			formattedMsg = replaceParameters(msg, r.getParameters());
		} else {
			formattedMsg = msg;
		}
		return formattedMsg;
	}

	/*
	 * Helper method for getting the localized formatting string.
	 */
	private String getLocalizedString(String message, ResourceBundle rescBundle) {
		String getString = null;

		try {
			getString = rescBundle.getString(message);
		} catch (MissingResourceException e) {
		}

		// If Key not in resource bundle then returns the message string.
		if (getString == null) {
			getString = message;
		}

		return getString;
	}

	/*
	 * Helper method for replacing parameters in localized String.
	 */
	private String replaceParameters(String getString, Object[] params) {
		String formattedMsg = null;
		try {
			// MessageFormat throws IllegalArgumentException for a malformed pattern or for an
			// argument of the wrong type for its format element.
			formattedMsg = MessageFormat.format(getString, params);
		} catch (IllegalArgumentException e) {
			// Invalid pattern: use the string unformatted.
			formattedMsg = getString;
		}

		return formattedMsg;
	}

}
