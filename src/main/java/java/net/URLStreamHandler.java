/*
 * Base for protocol handlers: subclasses supply connections, while this code parses URL specs,
 * writes the parsed fields back into a URL, and renders and compares URLs. parseURL splits the
 * spec at '?', reads an authority after a leading "//" into user info, host and port, and resolves
 * a relative path against the URL's current file through removeRelativeDirectories. It then stores
 * the result through setURL. Both setURL forms accept only a URL whose URLStream field is this
 * handler, and then call u.set.
 */
package java.net;

import java.io.IOException;
import java.util.StringTokenizer;

public abstract class URLStreamHandler {
	protected abstract URLConnection openConnection(URL paramURL)
			throws IOException;

	protected URLConnection openConnection(URL u, Proxy proxy)
			throws IOException {
		// Throws unless a subclass overrides it.
		throw new UnsupportedOperationException("Method not implemented.");
	}

	protected void parseURL(URL u, String spec, int start, int limit) {
		String h = null;

		h = spec.substring(start, limit);

		String file = null;
		String ref = null;

		// Text after the first '?' is passed to setURL as the query; the part before it is parsed
		// as authority and path.
		int queryIndex = h.indexOf("?");
		if (queryIndex >= 0) {
			ref = h.substring(queryIndex + 1);
			h = h.substring(0, queryIndex);
		}

		// Start from the URL's current values, so a spec without "//" keeps the base authority,
		// host and port.
		String authorityToSet = u.getAuthority();
		String hostToSet = u.getHost();
		int portToSet = u.getPort();
		String userInfoToSet = null;

		if (h.startsWith("//")) {
			// For "//user@host:8080/a/b" this gives file "/a/b", authority "user@host:8080",
			// userInfo "user", host "host" and port 8080.
			hostToSet = h.substring(2);
			portToSet = -1;
			int fileIndex = hostToSet.indexOf("/");
			if (fileIndex >= 0) {
				file = hostToSet.substring(fileIndex);
				hostToSet = hostToSet.substring(0, fileIndex);
			} else {
				file = "";
			}

			authorityToSet = hostToSet;

			String userInfoHost = hostToSet;
			int atIndex = userInfoHost.indexOf("@");
			if (atIndex >= 0) {
				userInfoToSet = userInfoHost.substring(0, atIndex);
				userInfoHost = userInfoHost.substring(atIndex + 1);
			}

			hostToSet = userInfoHost;
			// For a bracketed host such as "[::1]:80", the search starts at ']' so colons inside
			// the brackets are not read as the port separator.
			int colonIndex = hostToSet.indexOf(":", hostToSet.startsWith("[")
					? Math.max(hostToSet.indexOf("]"), 0) : 0);
			if (colonIndex >= 0) {
				// A trailing colon with nothing after it leaves the port at -1; non-numeric text
				// makes parseInt throw NumberFormatException.
				if (colonIndex + 1 < hostToSet.length())
					portToSet = Integer.parseInt(hostToSet
							.substring(colonIndex + 1));

				hostToSet = hostToSet.substring(0, colonIndex);
			}

		} else {
			file = h;
			userInfoToSet = u.getUserInfo();
		}

		if (hostToSet == null)
			hostToSet = "";

		String urlFile = u.getFile();
		if (urlFile != null) {
			// An empty path keeps the base file; a path starting with '/' is used as is.
			if (file.length() == 0) {
				file = urlFile;
			} else {
				if (file.charAt(0) == '/')
					;
				else if (urlFile.startsWith("/")) {
					// With base "/a/b/c.html" and file "../d", the result is "/a/d".
					file = removeRelativeDirectories(urlFile, file, true);
				} else if (start == 0) {
					// Used only when parsing starts at index 0; in this mode a ".." with nothing
					// before it to remove is kept.
					file = removeRelativeDirectories(urlFile, file, false);
				}
			}

		}

		// When a host is present, a relative path gets a leading '/'.
		if ((file != null) && (file.length() > 0) && (!file.startsWith("/"))
				&& (hostToSet != null) && (hostToSet.length() > 0)) {
			file = "/" + file;
		}

		// Catches a negative port from the spec, such as "-5".
		if (portToSet < -1) {
			throw new IllegalArgumentException("Invalid port number :"
					+ portToSet);
		}

		// The fragment argument is the URL's existing ref.
		setURL(u, u.getProtocol(), hostToSet, portToSet, authorityToSet,
				userInfoToSet, file, ref, u.getRef());
	}

