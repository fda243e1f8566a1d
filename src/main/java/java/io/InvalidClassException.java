/*
 * Serialization exception that can carry a class name, which getMessage puts in front of the
 * detail message.
 */
package java.io;

public class InvalidClassException extends ObjectStreamException {
	
	private static final long serialVersionUID = -4333316296251054416L;

	public String classname;

	public InvalidClassException(String detailMessage) {
		super(detailMessage);
	}

	public InvalidClassException(String classname, String detailMessage) {
		super(detailMessage);
		this.classname = classname;
	}

	/**
	 * Example: class name Foo and detail bad give "Foo; bad"; a null class name gives just "bad".
	 */
	public String getMessage() {
		return ((classname == null) ? "" : (classname + "; ")) + super.getMessage();
	}
}
