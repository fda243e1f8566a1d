/*
 * Stand-in for the VM's Java-side class model (not part of the class library):
 * the VM's side of a java.lang.ClassLoader, one per loader: its cache of the
 * classes it has loaded and the linker that defines them. Loaders the host
 * made get one on first use.
 */
package COM.velvivia.PercClassLoader;

import java.util.Hashtable;
import java.util.WeakHashMap;

public class RuntimePercLoader extends PercLoader {
    private static final WeakHashMap<ClassLoader, RuntimePercLoader> loaders = new WeakHashMap<ClassLoader, RuntimePercLoader>();

    private final ClassLoader loader;
    private final Hashtable cache = new Hashtable();

    public RuntimePercLoader(ClassLoader loader, PercLinker linker) {
        super(linker);
        this.loader = loader;
        synchronized (loaders) {
            loaders.put(loader, this);
        }
    }

    static RuntimePercLoader of(ClassLoader cl) {
        synchronized (loaders) {
            RuntimePercLoader r = loaders.get(cl);
            return r != null ? r : new RuntimePercLoader(cl, PercLinker.host);
        }
    }

    public ClassLoader getClassLoader() {
        return loader;
    }

    ClassLoader hostLoader() {
        return loader;
    }

    /** The loaded classes by name ('/' separators). */
    public Hashtable getCache() {
        return cache;
    }
}
