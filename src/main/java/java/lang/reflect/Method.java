/*
 * Wraps one loader-level method record as a java.lang.reflect.Method. The constructor splits the
 * record's combined name-and-descriptor string into the simple name and the return descriptor, and
 * resolves the return type to a Class. It gets the parameter and exception Class arrays through
 * Constructor helpers. Equality, hashing and toString work from these cached values. Annotation,
 * default-value and generic queries consult the stored record again and fall back to erased Class
 * data or empty results when the record is not of the annotated or debug subtype.
 */
package java.lang.reflect;

import COM.velvivia.generics.GenericsFactory;

import java.lang.annotation.Annotation;
import java.util.ArrayList;

public final class Method extends AccessibleObject implements GenericDeclaration, Member {

    private static Annotation[]	NO_ANNOTATIONS = {};

    /**
     * Per-parameter annotation cache, set by the first getParameterAnnotations call and passed
     * back into the static converter on later calls.
     */
    private Annotation[][] p_annotations;

    private COM.velvivia.PercClassLoader.Method method;

    /* The exceptions thrown by this method */
    public Class[] exceptions;

    /* The parameters of this method */
    private Class[] parameters;

    /* The name and signature of this method */
    private String methNameAndSig;

    /* The return type of this method */
    private Class returnType;

    /**
     * Argument counts copied from the record, each limited to 0..255 by the constructor's 0xff
     * mask.
     */
    private int numPtrParams;
    private int numNonPtrParams;


    /**
     * method.name holds the name followed by its descriptor, for example
     * "foo(ILjava/lang/String;)V". The text before '(' becomes name ("foo"), and the text after
     * ')' becomes ret_type ("V").
     */
    private Method(COM.velvivia.PercClassLoader.Method method) {
	/*
	 * Constructs a new Method object from the class loader method. The name is
	 * the part of the method name before the signature.
	 */

	this.method = method;

	this.clss = method.perc_class.jl_class;
	this.methNameAndSig = method.name;
	this.numPtrParams = method.num_p_args & 0xff;
	this.numNonPtrParams = method.num_np_args & 0xff;
	this.name = method.name.substring(0, method.name.indexOf('('));
	// The mask keeps bits 0x1000, 0x80 and 0x40, which isSynthetic, isVarArgs and isBridge test.
	// It leaves bit 15 clear, so getModifiers returns a non-negative int without further masking.
	this.accessFlags = (short)(method.access_flags & 0x1DFF); // mask off some flags
	/*
	 * set returnType to the java class of the return type of meth.
	 */
	String ret_type = method.name.substring(method.name.indexOf(')')+1);

	// As in Field, 'L' descriptors lose their first and last characters before lookup, and array
	// descriptors are looked up whole, through Constructor.getClass when the declaring class has
	// no loader.
	switch (ret_type.charAt(0)) {
	case 'L':
	    // set returnType to the Class of the reference type
	    String s = ret_type.substring(1,ret_type.length() -1);
	    try {
		if (method.perc_class.class_loader == null) {
		    this.returnType = Constructor.getClass(s);
		} else {
		    this.returnType = method.perc_class.class_loader.loadPercClass(null, s, false).jl_class;
		}
	    } catch(ClassNotFoundException cnfe) {
		throw new InternalError("parameter class incorrect");
	    }
	    break;
	case '[' :
	    try {	  
		if (method.perc_class.class_loader == null) {
		    this.returnType = Constructor.getClass(ret_type);
		} else {
		    this.returnType = method.perc_class.class_loader.loadPercClass(null, ret_type, false).jl_class;
		}
	    } catch(ClassNotFoundException cnfe) {
		throw new InternalError("parameter class incorrect");
	    }										
	    break;
	}

	// Maps the primitive descriptors, with 'V' giving Void.TYPE. 'L' and '[' were set above and
	// stay listed only to escape the default InternalError.
	switch (ret_type.charAt(0)) {
	case 'B':
	    this.returnType = Byte.TYPE;
	    break;
	case 'C':
	    this.returnType = Character.TYPE;
	    break;
	case 'I':
	    this.returnType = Integer.TYPE;
	    break;
	case 'S':
	    this.returnType = Short.TYPE;
	    break;
	case 'J':
	    this.returnType = Long.TYPE;
	    break;
	case 'Z':
	    this.returnType = Boolean.TYPE;
	    break;
	case 'F':
	    this.returnType = Float.TYPE;
	    break;
	case 'D':
	    this.returnType = Double.TYPE;
	    break;
	case 'V':
	    this.returnType = Void.TYPE;
	    break;
	case '[' :
	    break;
	case 'L' :
	    break;
	default:
	    throw new InternalError("invalid state");
	}

	// The code below reads parameters.length and exceptions.length unchecked, so these helpers
	// must yield arrays, empty when there are none.
	this.parameters = Constructor.getParameters(method);
	this.exceptions = Constructor.getExceptions(method);
    }


