package COM.velvivia.www.protocols.tftp;

/**
 * A Trivial File Transfer Protocol read request.
 * The client really isn't interested in the contents of the message,
 *   but the server needs the filename and the transfer mode.
 * read   2 bytes  01
 * 
 * filename  n bytes  var, ascii, zero-terminated
 * 
 * mode   n bytes  var, ascii, zero-terminated
 */
public final class TFTPread extends TFTPpacket {

	/**
	 * Build a packet to request reading of filename in default 
	 * octet ("binary") mode. 
	 */
	public TFTPread(String filename) {
		// Octet mode transfers the bytes unchanged.
		initialize(filename, "octet");
	}

	/**
	 * Build a packet to request reading of filename in the 
	 * specified mode (octet = binary, netascii = ascii). 
	 */
	public TFTPread(String filename, String mode) {
		initialize(filename, mode);
	}

	protected TFTPread() {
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
		// The mode starts after the filename and its zero byte, so this relies on fileName()
		// finding that terminator.
		return (get(2 + fileName().length() + 1, (byte) 0));
	}

	private void initialize(String filename, String mode) {
		// Lengths count chars as single bytes. For example, "a.txt" in octet mode gives 2 + 5 + 1
		// + 5 + 1 = 14 bytes.
		length = 2 + filename.length() + 1 + mode.length() + 1; // request + filename + #0 + mode + #0
		message = new byte[length];

		// write the request
		put(0, (short) 1);
		put(2, filename, (byte) 0); // filename and 0 term
		// The offset skips the opcode, the filename and its terminator.
		put(2 + filename.length() + 1, mode, (byte) 0); // mode and 0 term
	}
}
