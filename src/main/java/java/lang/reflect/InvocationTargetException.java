package java.lang.reflect;

/**
 * An exception that represents some underlying exception that is thrown
 * by reflection.
 *
 * <p>The getTargetException method can be used to get the underlying exception.
 * 
 **/

public class InvocationTargetException extends Exception {
    /**
     * Stored apart from the cause so that getTargetException and getCause always return the same
     * object.
     */
    private Throwable target;
    
    private static final long serialVersionUID = 4085088731926701167L;
   
    /**
     * Construct an InvocationTargetException using the underlying exception.
     * 
     * @param target the underlying exception.
     */

    public InvocationTargetException(Throwable target) {
	// The message is null; the target also becomes the superclass cause.
	super(null, target);
	this.target = target;
    }

    /**
     * Construct an InvocationTargetException using the underlying exception,
     * and a string to describe the exception.
     * 
     * @param target the underlying exception.
     * @param message the message for the exception.
     */

    public InvocationTargetException(Throwable target, String message) {
	super(message, target);
	this.target = target;
    }

    /**
     * Construct an InvocationTargetException with a null target.
     *
     **/

    protected InvocationTargetException() {
	// Leaves target null, so getTargetException and getCause both return null.
	super(null, null);
    }
    
    /**
     * Get the underlying exception.
     *
     **/

    public Throwable getTargetException() {
	return target;
    }
    /**	
     * The target exception, as the cause.
     *
     **/
    public Throwable getCause()
    {
        return target;
    }

}
