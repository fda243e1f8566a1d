/*
 * Remote interface that turns an activation identifier into a marshalled object, given a boolean
 * flag.
 */
package java.rmi.activation;

import java.rmi.MarshalledObject;
import java.rmi.Remote;
import java.rmi.RemoteException;

public interface Activator extends Remote {
	public MarshalledObject activate(ActivationID paramActivationID,
			boolean bool) throws UnknownObjectException,
			ActivationException, RemoteException;
}
