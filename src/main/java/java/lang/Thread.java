/*
 * Models one thread of execution whose scheduling state lives in the many private fields read and
 * written by the native methods, while this Java code handles validation, permissions and
 * bookkeeping. Construction goes through init, which registers the thread in its group. Init
 * inherits the daemon flag and priority (capped by the group) from the creating thread and clamps
 * the stack size. Lifecycle calls check the byte state before delegating to native start0, stop0,
 * suspend0 and resume0. State codes are translated to the public State enum by getState. One bit
 * of the suspended byte doubles as a per-thread switch that System.getSecurityManager consults to
 * decide whether permission checks apply.
 */
package java.lang;

import COM.velvivia.PercClassLoader.AllocateStatic;
import COM.velvivia.pvm.PercThread;
import COM.velvivia.pvm.VM;
import COM.velvivia.util.NameGenerator;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.util.HashMap;
import java.util.Map;

import perc.realtime.pvm.ExtendedThread;

public
class Thread implements Runnable, AllocateStatic {
	
    public final static int MAX_PRIORITY = 10;
    public final static int MIN_PRIORITY = 1;
    public final static int NORM_PRIORITY = 5;
    
    /**
     * Upper bound accepted by setPriority when extended priorities are allowed, above the standard
     * MAX_PRIORITY of 10.
     */
    final static short MAX_EXTENDED_PRIORITY = 32;
    
    private int jni_interface;
    private ThreadGroup
        group;

    private long
        expiration_time,

        state_change,
        cpu_time,
        start_time;

    private Runnable
        target;

    private String
        name;

    private Throwable
        current_exception,
        pending_exception;

    private Thread
        priority_prev ,
        priority_next ,

        timer_next ,
        timer_prev ;

    private Object
        current ,
        nps,
        ps;

    private OutOfMemoryError
        out_of_memory_error;
    private StackOverflowError
        stack_overflow_error;

    private Thread
        global_list_next ,
        global_list_prev ;

    private int
        c_stack_limit_copy;

    private Object
        current_object ;

    private Object
        owned_monitors ;

    private ClassLoader
        context_class_loader;

    private Object
        contended_monitor,
        waited_monitor;

    private Object
        jni_tables;

    private Thread
    	parent;

    private AccessControlContext
        inherited_acc;

	HashMap threadLocals;
	
	private UncaughtExceptionHandler uncaughtExceptionHandler;

	private int
	    	prev_addr;
	private int
	    	debug_ret_addr;

	private int
	    	trace_bp,
	    	restore_bp,
	    	last_loc;

	private int
	    	last_frame = -1,
	    	npsp,
	    	npfp,
	    	npap,
	    	psp,
	    	pfp,
	    	pap;

	private int
        	id,
        	thread_cond,
        
        	debug_flags,
        	debug_events,
        	masked_events = -1,

	    	current_block,
	    	old_block;

	private int
        	local_storage,
        	internal_depth;
	private int
	    	console_io,
	    	file_io,
	    	net_io,

	    	ba_console_io,
	    	ba_file_io,
	    	ba_net_io;

	private int
	    	saved_reg;

	private int
	    	c_stack_limit,
	    	c_stack_size,
	    	os_thread_id,
	    	quantum;

	private boolean
	    	alive,
	    	handling_exception,
	    	interrupted_flag,
	    	daemon;

	/**
	 * Besides its other use, suspended carries the SECURITY_MANAGER_OFF bit read and written by
	 * securityManagerActive and setSecurityManagerActive.
	 */
	private byte
	    	suspended,
	    	priority,
	    	base_priority,
	    	state;

	private boolean
	    	isJNIException,
	    	breakpoint,
	    	detaching;
	
	private byte
	    	unstoppable;

	private boolean
	    	boosted,
	    	parked_flag,
	    	parking_token,
	    	blocking_selection;

	/**
	 * Codes stored in the state byte; getState maps them onto State, and start, setDaemon and
	 * getStackTrace branch on them.
	 */
	static final int 
    	NO_STATE = 0,
    	NOT_STARTED = 1,
    	READY = 2,
    	RUNNING = 3,
    	BLOCK_MONITOR = 4,
	    BLOCK_WAIT = 5,
	    SLEEP = 6,
	    BLOCK_PROXY = 7,
	    EXIT = 8;

