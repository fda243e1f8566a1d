/*
 * Abstract transport address of a remote object that can be written to and read from an object
 * stream, and that exports a Target, returning the endpoint to publish.
 */
package COM.velvivia.rmi.transport;

import COM.velvivia.rmi.server.Target;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.rmi.Remote;
import java.rmi.RemoteException;

public abstract class Endpoint {

    public Endpoint(){
    }

    public abstract void write(ObjectOutput objectoutput) throws IOException;

    public abstract void read(ObjectInput objectinput) throws ClassNotFoundException, IOException;

    /**
     * The returned endpoint may differ from this one; LiveRef compares the two to decide whether
     * to make a new LiveRef.
     */
    public abstract Endpoint exportObject(Target target, Target.Dispatcher dispatcher, Remote remote) throws RemoteException;
}
