/*
 * Describes where a remote object can be reached: a port, plus a host for remote endpoints, plus
 * optional socket factories. Local and Local2 are endpoints this VM exports on; Client and Client2
 * name remote servers and are interned through a weak cache, so equal endpoints share one
 * instance. newConnection opens a socket through newSocket and runs the client side of the header
 * exchange that TCPConnectionHandler answers, learning the local host name from the reply if none
 * is known. The write methods of the Local variants produce exactly the format the read methods of
 * the Client variants consume.
 */
package COM.velvivia.rmi.transport;

import COM.velvivia.rmi.server.Target;
import COM.velvivia.rmi.util.RMIUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.rmi.ConnectIOException;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.ExportException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.RMISocketFactory;
import java.util.WeakHashMap;

/**
 * Abstract class specifying the features of the TCP endpoint
 * Concrete local and client implementations are included 
 */
abstract public class TCPEndpoint extends Endpoint {
	/**
	 * For Local endpoints, 0 means "any free port", and getExportedEndpoint later replaces it with
	 * the bound port.
	 */
	protected int _port;

	private static final Object HOSTNAME_LOCK = new Object();
	/**
	 * Guarded by HOSTNAME_LOCK after static init; it may be null if lookup failed, and it is then
	 * filled by the first newConnection through setLocalHostname.
	 */
	private static String hostName;
	 
	static {
		String tmpHostName = null;
		try {

		    // Priority: the java.rmi.server.hostname property; otherwise the local host name when
		    // useLocalHostname is "true" (any case); otherwise the local IP address text.
		    String prop = System.getProperty("java.rmi.server.hostname");
		    if( prop == null ) {
				prop = System.getProperty("java.rmi.server.useLocalHostname");
				if( prop != null && prop.equalsIgnoreCase("true") ) {
					tmpHostName = InetAddress.getLocalHost().getHostName();
				}
				else {
					tmpHostName = InetAddress.getLocalHost().getHostAddress();
				}
			}
			else
				tmpHostName = prop;
		    
		}
		catch( Exception e ) {
			// host name stays unknown
		}
		hostName = tmpHostName;
	}

	/**
	 * Reaching this count in newConnection is how it detects that every connection attempt threw,
	 * so it must equal the retry loop's bound.
	 */
	private static final int NUMBER_OF_ATTEMPTS = 2;
    
	protected TCPEndpoint() {
    }

	protected TCPEndpoint(int port) {
		_port = port;
	}

	/**
	 * The base class cannot listen; only the Local variants override this to create server
	 * sockets.
	 */
	public ServerSocket newServerSocket() throws IOException { //not the same on client and server
		throw new InternalError();
	}

	public Socket newSocket() throws IOException {
		Socket s = null;
		String host = getHost();
		// Factory order: the endpoint's own client factory, then the global RMISocketFactory, then
		// the default. java.net failures are rethrown as their java.rmi counterparts so callers
		// see RemoteExceptions.
		try {
			RMIClientSocketFactory csf = getRMIClientSocketFactory();
			if (csf != null)
				s = csf.createSocket( host, _port );
			else {
				RMISocketFactory factory = RMISocketFactory.getSocketFactory();
				if (factory == null) factory = RMISocketFactory.getDefaultSocketFactory();
				s = factory.createSocket( host, _port );
			}

		} catch ( UnknownHostException e ) {
			throw new java.rmi.UnknownHostException("Unknown host: " + host, e);
		} catch ( ConnectException e ) {
			throw new java.rmi.ConnectException("Connection refused to host: "
													+ host, e );
		} catch ( IOException e ) {
			throw new ConnectIOException("IOException during connection", e);
		}
		return s;
	}

	public RMIClientSocketFactory getRMIClientSocketFactory() {
		//overriden by local2, client2
		return null;
	}

	public RMIServerSocketFactory getRMIServerSocketFactory() {
		//overriden by local2
		return null;
	}

	public int getPort() {
		return _port;
	}

	public String getHost() {
		//overriden by client
		return null;
	}

	public TCPEndpoint getExportedEndpoint(ServerSocket s) {
		//overriden by local, local2
		throw new InternalError();
	}

	/**
	 * Return a printed version of endpoint, maintaining 
	 * host, port and any customizations
	 * [hostname:port], followed by ",csf" and ",ssf" when these are set
	 */
	public String toString() {
		StringBuffer buff = new StringBuffer("[");
		String hstnm = getHost();
		// Local variants return null from getHost. A Local on port 1099 with no factories prints
		// as "[", the local host name, ":1099]".
		if( hstnm == null ) //if null, then localhost
			hstnm = getLocalHostname();
		buff.append(hstnm).append(":").append(_port);
		RMIClientSocketFactory csf = getRMIClientSocketFactory();
		if( csf != null )
			buff.append(",").append(csf);
		RMIServerSocketFactory ssf = getRMIServerSocketFactory();
		if( ssf != null )
			buff.append(",").append(ssf);
		buff.append("]");
		return buff.toString();
	}
        
