/*
 * Wraps one loader-level field record as a java.lang.reflect.Field. The constructor copies the
 * record's name, declaring class, masked access flags, offset and pointer flag, and resolves its
 * descriptor into the Class held in fieldType. Name, type, modifier, string and equality queries
 * read those copied values. Annotation and generic-type queries go back to the stored record and
 * only return data when it is of an annotated or debug subtype. The get and set families are
 * native.
 */
package java.lang.reflect;

import COM.velvivia.generics.GenericsFactory;

import java.lang.annotation.Annotation;

/**
 * Field provides reflected access to a field of a class or interface.
 *
 **/

public final class Field extends AccessibleObject implements Member 
{
    /**
     * Shared zero-length result handed out by getDeclaredAnnotations when there are no
     * annotations, so repeated calls need not allocate.
     */
    private static Annotation[]	NO_ANNOTATIONS = {};

    /* The underlying class loader field */
    private COM.velvivia.PercClassLoader.Field pclfield;

    /* This field's type */
    public Class fieldType;

    /* The offset of this field */
    private int offset;

    private char first_char;


    /**
     * Resolves the descriptor in two passes. The first switch loads a Class for reference and
     * array descriptors. The second assigns the primitive TYPE objects and lists 'L' and '[' only
     * so that its default, which throws InternalError for any other leading character, does not
     * reject them.
     */
    private Field(COM.velvivia.PercClassLoader.Field pclfield) {

	String tmp = pclfield.getDescriptor();
	this.first_char = tmp.charAt(0);

	this.name = pclfield.getName();
	this.clss = pclfield.perc_class.jl_class;
	// The mask keeps bits 0x1000 and 0x4000, which isSynthetic and isEnumConstant test, so
	// changing it alters those results and getModifiers.
	this.accessFlags = (short)(pclfield.access_flags & 0x50DF); // mask off some flags
	this.offset = pclfield.getOffset();
	this.isPtr = pclfield.getIsPtr();
	this.pclfield = pclfield;


	switch (tmp.charAt(0)) {
	case 'L':
	    // set fieldType to the Class of the reference type
	    String s = tmp.substring(1,tmp.length() -1);
	    // s is the descriptor without its leading 'L' and its last character, so
	    // "Ljava/lang/String;" yields "java/lang/String".
	    try {
		// A declaring class with no class loader resolves through Constructor.getClass. Otherwise
		// that loader resolves the name, and its jl_class is stored.
		if (pclfield.perc_class.class_loader == null) {
		    this.fieldType = Constructor.getClass(s);
		} else {
		    this.fieldType = pclfield.perc_class.class_loader.loadPercClass(null, s, false).jl_class;
		}
	    } catch(ClassNotFoundException cnfe) {
		// A missing class surfaces as an unchecked InternalError because the constructor declares
		// no checked exceptions.
		throw new InternalError("cannot find class for field type");
	    }
	    break;

	// Array descriptors such as "[I" are passed whole, brackets included, as the class name.
	case '[':
	    // set fieldType to the Class of the array type
	    try {
		if (pclfield.perc_class.class_loader == null) {
		    this.fieldType = Constructor.getClass(tmp);
		} else {		    
		    this.fieldType = pclfield.perc_class.class_loader.loadPercClass(null, tmp, false).jl_class;
		}
	    } catch(ClassNotFoundException cnfe) {
		throw new InternalError("cannot find class for field type");
	    }
	    break;

	}

	switch (tmp.charAt(0)) {
	case 'B':
	    fieldType = Byte.TYPE;
	    break;
	case 'C':
	    fieldType = Character.TYPE;
	    break;
	case 'I':
	    fieldType = Integer.TYPE;
	    break;
	case 'S':
	    fieldType = Short.TYPE;
	    break;
	case 'J':
	    fieldType = Long.TYPE;
	    break;
	case 'Z':
	    fieldType = Boolean.TYPE;
	    break;
	case 'F':
	    fieldType = Float.TYPE;
	    break;
	case 'D':
	    fieldType = Double.TYPE;
	    break;
	case '[':
	    break;
	case 'L':
	    break;
	default:
	    throw new InternalError("illegal field type");
	}
    }

    /**
     * The declaring class of this field.
     *
     **/

    public Class<?> getDeclaringClass() {
	return (Class<?>)clss;
    }

    /**
     * Is this field synthetic? (has the ACC_SYNTHETIC bit been set)
     *
     **/

    public boolean isSynthetic() {
	if ((accessFlags & 0x1000) != 0) {
	    return true;
	} else {
	    return false;
	}
    }

    /**
     * Is this field an enum? (has the ACC_ENUM bit been set)
     *
     **/

    public boolean isEnumConstant() {
	if ((accessFlags & 0x4000) != 0) {
	    return true;
	} else {
	    return false;
	}
    }

  public String getName()
  {
    return this.name;
  }

  public int getModifiers()
  {
    // accessFlags is a short, so the cast sign-extends; the 0xffff mask keeps only the low 16 bits
    // as an unsigned value.
    return (int)accessFlags & 0xffff;
  }

    /**
     * The class of this field.
     *
     **/

    public Class<?> getType() {
	return (Class<?>)fieldType;
    }

