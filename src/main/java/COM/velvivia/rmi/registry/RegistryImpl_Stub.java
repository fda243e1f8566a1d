/*
 * Finds the five Registry methods and their hashes once, when the class initializes. Each call
 * hands its arguments, its Method and its hash to RemoteRef.invoke, and list and lookup cast the
 * reply. Runtime exceptions, RemoteException, and whichever of AlreadyBoundException and
 * NotBoundException a method declares are rethrown as they are. Every other checked exception
 * becomes an UnexpectedException. AccessException is a RemoteException, so it passes through
 * unchanged too.
 */
package COM.velvivia.rmi.registry;

import COM.velvivia.rmi.server.UnicastServerRef;

import java.lang.reflect.Method;
import java.rmi.AccessException;
import java.rmi.AlreadyBoundException;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.registry.Registry;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

/**
 * The client's stub for a registry (RegistryImpl). Each method is sent by
 * its method hash (RemoteRef.invoke), which the server's UnicastServerRef
 * matches against the registry's remote methods.
 */
public final class RegistryImpl_Stub extends RemoteStub implements Registry {

    private static final long serialVersionUID = 2L;

    /**
     * Initialized in text order before the hash fields below, which read these Method objects.
     */
    private static final Method bind = method("bind", new Class[] { String.class, Remote.class });
    private static final Method list = method("list", new Class[0]);
    private static final Method lookup = method("lookup", new Class[] { String.class });
    private static final Method rebind = method("rebind", new Class[] { String.class, Remote.class });
    private static final Method unbind = method("unbind", new Class[] { String.class });

    private static final long bindHash = UnicastServerRef.getMethodHash(bind);
    private static final long listHash = UnicastServerRef.getMethodHash(list);
    private static final long lookupHash = UnicastServerRef.getMethodHash(lookup);
    private static final long rebindHash = UnicastServerRef.getMethodHash(rebind);
    private static final long unbindHash = UnicastServerRef.getMethodHash(unbind);

    public RegistryImpl_Stub(RemoteRef ref) {
        super(ref);
    }

    /**
     * NoSuchMethodError during class initialization leaves the whole stub class unusable.
     */
    private static Method method(String name, Class[] params) {
        try {
            return Registry.class.getMethod(name, params);
        } catch (NoSuchMethodException e) {
            throw new NoSuchMethodError(name);
        }
    }

    public void bind(String name, Remote obj)
        throws RemoteException, AlreadyBoundException, AccessException {
        try {
            ref.invoke(this, bind, new Object[] { name, obj }, bindHash);
        } catch (RuntimeException | RemoteException | AlreadyBoundException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public String[] list() throws RemoteException, AccessException {
        try {
            // list takes no arguments, so it passes null rather than an array; the reply is cast
            // to String[].
            return (String[]) ref.invoke(this, list, null, listHash);
        } catch (RuntimeException | RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public Remote lookup(String name)
        throws RemoteException, NotBoundException, AccessException {
        try {
            return (Remote) ref.invoke(this, lookup, new Object[] { name }, lookupHash);
        } catch (RuntimeException | RemoteException | NotBoundException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public void rebind(String name, Remote obj) throws RemoteException, AccessException {
        try {
            // rebind declares no AlreadyBoundException, so only runtime and remote exceptions come
            // back unwrapped here.
            ref.invoke(this, rebind, new Object[] { name, obj }, rebindHash);
        } catch (RuntimeException | RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public void unbind(String name)
        throws RemoteException, NotBoundException, AccessException {
        try {
            ref.invoke(this, unbind, new Object[] { name }, unbindHash);
        } catch (RuntimeException | RemoteException | NotBoundException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
}
