package COM.velvivia.pvm;

/**
 * Access to the monitor associated with an object and to the threads
 * that own, contend for or wait on it.
 *
  */
public final class Monitor
{
  /**
   * Instances come only from the static native lookups, because the constructor is private.
   * Lookups report absence with null, while the thread lists return an empty array rather than
   * null.
   */
  private Object link;

  /**
   * @hidden
   */
  private Monitor(){}

  /**
   * Get a list of threads that are currently blocked attempting to
   * enter this monitor.  If no threads are contending for this monitor,
   * an array of length 0 is returned.
   * 
   * @return an array of threads that are blocked attempting to enter this monitor
   */
  public native Thread[] contendingThreads();

  /**
   * Get a list of threads that are currently waiting on this monitor.
   * If no threads are waiting on this monitor, an array of length 0
   * will be returned.
   *
   * @return an array of threads that are waiting on this monitor
   */
  public native Thread[] waitingThreads();

  /**
   * Get the object associated with this monitor object, null if none.
   *
   * @return the object associated with this monitor, null if none.
   */
  public native Object getObject();

  /**
   * Get the thread that currently owns this monitor.
   *
   * @return the owning thread
   */
  public native Thread owner();

  /**
   * Get the full number of re-entries performed by this owning thread.
   * @return the number of re-entries
   */
  public native int getOwnerEntryCount();

  /**
   * Get a list of monitors currently held by the 
   * specified thread.
   *
   * @param thread given thread whose owned monitors are desired
   * @return owned monitors
   */
  public native static Monitor[] getMonitors(Thread thread);
    

  /**
   * Is this thread contending for a monitor?
   *
   * @param thread given thread to be tested for contention
   * @return the contended monitor or null if the thread is not 
   * contending for a monitor
   */
  public native static Monitor contendedMonitor(Thread thread);

  /**
   * Is this thread waiting on a monitor?
   *
   * @param thread given thread to be tested for waiting
   * @return the waiting monitor or null if the thread is not
   * waiting on a monitor
   */
  public native static Monitor waitedMonitor(Thread thread);


  /**
   * Get the monitor for the given object
   *
   * @param object the object to search for
   * @return the object's monitor or null if the monitor was not found
   */
  public native static Monitor getMonitor(Object object);

};
