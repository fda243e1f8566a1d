/*
 * Stand-in for the VM's Java-side class model (not part of the class library):
 * a class with the extra data the VM keeps for it, here taken from the host
 * JVM's reflection.
 */
package COM.velvivia.PercClassLoader;

import java.lang.annotation.Annotation;

public class ExtendedClass extends PercClass {
    /** "<enclosing class name>*<method name and descriptor>" for a local or anonymous class. */
    public String enclosing_method_name;
    /** Annotations already converted, index-aligned with getPercAnnotations(). */
    public Annotation[] stored_annotations;
    /** The generic signature, or null. */
    public String signature;

    ExtendedClass() {
    }
}
