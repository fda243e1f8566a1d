/*
 * Adds nothing to URLConnection but a protected constructor that passes the URL on; subclasses
 * provide the connection behaviour.
 */
package COM.velvivia.util;

import java.net.URL;
import java.net.URLConnection;

/**
 * A URLConnection served from this side: it waits for its peer to connect to it (the telnetd
 * protocol's TelnetdImpl accepts a telnet client) instead of connecting out.
 */
public abstract class DaemonURLConnection extends URLConnection {
	protected DaemonURLConnection(URL url) {
		super(url);
	}
}
