/*
 * Stand-in for the VM's Java-side class model (not part of the class library):
 * the VM's side of a class loader. Here it loads through the host JVM.
 */
package COM.velvivia.PercClassLoader;

public abstract class PercLoader {
    final PercLinker linker;

    PercLoader(PercLinker linker) {
        this.linker = linker;
    }

    public PercLinker getLinker() {
        return linker;
    }

    /** The host's class loader this loader stands for; null for the bootstrap loader. */
    abstract ClassLoader hostLoader();

    /**
     * Loads the class with this name ('/' separators, or an array descriptor) through
     * this loader; initialized if init is set. requester is the class that asks.
     */
    public PercClass loadPercClass(PercClass requester, String name, boolean init) throws ClassNotFoundException {
        return PercClass.getPercClass(Class.forName(name.replace('/', '.'), init, hostLoader()));
    }
}
