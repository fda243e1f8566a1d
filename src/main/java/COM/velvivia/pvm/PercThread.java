package COM.velvivia.pvm;

/**
 * The PercThread class implements Java threads in PERC (and PERC Ultra.)
 * This class contains extensions to the java.lang.Thread class used by PERC
 * in order to support additional thread-related functionality.
 * <p>
 * This class should only be used by Application Programmers who know what they
 * are doing.  Calling the wrong method can cause your application to crash.
 * @see java.lang.Thread
 * @see java.lang.ThreadGroup
 */
public class PercThread extends java.lang.Thread {

      /*
       * Definitions of the states a Thread can be in.
       */
    /** State is SUSPENDED  */
    public static final char SUSPENDED      =  'S';
    /** State is NOT STARTED  */
    public static final char NOT_STARTED    =  'N';
    /** State is READY  */
    public static final char READY	    =  'R';
    /** State is ACTIVE (i.e., currently running)  */
    public static final char ACTIVE         =  'A';
    /** State is BLOCKED on a monitor or condition variable.  */
    public static final char BLOCK_MONITOR	=  'M';
    /** State is WAITING on a monitor, join, or condition variable.  */
    public static final char WAITING	    =  'W';
    /** State is SLEEPING (waiting for a timeout)  */
    public static final char SLEEPING	    =  'Z';
    /** State is BLOCKED on I/O.  */
    public static final char BLOCK_IO	    =  'I';
    /** State is EXITING. */
    public static final char EXITING	    =  'X';

    /** 
     * Contains true if extended priorities are in use. 
     */
    public static final boolean USE_EXTENDED_PRIORITIES = xpriUsed();

    /**
     * The highest extended priority.
     */
    public static final short MAX_EXTENDED_PRIORITY = 32;

    /**
     * Mantains a list of the valid states a Thread can be in.
     */
    private static final String[] stateStrings =
	  {"suspended", "not started", "ready", "active",
           "blocked on monitor", "waiting", "sleeping", 
           "blocked on I/O", "exiting" };

    /**
     * Mantains a list of valid states a Thread can be in in an
     * abbreviated form.
     */
    private static final char[] stateChars =
	  { SUSPENDED, NOT_STARTED, READY, 
		ACTIVE, BLOCK_MONITOR, WAITING,
		SLEEPING, BLOCK_IO, EXITING };

    /**
     * Disallow creation.
     */
    private PercThread() {}

    /**
     * Returns the given thread's current priority factored by recent system
     * activity (the "effective" priority.)
     * @param t the thread whose effective priority will be returned.
     * @return the thread's current, effective priority.
     * @see java.lang.Thread#getPriority()
     * @see java.lang.Thread#setPriority(int)
     * @see #CPUTime(Thread)
     */
    public static final native int getEffectivePriority(Thread t);

 
    /**
     * Returns the state of the given thread as a String.
     * @param t the thread
     * @return a descriptive String representation of the thread's state.
     * @see COM.velvivia.pvm.PercThread
     * @see java.lang.Thread
     */
    public static final String state(Thread t) {
	// getState(t) indexes stateStrings directly, so its order must match the state codes. An index
	// outside 0..8 throws ArrayIndexOutOfBoundsException.
	return stateStrings[getState(t)];
    } 


    /**
     * Returns the abbreviated state of the given thread as a char.
     * @param t the thread
     * @return a single character representing the thread's state.
     * @see COM.velvivia.pvm.PercThread
     * @see java.lang.Thread
     */
    public static final char abbreviatedState(Thread t) {
	// stateChars and stateStrings must stay parallel so that state(t) and abbreviatedState(t)
	// agree. For example, index 2 gives "ready" and 'R'.
	return stateChars[getState(t)]; 
    }


    /**
     * Returns an entire stack dump for the given thread.
     * @param t the thread
     * @return the stack as a <code>StackTraceElement[]</code>.
     * @see COM.velvivia.pvm.PercThread
     */
    public static final native StackTraceElement[] stackTraceElements(Thread t);

