/*
 * Stream with no content, where every read reports end of stream at once.
 */
package COM.velvivia.www.protocols.http;

import java.io.IOException;
import java.io.InputStream;

// an empty inputstream
public final class EmptyInputStream extends InputStream {
	public int read() throws IOException {
		return -1;
	}
}
