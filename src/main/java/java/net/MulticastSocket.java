package java.net;

import java.io.IOException;

/**
 * The multicast datagram socket class is useful for sending
 * and receiving IP multicast packets.  A MulticastSocket is
 * a (UDP) DatagramSocket, with additional capabilities for
 * joining "groups" of other multicast hosts on the internet.
 * <P>
 * A multicast group is specified by a class D IP address
 * and by a standard UDP port number. Class D IP addresses
 * are in the range <CODE>224.0.0.0</CODE> to <CODE>239.255.255.255</CODE>,
 * inclusive. The address 224.0.0.0 is reserved and should not be used.
 * <P>
 * One would join a multicast group by first creating a MulticastSocket
 * with the desired port, then invoking the 
 * <code>joinGroup(InetAddress groupAddr)</code>
 * method:
 * <PRE>
 * <CODE>
 * // join a Multicast group and send the group salutations
 * ...
 * String msg = "Hello";
 * InetAddress group = InetAddress.getByName("228.5.6.7");
 * MulticastSocket s = new MulticastSocket(6789);
 * s.joinGroup(group);
 * DatagramPacket hi = new DatagramPacket(msg.getBytes(), msg.length(), 
 *                                      group, 6789);
 * s.send(hi);
 * // get their responses!
 * byte buf[] = new byte[1000];
 * DatagramPacket recv = new DatagramPacket(buf, buf.length);
 * s.receive(recv);
 * ...
 * // OK, I'm done talking - leave the group...
 * s.leaveGroup(group);
 * </CODE>
 * </PRE>
 *
 * When one sends a message to a multicast group, <B>all</B>
 * subscribing recipients to that host and port receive the message
 * (within the time-to-live range of the packet, see below).
 * The socket needn't be a member of the multicast group to send messages
 * to it.
 *
 * When a socket subscribes to a multicast group/port, it receives
 * datagrams sent by other hosts to the group/port, as do all other
 * members of the group and port.  A socket relinquishes membership
 * in a group by the leaveGroup(InetAddress addr) method.  <B>
 * Multiple MulticastSocket's</B> may subscribe to a multicast group
 * and port concurrently, and they will all receive group datagrams.
 *
 * @see		     java.net.DatagramPacket
 * @see		     java.net.DatagramSocket
 */

public class MulticastSocket extends DatagramSocket {

    /**
     * Create a multicast socket (DatagramSocket variety).
     * 
     * @exception IOException If an I/O error occurs
     */
    public MulticastSocket() throws IOException {

        super();
    }
    /**
     * Create a multicast socket on the specified port
     * (DatagramSocket variety).
     * 
     * @param port port to use
     * @exception IOException If an I/O error occurs
     */
    public MulticastSocket(int port) throws IOException {
        super(port);
    }
    
    
    
    /**
     * Create a MulticastSocket bound to the specified socket address.
     * 
     * @param addr the address to bind to.
     * 
     * @exception IOException if the bind operation fails, or if the socket
     * is already bound.
     */
    public MulticastSocket(SocketAddress addr) throws IOException{
        super(addr);
    }


    /**
     * Set the default time-to-live for multicast packets sent out
     * on this MulticastSocket in order to control the
     * scope of the multicasts.
     *
     * The ttl is an <B>unsigned</B> 8-bit quantity, and so <B>must</B> be
     * in the range <code>0 <= ttl <= 0xFF</code>.
     *
     * @param ttl the time-to-live
     * @exception IOException if an I/O error occurs
     * @deprecated use the setTimeToLive method instead, which uses
     *		   <b>int</b> instead of <b>byte</b> as the type for ttl.
     * @see #getTTL() 
     * @see #setTimeToLive(int)
     */
    @Deprecated
    public void setTTL(byte ttl) throws IOException {

        // The byte goes to dsimpl as is, with no range check here. A TTL of 128 to 255 arrives as
        // a negative Java byte.
        cantBeClosed();
        dsimpl.setTTL(ttl);
    }


    /**
     * Gets the default time-to-live.
     *
     * @exception IOException if an I/O error occurs
     * @return the default time-to-live
     * @deprecated use the getTimeToLive method instead, which returns
     *		   an <b>int</b> instead of a <b>byte</b>.
     * @see #setTimeToLive(int)
     * @see #setTTL(byte)
     */
    @Deprecated
    public byte getTTL() throws IOException {

        cantBeClosed();
        return dsimpl.getTTL();
    }


    /**
     * Set the default time-to-live for multicast packets sent out
     * on this MulticastSocket in order to control the
     * scope of the multicasts.
     *
     * The ttl must be in the range 0 to 255.
     *
     * @param ttl the time-to-live
     * @exception IOException if an I/O error occurs 
     */
    public void setTimeToLive(int ttl) throws IOException {

	// The range is checked before cantBeClosed, so an out-of-range value gives
	// IllegalArgumentException even on a closed socket.
	if (ttl < 0 || ttl > 255) {
	    throw new IllegalArgumentException("ttl out of range");
	}

        cantBeClosed();
	dsimpl.setTimeToLive(ttl);
    }


