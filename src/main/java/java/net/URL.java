package java.net;

import COM.velvivia.www.PERCURLStreamHandlerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;

/*  The URL class represent the URL.
 *  The network operations are delegated to the URLStreamHandler of the protocol;
 *  Using accessor methods to the URL for getting more information. 
 *  A single string represent the whole URL in the following format, 
 *      Protocol://Machine Host:Port/Path
 */

public final class URL implements Serializable {

    public String protocol, host;
    public  int port = -1;
    private String authority;
    public String file;
    public String ref;
    private int hashCode = -1;
    private transient String userInfo, path, query;
   
    /*  This variables holds the handler for URL */
    public transient URLStreamHandler URLStream;
    /*  PCRURLStreamHandlerFactory for getiing the Default Class way of resolving the URL */
    private static URLStreamHandlerFactory PercURLHandlerFactory = new PERCURLStreamHandlerFactory();
    /*  This is a place holder for the Hook the user defined to resolve the URL */
    private static URLStreamHandlerFactory URLHandlerFactory;
    /*  Cache for the handlers created by the default factory */
    private static Hashtable percHandlerCache = new Hashtable();
    /*  Cache for the handlers created by the URL Hook */
    private static Hashtable setHandlerCache;

    /*  Serial version UID */
    private static final long serialVersionUID = -7627629688361524110L;

    /*  This method constructs the whole URL, and stored value as given by the user. 
     *  The port must lie between -1 and 65535; -1 means no port is given.
     */
    public URL(String Protocol, String Host, int Port,  String File, URLStreamHandler handler ) 
                                throws MalformedURLException {

        // A null protocol throws NullPointerException here, before the handler lookup.
        protocol = Protocol.toLowerCase();

        /* protocol handler */
        if (handler != null) {
			URLStream = handler;
		}
        else {
            // File is passed so that jar URLs whose file starts with "rom:" get the rom handler.
            URLStream = getHandler(protocol, File);
            if (URLStream == null ) {
                throw new MalformedURLException("unknown protocol: " + protocol);
            }
        }

        host = Host;
        // With a null host, Port is ignored, port stays -1 and authority stays null.
        if (host != null) {
            port = Port;
            if (port < -1  ||  port >  65535) {
                throw new MalformedURLException("Invalid port number :" + port );
            }

    		if (port != -1)
    			authority = host + ':'+ port;
    		else
    			authority = host;
        }

        /*  separates ref and path parts of file*/
        int hashIndex, queryIndex;
        // Both indexes are taken on the full File. ref is everything after the first '#', and file
        // keeps the query but drops the ref.
        hashIndex = File.indexOf("#");
        queryIndex = File.indexOf("?");

        if (hashIndex >= 0) {
            ref = File.substring(hashIndex+1);
            file = File.substring(0,hashIndex);
        }
        else {
            file = File;
        }

        // For "/a?x=1#top" this gives file "/a?x=1", ref "top", query "x=1" and path "/a".
        if ((queryIndex >= 0) && (hashIndex > queryIndex)) {
            query = File.substring(queryIndex+1, hashIndex);
            path  = File.substring(0, queryIndex);
        }
        else if ((queryIndex >= 0) && (hashIndex == -1)) {
            query = File.substring(queryIndex+1);
            path = File.substring(0, queryIndex);
        }
        else if ((queryIndex < 0) && (hashIndex < 0)) {
            /* There is no QUERY and ANCHOR */
            path = file;
        }
        else {
            // A '?' after the '#' belongs to the ref, so "/a#t?x" gives path "/a" and no query.
            path = File.substring(0,hashIndex);
        }
    }

    /** This constructor will call the above constructor with null URLStreamHandler.
     */
    public URL (String protocol,  String host, int port,  String file) 
                throws MalformedURLException {
        this(protocol, host, port, file, null);
    }

    /*  This method constructs the whole URL without a port. 
     */
    public URL(String Protocol, String Host, String File ) 
                                throws MalformedURLException {
        this(Protocol, Host, -1, File, null);
    }

