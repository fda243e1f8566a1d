package perc.realtime.pvm;

import COM.velvivia.pvm.PercThread;

/**
 * This class extends java.lang.Thread with the methods supported by COM.velvivia.pvm.PercThread
 */
public class ExtendedThread extends Thread {
      
   /**
    * Create a Thread that is not associated with a specific runnable object.
    */
   public ExtendedThread() {}
   
   /**
    * Create a Thread that is associated with specific runnable object
    * 
    * @param r
    *           The runnable object to be executed by this Thread
    */
   public ExtendedThread(Runnable r){
      super(r);
   }
   
   /**
    * Create a Thread that is not associated with a specific runnable object.
    * 
    * @param name 
    *           The Thread name.
    */
   public ExtendedThread(String name) {
      // A null group places the thread in the creating thread's group. A null target means start()
      // runs this object's own run(), so a subclass must override run() to do any work.
      super(null, null, name);
   }
   
   /**
    * Create a Thread that is associated with specific runnable object and added to the specified group.
    * 
    * @param group
    *           The group where this Thread is to be created.
    * @param r
    *           The runnable object to be executed by this Thread
    */
   public ExtendedThread(ThreadGroup group, Runnable r) {
      super(group, r);
   }
   
   /**
    * Create a Thread and add it to the specified group.
    * 
    * @param group
    *          A group to add this Thread.
    * @param name
    *          The name to be given to this Thread.
    */
   public ExtendedThread(ThreadGroup group, String name) {
      // With no target, run() does nothing unless a subclass overrides it.
      super(group, null, name);
   }
   
   /**
    * Create a Thread with the specified name and assign it to the specified runnable object.
    * 
    * @param target
    *          The runnable object to be executed by this Thread.
    * @param name
    *          The name of the Thread 
    */
   public ExtendedThread(Runnable target, String name) {
      super(null, target, name);
   }
   
   /**
    * Create a Thread with the specified name and assign it to the specified runnable object.
    * 
    * @param group
    *          The group where this Thread is to be created.
    * @param target
    *          The runnable object to be executed by this Thread.
    * @param name
    *          Name of the Thread
    */
   public ExtendedThread(ThreadGroup group, Runnable target, String name) {
      // A stack size of zero asks for the platform default, so this behaves like the
      // three-argument Thread constructor.
      super(group, target, name, 0L);
   }
   
   /**
    * Create a Thread with the specified name, assign it to the specified runnable object, 
    * add it to the specified group, and assign it with the specified stackSize.
    * 
    * @param group
    *          The group where this Thread is to be created.
    * @param target
    *          The runnable object to be executed by this Thread.
    * @param name
    *          Name of the Thread 
    * @param stackSize
    *          Desired stack size for the thread
    * 
    */
   public ExtendedThread(ThreadGroup group, Runnable target, String name, long stackSize) {
      // Thread treats stackSize as a hint, and a value of zero means the default size.
      super(group, target, name, stackSize); 
   }
   
   
   /**
    * Return the thread's effective priority.
    * 
    * @return
    *           the effective priority value for this thread.
    */
   public int getEffectivePriority() {
      // Each query below passes this thread to PercThread and returns its answer unchanged, so a
      // value holds only for the moment of the call.
      return PercThread.getEffectivePriority(this);
   }
   
   /**
    * Get the current real priority (base priority) of this thread.
    * @return
    *           the real priority value of this thread.
    */
   public int getRealPriority() {
      return PercThread.getRealPriority(this);
   }
   
   /**
    *  Return thread's state info.
    */
   public String state() {
      return PercThread.state(this);
   }
   
   /**
   * Return thread's state as a single character.
   */
   public char abbreviatedState() {
      return PercThread.abbreviatedState(this);
   }

   /**
   * Returns an array of StackTraceElement[] that indicate Java stackframes.
   */
   public StackTraceElement[] stackTraceElements() {
      return PercThread.stackTraceElements(this);
   }
   
   /**
   * Returns an array of Strings indicating all currently active Java and C level stackframes.
   */
   public String[] stackTrace() {
      return PercThread.stackTrace(this);
   }   
   
   /**
   * Return maximum number of Java stackframes on the Java stack for this thread.
   * @return capacity of this thread's P stack.
   */
   public int PStackCapacity() {
      // Capacity is the limit in frames; PStackSize gives the frames in use, so their difference
      // is the headroom left.
      return PercThread.PStackCapacity(this);
   }
   
   /**
   * Return maximum number of C stackframes on the C stack for this thread.
   * @return capacity of this thread's C stack.
   */
   public int CStackCapacity() {
      return PercThread.CStackCapacity(this);
   }
   
   /**
   * Return maximum number of Native (JNI) stackframes on the Native stack for this thread.
   * @return capacity of this thread's NP stack.
   */
   public int NPStackCapacity() {
      return PercThread.NPStackCapacity(this);
   }
   
   /**
   * Return current number of Java stackframes on the Java stack for this thread.
   * @return current size of this thread's P stack.
   */
   public int PStackSize() {
      return PercThread.PStackSize(this);
   }
   
   /**
   * Return current number of Native (JNI) stackframes on the Native stack for this thread.
   * @return current size of this thread's NP stack.
   */
   public int NPStackSize() {
      return PercThread.NPStackSize(this);
   }
   
   /**
   * Return ID of this thread.
   */
   public int getID() {
      // This int ID comes from PercThread. It is a separate method from Thread.getId(), which
      // differs only in letter case and returns a long.
      return PercThread.getID(this);
   }
   
   /**
   * Return native ID (tid) of this thread.
   * ID is OS dependent.
   */
   public int getOSID() {
      return PercThread.getOSID(this);
   }
   
   /**
   * Return accumulated CPU time of this thread.
   */
   public long CPUTime() {
      return PercThread.CPUTime(this);  
   }
}
