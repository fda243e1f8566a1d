/*
 * Implements an HTTP/1.1 client connection on top of HttpConnection objects, keeping the outgoing
 * headers in one HttpHeader and the parsed reply in another. connect() and doConnect only obtain a
 * connection, or a cached response from the default ResponseCache. The request is written and the
 * reply read lazily by full_connect, which the response-header and input accessors trigger.
 * full_connect loops through sending, skipping 1xx replies, choosing a body stream, following
 * redirects and retrying on a stale kept-alive connection. A final failure is kept in
 * exceptionToThrow and rethrown by later calls, and request output is buffered in a
 * MaxByteOutputStream until writeRequest sends it after the headers.
 */
package COM.velvivia.www.protocols.http;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.UnsupportedEncodingException;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 An HTTP URL connection.
*/
	
public class HttpURLConnectionImpl extends HttpURLConnection
{
    /**
     * responseHeader stays null until readResponseHeader parses a status line, so accessors that
     * find it null fall back to returning null.
     */
    HttpHeader        requestHeader, responseHeader;
    CacheResponse	  cache_response;
    CacheRequest	  cache_request;

    /**
     * Set to null after a fatal error, after a non-kept-alive reply or on an error status;
     * disconnect() then closes input instead.
     */
    private HttpConnection  connection;
    /**
     * Once true, full_connect returns at once, so a request is sent at most once per connect
     * unless a redirect or reconnect clears it.
     */
    private boolean         fully_connected;
    private InputStream     input;

    private MaxByteOutputStream  user_output;

	// if we're talking to a proxy does it also want a path name in 
	// the request ?
	
    private URI               proxy_uri;
    /**
     * Once set, every later full_connect and getInputStream fails with it, so a failed connection
     * cannot be retried by calling again.
     */
    private IOException       exceptionToThrow;	// input stream doesnt have it at right time
    private Proxy			  prox;				// proxy server, btw, if any

    /**
     * Because the counter is decremented before its test, a 20th redirect throws, so at most 19
     * are followed.
     */
    private static final int  MAX_REDIRECTS = 20;
    private static final int  MAX_1XX_RESPONSES = 4;
    
    // NB:  integer is internal (major << 16 + minor)
    
    private static final int HTTP_VERSION_1_0 = 0x10000;
    /**
     * Later versions compare higher (2.0 is 0x20000), so a test of >= HTTP_VERSION_1_1 also covers
     * them.
     */
    private static final int HTTP_VERSION_1_1 = 0x10001;
    private static final SimpleDateFormat rfc_1123_date_format =
         new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
   
    
    /**
     * The bytes of "HTTP/" that must begin a status line; ValidateLen is therefore 5.
     */
    private static final byte ValidateStart [];
    private static final int  ValidateLen;

