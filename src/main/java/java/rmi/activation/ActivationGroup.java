/*
 * The static currGroup, and each group's monitor and incarnation, are set only at the end of a
 * successful createGroup, under the class lock. A failure therefore leaves the VM without a group,
 * and createGroup may be called again. getSystem needs that group to exist, and the forwarding
 * methods need its monitor.
 */
package java.rmi.activation;

import java.lang.reflect.InvocationTargetException;
import java.rmi.MarshalledObject;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RMIClassLoader;
import java.rmi.server.UnicastRemoteObject;

/**
 * The group of activatable objects that this VM runs. createGroup builds
 * it from its descriptor and tells the activation system that it is
 * active; the group then reports its objects to the monitor it got back.
 */
public abstract class ActivationGroup extends UnicastRemoteObject
    implements ActivationInstantiator {

  private static final long serialVersionUID = -7696947875314805420L;

  private ActivationGroupID groupID;
  /**
   * Null until createGroup stores the activation system's answer.
   */
  private ActivationMonitor monitor;
  /**
   * The incarnation passed to createGroup, sent back by inactiveGroup.
   */
  private long incarnation;

  /** The group of this VM, once created. */
  private static ActivationGroup currGroup;

  protected ActivationGroup(ActivationGroupID groupID) throws RemoteException {
    super();
    this.groupID = groupID;
  }

  public abstract void activeObject(ActivationID id, Remote obj)
      throws ActivationException, UnknownObjectException, RemoteException;

  /**
   * Reports to the monitor and always returns true; an exception from the monitor propagates
   * instead.
   */
  public boolean inactiveObject(ActivationID id)
      throws ActivationException, UnknownObjectException, RemoteException {
    monitor.inactiveObject(id);
    return true;
  }

  protected void activeObject(ActivationID id, MarshalledObject mobj)
      throws ActivationException, UnknownObjectException, RemoteException {
    monitor.activeObject(id, mobj);
  }

  protected void inactiveGroup() throws ActivationException, RemoteException {
    monitor.inactiveGroup(groupID, incarnation);
  }

  /**
   * Creates this VM's group: loads the descriptor's class, constructs it
   * with the group ID and the descriptor's data, and reports it to the
   * activation system named by the ID.
   */
  public static synchronized ActivationGroup createGroup(ActivationGroupID id,
      ActivationGroupDesc desc, long incarnation) throws ActivationException {
    // Allows only one group per VM: a second call fails, even with a different ID.
    if (currGroup != null)
      throw new ActivationException("group already exists");
    ActivationGroup group;
    try {
      // getConstructor finds only a public constructor taking (ActivationGroupID,
      // MarshalledObject). A missing class, a missing constructor or a class that is not an
      // ActivationGroup all land in the general catch below.
      Class cl = RMIClassLoader.loadClass(desc.getLocation(), desc.getClassName());
      group = (ActivationGroup) cl.getConstructor(
          new Class[] { ActivationGroupID.class, MarshalledObject.class })
          .newInstance(new Object[] { id, desc.getData() });
    } catch (InvocationTargetException e) {
      throw new ActivationException("exception in group constructor",
                                    e.getTargetException());
    } catch (Exception e) {
      throw new ActivationException("unable to create activation group", e);
    }
    ActivationSystem system = id.getSystem();
    // The group object exists at this point but is not recorded, so a later createGroup can try
    // again.
    if (system == null)
      throw new ActivationException("activation system not found");
    try {
      group.monitor = system.activeGroup(id, group, incarnation);
    } catch (RemoteException e) {
      throw new ActivationException("unable to report the group active", e);
    }
    // These are set last, after the system has answered, so currGroup never refers to a group that
    // has no monitor.
    group.incarnation = incarnation;
    currGroup = group;
    return group;
  }

  /**
   * The activation system of this VM's group.
   */
  public static synchronized ActivationSystem getSystem() throws ActivationException {
    if (currGroup == null)
      throw new ActivationException("no activation group in this VM");
    return currGroup.groupID.getSystem();
  }
}