	/*  This constructor initialize the internal variables.
     */
    public URL(String spec) throws MalformedURLException {
        this(null, spec);
    }

	/*  This constructor initialize the internal variables.
     */
    public URL(URL context, String spec) throws MalformedURLException {
        this(context, spec, null);
    }

    /*  This constructor parses spec, relative to context if one is given.
     */
    public URL(URL context, String spec, URLStreamHandler handler)
		throws MalformedURLException {
	try {
		int i;
	        int colon = -1;
        	if (spec.length() > 0) {
	   		char ch = spec.charAt(0);
			// A scheme is a letter followed by letters, digits, '+', '-' or '.', and it ends at
			// the first ':'. "mailto:x" gives "mailto", while "/a:b" and "ab/c:d" give none.
			if ((ch >= 'a' && ch <= 'z')
		    	|| (ch >= 'A' && ch <= 'Z')) {
	    		for (i = 1; i < spec.length(); i++) {
				ch = spec.charAt(i);
				
				if (ch == ':') {
                    colon = i;
		    		protocol = spec.substring(0, colon).toLowerCase();
		    		break;
				}
				if (! ((ch >= 'a' && ch <= 'z') ||
			       (ch >= 'A' && ch <= 'Z') ||
			       (ch >= '0' && ch <= '9') ||
			       (ch == '+') || (ch == '-')
			       || (ch == '.'))) {
		    		break;
				}
	    		}
			}
        	}

        // Without a scheme in spec, the context supplies the protocol. If there is no context
        // either, the spec is rejected.
        if(protocol == null) {
			if (context != null && (context.protocol != null)) {
		    	protocol = context.protocol;
			} else {
		    	throw new MalformedURLException("no protocol: " + spec);
			}
        }

        // For the same protocol, the handler and host data come from the context, and parseURL
        // then resolves the spec relative to them.
        if (context != null && protocol.equals(context.protocol)) {
            /* clone all the data from existing URL */
        		URLStream = context.URLStream;
            	userInfo  = context.userInfo;
            	authority = context.authority;
           	 	host      = context.host;
            	port      = context.port;
            	file      = context.file;

            int hashIndex = file.indexOf ("#");
            int queryIndex = file.indexOf ("?");

            // The context path is its file cut at the first '?' or '#', whichever comes first.
            if (queryIndex >= 0 && (queryIndex > hashIndex)) {
                path  = file.substring(0,queryIndex);
            } else if ( hashIndex >= 0 ) {
                path = file.substring(0,hashIndex);
            } else {
                path  = file; 
            }
		}

        /*  separate String to get ref */
        int refIndex;
        // refIndex marks where parseURL stops reading. Without a '#' it stops at the end of spec.
        if ( (refIndex = spec.indexOf("#")) >= 0 ) { // with reference check
            ref  = spec.substring(refIndex+1);
        } else {
            refIndex = spec.length();                       // no ref
        }

        /* protocol handler */
        if (handler != null) {       // hook
			URLStream = handler;
        } else if (URLStream == null) {
	        // colon stays -1 when no scheme was found, so the whole spec is passed for the rom
	        // check.
	        URLStream = getHandler(protocol, spec.substring(colon + 1));
    		if (URLStream == null) {
    			throw new MalformedURLException(
    				"unknown protocol: " + protocol);
    		}
        }

		/* parse the URL */
		URLStream.parseURL(this, spec, colon + 1, refIndex);

	} catch (RuntimeException e) {
	   		// Runtime failures, including a null spec and errors from the handler's parseURL,
	   		// reach callers as MalformedURLException with the same message.
	   		throw new MalformedURLException(e.getMessage());
	}

		
    }

    /** 
     *  Getting the Port number which is stored in the URL
     */
    public int getPort() {
        return port;
    }

    /* 
     *  Getting the Protocol which accesses the URL, in lower case.
     */
    public String getProtocol() {
        return protocol;
    }

