/*
 * Creates arrays reflectively and reads or writes their elements. newInstance checks its arguments
 * and turns the component type and number of dimensions into an array type descriptor. It resolves
 * that descriptor to a Class through the component type's loader, or through Class.forName when
 * getLoader gives null. It then passes that class and the dimension lengths to the native
 * multiNewArray. Length and element access are native.
 */
package java.lang.reflect;

import COM.velvivia.PercClassLoader.PercLoader;

/**
 * A class that provides the functionality of set/get data in an array.
 */

public final class Array {
    /**
     * The JVM limits an array type to 255 dimensions; this check applies to the number of lengths
     * passed in.
     */
    private static final int MAX_ARRAY_DIM = 255;

    private Array() {}
    
    public static Object newInstance(Class<?> componentType,
				     int length)
	throws NegativeArraySizeException {
	// A single length is handled as a one-dimensional request through the general path.
	return newInstance(componentType, new int[] { length });
    }
    
    public static Object newInstance(Class<?> componentType,int[] dimensions)
	throws IllegalArgumentException, NegativeArraySizeException {
	Class arrayObj;
	StringBuffer sb;
	
	if (componentType == null) {
	    throw new NullPointerException();
	}
	// An empty dimensions array names no array type, so it is rejected; a null one fails with
	// NullPointerException when its length is read.
	if (dimensions.length == 0) {
	    throw new IllegalArgumentException();
	}
	if (dimensions.length > MAX_ARRAY_DIM) {
	    throw new IllegalArgumentException();
	}
	
	// void has no array type, so it is rejected before any descriptor is built.
	if (componentType == java.lang.Void.TYPE) {
	    throw new IllegalArgumentException();
	}
	
	// Construct a string describing a reference to an array of the specified 
	// component type and dimensions.
	sb = new StringBuffer();
	
	String aref = componentType.getName();
	
	/* If reference type is primitive, build the descriptor from the
	 * primitive type code. Otherwise, build an array reference type
	 * string from the class name.
	 */
	if (componentType.isPrimitive()) {
	    // add '[' for each dimension. 
	    for (int i = 0; i < dimensions.length; i++) {
	        sb.append('[');
	    }
	    // make array class based on primitive type
	    if (componentType == java.lang.Boolean.TYPE) {
	        // Each primitive maps to its one-letter descriptor code after one '[' per dimension;
	        // int with dimensions {2,3} gives "[[I".
	        sb.append("Z");
	    } else if (componentType == java.lang.Byte.TYPE) {
			sb.append("B");
	    } else if (componentType == java.lang.Character.TYPE) {
			sb.append("C");
	    } else if (componentType == java.lang.Float.TYPE) {
			sb.append("F");
	    } else if (componentType == java.lang.Double.TYPE) {
			sb.append("D");
	    } else if (componentType == java.lang.Short.TYPE) {
			sb.append("S");
	    } else if (componentType == java.lang.Integer.TYPE) {
			sb.append("I");
	    } else if (componentType == java.lang.Long.TYPE) {
			sb.append("J");
	    } else {
			throw new InternalError("illegal component type");
	    }
	} /* end prim type  */else {
	    int cIndex = 0;
	    int dims=0;
	    // An array component type already carries its own brackets. They are copied first and
	    // counted, so substring(dims) later drops them; for String[] with one new dimension,
	    // "[Ljava.lang.String;" becomes "[[Ljava.lang.String;".
	    while (aref.charAt(cIndex) == '[') {
	        dims++; // count the number of existing dims in class 
	        sb.append('[');
	        cIndex++;
	    }
	    // Add the '[' for each new dimension. 
		for (int i = 0; i < dimensions.length; i++) {
	        sb.append('[');
	    }
	    // Only a non-array class name needs the L...; wrapping, because an array name already ends
	    // in a complete element descriptor; String with one dimension gives "[Ljava.lang.String;".
	    if (aref.charAt(0) != '[') {
	        // add the character L before the class name 
	        sb.append('L');
	    }
	    sb.append(aref.substring(dims));
	    if (aref.charAt(0) != '[') {
	        // add the character ; after the class name 
	        sb.append(';');
	    }
	} // end non primitive type
	
		try {
			PercLoader loader = getLoader(componentType);
			// Without a loader, the dotted descriptor goes to Class.forName; with one, the
			// loader's linker receives the slash-separated internal form instead.
			if (loader == null) {
				arrayObj = Class.forName(sb.toString());
			}
			else {
		    	String arc = sb.toString().replace('.','/');
				arrayObj = loader.getLinker().createArray(loader, arc, true).jl_class;
			}
		} catch (ClassNotFoundException ex) {
			// A failed lookup is turned into InternalError, so callers see no checked exception
			// from newInstance.
			throw new InternalError("cannot find array class");
		}
		// The native call receives the complete array class and the length of each new dimension,
		// in order.
		return multiNewArray(arrayObj, dimensions);
    }
    
    public static  native int getLength(Object obj)
			throws IllegalArgumentException;
    
    public static native Object get(Object obj, int index)
			throws IllegalArgumentException, ArrayIndexOutOfBoundsException;
    public static native boolean getBoolean(Object obj, int index)
			throws IllegalArgumentException, ArrayIndexOutOfBoundsException;
    public static native byte getByte(Object obj, int index)
			throws IllegalArgumentException, ArrayIndexOutOfBoundsException;
    public static native char getChar(Object obj, int index)
			throws IllegalArgumentException, ArrayIndexOutOfBoundsException;
    public static native short getShort(Object obj, int index)
			throws IllegalArgumentException, ArrayIndexOutOfBoundsException;
    public static native int getInt(Object obj, int index)
			throws IllegalArgumentException, ArrayIndexOutOfBoundsException;
    public static native long getLong(Object obj, int index)
			throws IllegalArgumentException, ArrayIndexOutOfBoundsException;
    public static native float getFloat(Object obj, int index)
			throws IllegalArgumentException, ArrayIndexOutOfBoundsException; 
    public static native double getDouble(Object obj, int index) 
			throws IllegalArgumentException, ArrayIndexOutOfBoundsException;

    public static native void set(Object obj, int index, Object value)
			throws IllegalArgumentException, ArrayIndexOutOfBoundsException;
    public static native void setBoolean(Object obj, int index, boolean value)
			throws IllegalArgumentException, ArrayIndexOutOfBoundsException;
    public static native void setByte(Object obj, int index, byte value)
			throws IllegalArgumentException, ArrayIndexOutOfBoundsException;
    public static native void setChar(Object obj, int index, char value)
			throws IllegalArgumentException, ArrayIndexOutOfBoundsException;
    public static native void setShort(Object obj, int index, short value)
			throws IllegalArgumentException, ArrayIndexOutOfBoundsException;
    public static native void setInt(Object obj, int index, int value)
			throws IllegalArgumentException, ArrayIndexOutOfBoundsException;
    public static native void setLong(Object obj, int index, long value)
			throws IllegalArgumentException, ArrayIndexOutOfBoundsException;
    public static native void setFloat(Object obj, int index, float value)
			throws IllegalArgumentException, ArrayIndexOutOfBoundsException;
    public static native void setDouble(Object obj, int index, double value)
			throws IllegalArgumentException, ArrayIndexOutOfBoundsException;  

    private static native Object multiNewArray(Class arrayObj, int[] dim);
	/**
	 * A null result selects the Class.forName path in newInstance.
	 */
	private static native PercLoader getLoader(Class componentType);
}
