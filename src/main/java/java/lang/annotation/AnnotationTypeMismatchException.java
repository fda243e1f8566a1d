package java.lang.annotation;

import java.lang.reflect.Method;

/**
 * Thrown by the AnnotationParser when it encounters an annotation of a given
 * type whose incorrect format doesn't match any of the field formats.  
 */
public class AnnotationTypeMismatchException extends RuntimeException {
	/**
	 * The element that describes the field within the Annotation that 
     * doesn't match the type of the element within the annotation instance.
     */
	private final Method	element;
	
	/**
	 * The type of the element within the instance that doesn't match the
	 * type of the field.
	 */
    private final String	foundType;
    
    /**
     * Fixed so that instances serialized earlier still deserialize; changing it makes those
     * streams unreadable.
     */
    private static final long serialVersionUID = 8125925355765570191L;
    
    /**
     * Creates an annotation type mismatch exception, describing an Annotation
     * of given type whose element of given element doesn't match the type
     * of that element in the instance.
     *
     * @param   element    the The element of the annotation. 
     * @param   foundType  the type of the element in the annotation instance 
     * which doesn't match the field type. 
     */
    public AnnotationTypeMismatchException(Method element,
                                           String foundType) {
		// String concatenation renders a null element or foundType as "null", so building the
		// message never throws on null arguments; both are stored exactly as given.
		super("Incorrectly typed data found for annotation element " 
			+ element + " (Found data of type " + foundType + ")");    	
		this.element = element;
		this.foundType = foundType;
    }
    
    /**
     * Returns the Method object for the element within the annotation that
     * doesn't match with it's instance.
     *
     * @return  element
     *
     */
    public Method element() {
    	return element;
    }
    
    /**
     * Returns the primitive type of the element within the instance that
     * doesn't match with the field description in the annotation 
     *
     * @return  foundType
     *
     */
    public String foundType() {
    	// Returned as stored, so it is null when the constructor got null.
    	return foundType;
    }

}