	@Deprecated
	protected void setURL(URL u, String protocol, String host, int port,
			String file, String ref) {
		// Any other URL is rejected, so a handler can only change URLs it owns.
		if (u.URLStream != this)
			throw new SecurityException(
					"handler for url different from this handler");

		if (port < -1)
			throw new IllegalArgumentException("Invalid port number :" + port);

		u.set(protocol, host, port, file, ref);
	}

	protected void setURL(URL u, String protocol, String host, int port,
			String authority, String userInfo, String file, String query,
			String ref) {
		if (u.URLStream != this)
			throw new SecurityException(
					"handler for url different from this handler");

		if (port < -1)
			throw new IllegalArgumentException("Invalid port number :" + port);

		u.set(protocol, host, port, authority, userInfo, file, query, ref);
	}

	public String toExternalForm(URL u) {
		String external = "";
		if (!u.getProtocol().equals(""))
			external = external + u.getProtocol() + ":";
		if ((u.getAuthority() != null) && (!u.getAuthority().equals("")))
			external = external + "//" + u.getAuthority();
		if (u.getFile() != null)
			external = external + u.getFile();
		if (u.getRef() != null)
			external = external + "#" + u.getRef();
		return external;
	}

	protected boolean equals(URL u1, URL u2) {
		if ((u1 == null) || (u2 == null))
			throw new NullPointerException();

		return u1.equals(u2);
	}

	protected int getDefaultPort() {
		return -1;
	}

	/**
	 * Returns null for a null or empty host, or when the name cannot be resolved.
	 */
	protected InetAddress getHostAddress(URL u) {
		String host = u.getHost();
		InetAddress address = null;

		if ((host == null) || (host.equals("")))
			return null;
		try {
			address = InetAddress.getByName(host);
		} catch (UnknownHostException localUnknownHostException) {
			return null;
		}
		return address;
	}

	protected int hashCode(URL u) {
		return u.hashCode();
	}

	protected boolean hostsEqual(URL u1, URL u2) {
		if ((u1 == null) || (u2 == null))
			throw new NullPointerException();

		// Two null hosts count as equal.
		if (u1.getHost() != null)
			return u1.getHost().equals(u2.getHost());
		return u2.getHost() == null;
	}

	protected boolean sameFile(URL u1, URL u2) {
		if ((u1 == null) || (u2 == null))
			throw new NullPointerException();

		return u1.sameFile(u2);
	}

	/**
	 * Drops any query from base, keeps base up to its last '/', and appends relativePath. The
	 * tokenizer returns each '/' as a token; "." is dropped together with the slash after it, and
	 * ".." deletes the previous segment and its slash, then skips the following slash.
	 */
	private static String removeRelativeDirectories(String base,
			String relativePath, boolean relativeToRoot) {
		int index = base.indexOf("?");
		if (index >= 0) {
			base = base.substring(0, index);
		}
		String parentFile = base.substring(0, base.lastIndexOf("/") + 1);
		String totalFile = parentFile + relativePath;
		StringBuffer nonRelativePath = new StringBuffer(totalFile.length());
		StringTokenizer st = new StringTokenizer(totalFile, "/", true);

		boolean prevTokenSlash = false;
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			if (token.equals("..")) {
				boolean stopAtRoot = false;
				int nepLength = nonRelativePath.length();
				// When not relative to root, check whether the text so far plus ".." is a prefix
				// of the parent; for "a/../../c" the second ".." has nothing to remove and is
				// kept, giving "../c".
				if (!relativeToRoot) {
					nonRelativePath.append("..");
					stopAtRoot = parentFile.startsWith(nonRelativePath
							.toString());
					nonRelativePath.setLength(nepLength);
				}
				if ((nepLength > 0) && (!stopAtRoot)
						&& ((!prevTokenSlash) || (st.hasMoreTokens()))) {
					nepLength--;
					nonRelativePath.deleteCharAt(nepLength);
					while ((--nepLength >= 0)
							&& (nonRelativePath.charAt(nepLength) != '/')) {
						nonRelativePath.deleteCharAt(nepLength);
					}
					if (st.hasMoreTokens())
						st.nextToken();
					continue;
				}
				if ((nepLength > 0) && stopAtRoot)
					prevTokenSlash = true;
			}
			if (token.equals(".")) {
				if (st.hasMoreTokens())
					st.nextToken();
				continue;
			}
			nonRelativePath.append(token);
		}

		return nonRelativePath.toString();
	}
}
