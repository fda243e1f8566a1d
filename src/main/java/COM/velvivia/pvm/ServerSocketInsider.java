package COM.velvivia.pvm;

/**
 * An ServerSocketInsider is used to allow for an
 * application to get and set the impl of a ServerSocket.
 * @see COM.velvivia.pvm.ThreadGroupInsider
 */

public abstract class ServerSocketInsider {

  // Only one ServerSocketInsider may be created; it registers itself.
  private static ServerSocketInsider theInsider;
  /**
   * The first subclass instance registers itself. Constructing a second one throws
   * IllegalStateException.
   */
  protected ServerSocketInsider() {
      if (theInsider != null)
	  throw new IllegalStateException("ServerSocketInsider already defined");
      // Registration happens before the subclass constructor body runs.
      theInsider = this;
  }


  /**
   * Get the impl of the server socket.
   */
  public abstract java.net.SocketImpl getImpl(java.net.ServerSocket ss);


  /**
   * Set the impl of the server socket
   */
  public abstract void setImpl(java.net.ServerSocket ss, java.net.SocketImpl i)
          throws java.io.IOException;

 
  /**
   * Return a reference to the registered Insider.  This method can be
   * used if a ServerSocketInsider method is desired but the caller does not
   * want to extend ServerSocketInsider.
   * <p>Note that the caller should check the result for null.
   * @return the ServerSocketInsider (or null if not present.)
   */
  public static final ServerSocketInsider getInsider() {
      // This stays null until some subclass has been constructed.
      return theInsider;
  }

}
