package java.net;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * ResponseCache is a class that stores headers and body from URLConnections in
 * a cache so they can be reused in later requests.
 */
public abstract class ResponseCache {

	public abstract CacheResponse get(URI uri, String rqstMethod, Map<String,List<String>> rqstHeaders)
         throws IOException;
	
	public abstract CacheRequest put(URI uri, URLConnection conn) throws IOException;
	
	/**
	 * Stays null until setDefault is called, so by default no cache is installed.
	 */
	private static ResponseCache defaultResponseCache;

	/**
	* Return the current installed ResponseCache 
	* or null if no cache is installed.
	*/
	public static ResponseCache getDefault() {
		SecurityManager sm = System.getSecurityManager();
		if (sm != null)
			sm.checkPermission(new NetPermission("getResponseCache"));

		return defaultResponseCache;
	}

	/**
	* Install cache ch as the default.
	* cache can be set to null to remove the installed cache.
	*/
	public static void setDefault(ResponseCache ch) {
		SecurityManager sm = System.getSecurityManager();
		if (sm != null)
			sm.checkPermission(new NetPermission("setResponseCache"));

		// Passing null removes the installed cache.
		defaultResponseCache = ch;
	}
}
