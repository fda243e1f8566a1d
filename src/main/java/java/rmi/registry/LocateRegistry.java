/*
 * Creates a registry in this VM, or builds a client-side proxy for a registry on a given host and
 * port. Getting a proxy does not contact the remote side: it wraps a LiveRef to the well-known
 * registry object ID and a TCP endpoint in a UnicastRef, or in a UnicastRef2 when a client socket
 * factory is given. It then hands that reference to a stub class loaded by name, whose constructor
 * takes a RemoteRef.
 */
package java.rmi.registry;

import COM.velvivia.rmi.registry.RegistryImpl;
import COM.velvivia.rmi.server.UnicastRef;
import COM.velvivia.rmi.server.UnicastRef2;
import COM.velvivia.rmi.transport.LiveRef;
import COM.velvivia.rmi.transport.TCPEndpoint;
import COM.velvivia.rmi.util.RMIUtil;

import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.rmi.StubNotFoundException;
import java.rmi.server.ObjID;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.RemoteRef;

public final class LocateRegistry {

    private LocateRegistry() {
    }

    public static Registry createRegistry(int port) throws RemoteException {
        return new RegistryImpl(port);
    }

    public static Registry createRegistry(int port, RMIClientSocketFactory csf, RMIServerSocketFactory ssf)
            throws RemoteException {
        return new RegistryImpl(port, csf, ssf);
    }

    public static Registry getRegistry() throws RemoteException {
        // 1099 is the port used whenever the caller gives none.
        return getRegistry(1099);
    }

    public static Registry getRegistry(int port) throws RemoteException {
        return getRegistry(null, port);
    }

    public static Registry getRegistry(String host) throws RemoteException {
        return getRegistry(host, 1099);
    }

    public static Registry getRegistry(String host, int port) throws RemoteException {
        // A null host resolves to the local machine's address text; if that lookup fails, the name
        // localhost is used instead.
        if (host == null)
            try {
                host = InetAddress.getLocalHost().getHostAddress();
            } catch (UnknownHostException _ex) {
                host = "localhost";
            }
        LiveRef ref = new LiveRef(REGISTRY_OBJID, TCPEndpoint.getEndpoint(host, port), false);
        RemoteRef rref = new UnicastRef(ref);
        return getRegistry(rref);
    }

    public static Registry getRegistry(String host, int port, RMIClientSocketFactory csf) throws RemoteException {
        if (host == null)
            try {
                host = InetAddress.getLocalHost().getHostAddress();
            } catch (UnknownHostException _ex) {
                host = "localhost";
            }
        LiveRef ref = new LiveRef(REGISTRY_OBJID, TCPEndpoint.getEndpoint(host, port, csf), false);
        // Apart from passing csf to the endpoint, the only difference from the two-argument
        // overload is the UnicastRef2 wrapper.
        RemoteRef rref = new UnicastRef2(ref);
        return getRegistry(rref);
    }

    private static Registry getRegistry(RemoteRef rref) throws RemoteException {
        try {
            // The stub is found by name at run time, so any failure, whether a missing class, no
            // RemoteRef constructor or a constructor that throws, surfaces as
            // StubNotFoundException with the cause attached.
            Class stubClass = Class.forName("COM.velvivia.rmi.registry.RegistryImpl_Stub");
            Constructor constructor = stubClass.getConstructor(new Class[] {
                java.rmi.server.RemoteRef.class
                });
            Registry registry = (Registry) constructor.newInstance(new Object[] {
                rref
            });
            return registry;
        } catch (Exception e) {
            throw new StubNotFoundException("Stub class not found: COM.velvivia.rmi.registry.RegistryImpl_Stub", e);
        }
    }

    /**
     * Every client reference built here points at this shared object ID, obtained once when the
     * class loads.
     */
    private static final ObjID REGISTRY_OBJID = RMIUtil.getRegistryObjID();
    private static final String REGISTRY_STUB_NAME = "COM.velvivia.rmi.registry.RegistryImpl_Stub";
}
