package COM.velvivia.pvm;

/**
 * VM allows access to certain PERC-specific functionality.
 */
public final class VM {

    /**
     * The private constructor prevents instances; all members are static.
     */
    private VM() {
        // Only static methods in this class
    }

    /**
     * Return the time slice that the VM uses as a preemption mechanism.
     * @return the time slice (in clock ticks -- multiply by tickPeriod() to
     * get the duration in microseconds.)
     */
    public static native int getTimeSlice();

    /**
     * Set the timeslice (in ticks rather than microseconds) that this scheduler will
     * provide to user Threads.
     * @param newTimeSlice the new time slice (in ticks).
     * @see java.lang.Thread#setPriority(int) valid thread priorities
     * @see #executionPriority(int)
     */
    public static native void setTimeSlice(int newTimeSlice);


    /**
     * Returns the system's tick period in microseconds.
     * @return the tick period in microseconds.
     */
    public static native int tickPeriod();

       
    /**
     * The tick period in nanoseconds.
     */
    public static native long tickPeriodNanos();


       
    /**
     * Return the current number of user (non-system) threads running.
     * @return the number of non-system threads running.
     * @see PercThread
     */
    public static native int userThreadCount();


    /**
     * Return the initial capacity of the pointer stack (pstack) (measured in slots.)
     * @return the configured pstack size in slots.
     */
    public static native int initialPStackCapacity();


    /**
     * Return the initial capacity of the no-pointer stack (npstack) (measured in slots.)
     * @return the configured npstack size in slots.
     */
    public static native int initialNPStackCapacity();

    /**
     * Returns the perc-configured size of the C stack (as an absolute number of bytes).
     * @return size of the C stack
     */
    public static native int CStackSize();


    /**
     * Return the priority at which the periodic PERC timer thread executes.
     * @return the current priority at which the timer thread is scheduled.
     * @see #executionPriority(int)
     */
    public static native int timerPriority();


    /**
     * Return the remapped ("real" to PERC developers) priority value that corresponds to the Java Thread
     * priority desired.
     * @return the integer (corresponding to the OS's priority scheme) for a given Java priority.
     */
    public static native int executionPriority(int priority);


    /**
     * Return the remapped ("real" to PERC developers) priority values that corresponds
     * to Java Thread priorities 1..10, or 1..32 if extended priorities are in use.
     * @return the OS-like (priorities implemented by PERC) priorities
     */
    public static int[] executionPriorities() {
	int[] result;
	// 32 here equals PercThread.MAX_EXTENDED_PRIORITY, and 10 covers Java priorities 1..10. Keep
	// these values in step.
	if (PercThread.USE_EXTENDED_PRIORITIES)
	    result = new int[32];
	else
	    result = new int[10];
	// Slot i-1 holds the mapping for Java priority i. For example, result[0] is priority 1 and
	// result[9] is priority 10.
	for(int i=1; i<= result.length; i++)
	    result[i-1] = executionPriority(i);
	return result;
    }


    /**
     * Return the priority of the watchdog thread.
     * @return the implementation priority of the watchdog thread.
     * @see #executionPriority(int) 
     */
    public static native int watchdogPriority();


    /**
     * Return a boolean indicating whether or not classloading is currently enabled.
     * @return true if classloading is currently enabled.
     */
    public static native boolean classloadingEnabled();


    /**
     * Return a boolean indicating whether or not JIT compiling is currently enabled.
     * @return True if JIT compiling is currently enabled.
     */
    public static native boolean JITEnabled();


    /**
     * Enable or disable JIT compiling.
     * @param enable boolean, true indicates JIT is to be enabled, false that it is to be disabled.
     */
    public static native void enableJIT(boolean enable);


    /**
     * Return a boolean indicating whether or not verbose JIT debugging is currently enabled.
     * @return True if Verbose JIT is currently enabled.
     */
    public static native boolean verboseJITEnabled();


    /**
     * Enable or disable verbose JIT messages for the current JIT compiler.
     * @param enable boolean, true indicates verbose JIT is to be enabled, false that it is to be disabled.
     */
    public static native void enableVerboseJIT(boolean enable);


