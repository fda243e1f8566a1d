package java.lang;

public class TypeNotPresentException extends RuntimeException {
    /**
     * The name of the type which could not be found.
     */
    private final String typeName;
    
    /**
     * Construct a {@code TypeNotPresentException} for the named
     * type, using the specified cause.
     * @param typeName the fully qualified name of the missing type
     * @param cause the exception that prevented the type from being
     * made available to the caller.
     */
    public TypeNotPresentException(String typeName, Throwable cause) {
        // A typeName of "a.B" gives the message "Type a.B not present". A null name appears as
        // "null".
        super("Type " + typeName + " not present", cause);
        this.typeName = typeName;
    }
    
    /**
     * Returns the fully qualified name of the unavailable type.
     * @return the fully qualified name of the unavailable type
     */
    public String typeName() {return typeName;}
        
    /** Use serialVersionUID for interoperability. */
    private static final long serialVersionUID = -5101214195716534496L;
}
