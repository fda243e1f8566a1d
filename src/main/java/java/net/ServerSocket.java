package java.net;

import COM.velvivia.pvm.ServerSocketInsider;

import java.io.IOException;
import java.nio.channels.ServerSocketChannel;

/**
 * This class implements server sockets.
 */
public class ServerSocket{

    // note that during creation we create the SocketImpl object
    SocketImpl simpl;

    /**
     * created means simpl.create(true) has run on the current impl. bound is set only after both
     * bind and listen succeed. closed is set only by close().
     */
    private boolean created, bound, closed;

    private InetSocketAddress localAddr;

    private static SocketImplFactory implFactory;
    
    static {
        // make sure that our "secret" insider is initialized
        new Insider();
    }
    // unqualified constructor inits the instance --> creates impl
    public ServerSocket() throws IOException {
        // This impl is not created yet. createOnDemand replaces it with a fresh one before first
        // use.
        simpl = newSocketImpl();
    }

    public ServerSocket(int port) throws IOException {
        // A backlog of 0 is replaced by 50 in bind.
        this(port, 0, null);
    }

    public ServerSocket(int port, int backlog) throws IOException {
        this(port, backlog, null);
    }

    public ServerSocket(int port, int backlog, InetAddress bindAddr)    throws IOException {
        this();

        // Ports must be 0 to 65535, for example 0xFFFF = 65535.
        if ((port < 0) || (port > 0xFFFF)) {
            throw new IllegalArgumentException("Port value out of range: " + port);
        }
        
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkListen(port);
        }
        