    /* Get the declaring class of this method */

    public Class<?> getDeclaringClass() {
	return clss;
    }

    /*
     * Is this method synthetic? (is the ACC_SYNTHETIC flag set)
     *
     */

    public boolean isSynthetic() {
	if ((accessFlags & 0x1000) != 0) {
	    return true;
	} else {
	    return false;
	}
    }

    /*
     * Is this a "variable arguments" type of method (ACC_VARARG)
     *
     */

    public boolean isVarArgs() {
	if ((accessFlags & 0x80) != 0) {
	    return true;
	} else {
	    return false;
	}
    }

    /*
     * Is this a bridge method? (ACC_BRIDGE)
     *
     */

    public boolean isBridge() {
	if ((accessFlags & 0x40) != 0) {
	    return true;
	} else {
	    return false;
	}
    }

    /* Get the name of this method */

    public String getName() {
	return name;
    }

    /* Get the modifiers */

    public int getModifiers() {
	return accessFlags;
    }

    /* Get return type of this method */

    public Class<?> getReturnType() {
	return returnType;
    }

    /* Get the parameter types of this method */

    public Class<?>[] getParameterTypes() {
	// Returns a copy so callers cannot change the array that equals, toString and
	// getParameterAnnotations rely on.
	return (Class<?>[])parameters.clone();
    }

    /* Get the types of exceptions that this method is declared to throw */

    public Class<?>[] getExceptionTypes() {
	return (Class<?>[])exceptions.clone();
    }

    /*
     * Equals method. Two objects are equals if they have the same reference,
     * or if they have the same declaring class, name and parameter types.
     *
     * @param o  The object to compare
     * @return   True if this object equals o
     *
     */

    public boolean equals(Object o) {
	// Equality needs the same declaring Class object, name, and parameter Class objects in order;
	// the return type is not compared. Overloads share a hashCode, which uses only class and
	// method names.
	if (o == this) {
	    return true;
	}

	if (o instanceof Method) {
	    Method other = (Method)o;

	    if (other != null) {
		if (other.clss == clss) {
		    if (parameters.length == other.parameters.length) {
			if (name.equals(other.name)) {
			    /* Check to see if the parameters are the same */

			    for (int i = 0 ; i < parameters.length ; i++) {
				if (parameters[i] != other.parameters[i]) {
				    return false;
				}
			    }

			    return true;
			}
		    }
		}
	    }
	}

	return false;
    }

    /*
     * Hash code from the declaring class name and the method name.
     *
     */

    public int hashCode() {
	return clss.getName().hashCode() ^ name.hashCode();
    }

    /*
     * Get a string describing the Method
     */

    public String toString() {
	StringBuffer methodString = new StringBuffer();
	// Bit 0x80 marks varargs on methods, but Modifier.toString would print it as transient, so it
	// is cleared first.
	methodString.append(Modifier.toString(accessFlags & ~0x0080));

	if (methodString.length() != 0) {
	    methodString.append(" ");
	}

	methodString.append(Constructor.getTypeStringFromName(returnType.getName()));
	methodString.append(" ");
	methodString.append(clss.getName().replace('/', '.'));
	methodString.append('.');
	methodString.append(name);
	methodString.append('(');

	// Each type is followed by a comma, and the last comma is cut afterwards, so "a,b," becomes
	// "a,b"; with no parameters the output is "()".
	for (int i = 0 ; i < parameters.length ; i++) {
	    methodString.append(Constructor.getTypeStringFromName(parameters[i].getName()));
	    methodString.append(',');
	}

	if (parameters.length > 0) {
	    methodString.setLength(methodString.length() - 1);
	}

	methodString.append(')');

	// Exceptions use the same trailing-comma trim but print by plain Class name.
	if (exceptions.length > 0) {
	    methodString.append(" throws ");

	    for (int i = 0 ; i < exceptions.length ; i++) {
		methodString.append(exceptions[i].getName());
		methodString.append(',');
	    }

	    methodString.setLength(methodString.length() - 1);
	}

	return methodString.toString();
    }