    /**
     * Returns an entire stack dump for the given thread.
     * @param t the thread
     * @return the stack as a <code>String[]</code>.
     * @see COM.velvivia.pvm.PercThread
     */
    public static final native String[] stackTrace(Thread t);


    /**
     * Returns the current capacity of the thread's pstack 
     * (i.e. bytecode stack).
     * @param t the thread
     * @return the capacity of the bytecode stack as an int.
     */
    public static final native int PStackCapacity(Thread t);

    
    /**
     * Returns the current capacity of the thread's cstack (i.e., native stack).
     * @param t the thread
     * @return the capacity of the cstack as an int.
     */
    public static final native int CStackCapacity(Thread t);


    /** 
     * Returns the current capacity of the thread's npstack 
     * (i.e. stack for no-ptr stack frames that might not
     * be part of the bytecode stack.)
     * @param t the thread
     * @return the capacity of the npstack as an int.
     */
    public static final native int NPStackCapacity(Thread t);

 
    /** 
     * Returns the current size of the thread's pstack 
     * (i.e. bytecode stack).
     * @param t the thread
     * @return the size of the stack as an int.
     */
    public static final native int PStackSize(Thread t);


    /**
     * Returns the current size of the thread's npstack (i.e. no pointer
     * stack dedicated to holding data other than pointers.)
     * @param t the thread
     * @return the size of the npstack as an int.
     */
    public static final native int NPStackSize(Thread t);


    /**
     * Returns the ID of the thread.
     * @return the thread's ID as an int.
     * @see #getOSID(Thread)
     */
    public static final native int getID(Thread t);

    /**
     * Returns the OS ID of the thread.
     * @return the thread's OS-specific ID as an int.
     */
    public static final native int getOSID(Thread t);


    /**
     * This method returns the absolute time of the threads last change
     * of state, based on the tick period.  The absolute time, known as
     * the up-time, is the number of clock ticks since the Java VM
     * started.
     * @return up-time of threads' last state change.
     * @see VM#upTime()
     */
    public static final native long stateChange(Thread t);


    /**
     * This method returns the CPUTime used in the thread, based on the tick 
     * period.
     * @return CPU ticks used by this thread.
     * @see VM#tickPeriod()
     */
    public static final native long CPUTime(Thread t);


    /**
     * This method returns the absolute time when the thread was started, based 
     * on the tick period.  The absolute time, known as the up-time, is the
     * number of clock ticks since that Java VM started.
     * @return up-time when the thread was started.
     * @see VM#upTime()
     */
    public static final native long startTime(Thread t);


    /**
     * Puts the currently running thread to sleep until at least the given
     * time (referenced to the system's monotonic up-time clock.)
     * @param ticks the time to sleep until, referenced to the system's
     * up-time (monotonic) clock.
     * @exception InterruptedException if sleep was interrupted.
     */
    public static final native void sleepUntil(long ticks) 
	throws InterruptedException;


    /**
     * Works like <code>Object.wait()</code> but with a timeout specified
     * as a system's monotonic (up-time) clock value.
     * @param object Object on which we should wait.  
     * Must be locked by the currently executing thread (i.e. 
     * this method can only be called from within a synchronized block.)
     * @param ticks value, in the system's up-time clock, 
     * for the target timeout.
     * @exception InterruptedException if wait was interrupted.
     */
    public static final native void waitUntil(Object object, long ticks) 
	throws InterruptedException;
                      
  
    /**
     * Causes the current thread to not be stoppable using any Thread.stop(..)
     * methods from another thread.
     * @see java.lang.Thread#stop(Throwable)
     * @see #becomeStoppable()
     */  
    public static final native void becomeUnstoppable();


    /**
     * Causes the current thread to be stoppable using any Thread.stop(..)
     * methods from another thread.
     * @see java.lang.Thread#stop(Throwable)
     * @see #becomeUnstoppable()
     */
    public static final native void becomeStoppable();


