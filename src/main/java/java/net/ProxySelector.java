package java.net;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * ProxySelector is class implemented by the client to indicate if and
 * which proxy needs to be used to open a connection for a certain URI.
 * The whole implementation is based on the ProxySelector system properties
 * described in the specification.
 * 
 * @see java.net.Proxy
 */
public abstract class ProxySelector {
	
    abstract public void connectFailed(URI uri, SocketAddress sa, IOException ioe);
    
    abstract public List<Proxy> select(URI uri);
    
	/**
	 * A default selector is installed when the class loads. After setDefault(null), getDefault
	 * returns null until another selector is set.
	 */
	private static ProxySelector defaultSelector = new DefaultSelector();

	/**
    * Set the default ProxySelector. 
    * null can be passed to unset any previous ProxySelector. 
    */
	public static void setDefault(ProxySelector ps) {
		SecurityManager sm = System.getSecurityManager();
		if (sm != null)
			sm.checkPermission(new NetPermission("setProxySelector"));

		defaultSelector = ps;
	}

	/**
	* Returns the current default ProxySelector. 
	* null means no ProxySelector is being used.
	*/
	public static ProxySelector getDefault() {
		SecurityManager sm = System.getSecurityManager();
		if (sm != null)
			sm.checkPermission(new NetPermission("getProxySelector"));

		return defaultSelector;
	}
	
	/**
	* The default implementation of the ProxySelector class. 
	* Used if not replaced with a user defined one.
	*/
	private static class DefaultSelector extends ProxySelector{
	
		public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
			if(uri == null || sa == null || ioe == null)
				throw new IllegalArgumentException("Arguments can't be null.");
		}
		
		public List<Proxy> select(URI uri) {
			if (uri == null)
				throw new IllegalArgumentException("URI can't be null.");

			String host = uri.getHost();
			String protocol = uri.getScheme();

			if (host == null || protocol == null) {
				throw new IllegalArgumentException("protocol = " + protocol
						+ " host = " + host);
			}

			Proxy proxy;
			if (protocol.equals("http")) {
				String p = System.getProperty("http.proxyHost");
				// An empty http.proxyHost counts as unset, so the generic proxyHost property is
				// tried next.
				if (p == null || p.length() == 0) {
					p = System.getProperty("proxyHost");
				}

				// An empty fallback value also means no proxy.
				if (p != null && p.length() == 0) {
					p = null;
				}

				if (p != null) {
					String strNonProxy = System.getProperty("http.nonProxyHosts");
					if (strNonProxy != null) {
						StringTokenizer st = new StringTokenizer(strNonProxy, "|");
						while (st.hasMoreTokens()) {
							String regExpr = st.nextToken();
							if (regExpr.startsWith("*")) {
								regExpr = regExpr.substring(1);
								int len = regExpr.length();
								if (regExpr.regionMatches(true, 0, host, host.length() - len, len)) {
									p = null;
									break;
								}
							} else if (regExpr.endsWith("*")) {
								// A trailing "*" makes a case-insensitive prefix match on the rest
								// of the pattern.
								int len = regExpr.length() - 1;
								regExpr = regExpr.substring(0, len);
								if (regExpr.regionMatches(true, 0, host, 0, len)) {
									p = null;
									break;
								}
							}
							// Every pattern, stripped of its "*" or not, is also compared whole
							// against the host.
							if (regExpr.equalsIgnoreCase(host)) {
								p = null;
								break;
							}
						}
					}
				}

				if (p != null) {
					Integer integer = Integer.getInteger("http.proxyPort");
					if (integer == null) {
						integer = Integer.getInteger("proxyPort");
					}
					// Integer.getInteger yields null for a missing or non-numeric property, so the
					// port then falls back to 80.
					int port = integer != null ? integer.intValue() : 80;
					// The proxy address stays unresolved, so no name lookup happens here.
					InetSocketAddress address = InetSocketAddress.createUnresolved(p, port);
					proxy = new Proxy(Proxy.Type.HTTP, address);
				} else {
					proxy = Proxy.NO_PROXY;
				}
			} else {
				// Schemes other than "http" always get NO_PROXY.
				proxy = Proxy.NO_PROXY;
			}
			// The returned list always holds exactly one entry.
			List<Proxy> l = new ArrayList<Proxy> ();
			l.add(proxy);
			return l;
		}
	}
}
