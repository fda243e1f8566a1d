/*
 * Stand-in for the VM's Java-side class model (not part of the class library):
 * the VM's description of a loaded class. The VM fills it in when it loads a
 * class; here each one is built from the host JVM's own reflection, once per
 * Class, with only the members the library reads.
 */
package COM.velvivia.PercClassLoader;

import java.lang.reflect.Constructor;
import java.lang.reflect.Member;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.IdentityHashMap;

import jdk.internal.misc.VM;

public class PercClass {
    /** Access flag bit of the VM that marks a method as a constructor. */
    static final int CONSTRUCTOR = 0x200000;
    /** Flag bit above the class-file flags that marks a primitive class. */
    static final int PRIMITIVE = 0x10000;
    /** State of a linked class: the host links a class before it reflects on it. */
    static final int LINKED = 6;

    /** Binary name with '/' separators; a primitive's own name ("int"). */
    public String name;
    public int access_flags;
    public PercClass super_class;
    public PercClass component_type;
    public Class jl_class;
    /** Slot 0 the declaring class (or null), then the member classes; null when neither. */
    public Object[] declared_classes;
    /** Methods and constructors, each named by name and descriptor. */
    public Method[] methods;
    public Field[] fields;
    /** The field names run together; each Field's end_index marks where its name ends. */
    public String field_names;
    public int state;
    public boolean jlc_in_rom;
    /** The defining loader; null for the bootstrap loader. */
    public PercLoader class_loader;
    /** Per-class slots that serialization caches its results in. */
    public Object[] serialization_opt;
    /** Index in methods of the no-argument constructor, if there is one. */
    public int init_index;
    /** The host's reflection does not give the SourceFile attribute: null. */
    public String src_file;

    private PercAnnotation[] annotations;

    private static final IdentityHashMap<Class, PercClass> known = new IdentityHashMap<Class, PercClass>();

    PercClass() {
    }

    /** The VM's description of c, built from the host's reflection on first use. */
    public static PercClass getPercClass(final Class c) {
        synchronized (known) {
            PercClass pc = known.get(c);
            if (pc == null) {
                pc = new ExtendedClass();
                pc.describe(c);
                // The host's reflection on members works only once the host has booted;
                // before that a class is described without its members, and not kept.
                if (!VM.isBooted()) {
                    return pc;
                }
                // Entered before its members are filled in, so that a class reached again
                // meanwhile (its member classes, its own exception types) finds it.
                known.put(c, pc);
                final PercClass filling = pc;
                try {
                    // Privileged: the VM knows a class's members whatever code asks.
                    AccessController.doPrivileged(new PrivilegedAction<Object>() {
                        public Object run() {
                            filling.fill(c);
                            return null;
                        }
                    });
                } catch (LinkageError e) {
                    // The host cannot reflect on members whose types are missing, where the
                    // VM resolves those types only when they are used: such a class is
                    // described without its members, and not kept.
                    known.remove(c);
                }
            }
            return pc;
        }
    }

    private void describe(Class c) {
        jl_class = c;
        name = c.isPrimitive() ? c.getName() : c.getName().replace('.', '/');
        access_flags = c.getModifiers() | (c.isPrimitive() ? PRIMITIVE : 0);
        state = LINKED;
        ClassLoader cl = c.getClassLoader();
        class_loader = cl == null ? null : RuntimePercLoader.of(cl);
        if (c.getSuperclass() != null) {
            super_class = getPercClass(c.getSuperclass());
        }
        if (c.getComponentType() != null) {
            component_type = getPercClass(c.getComponentType());
        }
    }

