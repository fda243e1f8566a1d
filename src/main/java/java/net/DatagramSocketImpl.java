/*
 * Abstract base for datagram socket implementations. Subclasses supply every operation that
 * reaches the platform socket, and the base keeps only the local port, the descriptor and the
 * peer. connect and disconnect here only set and reset that peer and never touch the platform. A
 * subclass that overrides them must keep these fields in step itself or call them.
 */
package java.net;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * The library's base of datagram socket implementations (PERCDatagramSocketImpl), which
 * DatagramSocket and MulticastSocket work through. A connected impl keeps its peer in
 * remoteAddress and remotePort.
 */
public abstract class DatagramSocketImpl implements SocketOptions {
    /** The local port, set when the socket is bound. */
    protected int localPort;
    /** Non-null while the platform socket is open. */
    protected FileDescriptor fd;

    /**
     * Package-private, so classes of this package read the peer without an accessor. It is null
     * until connect stores one, and null again after disconnect.
     */
    InetAddress remoteAddress;
    /**
     * -1 stands for no peer, a value no real port takes, and disconnect puts it back.
     */
    int remotePort = -1;

    protected abstract void create() throws SocketException;

    protected abstract void bind(int lport, InetAddress laddr) throws SocketException;

    protected abstract void send(DatagramPacket p) throws IOException;

    protected abstract int peek(InetAddress i) throws IOException;

    protected abstract int peekData(DatagramPacket p) throws IOException;

    protected abstract void receive(DatagramPacket p) throws IOException;

    @Deprecated
    protected abstract void setTTL(byte ttl) throws IOException;

    @Deprecated
    protected abstract byte getTTL() throws IOException;

    protected abstract void setTimeToLive(int ttl) throws IOException;

    protected abstract int getTimeToLive() throws IOException;

    protected abstract void join(InetAddress inetaddr) throws IOException;

    protected abstract void leave(InetAddress inetaddr) throws IOException;

    protected abstract void joinGroup(SocketAddress mcastaddr, NetworkInterface netIf) throws IOException;

    protected abstract void leaveGroup(SocketAddress mcastaddr, NetworkInterface netIf) throws IOException;

    protected abstract void close();

    /**
     * Records the peer that the socket is connected to.
     */
    protected void connect(InetAddress address, int port) throws SocketException {
        remoteAddress = address;
        remotePort = port;
    }

    protected void disconnect() {
        remoteAddress = null;
        remotePort = -1;
    }

    protected int getLocalPort() {
        return localPort;
    }
}