    /* Invoke the given method */

    public native Object invoke(Object obj, Object ... args) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException;


    public <T extends Annotation> T getAnnotation(Class<T> annotationType)
    {
	if (method instanceof COM.velvivia.PercClassLoader.PercAnnotatedObject)
	    return getAnnotation(annotationType, (COM.velvivia.PercClassLoader.PercAnnotatedObject)method);
	return null;
    }

    public Annotation[] getDeclaredAnnotations()
    {
	// An empty cached array skips the loader. A non-null loader result is returned as is, and only
	// the empty outcome is cached.
	if (annotations != null && annotations.length == 0)
	    return annotations;
	if (method instanceof COM.velvivia.PercClassLoader.PercAnnotatedObject)
	    {
		Annotation[] a = getDeclaredAnnotations((COM.velvivia.PercClassLoader.PercAnnotatedObject)method);
		if (a != null)
		    return a;
	    }
	this.annotations = NO_ANNOTATIONS;
	return this.annotations;
    }



    public Object getDefaultValue()
    {
	if (method instanceof COM.velvivia.PercClassLoader.PercAnnotatedObject)
	    {
    		COM.velvivia.PercClassLoader.PercAnnotatedObject ao = (COM.velvivia.PercClassLoader.PercAnnotatedObject)method;
		COM.velvivia.PercClassLoader.PercAnnotation$ElementValue dv = ao.getDefaultValue();
		// An array default with no element type yet is given this method's return type before
		// getValue runs. The assignment changes the record's own value object, so later calls find
		// it set.
		if (dv instanceof COM.velvivia.PercClassLoader.PercAnnotation$ArrayElementValue && 
		    ((COM.velvivia.PercClassLoader.PercAnnotation$ArrayElementValue)dv).type == null) {
		    ((COM.velvivia.PercClassLoader.PercAnnotation$ArrayElementValue)dv).type = returnType;
		}
		return dv.getValue();
	    }
	return null;
    }


    public java.lang.annotation.Annotation[][] getParameterAnnotations() {
        // Only the first result becomes the cache; later calls pass it in so the converter can
        // reuse its empty entries.
        Annotation[][] tmp = getParameterAnnotations(method, p_annotations, parameters.length);
	if (p_annotations == null)
	    p_annotations = tmp;
	return tmp;
    }


    public TypeVariable<Method>[] getTypeParameters()
    {
	String generic_signature;
	// Type parameters exist only for a NativeOrDebugMethod with a non-null signature; otherwise a
	// fresh empty array is returned.
	if (method instanceof COM.velvivia.PercClassLoader.NativeOrDebugMethod && (generic_signature = ((COM.velvivia.PercClassLoader.NativeOrDebugMethod)method).signature) != null) {
	    return (TypeVariable<Method>[])GenericsFactory.getMethodTypeParameters(this, generic_signature);
	} else {
	    return new TypeVariable[0];
	}
    }
    
    public Type[] getGenericParameterTypes()
    {
	String generic_signature;
	if (method instanceof COM.velvivia.PercClassLoader.NativeOrDebugMethod && (generic_signature = ((COM.velvivia.PercClassLoader.NativeOrDebugMethod)method).signature) != null) {
	    return GenericsFactory.getMethodParameterTypes(this, generic_signature);
	} else {
	    return getParameterTypes();
	}
    }
    
