/*
 * Clone failure that carries an optional nested exception in detail; getCause returns it and
 * getMessage appends it after the base message.
 */
package java.rmi.server;

public class ServerCloneException extends CloneNotSupportedException {
	private static final long serialVersionUID = 6617456357664815945L;

	public Exception detail;

	public ServerCloneException(String gripe) {
		this(gripe, null);
	}

	public ServerCloneException(String gripe, Exception cause) {
		super(gripe);
		initCause(cause);
		detail = cause;
	}

	public String getMessage() {
		String result = super.getMessage();
		if (detail != null) {
			// For example, the message x with detail e yields "x; nested exception is:", then a
			// newline, a tab and e.
			result += "; nested exception is: \n\t" + detail;
		}
		return result;
	}

	public Throwable getCause() {
		return detail;
	}
}