    /**
     * Returns all the running threads in the entire Java Virtual Machine 
     * (except for native library-created threads.)
     * This method exists so that the application programmer won't need to 
     * enumerate all the thread groups, etc.  If the caller maintains
     * static references to all created threads (as an approximation of a 
     * global thread registry) they can use these methods
     * to determine if these threads correspond to actual running threads.
     * @return an array of Thread objects corresponding to all threads
     * currently executing.
     * @see #getAllThreads(boolean)
     */
    public static final Thread[] getAllThreads() {
	// Start from the caller's group and climb to the root group, the one whose getParent() is
	// null. That way every thread in the VM is reached.
	ThreadGroup tg = Thread.currentThread().getThreadGroup();
	ThreadGroup tgParent;
	for (; (tgParent = tg.getParent()) != null; tg = tgParent);
	// The array is one slot larger than activeCount(), which is only an estimate. If enumerate
	// fills every slot, there may have been more threads than fit.
	Thread[] threads = new Thread[tg.activeCount()+1];
	int e = tg.enumerate(threads, true);
	// A full array forces a retry at double size. For example, activeCount 5 gives length 6; a
	// count of 6 retries with 12. On exit, e < threads.length.
	while (e >= threads.length) {
	    threads = new Thread[threads.length*2];
	    e = tg.enumerate(threads, true);
	}
	// Only the first e slots were written by the last enumerate. The copy trims the trailing
	// nulls.
	Thread[] t = threads;	   // Populate an exact-size array from 
				   // the temp array
	threads = new Thread[e];
	System.arraycopy(t, 0, threads, 0, threads.length);
	return threads;
    }

    /**
     * Returns all the running threads in the entire Java Virtual Machine 
     * (except for native library-created threads.)
     * This method exists so that the application programmer won't need to 
     * enumerate all the thread groups, etc.  If the caller maintains
     * static references to all created threads (as an approximation of a 
     * global thread registry) they can use these methods
     * to determine if these threads correspond to actual running threads.
     * @param useInsider if true, the ThreadGroupInsider is used.
     * If false then the pure Java approach is used (using other 
     * PercThread methods.)
     * @return an array of Thread objects corresponding to all threads
     * currently executing.
     * @see #getAllThreads()
     */
    public static final Thread[] getAllThreads(boolean useInsider) {
	// With useInsider false, this is the same as getAllThreads().
	if (!useInsider) {
	    return getAllThreads();
	}

	// The registered insider is given the root group, so its enumeration covers the whole VM.
	ThreadGroup tg = Thread.currentThread().getThreadGroup();
	ThreadGroup tgParent;
	for (; (tgParent = tg.getParent()) != null; tg = tgParent);
	// A ThreadGroupInsider subclass must already have been constructed. Otherwise getInsider()
	// returns null and the next line throws NullPointerException.
	ThreadGroupInsider tgi= ThreadGroupInsider.getInsider();
	return tgi.enumerate(tg);
    }


    /**
     * Returns all the running java.lang.ThreadGroup objects in the entire 
     * Java Virtual Machine (except for any internal to the JVM.)
     * If the caller maintains
     * static references to any created thread groups (as an approximation of 
     * a  global thread group registry) they can use these methods
     * to determine if these ThreadGroups still exist.
     * @return an array of ThreadGroup objects corresponding to all currently
     * running ThreadGroup objects.
     */
    public static final ThreadGroup[] getAllThreadGroups() {

	// Climb to the root group. enumerate(tgs, true) lists only its subgroups, so the root is added
	// separately below.
	ThreadGroup tg = Thread.currentThread().getThreadGroup();
	ThreadGroup tgParent;
	for (; (tgParent = tg.getParent()) != null; tg = tgParent);
	// The extra slot plays the same role as in getAllThreads(). The retry loop runs whenever
	// enumerate fills every slot.
	ThreadGroup[] tgs = new ThreadGroup[tg.activeGroupCount()+1];
	int e = tg.enumerate(tgs, true);
	// After this loop, e < tgs.length, so slot e always exists for the root group.
	while (e >= tgs.length) {
	    tgs = new ThreadGroup[tgs.length*2];
	    e = tg.enumerate(tgs, true);
	}
	// Populate an exact-size array from the temp one
	if (e != tgs.length-1) {
	    // The array is shrunk to e+1 so that exactly the e subgroups are copied, leaving the last
	    // slot for the root.
	    ThreadGroup [] t = tgs;
	    tgs = new ThreadGroup[e+1];
	    System.arraycopy(t, 0, tgs, 0, tgs.length-1);
	}
	// The root group is always the last element. For example, with 3 subgroups the result has
	// length 4 and the root sits at index 3.
	tgs[e] = tg;
	return tgs;

    }


