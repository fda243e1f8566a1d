/*
 * Carries only a message, which it hands to ActivationException. The monitor and system interfaces
 * declare it, and ActivationGroup lets it pass.
 */
package java.rmi.activation;

/**
 * Thrown when an activation ID names no object that the group or the
 * activation system knows of.
 */
public class UnknownObjectException extends ActivationException {

  private static final long serialVersionUID = 3425547551622251430L;

  public UnknownObjectException(String s) {
	super(s);
  }
}
