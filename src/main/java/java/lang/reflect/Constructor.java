/*
 * Describes one constructor of a loaded class, built from the loader's method record. The
 * constructor parses the record's name, which carries a parenthesized parameter descriptor, into
 * parameter classes and copies the declared exception classes. equals, toString and the array
 * getters all work from those arrays. Annotation queries go to AccessibleObject's helpers when the
 * record is a PercAnnotatedObject. Generic views are parsed by GenericsFactory from the record's
 * signature when it is a NativeOrDebugMethod that has one, and otherwise fall back to the erased
 * arrays.
 */
package java.lang.reflect;

import COM.velvivia.PercClassLoader.NativeOrDebugMethod;
import COM.velvivia.PercClassLoader.PercAnnotatedObject;
import COM.velvivia.PercClassLoader.PercClass;
import COM.velvivia.generics.GenericsFactory;

import java.lang.annotation.Annotation;
import java.util.ArrayList;

/**
 * Provides constructor-specific information. 
 * 
 */

public final class Constructor<T> extends AccessibleObject implements GenericDeclaration,Member {
	/**
	 * Shared empty result stored by getDeclaredAnnotations; its zero length marks that the lookup
	 * already found nothing.
	 */
	private static Annotation[] NO_ANNOTATIONS = new Annotation[0];
    private COM.velvivia.PercClassLoader.Method method;       /* Perc based description. */
	private Class[] 	    exceptions;	  /* Exception types. */
	private Class[] 	    parameters;	  /* Parameter types. */
	
	private Annotation[][] p_annotations; /* Parameter annotations */ 

	private int 		    numPtrParams;
	private int			    numNonPtrParams;

	private Constructor(COM.velvivia.PercClassLoader.Method method) {
		this.method = method;
		clss = method.perc_class.jl_class;
		name = clss.getName();
		// Only the low byte of each argument count from the record is kept.
		numPtrParams = method.num_p_args & 0x00FF;
		numNonPtrParams = method.num_np_args & 0x00FF;
		// The mask keeps a subset of the record's flag bits; the bits that isSynthetic and
		// isVarArgs test are among them.
		accessFlags = (short) (method.access_flags & 0x1887);
		// Parameter classes are resolved here, so a missing parameter class surfaces as
		// NoClassDefFoundError as soon as this object is built.
		parameters = getParameters(method);
		exceptions = getExceptions(method);
	}
	
    public Class<T> getDeclaringClass() {
		return clss;
    }
	
    public boolean isSynthetic() {
		if ((accessFlags & 0x1000) != 0) {
			return true;
        } else {
			return false;
        }
	}

	public boolean isVarArgs() {
		if ((accessFlags & 0x0080) != 0) {
			return true;
		} else {
			return false;
		}
	}
	
    public String getName() {
		return name;
    }
	
    public int getModifiers() {
        return accessFlags;
    }
	
    public Class<?>[] getParameterTypes() {
		// Returning copies keeps callers from altering the arrays that equals and toString rely
		// on.
		return parameters.clone();
    }

    public Class<?>[] getExceptionTypes() {
		return exceptions.clone();
    }
	
