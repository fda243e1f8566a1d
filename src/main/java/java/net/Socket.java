/*
 * Wraps a SocketImpl and tracks its lifecycle in flags that every public method checks: created,
 * bound, connected, closed, the stream mode, and the two shutdown flags. The address-taking public
 * constructors all pass into one private constructor, which creates the impl, binds, then
 * connects, and closes the impl if either step fails. Socket() and the Proxy constructor leave the
 * platform socket uncreated. Every option getter and setter first rejects a closed socket, except
 * getTrafficClass. Each then creates the platform socket lazily through createOnDemand and passes
 * a SocketOptions key to the impl, turning null results into defaults. bind must come before
 * connect, since a successful connect also marks the socket bound.
 */
package java.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.SocketChannel;

public class Socket
{
    /**
     * Every operation delegates to this impl; every constructor sets it, from the factory or the
     * default, unless a subclass passes its own.
     */
    SocketImpl simpl;

    /**
     * Set only by the Proxy constructor when the proxy is not Proxy.NO_PROXY; otherwise it stays
     * null.
     */
    Proxy _proxy;

    /**
     * True once simpl.create has run, either in the connecting constructor or in createOnDemand,
     * so the platform socket is never created twice.
     */
    boolean created;

    boolean bound;

    boolean connected;

    boolean closed;

    /**
     * False only when a deprecated constructor is passed streaming false; non-stream sockets
     * bypass the connected checks in the address getters and in mustBeConnected.
     */
    private boolean stream = true;

    /**
     * Set only after a successful shutdownInput; afterwards getInputStream and a second
     * shutdownInput both throw.
     */
    private boolean inputShutdown;

    /**
     * Set only after a successful shutdownOutput, with the same effect on getOutputStream and a
     * second shutdownOutput.
     */
    private boolean outputShutdown;

    static
    {
        // Runs once, when the class is initialized, before any constructor can run.
        InetAddress.initializeNet();
    }

    public Socket(String host, int port) throws UnknownHostException, IOException
    {
        // A null host becomes the loopback address at the given port. The local side is INADDR_ANY
        // with port 0.
        this(host == null ? new InetSocketAddress(InetAddress.LOOPBACK,
                port) : new InetSocketAddress(host, port),
                InetAddress.INADDR_ANY, 0, true);
    }

    public Socket(InetAddress address, int port) throws IOException
    {
        // Unlike the String forms, a null address is passed on as null, so the private constructor
        // throws NullPointerException.
        this(address == null ? null : new InetSocketAddress(address, port),
                InetAddress.INADDR_ANY, 0, true);
    }

    public Socket(String host, int port, InetAddress clientAddress, int clientPort)
            throws IOException
    {
        // Same null-host rule as the two-argument String form, but with a caller-chosen local
        // address and port.
        this(host == null ? new InetSocketAddress(InetAddress.LOOPBACK, port)
                : new InetSocketAddress(host, port), clientAddress, clientPort,
                true);
    }

    public Socket(InetAddress address, int port, InetAddress clientAddress, int clientPort)
            throws IOException
    {
        this(address == null ? null : new InetSocketAddress(address, port),
                clientAddress, clientPort, true);
    }

    /**
     *
     * @deprecated Use DatagramSocket instead for UDP tranport.
     */
    @Deprecated
    public Socket(String host, int port, boolean streaming) throws IOException
    {
        // streaming false requests a datagram-mode socket from the impl and leaves the stream flag
        // false.
        this(host == null ? new InetSocketAddress(InetAddress.LOOPBACK, port)
                : new InetSocketAddress(host, port), InetAddress.INADDR_ANY, 0,
                streaming);
    }

    /**
     *
     * @deprecated Use DatagramSocket instead for UDP tranport.
     */
    @Deprecated
    public Socket(InetAddress address, int port, boolean streaming)
            throws IOException
    {
        this(address == null ? null : new InetSocketAddress(address, port),
                InetAddress.INADDR_ANY, 0, streaming);
    }



    /**
     * Creates the impl object only; the first bind, connect or option call creates the platform
     * socket through createOnDemand.
     */
    public Socket() {
        simpl = newSocketImpl();
        simpl.s = this;
    }