	public TCPConnection newConnection() throws IOException 
	{
		Socket sock = null;
		TCPConnection conn = null;
		DataOutputStream dataOut = null;
		DataInputStream dataIn = null;
		byte ack = 0;
		int attempts = 0;
		IOException saved_exception = null;
		String hostname = null;
		int port = 0;
		
		// A failed attempt closes its socket and keeps the exception; the break on success leaves
		// attempts below the limit.
		for (attempts = 0; attempts < 2; attempts++) 
		{
			try {
				sock = newSocket();

				conn = new TCPConnection(this, sock);
				// Use the connection timeout during handshaking...
				sock.setSoTimeout(RMIUtil.handshakeTimeout);

				// Perform handshaking
				dataOut = new DataOutputStream(
					new BufferedOutputStream( sock.getOutputStream() ));
				dataOut.writeInt(1246907721); // "JRMI"
				dataOut.writeShort(2);
				// Flag 75 is one of the two flags the server answers with an acknowledgement
				// carrying the client's address and port.
				dataOut.writeByte(75);
				dataOut.flush();
				dataIn = new DataInputStream(
					new BufferedInputStream( sock.getInputStream() ));
					
				// Only the status byte is read inside the retry loop; the rest of the reply is
				// read after it, where failures are not retried.
				ack = dataIn.readByte();
				
				break;

			} catch ( IOException e )
		    {
	            if (sock != null)
				{
				    try
					{
				        sock.close();
				    }
					catch ( IOException e2 ) 
					{
				        // ignore
				    }
				}
				saved_exception = e;  
				// try again
			}    
		}

		// RemoteExceptions from newSocket, such as java.rmi.ConnectException, pass through
		// unchanged; other IOExceptions are wrapped.
		if ( attempts == NUMBER_OF_ATTEMPTS ) {
			IOException e = saved_exception;
			if ( e instanceof RemoteException )
			    throw (RemoteException) e;
			throw new ConnectIOException("error during JRMP connection establishment", e);
		}

		try {
			// Anything other than the ok byte 78 means the server refused the header.
			if ( ack == 79 || ack != 78) {
				// Handshake failed
				throw new MarshalException("Transport protocol not supported by server");
			}

			// read port and host
			hostname = dataIn.readUTF();
			port = dataIn.readInt();
			
			// write the local host name and port
			String localhost = setLocalHostname(hostname);
			if (localhost == null)
				localhost = hostname;
				
			try {
				// The port sent is the socket's local port; if getLocalPort throws, the port the
				// server reported is sent instead.
				port = sock.getLocalPort();	// report the local port of the socket
			}
			catch (Exception ex) {
			}
			dataOut.writeUTF(localhost);
			dataOut.writeInt(port);
			dataOut.flush();
		} catch (IOException e) {
			throw new MarshalException("Error marshaling transport header", e);
		}

		// Now change the socket's timeout to do a blocking read-response...
		sock.setTcpNoDelay(true);
		// Later reads of call results block for at most responseTimeout.
		sock.setSoTimeout(RMIUtil.responseTimeout);
		
		return conn;
	}
	
	/**
	 * Local endpoints bypass the cache, so each call yields a new instance.
	 */
	public static TCPEndpoint getLocalEndpoint(int port) {
		return new Local(port);
	}

	public static TCPEndpoint getLocalEndpoint(int port, RMIClientSocketFactory csf, RMIServerSocketFactory ssf) {
		return new Local2(port, csf, ssf);
	}

	public static TCPEndpoint getEndpoint(String host, int port) {
		return cacheFor( new Client(host, port) );
	}

	public static TCPEndpoint getEndpoint(String host, int port, RMIClientSocketFactory csf) {
		return cacheFor( new Client2(host, port, csf) );
	}

	// sets the local host name only if none is known yet; returns the name in use
	public static String setLocalHostname(String newHostName) {
		synchronized(HOSTNAME_LOCK) {
			// A null argument while no name is known leaves the name null, and null is returned;
			// newConnection then falls back to the server-reported host.
			if (hostName == null) {
				hostName = newHostName;
				return hostName;
			}
			return hostName;
		}
	}

