package COM.velvivia.pvm;

/**
 * An ThreadGroupInsider is used to allow for an
 * application to enumerate the threads of a ThreadGroup.
 * @see java.lang.ThreadGroup
 */

public abstract class ThreadGroupInsider {

  // Only one ThreadGroupInsider may be created; it registers itself.
  private static ThreadGroupInsider theInsider;
  /**
   * The first subclass instance becomes the registered insider. Constructing a second one throws
   * IllegalStateException.
   */
  protected ThreadGroupInsider() {
      if (theInsider != null)
	  throw new IllegalStateException("ThreadGroupInsider already defined");
      // The insider is registered before the subclass constructor body completes.
      theInsider = this;
  }


  /**
   * Return the threads in this ThreadGroup as an array.
   * @see java.lang.ThreadGroup#enumerate(Thread[])
   */
  public abstract Thread[] enumerate(ThreadGroup thisThreadGroup);


  /**
   * Return a reference to the registered Insider.  This method can be
   * used if a ThreadGroupInsider method is desired but the caller does not
   * want to extend ThreadGroupInsider.
   * <p>Note that the caller should check the result for null.
   * @return the ThreadGroupInsider (or null if not present.)
   */
  public static final ThreadGroupInsider getInsider() {
      // Returns null when no subclass has been constructed. getAllThreads(true) relies on a
      // non-null result.
      return theInsider;
  }


}
