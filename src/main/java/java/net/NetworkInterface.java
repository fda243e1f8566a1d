package java.net;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class represents a Network Interface made up of a name
 * and a list of IP addresses assigned to this interface.
 * It is used to identify the local interface on which a
 * multicast group is joined.
 *
 * Interfaces are normally known by names such as "le0".
 */
public final class NetworkInterface {

    /**
     * The {@code NetworkInterface} name.
     */
    private String name;

    /**
     * The {@code NetworkInterface} display name.
     */
    private String displayName;

    /**
     * The {@code NetworkInterface} index.
     */
    private int index;

    /**
     * The {@code InetAddress} assigned to the {@code NetworkInterface}.
     */
    private java.net.InetAddress addresses[];

    /**
     * The {@code line.separator} used to generate the toString().
     */
    private static final String NL = System.getProperty("line.separator");

    /**
     * Construct an {@code NetworkInterface} object with a
       given name, InetAddress and index.
     */
    NetworkInterface(String name, String dname, int index, java.net.InetAddress[] addrs ) {
	this.name = name;
	this.displayName = dname;
	this.index = index;
	this.addresses = addrs;
    }

    /**
     * Hashes only the address array, while equals also compares the name; interfaces that are
     * equal always have equal arrays, so the hashes still match.
     */
    public int hashCode() {
        return Arrays.hashCode(addresses);
    }

    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof NetworkInterface)) return false;
        NetworkInterface that = (NetworkInterface)obj;
        // Needs both the same name and the same addresses in the same order, each compared with
        // InetAddress.equals.
        return this.name.equals(that.name) &&
            Arrays.equals(this.addresses, that.addresses);
    }

    /**
     * Get the name of the network Interface specified in this class.
     * @return The name of the network interface.
     */
    public String getName() {
        return name;
    }

    /**
     * Convert this {@code NetworkInterface} to a {@code String}.
     * @return A stringified {@code NetworkInterface} containing
     *         its name, its display name, its index and its assigned
     *         InetAddresses
     */
    public String toString() {
        StringBuffer result = new StringBuffer();
        result.append("name:").append(name);
        if (displayName != null) 
            result.append(" (").append(displayName).append(")");
        result.append(" index: ").append(index);
        result.append(" addresses:").append(NL);
        // Every address is printed on its own line, ending in ";".
        for (int i = 0; i < addresses.length; i++) {
            result.append(addresses[i].toString()).append(";").append(NL);
        }
        return result.toString();
    }

    /** 
     * Get the display name of this network interface.
     * @return A {@code String} representing the display name of
     *         this network interface, or null if it has none
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Get an {@code Enumeration} with the {@code InetAddress} bound to
     * this interface.
     * @return An  {@code Enumeration} object with all or a subset of the
     *         InetAddresses bound to this interface.
     */
    public Enumeration<InetAddress> getInetAddresses() {
        // With a security manager installed, only the addresses that pass checkConnect on port 7
        // are returned. The rest are dropped without an error, so the enumeration can be empty.
        SecurityManager sec = System.getSecurityManager();
        if (sec == null) {
            // Without a security manager, the enumeration walks the internal array directly.
            // Enumeration has no remove, so callers cannot change it through this view.
            return Collections.enumeration(Arrays.asList(addresses));
        } else {
            Vector<InetAddress> inetAddresses = new Vector<>(addresses.length);
            for (int i = 0; i < addresses.length; i++) {		
                InetAddress addr = addresses[i];
                try {
                    sec.checkConnect(addr.getHostAddress(), 7);
                    inetAddresses.add(addr);
                } catch(SecurityException e) {
                }
            }

            return inetAddresses.elements();
        }
    }

    /**
     * Searches for the network interface with the specified name.
     *
     * @param      name   The name of the network interface.
     * @return     A {@code NetworkInterface} with the specified name,
     *             or {@code null} if there is no network interface
     *             having the specified name.
     * @exception  SocketException if an I/O error occurs.
     */
    public static NetworkInterface getByName(String name) throws SocketException {
	// Each lookup asks the platform for the list again, and the first exact, case-sensitive name
	// match is returned.
	Enumeration interfaces = getNetworkInterfaces();
	if (interfaces != null) {
	    while (interfaces.hasMoreElements()) {
		NetworkInterface netif = (NetworkInterface) interfaces.nextElement();
		if (name.equals(netif.name))
		    return netif;
	    }
	}

	return null;
    }

    /**
     * Returns all the interfaces on this machine. Many computers
     * have only one interface, but some, such as those routing between
     * networks ("routers"), have many. For example, a router connecting
     * three networks, A, B, and C might have interfaces A1 and A2 on 
     * network A, B1 and B2 on B, and C1 on C. Calling this function
     * on a computer running on this router would return an 
     * {@code Enumeration} with A1, A2, B1, B2, and C1.
     *
     * @return an {@code Enumeration} of all the interfaces on
     *           this machine, or null if the operating system
     *           doesn't report its network interfaces.
     * @exception SocketException If an I/O error occurs.
     */
    public static Enumeration<NetworkInterface> getNetworkInterfaces() throws SocketException {
	final NetworkInterface[] ifs = getNetworkInterfaces0();
        // A null array from the native call stays null here, so every caller must check for it.
        return ifs == null ? null : Collections.enumeration(Arrays.asList(ifs));
    }

    /**
     * Convenience method to search for a network interface that
     * has the specified Internet Protocol (IP) address bound to
     * it.
     * <p>
     * If the specified IP address is bound to multiple network
     * interfaces it is not defined which network interface is
     * returned.
     *
     * @param addr The <code>InetAddress</code> to search with.
     * @return     A <code>NetworkInterface</code>
     *             or <b>null</b> if there is no network interface
     *             having the specified IP address.
     * @exception  SocketException If an I/O error occurs.
     * @see java.net.InetAddress
     */
    public static NetworkInterface getByInetAddress(InetAddress addr)
        throws SocketException {
        Enumeration interfaces = getNetworkInterfaces();
        if (interfaces != null) {
            while (interfaces.hasMoreElements()) {
                NetworkInterface netif = (NetworkInterface) interfaces.nextElement();
                // The first interface in platform order that holds the address wins, even if later
                // interfaces hold it too.
                for (int i = 0; i < netif.addresses.length; i++) {
                    if (addr.equals(netif.addresses[i])) {
		        return netif;
		    }
                }
            }
        }

        return null;
    }

    /**
     * May return null when the operating system does not report interfaces.
     */
    private static native NetworkInterface[] getNetworkInterfaces0();

    /**
     * Returns the first address of this interface.
     */
    InetAddress getAddress() {
	// Throws ArrayIndexOutOfBoundsException if the interface has no addresses. Which address comes
	// first depends on the platform order, and the multicast option and join code use this one.
	return addresses[0];
    }

    /**
     * Returns the index for this interface.
     */
    int getIndex() {
	return index;
    }

    /**
     * Get a network interface given its index.
     * @param index an integer, the index of the interface
     * @return the NetworkInterface obtained from its index, or <tt>null</tt> 
     *         if there is no interface with such an index on the system
     */
    static NetworkInterface getByIndex(int index) {
        // Reads the native list directly, so no security-manager filtering applies. Returns the
        // first interface whose index matches.
        NetworkInterface[] interfaces = getNetworkInterfaces0();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                if (interfaces[i].index == index) {
                    return interfaces[i];
                }
            }
        }
        return null;
    }

};
