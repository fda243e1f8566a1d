/*
 * Provides the single process-wide runtime object, which records shutdown hooks, routes exit and
 * halt through security checks into a native exit, loads native libraries and launches child
 * processes. The static initializer runs the native linker setup before it creates the singleton
 * and probes library support, so LOAD_LIBRARY_SUPPORT is fixed before any load call. Every exec
 * overload ends in execInternal, which validates the arguments and builds a SimpleProcess.
 * SimpleProcess starts a helper thread that creates the child and then waits for it while holding
 * a lock, so waitFor blocks until the exit status is stored. runShutdownHooks starts the
 * registered hooks unless halt was called first.
 */
package java.lang;

import COM.velvivia.PercClassLoader.RuntimePercLoader;
import COM.velvivia.pvm.FileDescriptorInsider;
import COM.velvivia.pvm.GC;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.StringTokenizer;
import java.util.Vector;

public
class Runtime
{
    /**
     * Read once at class initialization, so later changes to the property are not seen by
     * loadLibrary's path search.
     */
    private static String libpath = System.getProperty("java.library.path");
    private static Runtime runtime;
    /**
     * Created on the first successful add; null means no hook was ever registered, which
     * removeShutdownHook and runShutdownHooks both treat as an empty set.
     */
    private Vector _shutdownHooks;
    /**
     * _halted makes runShutdownHooks skip every hook; _shutting_down, once set, makes both add and
     * remove throw IllegalStateException.
     */
    private boolean _halted, _shutting_down;

    /**
     * When false, load and loadLibrary return at once without even rejecting a null name.
     */
    private static final boolean LOAD_LIBRARY_SUPPORT;

    static {
	initializeLinkerInternal();
	runtime = new Runtime();
	LOAD_LIBRARY_SUPPORT = loadLibrarySupport();
    }

    /**
     * The shutdown and thread-state checks run before the permission check, and a hook already in
     * the list is rejected rather than added twice.
     */
    public void addShutdownHook(Thread hook) {
	if (_shutting_down)
	    throw new IllegalStateException("Shutdown in progress");
	if (hook.getState() != Thread.State.NEW)
	    throw new IllegalArgumentException("Hook already running");
	SecurityManager s = System.getSecurityManager();
	if (s != null)
	    s.checkPermission(new RuntimePermission("shutdownHooks"));
	if (_shutdownHooks == null) {
	    _shutdownHooks = new Vector();
	    _shutdownHooks.addElement(hook);
	} else if (!_shutdownHooks.contains(hook))
	    _shutdownHooks.addElement(hook);
	else
	    throw new IllegalArgumentException("Hook previously registered");
    }

    /**
     * _halted is set before exit runs, so hooks are skipped; exit then repeats the checkExit call
     * with the same status.
     */
    public void halt(int status) {
	SecurityManager s = System.getSecurityManager();
	if (s != null)
	    s.checkExit(status);
	_halted = true;
	exit(status);
    }

    public int availableProcessors() { return 1; }

    public long maxMemory() { return GC.getMaximumMemory(); }

    /**
     * Returns false both when no hook was ever registered and when this hook is not in the list.
     */
    public boolean removeShutdownHook(Thread hook) {
	if (_shutting_down)
	    throw new IllegalStateException("Shutdown in progress");
	SecurityManager s = System.getSecurityManager();
	if (s != null)
	    s.checkPermission(new RuntimePermission("shutdownHooks"));
	if (_shutdownHooks == null)
	    return(false);
	return(_shutdownHooks.removeElement(hook));
    }

    public static Runtime getRuntime() {
	return runtime;
    }

    public void exit(int status) {
	SecurityManager s = System.getSecurityManager();
	if (s != null)
	    s.checkExit(status);
	do_exit(status);
    }

