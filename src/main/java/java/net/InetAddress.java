package java.net;

import COM.velvivia.pvm.VM;

import java.io.IOException;
import java.io.Serializable;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Security;
import java.util.Arrays;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Class <code>InetAddress</code> represents an IP address.
 *
 * @see     java.net.DatagramPacket
 * @see     java.net.Socket
 * @see     java.net.Socket#getInetAddress()
 * @see     java.net.ServerSocket#getInetAddress()
 * @see     java.net.DatagramSocket#getLocalAddress()
 */
public
class InetAddress implements Serializable {

     /**
      * The length of an IP address in bytes
      */
     static final byte	IP_BYTES = 4;

     /**
      * AF_INET
      */
     static final int   AF_INET = 2;

     /**
      * AF_INET6
      */
     static final int   AF_INET6 = 10;

     /**
      * InetAddress bound to <code>INADDR_ANY</code> address.
      */
     static InetAddress INADDR_ANY;

     /**
      * InetAddress bound to loopback address.
      */
     static InetAddress LOOPBACK;

     /**
      * Used to indicate whether or not IPV6 is supported. Set by
      * <code>initializeNet</code>.
      */
     static boolean ipv6Support;

     /**
      * Used to indicate whether or not IPV6 addresses are preferred. Set by
      * <code>initializeNet</code>.
      */
     static boolean ipv6Addresses;

    /**
     * Host name of the machine, or <code>null</code> if not yet resolved.
     */
    String hostName;

    /**
     * IP address of the machine. 32-bit.
     */
    int	 address;

    /**
     * Address family for the address. The values must be one of
     * <code>AF_INET</code> (<code>2</code>) for IPv4 addresses or
     * <code>AF_INET6</code>(<code>10</code>) for IPv6 addresses
     */
    int family = AF_INET;

    private static final int NUM_SYNONYMS = 16;

    /**
     * IP address of the machine. 32-bit 127.0.0.1 (localhost)
     */
    private static final int LOCALHOST = 0x7f000001;

    private static final String localhost = "localhost";

    private static HostCache hostCache = new HostCache();

    private static HostCache multiHostCache = new HostCache();

    private static final long serialVersionUID = 3286316764910316507L;

    InetAddress() {}

    /**
     * Check if a multicast address is global.
     *
     * @return a <code>boolean</code> indicating if the address has
     * is a multicast address of global scope, false if it is not
     * of global scope or it is not a multicast address
     */
    public boolean isMCGlobal() {
        int result = (address >> 24) & 0xff;
	if ((result >= 225 && result <= 238)     // IANA reserved multicast
	    || (result == 224 &&                 // Not IANA reserved
		(address & 0xFFFFFF) >= 0x100)) {
	    return true;
	} else {
	    return false;
	}
    }

    /**
     * Check if a multicast address is organization local.
     *
     * @return a <code>boolean</code> indicating if the address has
     * is a multicast address of oranization local scope,
     * false if it is not of organization local scope or it is not a
     * multicast address
     */
    public boolean isMCOrgLocal() {
	// The second and third octets must run from 192.0 to 195.255 under 239.
	if ((address & 0xFF000000) == 0xEF000000   // 239.0.0.0
	    && (address & 0xFFFF00) >= 0xC00000     // 239.192.0.0
	    && (address & 0xFFFF00) <= 0xC3FF00) {  // 239.195.255.255
	    return true;
	} else {
	    return false;
	}
    }

    /**
     * Check if a multicast address is site local.
     *
     * @return a <code>boolean</code> indicating if the address has
     * is a multicast address of site local scope,
     * false if it is not  of site local scope or it is not a
     * multicast address
     */
    public boolean isMCSiteLocal() {
	if ((address & 0xFFFF0000) == 0xEFFF0000) { // 239.255.0.0
	    return true;
	} else {
	    return false;
	}
    }

    /**
     * Check if a multicast address is link local.
     * Link-Local applies to multicast addresses in the inclusive range
     * [224.0.0.0, 224.0.0.255].
     * It is the programmatic equivalent to 224.0.0.{0-255}.
     *
     * @return a <code>boolean</code> indicating if the address has
     * is a multicast address of link local scope,
     * false if it is not  of link local scope or it is not a
     * multicast address
     */
    public boolean isMCLinkLocal() {
	if ((address & 0xFFFFFF00) == 0xE0000000
	    && (address & 0xFF) <= 255) {
	    return true;
	} else {
	    return false;
	}
    }

