/*
 * An IOException that carries a TFTP error code beside the message, so callers can tell error
 * kinds apart.
 */
package COM.velvivia.www.protocols.tftp;

import java.io.IOException;

/**
 * A failed TFTP transfer: the error packet's message and code, or a timeout (code 0).
 */
public class TFTPException extends IOException {
	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public TFTPException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	/** The TFTP error code (TFTPerror.FILE_NOT_FOUND, ...), 0 when not given. */
	public int getErrorCode() {
		return errorCode;
	}
}