	public static String getLocalHostname() {
		// The property is read on every call, so it overrides the cached name even when it is set
		// after class initialisation.
		String host = System.getProperty("java.rmi.server.hostname");
		if (host != null)
		return host;

		synchronized(HOSTNAME_LOCK) {
			return hostName;
		}
	}

	private static class Local extends TCPEndpoint {
      
		public Local(int port) {
			super(port);
		}

	    public Endpoint exportObject(Target target,
				     Target.Dispatcher disp, Remote impl)
		throws RemoteException
	    {
			try {
				// BindException is a subclass of IOException, so it must be caught first to keep
				// its more specific message.
				return TCPTransport.exportObject(target, disp, impl, this);
			}
			catch (BindException be) {
				throw new ExportException("Port already in use: " + _port, be);
			}
			catch (IOException ie) {
				throw new ExportException("Can't export object at port " + _port, ie);
			}
		}

		public ServerSocket newServerSocket() throws IOException
	    {
			ServerSocket s = null;
			RMIServerSocketFactory ssf = getRMIServerSocketFactory();
			if (ssf != null)
				s = ssf.createServerSocket( _port );
			else {
				RMISocketFactory factory = RMISocketFactory.getSocketFactory();
				if (factory == null) factory = RMISocketFactory.getDefaultSocketFactory();
				s = factory.createServerSocket( _port );
			}
			return s;
		}

		/**
		 * used to determine endpoint of localhost.
		 * Resets the port, if we fire at port 0.
		 * Hence TCPEndpoint, not Endpoint
		 */
		public TCPEndpoint getExportedEndpoint(ServerSocket s) {
			// For example, an export on port 0 whose socket bound to 50000 returns a new
			// Local(50000), and this instance keeps port 0.
			if (_port != 0) //correct port used!
				return this;
			//need to reset port to correct one
			return new Local(s.getLocalPort());
		}

	    public boolean equals(Object obj) {
		if (this == obj)
		    return true;
		if (obj instanceof Local) {
		    Local lep = (Local) obj;
		    RMIClientSocketFactory csf = getRMIClientSocketFactory();
		    RMIClientSocketFactory lcsf = lep.getRMIClientSocketFactory();
		    RMIServerSocketFactory ssf = getRMIServerSocketFactory();
		    RMIServerSocketFactory lssf = lep.getRMIServerSocketFactory();

		    // Factories are compared with equals, and two null factories count as equal.
		    return (_port == lep._port &&
			    (csf == lcsf || (csf != null && csf.equals(lcsf))) &&
			    (ssf == lssf || (ssf != null && ssf.equals(lssf))));
		} 
		else if (obj instanceof Client) {
		    // Delegating to Client.equals makes a Local/Client comparison give the same answer
		    // whichever side it is called on.
		    return obj.equals(this);
		} 
		else {
			return false;
		}
	    }

	    public int hashCode() {
		return _port;
	    }

	    public void write(java.io.ObjectOutput out) throws IOException {
			//"this" may be local
			String host = getLocalHostname();
			if (host == null)
				throw new java.rmi.UnknownHostException("unknown host");
			out.writeUTF(host);
			out.writeInt(_port);
	    }

	    public void read(java.io.ObjectInput in) throws ClassNotFoundException, IOException {
			throw new InternalError(); //never happens locally
		}
	}

	private static class Local2 extends Local {//local with factories
	    
	    protected RMIClientSocketFactory _csf;
	    protected RMIServerSocketFactory _ssf;

	    public Local2(int port, RMIClientSocketFactory csf, RMIServerSocketFactory ssf) {
		super(port);
		_csf = csf;
		_ssf = ssf;
	    }

		/**
		 * used to determine endpoint of localhost.
		 * Resets the port, if we fire at port 0.
		 * Hence TCPEndpoint, not Endpoint
		 */
		public TCPEndpoint getExportedEndpoint(ServerSocket s) {
			if (_port != 0) //correct port used!
				return this;
			//need to reset port to correct one
			return new Local2(s.getLocalPort(),_csf,_ssf);
		}

	    public RMIClientSocketFactory getRMIClientSocketFactory() {
		return _csf;
	    }

	    public RMIServerSocketFactory getRMIServerSocketFactory() {
		return _ssf;
	    }

	    public void write(java.io.ObjectOutput out) throws IOException {
		// The tag byte tells Client2.read whether a client factory object follows; the server
		// factory is never written.
		out.writeByte((_csf == null) ? 0 : 1);
		super.write(out);
		if (_csf != null) {
		    out.writeObject(_csf);
		}
	    }
	};

	/**
	 * Specifies the ip address of a remote object's server
	 */
	private static class Client extends TCPEndpoint {
	    protected String _host;

