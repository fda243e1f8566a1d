/*
 * Static registry operations parse an "rmi:"-style name into host, port and object name, get the
 * registry at that host and port, and pass bind, list, lookup, rebind or unbind to it. The host
 * defaults to the local address found when the class loads, and the port to 1099. PseudoURL.parse
 * keeps the last input and result in static fields under the class lock, so repeating a string
 * returns the same object.
 */
package java.rmi;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

public final class Naming {
	private static String defaultHost;

	static {
		try {
			// If the local host cannot be resolved, defaultHost stays null and names without a
			// host pass null to getRegistry.
			defaultHost = InetAddress.getLocalHost().getHostAddress();
		} catch (java.net.UnknownHostException localUnknownHostException) {
		}
	}

	private Naming() {
	}

	public static void bind(String name, Remote obj)
			throws AlreadyBoundException, MalformedURLException, RemoteException {
		PseudoURL u = PseudoURL.parse(name);
		Registry registry = LocateRegistry.getRegistry(u.getHost(), u.getPort());
		registry.bind(u.getName(), obj);
	}

	public static String[] list(String name) throws RemoteException,
			MalformedURLException {
		PseudoURL u = PseudoURL.parse(name);
		String host = u.getHost();
		int port = u.getPort();
		Registry registry = LocateRegistry.getRegistry(host, port);
		String[] list = registry.list();
		if (list != null) {
			StringBuffer buf = new StringBuffer("rmi://");
			buf.append(host).append(":").append(port).append("/");
			String prefix = buf.toString();
			for (int i = 0; i < list.length; i++)
				list[i] = new StringBuffer(prefix).append(list[i]).toString();
		}
		return list;
	}

	public static Remote lookup(String name) throws NotBoundException,
			MalformedURLException, RemoteException {
		PseudoURL u = PseudoURL.parse(name);
		Registry registry = LocateRegistry.getRegistry(u.getHost(), u.getPort());
		return registry.lookup(u.getName());
	}

	public static void rebind(String name, Remote obj) throws RemoteException,
			MalformedURLException {
		PseudoURL u = PseudoURL.parse(name);
		Registry registry = LocateRegistry.getRegistry(u.getHost(), u.getPort());
		registry.rebind(u.getName(), obj);
	}

	public static void unbind(String name) throws RemoteException,
			NotBoundException, MalformedURLException {
		PseudoURL u = PseudoURL.parse(name);
		Registry registry = LocateRegistry.getRegistry(u.getHost(), u.getPort());
		registry.unbind(u.getName());
	}

	private static final class PseudoURL {
		private String host;
		private int port;
		private String name;
		private static String recentInput;
		private static PseudoURL recentOutput;

		private PseudoURL(String host, int port, String name) {
			this.host = host;
			this.port = port;
			this.name = name;
		}

		public static synchronized PseudoURL parse(String url) throws MalformedURLException {
			// A null url throws NullPointerException here.
			if ((url.equals(recentInput)) && (recentOutput != null))
				return recentOutput;

			recentInput = url;
			// Cleared before parsing, so if parsing throws, the next call with the same string
			// parses again instead of returning an old result.
			recentOutput = null;

			String h = Naming.defaultHost;
			int p = 1099;
			String n = null;
			if (url.startsWith("rmi:")) {
				url = url.substring(4);
			}
			int start = url.indexOf('/');
			int protocolEnd = url.indexOf(':');
			if ((protocolEnd >= 0) && (protocolEnd < start)) {
				throw new MalformedURLException("invalid protocol: "
						+ url.substring(0, protocolEnd));
			}

			if (url.indexOf('#') >= 0) {
				throw new MalformedURLException(
						"Invalid character, '#', in URL: " + url);
			}

			// For "//host:2000/svc", the colon is at 6 and the slash at 11, giving host "host",
			// port 2000 and name "svc".
			if (url.startsWith("//")) {
				int p2 = url.indexOf('/', 2);
				int p1 = url.indexOf(':', 2);
				if (p1 >= 0) {
					// The port is read only if at least one character sits between the colon and
					// the next slash; "//host:/svc" keeps 1099.
					if ((p2 < 0) || (p1 < p2 - 1)) {
						try {
							p = Integer
									.parseInt(url.substring(p1 + 1,
											p2 < 0 ? url.length() : p2));
						} catch (NumberFormatException e) {
							throw new MalformedURLException(
									"invalid port number: " + url);
						}
					}
				}

				if (p1 >= 0)
					h = url.substring(2, p1);
				else if (p2 >= 0)
					h = url.substring(2, p2);
				else {
					h = url.substring(2);
				}
				// "///svc" has an empty host, so the default host is used.
				if (h.length() == 0)
					h = Naming.defaultHost;
				// Without a slash after the authority, the name stays null.
				if (p2 >= 0)
					n = url.substring(p2 + 1);
			} else if (url.startsWith("/")) {
				n = url.substring(1);
			} else
				n = url;

			return recentOutput = new PseudoURL(h, p, n);
		}

		public String getHost() {
			return host;
		}

		public int getPort() {
			return port;
		}

		public String getName() {
			return name;
		}
	}
}
