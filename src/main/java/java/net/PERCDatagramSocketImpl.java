package java.net;

import COM.velvivia.pvm.IOStatistics;
import COM.velvivia.pvm.LostFile;

import java.io.IOException;

/**
 * Native datagram socket implementation with IPv4 multicasting support.
 */

class PERCDatagramSocketImpl extends DatagramSocketImpl {

   /**
    * Key under which this socket is registered in PERCSocketImpl.sockets. create() reads it right
    * after createSocket.
    */
   int socket_desc;
   boolean closed;
   private InetAddress local_addr;
   /**
    * Non-null only when lost-file tracking was enabled at create(). close() clears it, so finalize
    * reports only sockets that were never closed.
    */
   private LostFile openedAt;
   private int timeout; // timeout in millisec

   /**
    * Sets the specified option on the current socket.
    * @param opt The option identifier.
    * @param val The value to set the option to.
    */
   public synchronized void setOption(int opt, Object val) throws SocketException {
   	switch (opt) {
         case SO_TIMEOUT: {
            // Kept in Java only; no native call is made. A value that is not an Integer throws
            // ClassCastException.
            timeout = ((Integer) val).intValue();
            break;
         }

         case IP_TOS:
         	break;       // ignore TOS as we don't need it.

         case SO_REUSEADDR:
            // The native layer takes booleans as 1 or 0.
            setOption0(PERCSocketImpl.PVM_SO_REUSEADDR,
                       ((Boolean) val).booleanValue() ? 1 : 0);
            break;

         case SO_BROADCAST:
            setOption0(PERCSocketImpl.PVM_SO_BROADCAST,
                       ((Boolean) val).booleanValue() ? 1 : 0);
            break;

         case IP_MULTICAST_IF: {
            // The interface's index and its first address are both passed to the native layer. An
            // interface with no addresses throws ArrayIndexOutOfBoundsException.
            if (val == null) {
                throw new SocketException("bad argument for IP_MULTICAST_IF"
                                          +": address not bound to any interface");
	    }
            NetworkInterface netIf = (NetworkInterface) val;
            setMulticastInterface0(netIf.getIndex(), netIf.getAddress().getAddress());
      	    break;
         }

         case IP_MULTICAST_LOOP:
            setOption0(PERCSocketImpl.PVM_IP_MCAST_LOOP,
                       ((Boolean) val).booleanValue() ? 1 : 0);
            break;

         case SO_SNDBUF:
         	setOption0(PERCSocketImpl.PVM_SO_SNDBUF,
         			((Integer)val).intValue());
			break;

         case SO_RCVBUF:
         	setOption0(PERCSocketImpl.PVM_SO_RCVBUF,
         			((Integer)val).intValue());
			break;

         default:
            throw new SocketException("invalid option");
	}
   }

   public synchronized Object getOption(int opt) throws SocketException {
   	switch (opt) {
         case SO_TIMEOUT:
            return new Integer(timeout);

         case IP_TOS:
            return  new Integer(0); // ignore TOS as we don't support them

         case SO_REUSEADDR:
            return getOption0(PERCSocketImpl.PVM_SO_REUSEADDR) != 0 ? Boolean.TRUE : Boolean.FALSE;

         case SO_BROADCAST:
            return getOption0(PERCSocketImpl.PVM_SO_BROADCAST) != 0 ? Boolean.TRUE : Boolean.FALSE;

         case IP_MULTICAST_IF: {
            // ipv4-only
            byte[] addr = new byte[4];
      	    // The native result works as a code. 0 means no interface is set. -1 means the IPv4
      	    // address was written into addr. Any other value is an interface index.
      	    int ret = getMulticastInterface0(addr);
      	    if (ret == 0) {
      	        // Placeholder interface with a null name, index -1 and the wildcard address.
      	        return new NetworkInterface(null, null, -1,
      					    new InetAddress[] {InetAddress.INADDR_ANY});
      	    } else if (ret != -1) {
      	        return NetworkInterface.getByIndex(ret);
            } else {
	        // An all-zero address gets the same kind of placeholder, built with its own
	        // Inet4Address.
	        if (addr[0]==0&&addr[1]==0&&addr[2]==0&&addr[3]==0) {
	            return new NetworkInterface(null, null, -1,
                                                new InetAddress[] {new Inet4Address(null,0)});
	        } else {
                    try {
                        // Returns null if no interface currently holds this address.
                        return NetworkInterface.getByInetAddress(InetAddress.getByAddress(addr));
                    } catch (UnknownHostException e) {
                        // getOption may only throw SocketException, so the lookup failure is
                        // wrapped and kept as the cause.
                        SocketException e2 = new SocketException(e.getMessage());
                        e2.initCause(e);
                        throw e2;
                    }
                }
            }
       	 }

         case IP_MULTICAST_LOOP:
            return getOption0(PERCSocketImpl.PVM_IP_MCAST_LOOP) != 0 ? Boolean.TRUE : Boolean.FALSE;

         case SO_SNDBUF:
			return new Integer(getOption0(PERCSocketImpl.PVM_SO_SNDBUF));

         case SO_RCVBUF:
			return new Integer(getOption0(PERCSocketImpl.PVM_SO_RCVBUF));

         case SO_BINDADDR:
			// Unlike the stream implementation, an unbound or wildcard-bound socket throws here
			// instead of returning INADDR_ANY.
			if(local_addr == null || isAnyAddress(local_addr.getAddress())) 
                throw new SocketException("Invalid argument: getsockname");
			return local_addr;
		 default:
            throw new SocketException("invalid option");
	}
   }

