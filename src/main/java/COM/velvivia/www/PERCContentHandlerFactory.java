package COM.velvivia.www;

import COM.velvivia.util.VelviViaSystem;

import java.net.ContentHandler;
import java.net.ContentHandlerFactory;
import java.util.StringTokenizer;

public class PERCContentHandlerFactory implements ContentHandlerFactory {
	//load ContentHandlers from say "COM.velvivia.www.content", but search, 
	//  in order of java.content.handler.pkgs
	public ContentHandler createContentHandler(String mimetype){

		// For example "text/html" becomes "text.html" and "application/octet-stream" becomes
		// "application.octet_stream", which match the handler classes in the content subpackages.
		mimetype = mimetype.trim().replace('/','.').replace('-','_');
		String my_name_base = "COM.velvivia.www.content";
		String pkgList = VelviViaSystem.getProperty("java.content.handler.pkgs");
		// Packages are separated by "|", and the built-in package is appended last so that
		// packages named in the property are tried first.
		if (pkgList == null)
			pkgList = my_name_base;
		else 
			pkgList += "|"+my_name_base;
		StringTokenizer pkgs = new StringTokenizer(pkgList,"|");
		String base = null; Class<?> handlerClass = null;
		// A class that cannot be found moves the search on to the next package, and the first
		// class found stops the search.
		while (pkgs.hasMoreElements()) {
			try {
				base = pkgs.nextToken();		
				handlerClass = Class.forName(base+"."+mimetype);
				break;
			} catch (ClassNotFoundException e) {
			} catch (IllegalArgumentException e2) {
			}
		}

		try {
			if (handlerClass!=null) {
				return (ContentHandler)handlerClass.newInstance();
			} else {
				handlerClass = 
					Class.forName(my_name_base+"."+mimetype);
				return (ContentHandler)handlerClass.newInstance();

			}
		} catch (Exception e3) {
		}
		// Reached when no class could be loaded, created or cast to ContentHandler.
		return null;
	}
}
