/*
 * Stand-in for the VM's Java-side class model (not part of the class library):
 * an annotation as the VM reads it from a class file. Here it holds the
 * annotation the host JVM's reflection already built.
 */
package COM.velvivia.PercClassLoader;

import java.lang.annotation.Annotation;

public class PercAnnotation {
    /** The annotation type's binary name, with '.' separators. */
    public String type;

    private final Annotation annotation;

    private PercAnnotation(Annotation a) {
        annotation = a;
        type = a.annotationType().getName();
    }

    public Annotation toAnnotation() {
        return annotation;
    }

    /** The annotation as an instance of want, or null if it is of another type. */
    public Annotation toAnnotation(Class want) {
        return want.isInstance(annotation) ? annotation : null;
    }

    static PercAnnotation[] wrap(Annotation[] as) {
        if (as.length == 0) {
            return null;
        }
        PercAnnotation[] pa = new PercAnnotation[as.length];
        for (int i = 0; i < as.length; i++) {
            pa[i] = new PercAnnotation(as[i]);
        }
        return pa;
    }

    static PercAnnotation[][] wrap(Annotation[][] as) {
        boolean any = false;
        PercAnnotation[][] pa = new PercAnnotation[as.length][];
        for (int i = 0; i < as.length; i++) {
            pa[i] = wrap(as[i]);
            if (pa[i] == null) {
                pa[i] = new PercAnnotation[0];
            } else {
                any = true;
            }
        }
        return any ? pa : null;
    }
}