    public Socket(Proxy proxy) {
        // Null or any non-SOCKS type is rejected before any security check or impl creation.
        if (proxy == null || !(proxy.type() == Proxy.Type.SOCKS)) {
            throw new IllegalArgumentException("Invalid Proxy");
        }
        if (proxy != Proxy.NO_PROXY) {
            SecurityManager sm = System.getSecurityManager();
            // With a security manager installed, the caller must be allowed to connect to the
            // proxy's host and port. This check runs only when the proxy address is an
            // InetSocketAddress.
            if (sm != null) {
                SocketAddress addr = proxy.address();
                if (addr instanceof InetSocketAddress) {
                    InetSocketAddress sAddr = (InetSocketAddress) addr;
                    sm.checkConnect(sAddr.getHostName(), sAddr.getPort());
                }
            }
            _proxy = proxy;
        }
        simpl = newSocketImpl();
        simpl.s = this;
    }

    protected Socket(SocketImpl impl) throws SocketException
    {
        // A null impl falls back to the factory or the default, so subclasses may pass null.
        if (impl == null)
        {
            this.simpl = newSocketImpl();
        } else
        {
            this.simpl = impl;
        }
        this.simpl.s = this;
    }

    private Socket(InetSocketAddress remoteAddress,
            InetAddress clientAddress, int clientPort, boolean streaming)
            throws IOException
    {
        // The local port is checked before any impl is made. Port 0 and 65535 pass, while -1 and
        // 65536 throw.
        if (clientPort < 0 || clientPort > 0xFFFF) {
            throw new IllegalArgumentException("port out of range:" + clientPort);
        }

        simpl = newSocketImpl();
        simpl.s = this;
        // Note: Do not establish connection if remote address is not defined
        if (remoteAddress == null) {
            // The impl object exists here but its platform socket has not been created, so
            // throwing leaves nothing open.
            throw new NullPointerException();
        }
        // The streaming choice goes to the impl once, and the stream flag records it for the later
        // connected checks.
        simpl.create(streaming);
        created = true;
        stream = streaming;
        try {
            // Address reuse is set off explicitly, and a failure to set it does not stop
            // construction.
            simpl.setOption(SocketOptions.SO_REUSEADDR, Boolean.FALSE);
        } catch (IOException ignore) {
            // Ignore
        }
        try {
            // bind must run before connect: connect marks the socket bound, and a later bind would
            // then fail with "Already bound".
            bind(new InetSocketAddress(clientAddress, clientPort));
            connect(remoteAddress, 0);
        } catch (IOException e) {
            // The caller never receives this object, so a failed bind or connect must close the
            // platform socket here before rethrowing.
            simpl.close();
            throw e;
        }
    }

    public InetAddress getInetAddress()
    {
        // A stream socket returns null until connected; a datagram socket always asks the impl.
        return !connected && stream ? null : simpl.getInetAddress();
    }


    public InetAddress getLocalAddress() {
        // Before creation there is no platform socket to query, so the wildcard address is
        // returned. A failed SO_BINDADDR query falls back to the wildcard address too.
        if (created) {
            try {
                return (InetAddress)simpl.getOption(SocketOptions.SO_BINDADDR);
            } catch (SocketException ignore) {
                // Ignore
            }
        }

        return InetAddress.INADDR_ANY;
    }

    public int getPort()
    {
        // A stream socket reports 0 until connected.
        return !connected && stream ? 0 : simpl.getPort();
    }

    public int getLocalPort()
    {
        // -1 signals that the socket is not yet bound.
        return bound ? simpl.getLocalPort() : -1;
    }

    public InputStream getInputStream() throws IOException {
        // The order is closed, then connected, then shutdown, so a closed socket reports "Socket
        // is closed" even if it was never connected.
        cantBeClosed();
        mustBeConnected();
        if (inputShutdown)
        {
            throw new SocketException("Socket input is shutdown");
        }

        return simpl.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        cantBeClosed();
        mustBeConnected();
        if (outputShutdown)
        {
            throw new SocketException("Socket output is shutdown");
        }

        return simpl.getOutputStream();
    }

    public void setTcpNoDelay(boolean on) throws SocketException {
        cantBeClosed();
        // On a fresh Socket(), setting an option creates the platform socket as a side effect, as
        // in every option method that calls createOnDemand.
        createOnDemand();
        simpl.setOption(SocketOptions.TCP_NODELAY, on ? Boolean.TRUE : Boolean.FALSE);
    }