	/**
	 * When this bit is set in suspended, the thread is treated as having its security manager
	 * switched off.
	 */
	private static final int
		SECURITY_MANAGER_OFF = 1<<4;
    
	/**
	 * Supplies "Thread-"-prefixed names for constructors that are given no name.
	 */
	private static NameGenerator
	    name_generator = new NameGenerator("Thread-");
	
	private static ThreadGroup
	    mainThreadGroup;
	
	static UncaughtExceptionHandler
	    defaultUncaughtExceptionHandler;
    
	public Thread() {
	    this( null, null, name_generator.createName());
	}

	public Thread(Runnable target) {
        this( null, target, name_generator.createName());
	}

	public Thread(String name) {
        this( null, null, name);
	}

	public Thread(ThreadGroup group, Runnable target) {
        this( group, target, name_generator.createName());
	}

	public Thread(ThreadGroup group, String name) {
        this( group, null, name);
	}

	public Thread(Runnable target, String name) {
        this( null, target, name);
	}

	public Thread(ThreadGroup group, Runnable target, String name) {
        this( group, target, name, 0);
	}

	/**
	 * Unlike the package-private constructor, a null name is an error here. Security checks are
	 * always requested from init.
	 */
	public Thread(ThreadGroup group, Runnable target, String name, long stackSize) {
        if (name == null) {
            throw new NullPointerException();
        }
        inherited_acc = AccessController.getContext();
        InheritableThreadLocal.setInheritableThreadLocals(this);
	    context_class_loader = Thread.currentThread().context_class_loader;
	    init( group, target, name, stackSize, true);
	    state  = NOT_STARTED;
	}

	/**
	 * A null name is replaced by a generated one. The daemon argument is applied after init,
	 * overriding the flag that init copied from the parent thread.
	 */
	Thread(ThreadGroup group, Runnable target, String name, long stackSize, boolean daemon, boolean securityCheck ) {
		if (name==null) {
			name = name_generator.createName();
		}
		inherited_acc = AccessController.getContext();
        InheritableThreadLocal.setInheritableThreadLocals(this);
		context_class_loader = Thread.currentThread().context_class_loader;
		init( group, target, name, stackSize, securityCheck );
		state = NOT_STARTED;
		this.daemon = daemon;
	}

	public void run() {
        if (target!=null) {
        	target.run();
        }
	}

	public final ThreadGroup getThreadGroup() {
        return group;
	}

	public ClassLoader getContextClassLoader() {
		SecurityManager sec = System.getSecurityManager();
		if (sec != null) {
			sec.checkPermission(new RuntimePermission("getClassLoader"));
		}
		return context_class_loader;
	}

	public void setContextClassLoader(ClassLoader newClass) {
		SecurityManager sec = System.getSecurityManager();
		if (sec != null) {
			sec.checkPermission(new RuntimePermission("setContextClassLoader"));
		}
		context_class_loader = newClass;
	}
	
	/**
	 * NO_STATE counts as NEW, and any code not listed, including EXIT, counts as TERMINATED.
	 */
	public State getState() {
		switch (state) {
		case NOT_STARTED:
		case NO_STATE:
			return State.NEW;
		case READY:
		case RUNNING:
			return State.RUNNABLE;
		case BLOCK_MONITOR:
		case BLOCK_PROXY:
			return State.BLOCKED;
		case BLOCK_WAIT:
			return State.WAITING;
		case SLEEP:
			return State.TIMED_WAITING;
		default:
			return State.TERMINATED;
		}
	}
	
	public void interrupt() {
	    // When interrupt0 reports true, an InterruptedException is delivered through stop. Because
	    // that exception is not a ThreadDeath, stop also demands "stopThread" when a security
	    // manager is present.
	    if (interrupt0()) {
	        InterruptedException ie = new InterruptedException();
	        stop(ie);
	    }
	}

	public boolean isInterrupted() {
	    return interrupted_flag;
	}

	public final boolean isAlive() {
	    return alive;
	}

	public final boolean isDaemon( ) {
	    return daemon;
	}

