package COM.velvivia.www;

import COM.velvivia.util.VelviViaSystem;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.StringTokenizer;

public class PERCURLStreamHandlerFactory implements URLStreamHandlerFactory {

	public URLStreamHandler createURLStreamHandler(String protocol) {
		String myprotocol=protocol.trim();
		Class<?> handlerClass = null;

		String pkgList = VelviViaSystem.getProperty("java.protocol.handler.pkgs");
		String myprops = "COM.velvivia.www.protocols";
		if (pkgList == null)
			pkgList = myprops;
		else 
			pkgList += "|"+myprops;

		StringTokenizer pkgs = new StringTokenizer(pkgList,"|");
		String base = null;
		while (pkgs.hasMoreElements()) {
			try {
				base = pkgs.nextToken();		
				handlerClass = Class.forName(base+"."+myprotocol+".Handler");
				if (handlerClass==null) continue;
				break;
			} catch (ClassNotFoundException e) {
				continue;
			} catch (IllegalArgumentException e2) {
				continue;
			}
		}
		if (handlerClass == null) {
			return null;
		}
		// Errors, such as linkage failures, propagate to the caller, while any other failure to
		// create or cast the handler returns null.
		try {
			return (URLStreamHandler)handlerClass.newInstance();
		} catch (Error e2) {
		    throw e2;
		}
		catch (Throwable e) {
		    return null;
		}
	}
}
