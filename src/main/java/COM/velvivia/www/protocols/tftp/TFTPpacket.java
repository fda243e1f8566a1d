/*
 * Holds one TFTP packet's raw bytes, with big-endian helpers for two-byte fields and for
 * terminated strings. receive reads a datagram, picks the subclass from its first two bytes and
 * hands that subclass the buffer. Subclasses then read their fields through get.
 */
package COM.velvivia.www.protocols.tftp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Base of the Trivial File Transfer Protocol packets (RFC 1350): the bytes of one packet,
 * message[0..length), starting with a two-byte opcode. A received packet also knows the
 * address and port it came from, which is where the rest of the transfer goes.
 */
public abstract class TFTPpacket {
	/** Most data bytes in one data packet. */
	public static final int maxTftpData = 512;
	/** Largest packet: opcode, block number and data. */
	public static final int maxTftpPakLen = maxTftpData + 4;

	/**
	 * Only message[0..length) is valid; a received packet keeps the whole 516-byte receive buffer.
	 */
	protected byte[] message;
	protected int length;

	private InetAddress host;
	private int port;

	/**
	 * Stores value as two bytes, high byte first, at offset.
	 */
	protected void put(int offset, short value) {
		// For example, 0x0103 stores 0x01 and then 0x03.
		message[offset] = (byte) (value >>> 8);
		message[offset + 1] = (byte) value;
	}

	/**
	 * Stores the chars of value as single bytes from offset, then the terminator byte.
	 */
	protected void put(int offset, String value, byte terminator) {
		int n = value.length();
		for (int i = 0; i < n; i++)
			message[offset + i] = (byte) value.charAt(i);
		message[offset + n] = terminator;
	}

	/**
	 * Returns the unsigned two-byte value at offset.
	 */
	protected int get(int offset) {
		// Masking stops sign extension, so bytes 0xFF 0xFE give 65534 rather than a negative
		// number.
		return ((message[offset] & 0xff) << 8) | (message[offset + 1] & 0xff);
	}

	/**
	 * Returns the bytes from offset up to the terminator (or the end of the packet) as chars.
	 */
	protected String get(int offset, byte terminator) {
		StringBuffer sb = new StringBuffer();
		// The loop also stops at length, so a string missing its terminator ends at the end of the
		// packet.
		for (int i = offset; i < length && message[i] != terminator; i++)
			sb.append((char) (message[i] & 0xff));
		return sb.toString();
	}

	/**
	 * Sends this packet to ip:port from sock.
	 */
	public void send(InetAddress ip, int port, DatagramSocket sock) throws IOException {
		sock.send(new DatagramPacket(message, length, ip, port));
	}

	/**
	 * Waits on sock for one packet and returns it as the packet class its opcode names; an
	 * InterruptedIOException when the socket's timeout passes.
	 */
	public static TFTPpacket receive(DatagramSocket sock) throws IOException {
		// Sized for the largest packet; a longer datagram is cut to the buffer's length.
		byte[] buf = new byte[maxTftpPakLen];
		DatagramPacket p = new DatagramPacket(buf, buf.length);
		sock.receive(p);
		if (p.getLength() < 2)
			throw new IOException("TFTP packet too short");
		TFTPpacket packet;
		// Opcodes 1 to 5 are read request, write request, data, acknowledgement and error.
		switch (((buf[0] & 0xff) << 8) | (buf[1] & 0xff)) {
		case 1:
			packet = new TFTPread();
			break;
		case 2:
			packet = new TFTPwrite();
			break;
		case 3:
			packet = new TFTPdata();
			break;
		case 4:
			packet = new TFTPack();
			break;
		case 5:
			packet = new TFTPerror();
			break;
		default:
			throw new IOException("Unknown TFTP opcode " + (((buf[0] & 0xff) << 8) | (buf[1] & 0xff)));
		}
		packet.message = buf;
		packet.length = p.getLength();
		// The sender's address and port are kept so that replies go back to the port the peer sent
		// from.
		packet.host = p.getAddress();
		packet.port = p.getPort();
		return packet;
	}

	/** The address a received packet came from. */
	public InetAddress getAddress() {
		return host;
	}

	/** The port a received packet came from. */
	public int getPort() {
		return port;
	}

	/** The packet's length in bytes, opcode included. */
	public int getLength() {
		return length;
	}
}
