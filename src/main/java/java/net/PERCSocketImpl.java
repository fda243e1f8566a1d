package java.net;

import COM.velvivia.pvm.IOStatistics;
import COM.velvivia.pvm.LostFile;
import COM.velvivia.pvm.SocketImplInsider;
import COM.velvivia.util.IntKeyHashtable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

/**
 * Native stream socket implementation.
 */

class PERCSocketImpl extends SocketImpl {
	/**
	 * Passed to createSocket to pick a stream or datagram socket.
	 */
	public static boolean PVM_SOCK_DGRAM = false;
	public static boolean PVM_SOCK_STREAM = true;

	/**
	 * Option codes understood by setOption0 and getOption0; the datagram implementation shares
	 * them.
	 */
	public static final int PVM_SO_LINGER = 0x0;
	public static final int PVM_SO_REUSEADDR = 0x1;
	public static final int PVM_TCP_NODELAY = 0x2;
	public static final int PVM_IP_MCAST_TTL = 0x3;
	public static final int PVM_IP_MCAST_LOOP = 0x4;
	public static final int PVM_IP_MCAST_ADD_MEMBER = 0x5;
	public static final int PVM_IP_MCAST_DROP_MEMBER = 0x6;
	public static final int PVM_IP_MCAST_INTERFACE = 0x7;
	public static final int PVM_SO_TIMEOUT = 0x8;
	public static final int PVM_SO_KEEPALIVE = 0x09;
	public static final int PVM_SO_RCVBUF = 0x0A;
	public static final int PVM_SO_SNDBUF = 0x0B;
	public static final int PVM_SO_BROADCAST = 0x0C;

	int socket_desc;
	int timeout;
	boolean socketType = PVM_SOCK_STREAM;
	boolean closed;

	/**
	 * Hashtable that keeps track of all sockets currently open,
	 * keyed by socket descriptor.
	 */
	static IntKeyHashtable sockets = new IntKeyHashtable(11);

	private InetAddress local_addr;
	/**
	 * Number of threads blocked in accept. It is changed only under this object's lock, and
	 * close() waits until it reaches zero.
	 */
	private volatile int pending_accepts;
	private LostFile openedAt;

	static {
		// An Insider is created when the class is initialized; its methods expose the open-socket
		// table.
		new Insider();
	}

	/**
	 * Sets the specified option on the current socket.
	 * @param opt The option identifier.
	 * @param val The value to set the option to.
	 */
	public synchronized void setOption(int opt, Object val) throws SocketException {
		switch (opt) {
		case IP_TOS:
			break;       // ignore TOS as we don't need it.

		case SO_LINGER:
			// Boolean false turns linger off and is stored as -1, which getOption maps back to
			// FALSE. Any other value must be an Integer, so Boolean true throws
			// ClassCastException.
			if ((val instanceof Boolean) && (((Boolean)val).booleanValue() == false)) {
				setOption0(PVM_SO_LINGER, -1);
			} else {
				setOption0(PVM_SO_LINGER, ((Integer) val).intValue());
			}
			break;

		case SO_REUSEADDR:
			setOption0(PVM_SO_REUSEADDR,
					((Boolean) val).booleanValue() ? 1 : 0);
			break;

		case SO_SNDBUF:
			setOption0(PVM_SO_SNDBUF,
					((Integer)val).intValue());
			break;

		case SO_RCVBUF:
			setOption0(PVM_SO_RCVBUF,
					((Integer)val).intValue());
			break;

		case SO_KEEPALIVE:
			setOption0(PVM_SO_KEEPALIVE,
					((Boolean)val).booleanValue() ? 1 : 0);
			break;

		case SO_TIMEOUT: {
			// timeout in milliseconds
			timeout = ((Integer)val).intValue();

			if(timeout < 0)
				throw new IllegalArgumentException("timeout < 0");

			break;
		}

		case SO_OOBINLINE:
			// Inline urgent data is never supported: true throws, false is accepted as a no-op,
			// and getOption always reports FALSE.
			if((Boolean)val)
				throw new UnsupportedOperationException("Urgent data not supported");

			break;

		case TCP_NODELAY:
			setOption0(PVM_TCP_NODELAY,
					((Boolean) val).booleanValue() ? 1 : 0);
			break;

		default:
			throw new SocketException("invalid option");
		}
	}

