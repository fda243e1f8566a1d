/*
 * ActivationGroup.createGroup calls activeGroup once the group object is built, passes the group
 * itself as the instantiator, and keeps the returned monitor. getActivationDesc looks up the
 * descriptor held for an ID.
 */
package java.rmi.activation;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The activation system: it keeps the activation descriptors and is told
 * by each group, once the group has started, that the group is active.
 */
public interface ActivationSystem extends Remote {

  ActivationDesc getActivationDesc(ActivationID id)
      throws ActivationException, UnknownObjectException, RemoteException;

  /**
   * Records the started group and returns the monitor it reports to.
   */
  ActivationMonitor activeGroup(ActivationGroupID id,
                                ActivationInstantiator group,
                                long incarnation)
      throws ActivationException, RemoteException;
}