	/**
	 * Synchronized so the NOT_STARTED test and the assignment are not split by a concurrent start,
	 * which is synchronized on the same monitor.
	 */
	public final void setDaemon( boolean daemon ) {
	    checkAccess();
	    synchronized(this) {
	        if( state != NOT_STARTED ) {
	            throw new IllegalThreadStateException("cannot change daemon status after thread has started");
	        }
	        this.daemon = daemon;
	    }
	}

	public final void join( ) throws InterruptedException {
	    join( 0, 0);
	}

	public final synchronized void join( long millis) throws InterruptedException {
	    join( millis, 0);
	}

	public final synchronized void join( long millis, int nanos) throws InterruptedException {
	    // Called only to validate the arguments; its nanosecond result is discarded.
	    ms2ns(millis, nanos);

	    // Nanoseconds above 500000 round up one millisecond; for example, join(10, 600000) waits
	    // up to 11 ms in total.
	    long total = millis + ((nanos > 500000) ? 1 : 0);
	    if (millis == 0 && nanos == 0)  {
	        while(isAlive()) {
	            wait();
	        }
	    } else {
	        long and_then = System.currentTimeMillis();
	        long remaining = total;
	        // Each pass recomputes the remaining time from elapsed wall-clock time since entry, so
	        // early wakeups do not extend the total wait.
	        while(isAlive() && remaining > 0) {
	            wait( remaining);
	            remaining = total - (System.currentTimeMillis() - and_then);
	        }
	    }
	}

	public final int getPriority( ) {
	    return base_priority;
	}

    public final void setPriority( int new_priority ) {
        checkAccess();
        // The accepted range is 1..32, narrowed to 1..10 when extended priorities are off and the
        // thread is not an ExtendedThread.
        if (new_priority < MIN_PRIORITY || new_priority > MAX_EXTENDED_PRIORITY || (!PercThread.USE_EXTENDED_PRIORITIES && (new_priority > MAX_PRIORITY) && !(this instanceof ExtendedThread))) {
            throw new IllegalArgumentException("thread priority out of range");
        }
        int group_priority = group.getRealMaxPriority();

        // Out-of-range values for the group are capped rather than rejected; for example, a
        // request of 8 in a group whose real maximum is 6 sets 6.
        if( new_priority > group_priority) {
            new_priority = group_priority;
        }
        setPriority0(new_priority);
    }
	
	public final void checkAccess( ) {
        SecurityManager sec = System.getSecurityManager();
        if (sec != null)
            sec.checkAccess(this);
	}

	/**
	 * @deprecated
	 */
	public native int countStackFrames();

	/**
	 * @deprecated
	 */
	public void destroy( ) {
	    throw new NoSuchMethodError( "Thread.destroy() not implemented");
	}

	public final String getName( ) {
	    return name;
	}

	public final void setName( String name) {
        checkAccess();
        if (name==null) {
        	throw new NullPointerException();
        } 
        this.name = name;
	}

	public synchronized void start() {
        // Starting a thread that has already exited returns quietly, while starting one in any
        // other non-NOT_STARTED state throws.
        if( state != NOT_STARTED ) {
        	if ( state == EXIT ) {
        		// an already terminated thread is silently ignored
        		return;
        	}
            throw new IllegalThreadStateException("cannot start a thread that has already been started");
        }
        start0();
	}

    /**
     * @deprecated
     */
	public final void stop( ) {
        stop( new ThreadDeath());
	}

    /**
     * @deprecated
     */
    public final void stop( Throwable t) {
        checkAccess();
        if (t == null) {
            throw new NullPointerException();
        } else if ((this != Thread.currentThread()) || !(t instanceof ThreadDeath)) {
            SecurityManager sec = System.getSecurityManager();
            if (sec != null)
                sec.checkPermission(new RuntimePermission("stopThread"));    
        }
        stop0(t);
    }

    /**
     * @deprecated
     */
    public final void resume( ) {
        checkAccess();
        resume0();
    }    			

	public String toString( ) {
	    // A thread with no group prints an empty group name, for example "Thread[worker,5,]".
	    return new StringBuilder("Thread[").append(name).append(",").append(getPriority()).append(",").
            append(group != null ? group.getName() : "").append("]").toString();
	}