    @Deprecated
    public static void runFinalizersOnExit(boolean flag) {
	SecurityManager s = System.getSecurityManager();
	if (s != null) {
	    try {
		// Any denial is rethrown as a new SecurityException carrying only the method name.
		s.checkExit(0);
	    } catch (SecurityException e) {
		throw new SecurityException("runFinalizersOnExit");
	    }
	}
	setFinalizationOnExitFlag(flag);
    }

    public Process exec(String command, String[] envp, File dir)
      throws IOException
    {
	// Splits on whitespace only, with no quoting: "ls -l /tmp" gives {"ls", "-l", "/tmp"}, and an
	// all-blank command gives an empty array that execInternal rejects.
	StringTokenizer tok = new StringTokenizer(command);
	int n = tok.countTokens();
	String[] cmdarray = new String[n];
	for (int i = 0; i < n; i++)
	    cmdarray[i] = new String(tok.nextToken());
	return exec(cmdarray, envp, dir);
    }

    public Process exec(String[] cmdarray, String[] envp, File dir)
      throws IOException
    {
	return(exec(cmdarray,envp,dir,false));
    }

    Process exec(String[] cmdarray, String[] envp, File dir, boolean redirectErrorStream)
      throws IOException
    {
	String d;
	// A null directory means "."; a non-directory is rejected before any validation or security
	// check.
	if (dir == null) {
	    d = ".";
	} else {
	    if (!dir.isDirectory())
		throw new IOException("Invalid working directory");
	    d = dir.getPath();
	}
	return execInternal(cmdarray,envp,d,redirectErrorStream);
    }

    public Process exec(String command) throws IOException {
	// These overloads never check the directory, always passing ".".
	return execInternal(command, null, ".",false);
    }

    public Process exec(String command, String[] envp) throws IOException {
	return execInternal(command, envp, ".",false);
    }

    public Process exec(String[] cmdarray) throws IOException {
	return execInternal(cmdarray, null, ".",false);
    }

    public Process exec(String[] cmdarray, String[] envp) throws IOException {
	return execInternal(cmdarray, envp, ".",false);
    }

    public native long freeMemory();
    public native long totalMemory();
    public native void gc();
    public native void runFinalization();
    public native void traceInstructions(boolean on);
    public native void traceMethodCalls(boolean on);

    private static native boolean loadLibrarySupport();

    public synchronized void load(String pathname) {
	String error;
	if (!LOAD_LIBRARY_SUPPORT)
	    return;
	if (pathname == null)
	    throw new NullPointerException();
	SecurityManager security = System.getSecurityManager();
	if (security != null)
	    security.checkLink(pathname);
	File f = new File(pathname);
	// Only absolute paths are accepted; a relative one fails with its text in the error message.
	if  (!f.isAbsolute()) {
	    pathname = "Expecting an absolute path of the library: " + pathname;
	    throw new UnsatisfiedLinkError(pathname);
	}
	// loadFileInternal returns null on success and an error message otherwise.
	if ((error = loadFileInternal(pathname,
				      Class.getCallingClassLoader(1))) != null)
	    throw new UnsatisfiedLinkError(pathname + ": " + error);
    }