    /**
     * PERC-specific scheduling routine that will return the "real"
     * priority of a given Thread (as implemented by PERC.)
     * The priority returned
     * may have been adjusted, upwards or downwards from the user-provided 
     * priority for the current Thread (the one returned by <code>
     * Thread.getPriority()</code>).
     * @param t the thread for which to get the "real" priority.
     * @return t's current "real" priority.
     */
    public static final native int getRealPriority(Thread t);

    
    /**
     * PERC-specific method to get the OS ID of this Java VM's main thread.
     * @return the VM's main thread ID.
     * @see #getOSID(Thread)
     */
    public static final native int getMainThreadID();


    /**
     * Resolves which thread(s) should be evaluated by a prefix match
     * (ignoring case) on their names.
     * If several threads in the system have a prefix
     * match with the passed in arguments, then they are all put in the
     * resulting array.  If a pattern
     * is a number, threads whose OS ID equals that number also match.
     * Each thread is put in the result at most once.
     * @param names a list of thread name prefixes or numeric IDs.
     * @param unique throw IllegalArgumentException if the element 
     * name pattern matches a ThreadName more than once.
     * @return array of Thread that match the names[] arguments
     * @throws IllegalArgumentException if unique is true and an element of
     * names matches more than one thread
     */
    public static final Thread[] globThreads(String[] names, boolean unique) {
	// tmp can never overflow. Each thread is nulled out of allThreads once matched, so count never
	// exceeds allThreads.length.
	Thread[] allThreads = getAllThreads();
	Thread[] tmp = new Thread[allThreads.length];
	int count = 0;
	for (int i= 0; i< names.length; i++) {
	    // Null or empty names are skipped. An empty prefix would otherwise match every thread.
	    if (names[i] == null || names[i].length() == 0) {
		continue;
	    }
	    // Both the probe and each thread name are upper-cased, which makes the prefix match
	    // case-insensitive.
	    String probe = names[i].toUpperCase();
	    boolean found = false;
	    // Check to see if this element is a numerical specifier 
	    // (corresponding to an OS-level thread ID.)
	    int thrID = 0;
	    // parseInt uses the raw name. A name that is not an int leaves thrID at 0, and it is
	    // compared against every OS ID below.
	    try {
		thrID = Integer.parseInt(names[i]);
	    }
	    catch (NumberFormatException e) {}
	    for (int j= 0; j< allThreads.length; j++) {
		// A null entry is a thread already claimed by an earlier name.
		if (allThreads[j] == null) {
		    continue;
		}
		else if (getOSID(allThreads[j]) == thrID || 
			 allThreads[j].getName().toUpperCase().startsWith(probe)) {
		    // Only a second match for the same name throws. Threads claimed by earlier names were
		    // nulled and do not count. Nothing is returned when this throws.
		    if (unique && found) {
			throw new IllegalArgumentException("'"+names[i]+"' is ambiguous");
		    }
		    tmp[count++] = allThreads[j];
		    found = true;
		    // Removing the thread means it appears at most once in the result. When several names
		    // match it, the first name in the array claims it.
		    allThreads[j] = null;
		}
	    }
	}
	// Trim to the count actually matched. An empty names array, or one with no matches, gives a
	// zero-length array.
	Thread[] ret = new Thread[count];
	System.arraycopy(tmp, 0, ret, 0, count);
	return ret;

    }