    /**
     * @deprecated
     */
	public final void suspend() {
	    checkAccess();
	    if( alive) {
	        suspend0();
	    }
	}

    public long getId() {
        // Widens id without sign extension, so an id of -1 reports 4294967295.
        return (long) id & 0xffffffffL;
    }

    public StackTraceElement[] getStackTrace() {
		SecurityManager sec = System.getSecurityManager();
		if (sec != null && currentThread()!=this)
			sec.checkPermission(new RuntimePermission("getStackTrace"));
		
		switch (state) {
		case NOT_STARTED:
		case EXIT:
		case NO_STATE:
			return new StackTraceElement[0];
		default:
			// A real trace is produced only for the calling thread itself; any other live thread
			// yields an empty array.
			if (currentThread() != this) {
				return new StackTraceElement[0];
			}
			return new Throwable().getStackTrace();
		}
	}

    public UncaughtExceptionHandler getUncaughtExceptionHandler() {
        // An exited thread has no handler. A live thread without its own handler falls back to its
        // ThreadGroup.
        if (state == EXIT) {
            return null;
        } else if (uncaughtExceptionHandler!=null) {
            return uncaughtExceptionHandler;
        } else {
            return (UncaughtExceptionHandler)group;
        }
    }
    
    public void setUncaughtExceptionHandler(UncaughtExceptionHandler eh) {
        checkAccess();
        uncaughtExceptionHandler = eh;
    }

	public static boolean interrupted( ) {
	    Thread	t = Thread.currentThread();
	    // Reads and clears the flag of the current thread, so a second call in a row returns
	    // false.
	    boolean	flag = t.interrupted_flag;
	    t.interrupted_flag = false;
	    return flag;
	}

	public static void dumpStack() {
	    new Exception("Stack trace").printStackTrace();
	}

	public static void sleep(long millis) throws InterruptedException {
	    sleep( millis, 0);
	}

	public static void sleep(long millis,int nanos) throws InterruptedException {
	    // A request of zero total time returns at once without calling sleep0. The value passed on
	    // is in nanoseconds, for example sleep(5, 200) gives 5000200.
	    long sleep_value = ms2ns(millis, nanos);

	    if (sleep_value == 0) {
	        return;
	    }
	    try {
	        sleep0(sleep_value);
	    } catch (InterruptedException ie) {
   	        // Any interruption from sleep0 is rethrown with the message "sleep interrupted".
   	        throw new InterruptedException("sleep interrupted");
	    }
	}

    public static native void yield();
    
    public static int activeCount() {
        return Thread.currentThread().getThreadGroup().activeCount();
    }

    public static native Thread currentThread();

    public static int enumerate(Thread[] threads) {
        return Thread.currentThread().getThreadGroup().enumerate(threads);
    }

    public static native boolean holdsLock(Object o);
    
    public static Map<Thread,StackTraceElement[]> getAllStackTraces() {
    	// not supported
    	return null;
    }
    
    public static UncaughtExceptionHandler getDefaultUncaughtExceptionHandler() {
        return defaultUncaughtExceptionHandler;
    }
    
    public static void setDefaultUncaughtExceptionHandler(UncaughtExceptionHandler defaultEh) {
		SecurityManager sec = System.getSecurityManager();
		if (sec != null)
			sec.checkPermission(new RuntimePermission("setDefaultUncaughtExceptionHandler"));
		defaultUncaughtExceptionHandler = defaultEh;
	}

