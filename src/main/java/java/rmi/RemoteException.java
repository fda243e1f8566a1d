/*
 * An IOException that carries an optional nested throwable in the public detail field. getMessage
 * appends that throwable after the base message, and getCause returns detail.
 */
package java.rmi;

import java.io.IOException;

public class RemoteException extends IOException {
	public Throwable detail;
	private static final long serialVersionUID = -5148567311918794206L;

	public RemoteException() {
		this(null, null);
	}

	public RemoteException(String s) {
		this(s, null);
	}

	public RemoteException(String s, Throwable ex) {
		super(s);
		detail = ex;
		initCause(ex);
	}

	public String getMessage() {
		String msg = super.getMessage();
		if (detail != null) {
			// A null base message becomes "null" here, followed by the separator and the detail's
			// string form.
			msg = new StringBuilder(String.valueOf(msg)).append(
					"; nested exception is: \n\t").append(detail).toString();
		}
		return msg;
	}

	public Throwable getCause() {
		return detail;
	}
}
