/*
 * activate hands this ID to the activator, which returns the stub in marshalled form, and then
 * unmarshals it for the caller.
 */
package java.rmi.activation;

import java.io.Serializable;
import java.rmi.MarshalledObject;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.UID;

/**
 * Identifies an activatable object: the activator that activates it and a
 * unique id. Equality and hashing depend on the id alone.
 */
public class ActivationID implements Serializable {

  private static final long serialVersionUID = -4608673054848209235L;

  /**
   * Each instance gets a new UID, so two IDs made for the same activator are unequal. A serialized
   * copy keeps its UID and stays equal.
   */
  private UID uid = new UID();

  private Activator activator;

  public ActivationID(Activator activator) {
    this.activator = activator;
  }

  /**
   * Asks the activator for the object and returns its stub.
   */
  public Remote activate(boolean force)
      throws ActivationException, UnknownObjectException, RemoteException {
    try {
      MarshalledObject mobj = activator.activate(this, force);
      return (Remote) mobj.get();
    } catch (RemoteException e) {
      throw e;
    } catch (java.io.IOException e) {
      throw new ActivationException("unable to unmarshal the stub", e);
    } catch (ClassNotFoundException e) {
      throw new ActivationException("unable to load the stub class", e);
    }
  }

  public boolean equals(Object obj) {
    return obj instanceof ActivationID && uid.equals(((ActivationID) obj).uid);
  }

  public int hashCode() {
    return uid.hashCode();
  }
}
