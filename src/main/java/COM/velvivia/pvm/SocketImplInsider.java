package COM.velvivia.pvm;

import java.util.Enumeration;

/**
 * An SocketImplInsider is used to give access to the
 * sockets created on the system.
 * @see COM.velvivia.pvm.ThreadGroupInsider
 * @see java.net.SocketImpl
 */
public abstract class SocketImplInsider {

    // Only one SocketImplInsider may be created; it registers itself.
    private static SocketImplInsider theInsider;
    /**
     * Only the first subclass instance is accepted. Any later construction throws
     * IllegalStateException.
     */
    protected SocketImplInsider() {
	if (theInsider != null) {
	    throw new IllegalStateException("SocketImplInsider already defined");
	}
	// This instance is registered before the subclass constructor body has run.
	theInsider = this;
    }

    /**
     * Return the openSockets as an enumeration.
     * @return an enumeration containing a representation the open sockets.
     */
    public abstract Enumeration openSocketsEnumeration();


    /**
     * Return the number of opensockets.
     * @return the number of open sockets.
     */
    public abstract int openSocketsCount();


    /**
     * Return a reference to the registered Insider.  This method can be
     * used if a SocketImplInsider method is desired but the caller does not
     * want to extend SocketImplInsider.
     * <p>Note that the caller should check the result for null.
     * @return the SocketImplInsider (or null if not present.)
     */
    public static final SocketImplInsider getInsider() {
	// Returns null until a subclass instance exists, so callers must check the result.
	return theInsider;
    }


}