    public synchronized void loadLibrary(String libname) {
	String error = null;
	if (!LOAD_LIBRARY_SUPPORT)
	    return;
	if (libname == null)
	    throw new NullPointerException();
	SecurityManager security = System.getSecurityManager();
	if (security != null)
	    security.checkLink(libname);
	
	ClassLoader cls = getFirstNonNullLoader();
	RuntimePercLoader calling_loader =
	  Class.getCallingClassLoader(2);
	
	// When the class loader names a file, that single attempt decides the outcome, and
	// java.library.path is not searched.
	String name = cls.findLibrary(libname);
	if (name != null) {
	    if ((error = loadFileInternal(name, calling_loader)) != null)
		throw new UnsatisfiedLinkError(name + ": " + error);
	    return;
	}
	
	if (libpath != null) {
	    StringTokenizer tok =
	      new StringTokenizer(libpath,File.pathSeparator);
	    String path;
	    while (tok.hasMoreElements()) {
		try {
		    path = tok.nextToken();
		    try {
			// If canonicalization fails the raw path entry is used as is.
			path = new File(path).getCanonicalPath();
		    } catch (IOException x) {}
	
		    name = buildLibName(path, libname);
		    final String aname = name;
		    // Skip candidates that do not exist; the check is
		    // done in a privileged block.
		    if (AccessController.doPrivileged(new PrivilegedAction() {
			    public Object run() {
				if ((new File(aname)).exists())
				    return null;
				return aname;
			    }
			}) != null)
			continue;
	
		    // Only the first load failure is kept for the final message; a later success still
		    // returns normally.
		    String loadError = loadFileInternal(name, calling_loader);
		    if (loadError != null) {
			if (error == null)
			    error = name + ": "+ loadError;
		    } else
			return;
		    continue;
		} catch (IllegalArgumentException x) {}
	    }
	}
	// Reached with error still null only when no candidate file existed.
	if (error == null)
	    error = "no " + libname + " in java.library.path";
	throw new UnsatisfiedLinkError(error);
    }

    @Deprecated
    public InputStream getLocalizedInputStream(InputStream is) {
	// Returns the same stream unchanged.
	return is;
    }

    @Deprecated
    public OutputStream getLocalizedOutputStream(OutputStream os) {
	// Returns the same stream unchanged.
	return os;
    }

    private static void runShutdownHooks() {
	// If we are halted, don't run the hooks.
	if (runtime._halted)
	    return;
	final Vector v = runtime._shutdownHooks;
	if (v == null)
	    return;
	// Prevent registration of further hooks.
	runtime._shutting_down = true;
	// Start the hooks in reverse order of registration 
	for (int index = v.size()-1; index >= 0; index--) {
	    Thread hook = (Thread)v.elementAt(index);
	    try {
		// All hooks are started before any is joined, so they run concurrently; exceptions are
		// swallowed so that one failing hook does not stop the rest.
		hook.start();
	    } catch (Exception ignore) {}
	}
	// Wait for the hooks to finish, in reverse order.
	for (int index = v.size()-1; index >= 0; index--) {
	    Thread hook = (Thread)v.elementAt(index);
	    try {
		hook.join();
	    } catch (Exception ignore) {}
	}
    }

    private static native void initializeLinkerInternal();
    private native String buildLibName(String path, String libname);
    private synchronized native String loadFileInternal(String name,
							RuntimePercLoader loader);
    private Runtime() { }

    private Process execInternal(String command, String[] envp, String dir,
				 boolean redirectErrorStream)
      throws IOException {
	StringTokenizer tok = new StringTokenizer(command);
	int n = tok.countTokens();
	String[] cmdarray = new String[n];
	for (int i = 0; i < n; i++)
	    cmdarray[i] = new String(tok.nextToken());
	return execInternal(cmdarray, envp, dir,redirectErrorStream);
    }

    /**
     * Validation order: a null array, an empty array, a null argument, a null environment entry,
     * and then the exec permission for the program name cmdarray[0].
     */
    private Process execInternal(String[] cmdarray, String[] envp, String dir,
				 boolean redirectErrorStream)
      throws IOException {
	if (cmdarray == null)
	    throw new NullPointerException();
	if (cmdarray.length == 0)
	    throw new ArrayIndexOutOfBoundsException();
	for (int i = 0; i < cmdarray.length; i++)
	    if (cmdarray[i] == null)
		throw new NullPointerException();
	if (envp != null)
	    for (int i = 0; i < envp.length; i++)
		if (envp[i] == null)
		    throw new NullPointerException();
	SecurityManager security = System.getSecurityManager();
	if (security != null)
	    security.checkExec(cmdarray[0]);
	return new SimpleProcess(cmdarray, envp, dir,redirectErrorStream);
    }

    private native void do_exit(int status);
    private static native ClassLoader getFirstNonNullLoader();
    private static native void setFinalizationOnExitFlag(boolean flag);

