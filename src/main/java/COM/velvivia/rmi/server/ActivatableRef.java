/*
 * Wraps the RemoteRef of an activatable object. invoke and newCall forward to it. When the object
 * can't be reached they activate it through the ActivationID, take the fresh object's ref and try
 * once more, and a second failure goes to the caller. Serialization writes the ID, the inner ref's
 * class name and the inner ref's own data, and reading rebuilds the inner ref from that name. Hash
 * and equality use only the ID, so refs to one activatable object stay equal across activations.
 */
package COM.velvivia.rmi.server;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Method;
import java.rmi.ConnectException;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.activation.ActivationException;
import java.rmi.activation.ActivationID;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.RemoteObject;
import java.rmi.server.RemoteRef;

/**
 * The client's reference to an activatable object: its activation ID and
 * the reference to the object while it is active. A call that finds the
 * object gone activates it through the ID and is tried once more.
 */
public class ActivatableRef implements RemoteRef {

    private static final long serialVersionUID = 7579060052569229166L;

    private ActivationID id;
    /**
     * Replaced by activate. After the no-argument constructor it stays null until readExternal
     * sets it.
     */
    private RemoteRef ref;

    /** No-args constructor, needed to read the ref from a stream. */
    public ActivatableRef() {
    }

    public ActivatableRef(ActivationID id, RemoteRef ref) {
        this.id = id;
        this.ref = ref;
    }

    public Object invoke(Remote obj, Method method, Object[] params, long opnum)
        throws Exception {
        try {
            return ref.invoke(obj, method, params, opnum);
        } catch (ConnectException e) {
            activate();
        } catch (NoSuchObjectException e) {
            activate();
        }
        // Reached only once activate has succeeded; any exception from this second try goes to the
        // caller.
        return ref.invoke(obj, method, params, opnum);
    }

    /**
     * Synchronized, so that callers failing at the same time activate one after another. A failed
     * activation turns into a RemoteException that ends the call.
     */
    private synchronized void activate() throws RemoteException {
        try {
            // Passing true forces the activator to produce a fresh reference; the returned stub is
            // cast to RemoteObject to take its RemoteRef.
            ref = ((RemoteObject) id.activate(true)).getRef();
        } catch (ActivationException e) {
            throw new RemoteException("activation failed", e);
        }
    }

    public RemoteCall newCall(RemoteObject obj, Operation[] op, int opnum, long hash)
        throws RemoteException {
        try {
            return ref.newCall(obj, op, opnum, hash);
        } catch (ConnectException e) {
            activate();
        }
        return ref.newCall(obj, op, opnum, hash);
    }

    /**
     * Calls that already hold a RemoteCall go straight to the inner ref, with no activation and no
     * retry.
     */
    public void invoke(RemoteCall call) throws Exception {
        ref.invoke(call);
    }

    public void done(RemoteCall call) throws RemoteException {
        ref.done(call);
    }

    /**
     * Returns the same name whatever out is, so a reader of this ref can load this class the same
     * way readExternal loads the inner one.
     */
    public String getRefClass(ObjectOutput out) {
        return "ActivatableRef";
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(id);
        // The order here (ID, class name, then the inner ref's data) is the order readExternal
        // reads, and the two must stay in step.
        out.writeUTF(ref.getRefClass(out));
        ref.writeExternal(out);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        id = (ActivationID) in.readObject();
        String refClass = in.readUTF();
        try {
            // A name R read from the stream loads COM.velvivia.rmi.server.R, which needs a public
            // no-argument constructor. If it can't be made, a ClassNotFoundException carrying that
            // name is thrown.
            ref = (RemoteRef) Class.forName("COM.velvivia.rmi.server." + refClass).newInstance();
        } catch (InstantiationException e) {
            throw new ClassNotFoundException(refClass, e);
        } catch (IllegalAccessException e) {
            throw new ClassNotFoundException(refClass, e);
        }
        ref.readExternal(in);
    }

    public int remoteHashCode() {
        return id.hashCode();
    }

    public boolean remoteEquals(RemoteRef other) {
        // Only activatable refs with equal IDs match; the inner refs are not compared.
        return other instanceof ActivatableRef && id.equals(((ActivatableRef) other).id);
    }

    public String remoteToString() {
        return "ActivatableRef [" + ref.remoteToString() + "]";
    }
}
