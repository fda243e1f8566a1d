/*
 * Wraps a throwable, such as a checked one thrown from a proxy handler, in a RuntimeException; it
 * is kept both as the superclass cause and in its own field, which getCause returns.
 */
package java.lang.reflect;

public class UndeclaredThrowableException extends RuntimeException {
	private static final long serialVersionUID = 330127114055056639L;
	Throwable undeclaredThrowable;
	
	public UndeclaredThrowableException(Throwable undeclaredThrowable) {
		this(undeclaredThrowable, null);
	}
	public UndeclaredThrowableException(Throwable undeclaredThrowable, String message) {
		super(message, undeclaredThrowable);
		this.undeclaredThrowable = undeclaredThrowable;
	}
	public Throwable getUndeclaredThrowable() {
		return undeclaredThrowable;
	}
	public Throwable getCause() {
		return undeclaredThrowable;
	}
}