    /**
     * Check if a multicast address is node local. IPv4 addresses have
     * no node-local multicast scope, so this always returns false.
     *
     * @return false
     */
    public boolean isMCNodeLocal()
    {
        return false;
    }

    public boolean isMulticastAddress() {

        // The top four bits 1110 cover 224 to 239. The 0xF0 mask works even though the byte is
        // signed.
        if ((toBytes(address)[0] & 0xF0) == 0xE0) {
            return true;
        } else {
            return false;
        }
    }

    public String getHostName() {
        if (hostName == null) {
            try {
                // The name is resolved once and kept on the instance. Later calls return it
                // without another lookup.
                hostName = getHostFromAddress(this);
                if (hostName != null && !resolvesBackToThis(hostName)) {
                    hostName = null;
                }

		SecurityManager sm = System.getSecurityManager();
		if (sm != null) {
		    try {
			sm.checkConnect(hostName, -1);
			// Security allowed the connection.
			try {
			    sm.checkConnect(hostName, -1);
			} catch (SecurityException se) {
			    hostName = null;
			}
		    } catch (SecurityException se) {
			    // Since the security manager did not allow *any* access
			    // to this host. We *must* remove the hostname to
			    // have any form of security.
			    hostName = null;
		    }
		}
            } catch (UnknownHostException e) {
		    // ignore
            }

            // If lookup fails, create a string out of the address bytes.
            if (hostName == null) {
                // Reached when reverse lookup fails or the security manager withholds the name, so
                // the result is never null.
                hostName = getHostAddress();
            }

            // addHost takes its key from getHostName(). hostName is non-null by now, so that call
            // does not re-enter this lookup. The dotted fallback string can therefore end up as a
            // cache key.
            addHost(this);
        }

        return hostName;
    }

    public byte[] getAddress() {
        return toBytes(address);
    }

    public String getHostAddress() {
        return toString(address);
    }

    public int hashCode() {
        // Returns the raw 32-bit address, so addresses that are equal under equals always hash
        // alike.
        return address;
    }

    public boolean equals(Object obj) {
        if ((obj != null) && (obj instanceof InetAddress)) {
            InetAddress inetAddress = (InetAddress)obj;
	    
            // Only the address bytes are compared, and hostName plays no part, which matches
            // hashCode.
            return Arrays.equals(getAddress(), inetAddress.getAddress());
        } else {
            return false;
        }
    }

    public String toString() {
        return ((hostName == null ? "" : hostName)
	    + "/" + getHostAddress());
    }

    public String getCanonicalHostName() {
        try {
            // Unlike getHostName, this does a fresh reverse lookup on every call and does not
            // store the result.
            String host = getHostFromAddress(this);
            SecurityManager s = System.getSecurityManager();
            if (s != null) {
                s.checkConnect(host, -1);
            }
            return host;
        } catch (Exception e) {
            // Any failure, including a SecurityException from the check, falls back to the dotted
            // address.
            return getHostAddress();
        }
    }

    public boolean isAnyLocalAddress() {
        if (address == 0)
            return true;
        return false;
    }

    public boolean isLinkLocalAddress() {
        //link local address is 169.254/16
        if ((address & 0xFFFF0000) == 0xA9FE0000)
            return true;
        return false;
    }

    public boolean isLoopbackAddress() {
        if ((address & 0xFF000000) == 0x7F000000)
            return true;
        return false;
    }

    public boolean isSiteLocalAddress() {
        // refer to RFC 1918
        // 10/8 prefix
        // 172.16/12 prefix
        // 192.168/16 prefix
        if (((address & 0xFF000000) == 0x0A000000)
            || ((address & 0xFFFF0000) == 0xC0A80000)
            || ((address & 0xFF000000) == 0xAC000000
                && (address & 0xFFFFFF) >= 0x100000
                && (address & 0xFFFFFF) <= 0x1FFFFF)) {
            return true;
        }
        return false;
    }

    public boolean isReachable(int timeout) throws IOException {
        return isReachable(null, 0, timeout);
    }

