/*
 * Holds the state shared by reflected members: name, declaring class, access flags, an
 * access-override flag and an annotation cache. It also implements the access switch and
 * annotation lookup over that state. Subclasses pass their loader-side PercAnnotatedObject to the
 * package-private annotation helpers, which convert PercAnnotation entries on demand and keep each
 * result at the same index as its source entry. Turning access on first passes a security-manager
 * permission check, then a private helper that refuses constructors of java.lang.Class.
 */
package java.lang.reflect;

import COM.velvivia.PercClassLoader.PercAnnotatedObject;
import COM.velvivia.PercClassLoader.PercAnnotation;

import java.lang.annotation.Annotation;
import java.util.ArrayList;

/**
 * The base class for Method, Constructor, and Field
 */

public class AccessibleObject implements AnnotatedElement {
    private boolean _accessible;

	public String name;		// Name of the member
	public Class clss;		// Class this member belongs to.
	short accessFlags;
	boolean isPtr;

	/**
	 * Parallel to the member's PercAnnotation array: slot i holds the converted form of entry i,
	 * or null until that entry is converted.
	 */
	Annotation[] annotations;
	
    protected AccessibleObject() {}

    public boolean isAccessible() {
		return _accessible;
    }

    /**
     * The permission check runs before either branch, so clearing the flag needs the same
     * permission as setting it.
     */
    public void setAccessible(boolean flag) 
				throws SecurityException {
		SecurityManager sManager = System.getSecurityManager();
		if (sManager != null)
			sManager.checkPermission(new ReflectPermission("suppressAccessChecks"));

		if (flag)
		    setAccessible(this);
		else
			_accessible = false;
    }

    public <T extends Annotation> T getAnnotation(Class<T> annotationClass){
		return null; // Not implemented.
    }

	/**
	 * Depends on a subclass overriding getAnnotation; with the base version this returns false.
	 */
	public boolean isAnnotationPresent(Class<? extends Annotation> anno) {
		if (getAnnotation(anno) != null) {
			return true;
		} else {
			return false;
		}
	}

    public Annotation[] getAnnotations(){
		return getDeclaredAnnotations();
    }

    public Annotation[] getDeclaredAnnotations(){
		return null;
	}

    /**
     * One permission check covers the whole array; if the helper throws for an element, the
     * elements before it stay accessible and those after it are left unchanged.
     */
    public static void setAccessible(AccessibleObject[] objArray, boolean flag)
            throws SecurityException {
		SecurityManager sManager = System.getSecurityManager();
		if (sManager != null)
			sManager.checkPermission(new ReflectPermission("suppressAccessChecks"));

		if (flag) {
		    for (int i = 0; i < objArray.length; i++)
		        setAccessible(objArray[i]);
		} else {
		    for (int i = 0; i < objArray.length; i++)
		        objArray[i]._accessible = false;
		}
    }

	/**
	 * Annotation values are lazily converted to Annotations and cached.
	 */
	<T extends Annotation> T getAnnotation(Class<T> anno, PercAnnotatedObject percAO) {
		PercAnnotation[] annos = percAO.getPercAnnotations();
		if (annos == null)
			return null;
		String tname = anno.getName();
        for(int i=0; i<annos.length; i++) {
			// Matching is by fully qualified type name; the first matching entry wins, and its
			// index selects the cache slot.
			if (tname.equals(annos[i].type)) {
				Annotation a = null;
				boolean in_cache = false;
				if (annotations != null) {
					a = annotations[i];
					in_cache = true;
				}
				if (a == null) {
					a = annos[i].toAnnotation(anno);
					in_cache = false;
				}
				if (a != null && annotations == null) {
					// not thread safe.
					annotations = new Annotation[annos.length];
				}
				if (!in_cache && a != null) {
					annotations[i] = a;
				}
				return (T)a;
			}
		}
        return null;
	}

	/**
	 * Converts every entry with the untyped toAnnotation and fills the whole cache; entries that
	 * convert to null are left out, and null is returned when none convert.
	 */
	Annotation[] getDeclaredAnnotations(PercAnnotatedObject percAO) {
		PercAnnotation[] annos = percAO.getPercAnnotations();
		if (annos == null)
			return null;
		if (this.annotations == null) {
			// XXX Race
			this.annotations = new Annotation[annos.length];
		}
		ArrayList<Annotation> l = new ArrayList<Annotation>();
        for(int i=0; i<annos.length; i++) {
			Annotation anno;
			if (this.annotations[i] != null) {
				anno = this.annotations[i];
			} else {
				this.annotations[i] = anno = annos[i].toAnnotation();
			}
			if (anno != null)
				l.add(anno);
		}
		if (l.size() == 0) {
			return null;
		}
		Annotation[] array  = new Annotation[l.size()];
		l.toArray(array);
		return array;
	}

    /**
     * Only constructors declared by java.lang.Class are refused; any other member is simply
     * flagged accessible.
     */
    private static void setAccessible(AccessibleObject obj)
            throws SecurityException {
		if (obj instanceof Constructor) {
			Constructor cons = (Constructor) obj;
			if (cons.getDeclaringClass() == Class.class) {
				throw new SecurityException(
					"Can not make a java.lang.Class constructor accessible");
			}
		}
		obj._accessible = true;
    }	
}
