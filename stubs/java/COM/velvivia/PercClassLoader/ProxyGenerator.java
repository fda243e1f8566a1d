/*
 * Stand-in for the VM's Java-side class model (not part of the class library):
 * the VM's generator of proxy classes. createProxy writes the class file of a
 * class that extends the given superclass (which takes the handler in its
 * constructor and keeps it in Proxy.h) and implements the interfaces, each of
 * their methods passing its call to h.invoke; the host JVM defines it in the
 * given loader.
 */
package COM.velvivia.PercClassLoader;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import jdk.internal.misc.Unsafe;

public class ProxyGenerator {
    private static int count;

    private final ByteArrayOutputStream pool_bytes = new ByteArrayOutputStream();
    private final DataOutputStream pool = new DataOutputStream(pool_bytes);
    private final HashMap<String, Integer> entries = new HashMap<String, Integer>();
    private int pool_count = 1;

    private ProxyGenerator() {
    }

    public static Class createProxy(ClassLoader cl, Class[] interfaces, Class superclass) {
        String pkg = "";
        LinkedHashMap<String, java.lang.reflect.Method> methods = new LinkedHashMap<String, java.lang.reflect.Method>();
        for (int i = 0; i < interfaces.length; i++) {
            if (!interfaces[i].isInterface()) {
                throw new IllegalArgumentException(interfaces[i].getName() + " is not an interface");
            }
            if (!Modifier.isPublic(interfaces[i].getModifiers())) {
                String n = interfaces[i].getName();
                pkg = n.substring(0, n.lastIndexOf('.') + 1).replace('.', '/');
            }
            java.lang.reflect.Method[] ms = interfaces[i].getMethods();
            for (int j = 0; j < ms.length; j++) {
                String key = Method.nameAndDescriptor(ms[j]);
                // hashCode, equals and toString are the superclass's.
                if (!Modifier.isStatic(ms[j].getModifiers()) && !methods.containsKey(key) && !key.equals("hashCode()I")
                        && !key.equals("equals(Ljava/lang/Object;)Z") && !key.equals("toString()Ljava/lang/String;")) {
                    methods.put(key, ms[j]);
                }
            }
        }
        String name;
        synchronized (ProxyGenerator.class) {
            name = pkg + "$Proxy" + count++;
        }
        java.lang.reflect.Method[] ms = methods.values().toArray(new java.lang.reflect.Method[0]);
        byte[] b;
        try {
            b = new ProxyGenerator().write(name, superclass.getName().replace('.', '/'), interfaces, ms);
        } catch (IOException e) {
            throw new InternalError(e.toString());
        }
        Class c = Unsafe.getUnsafe().defineClass(name, b, 0, b.length, cl, null);
        try {
            for (int i = 0; i < ms.length; i++) {
                java.lang.reflect.Field f = c.getDeclaredField("m" + i);
                f.setAccessible(true);
                f.set(null, ms[i]);
            }
        } catch (Exception e) {
            throw new InternalError(e.toString());
        }
        return c;
    }

    private byte[] write(String name, String superName, Class[] interfaces, java.lang.reflect.Method[] ms) throws IOException {
        ByteArrayOutputStream body_bytes = new ByteArrayOutputStream();
        DataOutputStream body = new DataOutputStream(body_bytes);
        body.writeShort(0x31); // public final super
        body.writeShort(cls(name));
        body.writeShort(cls(superName));
        body.writeShort(interfaces.length);
        for (int i = 0; i < interfaces.length; i++) {
            body.writeShort(cls(interfaces[i].getName().replace('.', '/')));
        }
        body.writeShort(ms.length);
        for (int i = 0; i < ms.length; i++) {
            body.writeShort(Modifier.PRIVATE | Modifier.STATIC);
            body.writeShort(utf("m" + i));
            body.writeShort(utf("Ljava/lang/reflect/Method;"));
            body.writeShort(0);
        }
        body.writeShort(ms.length + 1);
        Code k = new Code();
        k.op(0x2a).op(0x2b).op(0xb7).u2(ref(10, superName, "<init>", "(Ljava/lang/reflect/InvocationHandler;)V")).op(0xb1);
        method(body, Modifier.PUBLIC, "<init>", "(Ljava/lang/reflect/InvocationHandler;)V", k, 2, new ArrayList<int[]>());
        for (int i = 0; i < ms.length; i++) {
            proxyMethod(body, name, i, ms[i]);
        }
        body.writeShort(0);

        ByteArrayOutputStream out_bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(out_bytes);
        out.writeInt(0xCAFEBABE);
        out.writeShort(0);
        out.writeShort(49); // verified by type inference: no stack map frames needed
        out.writeShort(pool_count);
        out.write(pool_bytes.toByteArray());
        out.write(body_bytes.toByteArray());
        return out_bytes.toByteArray();
    }