    /*
     *  Gets the host address which is stored in the URL 
     */
    public String getHost() {
        return host;
    }

    /*  getFile method will return the file specified in URL,
     *  including the query but not the ref.
     */ 
    public String getFile() {
            return file;
    }

    /**
     *  Get the Ref value in the URL
     */
    public String getRef() {
        return ref;
    }

	/**
	 * gets the authority part of this URL.
	 * @return the authority part of this URL.
	 */
    public String getAuthority () {
    	return authority;
    }

    /**
     * gets the path part of this URL. if the URL specified query and reference,
     * only the path information is returned. the path part is the substring of
     * file without reference and query.
     * @return the path part of this URL
     */
    public String getPath() {
   	     return path;
    }

    /**
     * gets the query part of this URL. if the URL specified a query, the query
     * information is returned.
     * @return the query part of this URL
     */
     public String getQuery() {
     	return query;
     }

	/**
	 * getsthe userInfo part of this URL.
     * @return the userInfo part of this URL.
     */
     public String getUserInfo(){
     	return userInfo; 
     }

    /**
     *  compares two URLs. if the URL is null or is not an instance of URL, false value is returned.
     *  the URLs are equal if they refer to the same file and have the same ref.
     */
    public boolean equals(Object obj) {
        if ( ! ( obj instanceof URL) )
	    	return false ;
	URL url = (URL) obj;
	// The refs must both be null or both be equal strings.
	return sameFile(url) && ( ref != null ? ref.equals(url.getRef()): url.getRef() == ref ) ;
    }
    
    /**
     *  Making the hashcode to return URL
     */
    public int hashCode() {
		InetAddress address;
        
		// The value -1 marks the hash as not yet computed, and set() resets it. A hash that really
		// comes out as -1 is recomputed on every call.
		if ( hashCode == -1 ) {
			// The handler may resolve the host. Its address, when known, replaces the host name,
			// so different names for one address hash alike.
			address = URLStream.getHostAddress(this);
			hashCode = protocol.hashCode();
			hashCode += address == null ? (host==null ?0 : host.toLowerCase().hashCode()) : address.hashCode();
			hashCode += file  == null ? 0 : file.hashCode();
			// A missing port counts as the handler's default port.
			hashCode += port == -1 ? URLStream.getDefaultPort() : port;
			hashCode += ref  == null ? 0 : ref.hashCode();
		}
		return hashCode;
    }

    /**
     * determines if the URLs have the same resource. if the URL's protocol, host,
     * port, path and query are the same, these two URLs are considered to be the same
     * resource. 
     * @return true if these two URLs are the same resource
     */
    public boolean sameFile(URL that) {
		InetAddress a1;
		InetAddress a2;
        boolean ret = true;

        /*  check protocol, host, path, port and query         */
		if ( this.host != null)  {
			// Host names are compared first, ignoring case. Only when they differ are both
			// resolved, and a failed lookup leaves the URLs unequal.
			ret= this.host.equalsIgnoreCase(that.getHost());
			if (!ret) {  /* hostname is different */
				try {
					a1 = InetAddress.getByName( this.host );
					a2 = InetAddress.getByName( that.getHost() );
					ret = a1.equals(a2);
				} catch (UnknownHostException e) { /* host not found */
				}
			}
		}
		else
			ret = that.getHost() == null;
		// Queries must match exactly, and two missing queries match.
		if (this.query != null &&  ret ) {
			ret = this.query.equals(that.getQuery());
        } else if (ret){
			ret= that.getQuery() == null;
        }
		if (!ret || !this.protocol.equals(that.getProtocol()) || !samePort(this.port, that.port, this.protocol)
            || !this.path.equals(that.getPath()) )
			return false;
		return true;
    }

    /**
     *  URL In String Format
     */
    public String toString() {
        return URLStream.toExternalForm(this);
    }