    private void fill(Class c) {
        ExtendedClass ec = (ExtendedClass) this;
        ec.signature = (String) Reflect.call(c, "getGenericSignature0");

        Class[] members = c.getDeclaredClasses();
        Class outer = c.getDeclaringClass();
        if (outer != null || members.length > 0) {
            PercClass[] dc = new PercClass[members.length + 1];
            dc[0] = outer == null ? null : getPercClass(outer);
            for (int i = 0; i < members.length; i++) {
                dc[i + 1] = getPercClass(members[i]);
            }
            declared_classes = dc;
        }
        Member enclosing = c.getEnclosingMethod();
        if (enclosing == null) {
            enclosing = c.getEnclosingConstructor();
        }
        if (enclosing != null) {
            ec.enclosing_method_name = enclosing.getDeclaringClass().getName() + "*" + Method.nameAndDescriptor(enclosing);
        }

        java.lang.reflect.Field[] fs = c.getDeclaredFields();
        fields = new Field[fs.length];
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < fs.length; i++) {
            names.append(fs[i].getName());
            fields[i] = new DebugField(this, fs[i], names.length());
        }
        field_names = names.toString();

        Constructor[] ks = c.getDeclaredConstructors();
        java.lang.reflect.Method[] ms = c.getDeclaredMethods();
        methods = new Method[ks.length + ms.length];
        for (int i = 0; i < ks.length; i++) {
            methods[i] = new NativeOrDebugMethod(this, ks[i]);
            if (ks[i].getParameterTypes().length == 0) {
                init_index = i;
            }
        }
        for (int i = 0; i < ms.length; i++) {
            methods[ks.length + i] = new NativeOrDebugMethod(this, ms[i]);
        }
        // Reflection does not show a static initializer; the VM lists it with the methods.
        if (hasStaticInitializer(c)) {
            Method[] all = new Method[methods.length + 1];
            System.arraycopy(methods, 0, all, 0, methods.length);
            all[methods.length] = new Method(this, "<clinit>()V", java.lang.reflect.Modifier.STATIC);
            methods = all;
        }
        annotations = PercAnnotation.wrap(c.getDeclaredAnnotations());
    }

    private static native boolean hasStaticInitializer(Class c);

    public String getName() {
        return name;
    }

    public Class getJLClass() {
        return jl_class;
    }

    public PercLoader getPercLoader() {
        return class_loader;
    }

    public boolean isArray() {
        return component_type != null;
    }

    public boolean isPrimitive() {
        return (access_flags & PRIMITIVE) != 0;
    }

    public boolean isAnnotation() {
        return (access_flags & 0x2000) != 0;
    }

    /** Annotations declared on this class; null when there are none. */
    public PercAnnotation[] getPercAnnotations() {
        return annotations;
    }

    /** The method declared here with this name and descriptor, or null. */
    public Method getMethod(String nameAndDescriptor) {
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].name.equals(nameAndDescriptor)) {
                return methods[i];
            }
        }
        return null;
    }

    /**
     * The method a call with this name and descriptor reaches: declared here, in a
     * superclass, or else in an interface.
     */
    public Method findMethod(String nameAndDescriptor) {
        for (PercClass pc = this; pc != null; pc = pc.super_class) {
            Method m = pc.getMethod(nameAndDescriptor);
            if (m != null) {
                return m;
            }
        }
        Method m = findInInterfaces(jl_class, nameAndDescriptor);
        if (m == null) {
            throw new NoSuchMethodError(name + "." + nameAndDescriptor);
        }
        return m;
    }

    private static Method findInInterfaces(Class c, String nameAndDescriptor) {
        for (; c != null; c = c.getSuperclass()) {
            Class[] is = c.getInterfaces();
            for (int i = 0; i < is.length; i++) {
                Method m = getPercClass(is[i]).getMethod(nameAndDescriptor);
                if (m == null) {
                    m = findInInterfaces(is[i], nameAndDescriptor);
                }
                if (m != null) {
                    return m;
                }
            }
        }
        return null;
    }

    /** The field declared here with this name, or null. */
    public Field getField(String fieldName) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equals(fieldName)) {
                return fields[i];
            }
        }
        return null;
    }

    /** Whether a and b are in the same runtime package: same loader, same package name. */
    public static boolean samePackage(Class a, Class b) {
        if (a.getClassLoader() != b.getClassLoader()) {
            return false;
        }
        String na = a.getName();
        String nb = b.getName();
        int ia = na.lastIndexOf('.');
        int ib = nb.lastIndexOf('.');
        return ia == ib && na.regionMatches(0, nb, 0, Math.max(ia, 0));
    }
}
