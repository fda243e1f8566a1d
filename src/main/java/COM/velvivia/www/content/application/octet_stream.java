/*
 * Handles application/octet-stream content by returning the connection's raw input stream, leaving
 * all interpretation to the caller.
 */
package COM.velvivia.www.content.application;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;

public class octet_stream extends ContentHandler {
	public Object getContent(URLConnection urlc) throws IOException {
		return urlc.getInputStream();
	}
}
