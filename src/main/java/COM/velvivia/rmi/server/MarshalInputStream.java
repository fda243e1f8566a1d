/*
 * Object input stream that reads a class annotation after each class descriptor and loads classes
 * through RMIClassLoader with it. safe_mode lets local class resolution win before the annotation
 * is used. The stream also collects the ObjIDs of remote references through enqueue, and dequeue
 * sends them all in one dirty call to the first endpoint given. The acknowledge flag only stores
 * whether the reader should send an acknowledgement.
 */
package COM.velvivia.rmi.server;

import COM.velvivia.rmi.transport.DGCClient;
import COM.velvivia.rmi.transport.Endpoint;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.rmi.server.ObjID;
import java.rmi.server.RMIClassLoader;
import java.util.ArrayList;

public class MarshalInputStream extends ObjectInputStream {
    public boolean safe_mode = false;
    public boolean acknowledge = false;

    /**
     * The queue and the endpoint are created together on the first enqueue; later endpoints are
     * ignored, so one batch goes to one endpoint.
     */
    private ArrayList _queue;
    private Endpoint _endpoint;

    public MarshalInputStream(InputStream in) throws IOException {
        super(in);
    }

    public boolean getAcknowledge() {
        return (acknowledge);
    }

    public void setAcknowledge(boolean ack) {
        acknowledge = ack;
    }
    public void enqueue(ObjID id, Endpoint endpoint) {
        if (_queue == null) {
            _queue = new ArrayList(10);
            _endpoint = endpoint;
        }
        _queue.add(id);
    }
    /** Sends a dirty call for all queued ids and clears the queue. */
    public void dequeue() {
        // An empty queue means no call; both fields are cleared afterwards, so the next enqueue
        // starts a fresh batch.
        if (_queue != null) {
            ObjID array[] = new ObjID[_queue.size()];
            array = (ObjID[])_queue.toArray(array);
            DGCClient.dirty_call(array, _endpoint);
            _endpoint = null;
            _queue = null;
        }
    }

    protected Class resolveClass(ObjectStreamClass desc)
        throws IOException, ClassNotFoundException {
        /* Obtain class name and annotation: */
        String      name = desc.getName();
        // The annotation is read even in safe mode, because it follows the descriptor in the
        // stream; skipping it would put every later read out of step.
        Object      annotation = readAnnotation();
        
        /*
         * In Safe Mode, try the local class path first.
         */
        if (safe_mode) {
            try {
                return super.resolveClass(desc);
            } catch (ClassNotFoundException cnfe) {
                /* fall through... */
            }
        }
        /*
         * Load class from annotation or elsewhere:
         */
        if (annotation != null && annotation instanceof String) {
            // A String annotation is used as the codebase to load from.
            return (RMIClassLoader.loadClass((String)annotation, name));
        } else {
            // A null or non-String annotation falls back to loading by name alone.
            return (RMIClassLoader.loadClass(name));
        }
    }

    protected Class<?> resolveProxyClass(String[] ifaces) throws IOException,
            ClassNotFoundException {
        Object annotation = readAnnotation();

        /*
         * In Safe Mode, try the local loaders first.
         */
        if (safe_mode) {
            try {
                return super.resolveProxyClass(ifaces);
            } catch (ClassNotFoundException cnfe) {
                /* fall through... */
            }
        }
        /*
         * If loading in Safe Mode didn't work, use annotation:
         */
        if (annotation != null && !(annotation instanceof String)) {
            // Unlike resolveClass, a non-String annotation is an error here, while null passes
            // through to loadProxyClass.
            throw new ClassNotFoundException("bad proxy annotation");
        }
        return (RMIClassLoader.loadProxyClass((String)annotation, ifaces,
                                              null));
    }
    
    protected Object readAnnotation() throws IOException, ClassNotFoundException {
		return (readObject());
    }
}
