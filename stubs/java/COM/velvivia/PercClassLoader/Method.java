/*
 * Stand-in for the VM's Java-side class model (not part of the class library):
 * the VM's description of a method or constructor, built here from the host
 * JVM's reflection. name holds the name and descriptor together, as in
 * "foo(I)Ljava/lang/String;" or "<init>()V".
 */
package COM.velvivia.PercClassLoader;

import java.lang.reflect.Constructor;
import java.lang.reflect.Member;

public class Method {
    public String name;
    public int access_flags;
    public PercClass perc_class;
    /** Reference arguments, the receiver of an instance method included. */
    public int num_p_args;
    /** Primitive arguments. */
    public int num_np_args;
    /** The declared exception types, a PercClass[]. */
    public Object throw_exceptions;

    Method(PercClass owner, Member m) {
        perc_class = owner;
        name = nameAndDescriptor(m);
        Class[] params;
        Class[] thrown;
        if (m instanceof Constructor) {
            params = ((Constructor) m).getParameterTypes();
            thrown = ((Constructor) m).getExceptionTypes();
            access_flags = m.getModifiers() | PercClass.CONSTRUCTOR;
        } else {
            params = ((java.lang.reflect.Method) m).getParameterTypes();
            thrown = ((java.lang.reflect.Method) m).getExceptionTypes();
            access_flags = m.getModifiers();
        }
        num_p_args = java.lang.reflect.Modifier.isStatic(access_flags) ? 0 : 1;
        for (int i = 0; i < params.length; i++) {
            if (params[i].isPrimitive()) {
                num_np_args++;
            } else {
                num_p_args++;
            }
        }
        PercClass[] ex = new PercClass[thrown.length];
        for (int i = 0; i < thrown.length; i++) {
            ex[i] = PercClass.getPercClass(thrown[i]);
        }
        throw_exceptions = ex;
    }

    /** A method reflection does not show: a static initializer. */
    Method(PercClass owner, String nameAndDescriptor, int flags) {
        perc_class = owner;
        name = nameAndDescriptor;
        access_flags = flags;
        throw_exceptions = new PercClass[0];
    }

    /** The simple name, without the descriptor. */
    public String getName() {
        return name.substring(0, name.indexOf('('));
    }

    static String nameAndDescriptor(Member m) {
        StringBuilder sb = new StringBuilder();
        Class[] params;
        Class ret;
        if (m instanceof Constructor) {
            sb.append("<init>");
            params = ((Constructor) m).getParameterTypes();
            ret = void.class;
        } else {
            sb.append(m.getName());
            params = ((java.lang.reflect.Method) m).getParameterTypes();
            ret = ((java.lang.reflect.Method) m).getReturnType();
        }
        sb.append('(');
        for (int i = 0; i < params.length; i++) {
            sb.append(descriptor(params[i]));
        }
        return sb.append(')').append(descriptor(ret)).toString();
    }

    static String descriptor(Class c) {
        if (c.isArray()) {
            return c.getName().replace('.', '/');
        }
        if (!c.isPrimitive()) {
            return "L" + c.getName().replace('.', '/') + ";";
        }
        if (c == void.class) return "V";
        if (c == boolean.class) return "Z";
        if (c == byte.class) return "B";
        if (c == char.class) return "C";
        if (c == short.class) return "S";
        if (c == int.class) return "I";
        if (c == long.class) return "J";
        if (c == float.class) return "F";
        return "D";
    }
}
