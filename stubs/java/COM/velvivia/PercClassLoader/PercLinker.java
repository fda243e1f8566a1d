/*
 * Stand-in for the VM's Java-side class model (not part of the class library):
 * the VM's linker, which defines, links and creates classes. Here the host JVM
 * does the work: it defines classes from their bytes, links them on first use
 * and makes array classes on demand.
 */
package COM.velvivia.PercClassLoader;

import jdk.internal.misc.Unsafe;

public class PercLinker {
    /** The linker of the loaders the host made. */
    static final PercLinker host = new PercLinker();

    private final Toolkit toolkit = new Toolkit();
    private boolean jvmdi_capable;

    public PercLinker() {
    }

    /** The array class with this descriptor ('/' separators), made in loader's name space. */
    public PercClass createArray(PercLoader loader, String name, boolean init) {
        try {
            return loader == null ? PercClass.getPercClass(Class.forName(name.replace('/', '.'), init, null)) : loader.loadPercClass(null, name, init);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(name);
        }
    }

    /** Defines the class in bytes b[off..off+len) for loader; a null name is read from the bytes. */
    public PercClass defineClass(RuntimePercLoader loader, String name, byte[] b, int off, int len) throws ClassNotFoundException {
        Class c = Unsafe.getUnsafe().defineClass(name, b, off, len, loader.getClassLoader(), null);
        return PercClass.getPercClass(c);
    }

    /** The host links a class before it reflects on it, so a PercClass is linked already. */
    public void resolveClass(PercClass pc) throws ClassNotFoundException {
        pc.state = PercClass.LINKED;
    }

    /** The host preloads no skeleton classes. */
    public boolean skelsAreUsable() {
        return false;
    }

    public void setJvmdiStatus(boolean capable) {
        jvmdi_capable = capable;
    }

    public Toolkit getToolkit() {
        return toolkit;
    }
}
