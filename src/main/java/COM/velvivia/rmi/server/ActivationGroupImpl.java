/*
 * Runs the activatable objects of one activation group. newInstance loads the class named by a
 * descriptor and builds the object through its (ActivationID, MarshalledObject) constructor.
 * activeObject records an object that was activated elsewhere. inactiveObject removes an object
 * that has no pending calls. All three serialize their work per id with acquireLock and
 * releaseLock, which must always be paired, and they share the active table that maps ids to
 * ActiveEntry. After an operation has released its lock, checkInactiveGroup marks the group
 * inactive once the table and the lock list are both empty, reports this to the group monitor and
 * unexports the group; from then on every operation fails.
 */
package COM.velvivia.rmi.server;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.rmi.MarshalledObject;
import java.rmi.RMISecurityManager;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.activation.ActivationDesc;
import java.rmi.activation.ActivationException;
import java.rmi.activation.ActivationGroup;
import java.rmi.activation.ActivationGroupID;
import java.rmi.activation.ActivationID;
import java.rmi.activation.UnknownObjectException;
import java.rmi.server.RMIClassLoader;
import java.util.ArrayList;
import java.util.Hashtable;

/** Activation group that creates, tracks and deactivates the
  * activatable objects of one group.
  */

public class ActivationGroupImpl extends ActivationGroup
{
	private static final long serialVersionUID = -941969948961658606L;

	/**
	 * Pairs an active object with its marshalled form, which is made once here so that newInstance
	 * can return the same MarshalledObject when an id is requested again.
	 */
	private static class ActiveEntry
	{
		Remote impl;
		MarshalledObject mobj;

		ActiveEntry(Remote impl) throws ActivationException
		{
			this.impl = impl;
			try {
				// A null impl leaves mobj null instead of being marshalled; any marshalling
				// failure surfaces as ActivationException.
				if (impl != null) {
					mobj = new MarshalledObject(this.impl);
				}
			} catch (Exception ex) {
				throw new ActivationException(
				    "failed to marshal remote object", ex);
			}
		}
	}

	/** maps ActivationID to ActiveEntry */
	private Hashtable active = new Hashtable(101);

	/** flag to indicate if group is inactive */
	private boolean groupInactive = false;

	/** group's ActivationGroupID */
	private ActivationGroupID groupID;

	/** locks for assigning object */
	private ArrayList lockedIDs = new ArrayList();

	/** parameter types of the activation constructor */
	private static Class[] objConstrParams = new Class[2];

	/**
	 * Resolves the activation constructor's parameter types when the class loads; classForName
	 * turns a missing class into NoClassDefFoundError, so class initialization fails instead of
	 * leaving a null entry.
	 */
	static
	{
		objConstrParams[0] = ActivationGroupImpl.classForName(
		    "java.rmi.activation.ActivationID");
		objConstrParams[1] = ActivationGroupImpl.classForName(
		    "java.rmi.MarshalledObject");
	}

	/** Instantiate a new group, installing a security manager if none is set */
	public ActivationGroupImpl(ActivationGroupID groupID,
	    MarshalledObject data) throws RemoteException
	{
		super(groupID);
		// groupID is kept so newInstance can reject descriptors from other groups; the data
		// argument is not used.
		this.groupID = groupID;
		// An existing security manager is kept; a RuntimeException from installing one, such as a
		// SecurityException, is rethrown as RemoteException.
		if (System.getSecurityManager() == null) {
			try {
				System.setSecurityManager(new RMISecurityManager());
			} catch (RuntimeException ex) {
				throw new RemoteException("unable to set security manager", ex);
			}
		}
	}

	/** acquireLock locks the given id,
	  * waiting while an equal id is locked.
	  */

	private void acquireLock(ActivationID id)
	{
		ActivationID oid;

		// An id counts as locked while an equal element sits in lockedIDs; the first caller adds
		// its own instance and returns, later callers wait on the stored instance and start again
		// from the top after each wake-up.
		while (true) {
			synchronized (this) {
				int indexOf = lockedIDs.indexOf(id);
				if (indexOf < 0) {
					lockedIDs.add(id); /* lock ID (by adding to list) */
					break;
				} else { /* get the oid to wait for */
					oid = (ActivationID)lockedIDs.get(indexOf);
				}
			}
			// Re-checks under both monitors that the same stored instance is still listed; if it
			// was released between the two blocks, waiting would miss its notifyAll, so the loop
			// retries instead.
			synchronized (oid) {
				synchronized (this) {
					int indexOf = lockedIDs.indexOf(oid);
					if (indexOf < 0 || lockedIDs.get(indexOf) != oid)
						continue; /* the oid is no longer in list; retry */
				}
				// Interrupts are swallowed and the loop simply checks the list again, so this
				// method only returns while holding the lock.
				try {
					oid.wait();
				} catch (InterruptedException ie) {
				}
			}
		}
	}

	/** Records the specified Remote object as active and reports it to the group */
	public void activeObject(ActivationID id, Remote impl)
	    throws ActivationException, RemoteException
	{
		// The lock is held across the inactive check and the table update, so a concurrent
		// newInstance or inactiveObject on the same id cannot interleave.
		acquireLock(id);
		try {
			synchronized (this) {
				if (groupInactive)
					throw new ActivationException("group is inactive");
			}
			//only do something if not already present in table
			if (!active.containsKey(id)) {
				// A duplicate id is ignored; for a new id the monitor is told first, and the entry
				// is stored only if super.activeObject returns, so a failed report leaves no
				// entry.
				ActiveEntry entry = new ActiveEntry(impl);
				super.activeObject(id, entry.mobj);
				active.put(id, entry);
			}
		} finally {
			releaseLock(id);
		}
		// Runs after the lock is released so that lockedIDs can be empty when the group is judged.
		checkInactiveGroup();
	}

