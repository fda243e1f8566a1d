/*
 * Checked exception for activation failures that stores an optional nested cause in the public
 * detail field, returns it as the cause and appends its text to the message.
 */
package java.rmi.activation;

public class ActivationException extends Exception {

  private static final long serialVersionUID = -4320118837291406071L;
  
  public Throwable detail;

  public ActivationException() {
	super(null, null);
	this.detail = null;
  }

  public ActivationException(String format) {
	super(format, null);
	this.detail = null;
  }

  public ActivationException(String format, Throwable detail) {
	super(format, detail);
	this.detail = detail;
  }

  public Throwable getCause() {
	return this.detail;
  }

  public String getMessage() {
	String msg = super.getMessage();
	if (this.detail != null) {
	  // String.valueOf turns a null base message into the text "null", so the result then reads
	  // "null; nested exception is:" followed by the cause.
	  msg = String.valueOf(msg) + "; nested exception is: \n\t" + detail;
	}
	return msg;
  }
}