	    //needed in read
	    public Client() {
	    }

	    public Client(String host, int port) 
	    {
		super(port);
		_host = host;
	    }

		public String getHost() {
			return _host;
		}

		public int getPort() {
			return _port;
		}

	    public Endpoint exportObject(Target target,
					 Target.Dispatcher disp, Remote impl) 
		throws RemoteException
	    {
			throw new InternalError(); //never happens describing client EP
	    }

		public int hashCode() {
			// A null host contributes 0, so the hash is then just the port.
			return _port ^ ((_host != null) ? _host.hashCode() : 0);
		}
    
		public boolean equals(Object obj) {
			if (this == obj)
				return true;

			if (obj instanceof Client ) {
				Client ep = (Client) obj;
				String host  = _host;
				String ehost = ep._host;
				RMIClientSocketFactory csf = getRMIClientSocketFactory();
				RMIClientSocketFactory ecsf = ep.getRMIClientSocketFactory();
				return (_port == ep._port &&
						(host == ehost || (host != null && host.equals(ehost))) &&
						(csf == ecsf || (csf != null && csf.equals(ecsf))));
			} 
			else if ((_host == null || _host.equals(getLocalHostname())) &&
				   (obj instanceof Local)) 
			{
				Local ep = (Local) obj;
				int port  = getPort();
				int eport = ep.getPort();
				RMIClientSocketFactory csf = getRMIClientSocketFactory();
				RMIClientSocketFactory ecsf = ep.getRMIClientSocketFactory();
				return (port == eport &&
						(csf == ecsf || (csf != null && csf.equals(ecsf))));
			} 
			else {
			return false;
			}
		}
	    
		public void write(java.io.ObjectOutput out) throws IOException {
			String host = _host;
			// A null host stands for this machine, so the local host name is written in its place.
			if (host == null) { //if localhost, host null
				host = getLocalHostname();
				if (host == null)
					throw new java.rmi.UnknownHostException("unknown host");
			}
			out.writeUTF(host);
			out.writeInt(_port);
		}

	    public void read(java.io.ObjectInput in) throws ClassNotFoundException, IOException {
		// Reads the host string and then the port, the layout that Client.write and Local.write
		// produce.
		_host = in.readUTF();
		_port = in.readInt();
	    }
	}

	private static class Client2 extends Client {
	    protected RMIClientSocketFactory _csf;

	    public Client2 () {
	    }

	    public Client2(String host, int port, RMIClientSocketFactory csf) {
		super(host, port);
		_csf = csf;
	    }

	    public RMIClientSocketFactory getRMIClientSocketFactory() {
		return _csf;
	    }

	    public void write(java.io.ObjectOutput out) throws IOException {
		out.writeByte((_csf == null) ? 0 : 1);
		super.write(out);
		if (_csf != null)
		    out.writeObject(_csf);
	    }

	    public void read(java.io.ObjectInput in) throws ClassNotFoundException, IOException {
		// Tag 1 means a client factory object follows the host and port; any other value leaves
		// the factory null.
		byte tag = in.readByte();
		super.read(in);
		_csf = (tag == 1) ? (RMIClientSocketFactory) in.readObject() : null;
	    }

	};

    /**
     * Maps each interned endpoint to a WeakReference to itself; a strong value would keep its own
     * WeakHashMap key reachable and the entry would never be dropped.
     */
    private static WeakHashMap cache = new WeakHashMap();

	/**
	 * Returns the cached instance equal to endp if one is still reachable, otherwise registers
	 * endp and returns it. Two getEndpoint("h", 1099) calls therefore return the same object.
	 */
	private static TCPEndpoint cacheFor(TCPEndpoint endp) {
		synchronized (cache) {
			Object ref = cache.get(endp);
			TCPEndpoint tend = null;
			if (ref != null) {
				tend = (TCPEndpoint)((WeakReference) ref).get();
				if (tend != null) {
					return tend;
				}
				//else gone
			}

			WeakReference wr = new WeakReference(endp);
			cache.put(endp, wr);
			return endp;
		}
	}

	public static TCPEndpoint readObject(java.io.ObjectInput in) throws ClassNotFoundException, IOException {
		// Endpoints written by Local come back as Client, since both use the same host-then-port
		// layout.
		TCPEndpoint wep = new Client(); //Client
		wep.read(in);
		return cacheFor(wep);
    	}

	public static TCPEndpoint readObject2(java.io.ObjectInput in) throws ClassNotFoundException, IOException {
		TCPEndpoint wep = new Client2(); //Client2
		wep.read(in);
		return cacheFor(wep);
    	}


}
