package COM.velvivia.www.protocols.tftp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A Trivial File Transfer Protocol Data Packet.
 * data   2 bytes  03
 * block  2 bytes  block number
 * ...            data     
 */
public final class TFTPdata extends TFTPpacket {

	protected TFTPdata() {
	}

	// create the packet
	public TFTPdata(int block, InputStream in) throws IOException {
		// The buffer is sized for the largest packet. length, not message.length, marks how many
		// bytes are valid.
		message = new byte[maxTftpPakLen]; // data + headers

		put(0, (short) 3); // opcode
		put(2, (short) block); // block number
		// A single read of at most maxTftpData bytes. A short read makes a short block, which ends
		// the transfer.
		int inSize = in.read(message, 4, maxTftpData); // single read
		// End of stream still yields a packet with an empty payload. For example, a 1024-byte
		// upload ends with a 4-byte packet.
		if (inSize < 0)
			inSize = 0;

		// Adds the 4-byte header: 300 bytes read gives length 304.
		length = inSize + 4;
	}

	/**
	 * Return the block number contained in the data. 
	 */
	public int blockNumber() {
		return (get(2));
	}

	/**
	 * Copies the data of this packet into a local array; the argument is not used.
	 */
	public void data(byte[] b) {
		byte[] data = new byte[length - 4];
		for (int i = 0; i < (length - 4); i++)
			data[i] = message[i + 4];
	}

	/**
	 * Writes only the payload after the header. Callers compare the returned count with 512 to
	 * detect the last block.
	 */
	public int write(OutputStream out) throws IOException {
		out.write(message, 4, length - 4);
		return (length - 4); // only user data
	}

}
