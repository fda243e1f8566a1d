/*
 * Handles text/html content by returning the connection's raw input stream, leaving parsing of the
 * page to the caller.
 */
package COM.velvivia.www.content.text;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;

public class html extends ContentHandler {
	public Object getContent(URLConnection urlc) throws IOException {
		return urlc.getInputStream();
	}
}