    public boolean getTcpNoDelay() throws SocketException {
        cantBeClosed();
        createOnDemand();
        Boolean option = (Boolean)simpl.getOption(SocketOptions.TCP_NODELAY);
        // A null value reads as true here, whereas getKeepAlive, getOOBInline and getReuseAddress
        // read null as false.
        return option == null ? true : (boolean) option;
    }

    public void setSoLinger(boolean on, int seconds) throws SocketException {
        cantBeClosed();
        Object val;
        if (on) {
            // The range check applies only when linger is turned on; turning it off ignores
            // seconds entirely.
            if (seconds < 0) {
                throw new IllegalArgumentException("invalid value for SO_LINGER");
            }
            // Linger time is capped, so 70000 becomes 65535 and 0 passes through as 0. Turning
            // linger off sends Boolean.FALSE instead of a number.
            val = new Integer(seconds > 65535 ? 65535 : seconds);
        } else {
            val = Boolean.FALSE;
        }
        createOnDemand();
        simpl.setOption(SocketOptions.SO_LINGER, val);
    }

    public int getSoLinger() throws SocketException {
        cantBeClosed();
        createOnDemand();
        Object option = simpl.getOption(SocketOptions.SO_LINGER);
        // Boolean.FALSE or null maps to -1, meaning linger is off. Any other value is unboxed as
        // an int.
        return option == null || option instanceof Boolean && !((Boolean)option)
                ? -1
                : (int)option;
    }

    /**
     * Shares the instance lock with close, getSoTimeout and the buffer-size methods.
     */
    public synchronized void setSoTimeout(int timeout) throws SocketException {
        cantBeClosed();
        // 0 passes through to SO_TIMEOUT; only negative values throw.
        if (timeout < 0) {
            throw new IllegalArgumentException("timeout can't be negative");
        }

        createOnDemand();
        simpl.setOption(SocketOptions.SO_TIMEOUT, new Integer(timeout));
    }

    public synchronized int getSoTimeout() throws SocketException {
        cantBeClosed();
        createOnDemand();
        Integer option = (Integer)simpl.getOption(SocketOptions.SO_TIMEOUT);
        return option == null ? 0 : option;
    }

    public void setKeepAlive(boolean keepAlive) throws SocketException {
        cantBeClosed();
        createOnDemand();
        simpl.setOption(SocketOptions.SO_KEEPALIVE, keepAlive ? Boolean.TRUE : Boolean.FALSE);
    }

    public boolean getKeepAlive() throws SocketException {
        cantBeClosed();
        createOnDemand();
        Boolean option = (Boolean)simpl.getOption(SocketOptions.SO_KEEPALIVE);
        return option != null && option;
    }

    public synchronized void setReceiveBufferSize(int size)
            throws SocketException {
        // The size is validated before the closed check, so size 0 on a closed socket throws
        // IllegalArgumentException rather than SocketException.
        if (size <= 0) {
            throw new IllegalArgumentException("invalid receive size");
        }
        cantBeClosed();
        createOnDemand();
        simpl.setOption(SocketOptions.SO_RCVBUF, new Integer(size));
    }

    public synchronized int getReceiveBufferSize() throws SocketException {
        cantBeClosed();
        createOnDemand();
        Integer option = (Integer)simpl.getOption(SocketOptions.SO_RCVBUF);
        return option == null ? 0 : option.intValue();
    }

    public synchronized void setSendBufferSize(int size)
            throws SocketException {
        if (size <= 0) {
            throw new IllegalArgumentException("negative send size");
        }
        cantBeClosed();
        createOnDemand();
        simpl.setOption(SocketOptions.SO_SNDBUF, new Integer(size));
    }

    public synchronized int getSendBufferSize() throws SocketException {
        cantBeClosed();
        createOnDemand();
        Integer option = (Integer) simpl.getOption(SocketOptions.SO_SNDBUF);
        return option == null ? 0 : option;
    }

    public synchronized void close() throws IOException {
        // A second call returns at once. closed is set before the impl is closed, so the socket
        // counts as closed even if simpl.close throws.
        if (closed) {
            return;
        }
        closed = true;
        // The impl is closed only when its fd is non-null.
        if (simpl.fd != null) {
            simpl.close();
        }
    }

