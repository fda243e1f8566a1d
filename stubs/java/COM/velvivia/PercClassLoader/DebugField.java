/*
 * Stand-in for the VM's Java-side class model (not part of the class library):
 * a field with the extra data the VM keeps for it: its generic signature and
 * annotations, here taken from the host JVM's reflection.
 */
package COM.velvivia.PercClassLoader;

public class DebugField extends Field implements PercAnnotatedObject {
    /** The generic signature, or null. */
    public String signature;

    private final PercAnnotation[] annotations;

    DebugField(PercClass owner, java.lang.reflect.Field f, int end) {
        super(owner, f, end);
        signature = (String) Reflect.call(f, "getGenericSignature");
        annotations = PercAnnotation.wrap(f.getDeclaredAnnotations());
    }

    public PercAnnotation[] getPercAnnotations() {
        return annotations;
    }

    /** A field has no parameters. */
    public PercAnnotation[][] getPercParameterAnnotations() {
        return null;
    }

    /** A field has no default value. */
    public PercAnnotation$ElementValue getDefaultValue() {
        return null;
    }
}
