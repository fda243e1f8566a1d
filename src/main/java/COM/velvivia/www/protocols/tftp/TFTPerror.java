package COM.velvivia.www.protocols.tftp;

/**
 * A Trivial File Transfer Protocol Error
 * error         2 bytes  05
 * 
 * errorcode     2 bytes  error number
 * errstring  n bytes  ascii, zero-terminated
 */
public final class TFTPerror extends TFTPpacket {
	public static final int FILE_NOT_FOUND = 1;
	public static final int ACCESS_VIOLATION = 2;
	public static final int DISK_FULL = 3;
	public static final int ILLEGAL_OP = 4;
	public static final int UNKNOWN_TID = 5;
	public static final int FILE_EXISTS = 6;
	public static final int NO_SUCH_USER = 7;

	public TFTPerror(int error, String errString) {
		// One byte per char plus the zero terminator: "Disk full" (9 chars) gives 4 + 9 + 1 = 14
		// bytes.
		length = 4 + errString.length() + 1; // error# + message length + 0 byte
		message = new byte[length];

		// protocol number for error msg.
		put(0, (short) 5);

		put(2, (short) error);
		put(4, errString, (byte) 0); // error string and 0 term
	}

	protected TFTPerror() {
	}

	/**
	 * Return the error number. 
	 */
	public int number() {
		return (get(2));
	}

	/**
	 * Return the error number. 
	 */
	public int getErrorCode() {
		return (get(2));
	}

	/**
	 * Return a string describing the error. 
	 */
	public String message() {
		// The text runs from offset 4 up to the zero byte.
		return (get(4, (byte) 0));
	}
}
