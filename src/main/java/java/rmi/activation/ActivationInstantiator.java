/*
 * ActivationGroup implements this interface; newInstance receives an object's ID and descriptor
 * and answers with a MarshalledObject.
 */
package java.rmi.activation;

import java.rmi.MarshalledObject;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Creates the objects of a group on the activation system's behalf.
 */
public interface ActivationInstantiator extends Remote {

  MarshalledObject newInstance(ActivationID id, ActivationDesc desc)
      throws ActivationException, RemoteException;
}
