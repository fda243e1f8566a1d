/*
 * Turns each kind of sensitive operation into a Permission and passes it to checkPermission, which
 * asks AccessController, or to a supplied AccessControlContext in the context overloads, so a
 * denial surfaces as the exception those raise. Because most check methods route through
 * checkPermission, a subclass can override that one method to change them together. The package
 * checks read comma-separated prefix lists from the security properties inside a privileged block
 * and rethrow denials as SecurityException. The deprecated stack helpers build on the native
 * getClassContext and currentClassLoader.
 */
package java.lang;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FilePermission;
import java.lang.reflect.Member;
import java.net.InetAddress;
import java.net.SocketPermission;
import java.security.AccessControlContext;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.Permission;
import java.security.PrivilegedAction;
import java.security.Security;
import java.security.SecurityPermission;
import java.util.PropertyPermission;
import java.util.StringTokenizer;

public class SecurityManager {
    @Deprecated
    protected boolean inCheck;

    public SecurityManager() {
	// Creating a manager needs permission only when one is already installed.
	SecurityManager sm = System.getSecurityManager();
	if (sm != null)
	    sm.checkPermission(new RuntimePermission("createSecurityManager"));
    }

    @Deprecated
    public boolean getInCheck() { return inCheck; }

    public Object getSecurityContext() { return AccessController.getContext(); }

    public void checkCreateClassLoader() {
	checkPermission(new RuntimePermission("createClassLoader"));
    }

    public void checkAccess(Thread t) {
	// Only threads in a root group (parent null) require modifyThread; a null group or a non-root
	// group passes without a check.
	ThreadGroup g = t.getThreadGroup();
	if (g != null && g.parent == null)
	    checkPermission(new RuntimePermission("modifyThread"));
    }

    public void checkAccess(ThreadGroup g) {
	// As with threads, only a root group needs modifyThreadGroup.
	if (g.parent == null)
	    checkPermission(new RuntimePermission("modifyThreadGroup"));
    }

    public void checkExit(int status) {
	// The status value does not affect the permission asked for.
	checkPermission(new RuntimePermission("exitVM"));
    }

    public void checkExec(String cmd) {
	// "/bin/ls" needs execute on that path only, while a relative name such as "ls" needs execute
	// on all files.
	if ((new File(cmd)).isAbsolute())
	    checkPermission(new FilePermission(cmd, "execute"));
	else
	    checkPermission(new FilePermission("<<ALL FILES>>", "execute"));
    }

    public void checkLink(String lib) {
	if (lib == null) throw new NullPointerException();
	// The permission name is the library text appended, so "net" becomes "loadLibrary.net";
	// Runtime.load passes a full path here.
	checkPermission(new RuntimePermission("loadLibrary." + lib));
    }

    public void checkRead(FileDescriptor fd) {
	if (fd == null) throw new NullPointerException();
	checkPermission(new RuntimePermission("readFileDescriptor"));
    }

    public void checkRead(String target) {
	if (target == null) throw new NullPointerException();
	checkPermission(new FilePermission(target, "read"));
    }

    public void checkRead(String target, Object context) {
	if (target == null) throw new NullPointerException();
	// Checks against the given context, not the current one; any other object is refused outright.
	if (context instanceof AccessControlContext)
	    ((AccessControlContext)context).checkPermission(new FilePermission(target, "read"));
	else throw new SecurityException("context not AccessControlContext");
    }

    public void checkWrite(FileDescriptor fd) {
	if (fd == null) throw new NullPointerException();
	checkPermission(new RuntimePermission("writeFileDescriptor"));
    }

    public void checkWrite(String target) {
	if (target == null) throw new NullPointerException();
	checkPermission(new FilePermission(target, "write"));
    }

    public void checkDelete(String target) {
	if (target == null) throw new NullPointerException();
	checkPermission(new FilePermission(target, "delete"));
    }

    public void checkConnect(String host, int port) {
	if (host == null) throw new NullPointerException();
	// Port -1 asks only for name resolution; ("h", 80) asks to connect to "h:80".
	if (port == -1)
	    checkPermission(new SocketPermission(host, "resolve"));
	else
	    checkPermission(new SocketPermission(host+":"+port, "connect"));
    }

    public void checkConnect(String host, int port, Object context) {
	if (host == null) throw new NullPointerException();
	if (context instanceof AccessControlContext) {
	    AccessControlContext acc = (AccessControlContext)context;
	    if (port == -1)
		acc.checkPermission(new SocketPermission(host, "resolve"));
	    else
		acc.checkPermission(new SocketPermission(host+":"+port, "connect"));
	} else
	    throw new SecurityException("context not AccessControlContext");
    }

    public void checkListen(int port) {
	// Port 0 is checked as listening on any localhost port from 1024 up.
	if (port == 0)
	    checkPermission(new SocketPermission("localhost:1024-", "listen"));
	else
	    checkPermission(new SocketPermission("localhost:"+port, "listen"));
    }

    public void checkAccept(String host, int port) {
	if (host == null) {
	    throw new NullPointerException();
	}
	checkPermission(new SocketPermission(host+":"+port, "accept"));
    }

    public void checkMulticast(InetAddress maddr) {
	if (maddr == null) {
	    throw new NullPointerException();
	}
	// Multicast needs both accept and connect on the numeric address.
	checkPermission(new SocketPermission(maddr.getHostAddress(), "accept,connect"));
    }

    @Deprecated
    public void checkMulticast(InetAddress maddr, byte ttl) {
	if (maddr == null) {
	    throw new NullPointerException();
	}
	// The ttl is not used; the check is the same as the one-argument form.
	checkMulticast(maddr);
    }

