/*
 * A value key for connection reuse: two endpoints are equal when their ports match and their hosts
 * are equal.
 */
package COM.velvivia.www.protocols.http;

import java.net.InetAddress;

/**
 * Where an HttpConnection goes: a host address and port. Equal endpoints share the cached
 * kept-alive connections of HttpConnectionCache.
 */
class Endpoint {
	final InetAddress host;
	final int port;

	Endpoint(InetAddress host, int port) {
		this.host = host;
		this.port = port;
	}

	public boolean equals(Object o) {
		if (!(o instanceof Endpoint))
			return false;
		Endpoint e = (Endpoint) o;
		return port == e.port && host.equals(e.host);
	}

	public int hashCode() {
		// Combines both fields, so equal endpoints hash alike, as hash map keys require.
		return host.hashCode() * 31 + port;
	}
}