    public Type[] getGenericExceptionTypes()
    {
	Type[] result = null;
	String generic_signature;

	if (method instanceof COM.velvivia.PercClassLoader.NativeOrDebugMethod && (generic_signature = ((COM.velvivia.PercClassLoader.NativeOrDebugMethod)method).signature) != null) {
	    result = GenericsFactory.getMethodExceptionTypes(this, generic_signature);
	}
	// && binds tighter than ||, so the erased exceptions are copied when the factory returns null,
	// or returns an empty array while the method declares exceptions. For example, an empty
	// generic result for a method declaring one exception gives a one-element copy.
	if (result == null || result.length == 0 && exceptions.length != 0)
	    result = (Type[])exceptions.clone();
	return result;
    }
    public String toGenericString()
    {
	
	// Without a signature this is just toString. With one, the layout matches toString but puts a
	// comma before every element after the first instead of trimming a trailing one.
	if (method instanceof COM.velvivia.PercClassLoader.NativeOrDebugMethod && (((COM.velvivia.PercClassLoader.NativeOrDebugMethod)method).signature != null)) {
	    StringBuffer methodString = new StringBuffer();
	    methodString.append(Modifier.toString(accessFlags & ~0x0080));
	    
	    if (methodString.length() != 0) {
		methodString.append(" ");
	    }
	    TypeVariable<Method>[] typeparams = getTypeParameters();
	    if (typeparams.length > 0)
		{
		    // Prints, for example, "<T,U> " before the return type, using each TypeVariable's
		    // toString.
		    methodString.append('<');
		    for (int i = 0; i < typeparams.length; i++)
			{
			    if (i > 0)
				methodString.append(',');
			    methodString.append(typeparams[i]);
			}
		    methodString.append("> ");
		}
	    Type return_type = getGenericReturnType();
	    methodString.append(return_type instanceof Class ? Constructor.getTypeStringFromName(((Class)return_type).getName()) : return_type.toString());
	    methodString.append(" ");
	    methodString.append(clss.getName().replace('/', '.'));
	    methodString.append('.');
	    methodString.append(name);
	    methodString.append('(');
	    
	    Type[] params = getGenericParameterTypes();
	    for (int i = 0 ; i < params.length ; i++) {
		if (i > 0)
		    methodString.append(',');
		methodString.append(params[i] instanceof Class ? Constructor.getTypeStringFromName(((Class)params[i]).getName()) : params[i].toString());
	    }

	    methodString.append(')');
	    
	    Type[] except = getGenericExceptionTypes();
	    if (except.length > 0) {
		methodString.append(" throws ");
		
		for (int i = 0 ; i < except.length ; i++) {
		    if (i > 0)
			methodString.append(',');
		    // Exception Classes print by getName, unlike return and parameter Classes, which go
		    // through getTypeStringFromName.
		    methodString.append(except[i] instanceof Class ? ((Class)except[i]).getName() : except[i].toString());
		}
	    }
	    return methodString.toString();
	} else
	    return toString();
    }

    public Type getGenericReturnType()
    {
	String generic_signature;
	// Uses GenericsFactory only when a signature is present; otherwise it returns the erased
	// returnType resolved in the constructor.
	if (method instanceof COM.velvivia.PercClassLoader.NativeOrDebugMethod && (generic_signature = ((COM.velvivia.PercClassLoader.NativeOrDebugMethod)method).signature) != null) {
	    return GenericsFactory.getMethodReturnType(this, generic_signature);
	} else
	    return getReturnType();
    }
    /**
     * Converts each PercAnnotation with toAnnotation and drops null results. With a cache, a
     * parameter whose cached array is empty is reused without conversion, while non-empty entries
     * are converted again.
     */
    static Annotation[][] getParameterAnnotations(COM.velvivia.PercClassLoader.Method method, Annotation[][] annotations, int countParams)
    {
        if (method instanceof COM.velvivia.PercClassLoader.PercAnnotatedObject) {
	    COM.velvivia.PercClassLoader.PercAnnotatedObject ao = (COM.velvivia.PercClassLoader.PercAnnotatedObject)method;
	    
	    COM.velvivia.PercClassLoader.PercAnnotation[][] a = ao.getPercParameterAnnotations();
	    
	    if (a != null) {
		// Now convert the PercAnnotation classes into the real classes
		Annotation[][] b = new Annotation[a.length][];  // One entry per parameter
		for (int i = 0; i < a.length; i++) {
		    if (annotations == null || annotations[i].length != 0) {
			int num = a[i].length;
			ArrayList list = new ArrayList();
			for (int j = 0; j < num; j++) {
			    Annotation annotation = a[i][j].toAnnotation();
			    if (annotation != null)
				list.add(annotation);
			}
			Annotation[] c = new Annotation[list.size()];  // One entry per annotation
			list.toArray(c);
			b[i] = c;
		    } else {
			b[i] = annotations[i];
		    }
		}
		return b;
	    }
	}
	// This method has no parameter annotations.  Simulate this by using a zero dimension array
	Annotation[][] c = new Annotation[countParams][];
	// With no annotation data, countParams empty arrays are built, so two parameters give {{}, {}}
	// and callers can still index by parameter position.
	for (int i = 0; i < countParams; i++)
	     c[i] = new Annotation[0];
	return c;
     }
}