    public void checkPropertiesAccess() {
	checkPermission(new PropertyPermission("*",
					       "read,write"));
    }

    public void checkPropertyAccess(String key) {
	if (key == null)
	    { throw new NullPointerException(); }
	// An empty key is rejected before any permission is built.
	if (key.equals(""))
	    { throw new IllegalArgumentException("Uninitialized key encountered"); }
	checkPermission(new PropertyPermission(key,
					       "read"));
    }

    public boolean checkTopLevelWindow(Object window) {
	if (window == null)
	    throw new NullPointerException();
	// Any non-null window is allowed without a permission check.
	return true;
    }

    public void checkPrintJobAccess() {
	checkPermission(new RuntimePermission("queuePrintJob"));
    }

    public void checkSystemClipboardAccess() {
	// Always throws.
	throw new UnsupportedOperationException("checkSystemClipboardAccess: AWT not supported");
    }

    public void checkAwtEventQueueAccess() {
	// Always throws.
	throw new UnsupportedOperationException("checkAwtEventQueueAccess: AWT not supported");
    }

    public void checkPackageAccess(String pkg) {
	if (pkg == null)
	    throw new NullPointerException();
	try {
	    // With no property set, every package is allowed. With a value of "a.b.,x." and pkg
	    // "a.b.c", the first entry matches and accessClassInPackage.a.b.c is required; only the
	    // first matching entry is checked.
	    String ps = getSecurityProperty("package.access");
	    if (ps == null)
		return;
	    StringTokenizer tok = new StringTokenizer(ps, ",");
	    String item;
	    while (tok.hasMoreTokens()) {
		item = tok.nextToken();
		if (pkg.equals(item) || pkg.startsWith(item)) {
		    checkPermission(new RuntimePermission("accessClassInPackage." + pkg));
		    return;
		}
	    }
	} catch (AccessControlException aex) {
	    // A denial is rethrown as SecurityException with the package and the reason.
	    throw new SecurityException("package access denied for " + pkg + ": " + aex.getMessage());
	}
    }

    public void checkPackageDefinition(String pkg) {
	try {
	    // Same prefix matching as checkPackageAccess, but pkg is not null-checked first.
	    String ps = getSecurityProperty("package.definition");
	    if (ps == null)
		return;
	    StringTokenizer tok = new StringTokenizer(ps, ",");
	    String item;
	    while (tok.hasMoreTokens()) {
		item = tok.nextToken();
		if (pkg.equals(item) || pkg.startsWith(item)) {
		    checkPermission(new RuntimePermission("defineClassInPackage." + pkg));
		    return;
		}
	    }
	} catch (AccessControlException aex) {
	    throw new SecurityException("package definition permission denied for " + pkg + ": " + aex.getMessage());
	}
    }

    private static String getSecurityProperty(final String key) {
	// Runs privileged so that reading the property does not itself need the caller's permission.
	return AccessController.doPrivileged(new PrivilegedAction<String>() {
	    public String run() { return Security.getProperty(key); }
	});
    }

    public void checkSetFactory() {
	checkPermission(new RuntimePermission("setFactory"));
    }

    public void checkMemberAccess(Class<?> clazz, int which) {
	if (clazz == null)
	    throw new NullPointerException();
	if (which != Member.PUBLIC) {
	    // Uses the class at index 2 of the class context. A null loader skips the check, as does a
	    // loader equal to the target's; any other loader needs accessDeclaredMembers.
	    ClassLoader loader = getClassContext()[2].getClassLoader();
	    if (loader != null && !loader.equals(clazz.getClassLoader()))
		checkPermission(new RuntimePermission("accessDeclaredMembers"));
	}
    }

    public void checkSecurityAccess(String action) {
	if (action == null)
	    throw new NullPointerException();
	// An empty action is rejected before the SecurityPermission is built.
	if (action.equals(""))
	    throw new IllegalArgumentException("Uninitialized action string");
	checkPermission(new SecurityPermission(action));
    }

    public ThreadGroup getThreadGroup() {
	return Thread.currentThread().getThreadGroup();
    }

    public void checkPermission(Permission perm)
    {
	if (perm == null)
	    throw new NullPointerException();
	// Most check methods end here.
	AccessController.checkPermission(perm);
    }

    public void checkPermission(Permission perm, Object context) {
	if (perm == null)
	    throw new NullPointerException();
	if (context instanceof AccessControlContext)
	    ((AccessControlContext)context).checkPermission(perm);
	else
	    throw new SecurityException(context + " is not an instance of " + "AccessControlContext");
    }

    public native Class[] getClassContext();

    @Deprecated
    protected native ClassLoader currentClassLoader();

    @Deprecated
    protected Class<?> currentLoadedClass() {
	// Returns the first class on the context whose loader equals currentClassLoader, or null when
	// there is no such loader or class.
	ClassLoader loader = currentClassLoader();
	if (loader != null) {
	    Class[] classes = getClassContext();
	    for (int i = 0; i < classes.length; i++) {
		if (loader.equals(classes[i].getClassLoader()))
		    return classes[i];
	    }
	}
	return null;
    }

    @Deprecated
    protected native int classDepth(String name);

    @Deprecated
    protected native int classLoaderDepth();

    @Deprecated
    protected boolean inClass(String name) {
	Class[] classes = getClassContext();
	for (int i = 0; i < classes.length; i++) {
	    // Matches on the exact class name.
	    if (name.equals(classes[i].getName()))
		return true;
	}
	return false;
    }

    @Deprecated
    protected boolean inClassLoader() {
	if (currentClassLoader() != null)
	    return true;
	return false;
    }
}