    public void shutdownInput() throws IOException
    {
        // Connection is checked before closed, the reverse of the stream getters, so a closed
        // socket that never connected reports "Socket is not connected".
        mustBeConnected();
        cantBeClosed();
        if (inputShutdown) {
            throw new SocketException("Socket input is already shutdown");
        }
        simpl.shutdownInput();
        // The flag is set only after the impl call returns, so a shutdown that throws can be
        // retried.
        inputShutdown = true;
    }

    public void shutdownOutput() throws IOException
    {
        mustBeConnected();
        cantBeClosed();
        if (outputShutdown)
        {
            throw new SocketException("Socket output is already shutdown");
        }
        simpl.shutdownOutput();
        outputShutdown = true;
    }

    public String toString() {
        // Uses the same stream/connected test as getInetAddress, so a datagram socket always
        // prints its addr, port and localport.
        return !connected && stream ? "Socket[unconnected]" : "Socket["
                + "addr=" + simpl.getInetAddress() + ","
                + "port=" + simpl.getPort() + ","
                + "localport=" + simpl.getLocalPort() + "]";
    }

    public void bind(SocketAddress bindpoint)
            throws IOException {
        cantBeClosed();
        cantBeBound();
        InetSocketAddress localAddress;
        if (bindpoint == null) {
            // A null bindpoint binds to the local host address with port 0.
            localAddress = new InetSocketAddress(InetAddress.getLocalHost(), 0);
        } else {
            if (!(bindpoint instanceof InetSocketAddress)) {
                throw new IllegalArgumentException("Unsupported address type");
            }
            localAddress = (InetSocketAddress) bindpoint;
        }

        // The socket is created only after the argument checks, so a rejected address type does
        // not leave a platform socket created.
        createOnDemand();
        simpl.bind(localAddress.getAddress(), localAddress.getPort());
        bound = true;
    }

    public void connect(SocketAddress endpoint) throws IOException {
        connect(endpoint, 0);
    }

    /**
     * Arguments are checked before state, so a null endpoint on a closed socket throws
     * IllegalArgumentException, not SocketException.
     */
    public void connect(SocketAddress endpoint, int timeout)
            throws IOException {
        // check null parameters
        if (endpoint == null) {
            throw new IllegalArgumentException("connect: The address can't be null");
        }

        if (timeout < 0) {
            throw new IllegalArgumentException("connect: timeout can't be negative");
        }

        cantBeClosed();
        cantBeConnected();

        // check for valid parameters
        if (!(endpoint instanceof InetSocketAddress))
            throw new IllegalArgumentException("Unsupported address type");
        InetSocketAddress remoteAddress = (InetSocketAddress) endpoint;

        // security check
        SecurityManager manager = System.getSecurityManager();
        if (manager != null) {
            // An unresolved address is checked by its host name, and a resolved one by its numeric
            // address string.
            manager.checkConnect(
                    remoteAddress.isUnresolved() ? remoteAddress.getHostName() : remoteAddress.getAddress().getHostAddress(),
                    remoteAddress.getPort());
        }

        // connect to server
        createOnDemand();
        simpl.connect(remoteAddress, timeout);

        // A successful connect also marks the socket bound, since the system then holds a local
        // address. Because of this, bind is afterwards refused by cantBeBound.
        connected = true;
        bound = true;
    }

    public SocketAddress getLocalSocketAddress() {
        // Null until bound. If the SO_BINDADDR lookup fails, the result pairs the wildcard address
        // with the real local port.
        if (!bound) {
            return null;
        }

        InetAddress addr;
        try {
            addr = (InetAddress)simpl.getOption(SocketOptions.SO_BINDADDR);
        } catch (IOException e) {
            addr = InetAddress.INADDR_ANY;
        }
        return new InetSocketAddress(addr, simpl.getLocalPort());
    }

    public boolean getOOBInline() throws SocketException {
        cantBeClosed();
        createOnDemand();
        Boolean option = (Boolean) simpl.getOption(SocketOptions.SO_OOBINLINE);
        return option != null && option;
    }

    public SocketAddress getRemoteSocketAddress() {
        // Built fresh from the impl on each call, and null for a stream socket that is not
        // connected.
        return !connected && stream ? null :
                new InetSocketAddress(simpl.getInetAddress(), simpl.getPort());
    }

