package COM.velvivia.pvm;

/**
 * An interface to some of the control functions of the Garbage Collector.  The
 * EventQueue can also be managed.
 */
public class GC
{
    /**
     * absolute minimum number of heap regions
     */
    public static final int ABSOLUTE_MIN_REGIONS = getAbsoluteMinRegions();

    /**
     * absolute maximum number of heap regions
     */
    public static final int ABSOLUTE_MAX_REGIONS = getAbsoluteMaxRegions();

    private GC()
    {
    }
  
    /**
     * get total bytes allocated by user threads
     */
    public static native long totalBytesAllocated();

    /**
     * get total objects allocated by user threads
     */
    public static native long totalObjectsAllocated();

    /**
     * get total bytes reclaimed by gc
     */
    public static native long totalBytesReclaimed();

    /**
     * get total objects reclaimed by gc
     */
    public static native long totalObjectsReclaimed();

    /**
     * get number of event log overflows, i.e., number of events skipped
     */
    public static native long totalOverflowEvents();


    /**
     * The default number of events that can be held in the log
     */

    public final static int DEFAULT_EVENT_BUFFER_SIZE = 8;

    /**
     * Enable event logging.  A buffer of 8 events is created to hold events
     * until they can be obtained.
     *
     * @exception WrongThreadException if event logging could not be enabled
     * for the calling thread.
     */
    public static void enableEventLogging()
    	throws WrongThreadException
    {
    		// Same as enableEventLogging(8).
    		enableEventLogging(DEFAULT_EVENT_BUFFER_SIZE);
    }

    /**
     * Enable event logging with a specific event queue size.  A buffer of 
     * the specified size is created to hold events until they can be obtained.
     *
     * @param bufferSize number of events that can be stored in the log
     * @exception IllegalArgumentException if bufferSize is less than 1
     * @exception WrongThreadException if event logging could not be enabled
     * for the calling thread.
     */
    public synchronized static void enableEventLogging(final int bufferSize)
	throws WrongThreadException
    {
    		// A size below 1 is rejected before native code sees it. A native refusal is reported
    		// as WrongThreadException. Enabling and disabling both synchronize on GC.class, so
    		// they never overlap.
    		if (bufferSize < 1) {
    			throw new IllegalArgumentException();
    		}
    		if(!enableLogging0(bufferSize))
    			throw new WrongThreadException();
    }

    /**
     * Disable event logging.
     *
     * @exception EventLoggingDisabledException if event logging was already disabled
     */
    public static synchronized void disableEventLogging()
    	throws EventLoggingDisabledException
    {
    		// A false native result means logging was already off.
    		if(!disableLogging0())
    			throw new EventLoggingDisabledException();
    }

    /**
     * Suspend event logging.
     */
    public static native void suspendEventLogging();

    /**
     * Resume event logging.
     */
    public static native void resumeEventLogging();
    
	/**
	 * Trigger an immediate heap event.
	 *
	 * @param start_timestamp the timestamp; must not be positive
	 * @return the result reported by the native trigger
	 * @exception IllegalArgumentException if start_timestamp is positive
	 */
    public static boolean triggerImmediateEvent(long start_timestamp) {
    		// Only zero or negative timestamps are accepted; 0 is the value passed when
    		// getNextEvent is called without one.
    		if (start_timestamp > 0)
    			throw new IllegalArgumentException();
    		return triggerImmediateEvent0(start_timestamp);
    }

    /**
     * Get the next event from the event log.
     *
     * @return the next heap event
     *
     * @exception EventLoggingDisabledException if event logging
     * is not enabled
     * @exception WrongThreadException if the caller is not allowed
     * to read the event log.
     *
     * @exception UnreleasedEventsException thrown if the buffer is
     * currently full and the caller is trying to get "one more" event
     * without having released previous events.
     *
     *
     */
    public static HeapEvent getNextEvent()
	throws EventLoggingDisabledException,
	       WrongThreadException,
	       UnreleasedEventsException
    {
    		// Passes 0 as the start timestamp.
    		return getNextEvent(0);
    }

