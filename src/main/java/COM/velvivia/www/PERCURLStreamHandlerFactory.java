package COM.velvivia.www;

import COM.velvivia.util.VelviViaSystem;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.StringTokenizer;

public class PERCURLStreamHandlerFactory implements URLStreamHandlerFactory {

	public URLStreamHandler createURLStreamHandler(String protocol) {
		String myprotocol=protocol.trim();
		Class<?> somethingelse = null;

		String foo = VelviViaSystem.getProperty("java.protocol.handler.pkgs");
		String myprops = "COM.velvivia.www.protocols";
		if (foo == null)
			foo = myprops;
		else 
			foo += "|"+myprops;

		StringTokenizer pkgs = new StringTokenizer(foo,"|");
		String base = null;
		while (pkgs.hasMoreElements()) {
			try {
				base = pkgs.nextToken();		
				somethingelse = Class.forName(base+"."+myprotocol+".Handler");
				if (somethingelse==null) continue;
				break;
			} catch (ClassNotFoundException e) {
				continue;
			} catch (IllegalArgumentException e2) {
				continue;
			}
		}
		if (somethingelse == null) {
			return null;
		}
		// Errors propagate. Any other failure, such as a class of the wrong type, returns null.
		try {
			return (URLStreamHandler)somethingelse.newInstance();
		} catch (Error e2) {
		    throw e2;
		}
		catch (Throwable e) {
		    return null;
		}
	}
}