    /**
     * Gets the default time-to-live.
     *
     * @return the default time-to-live
     * @exception IOException if an I/O error occurs
     */
    public int getTimeToLive() throws IOException {

	cantBeClosed();
        return dsimpl.getTimeToLive();
    }


    /**
     * Joins a multicast group.
     *
     * If there is a security manager, its <code>checkMulticast</code>
     * method is called with the <code>mcastaddr</code> argument.
     *
     * @param mcastaddr is the multicast address to join
     *
     * @exception IOException if there is an error joining
     * or when the address is not a multicast address.
     * @see SecurityManager#checkMulticast(InetAddress)
     */
    public void joinGroup(InetAddress mcastaddr) throws IOException {

        cantBeClosed();

	SecurityManager security = System.getSecurityManager();
	if (security != null) {
	    // The security check runs before the multicast test, so a caller who is denied gets a
	    // SecurityException even for an address that is not multicast. mcastaddr must not be null.
	    security.checkMulticast(mcastaddr);
	}
	
	if (!mcastaddr.isMulticastAddress()) {
	    throw new SocketException("Not a multicast address");
	}

	dsimpl.join(mcastaddr);
    }

    /**
     * Leave a multicast group.
     *
     * If there is a security manager, its <code>checkMulticast</code>
     * method is called with the <code>mcastaddr</code> argument.
     *
     * @param mcastaddr is the multicast address to leave
     * @exception IOException if there is an error leaving
     * or when the address is not a multicast address.
     * @see SecurityManager#checkMulticast(InetAddress)
     */
    public void leaveGroup(InetAddress mcastaddr) throws IOException {

        cantBeClosed();

	SecurityManager security = System.getSecurityManager();
	if (security != null) {
	    security.checkMulticast(mcastaddr);
	}
	
	if (!mcastaddr.isMulticastAddress()) {
	    throw new SocketException("Not a multicast address");
	}

	dsimpl.leave(mcastaddr);

    }

    /**
     * Set the multicast network interface used by methods
     * whose behavior would be affected by the value of the
     * network interface. Useful for multihomed hosts.
     */
    public void setInterface(InetAddress inf) throws SocketException {

        cantBeClosed();
	// The address is first mapped to its NetworkInterface, and the option stores that interface
	// rather than the address passed in.
	dsimpl.setOption(SocketOptions.IP_MULTICAST_IF, NetworkInterface.getByInetAddress(inf));

    }

    /**
     * Retrieve the address of the network interface used for
     * multicast packets.
     *
     * @return	An <code>InetAddress</code> representing
     *  the address of the network interface used for 
     *  multicast packets.
     *
     * @see     java.net.MulticastSocket#setInterface(java.net.InetAddress)
     */
    public InetAddress getInterface() throws SocketException {

        cantBeClosed();
	// The option value is the NetworkInterface stored by setInterface or setNetworkInterface. The
	// address returned is taken from it, not from the argument given to setInterface.
	return ((NetworkInterface)dsimpl.getOption(SocketOptions.IP_MULTICAST_IF)).getAddress();
    }

    /**
     * Sends a datagram packet to the destination, with a TTL (time-
     * to-live) other than the default for the socket.  This method
     * need only be used in instances where a particular TTL is desired;
     * otherwise it is preferable to set a TTL once on the socket, and
     * use that default TTL for all packets.  This method does <B>not
     * </B> alter the default TTL for the socket. Its behavior may be
     * affected by <code>setInterface</code>.
     *
     * <p>If the socket is not connected and there is a security manager,
     * this method first performs some security checks. First, if
     * <code>p.getAddress().isMulticastAddress()</code> 
     * is true, this method calls the
     * security manager's <code>checkMulticast</code> method
     * with <code>p.getAddress()</code> and <code>ttl</code>
     * as its arguments.
     * If the evaluation of that expression is false,
     * this method instead calls the security manager's 
     * <code>checkConnect</code> method with arguments
     * <code>p.getAddress().getHostAddress()</code> and 
     * <code>p.getPort()</code>. Each call to a security manager method
     * could result in a SecurityException if the operation is not allowed.
     * 
     * @param p is the packet to be sent. The packet should contain
     * the destination multicast address and the data to be sent.
     * One does not need to be the member of the group to send
     * packets to a destination multicast address.
     * @param ttl optional time to live for multicast packet.
     *
     * @exception IOException is raised if an error occurs i.e
     * error while setting ttl.
     * @see SecurityManager#checkMulticast(InetAddress, byte)
     * 
     */
    public synchronized void send(DatagramPacket p, byte ttl)
	throws IOException {

        // Synchronized so that two calls of this method cannot interleave their save, set and
        // restore of the socket TTL.
        cantBeClosed();

        // On an unconnected socket each packet's destination is checked: multicast groups with
        // checkMulticast and this call's TTL, other addresses with checkConnect. A connected
        // socket skips these checks.
        if (remoteAddress == null) {
	    SecurityManager security = System.getSecurityManager();
	    if (security != null) {
	        InetAddress addr = p.getAddress();
		if (addr.isMulticastAddress()) {
	            security.checkMulticast(addr, ttl);
		} else {
	            security.checkConnect(addr.getHostAddress(),
			p.getPort());
		}
	    }
	} else {
	    // A packet with no address is sent to the connected peer and port. A packet that has an
	    // address must match both exactly.
	    if (p.getAddress() == null) {
                p.setAddress(remoteAddress);
		p.setPort(connectedPort);
            } else if (!p.getAddress().equals(remoteAddress) ||
		p.getPort() != connectedPort) {
		    // A destination that differs from the connected one is reported as a
		    // SecurityException, not an IOException.
		    throw new SecurityException("connected address" +
		" and packet address" +
		" differ");
	    }
	}

	/**
	 * Save the current TTL, so we can reset it after this method completes
         */  

        byte dttl = getTTL();
	// The finally block restores the saved TTL whether or not the send succeeds. An
	// IllegalArgumentException from setting the TTL or from sending is rethrown as a
	// SecurityException.
	try {
	    setTTL(ttl);
	    dsimpl.send(p);
	} catch (IllegalArgumentException e) {
	    throw new SecurityException(e.getMessage());
	} finally {
	    /* Set the socket state back to where it was before the call */
            setTTL(dttl);
	}
    }