    /**
     * Get the next event from the event log.
     *
     * @param start_timestamp timestamp passed to the native event lookup
	 *
     * @return the next heap event
     *
     * @exception EventLoggingDisabledException if event logging
     * is not enabled.
     * @exception WrongThreadException if the caller is not allowed
     * to read the event log.
     *
     * @exception UnreleasedEventsException thrown if the buffer is
     * currently full and the caller is trying to get "one more" event
     * without having released previous events.
     *
     */
    public static HeapEvent getNextEvent(long start_timestamp)
	throws EventLoggingDisabledException,
	       WrongThreadException,
	       UnreleasedEventsException
    {
	HeapEvent find;
	try {
	    find = getNextEvent0(start_timestamp);
	}
	catch (WrongThreadException wte) {
	    throw wte;
	}
	catch (UnreleasedEventsException uee) {
	    throw uee;
	}
	// A null from native code is reported as logging being disabled, so this method never returns
	// null.
	if (find == null) {
	    throw new EventLoggingDisabledException();
	}
	return find;
    }


    /**
     * Release control of an event held by the caller.
     *
     * @param event the event to release
     * @return true if the event was indeed held by the caller, false
     * if the event is null.
     *
     * @exception EventLoggingDisabledException
     * @exception WrongThreadException if the caller is not allowed
     * to release the event.
     */
    public static boolean releaseEvent(HeapEvent event)
	throws EventLoggingDisabledException,
	       WrongThreadException
    {
	// A null event returns false without reaching native code.
	if (event == null) {
	    return false;
	}
	try {
	    return releaseEventObject0(event);
	}
	catch (WrongThreadException wte) {
	    throw wte;
	}
	catch (EventLoggingDisabledException eldie) {
	    throw eldie;
	}
    }

    /**
     * get the current finalization status, i.e., the number of objects that
     * need to be finalized vs. the number of objects finalized.
     *
     * @return the finalization status
     */

    public static FinalizationStatus getFinalizationStatus()
    {
	// A fresh zeroed object for every call, so earlier results are never overwritten.
	FinalizationStatus fstat = new FinalizationStatus(0,0,0,0,0,0);
	getFinalizationStatus0(fstat);
	return fstat;
    }

    /**
     * Get the gc period.
     *
     * @return the period
     */
    public static native int getPeriod();


    /**
     * Get the GC expansion rate.
     */
    public static native int getExpansionRate();


    /**
     * Get the maximum memory.
     *
     * @return the maximum memory, in bytes.
     */
    public static native long getMaximumMemory();


    /**
     * Get the GC region size.
     *
     * @return the region size, in bytes
     */
    public static native int getRegionSize();


    /**
     * Get the current number of GC region.
     *
     * @return the number of GC regions
     */
    public static native int getRegionCount();

    
    /**
     * Get the number of GC cycles.
     *
     * @return the number of GC cycles
     */
    public static native long totalGCCycles();


    /**
     * Get the amount of memory waiting to be finalized.
     */
    public static native long memoryToBeFinalized();


    /**
     * Get the minimum number of regions in the GC.
     *
     * @return the number of regions
     */
    public static native int getMinimumRegions();


    /**
     * Get the initial number of regions in the GC.
     *
     * @return number of regions
     */
    public static native int getInitialRegions();


    /**
     * Get the peak amount of memory used by the GC.
     *
     * @return the number of bytes
     */
    public static native long getPeakMemory();


    /**
     * Reset the peak memory statistics
     */
    public static native void resetPeakMemory();


    /**
     * Get the trigger.
     *
     * @return the trigger percentage
     */
    public static native int getTrigger();


    /**
     * Get the GC thread priority, taken from the GC thread if there is one.
     */
    public static int getGCPriority()
    {
      // The live GC thread's own priority takes precedence; the native stored value is used only
      // when there is no GC thread.
      Thread t = getGCThread();

      if(t != null)
  	return t.getPriority();

      return getGCPriority0();
    }

  private static native int getGCPriority0();



  /**
   * Get the number of user calls to collect.
   *
   * @return the number of collections
   */
  public static native long getUserGCCycles();


  /**
   * Get the number of user increments of collect.
   *
   * @return the number of collections
   */
  public static native long getUserGCIncrements();


