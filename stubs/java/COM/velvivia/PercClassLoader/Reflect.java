/*
 * Stand-in for the VM's Java-side class model (not part of the class library):
 * reads what the VM keeps about a class or member (its generic signature) from
 * the host JVM's private reflection data. The stand-in lives in the host's own
 * java.base module, so these members are open to it.
 */
package COM.velvivia.PercClassLoader;

final class Reflect {
    private Reflect() {
    }

    /** Calls the host's private no-argument method name on target. */
    static Object call(Object target, String name) {
        try {
            java.lang.reflect.Method m = target.getClass().getDeclaredMethod(name, (Class[]) null);
            m.setAccessible(true);
            return m.invoke(target, (Object[]) null);
        } catch (Exception e) {
            throw new InternalError(name + ": " + e);
        }
    }
}