    public boolean getReuseAddress() throws SocketException {
        cantBeClosed();
        createOnDemand();
        Boolean option = (Boolean) simpl.getOption(SocketOptions.SO_REUSEADDR);
        return option != null && option;
    }

    public int getTrafficClass() throws SocketException {
        createOnDemand();
        Integer option = (Integer)simpl.getOption(SocketOptions.IP_TOS);
        // A null value reads as 0.
        return option == null ? 0 : option;
    }

    public boolean isBound() {
        return bound;
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isInputShutdown() {
        return inputShutdown;
    }

    public boolean isOutputShutdown() {
        return outputShutdown;
    }

    public void sendUrgentData(int value) throws IOException {
        createOnDemand();
        // Asks the impl whether it supports urgent data before sending, and throws SocketException
        // if it does not.
        if (!simpl.supportsUrgentData()) {
            throw new SocketException("Urgent data not supported");
        }
        simpl.sendUrgentData(value);
    }

    public void setOOBInline(boolean on) throws SocketException {
        cantBeClosed(); createOnDemand();
        simpl.setOption(SocketOptions.SO_OOBINLINE, on ? Boolean.TRUE : Boolean.FALSE);
    }

    public void setReuseAddress(boolean on) throws SocketException {
        cantBeClosed(); createOnDemand();
        simpl.setOption(SocketOptions.SO_REUSEADDR, on ? Boolean.TRUE : Boolean.FALSE);
    }

    public void setTrafficClass(int value) throws SocketException {
        // Only a single unsigned byte is accepted: 0 and 255 pass, while -1 and 256 throw before
        // the closed check.
        if (value < 0 || value > 255) {
            throw new IllegalArgumentException("tc is not in range 0 -- 255");
        }
        cantBeClosed(); createOnDemand();
        simpl.setOption(SocketOptions.IP_TOS, new Integer(value));
    }

    public SocketChannel getChannel() {
        // No channel is associated, so this always returns null.
        return null;
    }

    public void setPerformancePreferences(int connectionTime, int latency, int bandwidth) {
        // Not implemented
    }

    public static synchronized void setSocketImplFactory(SocketImplFactory factory) throws IOException {
        SecurityManager security = System.getSecurityManager();
        if (security != null) {
            // The security check runs before the already-installed check.
            security.checkSetFactory();
        }
        // A factory can be installed once; a second call throws even with the same factory.
        // Installing null leaves the slot empty, so a later call can still install one.
        if (implFactory != null) {
            throw new SocketException("factory already installed");
        }

        implFactory = factory;
    }

    /**
     * Shared by all sockets and read by newSocketImpl at construction, so only sockets built after
     * installation use it.
     */
    private static SocketImplFactory implFactory;

    /**
     * Creates the underlying platform socket if it hasn't yet been created.  If already created, does nothing.
     * @throws SocketException if the impl throws IOException
     */
    private void createOnDemand() throws SocketException {
        if (!created) {
            try {
                // Always creates a stream socket; datagram mode is reachable only through the
                // private constructor.
                simpl.create(true);
                created = true;
                try {
                    simpl.setOption(SocketOptions.SO_REUSEADDR, Boolean.FALSE);
                } catch (IOException ignore) {
                    // Ignore
                }
            } catch (IOException e) {
                // created stays false on failure, so the next option call retries the create. Only
                // the message of the IOException is carried over.
                throw new SocketException(e.getMessage());
            }
        }
    }

    private void mustBeConnected() throws SocketException {
        // A datagram socket passes without being connected.
        if (stream && !connected) {
            throw new SocketException("Socket is not connected");
        }
    }
    
    private void cantBeClosed() throws SocketException {
        if (closed) {
            throw new SocketException("Socket is closed");
        }
    }

    private void cantBeBound() throws SocketException {
        if (bound) {
            throw new SocketException("Already bound");
        }
    }

    private void cantBeConnected() throws SocketException {
        if (connected) {
            throw new SocketException("already connected");
        }
    }

    private static SocketImpl newSocketImpl() {
        // Without a factory, every socket gets a new PERCSocketImpl.
        return implFactory == null ? new PERCSocketImpl() : implFactory.createSocketImpl();
    }
}
