package COM.velvivia.pvm;

import perc.realtime.pvm.ExtendedThread;

/**
 * System object finalizer.  
 */
class Finalizer implements Runnable
{
  /**
   * The finalizer thread runs native code to do most of its work
   */
  public synchronized native void run ();

  /**
   * Create a daemon thread for running finalizers.
   *
   * @param group the thread group to which the finalizer thread should belong
   * @param priority the thread's priority
   * @return the created finalizer thread
   */
  private static Thread createAndStart(ThreadGroup group, int priority)
  {
    // An ExtendedThread, with the priority supplied by the caller.
    Thread t = new ExtendedThread(group, new Finalizer(), "Finalizer thread");

    t.setPriority(priority);
    // As a daemon it never keeps the VM alive; this must be set before start.
    t.setDaemon(true);
    t.start();

    return t;
  }
}