    private static final String AGENT;
    static {
        // The User-Agent value: the java.vendor system property, or a fixed name when that
        // property is unset.
        AGENT = System.getProperty ("java.vendor", "Aonix");
        try {
            ValidateStart = "HTTP/".getBytes ("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new InternalError(e.getMessage());
        }
        ValidateLen = ValidateStart.length;
    }
	
    /**
     * Maps a request URI to the HttpConnection that served it, so doConnect can pair a later
     * cached response with that connection.
     */
    private static HashMap cache_response_cache = new HashMap();
	    
    HttpURLConnectionImpl (URL url, Proxy prox)
    {
        super (url);
	    this.prox = prox;
        // parse2uri appends "/" to an empty path, so the request header's URI always has a path.
        URI   uri = parse2uri (url);
              
        requestHeader = new HttpHeader (uri);
    }

    public synchronized void connect () throws IOException
    {
        doConnect ();
        // doConnect already sets connected; repeating it here covers the early-return path where
        // it was set before.
        connected = true;
    }
    
    public synchronized void disconnect ()
    {
        if (!connected)
            return;

        // With no live connection, as after an error reply or a cached body, only the input stream
        // can be released.
        try {
            if (connection != null)
                 connection.disconnect (this);
            else if (input != null) {
                 input.close ();
                 input = null;
            }
        } catch (IOException i) {
        }
    }

    //
    // Methods that access response headers
    //

    public String getHeaderField (String name)
    {
        // Failures are swallowed here; an error reply (4xx/5xx) still sets responseHeader before
        // it throws, so its headers stay readable.
        try {
            full_connect ();
            
        } catch (IOException e) {
        }
        
        if (responseHeader != null)
             return responseHeader.getValue (name);
        return null;
    }

    public String getHeaderField (int id)
    {
        try { 
            full_connect (); 
            
        } catch (IOException e) {
        }
        
        if (responseHeader != null)
            return responseHeader.getValue (id);
        return null;
    }

    public String getHeaderFieldKey (int id)
    {
        try { 
            full_connect (); 
    
        } catch (IOException e) {
        }
        
        if (responseHeader != null)
            return responseHeader.getKey (id);
        return null;
    }

    public Map getHeaderFields ()
    {
        try {
             full_connect ();
             
        } catch (IOException e) {
        }        
        if (responseHeader != null)
            return responseHeader.getFields ();
        // Without a parsed reply, the superclass's default map is returned.
        return super.getHeaderFields ();
    }

    //
    // Methods to access HTTP stream contents.
    //

    public InputStream getInputStream () throws IOException
    {
        // Checked before the saved failure so a misconfigured call reports the setting rather than
        // an earlier network error.
        if (!doInput)
            throw new ProtocolException
                    ("cannot read from a URLConnection"
                    + " if doInput=false (call setDoInput(true))");
		
		if (exceptionToThrow != null) {
			String str = exceptionToThrow.getMessage();
			IOException ex;
			
			// Rethrow a fresh copy of the saved failure on every call,
			// keeping FileNotFoundException for missing pages.
			
			if (exceptionToThrow instanceof FileNotFoundException)
				ex = new FileNotFoundException(str);
			else
				ex = new IOException(str);
			ex.initCause (exceptionToThrow);
			throw ex;
		}
			
        // Only returns here after a successful full_connect; input may be a cached body, a chunked
        // stream, a length-limited stream or an empty body.
        full_connect ();
        return input;
    }

    public synchronized InputStream getErrorStream ()
    {
        // After an error status input holds the error body; after other failures input was nulled,
        // so null is returned.
        if (exceptionToThrow != null)
             return input;
        return null;
    }

    public synchronized OutputStream getOutputStream () throws IOException
    {
        if (!doOutput) {
            connected = false;
            throw new ProtocolException
                    ("cannot write to a URLConnection"
                    + " if doOutput=false - call setDoOutput(true)");
        }

        // See if we've already hooked up the stream.
    
        if (user_output != null)
            return user_output;
        // Once the request has been written by full_connect, nothing more can be added to it.
        if (fully_connected)
            throw new ProtocolException
                    ("Cannot write output after reading input.");

        // Perhaps upgrade a GET to a POST; otherwise, we fail badly.
    
        if (method.equals("GET"))
            method = "POST";
        else if (!(method.equals("PUT") || method.equals("POST")))
            throw new ProtocolException
                    ("HTTP method " + method + " doesn't support output");

        // Do the connect, and hookup (limited) buffered output.  Treat
        // "no length" as "infinite"; everything is buffered until the
        // request is written.
    
        if (!connected)
            doConnect ();

        if (user_output == null) {
            // fixedContentLength keeps the superclass default of -1 unless a fixed length was
            // requested; that limit makes MaxByteOutputStream reject extra bytes.
            if (fixedContentLength == -1)
                user_output = new MaxByteOutputStream (Integer.MAX_VALUE);
            else
                user_output = new MaxByteOutputStream (fixedContentLength);
        }

        return user_output;
    }

    //
    // Methods that handle request properties.
    //

    public String getRequestProperty (String key)
    {
        // Reads the internal header set, so it also shows defaults such as User-Agent or Host once
        // full_connect has added them.
        return requestHeader.getValue (key);
    }

    public void setRequestProperty (String key, String value)
    {
        synchronized (this) {
            // The superclass call runs first so it can reject a null key or a connected state
            // before requestHeader changes.
            super.setRequestProperty (key, value);
            requestHeader.put (key, value, true);
        }
    }

    public void addRequestProperty (String key, String value)
    {
        synchronized (this) {
            super.addRequestProperty (key, value);
            requestHeader.put (key, value, false); //non-rule breaking ver
        }
    }

    public Map getRequestProperties ()
    {
        // After connecting, the internal headers include added defaults, so they are not exposed.
        if (connected)
            throw new IllegalStateException ("Already connected");
        return requestHeader.getFields ();
    }

    public boolean usingProxy () {
    	if (!connected)
    		return false;
    	// Only a proxy taken from a 305 reply is reported here; the proxy passed to the
    	// constructor is not checked.
    	if (proxy_uri != null)
    		return true;
    	return false;
    }
    
    //
    // Implementation of HttpURLConnection methods.  These
    // all deal with the HTTP protocol primitives.
    //

    private synchronized void doConnect () throws IOException
    {
        if (connected)
             return;
             
		CacheResponse response = null;
		URI		      uri;
		
		// After a 305 reply the proxy's URI becomes the connection target instead of the URL.
		if (proxy_uri != null) 
			uri = proxy_uri;
		else
			uri = parse2uri (url);
			
		if (useCaches) {
			ResponseCache cache = ResponseCache.getDefault();	
			if (cache != null)
				response = cache.get (uri, method, requestHeader.getFields());
		}
		
		// A cache hit skips opening a socket; full_connect will serve the cached body without
		// sending a request.
		if (response != null) {
			cache_response = response;
			connection = (HttpConnection)cache_response_cache.get (uri);
            connected = true;
            return;
		}		

        connection = HttpConnection.getHttpConnection (uri, this, prox);
        connected = true;
    }
	
    private synchronized void full_connect () throws IOException
    {
		// Recorded failures are rethrown as the same object, unlike getInputStream which wraps
		// them in a fresh exception.
		if (exceptionToThrow != null)
			 throw exceptionToThrow;

        if (fully_connected)
             return;

        if (!connected)
             doConnect ();

        requestHeader.addIfNew ("User-Agent", AGENT); 
   		int port = url.getPort();
       
        if (port == -1 || port == 80)	
	       requestHeader.addIfNew ("Host", url.getHost());
        else
	       requestHeader.addIfNew ("Host", url.getHost()+":"+port);
        requestHeader.addIfNew ("Accept",
                                "text/html, image/gif, image/jpeg, *; q=.2, */*; q=.2");

        // ifModifiedSince is in milliseconds; zero means unset, so no conditional header is added.
        if (ifModifiedSince != 0)
            requestHeader.addIfNew
                ("If-Modified-Since",
                 rfc_1123_date_format.format (new Date (ifModifiedSince))
                 );

		if (cache_response != null) {
			input = cache_response.getBody();
			fully_connected = true;
			return;
		}

        // Counts down across loop iterations; the counter is not reset by a reconnect, only by a
        // new full_connect call.
        int maxRedirects = MAX_REDIRECTS;
    connect:
        for (;;) {
            int             response_bvers;
            int             responseCode;
            IOException     failure;

            // Set before sending so that nested calls from getResponseCode and getHeaderFieldInt,
            // which reach full_connect through getInputStream or getHeaderField, return at once
            // instead of re-entering this loop.
            fully_connected = true;
			try {
                OutputStream out = connection.getOutputStream ();

				writeRequest (out);
                input = connection.getInputStream ();
            } catch (IOException t) {
                // On a reused connection this reconnects and the loop resends; on a fresh one it
                // throws and ends the loop.
                freshReconnect (t);
                continue;
            }

            // Discard interim responses
            for (int nInterim = MAX_1XX_RESPONSES; ; ) {
                // The counter starts at four and drops before each read, so four status lines are
                // read at most; if all four are 1xx, the connection is dropped with an error.
                if (--nInterim < 0) {
                    connection.disconnect();
                    connection = null;
                    input = null;
                    failure = new IOException
                            ("Too many 1xx responses (" + MAX_1XX_RESPONSES + ")");
                    throw exceptionToThrow = failure;
                }

                try {
                    response_bvers = readResponseHeader ();
                } catch (IOException t) {
                    freshReconnect (t);
                    // A read failure restarts the whole request, not just the header read, since
                    // the request must be sent again on the new connection.
                    continue connect;
                }
                    
                // -1 from readResponseHeader means no status line, so input already holds the raw
                // reply and no body framing applies.
                if (response_bvers < 0) {			// old 0.9
                    connection.nokeep ();
                    cleanup ();
                    return;
                }

				this.responseCode = -1; 		// necessary to clear saved
				responseMessage = null;			// values of these fields.
												
                // getResponseCode parses the status line via getHeaderField(0); the local variable
                // shadows the field of the same name.
                responseCode = getResponseCode ();
                if (responseCode < 100 || responseCode >= 200)
                    break;
            }

            handleConnectionReuse (response_bvers);

            // Bodies are read unless the method is HEAD or TRACE with a 2xx reply; for example GET
            // 200 and HEAD 404 take this branch, HEAD 200 does not.
            if ((!method.equals("HEAD") && !method.equals("TRACE"))
                        || responseCode < 200 || responseCode >= 300) {
                // 204 and 304 replies carry no body, so they get an empty stream below.
                if (responseCode != 204 && responseCode != 304) {

                    if (isChunkEncoded ())
                        input = connection.getChunkedInputStream
                                (responseHeader);
                    else {
                        
                        // Find the content length, if any.
                        
                        int     contentLength;

                        // getHeaderFieldInt reads through getHeaderField, which finds
                        // fully_connected already true and does not re-enter the loop.
                        contentLength = getHeaderFieldInt ("Content-Length", -1);
                        if (contentLength >= 0)
                            input = connection.getInput (contentLength);
                        else 
                            input = new PushbackInputStream (connection.getInput(), 200);
                    }

                    // input was set above first, so getErrorStream can return the error body after
                    // this throw.
                    if (responseCode >= 400) {
                        connection.nokeep ();
                        connection = null;
						
						// 404 means the page is missing; other errors give a plain IOException
						
                        failure = responseCode == 404 
                        			? new FileNotFoundException (url.toExternalForm())
                            		: new IOException ("Server returned HTTP response code: " + responseCode + 
                            						   " for URL: " + url.toExternalForm());

                        throw exceptionToThrow = failure;
                    }
                    
					// Automagically follow the redirect.

                    if (responseCode >= 300 && responseCode <= 305
                            && getFollowRedirects ()) {
                        // With MAX_REDIRECTS at 20, the 20th redirect reply brings the counter to
                        // 0 and throws.
                        if (--maxRedirects <= 0) {
                            connection.disconnect ();
                            connection = null;
                            connected = false;
                            input = null;
                  

                            failure = new ProtocolException
                                    ("Server redirected too many "
                                    + " times (" + MAX_REDIRECTS + ")");
                            throw exceptionToThrow = failure;
                        }
                        String newLocation;
                        newLocation = responseHeader.getValue ("Location");

                        // Without a Location header the redirect reply itself is returned as the
                        // result, with its body as input.
                        if (newLocation != null) {
							try {
								if (responseCode == HttpURLConnection.HTTP_USE_PROXY)
									proxy_uri = new URI (newLocation);
								else {
									URL u = new URL (this.url, newLocation);
						        	url = u;
						        	proxy_uri = null;
						        	// Host is replaced with the new host name so the next request
						        	// does not carry the old one.
						        	requestHeader.put ("Host",url.getHost(), true);
					        	}

							} catch (URISyntaxException e) {
								connection.nokeep ();
                            	connection = null;

								String msg = "Bad URL sent with server redirect";
                                throw exceptionToThrow = new ProtocolException(msg);
							}

							// The old connection is closed and both flags cleared so doConnect
							// opens a connection to the new target and the next iteration sends
							// the request again.
							connection.disconnect();
                            fully_connected = false;
                            connected = false;
                            doConnect ();
                            continue;
                        }                        
                         
                    }
                    
                    // A reply is offered to the default cache at most once per connection object,
                    // keyed by the current URL, which after redirects is the final one.
                    if (fully_connected && cache_request == null) {
						ResponseCache 	cache = ResponseCache.getDefault();
						if (cache != null) {
							URI				uri = parse2uri (url);
		                    CacheRequest	req = cache.put (uri, this);
							cache_request = req;
							if (req != null)
								req.abort();
							cache_response_cache.put (uri, connection);
						}		
					}
				} else
					input = connection.getInput (0);

            } else {
                connection.nokeep ();

                // Note:  HEAD and TRACE carry no body to read, but we
                // must return something.

                input = connection.getInput (0);
            }
            // Drops the connection reference unless it is kept alive.
            cleanup ();
            return;
        }
    }
    
    private URI parse2uri (URL url)
    {
        try {
            URI   uri;
            String path = url.getPath ();
            if ((path == null || path.length () == 0))
                uri = new URI (url.toString () + "/");
            else
                uri = url.toURI ();
                
            return uri;
        } catch (URISyntaxException e) {
            throw new RuntimeException(e.toString(), e);
        }
    }

    private boolean isChunkEncoded ()
    {
        String tencoding = responseHeader.getValue ("Transfer-Encoding");
        // A substring test, so a value like "gzip, chunked" also selects chunked decoding.
        if (tencoding != null && tencoding.indexOf ("chunked") != -1) 
        	return true;
        return false;
    }

    private void cleanup ()
    {
        // A non-kept-alive connection is forgotten so it is not reused; disconnect() then closes
        // input instead.
        if (!connection.isKeepAlive ())
            connection = null;
    }

    private void freshReconnect (IOException e) throws IOException
    {
        // A brand-new connection that fails is a real error; a reused one may have been closed by
        // the server while idle, so it is worth one reconnect.
        if (connection.isFresh ()) {
            connection.disconnect ();
            connection = null;
            input = null;
            throw exceptionToThrow = e;
        }

        // Clearing fully_connected lets the loop send again; the caller's continue sets it back to
        // true.
        fully_connected = false;
        connected = false;
        connection.reconnect ();
        connected = true;
    }

	/**
	 * HTTP/1.1 connections are kept alive unless the server says "close";
	 * older versions only if the server says "keep-alive".
	 */
    private void handleConnectionReuse (int http_version)
    {
        // The call reaches full_connect, which returns at once because fully_connected is already
        // true during the loop.
        String  connectionField = getHeaderField ("Connection");

        if (http_version >= HTTP_VERSION_1_1) {
            if (connectionField != null
                    && connectionField.toLowerCase(Locale.US).equals ("close"))
                connection.nokeep ();
        } else {
            if (connectionField == null
                    || !connectionField.toLowerCase(Locale.US).equals ("keep-alive"))
                connection.nokeep ();
        }
    }

	/**
	 * read the response header, if the input starts with one, and return the
	 * HTTP version as (major << 16) + minor; -1 if there is no header.
	 */
    private int readResponseHeader () throws IOException
    {
        HttpHeader              header;
        String                  line;
        // The pushback room of ValidateLen + 1 (6) holds the five prefix bytes plus the peeked
        // version digit pushed back below.
        PushbackInputStream     in = new PushbackInputStream (input,
                                               ValidateLen + 1);
        int     count, c1 = -1;
        int     version;

		// First sanity check the "HTTP/" prefix.

		for (count = 0; count < ValidateLen; count++) {
            // Stops at the first byte that differs, so count is the number of "HTTP/" bytes
            // matched and c1 is the last byte read.
            c1 = in.read ();
            if (c1 != ValidateStart [count])
                break;
        }

        // End of stream at once on a reused connection: the server closed it while it was kept,
        // so the caller reconnects and sends again.
        if (count == 0 && c1 == -1 && !connection.isFresh ())
            throw new IOException ("kept-alive connection closed by the server");

        // Fewer than five matches means no status line; version stays -1 so the raw-reply branch
        // is taken below.
        if (count < ValidateLen) {
        	// push back the mismatching character, if any.
        	
			if (c1 != -1)
				in.unread (c1);
            version = -1;
        } else {
        
            // peek at the character following "HTTP/"; it should be
            // the major version digit.

            if ((version = in.read ()) != -1)
                in.unread (version);

        }

		// return those characters back to input stream.

        in.unread (ValidateStart, 0, count);

        // make sure a 1.X response line seems to have numeric values

        if (version >= '0' && version <= '9') {

            try  {
                // The reply header is tied to the current URL, which changes as redirects are
                // followed.
                header = new HttpHeader (getURL().toURI());

			} catch (URISyntaxException e) {
                throw new RuntimeException(e.toString(), e);
            }
            // Header lines are read from the pushback stream, so the restored "HTTP/" bytes become
            // part of the status line.
            header.readHeaders (in);
            responseHeader = header;
                
            // status line, e.g. "HTTP/1.1 200 OK"
   
            line = header.getValue (0);

            int response_bvers;
            try {
                // For "HTTP/1.1 200 OK" the dot is at index 6, the minor is "1" (up to the space)
                // and the major is "1" (from index 5), giving 0x10001.
                int idx     = line.indexOf ('.');
                int minor, major;
                
                minor = Integer.parseInt (line.substring
                        (idx + 1, line.indexOf (' ', idx)));
                major = Integer.parseInt (line.substring (5, idx));
                // Out-of-range parts are clamped to Short.MAX_VALUE so the shifted sum stays
                // positive.
                if (minor < 0 || minor > Short.MAX_VALUE)
                    minor = Short.MAX_VALUE;
                if (major < 0 || major > Short.MAX_VALUE)
                    major = Short.MAX_VALUE;
                response_bvers = (major << 16) + minor;
            } catch (Exception e) {
                // A status line that does not parse is treated as HTTP/1.0, which turns keep-alive
                // off unless the server asks for it.
                response_bvers = HTTP_VERSION_1_0;
            }
            return response_bvers;

        } else {        

            // the response bytes may not be a response header, e.g.:
            //
            //     * An old "simple response".
            //     * A garbled response of some kind

            input = in;
            return -1;
        }
    }

    //
    // Internal methods written for this subclass
    //

    private void writeRequest (OutputStream out)
    		throws IOException
    {
        StringBuffer  buf = new StringBuffer (getRequestMethod ());
        String        temp;

        buf.append (' ');

        // A proxy, from a 305 reply or the connection's own, takes the absolute URL.
        if (proxy_uri != null || connection.proxy_host != null) {
            buf.append (url.getProtocol ()).append ("://").append (url.getHost ());
            if (url.getPort () != -1)
                buf.append (':').append (url.getPort ());
		}
		// getFile includes the query string, so it is sent along with the path.
		temp = url.getFile ();
		if (temp != null && temp.length () > 0)
		    buf.append (temp);
		else 
	        buf.append ('/');
            
        temp = url.getRef ();
        if (temp != null)
            buf.append ('#').append (temp);

        buf.append (" HTTP/1.1");
        requestHeader.setRequest (buf.toString ());

        
        if (proxy_uri == null)
            requestHeader.addIfNew ("Connection", "keep-alive");

        // Added to every request that does not already set it, even those without a body.
        requestHeader.addIfNew ("Content-type",
            "application/x-www-form-urlencoded"
            );

        if (doOutput && user_output != null) {
        
            // Unless chunked, Content-Length is set from the buffered
            // output, even when nothing was written.

            synchronized (user_output) {
                // chunkLength keeps the superclass value, -1 unless chunked streaming was
                // requested, so the buffered size normally becomes Content-Length.
                if (chunkLength > 0) 
                    requestHeader.put ("Transfer-Encoding", "chunked", true);
                else
                    requestHeader.put ("Content-Length",
                            String.valueOf (user_output.size()), true);

                requestHeader.writeHeaders (out);
                out.write (HttpHeader.CRLN);
                if (chunkLength >= 0) {
					// kindly spew forth this buffer in one large clump, chunked.

                    byte[]				outdat = user_output.toByteArray();
                    int					belly, i;
					
					int		outlen = outdat.length;					
					belly = 0;

					// Each full chunk is sized so that its hex length digits, one CRLF and its
					// data add up to chunkLength.
					byte[]				chunksiz = Integer.toHexString (chunkLength).getBytes ("ASCII");
					int					room = chunkLength - 2 - chunksiz.length;
					
					// iterate until the payload room and the length of its hex size agree
					
					for (i = -1; i != room; ) {
						i = room;
						chunksiz = Integer.toHexString (room).getBytes ("ASCII");
						room = chunkLength - 2 - chunksiz.length;
					}
						
					chunksiz = Integer.toHexString (room).getBytes ("ASCII");
									
					// Sends full-size chunks first; e.g. 10000 bytes with room 4091 send two
					// chunks of 4091 and leave 1818 for the last one.
					while (outlen >= room) {
						out.write (chunksiz);	// how much room size is this chunk ?
						out.write (HttpHeader.CRLN);
						out.write (outdat, belly, room);
						out.write (HttpHeader.CRLN);
						outlen-=room;
						belly+=room;
					}
					if (outlen > 0) {	// any remaining bytes
						// The last, shorter chunk gets its own hex size, e.g. 1818 is sent as
						// "71a".
						out.write (Integer.toHexString (outlen).getBytes ("ASCII"));
						out.write (HttpHeader.CRLN);
						out.write (outdat, belly, outlen );
						out.write (HttpHeader.CRLN);							
					}
							
					// A zero-size chunk followed by an empty line ends the chunked body.
					out.write ('0');
					out.write (HttpHeader.CRLN);

					out.write (HttpHeader.CRLN);
										
                } else
                    user_output.writeTo (out);
            }

        } else {
            // With no buffered output only the headers and the blank line ending them are sent.
            requestHeader.writeHeaders (out);
            out.write (HttpHeader.CRLN);
        }
        out.flush ();
    }


}
