/*
 * Finds the DGC interface's clean and dirty methods once, when the class initializes, and keeps
 * their hashes from UnicastServerRef.getMethodHash. Each call then goes to the RemoteRef given at
 * construction, with the long and boolean arguments boxed. Runtime and remote exceptions pass
 * through unchanged. Any other checked exception is wrapped in UnexpectedException, because the
 * DGC methods declare only RemoteException.
 */
package COM.velvivia.rmi.dgc;

import COM.velvivia.rmi.server.UnicastServerRef;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.dgc.DGC;
import java.rmi.dgc.Lease;
import java.rmi.dgc.VMID;
import java.rmi.server.ObjID;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

/**
 * The client's stub for the distributed garbage collector of another VM
 * (DGCImpl), used by DGCClient for its dirty and clean calls. Each method
 * is sent by its method hash (RemoteRef.invoke).
 */
public final class DGCImpl_Stub extends RemoteStub implements DGC {

    private static final long serialVersionUID = 2L;

    private static final Method clean = method("clean",
        new Class[] { ObjID[].class, long.class, VMID.class, boolean.class });
    private static final Method dirty = method("dirty",
        new Class[] { ObjID[].class, long.class, Lease.class });

    /**
     * Static fields are initialized in text order, so the hashes must come after the Method fields
     * they read; above them, they would receive null.
     */
    private static final long cleanHash = UnicastServerRef.getMethodHash(clean);
    private static final long dirtyHash = UnicastServerRef.getMethodHash(dirty);

    public DGCImpl_Stub(RemoteRef ref) {
        super(ref);
    }

    /**
     * A missing method throws NoSuchMethodError while the class initializes, so the stub class
     * cannot be used at all.
     */
    private static Method method(String name, Class[] params) {
        try {
            return DGC.class.getMethod(name, params);
        } catch (NoSuchMethodException e) {
            throw new NoSuchMethodError(name);
        }
    }

    public void clean(ObjID[] ids, long seqNum, VMID vmid, boolean strong)
        throws RemoteException {
        try {
            ref.invoke(this, clean, new Object[] { ids, new Long(seqNum), vmid, Boolean.valueOf(strong) }, cleanHash);
        } catch (RuntimeException | RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public Lease dirty(ObjID[] ids, long seqNum, Lease lease) throws RemoteException {
        try {
            // The server's reply is cast to Lease and handed back as the lease granted for the
            // ids.
            return (Lease) ref.invoke(this, dirty, new Object[] { ids, new Long(seqNum), lease }, dirtyHash);
        } catch (RuntimeException | RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
}
