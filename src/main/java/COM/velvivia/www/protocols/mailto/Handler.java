package COM.velvivia.www.protocols.mailto;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
The Handler class is used to implement the "mailto:" handler.
*/
public class Handler extends URLStreamHandler
{
	/**
	@param _url the URL to open
	@return  a instance of MailToURLConnection linked to _url.
	*/
	protected URLConnection openConnection(URL _url) throws IOException
	{
		// A new MailToURLConnection is made per call. The handler keeps no state.
		return new MailToURLConnection(_url);
	}
}
