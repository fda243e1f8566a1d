/*
 * Handles message/http content by returning the connection's raw input stream, unparsed, to the
 * caller.
 */
package COM.velvivia.www.content.message;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;

public class http extends ContentHandler {
	public Object getContent(URLConnection urlc) throws IOException {
		return urlc.getInputStream();
	}
}
