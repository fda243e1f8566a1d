/*
 * Implements the platform's abstract class loader on top of a VM-level loader and a linker that
 * all loaders share. Each instance wraps a RuntimePercLoader, and its cache maps slash-separated
 * class names to Class objects. Class and resource lookups ask the parent first, or the static
 * internal loader when the parent is null. They then fall back to this loader's find methods, and
 * the internal loader finally searches the ROM class path archives. initialize() creates the
 * linker and the internal loader, seeds the assertion tables and registers preloaded classes in
 * the cache or the skeleton table. defineClass checks the bytes, has the linker build the class,
 * picks a protection domain and records the class in the cache.
 */
package java.lang;

import COM.velvivia.PercClassLoader.PercClass;
import COM.velvivia.PercClassLoader.PercLinker;
import COM.velvivia.PercClassLoader.RuntimePercLoader;
import COM.velvivia.io.RomizedZipFileItem;
import COM.velvivia.loaders.NullProtectionDomain;
import COM.velvivia.util.ClasspathItem;
import COM.velvivia.util.VelviViaSystem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public abstract class ClassLoader {

    // --------------------------------------------------------------------------------
    // Special stuff used during initialization.
    // --------------------------------------------------------------------------------

    // The VM 'driver' for this classloader
    RuntimePercLoader vmloader;
    
    // The VM cache for this loader.
    public final Hashtable cache;

    // Assertion status of this loader
    Hashtable package_assert_status = new Hashtable();
    /**
     * Class name to Boolean.TRUE or FALSE. Like package_assert_status, it starts as a clone of the
     * parent's table in the constructor, so later changes to the parent don't reach an existing
     * child.
     */
    Hashtable class_assert_status = new Hashtable();
    /**
     * Starts false unless copied from the parent; for the internal loader, the token * in the
     * standard assertion string sets it.
     */
    boolean default_assert_status;

    // Checked when untrusted code asks for a class loader
    static final RuntimePermission GET_CLASS_LOADER_PERMISSION = new RuntimePermission("getClassLoader");

    // Our parent
    private ClassLoader parent;

    // For creating packages
    private Hashtable packages;
    
    // Names currently being loaded, used to detect class circularities
    private Hashtable load_hash = new Hashtable();
    
    // The system Loader
    public static ClassLoader internal_loader;
    
    // Classes of the internal loader and the linker, instantiated in initialize()
    private static Class internal_loader_class;
    
    /**
     * One linker shared by every loader: initialize() creates it from linker_class, and the
     * constructor hands it to each RuntimePercLoader. It defines, resolves and builds array
     * classes.
     */
    private static PercLinker linker;
    private static Class linker_class;
    /**
     * Classes the VM already holds; null entries are skipped wherever this array is walked.
     * initialize() sorts them into the cache or skeleton_cache, and createROMPackages derives
     * package names from them.
     */
    private static PercClass preloaded_classes[];

    // Default protection domains.
    static ProtectionDomain system_domain;
    /**
     * Built on the first defineClass call that needs it, then shared by every later class that
     * gets no domain of its own.
     */
    static ProtectionDomain default_domain;
    
    // Entries of the ROM class path
    private static ClasspathItem rom_item_path[];

    // System assertion status from the boot options
    static Hashtable system_package_assert_status = new Hashtable();
    /**
     * Filled by initialize() from the boot assertion string, keyed by class or package name.
     */
    static Hashtable system_class_assert_status = new Hashtable();
    static boolean default_system_assert;
    
    // Skeletons of preloaded classes, fleshed out on their first lookup
    private final static Hashtable skeleton_cache = new Hashtable();
    
    // If system property COM.velvivia.pvm.verboseClassLoading is true,
    // we will output binary class names during loading.
    private static boolean verbose_class_loading =
        "true".equals(VelviViaSystem.getProperty("COM.velvivia.pvm.verboseClassLoading"));

    static {
        // The system domain pairs an AllPermission collection with a code source that has a null
        // location and no certificates. defineClass gives it to java/ classes and to
        // internal-loader runtime classes that arrive without a domain.
        PermissionCollection pc = new AllPermission().newPermissionCollection();
        pc.add(new AllPermission());
        system_domain = new ProtectionDomain(new CodeSource(null,(Certificate[]) null),pc);

        // Snapshot of the ROM class path as an array, walked in this order by the archive
        // searches; single lookups stop at the first entry that matches.
        List jar_list = RomizedZipFileItem.getROMClassPath();
        rom_item_path = (ClasspathItem[])jar_list.toArray(new ClasspathItem[jar_list.size()]);

        // When this property is set, it is appended after any existing java.class.path using the
        // platform path separator. For example, java.class.path a.jar and this property b.jar give
        // a.jar:b.jar on Unix.
        String apath = System.getProperty("aonix.jar.class.path");
        if (apath != null){
            String jpath = System.getProperty("java.class.path");
            if (jpath != null)
                apath = jpath + File.pathSeparator + apath;
            System.setProperty("java.class.path",apath);
        }
    }
    
    // --------------------------------------------------------------------------------

    protected ClassLoader() {
        // Defaults the parent to whatever internal_loader holds at construction time; if it is
        // still null then, this loader ends up with no parent.
        this(internal_loader);
    }

    /**
     * The creation permission is checked before anything is built, so a denied caller never gets a
     * VM loader. With a null parent, the field initializers leave empty assertion tables and a
     * false default.
     */
    protected ClassLoader(ClassLoader parent) {
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkCreateClassLoader();
        }
        
        this.parent = parent;
        this.vmloader = new RuntimePercLoader(this,linker);
        // The cache is the VM loader's own table, so entries put here are the ones the VM sees.
        this.cache = vmloader.getCache();
        this.packages = new Hashtable();
        if (null != this.parent) {
            this.default_assert_status = this.parent.default_assert_status;
            this.package_assert_status = (Hashtable)this.parent.package_assert_status.clone();
            this.class_assert_status = (Hashtable)this.parent.class_assert_status.clone();
        }
    }

    /**
     * Parent first; a parentless loader other than the internal loader asks the internal loader
     * instead. Then findResource runs, and the internal loader alone goes on to search the ROM
     * archives. Because the parent recurses the same way, a chain of loaders ends at the internal
     * loader.
     */
    public URL getResource(String name) {
        URL r = null;

        if (null != parent) {
            r = parent.getResource(name);
            if (null != r) return r;
        }
        else if (this != ClassLoader.internal_loader) {
            r = ClassLoader.internal_loader.getResource(name);
            if (null != r) return r;
        }
        r = findResource(name);
        if (null == r && this == ClassLoader.internal_loader) {
            r = findResourceInArchive(name);
        }
        return r;
    }

    /**
     * An IOException while opening the stream is swallowed and yields null, the same result as a
     * missing resource.
     */
    public InputStream getResourceAsStream(String name) {
        URL r = getResource(name);
        if (null != r) {
            try {
                return r.openStream();
            }
            catch (IOException ignored) {
            }
        }
        return null;
    }

    public Class<?> loadClass(String name) throws ClassNotFoundException {
        return loadClass(name, false);
    }

    /**
     * Without a security manager the parent is returned unchecked. With one, no check is made when
     * the caller's loader is null, is the internal loader, or is this loader's parent or one of
     * its ancestors; otherwise getClassLoader permission is required. A caller loaded by this very
     * loader is not in that chain, so it is checked.
     */
    public final ClassLoader getParent() {
        SecurityManager sm = System.getSecurityManager();
        if (sm == null) return parent;

        RuntimePercLoader caller = Class.getCallingClassLoader(1);
        ClassLoader cl = (caller == null) ? null : caller.getClassLoader();
        if (null != cl &&
            cl != internal_loader) {
            // Walks ancestors through getParentNoSecurity so the walk itself triggers no
            // permission checks.
            for (ClassLoader this_one = parent; this_one != null; this_one = this_one.getParentNoSecurity()) {
		if (cl == this_one) return parent;
            }
        
            sm.checkPermission(GET_CLASS_LOADER_PERMISSION);
        }
        return parent;
    }

    /**
     * With a parent, the result is the parent's URLs followed by this loader's findResources. A
     * parentless loader lists its own findResources and, for the internal loader, the archive
     * URLs. Here a parentless non-internal loader does not consult the internal loader, unlike
     * getResource.
     */
    public final Enumeration<URL> getResources(String name) throws IOException {
        Enumeration e1 = null;
        Enumeration e2 = null;
        if (null != parent) {
            e1 = parent.getResources(name);
            e2 = findResources(name);
        }
        else {
            e1 = findResources(name);
            if (this == ClassLoader.internal_loader) {
                e2 = findResourcesInArchive(name);
            }
        }
        // Both enumerations are drained into one Vector, so the caller gets a snapshot with
        // duplicates kept.
        Vector v = new Vector();
        if (null != e1) {
            while (e1.hasMoreElements()) v.addElement(e1.nextElement());
        }
        if (null != e2) {
            while (e2.hasMoreElements()) v.addElement(e2.nextElement());
        }
        return v.elements();
    }

    public void setDefaultAssertionStatus(boolean enabled) {
        this.default_assert_status = enabled;
    }

    public void clearAssertionStatus() {
        this.default_assert_status = false;
        this.package_assert_status.clear();
        this.class_assert_status.clear();
    }

    /**
     * A later call for the same name replaces the earlier value.
     */
    public void setClassAssertionStatus(String name, boolean status) {
        synchronized (class_assert_status) {
            if (status) this.class_assert_status.put(name,Boolean.TRUE);
            else this.class_assert_status.put(name,Boolean.FALSE);
        }
    }

    public void setPackageAssertionStatus(String name, boolean status) {
        synchronized (package_assert_status) {
            if (status) this.package_assert_status.put(name,Boolean.TRUE);
            else this.package_assert_status.put(name,Boolean.FALSE);
        }
    }

    public static URL getSystemResource(String name) {
        return internal_loader.getResource(name);
    }

    public static Enumeration<URL> getSystemResources(String name) throws IOException {
        return internal_loader.getResources(name);
    }

    public static InputStream getSystemResourceAsStream(String name) {
        return internal_loader.getResourceAsStream(name);
    }

    /**
     * Permission is demanded when the caller's loader is non-null and not the internal loader;
     * unlike getParent, there is no exemption for ancestors.
     */
    public static ClassLoader getSystemClassLoader() {
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            RuntimePercLoader caller = Class.getCallingClassLoader(1);
            ClassLoader cl = (caller == null) ? null : caller.getClassLoader();
            if (null != cl &&
                cl != internal_loader)
                sm.checkPermission(GET_CLASS_LOADER_PERMISSION);
        }
        return internal_loader;
    }

    protected Enumeration<URL> findResources(String name) throws IOException {
        return (new Vector()).elements();
    }

    protected Class<?> findClass(String name) throws ClassNotFoundException {
        throw new ClassNotFoundException(name);
    }

    /**
     * Lookup order: this loader's cache, then a shortcut for arrays whose element class is already
     * loaded here, then the parent (or the internal loader when there is no parent), then
     * findClass, and for the internal loader the ROM archives. ClassNotFoundException is thrown
     * only when should_throw and not_found both hold. For example, if the parent fails and
     * findClass throws, it reports the parent's message. If findClass returns null without
     * throwing, the method returns null.
     */
    protected synchronized Class<?> loadClass(String name, boolean resolve)
        throws ClassNotFoundException
    {
        Class r = findLoadedClass(name);
        boolean should_throw = false;
        boolean not_found = false;
        String ecmsg = name;
        if (null == r) {
            // For a name like [[Lp/Q;, the element name starts two characters after the last [ and
            // drops the trailing ;, giving p/Q. If that class is already loaded here, the linker
            // builds the array class directly.
            if (name.startsWith("[") && name.endsWith(";")) {
                // Arrays of an already loaded element class
                String base_name = name.substring(name.lastIndexOf('[') + 2,name.length() - 1);
                Class base_class = findLoadedClass(base_name);
                if (null != base_class) {
                    return linker.createArray(vmloader,name,false).jl_class; // XXX This is not totally correct.
                }
            }
            // A parentless loader is the end of delegation, so its own miss is final.
            should_throw = (null == this.parent);
            if (null != this.parent) {
                try {
                    r = this.parent.loadClass(name,resolve);
                }
                catch (ClassNotFoundException e) {
                    // Keeps the parent's message so the exception thrown later reports the first
                    // failure.
                    ecmsg = e.getMessage();
                    should_throw = true;
                }
            }
            else if (this != ClassLoader.internal_loader) {
                // Loaders created with a null parent still delegate
                // to the internal loader.
                try {
                    // A failure here is ignored and the loader goes on to its own findClass.
                    r = ClassLoader.internal_loader.loadClass(name,resolve);
                }
                catch (ClassNotFoundException ignored) {
                }
            }
            if (null == r) {
                try {
                    r = findClass(name);
                }
                catch (ClassCircularityError e) {
                    // Rethrown with a fresh stack trace taken at this frame.
                    throw (ClassCircularityError)(e.fillInStackTrace());
                }
                catch (ClassNotFoundException e) {
                    not_found = true;
                }
            }
            // For the internal loader should_throw is forced on, so an archive miss after
            // findClass threw ends in an exception. A class found in the archive clears not_found.
            if (null == r && this == ClassLoader.internal_loader) {
                should_throw = true;
                try {
                    r = findClassInArchive(name);
                    if (null != r) not_found = false;
                }
                catch (ClassNotFoundException e) {
                    // Only the earliest exception message is reported
                }
            }
        }
        if (should_throw && not_found) {
            throw new ClassNotFoundException(ecmsg);
        }
        // Resolution is also applied to a class that came straight from the cache.
        if (resolve) resolveClass(r);
        return r;
    }

    /**
     * getPackage also consults the parent chain, so a name already known to any ancestor is
     * rejected with an IllegalArgumentException carrying that name.
     */
    protected Package definePackage(String name, String spectitle, String specver, String specvend, String impltitle, String implver, String implvend, java.net.URL sealbase) throws IllegalArgumentException {
        synchronized (this.packages) {
            Package p = getPackage(name);
            if (null != p) {
                this.packages.put(name,p);
                throw new IllegalArgumentException(name);
            }
            p = new Package(name, spectitle, specver, specvend, impltitle, implver, implvend, sealbase, this);
            this.packages.put(name,p);
            return p;
        }
    }
    
    /**
     * Builds the package table for a parentless loader. java.lang takes its specification and
     * implementation details from system properties. Every other package holding a non-array
     * preloaded class gets a Package with all attributes null, and classes in the default package
     * give a null name and are skipped.
     */
    private Hashtable createROMPackages() {
        Hashtable p = new Hashtable();
        p.put("java.lang",
              new Package("java.lang",
                          System.getProperty("java.specification.name"),
                          System.getProperty("java.specification.version"),
                          System.getProperty("java.vm.specification.vendor"),
                          System.getProperty("java.vm.name"),
                          System.getProperty("java.vm.version"),
                          System.getProperty("java.vm.vendor"),
                          null, this));
        for(int top = 0; top < preloaded_classes.length; top++) {
            PercClass pc = preloaded_classes[top];
            if (null == pc || pc.isArray()) continue;
            String pn = packageNameFromClassName(pc.getName());
            if (null == pn) continue;
            if (! p.containsKey(pn)) {
                p.put(pn,new Package(pn,null,null,null,null,null,null,null,this));
            }
        }
        return p;
    }
    
    /**
     * With a parent, merges the parent's packages with this loader's, and this loader's entries
     * win for the same name. A parentless loader builds its ROM packages on first use and returns
     * them.
     */
    protected Package[] getPackages() {
        Map all = null;
        
        if (null != parent) {
            Package pp[] = parent.getPackages();
            int n_parent_packages = (null == pp) ? (0) : (pp.length);
            // Capacity is twice the combined count; for example, 10 parent packages and 5 own give
            // 30.
            all = new HashMap((n_parent_packages + packages.size()) * 2); // XXX
            for (int top = 0; top < n_parent_packages; top++) {
                Package p = pp[top];
                all.put(p.getName(),p);
            }
            all.putAll(packages); // Only inserts/replaces: Doesn't remove
        }
        else {
            synchronized (packages) {
                if (packages.size() == 0) {
                    packages = createROMPackages();  // XXX this could take time
                    Package retval[] = new Package[packages.size()];
                    return (Package[])(packages.values().toArray(retval));
                }
            }
            all = packages;
        }
        return (Package[])(all.values().toArray(new Package[all.size()]));
    }

    /**
     * Looks in this loader's table (built from ROM on first use when there is no parent), then
     * asks the parent. A package found higher up is copied into this table, so later lookups stop
     * here.
     */
    protected Package getPackage(String name) {
        synchronized (packages) {
            if (null == parent && packages.size() == 0) {
                packages = createROMPackages();
            }
        }
        
        Package p = (Package)(packages.get(name));
        if ((null == p) && (null != parent)) {
            p = parent.getPackage(name);
            if (null != p) packages.put(name,p);
        }
        return p;
    }
    
    /**
     * The name is turned into slash form first, and only the internal loader may define classes
     * under java/. Bounds are checked before the magic number, so a bad offset raises
     * ArrayIndexOutOfBoundsException rather than ClassFormatError.
     */
    protected final Class<?> defineClass(String name, byte[] b, int offset, int len,
                                     ProtectionDomain protectionDomain)
        throws ClassFormatError
    {
        String new_name = null;
        Class c = null;
        
        if (null != name) {
            new_name = name.replace('.','/');
            
            String packageName = packageNameFromClassName(new_name);

            // Only the internal loader may define classes in the java package
            if (this != internal_loader && new_name.startsWith("java/")) {
                throw new SecurityException("Prohibited package name: " + packageName);
            }
        }

        // For example, b.length 10, offset 8 and len 4 fail here because 8 + 4 = 12 > 10.
        if ((len < 0) || (offset < 0) || (offset > b.length) || ((len + offset) > b.length)) {
            throw new ArrayIndexOutOfBoundsException();
        }
        else if ((b.length < 4) || (len < 4)) {
            throw new ClassFormatError((null == new_name) ? ("Truncated class file") : (new_name + " (Truncated class file)"));
        }
        else if (((b[offset+0] & 0xff) != 0xCA) ||
                 ((b[offset+1] & 0xff) != 0xFE) ||
                 ((b[offset+2] & 0xff) != 0xBA) ||
                 ((b[offset+3] & 0xff) != 0xBE)) {
            throw new ClassFormatError((null == new_name) ? ("Bad magic number") : (new_name + " (Bad magic number)"));
        }
        final PercClass pc;
        try {
            // Linker errors are rethrown with the slash-form name prefixed when a name was given.
            // A ClassNotFoundException raised while defining becomes NoClassDefFoundError.
            pc = linker.defineClass(vmloader, new_name, b, offset, len);
        }
        catch (UnsupportedClassVersionError e) {
            String msg = e.getMessage();
            if (null != name) msg = new_name + " (" + msg + ")";
            throw new UnsupportedClassVersionError(msg);
        }
        catch (ClassFormatError e) {
            String msg = e.getMessage();
            if (null != name) msg = new_name + " (" + msg + ")";
            throw new ClassFormatError(msg);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
        // The duplicate check runs against the cache after the linker has built the class. With a
        // name given, the class's own name must also match; for example, name a.B for bytes
        // declaring a/C fails.
        if (null != name) {
            if (null != (Class)(cache.get(new_name))) {
                throw new LinkageError("duplicate class definition: " + new_name);
            }
            if (! pc.getName().equals(new_name)) {
                throw new ClassFormatError("class name " + pc.getName() + " does not match " + new_name);
            }
        }
        else {
            // Without a name, the class's own name is used for the duplicate check and no name
            // match is required.
            if (null != (Class)(cache.get(pc.getName()))) throw new LinkageError("duplicate class definition: " + pc.getName());
        }
        c = pc.jl_class;
        // A NullProtectionDomain counts as no domain. Classes in the java/ package, and those in
        // the runtime's own package defined by the internal loader, then get the all-permission
        // system_domain. Every other class
        // shares default_domain, built once from the system policy with a null location.
        if (null != protectionDomain && ! (protectionDomain instanceof NullProtectionDomain)) {
            c.putPD(protectionDomain);
        }
        else if (pc.name.startsWith("java/") || (this == internal_loader && pc.name.startsWith("COM/velvivia/"))) {
            c.putPD(system_domain);
        }
        else {
            if (null == default_domain) {
                CodeSource cs = new CodeSource(null,(Certificate [])null);
                PermissionCollection pc2 = VelviViaSystem.getSystemPolicy().getPermissions(cs);
                default_domain = new ProtectionDomain(cs,pc2);
            }
            c.putPD(default_domain);
        }
        // Cached only after every check above has passed, so a rejected definition leaves the
        // cache unchanged.
        cache.put(pc.getName(),c);
        // With verbose loading on, this prints [Loaded: name from location]. A local file location
        // becomes a canonical path, and a directory location gets the class path appended. For
        // example, file:/app/classes/ and p/Q give /app/classes/p/Q.class.
        if (verbose_class_loading) {
            String realLocation = null;
            if (protectionDomain != null) {
                CodeSource cs = protectionDomain.getCodeSource();
                if (cs != null) {
                    URL location = cs.getLocation();
                    if (location != null) {
                        realLocation = location.toString();
                        try {
                            // Only file URLs whose host is absent, empty or localhost count as
                            // local files.
                            if ("file".equals(location.getProtocol()) &&
                                (location.getHost() == null ||
                                 location.getHost().length() == 0 ||
                                 location.getHost().equals("localhost"))) {
                                File file = new File(location.getFile());
                                if (file.isDirectory()) {
                                    file = new File(file,pc.getName().replace('.','/') + ".class");
                                }
                                realLocation = file.getCanonicalPath();
                            }
                        }
                        catch (IOException ignored){
                            // getCanonicalPath() may throw IOException;
                            // the URL is reported instead.
                        }
                    }
                }
            }
            System.out.print("[Loaded: "+ pc.getName());
            if (null != realLocation) System.out.print(" from " + realLocation);
            System.out.println("]");
        }
        return c;
    }

    @Deprecated
    protected final Class<?> defineClass(byte[] b, int offset, int len)
        throws ClassFormatError
    {
        return defineClass(null, b, offset, len, null);
    }
    
    protected final Class<?> defineClass(String name, byte[] b, int offset, int len)
        throws ClassFormatError
    {
        return defineClass(name, b, offset, len, null);
    }

    /**
     * Copies the buffer's remaining bytes, which moves its position to its limit.
     */
    protected final Class<?> defineClass(String name, ByteBuffer b, ProtectionDomain protectionDomain)
        throws ClassFormatError
    {
        byte bb[] = new byte[b.remaining()];
        b.get(bb);
        return defineClass(name, bb, 0, bb.length, protectionDomain);
    }

    /**
     * ClassFormatError messages are normalized. A null message becomes the class name, and a
     * message that names the class in both slash and dot form is kept. Otherwise the slash name is
     * appended: class p/Q with message "bad p/Q" gives "bad p/Q(p/Q)". Other LinkageErrors get a
     * fresh stack trace.
     */
    protected final void resolveClass(Class<?> c) {
        try {
            linker.resolveClass(c.getPercClass());
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
        catch (ClassFormatError e) {
            String me = c.getPercClass().name;
            String msg = e.getMessage();
            if (null == msg) throw new ClassFormatError(me);
            else if (msg.indexOf(me) != (-1) &&
                     msg.indexOf(me.replace('/','.')) != (-1)) throw new ClassFormatError(msg);
            else throw new ClassFormatError(msg + "(" + me + ")");
        }
        catch(LinkageError e) {
            throw (LinkageError)(e.fillInStackTrace());
        }
    }

    protected String findLibrary(String libname) {
        return null;
    }

    protected URL findResource(String name) {
        return null;
    }
    
   /**
    * The internal loader goes through the two-argument form so preloaded skeletons are fleshed out
    * on lookup. Other loaders just read the cache under the slash-form name.
    */
   protected final Class<?> findLoadedClass(String name) {
        if (this == ClassLoader.internal_loader) {
            return findLoadedClass(name,true);
        }
        else {
            return (Class)(cache.get(name.replace('.','/')));
        }
   }

    /**
     * Array names go straight to Class.forName in dot form. Otherwise this loader's cache is tried
     * before the internal loader is asked, without resolving.
     */
    protected final Class<?> findSystemClass(String name) throws ClassNotFoundException {
        if (name.charAt(0) == '[') {
            return Class.forName(name.replace('/','.'));
        }
        Class r = findLoadedClass(name);
        if (null != r) {
            return r;
        }
        r = internal_loader.loadClass(name,false);
        return r;
    }

    protected final void setSigners(Class<?> c, Object[] signers) {
            c.setSigners(signers);
    }

    /**
     * Lets getParent walk the ancestor chain without its own security check.
     */
    final ClassLoader getParentNoSecurity() {
        return parent;
    }

    // --------------------------------------------------------------------------------
    // PeeVM-specific stuff
    // --------------------------------------------------------------------------------
    static Package getROMPackage(String name) {
        // Package lookup goes through the internal loader's getPackage.
        return internal_loader.getPackage(name);
    }

    static ClassLoader getInternalLoader() {
        return internal_loader;
    }

    /**
     * The internal loader caches only when is_internal is set, while every other loader always
     * caches. Names are stored in slash form.
     */
    private void addToCache(String name, Class c, boolean is_internal) {
        if (is_internal || this != internal_loader) {
            name = name.replace('.','/');
            cache.put(name,c);
        }
    }

    /**
     * Reads the cache under the slash name. On a miss in the internal loader, a skeleton taken out
     * of skeleton_cache is completed through the linker toolkit from a freshly loaded real class,
     * and the skeleton is returned. The skeleton is removed before loading, so the nested
     * findLoadedClass inside loadClass misses and goes on to load instead of repeating this step.
     */
    public final synchronized Class findLoadedClass(String name,boolean force) {
        String new_name = name.replace('.','/');
        
        // The internal loader fleshes out a preloaded skeleton the first
        // time it is looked up.
        Class retval;
        synchronized (cache) {
            retval = (Class)(cache.get(new_name));
            if (retval == null && this == internal_loader) {
                retval = (Class)(skeleton_cache.remove(new_name));

                if (null != retval) {
                    boolean set_sec = false;
                    try {
                        // For java/ classes the current thread's security manager is switched off
                        // during the load. The finally block switches it back only when that call
                        // returned true.
                        if (new_name.startsWith("java/")) set_sec = Thread.setSecurityManagerActive(Thread.currentThread(),false);
                        Class real = loadClass(new_name,false);
                        vmloader.getLinker().getToolkit().fleshOut(real.perc_class,retval.perc_class,this);
                    }
                    catch (ClassNotFoundException e) {
                        // Should never get here, but just in case....
                        retval = null;
                    }
                    finally {
                        if (set_sec) Thread.setSecurityManagerActive(Thread.currentThread(),true);
                    }
                }
            }
        }
        return retval;
    }
    
    /**
     * For arrays, a primitive element type goes to Class.forName with this loader, and an object
     * element type is built only if its class is already loaded, otherwise null. Other names are
     * read from the first ROM entry holding the .class file; the package is defined from that
     * entry's manifest, and the class is defined through defineClass.
     */
    private Class findClassInArchive(String name)
        throws ClassNotFoundException
    {
        if (name.charAt(0) == '[') {
            int lastBracket = name.lastIndexOf('[');
            char deeper = name.charAt(lastBracket+1);
            if (deeper != 'L') {
                return Class.forName(name,false,this);
            }
            else {
                String rest = name.substring(lastBracket+2,name.length() - 1);
                if (null == findLoadedClass(rest)) {
                    return null;
                }
                else {
                    return Class.forName(name.replace('/','.'),false,this);
                }
            }
        }

        Class retval = null;
        
        // The dot-form name is interned and used as the lock, so two threads defining the same
        // class from the archive take turns while different names proceed in parallel.
        String real_name  = name.replace('/','.').replace('\\','.').intern();
        synchronized (real_name) {
            byte[] b = (byte[]) null;
            // Dots become the platform separator for the entry lookup; for example, p.Q becomes
            // p/Q.class on Unix.
            String slash_name = name.replace('.',File.separatorChar);
            String slash_name_class = slash_name + ".class";
            
            for (int top = 0; retval == null && top < rom_item_path.length; top++) {
                try {
                    // A negative length means this entry lacks the class, so the next entry is
                    // tried.
                    long length = rom_item_path[top].getLength(slash_name_class);
                    if (length < 0) continue;
                    InputStream in = rom_item_path[top].getInputStream(slash_name_class);
                    if (in == null) continue;
                    b = new byte[(int) length];
                    int readbytes = 0;
                    int totalbytes = b.length;
                    try {
                        // Reads until the declared length is filled. An IOException stops the
                        // loop, and the bytes read so far are still passed to defineClass.
                        while (totalbytes > 0) {
                            readbytes = in.read(b,b.length - totalbytes,totalbytes);
                            totalbytes -= readbytes;
                        }
                    }
                    catch (IOException e) {
                        // Do nothing
                    }

                    in.close();


                    // Make sure the package is defined before the class
                    int index = real_name.lastIndexOf(".");
                    String packName = null;
                    if(index > 0)
                        packName = real_name.substring(0, index);

                    // If we don't have the package defined yet, define it
                    if(null != packName && null == getPackage(packName))
                    {
                        Manifest loader_manifest = 
                            rom_item_path[top].getManifest();
                        URL loader_url = rom_item_path[top].getURL(real_name);
                        String specTitle = null;
                        String specVersion = null;
                        String specVendor = null;
                        String implTitle = null;
                        String implVersion = null;
                        String implVendor = null;
                        
                        if(null != loader_manifest)
                        {
                            // Grab the manifest properties, otherwise set
                            // everything to null
                            Attributes atts = loader_manifest.getMainAttributes();
                            
                            if (atts != null)
                            {
                                specTitle   = atts.getValue(Attributes.Name.SPECIFICATION_TITLE);
                                specVersion = atts.getValue(Attributes.Name.SPECIFICATION_VERSION);
                                specVendor  = atts.getValue(Attributes.Name.SPECIFICATION_VENDOR);
                                implTitle   = atts.getValue(Attributes.Name.IMPLEMENTATION_TITLE);
                                implVersion = atts.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
                                implVendor  = atts.getValue(Attributes.Name.IMPLEMENTATION_VENDOR);
                            }
                        }
                        
                        try {
                            definePackage(packName, 
                                specTitle, specVersion, specVendor,
                                implTitle, implVersion, implVendor, loader_url);
                        } catch(IllegalArgumentException e) {
                            // this should not happen, but might if a package
                            // is multiply defined
                        }
                    }
                    // Any Exception from this entry is swallowed and the loop moves to the next
                    // entry. NoClassDefFoundError and ClassCircularityError are rethrown, and
                    // other errors such as ClassFormatError propagate untouched.
                    retval = defineClass(name,b,0,b.length);
                }
                catch (FileNotFoundException e) {
                    // Do nothing
                }
                catch (Exception e) {
                    // Ignore and do nothing
                }
                catch (NoClassDefFoundError e) {
                    // At this point, the loading is good, and this class is
                    // referring to something nonexistent.  Throw the error.
                    throw (NoClassDefFoundError)(e.fillInStackTrace());
                }
                catch (ClassCircularityError e) {
                    // At this point, the loading is good, and this class is
                    // referring to something bad. Throw the error.
                    throw (ClassCircularityError)(e.fillInStackTrace());
                }
            }
        }
        return retval;
    }

    /**
     * A leading slash is stripped, and each entry gets both the slash name and the separator name;
     * the first URL found wins. An empty name makes charAt throw.
     */
    private URL findResourceInArchive(String name) {
        URL retval = null;
        if (name.charAt(0) == '/') name = name.substring(1);
        String sep_name = (name).replace('/',File.separatorChar);
        for (int top = 0; top < rom_item_path.length; top++) {
            retval = rom_item_path[top].getURL(name,sep_name);
            if (retval != null) break;
        }
        return retval;
    }
                
    /**
     * Same name handling as findResourceInArchive, but every entry's match is collected, in class
     * path order.
     */
    private Enumeration<URL> findResourcesInArchive(String name) {
        Vector retval = new Vector();
        URL url = null;
        if (name.charAt(0) == '/') name = name.substring(1);
        String sep_name = name.replace('/',File.separatorChar);
        for (int top = 0; top < rom_item_path.length; top++) {
            url = rom_item_path[top].getURL(name, sep_name);
            if (url != null)
                retval.addElement(url);
        }
        return retval.elements();
    }
   
   /**
    * Runs startup in order: boot assertion options into the static tables, then the linker, then
    * the internal loader, then standard assertion options on that loader. Preloaded classes are
    * registered next, startup properties are cleared, and finally the security manager named by
    * java.security.manager is installed. The internal loader has to exist before the standard
    * options and preloaded classes are applied to it.
    */
   private static RuntimePercLoader initialize(String standard_assertion_status,
        String boot_assertion_status, boolean jvmdi_capable) {
        // Options are space-separated tokens: a leading - disables, a trailing ... marks a
        // package, and * sets the default. For example, -a.b... stores a.b as FALSE in the package
        // table, while * sets the default to true and also stores * in the class table, since it
        // is not a package token.
        if (null != boot_assertion_status) {
            StringTokenizer st = new StringTokenizer(boot_assertion_status," ");
            while (st.hasMoreTokens()) {
                String str = st.nextToken();
                boolean ever = true;
                boolean isPackage = false;
                
                if (str.charAt(0) == '-') {
                    ever = false;
                    str = str.substring(1);
                }
                if (str.endsWith("...")) {
                    isPackage = true;
                    str = str.substring(0,str.length() - 3);
                }
                else if (str.equals("*")) {
                    default_system_assert = ever;
                }
                if (isPackage) {
                    if (ever) {
                        system_package_assert_status.put(str,Boolean.TRUE);
                    }
                    else {
                        system_package_assert_status.put(str,Boolean.FALSE);
                    }
                }
                else {
                    if (ever) {
                        system_class_assert_status.put(str,Boolean.TRUE);
                    }
                    else {
                        system_class_assert_status.put(str,Boolean.FALSE);
                    }
                }
                
            }
        }
        if (linker_class != null) {
            try {
                linker = (PercLinker)(linker_class.newInstance());
            }
            catch (Exception e) {
                throw new InternalError("Cannot create linker");
            }
        }
        // The linker's answer decides whether preloaded classes below may be parked as skeletons.
        boolean use_skeletons = linker.skelsAreUsable();
        linker.setJvmdiStatus(jvmdi_capable);
        if (internal_loader_class == null) {
            throw new InternalError("Internal loader class does not exist");
        }
        
        try {
            // Created by reflection, so the internal loader class needs an accessible no-argument
            // constructor; any failure becomes InternalError.
            internal_loader = (ClassLoader)(internal_loader_class.newInstance());
        }
        catch (Exception e) {
            throw new InternalError("Cannot create internal loader");
        }

        if (null != standard_assertion_status) {
            StringTokenizer st = new StringTokenizer(standard_assertion_status," ");
            while (st.hasMoreTokens()) {
                String str = st.nextToken();
                boolean ever = true;
                boolean isPackage = false;
                if (str.charAt(0) == '-') {
                    ever = false;
                    str = str.substring(1);
                }
                if (str.endsWith("...")) {
                    isPackage = true;
                    str = str.substring(0,str.length() - 3);
                }
                else if (str.equals("*")) {
                    internal_loader.default_assert_status = ever;
                }
                if (isPackage) {
                    internal_loader.setPackageAssertionStatus(str,ever);
                }
                else {
                    internal_loader.setClassAssertionStatus(str,ever);
                }
            }
        }
        
        // Primitive classes are skipped. Preloaded classes with state at least 6 go straight into
        // the internal loader's cache. The rest are parked in skeleton_cache when the linker
        // allows skeletons, and otherwise are not registered here.
        for (int top = 0; top < preloaded_classes.length; top++) {
            PercClass pc = preloaded_classes[top];
            if (pc == null) continue;
            String name = pc.getName();
            Class jc = pc.getJLClass();
            if (!jc.isPrimitive()) {
                if (pc.state >= 6) {
                    internal_loader.cache.put(name,jc);
                }
                else if (use_skeletons) {
                    skeleton_cache.put(name,jc);
                }
            }
        }
        
        // Clear the VM startup properties.
        VelviViaSystem.removeProperty("COM.velvivia.pvm.verboseClassLoading");
        // verbose_class_loading was read when this class was initialized, so removing its property
        // above does not change logging.
        VelviViaSystem.removeProperty("COM.velvivia.pvm.should_not_compile");
        VelviViaSystem.removeProperty("COM.velvivia.pvm.exclude_pxl");
        VelviViaSystem.removeProperty("COM.velvivia.pvm.verify");
        VelviViaSystem.removeProperty("COM.velvivia.pvm.early_clinits");

        
        // An absent or empty property installs nothing. Otherwise the named class is loaded
        // through the internal loader and instantiated, and any of the three caught failures
        // aborts startup with InternalError.
        String security_manager = System.getProperty("java.security.manager");
        if(security_manager != null && !security_manager.equals(""))
        {
            try {
                Class sm_class = internal_loader.loadClass(security_manager);
                SecurityManager sm = (SecurityManager)sm_class.newInstance();
                System.setSecurityManager(sm);
            }
            catch(ClassNotFoundException cnfe)
            {
                throw new InternalError("Could not create SecurityManager: " + security_manager);
            }
            catch(InstantiationException ie)
            {
                throw new InternalError("Could not create SecurityManager: " + security_manager);
            }
            catch(IllegalAccessException iae)
            {
                throw new InternalError("Could not create SecurityManager: " + security_manager);
            }
        }
        
        // The VM gets the internal loader's driver as the result.
        return internal_loader.vmloader;
    }
    
    // ----------------------------------------------------------------------
    
    private static String packageNameFromClassName(String c) {
        // Accepts slash or dot names; for example, p/q/R gives p.q, and a class without a package
        // gives null.
        String s = c.replace('/','.');
        int index = s.lastIndexOf('.');
        if (index == -1) return null;
        else return s.substring(0,index);
    }

    /**
     * Cache first. On a miss, the name sits in the loader's load_hash while loadClass runs, and a
     * second request for the same name during that load is reported as ClassCircularityError.
     * Results from loaders other than the internal loader are cached under the given name.
     */
    private static Class findClassUsingLoader(String name, ClassLoader loader)
        throws ClassNotFoundException
    {
        
        Class retval = (Class) loader.cache.get(name);
        if (null != retval) return retval;
        
        // Prevent circularities of this loader.
        synchronized (loader) {
            if (loader.load_hash.containsKey(name)) {
                // The entry is cleared before throwing, and the outer call's finally removes it
                // again with no effect.
                loader.load_hash.remove(name);
                throw new ClassCircularityError(name);
            }
            else {
                try {
                    loader.load_hash.put(name,name);
                    retval = loader.loadClass(name.replace('/','.'));
                }
                finally {
                    loader.load_hash.remove(name);
                }
            }
        }
        if ((null != retval) && (loader != ClassLoader.internal_loader)) {
            loader.cache.put(name,retval);
        }

        return retval;
    }

}
