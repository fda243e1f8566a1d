/*
 * Abstract base for stream socket implementations. Subclasses supply every step that reaches the
 * platform, from creating the socket through connecting or binding, listening and accepting, to
 * the streams, shutdown and close. They also keep the address and port fields current, and the
 * base only reads those fields back.
 */
package java.net;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The library's base of stream socket implementations (PERCSocketImpl). Socket and ServerSocket
 * work through it; s is the Socket an impl belongs to, so that closing the impl marks that
 * Socket closed.
 */
public abstract class SocketImpl implements SocketOptions {
    /** Non-null while the platform socket is open. */
    protected FileDescriptor fd;
    /** The remote address (the local one for a server socket). */
    protected InetAddress address;
    /** The remote port. */
    protected int port;
    /** The local port. */
    protected int localport;

    /**
     * Nothing in this class sets or reads it; it is used only from outside.
     */
    Socket s;

    protected abstract void create(boolean stream) throws IOException;

    protected abstract void connect(String host, int port) throws IOException;

    protected abstract void connect(InetAddress address, int port) throws IOException;

    protected abstract void connect(SocketAddress address, int timeout) throws IOException;

    protected abstract void bind(InetAddress host, int port) throws IOException;

    protected abstract void listen(int backlog) throws IOException;

    protected abstract void accept(SocketImpl s) throws IOException;

    protected abstract InputStream getInputStream() throws IOException;

    protected abstract OutputStream getOutputStream() throws IOException;

    protected abstract int available() throws IOException;

    protected abstract void close() throws IOException;

    protected abstract void shutdownInput() throws IOException;

    protected abstract void shutdownOutput() throws IOException;

    protected abstract void sendUrgentData(int data) throws IOException;

    protected InetAddress getInetAddress() {
        return address;
    }

    protected int getPort() {
        return port;
    }

    protected int getLocalPort() {
        return localport;
    }

    /**
     * Returns false unless a subclass overrides it, whatever that subclass's sendUrgentData does.
     */
    protected boolean supportsUrgentData() {
        return false;
    }

    /**
     * A fresh impl, with no address and zero ports, prints "Socket[addr=null,port=0,localport=0]".
     */
    public String toString() {
        return "Socket[addr=" + address + ",port=" + port + ",localport=" + localport + "]";
    }
}
