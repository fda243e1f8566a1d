/*
 * Runs a name registry that maps strings to remote objects in a HashMap, with every access
 * synchronized on that map, and exports itself under the fixed registry object ID. Each
 * constructor exports the instance through a server ref and only then stores that ref as this
 * object's ref. The mutating calls bind, rebind and unbind first pass checkAccess, which rejects
 * callers from non-local hosts, while lookup and list are open to any caller. main installs a
 * security manager if none is set, starts a registry on the chosen port and then keeps the process
 * alive forever.
 */
package COM.velvivia.rmi.registry;

import COM.velvivia.rmi.server.UnicastServerRef;
import COM.velvivia.rmi.server.UnicastServerRef2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.rmi.AccessException;
import java.rmi.AlreadyBoundException;
import java.rmi.NotBoundException;
import java.rmi.RMISecurityManager;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.Registry;
import java.rmi.server.ObjID;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.RemoteServer;
import java.rmi.server.ServerNotActiveException;
import java.util.HashMap;
import java.util.Iterator;

/**
 * <p>The <code>RegistryImpl</code> is a concrete implementation of the
 * <code>java.rmi.registry.Registry</code> with public bind, list,
 * lookup, rebind and unbind methods. There is a single static
 * <code>ObjID</code> under which the registry is exported.
 *
 * @see java.rmi.registry.Registry
 */

public class RegistryImpl extends RemoteServer implements Registry {
    private HashMap services = new HashMap();
    /**
     * Every instance is exported under this one well-known registry ID, so clients can reach the
     * registry without first learning its identifier.
     */
    private static final ObjID objid = new ObjID(ObjID.REGISTRY_ID);
    private static final long serialVersionUID = -3170141693525460215L;
    private static final long interfaceHash = 4905912898345647071L;

    public RegistryImpl(int port) throws RemoteException {
	UnicastServerRef ref = new UnicastServerRef();
	ref.exportObject(objid,this,port);
	// The ref is set only after the export succeeds; if exportObject throws, the constructor fails
	// and no ref is stored.
	this.ref = ref;
    }
    
    public RegistryImpl(int port,
			RMIClientSocketFactory clientFactory,
			RMIServerSocketFactory serverFactory)
	throws RemoteException {
	UnicastServerRef2 ref = new UnicastServerRef2();
	// Same as the single-port constructor, but the export also uses the given client and server
	// socket factories.
	ref.exportObject(objid,this,port,clientFactory,serverFactory);
	this.ref = ref;
    }

    
    public void bind(String name, Remote obj) 
	throws RemoteException, AlreadyBoundException {
	checkAccess("bind");
	// The check and the put run under one lock, so two concurrent binds of the same name cannot
	// both succeed.
	synchronized(services){
	    if(services.get(name) != null)
		throw new AlreadyBoundException(name);
	    services.put(name,obj);
	}					
    }

    public String[] list() throws RemoteException {
	synchronized(services){
	    // The array is sized and filled under the same lock, so the key count cannot change in
	    // between; names come out in HashMap iteration order, not in the order they were bound.
	    String retVal[] = new String[services.size()];
	    Iterator it = services.keySet().iterator();
	    int i = 0; 
	    while(it.hasNext())
		retVal[i++] = (String)it.next();
	    return retVal;
	}
    }

    public Remote lookup(String name)
	throws RemoteException, NotBoundException {
	Remote obj;
	// Only the map read is locked; the null check can run outside because obj is a local copy.
	synchronized(services){
	    obj = (Remote)services.get(name);
	}
	if(obj == null)
	    throw new NotBoundException(name);
	return obj;
    }

    public void rebind(String name, Remote obj)
	throws RemoteException {
	// Unlike bind, this replaces any existing binding without an error.
	checkAccess("rebind");
	synchronized(services){
	    services.put(name,obj);
	}
    }

    public void unbind(String name) 
	throws RemoteException, NotBoundException {
	checkAccess("unbind");
	synchronized(services){
	    // remove returns the old value, so this one call both deletes the entry and tells whether
	    // the name was bound.
	    if(services.remove(name) == null)
		throw new NotBoundException(name);
	}
    }

    public static ObjID getID(){
	return objid;
    }

    /**
     * Allows the call when there is no remote client, because getClientHost throws
     * ServerNotActiveException as it does for an in-process call, or when the client's address is
     * loopback, the wildcard address, or assigned to one of this machine's network interfaces. A
     * host that cannot be resolved falls through and is rejected with AccessException.
     */
    private static void checkAccess(String op) throws AccessException {
	String host;
	try {
	    host = getClientHost();
	} catch (ServerNotActiveException e) {
	    return; // local in-process call
	}
	try {
	    InetAddress addr = InetAddress.getByName(host);
	    if(addr.isLoopbackAddress() || addr.isAnyLocalAddress()
	       || NetworkInterface.getByInetAddress(addr) != null)
		return;
	} catch (IOException e) {
	}
	throw new AccessException("RegistryImpl." + op + " disallowed; origin "
				  + host + " is non-local host");
    }
   
    /**
     * <p>It is registry main procedure
     *@param args port number in decimal if you want to start other than 1099
     */

    
    public static void main (String[]args){
	// With no argument the port is 1099; an argument of "2000" gives port 2000, while a
	// non-numeric one prints the usage text and exits with status 1.
	int port = 1099;
	if(args.length > 0){
	    try{
		port = Integer.parseInt(args[0]);
	    } catch (NumberFormatException e){
		System.err.println("Usage: RegistryImpl [port#]");
		System.exit(1);
	    }
	}
	try {
	    if(System.getSecurityManager() == null)
		System.setSecurityManager(new RMISecurityManager());
	    
	    new RegistryImpl(port);
	    
	    System.out.println("Registry started ...");
	    // Sleeps forever and ignores interrupts, so main never returns after a successful start;
	    // only a failed export reaches the catch and ends main.
	    while(true) {
		try {
		    Thread.sleep(Long.MAX_VALUE);
		} catch (InterruptedException ex) {
		}
	    }
	} catch (RemoteException ex) {
	    ex.printStackTrace();
	}
    }
}
