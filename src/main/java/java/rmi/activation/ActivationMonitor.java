/*
 * ActivationGroup obtains its monitor from ActivationSystem.activeGroup and forwards its calls to
 * it. Only inactiveGroup carries the incarnation that the group was created with.
 */
package java.rmi.activation;

import java.rmi.MarshalledObject;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Told by a group when its objects become active or inactive and when the
 * group itself becomes inactive.
 */
public interface ActivationMonitor extends Remote {

  void inactiveObject(ActivationID id)
      throws UnknownObjectException, RemoteException;

  void activeObject(ActivationID id, MarshalledObject obj)
      throws UnknownObjectException, RemoteException;

  void inactiveGroup(ActivationGroupID id, long incarnation)
      throws ActivationException, RemoteException;
}
