/*
 * Subclasses implement get and put over URI-keyed header maps; a single static default instance is
 * read and replaced through getDefault and setDefault, each checked against the security manager
 * when one is installed.
 */
package java.net;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public abstract class CookieHandler 
{
	public abstract Map<String,List<String>> get(URI uri, Map<String,List<String>> requestHeaders) throws IOException;
	public abstract void put(URI uri, Map<String,List<String>> responseHeaders) throws IOException;
	
	private static CookieHandler defaultHandler;
	
	public static CookieHandler getDefault()
	{
		SecurityManager securityManager=System.getSecurityManager();
		if(securityManager!=null)
			securityManager.checkPermission(new NetPermission("getCookieHandler"));
		return defaultHandler;
	}

	public static void setDefault(CookieHandler handler)
	{
		SecurityManager securityManager=System.getSecurityManager();
		if(securityManager!=null)
			securityManager.checkPermission(new NetPermission("setCookieHandler"));
        // Null is accepted and clears the default.
        defaultHandler=handler;
	}
	
	
}
