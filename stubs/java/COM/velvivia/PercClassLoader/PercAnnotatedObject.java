/*
 * Stand-in for the VM's Java-side class model (not part of the class library):
 * a method or field that carries annotations.
 */
package COM.velvivia.PercClassLoader;

public interface PercAnnotatedObject {
    /** The declared annotations; null when there are none. */
    PercAnnotation[] getPercAnnotations();

    /** One array per parameter; null when no parameter is annotated. */
    PercAnnotation[][] getPercParameterAnnotations();

    /** The default value of an annotation element; null otherwise. */
    PercAnnotation$ElementValue getDefaultValue();
}