   /**
    * Describes the socket with its remote address, remote port and local port.
    */
   public String toString() {
   	StringBuffer sb = new StringBuffer("DatagramSocket[");
   	   if (super.remoteAddress != null) {
         sb.append("addr=");
         sb.append(super.remoteAddress);
         sb.append(",port=");
         sb.append(super.remotePort);
         sb.append(",");
   	   }
   	   sb.append("localport=");
   	   sb.append(super.localPort);
   	   sb.append("]");
       return sb.toString();
   }

	protected void create() throws SocketException {
		// address family: 10 with IPv6 support, otherwise 2
		createSocket(InetAddress.ipv6Support ? 10 : 2);
		// The entry is created at creation time so the open-socket count includes datagram
		// sockets. close() removes it by the same key.
		PERCSocketImpl.sockets.put(socket_desc, toString());
		if(IOStatistics.lostFileTrackingEnabled())
		{
			// At this point toString shows only the local port; bind and connect rename the entry
			// later.
			openedAt=new LostFile(toString(),"<unknown>");
		}
    }

    protected synchronized void bind(int lport, InetAddress laddr) 
        throws SocketException  {
	   	try{
			bind0(laddr, lport);
			// Re-registering under the same key replaces the entry so it shows the bound port.
			// When socket details are enabled, a PSIThrowable records the stack of the binding
			// thread.
			PERCSocketImpl.sockets.put(socket_desc, IOStatistics.openSocketDetailsEnabled() ? new PERCSocketImpl.PSIThrowable(toString()) : toString());
			if(openedAt!=null)openedAt.setName(this.toString());
	   	}catch (SocketException exc) {
          // Any bind failure is reported as BindException with the same message; the original
          // exception is not kept as the cause.
          throw new BindException(exc.getMessage());
	   	}
    }
    /**
     * Connects a datagram socket to a remote destination.
     * This associates the remote address with the local socket so that datagrams
     * may only be sent to this destination and received from this destination.
     * @param address the remote address for the connection.
     * @param port the remote port for the connection.
     */
    protected void connect(InetAddress address, int port) throws SocketException {
    	// The superclass records the remote address first, so the refreshed entry and name include
    	// it.
    	super.connect(address, port);
		PERCSocketImpl.sockets.put(socket_desc, IOStatistics.openSocketDetailsEnabled() ? new PERCSocketImpl.PSIThrowable(toString()) : toString());
		if(openedAt!=null)openedAt.setName(this.toString());
    }

    /**
     * Sends a datagram.
     * @param p the packet to be sent.
     */
    protected native void send(DatagramPacket p) throws IOException;

    /**
     * Peek at the packet to see who it is from.
     * @return the address to leave the information in.
     */
    protected native int peek(InetAddress address) throws IOException;

    /**
     * Peek at the data in the packet to see who it is from.
     * @param p the packet to receive.
     * @return the port number to leave the information in.
     */
    protected native int peekData(DatagramPacket p) throws IOException;

    /**
     * Receive a datagram.
     * @param p the packet to receive.
     */
    protected native void receive(DatagramPacket p) throws IOException;

