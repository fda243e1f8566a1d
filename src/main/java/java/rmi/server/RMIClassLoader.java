/*
 * Resolves class names to classes by choosing a class loader from a codebase, which is a
 * whitespace-separated URL list, the codebase system property, or the thread context loader when
 * no URLs apply. Loaders built over URL lists are cached in a static table under a key made from
 * the sorted URLs and the parent loader's identity hash. They are held through weak references, so
 * unused loaders can be collected. Every loading path funnels into the private loadClass(URL[],
 * String) or repeats its choose-or-create step, while getClassAnnotation turns a class back into
 * codebase text.
 */
package java.rmi.server;

import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.SecurityPermission;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class RMIClassLoader {

    private RMIClassLoader() {
    }

    public static String getClassAnnotation(Class cl) {
        ClassLoader cls = cl.getClassLoader();
        // Classes from the system or bootstrap loader are annotated with the codebase property;
        // arrays of primitives get null.
        if (cls == ClassLoader.getSystemClassLoader() || cls == null)
            return cl.isArray() && cl.getComponentType().isPrimitive() ? null : code_base;
        if (cls instanceof URLClassLoader || cls instanceof RMIClassLoaderImpl) {
            // The annotation joins the loader's URLs with single spaces, so URLs a and b give the
            // text a b.
            URL urls[] = cls instanceof URLClassLoader ? ((URLClassLoader) cls).getURLs() : ((RMIClassLoaderImpl) cls).urls;
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < urls.length; i++) {
                if (i > 0)
                    sb.append(' ');
                sb.append(urls[i].toString());
            }

            return sb.toString();
        } else {
            // Any other kind of loader falls back to the codebase property, which may be null.
            return code_base;
        }
    }

    public static Class loadClass(String path) throws MalformedURLException, ClassNotFoundException {
        // Uses the URLs parsed from the codebase property; if that was unset, blank or malformed
        // they are null, and the context or system loader is used.
        return loadClass(code_base_urls, path);
    }

    public static Class loadClass(String codebase, String path) throws MalformedURLException, ClassNotFoundException {
        URL urls[] = (URL[]) null;
        // When useCodebaseOnly is set, the caller's codebase is ignored in favour of the property
        // URLs; a null or blank codebase leaves urls null.
        if (useCodebaseOnly)
            urls = code_base_urls;
        else if (codebase != null && codebase.trim().length() != 0)
            urls = getSortedURLs(codebase);
        return loadClass(urls, path);
    }

    public static Class loadClass(String codebase, String path, ClassLoader defaultLoader)
            throws MalformedURLException, ClassNotFoundException {
        Class cl = null;
        try {
            // The default loader is tried first, without initializing the class; only when it
            // cannot find the class is the codebase consulted.
            cl = Class.forName(path, false, defaultLoader);
        } catch (ClassNotFoundException _ex) {
        }
        if (cl != null)
            return cl;
        URL urls[] = (URL[]) null;
        if (useCodebaseOnly)
            urls = code_base_urls;
        else if (codebase != null && codebase.trim().length() != 0)
            urls = getSortedURLs(codebase);
        return loadClass(urls, path);
    }

    public static Class loadClass(URL codebase, String path) throws MalformedURLException, ClassNotFoundException {
        URL urls[] = (URL[]) null;
        // The same rule applies to a single URL: it is ignored under useCodebaseOnly, and a null
        // URL leaves urls null.
        if (useCodebaseOnly) {
            urls = code_base_urls;
        } else if (codebase != null) {
            urls = new URL[1];
            urls[0] = codebase;
        }
        return loadClass(urls, path);
    }

    public static Class loadProxyClass(String codebase, String ifaces[], ClassLoader defaultLoader)
            throws MalformedURLException, ClassNotFoundException {
        Class interfaces[] = new Class[ifaces.length];
        boolean resolved = true;
        ClassLoader loader;
        ClassLoader rmiLoader;
        // First attempt: resolve every interface through the given default loader and define the
        // proxy there. A missing interface moves on to the next attempt, but a proxy definition
        // error ends the call.
        if (defaultLoader != null) {
            try {
                for (int i = 0; i < interfaces.length; i++)
                    interfaces[i] = Class.forName(ifaces[i], false, defaultLoader);

            } catch (ClassNotFoundException _ex) {
                resolved = false;
            }
            if (resolved)
                try {
                    return Proxy.getProxyClass(defaultLoader, interfaces);
                } catch (IllegalArgumentException iae) {
                    throw new ClassNotFoundException(null, iae);
                }
        }
        loader = Thread.currentThread().getContextClassLoader();
        // With no codebase, the context loader, or the system loader when there is none, gets a
        // second try under the same rule.
        if (codebase == null) {
            resolved = true;
            if (loader != null)
                defaultLoader = loader;
            else
                defaultLoader = ClassLoader.getSystemClassLoader();
            try {
                for (int i = 0; i < interfaces.length; i++)
                    interfaces[i] = Class.forName(ifaces[i], false, defaultLoader);

            } catch (ClassNotFoundException _ex) {
                resolved = false;
            }
            if (resolved)
                try {
                    return Proxy.getProxyClass(defaultLoader, interfaces);
                } catch (IllegalArgumentException iae) {
                    throw new ClassNotFoundException(null, iae);
                }
        }
        URL urls[] = (URL[]) null;
        if (useCodebaseOnly)
            urls = code_base_urls;
        else if (codebase != null && codebase.trim().length() != 0)
            urls = getSortedURLs(codebase);
        // With no usable URLs, the interfaces must resolve in the context or system loader; a
        // missing one propagates as ClassNotFoundException.
        if (urls == null) {
            ClassLoader parent = loader != null ? loader : ClassLoader.getSystemClassLoader();
            for (int i = 0; i < interfaces.length; i++)
                interfaces[i] = Class.forName(ifaces[i], false, parent);

            try {
                return Proxy.getProxyClass(parent, interfaces);
            } catch (IllegalArgumentException iae) {
                throw new ClassNotFoundException(null, iae);
            }
        }
        // Otherwise a cached or new codebase loader, whose parent is the context loader, resolves
        // the interfaces and defines the proxy.
        String keyString = getKeyString(urls, loader);
        rmiLoader = getLoaderWithKey(keyString);
        if (rmiLoader == null) {
            rmiLoader = new RMIClassLoaderImpl(urls, loader);
            putLoaderWithKey(keyString, rmiLoader);
        }
        for (int i = 0; i < interfaces.length; i++)
            interfaces[i] = Class.forName(ifaces[i], false, rmiLoader);

        try {
            return Proxy.getProxyClass(rmiLoader, interfaces);
        } catch (IllegalArgumentException iae) {
            throw new ClassNotFoundException(null, iae);
        }
    }

    public static ClassLoader getClassLoader(String codebase) throws MalformedURLException, SecurityException {
        // An installed security manager must grant the getClassLoader permission before any loader
        // is returned.
        SecurityManager m = System.getSecurityManager();
        if (m != null)
            m.checkPermission(getClassLoaderPermission);
        ClassLoader parentLoader = Thread.currentThread().getContextClassLoader();
        URL urls[] = (URL[]) null;
        // Unlike the loading methods, here a null codebase means the property URLs and
        // useCodebaseOnly is not consulted; a blank codebase yields the parent loader.
        if (codebase == null)
            urls = code_base_urls;
        else if (codebase.trim().length() != 0)
            urls = getSortedURLs(codebase);
        if (urls == null)
            if (parentLoader != null)
                return parentLoader;
            else
                return ClassLoader.getSystemClassLoader();
        String keyString = getKeyString(urls, parentLoader);
        ClassLoader rmiLoader = getLoaderWithKey(keyString);
        if (rmiLoader == null) {
            rmiLoader = new RMIClassLoaderImpl(urls, parentLoader);
            putLoaderWithKey(keyString, rmiLoader);
        }
        return rmiLoader;
    }

    /**
     * The loader argument is unused; the context comes only from the installed security manager,
     * or is null when there is none.
     */
    public static Object getSecurityContext(ClassLoader loader) {
        SecurityManager sm = System.getSecurityManager();
        return sm != null ? sm.getSecurityContext() : null;
    }

    private static Class loadClass(URL urls[], String path) throws ClassNotFoundException {
        ClassLoader loader = null;
        ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
        // With no URLs, the class comes from the context loader, falling back to the system
        // loader, and it is never initialized by this lookup.
        if (urls == null) {
            if (contextLoader != null)
                loader = contextLoader;
            else
                loader = ClassLoader.getSystemClassLoader();
            return Class.forName(path, false, loader);
        }
        // Loaders are reused per URL list and parent, so repeated loads from one codebase share a
        // loader and therefore return the same Class objects.
        String keyString = getKeyString(urls, contextLoader);
        ClassLoader rmiLoader = getLoaderWithKey(keyString);
        if (rmiLoader == null) {
            rmiLoader = new RMIClassLoaderImpl(urls, contextLoader);
            putLoaderWithKey(keyString, rmiLoader);
        }
        return Class.forName(path, false, rmiLoader);
    }

    private static URL[] getSortedURLs(String codebase) throws MalformedURLException {
        // Tokens are split on space, newline, carriage return and tab and kept in a TreeSet, which
        // drops duplicates and sorts them as strings. So b a b yields URLs a then b, and codebases
        // listed in a different order share one cache key. A token that is not a valid URL aborts
        // with MalformedURLException.
        StringTokenizer whiteSpace = new StringTokenizer(codebase, " \n\r\t");
        TreeSet ts = new TreeSet();
        while (whiteSpace.hasMoreTokens()) {
            String s = whiteSpace.nextToken();
            ts.add(s);
        }
        URL urls[] = new URL[ts.size()];
        int i = 0;
        for (Iterator it = ts.iterator(); it.hasNext();) {
            Object obj = it.next();
            urls[i++] = new URL((String) obj);
        }

        return urls;
    }

    private static String getKeyString(URL urls[], ClassLoader loader) {
        // Needs at least one URL. The URL texts are joined with no separator and followed by the
        // loader's identity hash, so the same URLs under a different parent give a different key.
        StringBuffer sb = new StringBuffer(urls[0].toString());
        for (int i = 1; i < urls.length; i++)
            sb.append(urls[i].toString());

        sb.append(System.identityHashCode(loader));
        return sb.toString();
    }

    private static ClassLoader getLoaderWithKey(String keyString) {
        WeakReference wr = (WeakReference) loader_table.get(keyString);
        if (wr != null) {
            Object o = wr.get();
            // A cleared reference means the loader was collected; the stale entry is removed and
            // null is returned, so the caller builds a new loader.
            if (o == null) {
                loader_table.remove(keyString);
                return null;
            } else {
                return (ClassLoader) o;
            }
        } else {
            return null;
        }
    }

    private static void putLoaderWithKey(String keyString, ClassLoader loader) {
        // Once the table holds more than ten entries, every insertion first sweeps out entries
        // whose loaders have been collected. Live entries are never evicted, so the table can
        // still grow past ten.
        if ((long) loader_table.size() > TABLE_SIZE) {
            WeakReference wr = null;
            for (Enumeration e = loader_table.keys(); e.hasMoreElements();) {
                String key = (String) e.nextElement();
                wr = (WeakReference) loader_table.get(key);
                if (wr.get() == null)
                    loader_table.remove(key);
            }

        }
        loader_table.put(keyString, new WeakReference(loader));
    }

    private static final long TABLE_SIZE = 10L;
    private static Hashtable loader_table = new Hashtable();
    private static String code_base;
    private static URL code_base_urls[];
    private static final SecurityPermission getClassLoaderPermission = new SecurityPermission("getClassLoader");
    private static boolean useCodebaseOnly = false;

    static {
        // The property is trimmed and parsed once, at class load. A malformed value leaves
        // code_base_urls null, while code_base keeps the text for annotations.
        code_base = System.getProperty("java.rmi.server.codebase");
        if (code_base != null) {
            code_base = code_base.trim();
            if (code_base.length() != 0)
                try {
                    code_base_urls = getSortedURLs(code_base);
                } catch (MalformedURLException _ex) {
                }
        }
        String temp = System.getProperty("java.rmi.server.useCodebaseOnly");
        // Only the exact string true turns on useCodebaseOnly.
        if (temp != null && temp.equals("true"))
            useCodebaseOnly = true;
    }
}
