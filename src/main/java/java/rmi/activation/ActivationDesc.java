/*
 * Holds the four values it was constructed with and hands them back unchanged. There are no
 * setters, and the MarshalledObject is shared with the caller, not copied.
 */
package java.rmi.activation;

import java.io.Serializable;
import java.rmi.MarshalledObject;

/**
 * What the activation system keeps to activate an object: its group, the
 * class to construct, where the class is loaded from, and the data passed
 * to its activation constructor.
 */
public final class ActivationDesc implements Serializable {

  private static final long serialVersionUID = 7455834104417690957L;

  private ActivationGroupID groupID;
  private String className;
  private String location;
  private MarshalledObject data;

  /**
   * No argument is checked, so null values are kept and returned as given.
   */
  public ActivationDesc(ActivationGroupID groupID, String className,
                        String location, MarshalledObject data) {
    this.groupID = groupID;
    this.className = className;
    this.location = location;
    this.data = data;
  }

  public ActivationGroupID getGroupID() {
    return groupID;
  }

  public String getClassName() {
    return className;
  }

  public String getLocation() {
    return location;
  }

  public MarshalledObject getData() {
    return data;
  }
}
