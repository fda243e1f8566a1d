/*
 * Stand-in for the VM's Java-side class model (not part of the class library):
 * the VM's description of a field, built here from the host JVM's reflection.
 * Its offset is where the host keeps the field (in the object, or in the
 * static area of the class).
 */
package COM.velvivia.PercClassLoader;

import java.lang.reflect.Modifier;

import jdk.internal.misc.Unsafe;

public class Field {
    public int access_flags;
    public PercClass perc_class;
    /** Where this field's name ends in perc_class.field_names. */
    public int end_index;

    private final String name;
    private final String descriptor;
    private final int offset;

    Field(PercClass owner, java.lang.reflect.Field f, int end) {
        perc_class = owner;
        end_index = end;
        access_flags = f.getModifiers();
        name = f.getName();
        // The VM keeps descriptors as constant strings, so a repeated type is written as a back-reference.
        descriptor = Method.descriptor(f.getType()).intern();
        Unsafe u = Unsafe.getUnsafe();
        offset = (int) (Modifier.isStatic(access_flags) ? u.staticFieldOffset(f) : u.objectFieldOffset(f));
    }

    public String getName() {
        return name;
    }

    public String getDescriptor() {
        return descriptor;
    }

    public int getOffset() {
        return offset;
    }

    /** Whether the field holds a reference (an object or an array). */
    public boolean getIsPtr() {
        char c = descriptor.charAt(0);
        return c == 'L' || c == '[';
    }
}