    public boolean isReachable(NetworkInterface netif, int ttl, int timeout) throws IOException {
        if (ttl < 0) {
            throw new IllegalArgumentException("ttl can't be negative");
        }
        if (timeout < 0) {
            throw new IllegalArgumentException("timeout can't be negative");
        }
        // A zero timeout returns false without trying to connect, whereas Socket.connect would
        // treat 0 as waiting forever.
        if (timeout == 0) {
            return false;
        }
        // Probe the echo port; a refused connection still shows the host is up.
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(this, 7), timeout);
            return true;
        } catch (SocketTimeoutException e) {
            return false;
        } catch (NoRouteToHostException e) {
            return false;
        } catch (ConnectException e) {
            return true;
        } finally {
            // The socket is closed on every path, including IOExceptions that propagate to the
            // caller.
            socket.close();
        }
    }


    // Utilities
    /*
     * Converts IP address from int to a string
     */
    static final String toString(int add) {
        return String.valueOf((add & 0xFF000000) >>> 24) + "." +
                String.valueOf((add & 0x00FF0000) >>> 16) + "." +
                String.valueOf((add & 0x0000FF00) >>> 8 ) + "." +
                String.valueOf((add & 0x000000FF));
    }

    /*
     * Converts IP address from int to array of bytes
     */
    static final byte[] toBytes(int add) {
	// Given an int convert to byte array in network order
	 byte[] bytes = new byte[IP_BYTES];
	 // Bytes are in network order, high byte first: 0x7F000001 gives {127, 0, 0, 1}. Octets above
	 // 127 come out as negative Java bytes.
	 bytes[0] = (byte) ((add & 0xFF000000) >> 24);
	 bytes[1] = (byte) ((add & 0x00FF0000) >> 16);
	 bytes[2] = (byte) ((add & 0x0000FF00) >> 8);
	 bytes[3] = (byte) (add & 0x000000FF);
	 return bytes;
    }

    /*
     * Converts IP address from array of bytes to int
     */
    private static final int toInt(byte[] bytes) {
        // Masking with 0xff undoes the sign of each byte: {-64, -88, 0, 1} gives 0xC0A80001.
        if (bytes != null && bytes.length == IP_BYTES)
            return (
                ((bytes[0] & 0xff) << 24)
                | ((bytes[1] & 0xff) << 16)
                | ((bytes[2] & 0xff) << 8)
                | (bytes[3] & 0xff));
        else
            throw new IllegalArgumentException();
    }

    /*
     * Converts IP address from a dotted string to int
     */
    private static final int toInt(String hostname) {

        int address = 0;
        // There is no range check here, because both callers test isIPForm first. Each octet is
        // masked to 8 bits after parsing.
        StringTokenizer st = new StringTokenizer(hostname.trim(), ".");
        if (st.countTokens() != 4)
            throw new IllegalArgumentException();

        try {
            address = Short.parseShort(st.nextToken()) & 0xFF;
            address <<= 8;
            address |= Short.parseShort(st.nextToken()) & 0xFF;
            address <<= 8;
            address |= Short.parseShort(st.nextToken()) & 0xFF;
            address <<= 8;
            address |= Short.parseShort(st.nextToken()) & 0xFF;

        } catch (NumberFormatException nfe) {
            throw new IllegalArgumentException();
        }
        return address;
    }


    /*
     * Resolves a host name or address literal to an InetAddress
     */
    public static InetAddress getByName(String hostname)
      throws UnknownHostException {

        // A null or empty name resolves as "localhost", whose cache entry is installed at class
        // load and never expires.
        if (hostname == null || hostname.length() == 0)
            hostname = localhost;

      	// remove whitespaces
	    hostname = hostname.trim();

        InetAddress inetAddress = null;

	    // Dotted literals return at once with a null hostName, bypassing the security check and
	    // the cache.
	    if (isIPForm(hostname)) {
	        int address = toInt(hostname);
            return new Inet4Address(null, address);
	    }
        if (Inet6Address.isIPV6Form(hostname)) {
            return Inet6Address.getByAddressString(hostname);
        }

        /**
         * throw appropriate security exception.
         */
        SecurityManager s = System.getSecurityManager();
        if (s != null) s.checkConnect(hostname, -1);

        // Keys are lowercased, so names that differ only in case share one entry. A cached failure
        // is rethrown as a new exception carrying the stored message.
        Object obj = hostCache.get(hostname.toLowerCase());

        if (obj != null) {
           if (obj instanceof InetAddress) {
               // cached success
               return (InetAddress)obj;
           } else {
               // cached failure
               UnknownHostException ex = (UnknownHostException)obj;
               throw new UnknownHostException(ex.getMessage());
           }
        }

        UnknownHostException ex = null;

	    try {
            inetAddress = getAddressFromHost(hostname);
	    } catch (UnknownHostException e) {
            // cache negative result
            ex = e;
            // The failure is cached for the negative TTL, so repeats within that window fail
            // without a native lookup.
            addIllegalHost(hostname, ex);
            throw ex;
        }

        if (inetAddress != null) {
            // The entry is keyed by the result's own host name, which need not be the string that
            // was queried.
            addHost(inetAddress);

            return inetAddress;
        }
	  throw new UnknownHostException();
    }

    public static InetAddress[] getAllByName(String hostname)
        throws UnknownHostException {

        // Only a non-empty name goes through the security check.
        if (hostname == null || hostname.length() == 0) {
            hostname = localhost;
        } else {
            SecurityManager s = System.getSecurityManager();
            if (s != null) s.checkConnect(hostname, -1);
        }

        return internalGetAllByName(hostname);
    }

    public static InetAddress getLocalHost()
        throws UnknownHostException {

	    try {
	        String hostname = getLocalHostName();

            /**
             * throw appropriate security exception.
             */
            SecurityManager s = System.getSecurityManager();

            if (s != null)
                s.checkConnect(hostname, -1);

            // A cached failure is not rethrown as is. The new UnknownHostException is caught below
            // and turned into the localhost fallback.
            Object cached = hostCache.get(hostname.toLowerCase());
            if (cached instanceof InetAddress)
                return (InetAddress)cached;
            if (cached != null)
                // cached failure
                throw new UnknownHostException();

            InetAddress inetAddress;
            if ((inetAddress = getAddressFromHost(hostname)) != null) {
                addHost(inetAddress);
                return inetAddress;
            }

            throw new UnknownHostException();

        } catch (SecurityException e) {
                // When the local name may not be disclosed, the loopback address is returned
                // instead.
                return LOOPBACK;
        } catch (UnknownHostException e) {
                // A failed lookup of the local name falls back to "localhost", which is answered
                // from its permanent cache entry.
                return getByName(localhost);
        }
    }

    public static InetAddress getByAddress(String host, byte[] addr)
        throws UnknownHostException {

        // 4 bytes give an Inet4Address and 16 give an Inet6Address. Any other length, or null, is
        // reported as UnknownHostException.
        if (addr == null || (addr.length != 4 && addr.length != 16)) {
            throw new UnknownHostException("addr is of illegal length");
        }

        if (addr.length == 16) {
            return new Inet6Address(host, addr, null, -1);
        } else {
            return new Inet4Address(host, toInt(addr));
        }
    }

    public static InetAddress getByAddress(byte[] addr)
        throws UnknownHostException {

        return getByAddress(null, addr);
    }


     /**
      * Do only once. Tells the native layer whether the
      * java.net.preferIPv4Stack property is set, and prefers IPv6
      * addresses only if IPv6 is supported and
      * java.net.preferIPv6Addresses is set.
      */
    static synchronized void initializeNet() {

	// The flag is checked under the class lock, so the native setup runs once however many times
	// this is called.
	if (netInitialized)
	    return;

        // Passes true when java.net.preferIPv4Stack is "true" in any letter case. The result
        // becomes ipv6Support.
        ipv6Support = initializeNet0("true".equals(System.getProperty("java.net.preferIPv4Stack", "false").toLowerCase()));

	netInitialized = true;
        if (ipv6Support) {
	    if ("true".equals(System.getProperty("java.net.preferIPv6Addresses", "false").toLowerCase()))
		ipv6Addresses = true;
        }
    }

    private static boolean netInitialized = false;

    static {
        // Must run first: ipv6Addresses decides whether the wildcard and loopback addresses below
        // are IPv6 or IPv4.
        initializeNet();
        if (ipv6Addresses) {
            INADDR_ANY = new Inet6Address("::", Inet6Address.INADDR6_ANY, null, -1);
            LOOPBACK = new Inet6Address(localhost, Inet6Address.LOOPBACK6, null, -1);
        } else {
            INADDR_ANY = new Inet4Address("0.0.0.0", 0);
            LOOPBACK = new Inet4Address(localhost, LOCALHOST);
        }
        // the loopback entry never expires
        hostCache.put(localhost, LOOPBACK, -1L);
    }

    static InetAddress[] internalGetAllByName(String hostname)
        throws UnknownHostException {

	if (hostname == null || hostname == "") {
	    throw new UnknownHostException();
	}

	if (isIPForm(hostname)) {
	    InetAddress[] ia = new InetAddress[1];
            ia[0] = new Inet4Address(null, toInt(hostname));
            return ia;
	}

	if (Inet6Address.isIPV6Form(hostname)) {
            InetAddress[] ia = new InetAddress[1];
            ia[0] = Inet6Address.getByAddressString(hostname);
	    return ia;
	}

        // Address lists are kept in a cache of their own, keyed by the lowercased name.
        Object obj = multiHostCache.get(hostname.toLowerCase());

        if (obj != null) {
           if (obj instanceof UnknownHostException) {
               // cached failure
               UnknownHostException ex = (UnknownHostException)obj;
               throw new UnknownHostException(ex.getMessage());
           } else {
               // Callers get a copy, so changes to the returned array never reach the cache.
               return ((InetAddress[])obj).clone();
           }
        }

	// The native call fills this buffer, so at most 16 addresses are kept for one name.
	InetAddress[] lookAlikeAddrs = new InetAddress[NUM_SYNONYMS];

	UnknownHostException ex = null;
	int nLookAlikes = 0;

	try {
	    nLookAlikes = getAddressesFromHost(hostname, lookAlikeAddrs);
	} catch (UnknownHostException e) {
            ex = e;
            // cache negative response
            multiHostCache.put(hostname.toLowerCase(), ex);
            throw ex;
        }

	// A lookup that yields no addresses is cached and reported as a failure, the same as one that
	// throws.
	if (nLookAlikes == 0) {
            ex = new UnknownHostException();
            multiHostCache.put(hostname.toLowerCase(), ex);
            throw ex;
        }

	// Make the addresses unique, by turning the duplicate addresses to null's
	// holding only the unique addresses. We must start from the end, and
	// work our way up so we can correctly skip over all the null's.
	//
	for (int i=nLookAlikes-1; i >= 0; i--) {
	  // Entry i is compared only with earlier entries. None of those has been nulled yet, because
	  // nulling happens only at index i, so equals never sees a null. For [A, B, A, C, B], indexes
	  // 4 and 2 are nulled and the count drops from 5 to 3.
	  for (int j=0; j < i; j++) {
	    if (lookAlikeAddrs[j].equals(lookAlikeAddrs[i])) {
	      lookAlikeAddrs[i] = null;
	      nLookAlikes--;
	      break;
	    }
	  }
	}
	int j=0;
	int i=0;
	InetAddress[] uniqueLookAlikeAddrs = new InetAddress[nLookAlikes];
	// Exactly nLookAlikes non-null entries remain, so the loop stops once they are all copied. The
	// example above yields [A, B, C], with first occurrences kept in their original order.
	while (j < nLookAlikes) {
	  if (lookAlikeAddrs[i] != null)
	    uniqueLookAlikeAddrs[j++] = lookAlikeAddrs[i];
	  i++;
	}

        // cache result as an InetAddress[]
        multiHostCache.put(hostname.toLowerCase(), uniqueLookAlikeAddrs);

	// Return a clone so the cached array cannot be modified
	return uniqueLookAlikeAddrs.clone();
    }

    /*
     * check if string is IP
     */
    protected static final boolean isIPForm(String host) {
        // Accepts only four dot-separated tokens. A token that does not parse as a short, or lies
        // outside 0 to 255, means the string is not a literal.
        StringTokenizer st = new StringTokenizer(host.trim(), ".");
        if (st.countTokens() != 4)
            return false;

        try {
            short shortAddr = Short.parseShort(st.nextToken());
            if (shortAddr < 0 || shortAddr > 255)
                return false;
            shortAddr = Short.parseShort(st.nextToken());
            if (shortAddr < 0 || shortAddr > 255)
                return false;
            shortAddr = Short.parseShort(st.nextToken());
            if (shortAddr < 0 || shortAddr > 255)
                return false;
            shortAddr = Short.parseShort(st.nextToken());
            if (shortAddr < 0 || shortAddr > 255)
                return false;
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }
    native private static boolean	initializeNet0(boolean disableIPv6);

    native private static String	getHostFromAddress(InetAddress addr)
	throws UnknownHostException;


    native private static InetAddress	getAddressFromHost(String hostname)
	throws UnknownHostException;


    native private static int		getAddressesFromHost(String hostname,
							     InetAddress result[])
	throws UnknownHostException;

    native private static String	getLocalHostName();

    /**
     * A deserialized instance is replaced by an Inet4Address with the same name and address.
     */
    private Object readResolve() {
	return new Inet4Address(hostName, address);
    }

    private static final void addHost(InetAddress inetAddress) {
        hostCache.put(inetAddress.getHostName().toLowerCase(), inetAddress);
    }

    private boolean resolvesBackToThis(String name) {
        InetAddress[] found = new InetAddress[NUM_SYNONYMS];
        try {
            int n = getAddressesFromHost(name, found);
            for (int i = 0; i < n; i++) {
                if (equals(found[i])) {
                    return true;
                }
            }
        } catch (UnknownHostException e) {
            // not resolvable
        }
        return false;
    }

    private static final void addIllegalHost(String hostname, UnknownHostException ex) {
        hostCache.put(hostname.toLowerCase(), ex);
    }


    /**
     * HostCache is used to minimize the number of name/address resolutions,
     * supporting both positive caching (after a successful lookup the name/ipAddr
     * pair is cached) and negative caching (after a failed lookup we remember
     * that the host is unknown).
     *
     * Positive caching is governed by the property networkaddress.cache.ttl.
     * The default behavior is to cache results forever.
     *
     * Negative caching is governed by the property
     * networkaddress.cache.negative.ttl. The default
     * behavior is to cache failed results for 10 seconds.
     *
     * A cached entry has an expire time, and never expires if the expiry is
     * negative. Expired entries are removed when they are looked up.
     */
    private static class HostCache {

        HostCache() {}

        /**
         * A wrapper for storing the expired time and the value in the cache.
         */
        private static class Value {
            public long expirationTime;
            public Object value;

            public Value(long exp, Object value) {
                this.expirationTime = exp;
                this.value = value;
            }
        }

        /**
         * The internal HashMap that backs the cache.
         */
        private HashMap map = new HashMap();


        /**
         * Add an entry in the cache.
         */
        public synchronized Object put(String key, Object value) {
            return put(key, value, expirationTime(value));
        }

        /**
         * Add an entry in the cache.
         */
        public synchronized Object put(String key, Object value, long ttl) {
            // The third argument is an expiry time, not a duration. 0 stores nothing and drops any
            // existing entry for the key; -1 keeps the entry until it is replaced.
            if (ttl == 0) {
                return map.remove(key.toLowerCase());
            } else {
                return map.put(key.toLowerCase(), new Value(ttl, value));
            }
        }

        /**
         * Fetch an entry from the cache.
         */
        public synchronized Object get(String key) {
            Value val = (Value)map.get(key.toLowerCase());

            // An entry whose deadline is at or before the current uptime is removed on this lookup
            // and reported as absent. Negative deadlines never expire.
            if (val == null) {
                return null;
            } else if (val.expirationTime >= 0 &&
                       val.expirationTime <= VM.upTimeMillis()) {
                // entry has expired.
                map.remove(key.toLowerCase());
                return null;
            }
            return val.value;
        }

        /**
         * remove all entries from the cache except the localhost entry.
         */
        public synchronized void clear() {
            // The localhost entry survives a clear with its original expiry.
            Object localHost = map.get(localhost);
            map.clear();
            map.put(localhost, localHost);
        }

        /**
         * determine, based on concrete type of value, which property to expire
         * by, and return the appropriate value.
         */
        private static long expirationTime(Object v) {

            // Cached exceptions use the negative TTL property, and every other value uses the
            // positive one.
            GetTTL p = (v instanceof Throwable)
                ?   GetTTL.NEGATIVE
                :   GetTTL.POSITIVE;

            // This default applies when the property is unset or not an integer: -1 (forever) for
            // successes, 10 seconds for failures.
            int i = p.defaultTTL;

            // Reads the property with this class's privileges, so callers need no permission to
            // read security properties.
            String s = (String) AccessController.doPrivileged(p);

            if (s != null) {
                try {
                    i = Integer.parseInt(s);
                } catch (NumberFormatException ignore) { }
            }

            // The property is in seconds. -1 means keep forever and 0 means do not cache. Any
            // other value becomes an absolute deadline on the VM uptime clock: 30 read at uptime
            // 5000 ms gives 35000.
            switch (i) {
            case -1:
            case 0:
                return i;
            default:
                return VM.upTimeMillis() + i * 1000;
            }
        }
    }

    private static class GetTTL implements PrivilegedAction {
        public static final GetTTL
            POSITIVE = new GetTTL("networkaddress.cache.ttl", -1),
            NEGATIVE = new GetTTL("networkaddress.cache.negative.ttl", 10);

        private final String property;
        private final int defaultTTL;

        private GetTTL(String property, int defaultTTL) {
            this.property = property;
            this.defaultTTL = defaultTTL;
        }

        public Object run() {
            // Returns null when the property is not set, which leaves the default in force.
            return Security.getProperty(property);
        }
    }
}
