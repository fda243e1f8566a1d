package COM.velvivia.www;

import COM.velvivia.util.VelviViaSystem;

import java.net.ContentHandler;
import java.net.ContentHandlerFactory;
import java.util.StringTokenizer;

public class PERCContentHandlerFactory implements ContentHandlerFactory {
	//load ContentHandlers from say "COM.velvivia.www.content", but search, 
	//  in order of java.content.handler.pkgs
	public ContentHandler createContentHandler(String mimetype){

		// Maps a MIME type to a class name, so "application/octet-stream" becomes
		// "application.octet_stream", since class names cannot hold '/' or '-'.
		mimetype = mimetype.trim().replace('/','.').replace('-','_');
		String my_name_base = "COM.velvivia.www.content";
		String foo = VelviViaSystem.getProperty("java.content.handler.pkgs");
		// Packages from the property are searched first, and the built-in package is always
		// appended last.
		if (foo == null)
			foo = my_name_base;
		else 
			foo += "|"+my_name_base;
		StringTokenizer pkgs = new StringTokenizer(foo,"|");
		String base = null; Class<?> somethingelse = null;
		while (pkgs.hasMoreElements()) {
			try {
				base = pkgs.nextToken();		
				somethingelse = Class.forName(base+"."+mimetype);
				break;
			} catch (ClassNotFoundException e) {
			} catch (IllegalArgumentException e2) {
			}
		}

		// Any failure to load, instantiate or cast a handler yields null.
		try {
			if (somethingelse!=null) {
				return (ContentHandler)somethingelse.newInstance();
			} else {
				somethingelse = 
					Class.forName(my_name_base+"."+mimetype);
				return (ContentHandler)somethingelse.newInstance();

			}
		} catch (Exception e3) {
		}
		return null;
	}
}
