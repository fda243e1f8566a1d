/*
 * A packet wraps a caller's byte array with an offset and length, plus a destination or source
 * address and port. Receive-style constructors leave the port at -1 until one is set, while
 * send-style constructors validate the port range first. setLength and the three-argument setData
 * check that offset plus length fits the array, and the synchronized accessors and setters lock on
 * the packet itself.
 */
package java.net;

public final class DatagramPacket {
	private byte[] buf;
	private InetAddress addr;
	private int cnt, max, prt, dataOffset;

	// constructor to receive packet
	public DatagramPacket(byte[] buf, int length) {
		if ((length < 0) || (length > buf.length))
			throw new IllegalArgumentException("illegal length or offset");
		this.buf = buf;
		this.cnt = length;
		max = length;
		prt = -1; // mark as unassigned
	}

	// constructor to send packet
	public DatagramPacket(byte[] buf, int length, InetAddress inetAddr, int port) {
		this(buf, 0, length, inetAddr, port);
	}

	// constructor supposing an offset into a buffer
	public DatagramPacket(byte[] buf, int size, int length) {
		// Here size is the starting offset into buf: with a 10-byte array, size 4 with length 6 is
		// accepted, but length 7 is not.
		if ((length < 0) || (size < 0) || (length + size) > buf.length)
			throw new IllegalArgumentException("illegal length or offset");
		this.buf = buf;
		this.dataOffset = size;
		this.cnt = length;
		max = length;
		prt = -1; // mark as unassigned
	}

	// constructor an offset into buffer and supply destinantion
	public DatagramPacket(byte[] buf, int size, int length, InetAddress inetAddr, int port) {
		if ((length < 0) || (size < 0) || (length + size) > buf.length)
			throw new IllegalArgumentException("illegal length or offset");
		// Ports run from 0 to 0xffff (65535) inclusive; setPort applies the same range.
		if ((port < 0) || (port > 0xffff))
			throw new IllegalArgumentException("Port out of range:" + port);
		this.buf = buf;
		this.dataOffset = size;
		this.cnt = length;
		max = length;
		addr = inetAddr;
		prt = port;
	}



    public DatagramPacket(byte[] buf, int offset ,int length, SocketAddress address) throws SocketException
    {
        if((offset<0)||(length<0)||((offset+length)>buf.length)) throw new IllegalArgumentException("illegal length or offset");
        // Only InetSocketAddress is supported; its address and port are copied out, so the packet
        // keeps no reference to the object.
        if((address==null)||!(address instanceof InetSocketAddress)) throw new IllegalArgumentException("unsupported address type");
        InetSocketAddress ad=(InetSocketAddress) address;
        this.buf=buf;
        this.dataOffset=offset;
        this.cnt=length;
        addr=ad.getAddress();
        prt=ad.getPort();
    }

    public DatagramPacket(byte[] buf, int length, SocketAddress address) throws SocketException
    {
        this(buf,0,length,address);
    }

    
	public synchronized InetAddress getAddress() {
		return addr;
	}

	public synchronized int getPort() {
		return prt;
	}

	/**
	 * Returns the held array itself rather than a copy, so writes through it change the packet's
	 * contents.
	 */
	public synchronized byte[] getData() {
		return buf;
	}

	public synchronized int getLength() {
		return cnt;
	}

	public synchronized void setAddress(InetAddress inetAddr) {
		addr = inetAddr;
	}

	public synchronized void setPort(int port) {
		if ((port < 0) || (port > 0xffff))
			throw new IllegalArgumentException("Port out of range:" + port);
		prt = port;
	}

	public synchronized void setData(byte[] buffer) {
		if (buffer == null)
			throw new NullPointerException("null packet buffer");
		buf = buffer;
		// Replacing the array resets the offset to 0 and uses its whole length.
		cnt = buffer.length;
		max = buffer.length;
		dataOffset = 0;
	}

	public synchronized void setLength(int length) {
		// The last test catches int overflow: length Integer.MAX_VALUE with offset 1 wraps to a
		// negative sum that would otherwise pass the bounds test.
		if ((length < 0) || (length + dataOffset) > buf.length || (length + dataOffset) < 0)
			throw new IllegalArgumentException("illegal length");
		cnt = length;
		max = length;
	}

	public synchronized int getOffset() {
		return dataOffset;
	}

	public synchronized void setData(byte[] buffer, int offset, int buffLength) {
		if (buffLength < 0 || offset < 0 || offset + buffLength > buffer.length)
			throw new IllegalArgumentException("illegal length or offset");
		buf = buffer;
		cnt = buffLength;
		dataOffset = offset;
	}
	
    public SocketAddress getSocketAddress()
    {
        // A new InetSocketAddress is built from the current address and port on each call.
        return new InetSocketAddress(addr,prt);
    }

    public void setSocketAddress(SocketAddress address)
    {
        if((address==null)||!(address instanceof InetSocketAddress)) throw new IllegalArgumentException("unsupported address type");
        InetSocketAddress ad=(InetSocketAddress)address;
        addr=ad.getAddress();
        prt=ad.getPort();
    }
}
