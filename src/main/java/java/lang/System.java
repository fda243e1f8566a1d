/*
 * Holds the process-wide standard streams, the system property table and the security manager, all
 * as static state shared by every caller. The static initializer runs first: native initProperties
 * fills the property table, then stdin, stdout and stderr are wrapped in 1024-byte buffers. setIn,
 * setOut and setErr check the "setIO" permission against the sec field. They then either forward
 * the new stream into a shell stream that refuses replacement, or swap the final field natively.
 * Most property and environment calls go through getSecurityManager, which returns null for a
 * thread whose security-manager bit is off, so those checks are skipped on that thread.
 */
package java.lang;

import COM.velvivia.Shell.ShellInputStream;
import COM.velvivia.Shell.ShellPrintStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.channels.Channel;
import java.nio.channels.spi.SelectorProvider;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.PropertyPermission;

public final class System {
    public final static InputStream in;
    public final static PrintStream  out;
    public final static PrintStream  err;
    static final int SUCCESS = 0;
    static final int INTERRUPTED = -1;
    static final int TIMEOUT = -2;
    static final int UNKNOWN_ERROR = -3;
    static final int SUSPENDED = 1;
    static boolean interfaces_initialized;
    private static SecurityManager sec;
    private static Properties sysProps = new Properties();

    private System() {
    }
    
    /**
     * Because in is final, it can only be replaced by the native setInputStream. If the current
     * stream is a shell input stream that disallows set IO, it stays in place and only receives
     * newIn as its new source.
     */
    public static void setIn(InputStream newIn) {
        if (sec!=null) {
            sec.checkPermission(new RuntimePermission("setIO"));
        }
        if (in instanceof ShellInputStream && !((ShellInputStream) in).getAllowSetIO()) {
            ((ShellInputStream) in).setIn(newIn);
        } else {
            setInputStream(newIn);
        }
    }

    /**
     * The old stream is flushed before anything else, so buffered output reaches the old
     * destination before redirection. The shell rule is the same as in setIn, and the native swap
     * uses descriptor number 1.
     */
    public static void setOut(PrintStream newOut) {
        if (out!=null) {
            out.flush();
        }
        if (sec!=null) {
            sec.checkPermission(new RuntimePermission("setIO"));
        }
        if (out instanceof ShellPrintStream && !((ShellPrintStream)out).getAllowSetIO()) {
            ((ShellPrintStream) out).setOut(newOut);
        } else {
            setOutputStream(newOut, 1);
        }
    }

    /**
     * Mirrors setOut, but the native swap uses descriptor number 2.
     */
    public static void setErr(PrintStream newErr) {
        if (err!=null) {
            err.flush();
        }
        if (sec!=null) {
            sec.checkPermission(new RuntimePermission("setIO"));
        }
        if (err instanceof ShellPrintStream && !((ShellPrintStream)err).getAllowSetIO()) {
            ((ShellPrintStream) err).setOut(newErr);
        } else {
            setOutputStream(newErr, 2);
        }
    }

    /**
     * Reads the field directly instead of calling getSecurityManager, so an installed manager vets
     * its replacement even on a thread whose security-manager bit is off. Passing null removes the
     * manager once that check passes.
     */
    public static void setSecurityManager(SecurityManager smgr) {
        if (sec != null)
            sec.checkPermission(new RuntimePermission("setSecurityManager"));
        sec = smgr;
    }

    /**
     * Methods that go through this call skip their permission checks on a thread marked inactive
     * by Thread.securityManagerActive, because they receive null here.
     */
    public static SecurityManager getSecurityManager() {
        if ( Thread.securityManagerActive(Thread.currentThread())) {
            return sec;
        } else {
            return null;
        }        
    }

    public static native long nanoTime(); 
    public static native long currentTimeMillis(); 
    public static native void arraycopy(Object src, int spos, Object dest, int dpos, int len);
    public static native int identityHashCode(Object o);
    public static native String mapLibraryName(String libname);
    
    public static Properties getProperties() {
        SecurityManager sec = getSecurityManager();
        if (sec != null)
            sec.checkPropertiesAccess();
        // Returns the shared table itself, so changes made through it are seen by getProperty and
        // setProperty.
        return sysProps;
    }