        try {
            bind(bindAddr, port, backlog);
        } catch(IOException e) {
            // Closes the impl on a failed bind, then rethrows the original exception.
            simpl.close();
            throw e;
        }
    }

    /**
     * Returns the local address of this server socket
     * @return InetAddress of local device 
     *         or null if this server is not bound
     */
    public InetAddress getInetAddress() {
        return bound ? simpl.getInetAddress() : null;
    }

    /**
     * Returns the local port of this server socket
     * @return int port this server socket is bound to
     *         or -1 if this server socket is not bound
     */
    public int getLocalPort() {
        return bound ? simpl.getLocalPort() : -1;
    }

    /**
     * Accepts a connection from a client
     */
    public Socket accept() throws IOException {
        cantBeClosed();
        mustBeBound();
        
        Socket sock = new Socket();
        implAccept(sock);
        return sock;
    }

    /**
     * Closes the server socket
     */
    public synchronized void close() throws IOException {
        // The flag is set first, so later calls are refused even when no descriptor was ever
        // opened. simpl.close runs only if fd is non-null.
        closed = true;
        if (simpl.fd != null)
            simpl.close();    
    }
    /**
     * Sets the SO timeout value for this socket
     */ 
    public synchronized void setSoTimeout(int timeout) throws SocketException {
         cantBeClosed();
         createOnDemand();
         // setOption takes an Object, so the timeout is boxed.
         Object ovalue = new Integer(timeout);
         simpl.setOption(SocketOptions.SO_TIMEOUT,ovalue);
    }
    /**
     * Fetches the SO timeout value for this socket
     */
    public synchronized int getSoTimeout() throws IOException {
         cantBeClosed();
         createOnDemand();
         Object val = simpl.getOption(SocketOptions.SO_TIMEOUT);
         // extract the timeout value
         return ((Integer)val).intValue();
    }
    /**
     * Returns a string representation of this socket
     */
    public String toString() {
        if (bound)
            return "ServerSocket[addr=" + getInetAddress() + ",port=" + simpl.getPort() +",localport=" + simpl.getLocalPort()  + "]";
        else
            return "ServerSocket[unbound]";
    }

    public void bind(SocketAddress endpoint) throws IOException {
        bind(endpoint, 0);
    }

    public synchronized void bind(SocketAddress endpoint, int backlog) throws IOException {
        cantBeClosed();
        cantBeBound();

        int port=0;
        InetAddress addr=null;
        
        // Any non-positive backlog becomes 50.
        if (backlog <= 0)
          backlog = 50;

        if (endpoint != null) {
            // Parameter validation. See spec.
            if (! (endpoint instanceof InetSocketAddress))
                throw new IllegalArgumentException("Unsupported address type");
            InetSocketAddress to = (InetSocketAddress) endpoint;
    
            addr = to.getAddress();
            // An unresolved InetSocketAddress cannot be bound.
            if (addr == null) throw new SocketException("Unresolved address");
            port = to.getPort();
        }  
        // With a null endpoint the listen check runs for port 0.
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
           sm.checkListen(port);
        }
        bind(addr, port, backlog);
    }

    public int getReceiveBufferSize() throws SocketException {	
        cantBeClosed();
        createOnDemand();
        int result=0;
        // A null option value reads as 0.
        Integer s = (Integer) simpl.getOption(SocketOptions.SO_RCVBUF);  
        if (s != null) {
            result = s.intValue();
        }
        return result;
    }
    public void setReceiveBufferSize(int size) throws SocketException {
        // Zero is rejected as well as negative sizes.
        if (size <= 0) {
            throw new IllegalArgumentException("negative receive size");
        }
        
        cantBeClosed();
        createOnDemand();
        simpl.setOption(SocketOptions.SO_RCVBUF, new Integer(size));
    }

    public boolean getReuseAddress() throws SocketException {
        cantBeClosed();
        createOnDemand();
        Boolean b = (Boolean) simpl.getOption(SocketOptions.SO_REUSEADDR);  
        if (b!=null && b.booleanValue()) return true;
        return false;
    }

    public void setReuseAddress(boolean on) throws SocketException {
        cantBeClosed();
        createOnDemand();
        simpl.setOption(SocketOptions.SO_REUSEADDR, (on?Boolean.TRUE:Boolean.FALSE));
    }
    public boolean isBound() {
        // localAddr is set in the bind helper alongside bound, so both agree.
        return (localAddr != null) ? true : false;
    }

    public boolean isClosed() {
        return closed;
    }
    public SocketAddress getLocalSocketAddress() { 
        return bound ? (SocketAddress)new InetSocketAddress(simpl.getInetAddress(), simpl.getLocalPort()) : null; 
    }

    public ServerSocketChannel getChannel() {
         return null;
    }
    public void setPerformancePreferences(int connectionTime, int latency, int bandwidth) {
        /* NULL Method */
    }

    /**
     * Installs the factory used to create server socket implementations
     */

    public static synchronized void setSocketFactory(SocketImplFactory fac) throws IOException {
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkSetFactory();
        }
        // A factory can be installed only once. Installing null leaves the slot open for a later
        // call.
        if (implFactory != null) {
            throw new SocketException("factory already installed");
        }
        implFactory = fac;
    }

    /**
     * Subclasses of ServerSocket use this method to override accept() to return their own subclass of socket. So a FooServerSocket will typically hand this method an
     * <i>empty</i> FooSocket. On return from implAccept the FooSocket will be connected to a client.
     * @param s the Socket
     */
    protected final void implAccept(Socket s) throws IOException {
        // Clears the target's address before the impl's accept fills in the peer.
        s.simpl.address = null;
         
        // passby any factory they may have...
        simpl.accept(s.simpl);
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            // The peer address is known only after accept, so the check follows it.
            try {
                sm.checkAccept(s.simpl.getInetAddress().getHostAddress(),s.simpl.getPort());
            } catch (SecurityException e) {
                // release the accepted connection before rethrowing
                try {
                    s.simpl.close();
                } catch (IOException ignored) {
                }
                throw e;
            }
        }
        // Marks the socket connected, bound and created so it needs no further setup.
        s.connected = s.bound = s.created =  true;
    }

    /*
     * Helper method for implementation of bind()
     */
    private void bind(InetAddress addr, int port, int backlog) throws IOException {
        
        // Repeated here because the constructors call this helper directly, bypassing the public
        // bind.
        if (backlog <= 0)
          backlog = 50;
        // A null address binds to all local addresses.
        if (addr == null) 
          addr = InetAddress.INADDR_ANY;

        createOnDemand();
        
        // bound and localAddr change only after both bind and listen succeed. A throw leaves the
        // socket unbound.
        simpl.bind(addr, port);
        simpl.listen(backlog);
        this.localAddr = new InetSocketAddress(addr, port);
        this.bound = true;
    }
    /**
     * creates the socket impl if it doesn't exist
     */
    private void createOnDemand() throws SocketException {
        // Runs only once per socket: the impl built in the constructor is swapped for a new one
        // created as a server socket.
        if (!created) {
            try {
                // recreate the impl
                this.simpl = newSocketImpl();
                // because this is a serversocket, we
                // tell the socket (and impl) to create itself as
                // a serversocket
                simpl.create(true);
                created = true;
            } catch (IOException e) { 
                // Only the message of the IOException is kept.
                throw new SocketException(e.getMessage());
            }
        }
    }
    // should be called if it must be a not closed socket 
    private void cantBeClosed() throws SocketException {
        if (closed) {
            throw new SocketException("Socket is closed");
        }
    }

    // should be called if it must be a not bound socket 
    private void cantBeBound() throws SocketException {
        if ( bound ) { 
            throw new SocketException("Already bound");
        }    
    }
    // should be called if it must be a bound socket 
    private void mustBeBound() throws SocketException {
        if (!bound) {
            throw new SocketException("Socket is not bound yet");
        }
    }

/************************************************************************
 *                 utilities
 ***********************************************************************/

    /**
     * creates a new socket impl. Called when the socket is constructed
     * and when the impl is created on demand.
     */
    
    private static SocketImpl newSocketImpl() {
        // Uses the installed factory if there is one, otherwise PERCSocketImpl.
        return (implFactory == null) ? (new PERCSocketImpl()) : implFactory.createSocketImpl();
    }

    // This is our secret insider - it allows other packages
    // access to the SocketImpl of a ServerSocket.
    private static class Insider extends ServerSocketInsider {

        /**
         * Instantiated once, from the static initializer.
         */
        Insider() {
        }

        @Override
        public SocketImpl getImpl(ServerSocket sock){
            return sock.simpl;
        }
        @Override
        public void setImpl(ServerSocket sock, SocketImpl si) throws IOException {
            // setup the sock
            sock.simpl = si;
            // tell the si to create all server resources it may need
            sock.simpl.create(true);
            sock.created = true;
        }
    };
}