	public synchronized Object getOption(int opt) throws SocketException {
		// Reading options fails once closed, while setOption has no such check.
		if(closed) throw new SocketException("Socket Closed");
		switch (opt) {
		case TCP_NODELAY:
			return getOption0(PVM_TCP_NODELAY) != 0 ? Boolean.TRUE : Boolean.FALSE;

		case SO_KEEPALIVE:
			return getOption0(PVM_SO_KEEPALIVE) != 0 ? Boolean.TRUE : Boolean.FALSE;

		case IP_TOS:
			return  new Integer(0);  // ignore TOS as we don't support them

		case SO_LINGER: {
			int ret;
			if ((ret = getOption0(PVM_SO_LINGER)) < 0) {
				return Boolean.FALSE;
			}
			return  new Integer(ret);
		}

		case SO_BINDADDR:
			// An unbound socket reports the wildcard address instead of throwing.
			return local_addr == null ? InetAddress.INADDR_ANY : local_addr;

		case SO_REUSEADDR:
			return getOption0(PVM_SO_REUSEADDR) != 0 ? Boolean.TRUE : Boolean.FALSE;

		case SO_SNDBUF:
			return new Integer(getOption0(PVM_SO_SNDBUF));

		case SO_RCVBUF:
			return new Integer(getOption0(PVM_SO_RCVBUF));

		case SO_OOBINLINE:
			return Boolean.FALSE;

		case SO_TIMEOUT:
			return new Integer(timeout);

		default:
			throw new SocketException("invalid option");
		}                    
	}

	/**
	 * Creates a socket with a boolean that specifies whether this
	 * is a stream socket (true) or an unreliable datagram socket.
	 */
	protected void create(boolean stream) throws IOException {
		socketType = stream ? PVM_SOCK_STREAM : PVM_SOCK_DGRAM;
		createSocket(socketType, InetAddress.ipv6Support ? InetAddress.AF_INET6 : InetAddress.AF_INET);
		// The table value is a plain description, or a PSIThrowable holding the creating thread's
		// stack when socket details are enabled.
		sockets.put(socket_desc, IOStatistics.openSocketDetailsEnabled() ? new PERCSocketImpl.PSIThrowable(toString()) : toString());
		if(IOStatistics.lostFileTrackingEnabled()){
			openedAt=new LostFile(toString(),"<unknown>");
		}
	}

	/**
	 * Connects the socket to a host on a specified port.
	 * @param host the name of the host.
	 * @param port the port number.
	 */
	protected void connect(String host, int port) throws IOException {
		connect(InetAddress.getByName(host), port);
	}

	/**
	 * Connects the socket to an address on a specified port.
	 * @param address the <code>InetAddress</code>.
	 * @param port the port number.
	 */
	protected void connect(InetAddress address, int port) throws IOException {
		// A timeout of 0 means the connect waits without limit.
		connect(address, port, 0);
	}

	/**
	 * Connects the socket to an address on a specified port.
	 * @param address the address.
	 * @param timeout the timeout value in milliseconds, or zero for no timeout.
	 * @throws IOException if the connection can't be established within the
	 *  time allocated by the timeout.
	 */
	protected void connect(SocketAddress address, int timeout) throws IOException {
		if (address == null) {
			throw new IllegalArgumentException("connect: The address can't be null");
		}
		if (timeout < 0) {
			throw new IllegalArgumentException("connect: timeout can't be negative");
		}
		if(!(address instanceof InetSocketAddress))
			throw new IllegalArgumentException("Unsupported address type");
		InetSocketAddress addr = (InetSocketAddress) address;
		// Unresolved addresses are rejected before any native call.
		if(addr.isUnresolved())
			throw new UnknownHostException(addr.getHostName());

		connect(addr.getAddress(), addr.getPort(), timeout);
	}

	/**
	 * Binds the socket to a local address.
	 * @param address the address.
	 * @param port the port.
	 */
	protected void bind(InetAddress address, int port) throws IOException {
		// address is set only after bind0 succeeds, so a failed bind can be retried. connect also
		// sets it, so binding after connect throws.
		if (this.address != null){
			throw new SocketException("Already bound");
		}

		try {
			bind0(address, port);
			this.address = address;
		} catch (SocketException exc) {
			throw new BindException(exc.getMessage());
		}
		sockets.put(socket_desc, IOStatistics.openSocketDetailsEnabled() ? new PERCSocketImpl.PSIThrowable(toString()) : toString());
		if(openedAt!=null)openedAt.setName(this.toString());
	}

	/**
	 * Start listening for incoming connections on this socket.
	 * @param count The maximum amount that may be queued.
	 */
	protected native void listen(int count) throws IOException;

	/**
	 * Block until an incoming connection is made and get a new socket.
	 * @param s Socket that's received the new connection.
	 */
	protected void accept(SocketImpl s) throws IOException {
		// s must be an instance of this class, otherwise ClassCastException.
		PERCSocketImpl psi = (PERCSocketImpl) s;

		if (address == null){
			throw new SocketException("Socket is not bound yet");
		}
		try {
			synchronized(this) {
				// The count goes up before the native accept, so a concurrent close waits for this
				// thread instead of returning early.
				pending_accepts++;
			}
			s.address = accept0(psi);
			sockets.put(psi.socket_desc, IOStatistics.openSocketDetailsEnabled() ? new PERCSocketImpl.PSIThrowable(psi.toString()) : psi.toString());
		} catch (SocketException exc) {
			// Every SocketException from accept0 becomes "socket closed", whatever the native
			// cause was.
			throw new SocketException("socket closed");
		} finally {
			synchronized(this) {
				// The decrement runs in finally on every path; the last pending accept of a closed
				// socket wakes the closing thread.
				pending_accepts--;
				if(closed && pending_accepts == 0)
					notify();
			}
		}
		if(psi.openedAt!=null)psi.openedAt.setName(psi.toString());
	}

