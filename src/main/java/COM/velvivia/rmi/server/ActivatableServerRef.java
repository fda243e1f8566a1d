/*
 * Server-side reference for activatable objects, extending the unicast server ref with an
 * ActivationID that is written and read before the parent's externalized state. Client refs wrap a
 * unicast ref in an ActivatableRef that carries that ID. Stub and skeleton classes are found by
 * asking the activation system for the object's ActivationDesc, then loading the descriptor's
 * class name plus _Stub or _Skel from the descriptor's location.
 */
package COM.velvivia.rmi.server;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.rmi.Remote;
import java.rmi.StubNotFoundException;
import java.rmi.activation.ActivationDesc;
import java.rmi.activation.ActivationGroup;
import java.rmi.activation.ActivationID;
import java.rmi.server.RMIClassLoader;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.RemoteObject;
import java.rmi.server.RemoteRef;
import java.rmi.server.Skeleton;

public class ActivatableServerRef extends UnicastServerRef {

    private static final long serialVersionUID = 3566040227952146108L;
    /**
     * Assigned only in readExternal; the no-argument constructor leaves it null.
     */
    private ActivationID id;
	
    public ActivatableServerRef() {
        }
    
    public ActivatableServerRef(ActivationID activationID, int port, RMIClientSocketFactory clientSocketFactory, RMIServerSocketFactory serverSocketFactory) {
        throw new InternalError("uimplemented");
        }
    
    protected RemoteRef getClientRef() {
        // Wraps a new UnicastRef over the inherited ref in an ActivatableRef that carries this
        // object's activation ID.
        return new ActivatableRef(this.id, new UnicastRef(this.ref));
        }
    
    public String getRefClass(ObjectOutput out) {
    	// Either stream type gets the short class name; any other ObjectOutput gets an
    	// InternalError.
    	if((out instanceof MarshalOutputStream) ||
    			(out instanceof ObjectOutputStream))
    		return "ActivatableServerRef";
    	else throw new InternalError("ActivatableServerRef.writeExternal: server reference written to MarshalOutputStream");
        }
    
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    	// The order must mirror writeExternal: the ID comes first, then the parent's fields.
    	this.id = (ActivationID)in.readObject();
    	super.readExternal(in);
        }
    
    public void writeExternal(ObjectOutput out) throws IOException {
    	out.writeObject(this.id);
    	super.writeExternal(out);
        }
    
    Remote getStub(Remote remote) throws StubNotFoundException {
    	Class<?> stubClass = null;
    	ActivationDesc desc = null;
    	try {
    		// The remote object must already hold an ActivatableServerRef; any other ref fails
    		// this cast and ends in StubNotFoundException.
    		ActivatableServerRef serverRef = (ActivatableServerRef)((RemoteObject)remote).getRef();
    		desc = ActivationGroup.getSystem().getActivationDesc(serverRef.id);
    		stubClass = RMIClassLoader.loadClass(desc.getLocation(), desc.getClassName() + "_Stub");
    		// The stub is built through its single RemoteRef constructor and given this ref, not
    		// the ref read from the remote object.
    		return (Remote)stubClass.getConstructor(new Class[] { RemoteRef.class }).newInstance(
    				new Object[] { this });
    	} 
    	catch (Exception e) {
    		// desc is still null if the failure came before the descriptor was fetched, and the
    		// message then names null.
    		throw new StubNotFoundException("Can't create stub for class " + (desc != null ? desc.getClassName() : null), e);
    	}
    }
    
    /**
     * Static, so it works only from the ref found on the passed object; unlike getStub, it
     * swallows every exception or error, including a missing class.
     */
    static Skeleton getSkeleton(Remote remote) {
    	Class<?> skelClass = null;
    	ActivationDesc desc = null;
    	try {
    		ActivatableServerRef serverRef = (ActivatableServerRef)((RemoteObject)remote).getRef();
    		desc = ActivationGroup.getSystem().getActivationDesc(serverRef.id);
    		skelClass = RMIClassLoader.loadClass(desc.getLocation(), desc.getClassName() + "_Skel");
    		return (Skeleton)skelClass.newInstance();
    	} 
    	catch (Exception | Error e) {
    		// no skeleton available; the caller gets null
    	}
    	return null;
    }
}