    public static String setProperty(String key, String value) {
        // An empty key is rejected before the permission check. A null key fails with
        // NullPointerException from length().
        if (key.length() == 0) 
            throw new IllegalArgumentException("key can't be empty");
        SecurityManager sec = getSecurityManager();
        if (sec != null) 
            sec.checkPermission(new PropertyPermission(key,"write"));
        // Returns the previous value for the key, or null if it was absent.
        return (String) sysProps.setProperty(key, value);
    }

    public static void setProperties(Properties props) {
        SecurityManager sec = getSecurityManager();
        if (sec != null)
            sec.checkPropertiesAccess();
        // Replaces the shared table wholesale; all later reads and writes go to props.
        sysProps = props;
    }

    public static String getProperty(String key) {
        return getProperty(key, null);
    }

    public static String getProperty(String key, String def) {
        if (key.length() == 0) 
            throw new IllegalArgumentException("key can't be empty");
        SecurityManager sec = getSecurityManager();
        // The per-key check runs only once interfaces_initialized is set, so lookups made before
        // that are unchecked.
        if (interfaces_initialized && sec != null )
            sec.checkPropertyAccess(key);
        return sysProps.getProperty(key, def);
    }
    
    public static String getenv(String name) {
        SecurityManager sec = getSecurityManager();
        if (sec != null) {
            // The permission is named per variable, for example "getenv.PATH" for name PATH.
            sec.checkPermission(new RuntimePermission("getenv."+name));
        }
        return getenv0(name);
    }

    public static java.util.Map<java.lang.String,java.lang.String> getenv() {
        SecurityManager sec = getSecurityManager();
        if (sec!= null) {
            // The wildcard "getenv.*" covers reading every variable at once.
            sec.checkPermission(new RuntimePermission("getenv.*"));
        }
        return getEnvMap();
    }
    
    public static String clearProperty(String key) {
        if (key.length() == 0) 
            throw new IllegalArgumentException("key can't be empty");
        SecurityManager sec = getSecurityManager();
        if (sec != null)
            sec.checkPermission(new PropertyPermission(key,"write"));
        return (String) sysProps.remove(key);
    }

    public static void exit(int value) {
        Runtime.getRuntime().exit(value);
    }

    public static void gc() {
        Runtime.getRuntime().gc();
    }

    public static void runFinalization() {
        Runtime.getRuntime().runFinalization();
    }

    /**
     * @deprecated
     */
    public static void runFinalizersOnExit(boolean value) {
        Runtime.runFinalizersOnExit(value);
    }

    public static void load(String filename) {
        Runtime.getRuntime().load(filename);
    }

    public static void loadLibrary(String libname) {
        Runtime.getRuntime().loadLibrary(libname);
    }

    public static Channel inheritedChannel() throws IOException {
        return SelectorProvider.provider().inheritedChannel();
    }

    /**
     * Builds a snapshot by asking getenv0 for each name reported by getEnvNames. A null name array
     * yields an empty map, and names whose value comes back null are left out.
     */
    static Map<String,String> getEnvMap() {
        HashMap<String,String> envMap = new HashMap<String,String>();
        String[] envNames = getEnvNames();
        if (envNames!=null) {
            for (String envName : envNames) {
                String val = getenv0(envName);
                if (val!=null) {
                    envMap.put(envName, val);
                }
            }
        }
        // Wrapped as unmodifiable, so callers cannot change the snapshot.
        return Collections.unmodifiableMap(envMap);
    }

    private static final native void setInputStream(InputStream in);
    private static final native void setOutputStream(PrintStream out, int fileno);
    private static native Properties initProperties(Properties p);
    private static native String getenv0(String name);    
    private static native String[] getEnvNames();
    
    static {
        // Properties are initialised before the streams are built. The native call receives the
        // empty table and returns the table to keep.
        sysProps = initProperties(sysProps);

        in = new BufferedInputStream(new FileInputStream(FileDescriptor.in), 1024);

        // The true argument turns on autoflush for stdout and stderr, so println output leaves the
        // 1024-byte buffer without an explicit flush.
        out = new PrintStream(new BufferedOutputStream(new FileOutputStream(FileDescriptor.out),1024), true);
        err = new PrintStream(new BufferedOutputStream(new FileOutputStream(FileDescriptor.err),1024), true);
    }
}