	static boolean securityManagerActive(Thread thread) {
		// The manager counts as active unless the SECURITY_MANAGER_OFF bit is set.
		if ((thread.suspended & SECURITY_MANAGER_OFF) != SECURITY_MANAGER_OFF) { 
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns the previous setting, so a caller can restore it after a section that toggles the
	 * bit.
	 */
	static boolean setSecurityManagerActive(Thread thread, boolean onOff) {
		boolean expected = securityManagerActive(thread);
		if (onOff) {
			thread.suspended = (byte)(thread.suspended & ~SECURITY_MANAGER_OFF);
		} else {
			thread.suspended = (byte)(thread.suspended | SECURITY_MANAGER_OFF);
		}
		return expected;
	}

	private native void debugThreadBody(int mask, int bp_flags);

	private void initThreads(ThreadGroup tg) {
		// The main group is created under tg and marked non-daemon. Init then runs without
		// security checks.
		mainThreadGroup = new ThreadGroup(tg, "main");
		mainThreadGroup.setDaemon(false);
		
		init(mainThreadGroup, null, "main", 0, false);
	}
	
	private void init(ThreadGroup group, Runnable target, String name, long stackSize, boolean security_check) {
	    // The creating thread is the parent, supplying the default group, the daemon flag and the
	    // starting priority.
	    parent = Thread.currentThread();
	    if (group == null) {
	        group = parent.getThreadGroup();
	    } else if (group.isDestroyed()) {
	        throw new IllegalThreadStateException();
	    }
	    if (security_check) {
	        group.checkAccess();
	        checkAccess();
	    }
	    this.group = group;
	    // The thread joins its group's list at construction, before it is started.
	    this.group.threads.addElement( this);
	    this.target = target;
	    if (name == null) {
	        throw new NullPointerException();
	    }
	    this.name = name;
	    // One error object of each kind is created per thread, named after it, and preallocate is
	    // called on each, so they exist before the thread runs.
	    out_of_memory_error = new OutOfMemoryError(name);
	    out_of_memory_error.preallocate();
	    stack_overflow_error = new StackOverflowError(name);
	    stack_overflow_error.preallocate();
	    daemon = this.parent.isDaemon(); 
	    int prio = parent.getPriority();
		int maxprio = this.group.getMaxPriority();
		// Priority is the smaller of the parent's priority and the group maximum; for example,
		// parent 7 in a group capped at 5 gives 5.
		base_priority = priority =  (byte) ((prio <= maxprio)  ? prio : maxprio);
		// Stack size is clamped. Above 2 MiB becomes 2097152, negative becomes 0, 1..12287 becomes
		// 12288 (4096 gives 12288), and 0 stays 0.
		if (stackSize > (2*1024*1024)) {
			c_stack_size = 2*1024*1024;
		} else if (stackSize < 0) {
			c_stack_size = 0;
		} else if (stackSize > 0 && stackSize < 12*1024) {
			// never allocate less than 12k
			c_stack_size = 12*1024;
		} else {
			c_stack_size = (int) stackSize;
		}
	    state_change = VM.upTime();
	}
	
	private static long ms2ns( long millis, int nanos) { 
	// Only nanos in 0..999999 are accepted; otherwise the final throw is reached. Negative millis
	// are rejected as well.
	if (0 <= nanos && nanos <= 999999) {
	    if (millis < 0) {
	        throw new IllegalArgumentException("timeout value is negative");
	    }
	    long result;
	    // Guards the multiplication against overflow; millis too large for the limit saturate to
	    // Long.MAX_VALUE.
	    if (millis < ((Long.MAX_VALUE - nanos) / 1000000)) {
	        result = (millis * 1000 * 1000) + nanos;
	    } else {
	        result = Long.MAX_VALUE; 
	    }
	    return result;
	}
	throw new IllegalArgumentException("nanosecond timeout value out of range");

	}

	private void uncaughtException(Throwable t) {
		UncaughtExceptionHandler eh = getUncaughtExceptionHandler();
	    if (eh != null) {
	        // Throwables raised by the handler itself are swallowed, so a failing handler cannot
	        // propagate a second exception.
	        try {
	            eh.uncaughtException(this, t);
	        } catch (Throwable e) {
	        }
	    }
	}

	private native void start0();
	private native void stop0(Throwable t);
	private native void resume0();
	private native void suspend0();
	private native void setPriority0( int priority);
	private native boolean interrupt0();

	private static native void sleep0( long millis) throws InterruptedException;

	public enum State {
		NEW, RUNNABLE, BLOCKED, WAITING, TIMED_WAITING, TERMINATED;
	}

	/**
	 * Handler invoked when a thread terminates due to an uncaught exception.
	 * If none is set on the thread, its ThreadGroup acts as the handler.
	 */
	public interface UncaughtExceptionHandler {
		public void uncaughtException(Thread t, Throwable e);
	};

}