  public static native long getOOMGCs();


  public static native long getUserOOMIncrements();


    /**
     * Reset the GC period.
     *
     * @param period the GC period
     * @exception java.lang.IllegalArgumentException if period is negative
     */
    public static void setPeriod(int period)
    {
	// Zero is allowed; only negative periods are rejected.
	if (period < 0)
	    throw new IllegalArgumentException("gc period cannot be negative");
	
        setPeriod0(period);
    }


    /**
     * Reset the GC expansion rate.
     *
     * @param rate the expansion rate
     * @exception java.lang.IllegalArgumentException if rate is negative
     */
    public static void setExpansionRate(int rate)
    {
	// Zero is allowed; only negative rates are rejected.
	if (rate < 0)
	    throw new IllegalArgumentException("memory expansion rate must be non-negative.");

	setExpansionRate0(rate);
    }


    /**
     * Reset the maximum memory, in bytes.
     *
     * @param maximumMemory the maximum number of bytes to be allocated for the GC heap
     * @exception java.lang.IllegalArgumentException if amount is less than the amount needed to contain the minimum number of GC regions
     */
    public static void setMaximumMemory(long maximumMemory)
    {
	// The floor depends on the current region size, so it moves if the region size does.
	int regsize = getRegionSize();
	
	// Widened to long before multiplying so the product cannot overflow int. For example, 4
	// regions of 65536 bytes give a floor of 262144 bytes. A value equal to the floor is accepted.
	if (maximumMemory < ((long)ABSOLUTE_MIN_REGIONS * regsize)) {
	    
	    String message = new StringBuilder()
		.append("maximum number of bytes must be greater than ")
		.append(((long) ABSOLUTE_MIN_REGIONS * regsize))
		.append(" bytes")
		.toString();

	    throw new IllegalArgumentException(message);
	}

        setMaximumMemory0(maximumMemory);
    }

    
    /**
     * Reset the minimum number of regions in the GC.
     *
     * @param num the minimum number of regions for the GC
     * @exception java.lang.IllegalArgumentException if num is not between {@link GC#ABSOLUTE_MIN_REGIONS} and {@link GC#ABSOLUTE_MAX_REGIONS} inclusive
     */
    public static void setMinimumRegions(int num)
    {
	// Both ends are inclusive. The limits are read from native code once, when GC is initialized.
	if (num < ABSOLUTE_MIN_REGIONS || num > ABSOLUTE_MAX_REGIONS) {
	
	    String message = 
		new StringBuilder()
		.append("minimum number of regions must be between ")
		.append(ABSOLUTE_MIN_REGIONS)
		.append(" and ")
		.append(ABSOLUTE_MAX_REGIONS)
		.append(" inclusive")
		.toString();
	    
	    throw new IllegalArgumentException(message);
	}

	setMinimumRegions0(num);
    }

    
    /**
     * Reset the trigger percent.
     *
     * @param percent the heap full percentage that triggers a GC
     * @exception java.lang.IllegalArgumentException if percent < 0 or percent > 100
     */
    public static void setTrigger(int percent)
    {
	// Both 0 and 100 are valid.
	if (percent < 0 || percent > 100)
	    throw new IllegalArgumentException("garbage collection heap full percentage must be between 0 and 100 inclusive");
	
	setTrigger0(percent);
    }

    
    /**
     * Set the GC thread priority.
     *
     * @param priority the priority of the gc thread
     * @exception java.lang.IllegalArgumentException if priority is out of range 
     */
    public static void setGCPriority(int priority)
    {
      // With a live GC thread, Thread.setPriority applies its own range check and thread-group
      // cap. Without one, the value must be between 1 and 32 before it is stored natively.
      Thread t = getGCThread();

      if(t != null)
	t.setPriority(priority);
      else 
      {
	if (priority < 1  || priority > 32)
	  throw new IllegalArgumentException("thread priority out of range");

	setGCPriority0(priority);
      }
    }


    /**
     * run one gc cycle.
     *
     */
    public static native void runFullCycle();


    /**
     * run one increment of the garbage collection.
     *
     */
    public static native void runIncrement();