    /**
     *  Url In String Format, as built by the handler of this URL.
     */
    public String toExternalForm() {
        return URLStream.toExternalForm(this);
    }

    /** 
     *  Creates a new URL Connection to the Handler.
     */
    public URLConnection openConnection() throws IOException {
        return URLStream.openConnection(this);
    }

	/**
	 * opens a new URLConnection to this URL through the specified proxy.
	 * @param proxy the proxy to use
	 * @return a URLConnection to this URL
	 * @throws IOException if an I/O error occurs while opening the connection
	 */
	public URLConnection openConnection (Proxy proxy) throws IOException {
		if (proxy == null)
			throw new IllegalArgumentException("proxy can not be null");
        return URLStream.openConnection(this, proxy);
	}

    /**
     * Oepns a connection to this URL and returns a InputStream for reading
     * from that connection.
     * @return an input stream
     */
    public final InputStream openStream() throws IOException {
    	return openConnection().getInputStream();
    }

    /**
     * gets the contents of this URL.
     * @return the contents of this URL
     * @throws IOException if there is an error connecting to the URL.
     */
    public final Object getContent() throws IOException {
    	return openConnection().getContent();
    }
    
	/**
	 * gets the contents of this URL.
	 * @param classes an array of desired types for the content in preferred order
	 * @return the contents of this URL
	 * @throws IOException if there is an error opening the connection
	 */
	public final Object getContent(Class[] classes) throws IOException {
		return openConnection().getContent(classes);
	}

    public int getDefaultPort() {
        return URLStream.getDefaultPort();
    }

    /**
     * method Return a URI that represents this URL in a strict sense.
     * @return toURI
     */
    public URI toURI() throws URISyntaxException {
        return new URI(this.toString());
    }

    /**
     *  Define the Factory Hook to the URL
     */
    public static void setURLStreamHandlerFactory(URLStreamHandlerFactory fac){

        SecurityManager security = System.getSecurityManager();
        if (security != null) {
            security.checkSetFactory();
        }

        // The factory can be set only once, and a second call throws Error. setHandlerCache is
        // created at the same moment, so a non-null cache means a factory is set.
        if ( URLHandlerFactory == null )   {
            URLHandlerFactory = fac;
            setHandlerCache = new Hashtable();
            return;
        } else {
            throw new Error("Unable to set URLStreamHandlerFactory");        
        }
    }

   /** 
    * Sets the fields of the URL. this is not a public method so that only the URLStreamHandlers
    * can modify URL fields. URLs are considered to be immutable by application code. 
    * @param protocol the protocol to use
    * @param host the host location for the URL
    * @param port the port number on the host
    * @param file the reference file in Protcol protocol
    * @param ref the internal ref in a URL
    */
    protected void set(String protocol, String host, int port, String file, String ref){
		String query = null;
	        // The query is split at the first '?'. For example, set("http","h",8080,"/a?b",null)
	        // gives authority "h:8080", path "/a", query "b" and file "/a?b".
	        int queryIndex = file.indexOf('?');
        	if (queryIndex < 0) {
            		query = null;
        	} else {
            		query = file.substring( queryIndex+1 );
            		file = file.substring(0,queryIndex);
        	}

        	if(port < -1)
            	throw new IllegalArgumentException("Invalid port number :" + port);

		set(protocol, host, port, port < 0 ? host : host+':'+port, null, file, query, ref); 
    }

    protected void set(String protocol, String host, int port, 
    			String authority, String userInfo, String path, String query, String ref){
       // The fields are about to change, so the cached hash is discarded.
       hashCode = -1;
        this.protocol = protocol;
        this.host = host;
        this.port = port;
        this.authority = authority;
        this.userInfo =  userInfo;
        this.path = path;
        if (query == null) {
        	this.file = path;
        } else {
        	this.query = query;
        	// file is always path plus "?query" when a query is given, as getFile expects.
        	this.file = path + '?' + query;
        }
        this.ref  = ref;
        if (port < -1)
            throw new IllegalArgumentException("Invalid port number :" + port);
    }

