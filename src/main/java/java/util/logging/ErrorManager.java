package java.util.logging;

/**
 * Error manager to handle logging and I/O exceptions. Used shared with Handlers
 * to report errors for all Handlers.
 * <p>
 * Defined Error codes;
 * <li>GENERIC_FAILURE = 0;</li>
 * <li>WRITE_FAILURE = 1;</li>
 * <li>FLUSH_FAILURE = 2;</li>
 * <li>CLOSE_FAILURE = 3;</li>
 * <li>OPEN_FAILURE = 4;</li>
 * <li>FORMAT_FAILURE = 5;</li>
 * <p>
 * User defined codes should only be values greater than 5.
 */
public class ErrorManager {

	/**
	 * Unknown or generic failures that isn't associated to the other error
	 * codes.
	 */
	public static final int GENERIC_FAILURE = 0;

	/**
	 * Failure occurred while writing to an output stream.
	 */
	public static final int WRITE_FAILURE = 1;

	/**
	 * Failure occurred while flushing an output stream.
	 */
	public static final int FLUSH_FAILURE = 2;

	/**
	 * Failure occurred while closing an output stream.
	 */
	public static final int CLOSE_FAILURE = 3;

	/**
	 * Failure occurred while opening an output stream.
	 */
	public static final int OPEN_FAILURE = 4;

	/**
	 * Failure occurred while formatting the LogRecord. This can occur if logging
	 * a message that requires an argument, but one of the arguments wasn't
	 * provided.
	 */
	public static final int FORMAT_FAILURE = 5;

	/**
	 * Number of errors reported so far. It is never reset, so each instance prints at most once.
	 */
	private int counter = 0;
	/**
	 * Handles reporting errors. Only the first failure is reported, because any
	 * later failures may be unrelated.
	 *
	 * @param msg  Optional error message.
	 * @param ex   Optional Exception that was thrown. Only the first failure
	 *             should report an exception.
	 * @param code Error codes used to define the type of failure that occurred.
	 */
	public void error(String msg, Exception ex, int code) {
		// Later calls return silently whatever their code, so a different failure after the first
		// goes unseen.
		if (counter == 0) {
			String detailMsg = (msg == null) ? "" : ": " + msg;
			// A subclass prints its own class name. For example, code 1 with message "disk full"
			// prints "java.util.logging.ErrorManager: 1: disk full".
			String errMsg = getClass().getName() + ": " + code + detailMsg;
			System.err.println(errMsg);
			if (ex != null) {
				ex.printStackTrace();
			}
			counter++;
		}
	}
}