    public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj instanceof Constructor) {
			Constructor ctr = (Constructor) obj;    
			// Equality needs the same declaring class and the identical Class object at each
			// parameter position; exception types are not compared.
			if (ctr.clss == clss && parameters.length == ctr.parameters.length) {
				for (int i = 0; i < parameters.length; i++) {
					if (parameters[i] != ctr.parameters[i]) {
						return false;
					}
				}
				return true;
			}
		}	
		return false;
    }
	
    public int hashCode() {
		// Equal constructors share a declaring class, so hashing only its name stays consistent
		// with equals; all overloads of one class share a hash.
		return clss.getName().hashCode();
    }
	
    public String toString() {
		StringBuffer sb = new StringBuffer();
		// The bit that isVarArgs tests is cleared because Modifier.toString would otherwise print
		// it as transient.
		sb.append(Modifier.toString(accessFlags & ~0x0080));
		if (sb.length() != 0) {
			sb.append(" ");
		}
		// constructor name
		sb.append(clss.getName());
		
		sb.append('(');
		// parameters
		for (int i=0; i < parameters.length; i++) { 
			// Each parameter is written in source form and followed by a comma, and the last comma
			// is trimmed below, e.g. "public Foo(int,java.lang.String[]) throws
			// java.io.IOException".
			sb.append(getTypeStringFromName(parameters[i].getName()));
			sb.append(',');
		}
		if (parameters.length > 0) {// Trim last ','
			sb.setLength(sb.length()-1);
		}
		sb.append(')');
		
		// throws clause
		if (exceptions.length > 0) { 
			sb.append(" throws ");
			
			for(int i=0; i<exceptions.length; i++) {
				sb.append(exceptions[i].getName());
				sb.append(',');
			}
			sb.setLength(sb.length()-1);
		}
		return sb.toString();
    }
	
    public native T newInstance(Object... initargs) throws InstantiationException, IllegalAccessException, 
									IllegalArgumentException, InvocationTargetException;

    public <T extends Annotation> T getAnnotation(Class<T> anno) {
		// Only records that carry annotations are searched; any other record reports no
		// annotation.
		if (method instanceof PercAnnotatedObject) {
			return getAnnotation(anno, (PercAnnotatedObject)method);
		} else {
			return null;
		}
    }

    public Annotation[]  getDeclaredAnnotations() {
		/* Look for zero lengh condition. */
		if (annotations != null && annotations.length == 0) {
			return annotations;
		}
		/* XXX Race condition of cached values on multi-thread. */
		if (method instanceof PercAnnotatedObject) {
			Annotation[] annos = getDeclaredAnnotations((PercAnnotatedObject)method);
			if (annos != null) {
				return annos;
			}
		} 
		// Reached when the record has no annotations or none of them convert; storing the shared
		// empty array makes later calls return at the check above.
		annotations = NO_ANNOTATIONS;
		return annotations;
	}

    public Annotation[][] getParameterAnnotations() {
		// The cached array and the parameter count are handed to Method's static helper; its
		// result is stored only the first time.
		Annotation[][] pa = Method.getParameterAnnotations(method, p_annotations, parameters.length);
		// XXX , ignore race condition.
		if (p_annotations == null) {
			p_annotations = pa;
		}
		return pa;
	}

	public TypeVariable<Constructor<T>>[] getTypeParameters() {
 		String signature;
 		// Generic information exists only when the record is a NativeOrDebugMethod with a
 		// signature; otherwise there are no type variables.
 		if (method instanceof NativeOrDebugMethod) {
 			if ((signature = ((NativeOrDebugMethod)method).signature) != null) {
 				return (TypeVariable<Constructor<T>>[]) GenericsFactory.getMethodTypeParameters(this, signature);
     		}
 		}
		return new TypeVariable[0];
	}
	
	public Type[] getGenericParameterTypes() {
 		String signature;
 		if (method instanceof NativeOrDebugMethod) {
 			if ((signature = ((NativeOrDebugMethod)method).signature) != null) {
 				return GenericsFactory.getMethodParameterTypes(this, signature);
     		}
 		}
		// Without a signature, the erased parameter classes serve as the generic types.
		return getParameterTypes();
	}
	
	public Type[] getGenericExceptionTypes() {
 		String signature;
		Type[] ts = null;
 		if (method instanceof NativeOrDebugMethod) {
 			if ((signature = ((NativeOrDebugMethod)method).signature) != null) {
 				ts = GenericsFactory.getMethodExceptionTypes(this, signature);
     		}
 		}
		// Also falls back when the parsed list is empty but exceptions are declared, so a
		// signature without a throws part still reports the erased exception classes.
		if (ts == null || (ts.length == 0 && exceptions.length != 0)) {
			ts = (Type[]) exceptions.clone();
		}
		return ts;
	}

	public String toGenericString() {
 		String signature;
 		// Without a signature, the result is the same as toString.
 		if (method instanceof NativeOrDebugMethod) {
 			if ((signature = ((NativeOrDebugMethod)method).signature) == null) {
 				return toString();
 			}
		} else {
			return toString(); 
		}
		StringBuffer sb = new StringBuffer();
		sb.append(Modifier.toString(accessFlags & ~0x0080));
		if (sb.length() != 0) {
			sb.append(" ");
		}
		TypeVariable[] tvs = getTypeParameters();
		// Type variables are written as "<T,U> " before the class name; they, the parameters and
		// the exceptions are separated by commas without spaces.
		if (tvs.length > 0) {
			sb.append('<');
			for (int i = 0; i < tvs.length; i++) {
				if (i> 0) {
					sb.append(',');
				}
				sb.append(tvs[i]);
			}
			sb.append("> ");
		}
		
		// constructor name
		sb.append(clss.getName());
		
		sb.append('(');
		// parameters
		Type[] ptps = getGenericParameterTypes();
		for (int i=0; i < ptps.length; i++) {
			if (i > 0) {
				sb.append(',');
			}
			// Class parameters go through getTypeStringFromName so arrays read as int[] rather
			// than [I; other Types use their own toString.
			sb.append((ptps[i] instanceof Class ? getTypeStringFromName(((Class)ptps[i]).getName()) : ptps[i].toString()));
		}
		sb.append(')');
		
		// throws clause
		Type[] ps = getGenericExceptionTypes();
		if (ps.length > 0) { 
			sb.append(" throws ");
			for(int i=0; i < ps.length; i++) {
				if (i > 0) {
					sb.append(',');
				}
				sb.append(ps[i] instanceof Class ? ((Class)ps[i]).getName() : ps[i].toString());
			}
		}
		return sb.toString();
    }
    
	/**
	 * Converts a class name as returned by Class.getName() into
	 * a Java source type name.
	 *
	 * Used by toString().
	 */
	
	static String getTypeStringFromName(String ref) {
		StringBuffer sb;
		int brackets=0;

		sb = new StringBuffer();
		
		// Each leading bracket adds a "[]" suffix, and the element name is inserted in front
		// afterwards; for "[[Ljava.lang.String;" brackets is 2 and the result is
		// "java.lang.String[][]".
		for(brackets=0; (ref.charAt(brackets) == '['); brackets++) {
		    sb.append("[]"); 
		}
		
		if (ref.charAt(brackets)=='L') {// reference type, strip first char and last sc 
			sb.insert(0, ref.substring(brackets+1,ref.length()-1));
		} else if ((brackets+1) == ref.length()){// primitive
		    switch (ref.charAt(brackets)) {
	              case 'C': 
		          sb.insert(0, "char");
		          break;
	              case 'B': 
		          sb.insert(0, "byte");
		          break;
	              case 'S': 
		          sb.insert(0, "short");
		          break;
	              case 'I': 
		          sb.insert(0, "int");
		          break;
	              case 'F': 
		          sb.insert(0, "float");
		          break;
	              case 'Z':
		          sb.insert(0, "boolean");
		          break;
	              case 'J':
		          sb.insert(0, "long");
		          break;
		          case 'D':
		          sb.insert(0, "double");
		          break;
		      default:
		          throw new InternalError("illegal field type");
	            }

		} else {// plain (non-array) type name
			// A non-array class name has no brackets and passes through unchanged.
			sb.insert(0, ref.substring(brackets));
		}
		return sb.toString();
	}
	
	/**
	 * Returns a Class[] that represents the formal parameter
	 * types, in declaration order, of the given method.
	 * Returns an array of length 0 if the method takes no parameters.
	 *
	 * @return the parameter types for the given method
	 */
	static Class[] getParameters(COM.velvivia.PercClassLoader.Method method) {
		char ch;
		String name = method.name;
		// Parsing covers the text between the first '(' and the first ')'; for "()" start equals
		// stop and an empty array is returned.
		int start = name.indexOf('(') + 1;
		int stop = name.indexOf(')');
		Class[] objectArray = null;
		/* Return empty array for method that has no parameters. */
		if (start == stop) {
			objectArray = new Class[0];  
			return objectArray;
		}
		/* For all other cases, get classes for each parameter. */
		else {
			StringBuffer sb = new StringBuffer();
			int curPos = start;
			ArrayList<Class> types  = new ArrayList<Class>();
			
			try {
				while (curPos < stop) {
					ch = name.charAt(curPos);
					switch(ch) {
					// Brackets collect in sb and advance curPos without moving start, so a
					// following primitive letter sees curPos != start and is read as an array
					// element type.
					case '[': 
						sb.append(ch);
						curPos++;
						break;
			 		// A primitive letter at start is a plain parameter. Otherwise each case's
			 		// check fails and control falls through to the else branch of 'J', which
			 		// completes an array descriptor. Tracing "(I[J)": 'I' at start adds int.class,
			 		// '[' goes into sb, and 'J' then lies ahead of start, so "[J" is loaded.
			 		case 'Z':	// c is a primitive type 
						if (curPos == start) {
							types.add(boolean.class);
							start = ++curPos;
							break;
						} // no break, fall thru
					case 'B':
						if (curPos == start) {
							types.add(byte.class);
							start = ++curPos;
							break;
						}
					case 'C':
						if (curPos == start) {
							types.add(char.class);
							start = ++curPos;
							break;
						}
					case 'S':
						if (curPos == start) {
							types.add(short.class);
							start = ++curPos;
							break;
						}
					case 'I':
						if (curPos == start) {
							types.add(int.class);
							start = ++curPos;
							break;
						}
					case 'F':
						if (curPos == start) {
							types.add(float.class);
							start = ++curPos;
							break;
						}
					case 'D':
						if (curPos == start) {
							types.add(double.class);
							start = ++curPos;
							break;
						} // no break, fall thru
					case 'J':
						if ( curPos == start ) {
							types.add(long.class);
							start = ++curPos;
							break;
						} else { // curPos != start, element type of a primitive array
							sb.append(ch);
							curPos++;
							// A null class_loader means the bootstrap loader, reached through
							// Class.forName with dots in place of slashes; otherwise the declaring
							// class's loader resolves the slash form.
							if (method.perc_class.class_loader == null) { // bootstrap loader.
								types.add(getClass(sb.toString()));
							} else {
								types.add(method.perc_class.class_loader.loadPercClass(null, sb.toString(),false).jl_class);
							}
						}
						sb.setLength(0);
						start = curPos;
						break;
					case 'L':
						{
							boolean isArray = false;
							int len = sb.length();
							// Inside an array, the L and the closing ';' stay in sb so it forms a
							// full descriptor such as "[Ljava/lang/String;"; a plain object
							// parameter keeps only the class name.
							if (len > 0 && sb.charAt(len-1) == '[') {
								sb.append(ch);
								isArray = true;
							}
							curPos++;
							while (curPos < stop && (ch=name.charAt(curPos)) != ';') {
								sb.append(ch);  // add the type/ class name
								curPos++;
							}
							if (isArray) {
								sb.append(ch);
							}
							// Steps past the ';' so the next parameter starts at curPos.
							curPos++;
							if (method.perc_class.class_loader == null) { // bootstrap loader.
								types.add(getClass(sb.toString()));
							} else {
								types.add(method.perc_class.class_loader.loadPercClass(null, sb.toString(),false).jl_class);
							}
							start = curPos;
							sb.setLength(0);
						}
						break;
					default: 
						throw new InternalError("invalid state");
					}
				}
			} catch (ClassNotFoundException ex) {
				// A parameter type named by the descriptor that cannot be found is reported as
				// NoClassDefFoundError.
				throw new NoClassDefFoundError(ex.getMessage());
			}
			objectArray = new Class[types.size()];
			types.toArray(objectArray); 
		}
		return objectArray;
	}
	
	/**
	 * Returns a Class[] that represents the types of exceptions declared
	 * to be thrown by the given method.  Returns an array of length 0 if
	 * the method throws no exceptions.
	 *
	 * @return the exceptions thrown by the given method
	 */
	static Class[] getExceptions(COM.velvivia.PercClassLoader.Method m) {
		// Each entry of throw_exceptions is a PercClass whose jl_class is exposed; an empty list
		// gives a zero-length array.
		Object[] exceptTypes = (Object[]) m.throw_exceptions;
		Class[] objectArray = new Class[exceptTypes.length];
		
		for (int i = 0; i < exceptTypes.length; i++) {
			objectArray[i] = ((PercClass)exceptTypes[i]).jl_class;
		}
		
		return objectArray;
	}
	
	/**
	 * Return Class, given fully-qualified name
	 *
	 * @param name -- of class
	 */
	static Class getClass(String name) throws ClassNotFoundException {
		// Converts slash-separated internal names to the dotted form that Class.forName expects.
		return Class.forName(name.replace('/','.'));
	}
}