	/** check if group is now inactive */
	private void checkInactiveGroup()
	{
		synchronized (this) {
			// Inactive means no active entries and no id being worked on; callers release their
			// own lock before calling, so any held lock belongs to another operation.
			// groupInactive is never reset once true.
			if ((active.size() == 0) && (lockedIDs.size() == 0)) {
				groupInactive = true;
			}
		}
		// The monitor notification and the forced unexport run outside the monitor.
		if (groupInactive) {
			try {
				super.inactiveGroup(); /* call inactiveGroup on group monitor */
				unexportObject( /* deactivate group */
				    this,
				    true);
			} catch (Exception ex) {
				// failure to deactivate is ignored
			}
		}
	}

	/** Throws if the group is inactive, releasing the lock on id first.
	  */
	private void checkGroupActive(ActivationID id) throws ActivationException
	{
		// Callers must hold the lock on id; it is released here only on the failing path and kept
		// when the group is active.
		synchronized (this) {
			if (!groupInactive)
				return;
		}
		releaseLock(id);
		throw new ActivationException("group is inactive");
	}

	/** Deactivates the object with the given id if it has
	  * no pending calls.
	  */
	public boolean inactiveObject(ActivationID id)
	    throws ActivationException, RemoteException
	{
		acquireLock(id);
		checkGroupActive(id);
		// The lookup happens under the per-id lock, so the other operations cannot add or remove
		// this entry at the same moment.
		ActiveEntry entry = (ActiveEntry)active.get(id);
		if (entry == null) {
			releaseLock(id);
			throw new UnknownObjectException("object not active");
		}
		//call unexportObject with false to see if there are pending call
		if (ActivationGroup.unexportObject(entry.impl, false)) {
			//if got here, no pending calls.
			//the group's inactiveObject is called
			try {
				// If the monitor call throws, the finally still drops the entry and the lock
				// before the exception propagates, and checkInactiveGroup is skipped.
				super.inactiveObject(id);
			} finally {
				//remove from table
				active.remove(id);
				releaseLock(id);
			}
			checkInactiveGroup();
			return true;
		}
		// Pending calls keep the object exported and in the table; false tells the caller it was
		// not deactivated.
		releaseLock(id);
		checkInactiveGroup();
		return false;
	}

	/** Group's newInstance is defined by ActivationGroupImpl to
	  * load the class and construct the object.
	  */
	public MarshalledObject newInstance(ActivationID id, ActivationDesc desc)
	    throws ActivationException, RemoteException
	{
		// Checked before the lock is taken, so this failure needs no release.
		if (!groupID.equals(desc.getGroupID())) {
			throw new ActivationException("newInstance in wrong group");
		}
		acquireLock(id);
		checkGroupActive(id);
		//if already active, return marshalled version
		ActiveEntry entry = (ActiveEntry)active.get(id);
		// A repeat request returns the marshalled object made at first activation, without
		// constructing the object again.
		if (entry != null) {
			releaseLock(id);
			checkInactiveGroup();
			return entry.mobj;
		}
		// Every exit from here, success included, releases the lock in the finally; this path does
		// not run checkInactiveGroup.
		try {
			Object[] params = new Object[2];
			params[0] = id;
			params[1] = desc.getData();
			//Call RMIClassLoader to load class.
			Class cl = RMIClassLoader.loadClass(desc.getLocation(),
			    desc.getClassName());
			// the class must provide a constructor taking
			// an ActivationID and a MarshalledObject
			Constructor c = cl.getConstructor(objConstrParams);

			//construct the object with the id & MarshalledObject parameters.
			Remote impl = (Remote)c.newInstance(params);

			// Marshalling happens before the put, so an object that fails to marshal is not
			// recorded; the ActivationException from ActiveEntry is caught below and wrapped again
			// as unable to activate object.
			entry = new ActiveEntry(impl);
			active.put(id, entry);
			return entry.mobj;

		} catch (NoSuchMethodException ex) {
			throw new ActivationException(
			    "Activatable object must provide an activation constructor",
			    ex);
		} catch (InvocationTargetException ex) {
			// The constructor's own exception stays reachable as the cause.
			throw new ActivationException("exception in object constructor",
			    ex);
		} catch (Exception ex) {
			throw new ActivationException("unable to activate object", ex);
		} finally {
			releaseLock(id);
		}
	}

	/** release lock on ActivationID */
	private void releaseLock(ActivationID oid)
	{
		synchronized (this) {
			// The list is updated before notifying, so waiters woken in acquireLock see the id
			// gone when they scan the list again.
			lockedIDs.remove(oid);
		}
		synchronized (oid) {
			oid.notifyAll();
		}
	}

	/**
	  * static method to get class, without
	  * having to specify checked exception.
	  * It is needed by objConstrParams initialization.
	  */
	static Class classForName(String name)
	{
		try {
			// Rethrows any lookup failure as the unchecked NoClassDefFoundError, since a static
			// initializer cannot throw checked exceptions.
			return Class.forName(name);
		} catch (Exception e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