    private void writeObject(ObjectOutputStream stream) throws IOException {
        stream.defaultWriteObject();
    }

    private void readObject(ObjectInputStream stream)
	throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
        
		// The handler is transient, so it is found again from the protocol and file. An unknown
		// protocol fails the read.
		URLStream = getHandler(protocol, file);
        if (URLStream == null) {
            throw new IOException("unknown protocol: " + protocol);
        }

		/* rebuild the transient path and query from file */
		int queryIndex = file.indexOf("?");
		// path and query are transient, so they are rebuilt from file by splitting at the first
		// '?'.
		if(queryIndex < 0) {
			path = file;
		} else {
			path = file.substring(0, queryIndex);
			query = file.substring(queryIndex + 1);
		} 

    }

    /**
     *  this function which looks from  URL Hook to Default PCR URL Handler and settles over there.
     */
    private  static URLStreamHandler getHandler(String Protocol, String file) {

        URLStreamHandler tempUrl = null;
        String handlerProtocol;

		/* jar URLs whose file starts with "rom:" are served by the rom handler */
		if ("jar".equalsIgnoreCase(Protocol) && (file != null) &&
			("rom:".regionMatches(true, 0, file, 0, 4))){
                // Both the "jar" test and the "rom:" test ignore case.
                Protocol = "rom";

        }
                
                handlerProtocol = Protocol;
        /*  First check if the Hook is set or not */
                
        if (URLHandlerFactory != null) {
            Object tempHandler = null;
            // The factory's result is cached only when it is not null. A protocol the factory
            // refuses is asked again each time and then falls back to the default factory.
            tempHandler = setHandlerCache.get(Protocol); 
            if (tempHandler == null ) {
                tempUrl = URLHandlerFactory.createURLStreamHandler(handlerProtocol);
                if (tempUrl != null ) {
                    setHandlerCache.put(Protocol, tempUrl);
                }
            }
            else
                tempUrl = (URLStreamHandler) tempHandler;
                                
            }
        
        /*  Fall back to the handlers of the default factory */
        if (tempUrl == null) {
            Object tempHandler = null;
            tempHandler = percHandlerCache.get(Protocol);
                                
            if (tempHandler != null) {
                /*  once the Factory is set, a cached default handler is moved
                 *  into the Factory cache.
                 */          
                if (setHandlerCache !=  null ) {
                    // Once a factory is set, a cached default handler moves to the factory cache,
                    // so later lookups find it on the first check.
                    setHandlerCache.put(Protocol , tempHandler);
                    percHandlerCache.remove(Protocol);
                }
                                        
                tempUrl = (URLStreamHandler) tempHandler;
            } else {
                tempUrl  = PercURLHandlerFactory.createURLStreamHandler(handlerProtocol);                                                                                                               
                if (tempUrl != null ) {
                    percHandlerCache.put(Protocol,  tempUrl );
                }
            }
        }
        return tempUrl;
    }
    
    /**
	 * determines whether the two specified ports with the respect to the given protocol
	 * are equivilent. port values of -1 and the default value of the given protocol are 
	 * equivilent.
	 */
    private static boolean samePort(int port1, int port2, String protocol) {
        // A missing port (-1) equals the well-known port of the protocol, so "http" with -1 and 80
        // match. For other protocols only identical ports match.
        if(port1 == port2)
            return true;
        if("http".equals(protocol) && (port1 == -1 && port2 == 80 || port2 == -1 && port1 == 80))
            return true;
        if("tftp".equals(protocol) && (port1 == -1 && port2 == 69 || port2 == -1 && port1 == 69))
            return true;
        if("ftp".equals(protocol) && (port1 == -1 && port2 == 21 || port2 == -1 && port1 == 21))
            return true;
        if("telnetd".equals(protocol) && (port1 == -1 && port2 == 23 || port2 == -1 && port1 == 23))
            return true;
        else
            return false;
	}
}
