package java.net;

import java.io.IOException;

/**
 * The library's datagram (UDP) socket, which MulticastSocket extends: it works through
 * dsimpl, a PERCDatagramSocketImpl, and a connected socket keeps its peer in remoteAddress and
 * connectedPort.
 */
public class DatagramSocket {
    DatagramSocketImpl dsimpl;
    InetAddress remoteAddress;
    int connectedPort = -1;
    private boolean closed;

    static {
        InetAddress.initializeNet();
    }

    /**
     * A socket bound to any free port on the wildcard address.
     */
    public DatagramSocket() throws SocketException {
        this(0, null);
    }

    public DatagramSocket(int port) throws SocketException {
        this(port, null);
    }

    public DatagramSocket(int port, InetAddress laddr) throws SocketException {
        if (port < 0 || port > 0xFFFF)
            throw new IllegalArgumentException("port out of range:" + port);
        dsimpl = new PERCDatagramSocketImpl();
        dsimpl.create();
        try {
            dsimpl.bind(port, laddr == null ? InetAddress.INADDR_ANY : laddr);
        } catch (SocketException e) {
            dsimpl.close();
            throw e;
        }
    }

    public DatagramSocket(SocketAddress bindaddr) throws SocketException {
        this(((InetSocketAddress) bindaddr).getPort(), ((InetSocketAddress) bindaddr).getAddress());
    }

    /**
     * Connects the socket to a peer: packets without an address go to it, and packets for
     * another destination are refused.
     */
    public void connect(InetAddress address, int port) {
        if (address == null)
            throw new IllegalArgumentException("connect: null address");
        if (port < 0 || port > 0xFFFF)
            throw new IllegalArgumentException("connect: " + port);
        try {
            dsimpl.connect(address, port);
        } catch (SocketException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        remoteAddress = address;
        connectedPort = port;
    }

    public void disconnect() {
        dsimpl.disconnect();
        remoteAddress = null;
        connectedPort = -1;
    }

    public void send(DatagramPacket p) throws IOException {
        cantBeClosed();
        synchronized (p) {
            if (remoteAddress != null) {
                if (p.getAddress() == null) {
                    p.setAddress(remoteAddress);
                    p.setPort(connectedPort);
                } else if (!p.getAddress().equals(remoteAddress) || p.getPort() != connectedPort) {
                    throw new IllegalArgumentException("connected address and packet address differ");
                }
            } else if (p.getAddress() == null) {
                throw new IllegalArgumentException("Address not set");
            }
            dsimpl.send(p);
        }
    }

    public synchronized void receive(DatagramPacket p) throws IOException {
        cantBeClosed();
        synchronized (p) {
            dsimpl.receive(p);
        }
    }

    public int getLocalPort() {
        return closed ? -1 : dsimpl.getLocalPort();
    }

    public synchronized void setSoTimeout(int timeout) throws SocketException {
        cantBeClosed();
        if (timeout < 0)
            throw new IllegalArgumentException("timeout < 0");
        dsimpl.setOption(SocketOptions.SO_TIMEOUT, new Integer(timeout));
    }

    public synchronized int getSoTimeout() throws SocketException {
        cantBeClosed();
        return ((Integer) dsimpl.getOption(SocketOptions.SO_TIMEOUT)).intValue();
    }

    public void close() {
        synchronized (this) {
            if (closed)
                return;
            closed = true;
        }
        dsimpl.close();
    }

    public boolean isClosed() {
        return closed;
    }

    void cantBeClosed() throws SocketException {
        if (closed)
            throw new SocketException("Socket is closed");
    }
}