    /**
     * Set the TTL (time-to-live) option.
     * @param ttl TTL to be set.
     */
    protected synchronized void setTTL(byte ttl) throws IOException {
        // A byte TTL is signed, so the mask maps (byte)-1 to 255 and (byte)0x80 to 128.
        setTimeToLive0(((int) ttl) & 0xFF);
    }

    /**
     * Set the TTL (time-to-live) option.
     * @param ttl TTL to be set.
     */
    protected synchronized void setTimeToLive(int ttl) throws IOException {
        setTimeToLive0(ttl);
    }

    /**
     * Get the TTL (time-to-live) option.
     */
    protected synchronized byte getTTL() throws IOException  {
        // extern TTL is unsigned ...
        return (byte) (getTimeToLive0() & 0xFF);
    }

    /**
     * Get the TTL (time-to-live) option.
     */
    protected synchronized int getTimeToLive() throws IOException  {
        return getTimeToLive0();
    }

    /**
     * Join the specified multicast group at the specified interface.
     * @param inetaddr multicast address to join.
     */
    protected synchronized void join(InetAddress inetaddr) throws IOException {
        // Without an interface, the wildcard address and index -1 are passed, which leaves the
        // choice to the native layer.
        multicastOperation(true, inetaddr, InetAddress.INADDR_ANY, -1);
    }

    /**
     * Leave the specified multicast group at the specified interface.
     * @param inetaddr multicast address to leave.
     */
    protected synchronized void leave(InetAddress inetaddr) throws IOException {
        multicastOperation(false, inetaddr, InetAddress.INADDR_ANY, -1);
    }

    /**
     * Join the specified multicast group at the specified interface.
     * @param mcastaddr The multicast address
     * @param netIf The address of the interface
     */
    protected synchronized void joinGroup(SocketAddress mcastaddr, NetworkInterface netIf)
        throws IOException {
        // Only InetSocketAddress is accepted; the interface's first address and its index identify
        // where to join.
        multicastOperation(true,
                           ((InetSocketAddress)mcastaddr).getAddress(),
                           netIf.getAddress(),
                           netIf.getIndex());
    }

    /**
     * Leave the specified multicast group at the specified interface.
     * @param mcastaddr The multicast address
     * @param netIf The address of the interface
     */
    protected synchronized void leaveGroup(SocketAddress mcastaddr, NetworkInterface netIf)
        throws IOException {
        multicastOperation(false,
                           ((InetSocketAddress)mcastaddr).getAddress(),
                           netIf.getAddress(),
                           netIf.getIndex());
    }

    /**
     * Close the socket
     */
    protected synchronized void close() {
        if(closed) return;
        
		// fd is cleared before the native close, and openedAt is cleared so finalize does not
		// report this socket as lost.
		fd = null;
		openedAt = null;
        try {
            // close0 runs only if the table entry was still present, so a second close, or a close
            // after cleanupSockets, does not close the descriptor again. IOException is ignored.
            if (PERCSocketImpl.sockets.remove(socket_desc) != null)
                close0();
        } catch(IOException e){}
    }

    /**
     * Finalizer
     */
    protected void finalize() {
    	// openedAt is still set here only if close() never ran.
    	if(openedAt!=null)IOStatistics.addLostFile(openedAt);
    	
        close();
        // finalize0 runs after close, so it always sees a socket that is already closed.
        finalize0();
    }

    private native void createSocket(int domain) throws SocketException;
    private native void setOption0(int opt, int optvalue) throws SocketException;
    private native int  getOption0(int opt) throws SocketException;
    private native void bind0(InetAddress inetaddr, int lport) throws SocketException;

    private native void multicastOperation(boolean join,
                                           InetAddress inetaddr,
                                           InetAddress local_addr,
                                           int ifaceIndex) throws SocketException;

    private native void close0() throws IOException; 
    private native void finalize0() ;
    private native void setTimeToLive0(int ttl) throws IOException;
    private native int  getTimeToLive0() throws IOException;
    private native int getMulticastInterface0(byte[] addr) throws SocketException;

    private native void setMulticastInterface0(int netif, byte[] ia) 
        throws SocketException;

    /**
     * Are we not binding to any particular address?
     */
    private static boolean isAnyAddress(byte[] addr) {

    	// An empty array also counts as the wildcard; this works for both 4- and 16-byte
    	// addresses.
    	for (byte b : addr) {
            if (b != 0) {
                return false;
            }
    	}
    	return true;
   }
}
