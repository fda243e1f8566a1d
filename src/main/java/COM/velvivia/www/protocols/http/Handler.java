package COM.velvivia.www.protocols.http;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Open an http input stream given a URL.
 */
public class Handler extends URLStreamHandler{


	/**
	 * Opens a connection to the given URL.
	 */
	@Override
	protected URLConnection openConnection(URL u) throws IOException{
		// A null proxy lets HttpConnection consult the default ProxySelector.
		return new HttpURLConnectionImpl(u,null);
	}
	@Override
	protected URLConnection openConnection(URL u,Proxy proxy)
			throws IOException{
		return new HttpURLConnectionImpl(u,proxy);
	}
	/**
	 * Default port number for http
	 */
	@Override
	protected int getDefaultPort(){
		// Used when the URL gives no port.
		return 80;
	}
}
