/*
 * Stand-in for the VM's Java-side class model (not part of the class library):
 * an annotation element value (here a default value the host JVM's reflection
 * gives). The library names it by its binary name, so it is declared under
 * that name.
 */
package COM.velvivia.PercClassLoader;

public class PercAnnotation$ElementValue {
    private final Object value;

    PercAnnotation$ElementValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    static PercAnnotation$ElementValue of(Object value) {
        if (value == null) {
            return null;
        }
        return value.getClass().isArray() ? new PercAnnotation$ArrayElementValue(value) : new PercAnnotation$ElementValue(value);
    }
}