    /**
     * Returns whether or not bytecode verification is turned on in the running PERC VM.
     * @return true if verification is currently enabled.
     */
    public static boolean verifierEnabled() {
	Class verifier;
	try {
	    // If the NonVerifier class is absent, verification cannot be off, so true is returned
	    // without the native query.
	    verifier = Class.forName("COM.velvivia.verifier.NonVerifier");
	}
	catch (java.lang.ClassNotFoundException e) {
	    // Verifier must be present
	    return true;
	}
	// The native check is given the NonVerifier class to compare against the active verifier.
	return verifierEnabled0(verifier);
    }


    /**
     * Enables or disables bytecode verification in the running PERC VM (globally).
     * @param newState new state of the verifier:  true means verification is turned on
     * and false means that verification is turned off.
     */
    public static void enableVerifier(boolean newState) {
	Class verifier; 
	// True selects BytecodeVerifier and false selects NonVerifier. A missing class throws
	// UnsupportedOperationException before any state changes.
	if (newState) {
	    try {
		verifier = Class.forName("COM.velvivia.verifier.BytecodeVerifier");
	    }
	    catch (java.lang.ClassNotFoundException e) {
		throw new UnsupportedOperationException("verifier not found");
	    }
	}
	else {
	    try {
		verifier = Class.forName("COM.velvivia.verifier.NonVerifier");
	    }
	    catch (java.lang.ClassNotFoundException e) {
		throw new UnsupportedOperationException("nonverifier not found");
	    }
	}
	Object obj;
	try {
	    // newInstance needs an accessible no-argument constructor. Either failure is reported as
	    // InternalError.
	    obj = verifier.newInstance();
	}
	catch (java.lang.InstantiationException e) {
	    throw new InternalError("could not create (non)verifier");
	}
	catch (java.lang.IllegalAccessException e) {
	    throw new InternalError("could not create (non)verifier");
	}
	// The class and its fresh instance are passed together to the native switch.
	enableVerifier0(verifier, obj);
    }


    /**
     * Return the maximum allowed size for a method to be inlined
     * @return the maximum size.
     */
    public static native int getInlineSize();

    
    /**
     * Enable or disable PERC inlining.
     * @param enabled whether to enable inlining.
     */
    public static native void setInlineEnabled(boolean enabled);

    
    /**
     * Determine whether inlining is currently enabled
     * @return true if inlining is enabled.  Otherwise false.
     */
    public static native boolean getInlineEnabled();

    /**
     * Method to dynamically query whether AOT is present in the currently running PERC VM.
     * @return true if AOT is present.
     */
    public static native boolean AOTPresent();


    /**
     * Return the tick count for the time since this Java VM was started (uptime.)
     * @return the uptime in clock ticks.  Multiply the number of ticks by the
     * tickPeriodNanos() number to get the period in nanoseconds that the
     * Java Virtual Machine has been up.
     * @see #tickPeriodNanos()
     */
    public native static long upTime();



    /**
     * Return the time since this Java VM was started (uptime.)
     * @return the time elapsed since the Java Virtual Machine initialized in 
     * milliseconds
     */
    public static long upTimeMillis(){
	// Multiplying before dividing keeps sub-millisecond precision. For example, 5000 ticks ×
	// 1,000,000 ns gives 5,000,000,000 ns, which is 5000 ms. The product fits in a long up to
	// about 9.2e18 ns.
	return ( (upTime() * tickPeriodNanos()) / 1000000L );
    }


    /**
     * Return the time spent idle.
     * @return the idle time in clock ticks.
     * @see #upTime()
     */
    public static native long idleTime(); 


    /**
     * Return a boolean whether or not verbose classloading is enabled.
     * @return true if verbose classloading is enabled.
     */
    public static native boolean verboseClassloadingEnabled();


    /**
     * Method to enable or disable verbose class-loading.
     * @param enableIt true indicates that you would like to turn on verbose class-loading
     * @throws UnsupportedOperationException if class loading is disabled
     */
    public static void enableVerboseClassloading(boolean enableIt) {
	// This check runs first, so the verbose setting is unchanged when class loading is disabled.
	if (!classloadingEnabled()) {
	    throw new UnsupportedOperationException("Class loading is disabled");
	}
	enableVerboseClassLoading0(enableIt);
    }


    /**
     * Return the number of context switches.
     * @return the number of context switches that have occurered.
     * @see PercThread
     */
    public static native long contextSwitchCount();


    /**
     * Return the workload for each priority of user thread in the Java VM.
     * @see PercThread
     */
    public static native long[] priorityWorkload();


