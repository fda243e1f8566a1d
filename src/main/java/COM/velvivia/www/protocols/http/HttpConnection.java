package COM.velvivia.www.protocols.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.util.List;

/**
 * Baby Network Connection
 * Open a network connection and attaches a stream to it to send and receive
 * data.
 */
public class HttpConnection{
	/**
	 * One socket to an endpoint. With keep-alive it is parked in HttpConnectionCache on close and
	 * handed out again by getHttpConnection.
	 */
	Endpoint ep;
	String proxy_host;
	int proxy_port;
	/**
	 * Shared by all connections because it holds no state.
	 */
	static InputStream EMPTY_INPUT_STREAM=new EmptyInputStream();
	private HttpConnectionCache cache;
	private boolean fresh;
	private Socket socket;
	private InputStream socketin;
	private OutputStream socketout;
	private boolean keepalive;
	private HttpURLConnectionImpl owner;
	private static final int HTTP_DEFAULT_PORT=80;
	/**
	 * owner is required: the connect and read timeouts come from it.
	 */
	private HttpConnection(Endpoint ep,HttpURLConnectionImpl owner)
			throws IOException{
		this.ep=ep;
		this.owner=owner;
		if(owner==null){
			throw new Error("owner should not be null");
		}
		reconnect();
	}
	/**
	 * Always replaces the socket. owner must be set, since its timeouts are read here. keepalive
	 * is switched on only when no proxy host is recorded.
	 */
	void reconnect() throws IOException{
		if(socket!=null){
			try{
				socket.close();
			}catch(IOException e){
			}
			socket=null;
		}
		if(proxy_host==null){
			keepalive=true;
		}
		fresh=true;
		socket=new Socket();
		InetSocketAddress isa=new InetSocketAddress(ep.host,ep.port);
		// XXX: how do you set the Traffic Class and Send/Receive Buffer sizes?
		socket.connect(isa,owner.getConnectTimeout());
		socket.setSoTimeout(owner.getReadTimeout());
		socketin=new BufferedInputStream(socket.getInputStream());
		socketout=new BufferedOutputStream(socket.getOutputStream());
	}
	/**
	 * Returns an input stream on the connection.
	 */
	InputStream getInputStream(){
		return socketin;
	}
	/**
	 * Returns an output stream on the connection.
	 */
	OutputStream getOutputStream(){
		return socketout;
	}
	/**
	 * Disallows keep-alives for this connection.
	 */
	void nokeep(){
		keepalive=false;
	}
	/**
	 * Returns true if persistant connections are supported.
	 */
	boolean isKeepAlive(){
		return keepalive;
	}
	/**
	 * Returns an input stream for the content section of the response.
	 * This method MUST NOT be called more than once on the same connection.
	 * Keep-alive is turned off for this connection.
	 */
	InputStream getInput(){
		// The body length is unknown and ends only when the socket closes, so this connection can
		// never be recycled.
		keepalive=false;
		return socketin;
	}
	/**
	 * Returns an input stream for the content section of the response.
	 * This method MUST NOT be called more than once on the same connection.
	 * The length indicates how many bytes to read.
	 */
	InputStream getInput(int length) throws IOException{
		/* an attempt to read a response with a length of zero
		 * should expect to read an immediate EOF. 
		 * 
		 *  This connection is closed right away.
		 */
		if(length<=0){
			// No bytes are expected, so the connection is closed or recycled at once.
			close();
			return EMPTY_INPUT_STREAM;
		}
		// Keep-alive needs a stream that knows the connection so it can be released at the end;
		// otherwise a plain length limit is enough.
		return keepalive
				? new KeepAliveInputStream(this,length)
				: new LimitedInputStream(socketin,length);
	}
	/**
	 * Returns an input stream for the content section of the response (chunked
	 * form).
	 * This method MUST NOT be called more than once on the same connection.
	 * Use this method only when reading a chunked-encoded response.
	 */
	InputStream getChunkedInputStream(HttpHeader h) throws IOException{
		return new ChunkedInputStream(this,h);
	}
	/**
	 * Closes a non-persistent connection, or makes a persistent one ready
	 * for recycling. This MUST NOT be called more than once for the same
	 * connection.
	 */
	synchronized void close(){
		if(!keepalive){
			disconnect();
			return;
		}
		// It's possible we're a half-open connection. If that happens,
		// do not recycle this connection.
		if(socket==null)
			return;
		// A null owner marks the connection as cached; disconnect(owner) depends on this.
		fresh=false;
		owner=null;
		// The first close registers with the cache, and later closes reuse that entry.
		if(cache==null)
			cache=HttpConnectionCache.put(this);
		else
			cache.put();
	}
	/**
	 * Closes the connection if it is still owned by the owner, or if it
	 * is unowned and could be taken back out of the cache.
	 */
	synchronized void disconnect(HttpURLConnectionImpl owner){
		if(socket==null)
			return;
		// An owned connection closes only for its own owner. A cached one is closed only if it can
		// still be taken out of the cache, so it is never handed out after being closed.
		if(this.owner==owner)
			disconnect();
		else if(this.owner==null){
			if(cache.remove())
				disconnect();
		}
	}
	/**
	 * Close the connection.
	 */
	synchronized void disconnect(){
		// Safe to repeat: a null socket means it is already closed.
		if(socket==null)
			return;
		try{
			socket.close();
		}catch(IOException e){
		}
		socket=null;
		if(socketin!=null){
			try{
				socketin.close();
			}catch(IOException e){
			}
			socketin=null;
		}
		if(socketout!=null){
			try{
				socketout.close();
			}catch(IOException e){
			}
			socketout=null;
		}
	}
	boolean connected(){
		return (socket!=null);
	}
	/**
	 * Is this connection fresh (not in the http connection cache)
	 */
	boolean isFresh(){
		return fresh;
	}
	/**
	 * HttpConnection factory
	 * This factory manages the httpConnectionCache.
	 */
	static HttpConnection getHttpConnection(URI uri,
			HttpURLConnectionImpl owner,Proxy ef_proxy) throws IOException{
		// create the list of proxy objects to try
		Proxy[] proxies;
		// An explicit proxy overrides the selector. With neither, the proxy list is empty and the
		// code falls through to a direct connection.
		ProxySelector myproxysel=ProxySelector.getDefault();
		if(ef_proxy==null){
			if(myproxysel==null){
				proxies=new Proxy[0];
			}else{
				List l=myproxysel.select(uri);
				proxies=new Proxy[l.size()];
				l.toArray(proxies);
			}
		}else{
			proxies=new Proxy[]{ef_proxy};
		}
		for(Proxy proxy:proxies){
			boolean useproxy=false;
			int port;
			String host;
			InetSocketAddress ia;
			// Non-HTTP proxy types connect straight to the URI host, with port 80 when the URI has
			// none.
			if(proxy.type()!=Proxy.Type.HTTP){
				port=uri.getPort();
				if(port==-1)
					port=HTTP_DEFAULT_PORT;
				host=uri.getHost();
				ia=new InetSocketAddress(host,port);
			}else{
				useproxy=true;
				ia=(InetSocketAddress)proxy.address();
				port=ia.getPort();
				host=ia.getHostName();
			}
			try{
				HttpConnection con=getHttpConnection(
						new Endpoint(InetAddress.getByName(host),
								port),owner);
				if(useproxy){
					con.proxy_host=host;
					con.proxy_port=port;
				}
				return con;
			}catch(IOException e){
				// The selector is told of the failure, and the next proxy is tried.
				myproxysel.connectFailed(uri,ia,e);
			}
		}
		// Reached when every proxy failed or there were none, so a direct connection is made.
		int port=uri.getPort();
		if(port==-1)
			port=HTTP_DEFAULT_PORT;
		String host=uri.getHost();
		// XXX: what about connection failures?
		return getHttpConnection(new Endpoint(InetAddress.getByName(host),port),
				owner);
	}
	private static HttpConnection getHttpConnection(Endpoint e,
			HttpURLConnectionImpl owner) throws IOException{
		// A cached connection to the same endpoint is reused: it is marked not fresh and given the
		// new owner, and it is a proxy's only if the caller says so again.
		HttpConnection con=HttpConnectionCache.remove(e);
		if(con!=null){
			con.fresh=false;
			con.owner=owner;
			con.proxy_host=null;
			return con;
		}
		return new HttpConnection(e,owner);
	}
}