	/**
	 * Gets an InputStream for this socket.
	 */
	protected InputStream getInputStream() throws IOException {
		return new SocketInputStream(this);
	}

	/**
	 * Gets an OutputStream for this socket.
	 */
	protected OutputStream getOutputStream() throws IOException {
		return new SocketOutputStream(this);
	}

	/**
	 * Gets the number of bytes that can be read without
	 * blocking.
	 */
	protected native int available() throws IOException;

	/**
	 * shutdown output stream
	 */
	protected native void shutdownOutput() throws IOException;

	/**
	 * shutdown input stream
	 */
	protected native void shutdownInput() throws IOException;

	/**
	 * Close this socket, blocking if there's another thread currently
	 * accept()ing, and waiting if necessary for the other thread to return
	 * from accept() before returning.
	 */
	protected synchronized void close() throws IOException {
		if(closed) return;
		
		// indicate SocketInputStream that this socket is closed
		fd = null;
		openedAt = null;

		try{
			if(s!=null)s.closed=true;

			// Removal from the table acts as a once-only guard: only the first close after
			// registration calls close0 and waits.
			if(PERCSocketImpl.sockets.remove(socket_desc) != null) {
				close0();

				// wait for all pending accepts to be notified before
				// returning from close.
				while(pending_accepts > 0) {
					try {
						wait();
					} catch(InterruptedException irex) {}
				}
			}
		} catch(IOException e){}
	}

	/**
	 * Finalizes the object after it has been marked for
	 * garbage collection.
	 */
	protected void finalize() throws IOException {
		if(openedAt!=null)IOStatistics.addLostFile(openedAt);
		close();
		finalize0();
	} 

	protected void sendUrgentData(int data) throws IOException {
	    // Port 0 means not connected, and that check comes before the closed check; urgent data is
	    // always refused in the end.
	    if (port == 0) {
	        throw new SocketException("Socket is not connected: send");
	    }
	    if (closed) {
	    	throw new IOException("Socket Closed");
	    }
		throw new UnsupportedOperationException("Urgent data not supported");
	}

	native int receive(byte[] data,int offset,int len) throws IOException;
	native int send(byte[] data,int offset,int len) throws IOException;
	native int receiveOneByte() throws IOException;
	native int sendOneByte(int x) throws IOException;

	private void connect(InetAddress address, int port, int timeout)
		throws IOException {
		// address and port are set before connect0, so they stay set even when the connect fails.
		this.address = address;
		this.port = port;
		try{
			connect0 (address,port,timeout);
		}catch(BindException e){
			throw e;
		}catch(NoRouteToHostException re){
			throw re;
		}catch(SocketTimeoutException e) {
			// A timed-out connect also closes the socket before the exception is rethrown.
			close();
			throw e;
		} catch (SocketException e) {
			throw new ConnectException(e.getMessage() + ": connect");
		}
		// getHostName may perform a reverse lookup.
		if(openedAt!=null)openedAt.setName(address.getHostName() + ":" + port);
	}

	private native void createSocket(boolean b, int domain) throws SocketException;
	private native void setOption0(int opt, int optvalue) throws SocketException;
	private native int  getOption0(int opt) throws SocketException;
	private native void connect0(InetAddress inet_addr, int p, int timeout) throws SocketException,SocketTimeoutException;
	private native void bind0(InetAddress inet_addr, int p) throws SocketException;
	private native InetAddress accept0(PERCSocketImpl socket) throws SocketException;
	private native void close0() throws IOException;
	private native void finalize0() ;

	private static void cleanupSockets() {
		// synchronized - prevent mutation by new sockets being created etc.
		synchronized(sockets) {
			// Descriptors 0 to 2 are skipped. Clearing the table afterwards makes any later
			// close() skip close0.
			int keys[] = sockets.getKeys();
			for(int i=0,nKeys=keys.length; i < nKeys; i++) {
				if ( keys[i]>2 )//skip stdin/stdout/stderr descriptors
					forceClose(keys[i]);
			}
			sockets.clear();
		}
	}

	/**
	 * Used as a table value to record the stack at the point of registration. toString returns
	 * only the message, so listings show just the description.
	 */
	static class PSIThrowable extends Throwable {
		private static final long serialVersionUID = -7856934445003524355L;

		public PSIThrowable(String msg){
			super(msg);
		}

		public String toString(){return getMessage();}
	}

	private static class Insider extends SocketImplInsider {
		Insider() {
		}

		/**
		 * Returns an enumeration of the sockets that are currently open.
		 */
		public Enumeration openSocketsEnumeration() {
			// Values are either description strings or PSIThrowable instances.
			return sockets.elements();
		}

		/**
		 * Returns the number of open sockets.
		 */
		public int openSocketsCount() {
			return sockets.size();
		}
	}

	private static native void forceClose(int socket_desc);
}
