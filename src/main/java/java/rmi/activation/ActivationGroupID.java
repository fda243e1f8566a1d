/*
 * Identifies an activation group by a unique identifier created with each instance, together with
 * a reference to its activation system. Equality and the hash depend only on that identifier and
 * never on the system reference. When no system was supplied, getSystem looks it up in the RMI
 * naming registry on first use and caches the result.
 */
package java.rmi.activation;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.server.UID;

public class ActivationGroupID implements Serializable {

  private static final long serialVersionUID = -1648432278909740833L;

  /**
   * A new UID per instance means two IDs built with the same system are still unequal.
   */
  private java.rmi.server.UID uid = new UID();

  private java.rmi.activation.ActivationSystem system;

  public ActivationGroupID(java.rmi.activation.ActivationSystem system) {
    super();
    this.system = system;
  }

  public boolean equals(java.lang.Object obj) {
    try {
      if (obj instanceof ActivationGroupID == false) {
        return false;
      }
      ActivationGroupID rhs = (ActivationGroupID) obj;
      if (this.uid.equals(rhs.uid) == false) {
        return false;
      }
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  public java.rmi.activation.ActivationSystem getSystem() {
    if (this.system == null) {
      try {
    	  // The URL is built from the hostname and activation port system properties, so host a
    	  // and port 1234 give //a:1234/java.rmi.activation.ActivationSystem; an unset property
    	  // puts the text null into the URL.
    	  this.system = (ActivationSystem) Naming.lookup( "//" +  System.getProperty("java.rmi.server.hostname") + ":" + System.getProperty("java.rmi.activation.port") + "/java.rmi.activation.ActivationSystem");
      } catch (NotBoundException | MalformedURLException | RemoteException e) {
    	  // lookup failure leaves the system unset
      }
    }
    // Returns null if the lookup failed, and the next call tries the lookup again.
    return this.system;
  }

  public int hashCode() {
    return this.uid.hashCode();
  }
}
