/*
 * Wraps a PERCDatagramSocketImpl with Java's datagram socket rules. The constructors create the
 * impl and bind it, closing the socket when binding fails. connect records a peer that send fills
 * in or enforces and that receive filters on. Option calls check for closure and then pass through
 * to the impl, and a closed flag, set once by close, guards every call.
 */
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
    /**
     * -1 while unconnected, the same state that a null remoteAddress marks.
     */
    int connectedPort = -1;
    private boolean closed;

    static {
        // Runs once, when the class is first used, before any constructor.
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
        // Creates the impl unbound and then binds it; isNew closes the socket if binding fails.
        this((SocketAddress) null);
        bind(port, laddr, true);
    }

    /**
     * A socket bound to bindaddr; when bindaddr is null, an unbound one that bind binds later.
     */
    public DatagramSocket(SocketAddress bindaddr) throws SocketException {
        dsimpl = new PERCDatagramSocketImpl();
        dsimpl.create();
        // Several MulticastSockets may subscribe to one group and port: theirs is reusable
        // before it binds.
        if (this instanceof MulticastSocket)
            setReuseAddress(true);
        if (bindaddr != null)
            bind(((InetSocketAddress) bindaddr).getPort(), ((InetSocketAddress) bindaddr).getAddress(), true);
    }

    /**
     * Binds an unbound socket to addr, or to any free port on the wildcard address when addr is
     * null.
     */
    public synchronized void bind(SocketAddress addr) throws SocketException {
        // Unlike the constructors, a failed bind here leaves the socket open.
        cantBeClosed();
        if (isBound())
            throw new SocketException("already bound");
        bind(addr == null ? 0 : ((InetSocketAddress) addr).getPort(),
             addr == null ? null : ((InetSocketAddress) addr).getAddress(), false);
    }

    /**
     * Binds to laddr (null: the wildcard address) and port; a new socket that can't bind is
     * closed.
     */
    private void bind(int port, InetAddress laddr, boolean isNew) throws SocketException {
        // The finally also runs after the port range exception, so a new socket given a bad port
        // is closed too.
        try {
            if (port < 0 || port > 0xFFFF)
                throw new IllegalArgumentException("port out of range:" + port);
            dsimpl.bind(port, laddr == null ? InetAddress.INADDR_ANY : laddr);
        } finally {
            if (isNew && !isBound())
                close();
        }
    }

    public boolean isBound() {
        // An impl that reports local port 0 counts as unbound.
        return dsimpl.getLocalPort() != 0;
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
            // connect declares no checked exception, so the impl's SocketException becomes an
            // IllegalArgumentException; the fields change only after the impl succeeds.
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
        // Locking the packet keeps another thread from changing its address between the checks and
        // the send.
        synchronized (p) {
            if (remoteAddress != null) {
                if (p.getAddress() == null) {
                    // An unaddressed packet goes to the peer and keeps that address afterwards.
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

    /**
     * Waits for a datagram without holding the socket's monitor, so that close() wakes it with
     * SocketException. A connected socket drops datagrams from any other sender.
     */
    public void receive(DatagramPacket p) throws IOException {
        cantBeClosed();
        synchronized (p) {
            // Datagrams from any other sender are read and dropped, and the wait starts again.
            do {
                dsimpl.receive(p);
            } while (remoteAddress != null && (!remoteAddress.equals(p.getAddress()) || p.getPort() != connectedPort));
        }
    }

    public InetAddress getInetAddress() {
        return remoteAddress;
    }

    public int getPort() {
        return connectedPort;
    }

    public boolean isConnected() {
        return remoteAddress != null;
    }

    /**
     * The address the socket is bound to: the wildcard address when it is unbound or bound to
     * the wildcard (which the impl doesn't tell), null once closed.
     */
    public InetAddress getLocalAddress() {
        if (closed)
            return null;
        try {
            // Any SocketException from the impl reads as the wildcard address.
            return (InetAddress) dsimpl.getOption(SocketOptions.SO_BINDADDR);
        } catch (SocketException e) {
            return InetAddress.INADDR_ANY;
        }
    }

    public int getLocalPort() {
        // -1 once closed, and 0 while unbound.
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

    public synchronized void setBroadcast(boolean on) throws SocketException {
        cantBeClosed();
        dsimpl.setOption(SocketOptions.SO_BROADCAST, Boolean.valueOf(on));
    }

    public synchronized boolean getBroadcast() throws SocketException {
        cantBeClosed();
        return ((Boolean) dsimpl.getOption(SocketOptions.SO_BROADCAST)).booleanValue();
    }

    public synchronized void setReuseAddress(boolean on) throws SocketException {
        cantBeClosed();
        dsimpl.setOption(SocketOptions.SO_REUSEADDR, Boolean.valueOf(on));
    }

    public synchronized boolean getReuseAddress() throws SocketException {
        cantBeClosed();
        return ((Boolean) dsimpl.getOption(SocketOptions.SO_REUSEADDR)).booleanValue();
    }

    public synchronized void setSendBufferSize(int size) throws SocketException {
        // The size is checked before closure, so a bad size throws IllegalArgumentException even
        // on a closed socket.
        if (size <= 0)
            throw new IllegalArgumentException("negative send size");
        cantBeClosed();
        dsimpl.setOption(SocketOptions.SO_SNDBUF, new Integer(size));
    }

    public synchronized int getSendBufferSize() throws SocketException {
        cantBeClosed();
        return ((Integer) dsimpl.getOption(SocketOptions.SO_SNDBUF)).intValue();
    }

    public synchronized void setReceiveBufferSize(int size) throws SocketException {
        if (size <= 0)
            throw new IllegalArgumentException("invalid receive size");
        cantBeClosed();
        dsimpl.setOption(SocketOptions.SO_RCVBUF, new Integer(size));
    }

    public synchronized int getReceiveBufferSize() throws SocketException {
        cantBeClosed();
        return ((Integer) dsimpl.getOption(SocketOptions.SO_RCVBUF)).intValue();
    }

    public void close() {
        synchronized (this) {
            // Only the first call closes the impl, and the flag flips under the monitor so that
            // concurrent calls can't both get past it.
            if (closed)
                return;
            closed = true;
        }
        dsimpl.close();
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * A precondition shared by most operations; it throws once close has run.
     */
    void cantBeClosed() throws SocketException {
        if (closed)
            throw new SocketException("Socket is closed");
    }
}
