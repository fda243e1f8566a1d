package COM.velvivia.rmi.transport;

import COM.velvivia.rmi.server.Target;
import COM.velvivia.rmi.util.RMIUtil;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMIFailureHandler;
import java.rmi.server.RMISocketFactory;
import java.security.AccessController;
import java.util.Hashtable;
import java.util.LinkedList;

/**
 * This class manages a server socket for a particular TCP endpoint, and the
 * thread for the inbound connection requests for that endpoint.
 */

class TCPEndpointListener implements
    Runnable, Target.Listener {

    // The endpoint for this listener.
    //
    private TCPEndpoint _key;

    // The actual endpoint (like _key but with exported endpoint details).
    //
    private TCPEndpoint _endpoint;

    // The server socket which receives the connections.
    //
    private ServerSocket _server_socket;

    // The number of sharers of this thread.
    //
    private int _count = 1;

    // The list of connection handlers.
    //
    private LinkedList _handlers;

    // Any error thrown when creating server socket.
    //
    private Throwable _error;

    // Flag indicates status of listener closure.
    //
    private boolean _closed;

    // Number of times to attempt endpoint creation.
    //
    private static final int CREATE_ATTEMPTS = 2;

    // Number of times to attempt accept operation.
    //
    private static final int ACCEPT_ATTEMPTS = 3;

    /**
     * Used only to give each listener thread a distinct name.
     */
    private static int thread_number = 0;
    /**
     * Construct a listener on the given endpoint.  If the
     * endpoint's port is zero, then the actual port is selected
     * elsewhere and reported in the getExportedEndpoint method.
     */

    public TCPEndpointListener(TCPEndpoint key, ThreadGroup group) {

        // Save the parameters.
        //
        _key = key;

        // Initialize connection handler list.
        //
        _handlers = new LinkedList();

        // Create a thread to accept connections on the port.
        //
        Thread t = new Thread (group, this,
            "TCP listener " + thread_number++);

        // Daemon, so listener threads do not keep the VM alive.
        t.setDaemon(true);
        // A new thread inherits its creator's context class loader, so this records the creating
        // caller's loader before it is replaced.
        RMIUtil.rmiContextClassLoader =
            (ClassLoader)AccessController.doPrivileged(
                RMIUtil.getCCLAction(t));
        // The listener thread runs with the system class loader instead of the caller's loader.
        AccessController.doPrivileged(
            RMIUtil.setCCLAction(t, (ClassLoader)
                AccessController.doPrivileged(
                    RMIUtil.getSysLoaderAction())));

        // Started last, after all fields and loaders are set; run() may finish socket creation
        // before the constructor returns.
        t.start();
    }

    /**
     * Null until run() has created the server socket; call waitListener() first, as
     * TCPTransport.exportObject does.
     */
    public TCPEndpoint getExportedEndpoint() {
        return _endpoint;
    }

    /**
     * Two phases: create the server socket with limited retries and publish the result, then
     * accept connections until closed or out of retries.
     */
    public void run () {
        ServerSocket socket = null;
        Throwable failure = null;

        // Create server socket on this port.
        //
        int attempts = 0;

        try {
            // Keep trying in case server socket resets.
            //
        createSocket:
            for (;;) {
                try {
                    socket = _key.newServerSocket ();
                    _endpoint = _key.getExportedEndpoint (socket);

                    // Set the socket to not use a timeout for ACCEPT.
                    //
                    socket.setSoTimeout (0);

                    // Break out when there is a successful creation.
                    //
                    break createSocket;

                } catch (IOException e) {
                    // Close a half-made socket before retrying so it does not keep holding the
                    // port.
                    if (socket != null) {
                        try {
                            socket.close ();
                        } catch (IOException ee) {
                            // Ignore error.
                        }
                    }

                    // Ask failure handler whether to try again.
                    //
                    RMIFailureHandler handler =
                        RMISocketFactory.getFailureHandler ();

                    // Up to three tries in all: the third failure makes attempts 3, which exceeds
                    // CREATE_ATTEMPTS. An installed failure handler returning false stops sooner.
                    // Without a handler, only the count applies.
                    if (++attempts > CREATE_ATTEMPTS ||
                        (handler != null &&
                        !handler.failure (e))) {
                        failure = e;
                        break createSocket;
                    }
                }
            }
        } catch (RuntimeException e) {
            // Unchecked failures are recorded too, so waiters in waitListener wake and rethrow
            // instead of waiting forever.
            failure = e;
        } catch (Error e) {
            failure = e;
        } finally {
            // Removing the entry by _key lets a later export of the same endpoint build a fresh
            // listener instead of sharing this failed one.
            if (failure != null) {

                // Remove this listener from the listener table.
                //
                TCPTransport.getListenerTable ().
                    remove (_key);

                // Record the error and notify waiting clients.
                //
                synchronized (this) {
                    _error = failure;
                    notifyAll ();
                }
                return;
            }

            // Record the server socket and notify waiting clients.
            //
            synchronized (this) {
                // Publishing under the lock pairs with the wait loop in waitListener, which ends
                // once either _server_socket or _error is set.
                _server_socket = socket;
                notifyAll ();
            }
        }

        attempts = 0;

        // Keep accepting connections and processing them until
        // the server socket is closed or ACCEPT_ATTEMPTS is exceeded.
        //
        acceptConnections: {

            for ( ; ; ) {
                // Cleared on every pass so an earlier, retried failure does not end the loop.
                failure = null;

                // Accept next inbound connection.
                //
                try {
                    // Accept the connection.
                    //
                    Socket conn = socket.accept ();

                    // Create a connection handler for this connection.
                    //
                    TCPConnectionHandler handler =
                        new TCPConnectionHandler (
                            new TCPConnection (_endpoint, conn), this);

                    // Add this handler to the handler list.
                    //
                    synchronized (this) {
                        // Handler threads call removeHandler concurrently, and the list is
                        // detached under this same lock.
                        _handlers.add (handler);
                    }

                    // Start the handler thread.
                    //
                    handler.start ();

                    // Reset number of accept failures.
                    //
                    attempts = 0;

                } catch (IOException e) {
                    // Only consecutive failures count, because a successful accept resets
                    // attempts. The fourth consecutive failure ends the loop, and so does the
                    // first one after stopListening sets _closed.
                    failure = e;
                } catch (RuntimeException e) {
                    failure = e;
                } catch (Error e) {
                    failure = e;
                } finally {
                    // Have an error?
                    //
                    if (failure != null) {

                        // Restart the accept operation unless notified
                        // to stop listening or out of restarts.
                        //
                        if (!_closed && ++attempts <= ACCEPT_ATTEMPTS) {
                            continue;
                        }
                        // Break out with failure.
                        break acceptConnections;
                    }
                }
            }
        }

        // Remove this listener from the listener table.
        //
        Hashtable listeners = TCPTransport.getListenerTable ();
        synchronized (listeners) {
            if (listeners.get (_key) == this) {
                listeners.remove (_key);
            }
        }

        try {
            // Close the server socket.
            //
            socket.close ();
        } catch (IOException e) {
        }

        // Detach the handler list so no more handlers are removed from it.
        //
        LinkedList list;
        // Once _handlers is null, removeHandler does nothing, so this loop is the only user of the
        // detached list.
        synchronized (this) {
            list = _handlers;
            _handlers = null;
        }

        // Any connection handler which are still running are terminated.
        //
        for (int i = list.size (); --i >= 0; ) {
            // Removing from the end, index size-1 down to 0, keeps the remaining indices valid.
            TCPConnectionHandler handler = (TCPConnectionHandler)
                list.remove (i);

            // Terminate this handler.
            //
            handler.suicide ();
        }

        // Done if caller wanted to close down.
        //
        if (_closed) {
            // A close requested by stopListening is a normal end, so the accept error it causes is
            // not rethrown.
            return;
        }

        // Abnormal completion?
        //
        if (failure != null) {
            // run() cannot throw checked exceptions, so an IOException is wrapped.
            if (failure instanceof IOException) {
                throw new InternalError ("Unexpected " +
                    failure.getClass ().getName () +
                    " caught: " + failure.getMessage ());
            } else if (failure instanceof RuntimeException) {
                throw (RuntimeException) failure;
            } else if (failure instanceof Error) {
                throw (Error) failure;
            }
        }
    }

    /**
     * Return number of callers which are listening on endpoint.
     */

    synchronized int getListenerCount () {
        // _count is changed only while the listener table lock is held, in exportObject and
        // stopListening.
        return _count;
    }

    /**
     * Record fact that another thread is sharing the listener.
     */

    void shareListener () {
        // The caller must hold the listener table lock, as TCPTransport.exportObject does.
        ++_count;
    }

    /**
     * Wait until the given shared listener has synchronized with
     * the listener thread and created the server socket.
     */

    public void waitListener () throws IOException {
        synchronized (this) {
            while (_server_socket == null &&
                _error == null) {
                // Interrupts are ignored; the loop waits until run() publishes a socket or an
                // error.
                try {
                    wait ();
                } catch (InterruptedException e) {
                }
            }
        }

        // Throw creation error.
        //
        if (_error != null) {
            // Every sharer waiting here rethrows the same recorded creation error.
            if (_error instanceof IOException) {
                throw (IOException) _error;
            } else if (_error instanceof RuntimeException) {
                throw (RuntimeException) _error;
            } else if (_error instanceof Error) {
                throw (Error) _error;
            } else {
                // run() only stores IOException, RuntimeException or Error, so this is reached
                // only for another Throwable type.
                throw new InternalError ();
            }
        }
    }

    /**
     * The listener no longer is needed.  If this side was the
     * last user of the listener, then notify the listener
     * so that it can remove itself from the table.
     */

    public void stopListening () {
        ServerSocket closeSocket = null;

        // Remove this listener from the listener table.
        //
        Hashtable listeners = TCPTransport.getListenerTable ();

        synchronized (listeners) {
            // Decrementing and removing under the table lock keeps exportObject from sharing a
            // listener that is being removed.
            if (--_count == 0) {
                listeners.remove (_key);
                // Stays null if the socket was never created, so nothing is closed then.
                closeSocket = _server_socket;
            }
        }

        // If this was the last sharer of this listener, then
        // the server socket is now closed so that any accept
        // operations will terminate.
        //
        if (closeSocket != null) {
            // Set before closing, so the accept failure caused by the close is seen as a requested
            // stop and is not retried.
            _closed = true;
            try {
                closeSocket.close ();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Remove the given connection handler from the listener list.
     */

    synchronized void removeHandler (TCPConnectionHandler handler) {
        // If this listener is still present, then remove
        // the handler from the list.
        //
        if (_handlers != null) {
            // _handlers is null once run() has detached the list.
            _handlers.remove (handler);
        }
    }
}
