/*
 * Pairs an ObjID with the Endpoint where its object lives, and a flag telling whether the object
 * is exported in this VM. Exporting registers the object in ObjectTable and undoes that
 * registration if the endpoint fails. Writing checks that a local object is still exported;
 * reading gets the reference through DGCClient so its lease is managed, except for ids that
 * RMIUtil.ignoreObjID accepts.
 */
package COM.velvivia.rmi.transport;

import COM.velvivia.rmi.server.MarshalInputStream;
import COM.velvivia.rmi.server.MarshalOutputStream;
import COM.velvivia.rmi.server.ObjectTable;
import COM.velvivia.rmi.server.Target;
import COM.velvivia.rmi.util.RMIUtil;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.ObjID;

public class LiveRef {

    public ObjID                                                    _objid;
    public Endpoint                                                 _endpoint;
    public boolean                                                  _local;

    public LiveRef(ObjID id, Endpoint endpoint, boolean local) {
        _objid = id;
        _endpoint = endpoint;
        _local = local;
    }

    public ObjID getObjID() {
        return _objid;
    }

    public Endpoint getEndpoint() {
        return _endpoint;
    }

    public boolean isLocal() {
        return _local;
    }

    /**
     * Any Error, RuntimeException or RemoteException from the endpoint removes the target before
     * rethrowing, so a failed export leaves no ObjectTable entry.
     */
    public LiveRef exportObject(Remote impl, Target.Dispatcher dispatch, Remote stub) throws RemoteException {
        Target target;
        ObjID id = _objid;
        if(RMIUtil.ignoreObjID(id)) {
            target = ObjectTable.putSpecial(id, impl);
        }
        else {
            target = ObjectTable.put(id, impl);
        }
        Endpoint endpoint;
        try {
            endpoint = _endpoint.exportObject(target, dispatch, stub);
        }
        catch(Error error) {
            target.remove();
            throw error;
        }
        catch(RuntimeException runtimeexception) {
            target.remove();
            throw runtimeexception;
        }
        catch(RemoteException remoteexception) {
            target.remove();
            throw remoteexception;
        }
        // When the endpoint is unchanged this ref is returned as is; otherwise a new local ref
        // carries the endpoint actually used.
        if(endpoint == _endpoint) {
            return this;
        }
        else {
            return new LiveRef(_objid, endpoint, true);
        }
    }

    public void write(ObjectOutput out) throws IOException {
        ObjID id = _objid;
        Endpoint endpoint = _endpoint;
        boolean local = isLocal();
        // A local ref may be written only while its target is in ObjectTable and still holds a
        // remote object; otherwise marshalling fails with an IOException.
        if(local) {
            Target target = ObjectTable.getTarget(id);
            if(target == null) {
                throw new IOException("attempt to marshal unexported reference: " + endpoint);
            }
            if(target.getRemote() == null) {
                throw new IOException("attempt to marshal unexported reference: " + endpoint);
            }
        }
        // The write order is endpoint, ObjID, then the local flag, matching the order read
        // expects.
        endpoint.write(out);
        id.write(out);
        out.writeBoolean(local);
        // For local refs on a MarshalOutputStream the id is recorded via setAcknowledge.
        if(local && (out instanceof MarshalOutputStream)) {
            MarshalOutputStream marshaloutputstream = (MarshalOutputStream)out;
            marshaloutputstream.setAcknowledge(id);
        }
    }

    /**
     * Equality uses only ObjID and endpoint, so local and remote refs to the same object compare
     * equal.
     */
    public boolean equals(Object other) {
        if(other instanceof LiveRef) {
            LiveRef ref = (LiveRef)other;
            if(_objid.equals(ref._objid) && _endpoint.equals(ref._endpoint)) {
                return true;
            }
        }
        return false;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer("ref: [");
        buffer.append("endpoint:").append(_endpoint).append("(");
        if(isLocal()) {
            buffer.append("local");
        }
        else {
            buffer.append("remote");
        }
        buffer.append("),objID:");
        buffer.append(_objid);
        buffer.append("]");
        return buffer.toString();
    }

    public static LiveRef read(ObjectInput in, boolean isJDK1_2) throws ClassNotFoundException, IOException {
        LiveRef ref;
        boolean local;
        // isJDK1_2 chooses between TCPEndpoint.readObject2 and readObject, so the flag must match
        // the format the writer used.
        TCPEndpoint endpoint = isJDK1_2 ? TCPEndpoint.readObject2(in) : TCPEndpoint.readObject(in);
        ObjID id = ObjID.read(in);
        local = in.readBoolean();
        if(RMIUtil.ignoreObjID(id)) {
            ref = new LiveRef(id, endpoint, false);
        }
        else {
            // On a MarshalInputStream the ref is parked without a dirty call and the id and
            // endpoint are enqueued on the stream; any other stream triggers a dirty call at once,
            // and a failed one yields null.
            if(in instanceof MarshalInputStream) {
                MarshalInputStream type = (MarshalInputStream)in;
                ref = DGCClient.get_surrogate(id, endpoint, false);
                type.enqueue(id, endpoint);
                if(local) {
                    type.setAcknowledge(true);
                }
            }
            else {
                ref = DGCClient.get_surrogate(id, endpoint, true);
            }
        }
        return ref;
    }

    /**
     * ObjectTable assigns the ObjID here; the other overload uses the caller's id.
     */
    public static LiveRef exportObject(Endpoint endpoint, Remote impl, Target.Dispatcher dispatch, Remote stub) throws RemoteException {
        return _exportObject(ObjectTable.put(impl), endpoint, dispatch, stub);
    }

    public static LiveRef exportObject(ObjID id, Endpoint endpoint, Remote impl, Target.Dispatcher dispatch, Remote stub) throws RemoteException {
        Target target;
        if(RMIUtil.ignoreObjID(id)) {
            target = ObjectTable.putSpecial(id, impl);
        }
        else {
            target = ObjectTable.put(id, impl);
        }
        return _exportObject(target, endpoint, dispatch, stub);
    }

    private static LiveRef _exportObject(Target target, Endpoint endpoint, Target.Dispatcher dispatch, Remote stub)throws RemoteException{
        Endpoint exportObject;
        try{
            exportObject = endpoint.exportObject(target, dispatch, stub);
        }catch(Error e){
            target.remove();
            throw e;
        }catch(RuntimeException e){
            target.remove();
            throw e;
        }catch(RemoteException e){
            target.remove();
            throw e;
        }
        // The new ref is always local and takes its id from the target.
        return new LiveRef(target.getObjID(), exportObject, true);
    }
}
