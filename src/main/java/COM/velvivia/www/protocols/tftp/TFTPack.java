package COM.velvivia.www.protocols.tftp;

/**
 * A Trivial File Transfer Protocol Acknowledgment
 * ack    2 bytes  04
 * 
 * block  2 bytes  block number acked
 */
public final class TFTPack extends TFTPpacket {

	/**
	 * Construct an acknowledgment packet for the given block number. 
	 */
	public TFTPack(int block) {
		// Fixed 4 bytes: opcode 4, then the block number, each as a 2-byte field.
		length = 4;
		message = new byte[length]; // opcode + block#
		put(0, (short) 4);
		// The cast keeps only the low 16 bits of block.
		put(2, (short) block);
	}

	protected TFTPack() {
	}

	/**
	 * Return the block number being acked. 
	 */
	public int blockNumber() {
		return (get(2));
	}
}
