/*
 * Stand-in for the VM's Java-side class model (not part of the class library):
 * a method with the extra data the VM keeps for it: its generic signature and
 * annotations, here taken from the host JVM's reflection.
 */
package COM.velvivia.PercClassLoader;

import java.lang.reflect.Constructor;
import java.lang.reflect.Member;

public class NativeOrDebugMethod extends Method implements PercAnnotatedObject {
    /** The generic signature, or null. */
    public String signature;

    private final PercAnnotation[] annotations;
    private final PercAnnotation[][] parameter_annotations;
    private final PercAnnotation$ElementValue default_value;

    NativeOrDebugMethod(PercClass owner, Member m) {
        super(owner, m);
        signature = (String) Reflect.call(m, m instanceof Constructor ? "getSignature" : "getGenericSignature");
        if (m instanceof Constructor) {
            Constructor c = (Constructor) m;
            annotations = PercAnnotation.wrap(c.getDeclaredAnnotations());
            parameter_annotations = PercAnnotation.wrap(c.getParameterAnnotations());
            default_value = null;
        } else {
            java.lang.reflect.Method jm = (java.lang.reflect.Method) m;
            annotations = PercAnnotation.wrap(jm.getDeclaredAnnotations());
            parameter_annotations = PercAnnotation.wrap(jm.getParameterAnnotations());
            default_value = PercAnnotation$ElementValue.of(jm.getDefaultValue());
        }
    }

    public PercAnnotation[] getPercAnnotations() {
        return annotations;
    }

    public PercAnnotation[][] getPercParameterAnnotations() {
        return parameter_annotations;
    }

    public PercAnnotation$ElementValue getDefaultValue() {
        return default_value;
    }
}