  /**
   * Equal fields share the same declaring Class object, name and type Class object, so the
   * hashCode below, built from class and field names, always agrees with equals.
   */
  public boolean equals(Object obj)
  {
    if (obj == this)
      return true;
    if (obj instanceof Field)
      {
	Field that = (Field) obj;
	if (that.clss != this.clss)
	  return false;
	if (!that.name.equals(this.name))
	  return false;
	if (that.getType() != this.getType())
	  return false;
	return true;
      }
    else
      return false;
  }

  public int hashCode() {
    return clss.getName().hashCode() ^ name.hashCode();
  }

    /**
     * Renders the field to a string via it's cannonical name
     * and includes any modifiers and the fully qualified java
     * name of this field.
     *
     **/

  public String toString()
  {
    // Modifiers and a space are prefixed only when Modifier.toString yields text, so a field
    // without modifiers does not start with a blank.
    String fieldstr = Constructor.getTypeStringFromName(getType().getName());
    String modstr = Modifier.toString(getModifiers());
    if (modstr.length() > 0)
      return (modstr + " " + fieldstr + " " + getDeclaringClass().getName() + "." + getName());
    else
      return (fieldstr + " " + getDeclaringClass().getName() + "." + getName());
  }

    /**
     * Get the value of a Field, using the default or any specialized accessor if the underlying value is of a primitive type
     *
     **/

    public native Object get(Object obj) throws IllegalArgumentException, IllegalAccessException;
    
    public native boolean getBoolean(Object obj) throws IllegalArgumentException, IllegalAccessException;
	
    public native byte getByte(Object obj) throws IllegalArgumentException, IllegalAccessException;
    public native char getChar(Object obj) throws IllegalArgumentException, IllegalAccessException;
    public native short getShort(Object obj) throws IllegalArgumentException, IllegalAccessException;
    public native int getInt(Object obj) throws IllegalArgumentException, IllegalAccessException;
    public native long getLong(Object obj) throws IllegalArgumentException, IllegalAccessException;
    public native float getFloat(Object obj) throws IllegalArgumentException, IllegalAccessException;
    public native double getDouble(Object obj) throws IllegalArgumentException, IllegalAccessException;

    /**
     * Set the value of a Field, using the default or any specialized mutator if the underlying value is of a primitive type
     *
     **/
    public native void set(Object obj, Object value) throws IllegalArgumentException, IllegalAccessException;
    public native void setBoolean(Object obj, boolean value) throws IllegalArgumentException, IllegalAccessException;
    public native void setByte(Object obj, byte value) throws IllegalArgumentException, IllegalAccessException;
    public native void setChar(Object obj, char value) throws IllegalArgumentException, IllegalAccessException;
    public native void setShort(Object obj, short value) throws IllegalArgumentException, IllegalAccessException;
    public native void setInt(Object obj, int value) throws IllegalArgumentException, IllegalAccessException;
    public native void setLong(Object obj, long value) throws IllegalArgumentException, IllegalAccessException;
    public native void setFloat(Object obj, float value) throws IllegalArgumentException, IllegalAccessException;
    public native void setDouble(Object obj, double value) throws IllegalArgumentException, IllegalAccessException;


  public <T extends Annotation> T getAnnotation(Class<T> annotationType)
  {
    // Only PercAnnotatedObject records carry annotation data; any other record answers null for
    // every annotation type.
    if (pclfield instanceof COM.velvivia.PercClassLoader.PercAnnotatedObject)
      return getAnnotation(annotationType, (COM.velvivia.PercClassLoader.PercAnnotatedObject)pclfield);
    return null;
  }

  public Annotation[] getDeclaredAnnotations()
  {
    // An empty array in the inherited annotations field marks an earlier lookup that found
    // nothing, so the loader is not asked again.
    if (annotations != null && annotations.length == 0)
      return annotations;
    if (pclfield instanceof COM.velvivia.PercClassLoader.PercAnnotatedObject)
      {
	Annotation[] a = getDeclaredAnnotations((COM.velvivia.PercClassLoader.PercAnnotatedObject)pclfield);
	// A non-null loader result is returned as produced; only the no-annotation outcome is stored,
	// as NO_ANNOTATIONS.
	if (a != null)
	  return a;
      }
    this.annotations = NO_ANNOTATIONS;
    return this.annotations;
  }

  public java.lang.reflect.Type getGenericType()
  {

      COM.velvivia.PercClassLoader.Field f = pclfield;
   
      String generic_signature;
      // Only a DebugField with a non-null signature is parsed by GenericsFactory; any other field
      // reports its erased Class, the same value getType returns.
      if (f instanceof COM.velvivia.PercClassLoader.DebugField && (generic_signature = ((COM.velvivia.PercClassLoader.DebugField)f).signature) != null) {
      return GenericsFactory.getFieldType(this, generic_signature);
      } else
      return getType();
  }

  public String toGenericString()
  {
    Type t = getGenericType();
    String fieldstr;
    // Plain Class types get toString's formatting, while other Type kinds print through their own
    // toString.
    if (t instanceof Class)
      fieldstr = Constructor.getTypeStringFromName(((Class)t).getName());
    else
      fieldstr = t.toString();
    String modstr = Modifier.toString(getModifiers());
    if (modstr.length() > 0)
      return (modstr + " " + fieldstr + " " + getDeclaringClass().getName() + "." + getName());
    else
      return (fieldstr + " " + getDeclaringClass().getName() + "." + getName());
  }

}