    static native int createProcess(int[] fds,
				    String[] cmdarray,
				    String[] envp,
				    String dir)
      throws IOException;
    private static native void destroyProcess(int pid);
    static native int waitForProcess(int pid);

    /**
     * Process backed by native descriptors and a helper thread that owns the child's lifetime.
     */
    static
    class SimpleProcess extends Process
    {
	private InputStream proc_out;
	private InputStream proc_err;
	private OutputStream proc_in;
	Object lock;
	int pid;
	int ret_val;
	/**
	 * Becomes true only after ret_val is stored, so exitValue can tell whether the child has
	 * finished.
	 */
	boolean past_lock;
	/**
	 * Set by the helper as soon as creation returns, whether it succeeded or failed, which
	 * releases the constructor's spin loop.
	 */
	boolean proc_created;
	IOException asynchIOE;

	SimpleProcess(String[] cmdarray, String[] envp, String dir,boolean redirectErrorStream)
	  throws IOException {
	    // Two descriptors when stderr is merged, otherwise three; they are filled by
	    // createProcess.
	    int fds[] = new int[redirectErrorStream ? 2 : 3];
	    lock = new Object();

	    asynchCreateAndWait(fds,cmdarray,envp,dir);

	    // A pid of -1 marks failed creation; the native IOException is rethrown when one was
	    // caught.
	    if (pid == -1) {
		if (asynchIOE != null)
		    throw asynchIOE;
		else
		    throw new IOException("could not create process");
	    }
	    FileDescriptorInsider fdi = FileDescriptorInsider.getInsider();
	    // fds[0] becomes the stream written to the child's input, and fds[1] and fds[2] become
	    // buffered streams reading its output and error.
	    FileDescriptor fd = fdi.newAnonDescriptor(fds[0], false);
	    proc_in = new FileOutputStream(fd);
	    fd = fdi.newAnonDescriptor(fds[1], true);
	    proc_out = new BufferedInputStream(new FileInputStream(fd));
	    if (redirectErrorStream)
		proc_err = new InputStream() {
		    public int read() {
			return -1;
		    }
		};
	    else {
		fd = fdi.newAnonDescriptor(fds[2], true);
		proc_err = new BufferedInputStream(new FileInputStream(fd));
	    }
	}
	public InputStream getInputStream() { return proc_out; }
	public InputStream getErrorStream() { return proc_err; }
	public OutputStream getOutputStream() { return proc_in; }
	public void destroy() { destroyProcess(pid); }
	/**
	 * Blocks until the helper releases lock, which happens only after waitForProcess returns.
	 */
	public int waitFor() throws InterruptedException {
	    synchronized (lock) {
		return ret_val;
	    }
	}
	public int exitValue() {
	    // Throws while past_lock is false rather than blocking.
	    if (past_lock == false)
		throw new IllegalThreadStateException("process has not exited");
	    synchronized (lock) {
		return ret_val;
	    }
	}

	// The helper thread holds lock until the process has exited,
	// so waitFor() blocks on it.
	private void asynchCreateAndWait(final int[] fds,
					 final String[] cmdarray,
					 final String[] envp,
					 final String dir)
	{
	    Thread t = new Thread(null, null, null, 0, true, false) {
		    public void run() {
			synchronized (lock) {
			    try {
				pid = createProcess(fds, cmdarray, envp, dir);
			    }
			    catch (IOException ioe) {
				pid = -1;
				asynchIOE = ioe;
			    }
			    proc_created = true;
			    // On failed creation there is no child to wait for, but past_lock is still set.
			    if (asynchIOE == null)
				ret_val = waitForProcess(pid);
			    past_lock = true;
			}
		    }
		};
	    t.start();
	    // Spins until the pid is known; the isAlive test ends the loop if the helper dies without
	    // setting proc_created. The constructor returns only while the helper already holds lock.
	    while (proc_created == false && t.isAlive())
		Thread.yield();
	}
    }
}