    /**
     * Pin an object to prevent it from being moved in memory.
     * @param obj the object to be pinned
     */
    public static native void pinObject(Object obj);


    /**
     * Re-enable movement of the specified pinned object.
     * @param obj the object to be unpinned
     */
    public static native void unpinObject(Object obj);


    /**
     * Returns the absolute minimum number of heap regions
     *
     * @return number of regions
     */
    public static native int getAbsoluteMinRegions();

    /**
     * Returns the absolute maximum number of heap regions
     *
     * @return number of regions
     */
    public static native int getAbsoluteMaxRegions();


    /**
     * Returns true if the GC is enabled and running.
     *
     * @return true if GC is currently enabled
     */
    public static native boolean isGCEnabled();


    /**
     * Disable the GC thread.
     */
    public static native void disableGC();


    /**
     * Enable the GC thread.
     */
    public static native void enableGC();


    /**
     * Run an increment of the finalization process.
     */
    public static native void runFinalizationIncrement();


    /**
     * Get the Finalizer thread.
     *
     * @return the thread object
     */
    public static native Thread getFinalizerThread();


    /**
     * Get the number of bytes allocated.
     *
     * @return the number of bytes allocated
     */
    public static native long getAllocatedCount();


    /**
     * Get the number of previous from space areas still active
     * as a result of explicitly pinned objects.
     *
     * @return the number of previous from space areas still active
     */
    public static native long getROUSCount();


    /**
     * Get the largest size (in bytes) of a previous from space area
     * active as a result of explicitly pinned objects.
     *
     * @return the largest area size in bytes
     */
    public static native long getBiggestROUSSize();


    /**
     * Get the number of bytes collected after the most recent GC.
     *
     * @return the number of bytes collected.
     */
    public static native long getCollectedCount();


    /**
     * Get the GC thread.
     *
     * @return the thread object
     */
    public static native Thread getGCThread();


    /**
     * Get the number of bytes reserved for critical allocations.
     *
     * @return bytes reserved by GC for critical allocations
     */
    public static native int getReservedAmount();


    /**
     * Set the number of bytes reserved for critical allocations.
     *
     * @param reserved_amount bytes reserved by GC for critical allocations
     * @return the old reserved amount
     */
    public static native int setReservedAmount(int reserved_amount);


    /**
     * Get the number of times the reserved amount was incremented.
     *
     * @return the reserved increment count
     */
    public static native long getReserveIncrementCount();


    /**
     * Get the GC slice.
     *
     * @return the slice size in bytes
     */
    public static native int getGCSlice();


    /**
     * Set the GC slice.
     *
     * @param slice the number of bytes of GC work a thread does during an allocation
     */
    public static native void setGCSlice(int slice);
    

    /**
     * underlying implementation. see corresponding public method
     */
    private native static void setGCPriority0(int priority);


    /**
     * underlying implementation. see corresponding public method
     */
    private native static void setPeriod0(int period);


    /**
     * underlying implementation. see corresponding public method
     */
    private native static void setMaximumMemory0(long maximumMemory);


    /**
     * underlying implementation. see corresponding public method
     */
    private native static void setExpansionRate0(int rate);


    /**
     * underlying implementation. see corresponding public method
     */
    private native static void setMinimumRegions0(int num);


    /**
     * underlying implementation. see corresponding public method
     */
    private native static void setTrigger0(int percent);


    /**
     * underlying implementation. see corresponding public method
     */
    private native static void getFinalizationStatus0(FinalizationStatus fstat);


    /**
     * underlying implementation. see corresponding public method
     */
    private native static HeapEvent getNextEvent0(long start_timestamp) throws WrongThreadException, UnreleasedEventsException;


    private native static boolean triggerImmediateEvent0(long start_timestamp);

    /**
     * underlying implementation. see corresponding public method
     */
    private native static boolean enableLogging0(int size);


    /**
     * underlying implementation. see corresponding public method
     */
    private native static boolean disableLogging0();


    /**
     * underlying implementation. see corresponding public method
     */
    private native static boolean releaseEventObject0(HeapEvent object) throws WrongThreadException, EventLoggingDisabledException;
    
}
