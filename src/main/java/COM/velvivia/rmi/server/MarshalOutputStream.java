/*
 * Object output stream paired with MarshalInputStream. It writes each class's RMIClassLoader
 * annotation right after the class descriptor, so the reader can load classes from it. It also
 * replaces remote objects with their stubs, so references travel instead of the objects
 * themselves. The constructor turns on object replacement inside doPrivileged, and replaceObject
 * depends on that. acknowledge only holds an ObjID that RMIOutputStream reads after a write.
 */
package COM.velvivia.rmi.server;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.server.ObjID;
import java.rmi.server.RMIClassLoader;
import java.rmi.server.RemoteObject;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class MarshalOutputStream extends ObjectOutputStream {
    ObjID acknowledge;

    /**
     * The action is passed to doPrivileged in the constructor because enableReplaceObject checks a
     * serialization permission when a security manager is set.
     */
    public PrivilegedAction pa = new PrivilegedAction() {
        public Object run() {
            proxyEnableReplaceObject(); /* enable object replacement */
            return (null);
        }
    };

    public MarshalOutputStream(OutputStream out) throws IOException {
        super(out);
        AccessController.doPrivileged(pa);
    }
    
    public ObjID getAcknowledge() {
        return (acknowledge);
    }
    public void setAcknowledge(ObjID id) {
        acknowledge = id;
    }

    public void proxyEnableReplaceObject() {
        enableReplaceObject(true);
    }

    /** Writes the RMIClassLoader annotation of the class being serialized.
      */
    protected void annotateClass(Class clazz)
	        throws IOException {
        // Exactly one object is written per class, even a null annotation, so readAnnotation on
        // the other side always has one to consume.
        writeAnnotation(RMIClassLoader.getClassAnnotation(clazz));
    }

    /** Proxy classes are annotated the same way as other classes.
     */
    protected void annotateProxyClass(Class clazz) throws IOException {
        annotateClass(clazz);
    }

    /** Called by Java's serialization, given the object to be 
      * serialized, it replaces it with something else if
      * necesary.
      */
    protected Object replaceObject(Object object) throws IOException {
        Object result = object;
        // Objects that are not Remote pass through unchanged.
        if (object instanceof Remote) {
            /* Replace each Remote object by its stub:
			 */
            if (object instanceof RemoteStub) {
                /* An existing stub is only replaced if it
			     * refers to a local object:
			     */
                RemoteStub stub = (RemoteStub)object;
                // A stub is left as it is unless isLocal judges it local; only then is it swapped
                // for the result of toStub.
                if (isLocal(stub)) {
                    try {
                        // A NoSuchObjectException leaves the original stub to be written.
                        result = RemoteObject.toStub((Remote)object);
                    } catch (NoSuchObjectException e) {
                    }
                }
            } else {
                try {
                    // Any other Remote, such as an exported implementation, is replaced by its
                    // stub; if toStub throws NoSuchObjectException, the object is written
                    // unchanged.
                    result = RemoteObject.toStub((Remote)object);
                } catch (NoSuchObjectException e) {
                }
            }
        }
        return (result);
    }

    /** Writes a class annotation to the stream.
      */
    protected void writeAnnotation(Object annotation) throws IOException {
        writeObject(annotation);
    }

    /** isLocal decides if a Remote stub reference is local
      * so that it has to be replaced by a stub.
      */
    private boolean isLocal(RemoteStub stub) {
        /*
		 * References other than UnicastRef and UnicastRef2
		 * are treated as local.
		 */
        RemoteRef ref = stub.getRef();
        // getRefClass(null) names the reference type; a UnicastRef or UnicastRef2 reference goes
        // on to the locality check, and any other type returns true.
        String rClass = ref.getRefClass(null);
        if (!"UnicastRef".equals(rClass) && !"UnicastRef2".equals(rClass)) {
            return (true);
        }
        // Casts to this package's UnicastRef and asks its ref whether it is local.
        return (((UnicastRef)ref).ref.isLocal()); /* isLocal */
    }
}