    /**
     * Return a boolean indicating whether or not Eager linking is enabled.
     * @return true if eager linking is enabled.
     */
    public native static boolean eagerLinkingEnabled();


    /**
     * Set the current state of EagerLinking.
     * @param eagerLinkingOn whether eager linking should be enabled.
     * @throws UnsupportedOperationException if class loading is disabled
     */
    public static void enableEagerLinking(boolean eagerLinkingOn) {
	// The flag is changed only while class loading is enabled; otherwise this throws and leaves it
	// as it was.
	if (!classloadingEnabled()) {
	    throw new UnsupportedOperationException("Class loading is disabled");
	}
	enableEagerLinking0(eagerLinkingOn);
    }


    /**
     * Return a boolean indicating whether or not AOT debug information is present.
     * @return true if AOT debug information is present.
     */
    public static native boolean AOTDebugInfoPresent();


    /**
     * Return a boolean indicating whether or not the ROM image is stripped.
     * @return true if the ROM image is stripped.
     */
    public static native boolean ROMImageStripped();


    /**
     * Return a boolean indicating if line number tables in class files can be used for stack traces.
     * @return true if line number tables are enabled.
     * @see #enableLineNumberTables(boolean)
     */
    public static native boolean lineNumberTablesEnabled();


    /**
     * Enable or disable a flag that allows line number tables in class files to be used when generating stack 
     * traces.  
     * @param onOff whether to enable or disable this feature
     * @throws UnsupportedOperationException if class loading is disabled
     * @see #lineNumberTablesEnabled()
     */
    public static void enableLineNumberTables(boolean onOff) {
	// When class loading is disabled, this throws before the native setter runs.
	if (!classloadingEnabled()) {
	    throw new UnsupportedOperationException("Class loading is disabled");
	}
	enableLineNumberTables0(onOff);
    }


    /**
     * Return a boolean indicating if local variable tables in class files can be used for stack traces.
     * @return true if local variable tables are enabled.
     * @see #enableLocalVariableTables(boolean)
     */
    public static native boolean localVariableTablesEnabled();


    /**
     * Enable or disable a flag that allows localVariable tables in class files to be used when generating stack 
     * traces.  
     * @param onOff whether to enable or disable this feature
     * @throws UnsupportedOperationException if class loading is disabled
     * @see #localVariableTablesEnabled()
     */
    public static void enableLocalVariableTables(boolean onOff) {
	// The native setter runs only when class loading is enabled.
	if (!classloadingEnabled()) {
	    throw new UnsupportedOperationException("Class loading is disabled");
	}
	enableLocalVariableTables0(onOff);
    }


    /**
     * Sets the UncaughtExceptionHandler for this application.
     * @deprecated replaced by 
     *     {@link Thread#setDefaultUncaughtExceptionHandler(Thread.UncaughtExceptionHandler)}
     */
    @Deprecated
    public static void setUncaughtExceptionHandler(UncaughtExceptionHandler exh) {
      // This sets the JVM-wide default handler through Thread, so the two APIs share one value.
      Thread.setDefaultUncaughtExceptionHandler(exh);
    }


    /**
     * Returns the UncaughtExceptionHandler for this application or null if none 
     * has been specified.
     * @deprecated replaced by
     *     {@link Thread#getDefaultUncaughtExceptionHandler()}
     */
    @Deprecated
    public static UncaughtExceptionHandler getUncaughtExceptionHandler() {
      // A default handler set through Thread that does not implement this interface causes a
      // ClassCastException. A null handler is returned as null.
      return (UncaughtExceptionHandler)
	Thread.getDefaultUncaughtExceptionHandler();
    }


    /**
     * Return the number of started threads.
     * @return the started thread count.
     * @see PercThread
     */
    public static native int startedThreadCount();


    /*
     * Native methods, but wrapped...
     */
    private static native boolean verifierEnabled0(Class verifier);
    /**
     * These natives are reached only through the public wrappers above, which do the class lookups
     * and class-loading checks first.
     */
    private static native void enableVerifier0(Class verifier, Object obj);
    private static native void enableVerboseClassLoading0(boolean state);
    private static native void enableEagerLinking0(boolean state);
    private static native void enableLineNumberTables0(boolean state);
    private static native void enableLocalVariableTables0(boolean state);

}
