/*
 * IOException subtype for SMTP failures; the mailto connection passes the offending server
 * response line as its message.
 */
package COM.velvivia.www.protocols.mailto;

import java.io.IOException;

public class SmtpProtocolException extends IOException {

	private static final long serialVersionUID = 5893269067958884823L;


	public SmtpProtocolException() {
	}

	public SmtpProtocolException(String message) {
		super(message);
	}

}
