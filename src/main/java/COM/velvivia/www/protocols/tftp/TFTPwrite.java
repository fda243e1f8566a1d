package COM.velvivia.www.protocols.tftp;

/**
 * A Trivial File Transfer Protocol write request.
 * The server needs the filename and the transfer mode.
 * request   2 bytes  02
 * 
 * filename  n bytes  var, ascii, zero-terminated
 * 
 * mode   n bytes  var, ascii, zero-terminated
 */
public final class TFTPwrite extends TFTPpacket {

	/**
	 * Build a packet to request writing of filename in default 
	 * octet ("binary") mode. 
	 */

	public TFTPwrite(String filename) {
		// Octet mode transfers the bytes unchanged.
		initialize(filename, "octet");
	}

	/**
	 * Build a packet to request writing of filename in the 
	 * specified mode (octet = binary, netascii = ascii). 
	 */

	public TFTPwrite(String filename, String mode) {
		initialize(filename, mode);
	}

	protected TFTPwrite() {
	}

	/**
	 * Return the requested filename. 
	 */

	public String fileName() {
		return (get(2, (byte) 0));
	}

	/**
	 * Return the requested transfer mode. 
	 */

	public String requestType() {
		// The mode starts after the filename and its zero byte.
		return (get(2 + fileName().length() + 1, (byte) 0));
	}

	private void initialize(String filename, String mode) {
		// For example, "boot.bin" in netascii mode gives 2 + 8 + 1 + 8 + 1 = 20 bytes.
		length = 2 + filename.length() + 1 + mode.length() + 1; // request + filename + #0 + mode + #0
		message = new byte[length];

		// write the request
		put(0, (short) 2);
		put(2, filename, (byte) 0); // filename and 0 term
		// The offset skips the opcode, the filename and its terminator.
		put(2 + filename.length() + 1, mode, (byte) 0); // mode and 0 term
	}
}