    /**
     * Resolves which ThreadGroup(s) should be evalauted by a prefix match
     * (ignoring case) on their names.
     * If several thread groups in the system have a prefix
     * match with the passed in arguments, then they are all put in the
     * resulting array.  Each thread group is put in the result at most once.
     * @param names a list of ThreadGroup name prefixes.
     * @param unique requires that only one thread group prefix match 
     * each element of names
     * @return array of ThreadGroup that match the names[] arguments
     * @throws IllegalArgumentException if unique is true and an element of
     * names matches more than one thread group
     */
    public static final ThreadGroup[] globThreadGroups(String[] names, 
						       boolean unique) {
	// This code is nearly exactly the same as globThreads(), except
	// for the differences involving array types.
	ThreadGroup[] allGroups = getAllThreadGroups();
	// Sized to all groups, because each group can be claimed at most once.
	ThreadGroup[] tmp = new ThreadGroup[allGroups.length];
	int count = 0;
	for (int i= 0; i< names.length; i++) {
	    // Null or empty names are skipped, because an empty prefix would match every group.
	    if (names[i] == null || names[i].length() == 0) {
		continue;
	    }
	    // The match is a case-insensitive prefix test on group names only. Unlike globThreads,
	    // numeric names get no special handling.
	    String probe = names[i].toUpperCase();
	    boolean found = false;
	    for (int j= 0; j< allGroups.length; j++) {
		if (allGroups[j] != null &&
		    allGroups[j].getName().toUpperCase().startsWith(probe)) {
		    // A second match for the same name throws. Groups claimed by earlier names are nulled
		    // and are not counted.
		    if (unique && found) {
			throw new IllegalArgumentException("'"+names[i]+"' is ambiguous");
		    }
		    tmp[count++] = allGroups[j];
		    found = true;
		    // Nulling the entry keeps each group in the result at most once.
		    allGroups[j] = null;
		}
	    }
	}
	// Trim the result to the number of matches.
	ThreadGroup[] ret = new ThreadGroup[count];
	System.arraycopy(tmp, 0, ret, 0, count);
	return ret;
    }


    /**
     * Enumerates all the threads (but not thread groups) in the
     * thread groups provided.
     * @param tgs the thread groups to enumerate 
     * @return the thread contained in these (and only these) 
     * thread groups.
     */
    public static final Thread[] enumerate(ThreadGroup[] tgs) {
	// tgs and each of its elements must be non-null.
	java.util.ArrayList al = new java.util.ArrayList();
	for (int i= 0; i< tgs.length; i++) {
	    Thread[] t = null;
	    // The array is one slot larger than activeCount(). If enumerate fills every slot, the
	    // array grows by one and is retried. For example, 3 gives length 4; a count of 4 retries
	    // with 5.
	    int count = tgs[i].activeCount();
	    do {
		t = new Thread[count+1];
		// Recursion is on, so threads in each group's subgroups are included. A thread reached
		// through two listed groups is added twice.
		count = tgs[i].enumerate(t, true);
	    }
	    while (count == t.length);
	    for (int j= 0; j < count; j++) {
		al.add(t[j]);
	    }
	}

	/* copy al to final array, ret */
	Thread[] ret = new Thread[al.size()];
	// The raw ArrayList yields Object[], so each element is cast back to Thread.
	Object[] arr = al.toArray();
	for (int i= 0; i<arr.length; i++) {
	    ret[i] = (Thread) arr[i];
	}
	return ret;
    }


    /**
     * Returns the current state of the given thread (as an int.)  This method 
     * is used internally by the other routines that return higher-level 
     * classifications for threads such as state (String) and abbreviatedState 
     * (char).
     * @return the state of the thread as an int
     */
    private static final native int getState(Thread t);


    /**
     * Returns true if extended priorities (xpri) are in use, otherwise this 
     * method return false.  This method is called at initialization time by
     * USE_EXTENDED_PRIORITIES to indicate which version of priorities PERC is 
     * using.
     */
    private static final native boolean xpriUsed();

}