    /** h.invoke(this, m<i>, args), its result unboxed and returned; undeclared checked exceptions wrapped. */
    private void proxyMethod(DataOutputStream body, String name, int index, java.lang.reflect.Method m) throws IOException {
        Class[] params = m.getParameterTypes();
        Code k = new Code();
        k.op(0x2a).op(0xb4).u2(ref(9, "java/lang/reflect/Proxy", "h", "Ljava/lang/reflect/InvocationHandler;"));
        k.op(0x2a).op(0xb2).u2(ref(9, name, "m" + index, "Ljava/lang/reflect/Method;"));
        if (params.length == 0) {
            k.op(0x01);
        } else {
            k.op(0x11).u2(params.length).op(0xbd).u2(cls("java/lang/Object"));
        }
        int slot = 1;
        for (int i = 0; i < params.length; i++) {
            k.op(0x59).op(0x11).u2(i);
            Class p = params[i];
            if (p.isPrimitive()) {
                String box = boxOf(p);
                char d = Method.descriptor(p).charAt(0);
                int load = d == 'J' ? 0x16 : d == 'F' ? 0x17 : d == 'D' ? 0x18 : 0x15;
                k.op(load).op(slot);
                k.op(0xb8).u2(ref(10, box, "valueOf", "(" + d + ")L" + box + ";"));
                slot += (d == 'J' || d == 'D') ? 2 : 1;
            } else {
                k.op(0x19).op(slot++);
            }
            k.op(0x53);
        }
        k.op(0xb9).u2(ref(11, "java/lang/reflect/InvocationHandler", "invoke",
                "(Ljava/lang/Object;Ljava/lang/reflect/Method;[Ljava/lang/Object;)Ljava/lang/Object;")).op(4).op(0);
        Class r = m.getReturnType();
        if (r == void.class) {
            k.op(0x57).op(0xb1);
        } else if (r.isPrimitive()) {
            String box = boxOf(r);
            char d = Method.descriptor(r).charAt(0);
            k.op(0xc0).u2(cls(box)).op(0xb6).u2(ref(10, box, r.getName() + "Value", "()" + d));
            k.op(d == 'J' ? 0xad : d == 'F' ? 0xae : d == 'D' ? 0xaf : 0xac);
        } else {
            k.op(0xc0).u2(cls(r.getName().replace('.', '/'))).op(0xb0);
        }
        int rethrow = k.size();
        k.op(0xbf);
        int wrap = k.size();
        k.op(0xbb).u2(cls("java/lang/reflect/UndeclaredThrowableException")).op(0x5a).op(0x5f);
        k.op(0xb7).u2(ref(10, "java/lang/reflect/UndeclaredThrowableException", "<init>", "(Ljava/lang/Throwable;)V")).op(0xbf);
        ArrayList<int[]> handlers = new ArrayList<int[]>();
        handlers.add(new int[] { 0, rethrow, rethrow, cls("java/lang/RuntimeException") });
        handlers.add(new int[] { 0, rethrow, rethrow, cls("java/lang/Error") });
        Class[] thrown = m.getExceptionTypes();
        for (int i = 0; i < thrown.length; i++) {
            handlers.add(new int[] { 0, rethrow, rethrow, cls(thrown[i].getName().replace('.', '/')) });
        }
        handlers.add(new int[] { 0, rethrow, wrap, cls("java/lang/Throwable") });
        method(body, Modifier.PUBLIC | Modifier.FINAL, m.getName(), Method.nameAndDescriptor(m).substring(m.getName().length()), k, slot, handlers);
    }

    private void method(DataOutputStream body, int access, String name, String desc, Code k, int locals, ArrayList<int[]> handlers) throws IOException {
        body.writeShort(access);
        body.writeShort(utf(name));
        body.writeShort(utf(desc));
        body.writeShort(1);
        body.writeShort(utf("Code"));
        body.writeInt(12 + k.size() + 8 * handlers.size());
        body.writeShort(10);
        body.writeShort(locals);
        body.writeInt(k.size());
        body.write(k.toByteArray());
        body.writeShort(handlers.size());
        for (int[] h : handlers) {
            for (int j = 0; j < 4; j++) {
                body.writeShort(h[j]);
            }
        }
        body.writeShort(0);
    }

    private static String boxOf(Class p) {
        if (p == int.class) return "java/lang/Integer";
        if (p == char.class) return "java/lang/Character";
        String n = p.getName();
        return "java/lang/" + Character.toUpperCase(n.charAt(0)) + n.substring(1);
    }

    private int utf(String s) throws IOException {
        Integer i = entries.get("U" + s);
        if (i == null) {
            pool.writeByte(1);
            pool.writeUTF(s);
            i = Integer.valueOf(pool_count++);
            entries.put("U" + s, i);
        }
        return i.intValue();
    }

    private int cls(String name) throws IOException {
        Integer i = entries.get("C" + name);
        if (i == null) {
            int u = utf(name);
            pool.writeByte(7);
            pool.writeShort(u);
            i = Integer.valueOf(pool_count++);
            entries.put("C" + name, i);
        }
        return i.intValue();
    }

    /** A field (tag 9), method (10) or interface method (11) reference. */
    private int ref(int tag, String owner, String name, String desc) throws IOException {
        String key = tag + owner + "." + name + ":" + desc;
        Integer i = entries.get(key);
        if (i == null) {
            int c = cls(owner);
            int n = utf(name);
            int d = utf(desc);
            pool.writeByte(12);
            pool.writeShort(n);
            pool.writeShort(d);
            int nt = pool_count++;
            pool.writeByte(tag);
            pool.writeShort(c);
            pool.writeShort(nt);
            i = Integer.valueOf(pool_count++);
            entries.put(key, i);
        }
        return i.intValue();
    }

    private static class Code extends ByteArrayOutputStream {
        Code op(int b) {
            write(b);
            return this;
        }

        Code u2(int v) {
            write(v >> 8);
            write(v);
            return this;
        }
    }
}