    /**
     * Get the status of the loopback option on 
     * the underlying socket.
     *
     * @see java.net.MulticastSocket#setLoopbackMode
     */

    public boolean getLoopbackMode() throws SocketException {

	// The stored Boolean is the flag given to setLoopbackMode, so true here means loopback was
	// disabled.
	return ((Boolean) (dsimpl.getOption(SocketOptions.IP_MULTICAST_LOOP))).booleanValue();
    }

    /**
     * Set the loopback option on the underlying socket 
     * associated with the impl. 
     *
     * @param disable value passed as the loopback option  
     * @see java.net.MulticastSocket#getLoopbackMode
     */

     public void setLoopbackMode(boolean disable) throws SocketException {
         // The option value is the disable flag itself, not an enable flag.
         dsimpl.setOption(SocketOptions.IP_MULTICAST_LOOP, (disable) ? Boolean.TRUE : Boolean.FALSE);
     }

     /**
      * Joins the specified multicast group at the specified interface.
      *
      * @param mcastaddr is the multicast address to join
      * @param netIf specifies the local interface to receive multicast 
      *        datagram packets.
      *
      * @exception IOException if there is an error joining
      * or when the address is not a multicast address.
      * @see SecurityManager#checkMulticast(InetAddress)
      */
     public void joinGroup(SocketAddress mcastaddr, NetworkInterface netIf) 
				throws IOException {
        cantBeClosed();
	// mcastaddr must be an InetSocketAddress, or this cast throws ClassCastException.
	InetAddress mcastAddr = ((InetSocketAddress)mcastaddr).getAddress();
	SecurityManager security = System.getSecurityManager();
	if (security != null) {
	    security.checkMulticast(mcastAddr);
	}
	
	if (!mcastAddr.isMulticastAddress()) {
	    // Unlike joinGroup(InetAddress), which throws SocketException, this variant throws a plain
	    // IOException for a non-multicast address.
	    throw new IOException("Not a multicast address");
	}

	// The original SocketAddress, port included, is passed on together with the interface.
	dsimpl.joinGroup(mcastaddr, netIf);
     } 
 
     /**
      * Leave a multicast group on a specified local interface.
      *
      * @param mcastaddr is the multicast address to leave
      * @param netIf specifies the local interface
      * @exception IOException if there is an error leaving
      * or when the address is not a multicast address.
      * @see SecurityManager#checkMulticast(InetAddress)
      */
     public void leaveGroup(SocketAddress mcastaddr, NetworkInterface netIf) 
		throws IOException {
        cantBeClosed();
	// mcastaddr must be an InetSocketAddress, or this cast throws ClassCastException.
	InetAddress mcastAddr = ((InetSocketAddress)mcastaddr).getAddress();
	SecurityManager security = System.getSecurityManager();
	if (security != null) {
	    security.checkMulticast(mcastAddr);
	}

	if (!mcastAddr.isMulticastAddress()) {
	    // As in joinGroup, a non-multicast address is reported as a plain IOException.
	    throw new IOException("Not a multicast address");
	}

	dsimpl.leaveGroup(mcastaddr, netIf);
     }

    /**
     * Get the multicast interface.
     *
     * @see MulticastSocket#setNetworkInterface
     */
    public NetworkInterface getNetworkInterface() throws SocketException {
        cantBeClosed();        
	return (NetworkInterface)dsimpl.getOption(SocketOptions.IP_MULTICAST_IF);
    }

    /**
     * Specify the network interface for outgoing multicast datagrams 
     * sent on this socket.
     *
     * @param netIf  the interface
     * @see MulticastSocket#getNetworkInterface
     */
    public void setNetworkInterface(NetworkInterface netIf) throws SocketException {
        cantBeClosed();        
	// Shares the IP_MULTICAST_IF option with setInterface, so whichever runs last wins.
	dsimpl.setOption(SocketOptions.IP_MULTICAST_IF, netIf);
    }

}
