/*
 * Maps tftp URLs to TftpImpl connections, using port 69 when a URL names no port.
 */
package COM.velvivia.www.protocols.tftp;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {
	protected URLConnection openConnection(URL url) throws IOException {
		return (new TftpImpl(url));
	}

	protected int getDefaultPort() {
		return 69;
	}
}
