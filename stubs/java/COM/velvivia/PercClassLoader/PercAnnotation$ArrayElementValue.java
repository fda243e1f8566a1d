/*
 * Stand-in for the VM's Java-side class model (not part of the class library):
 * an array-valued annotation element. The host's value is already typed, so
 * type is its array class; each getValue gives a copy, as arrays are mutable.
 */
package COM.velvivia.PercClassLoader;

import java.lang.reflect.Array;

public class PercAnnotation$ArrayElementValue extends PercAnnotation$ElementValue {
    /** The array's class, or null if the VM did not record it. */
    public Class type;

    PercAnnotation$ArrayElementValue(Object value) {
        super(value);
        type = value.getClass();
    }

    public Object getValue() {
        Object a = super.getValue();
        int n = Array.getLength(a);
        Object copy = Array.newInstance(a.getClass().getComponentType(), n);
        System.arraycopy(a, 0, copy, 0, n);
        return copy;
    }
}
