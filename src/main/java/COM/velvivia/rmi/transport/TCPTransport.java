package COM.velvivia.rmi.transport;

import COM.velvivia.pvm.PercThread;
import COM.velvivia.pvm.VM;
import COM.velvivia.rmi.server.Target;
import COM.velvivia.rmi.util.RMIUtil;

import java.io.IOException;
import java.rmi.Remote;
import java.util.Hashtable;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.WeakHashMap;

/**
 * (JRMI) A Transport for TCP (sockets), allowing reuse of existing connections.
 */

public class TCPTransport extends Thread
{

    private static final String type = "TCP";
    /**
     * The single expiration thread, or null when none runs. It is read and written only under the
     * connPool lock.
     */
    private static TCPTransport transport;

    /**
     * Maps a requested TCPEndpoint to its listener. It is also the lock that guards listener share
     * counts.
     */
    private static final Hashtable listeners = new Hashtable();
    /**
     * ConnectionPool methods synchronize on this object, the same monitor run() holds.
     */
    private static final ConnectionPool connPool = new ConnectionPool();

    /**
     * Create a daemon thread controlling the passive elements of the
     * connection pool.
     */

    private TCPTransport ()
    {
        super (RMIUtil.getRMIThreadGroup(),
               "RMI Connection Expiration Daemon");

        // Daemon threads should not be in AppCL
        java.security.AccessController.
            doPrivileged(RMIUtil.setCCLAction(this, null));
        // Daemon, so the expiration thread does not keep the VM alive.
        setDaemon(true);
        start();
    }

    /**
     * Controls passive elements of the connection pool.
     */

    public void run ()
    {
        try
        {
            while (true)
            {
                synchronized (connPool)
                {
                    // Find the earliest expiration time.
                    // If no connections, then shut down this thread.
                    //
                    long wakeTime;
                    if (connPool.isEmpty())
                    {
                        // If no DGC clients are alive, then no new
                        // connections are expected, so shut down this
                        // thread. Otherwise wait for ten times the
                        // connection timeout.
                        //
                        if (!DGCClient.anyLiveDGCClients())
                        {
                            // Cleared under the pool lock, so the next insertIdleConnection starts
                            // a new thread.
                            transport = null;
                            break;
                        }
                        else
                        {
                            // With the default connectionTimeout of 15000 ms this waits 150,000
                            // ms.
                            wakeTime = VM.upTimeMillis() +
                                10 * RMIUtil.connectionTimeout;
                        }
                    }
                    else
                    {
                        wakeTime = connPool.earliestExpirationTime();
                    }

                    // If haven't reached the expiration time yet,
                    // then wait until then or until interrupted.
                    // If interrupted, then repeat the loop to find
                    // the earliest expiration and then try again.
                    //
                    if (wakeTime > VM.upTimeMillis())
                    {
                        try
                        {
                            // Scales the millisecond deadline by 1,000,000; for example, 2,500
                            // becomes 2,500,000,000.
                            PercThread.waitUntil(connPool,
                                (wakeTime * 1000000));
                        }
                        catch (InterruptedException e)
                        {
                            // insertIdleConnection interrupts when a new connection becomes the
                            // earliest to expire, so the wake time is recomputed.
                            continue;
                        }
                    }

                    // If there is still a connection to expire, and
                    // if its expiration time has been reached, then
                    // expire that connection.
                    //
                    if (!connPool.isEmpty() &&
                        (connPool.earliestExpirationTime() <=
                        VM.upTimeMillis()))
                    {
                        // One connection is expired per pass; further expired ones are handled on
                        // the next passes without waiting, since their wake time has already
                        // passed.
                        connPool.removeOldest().close();
                    }
                }
            }
        }
        catch (IOException e)
        {
            // fall through.
        }
        finally
        {
            synchronized (connPool)
            {
                // Clears only its own slot, so a replacement thread started meanwhile stays
                // recorded.
                if (transport == this)
                {
                    transport = null;
                }
            }
        }
    }

    // Package-access to TCPEndpointListener.java.
    //
    static Hashtable getListenerTable ()
    {
        return listeners;
    }

    // Package-access.
    //
    static void idleConnection (TCPConnection conn)
    {
        connPool.insertIdleConnection (conn);
    }

    public String getType()
    {
      return type;
    }

    public static TCPConnection getConnection(TCPEndpoint ep)
        throws IOException
    {
      return connPool.getConnectionFor(ep);
    }

    public static TCPEndpoint exportObject(Target target, Target.Dispatcher contextImpl, Remote alias, TCPEndpoint ep)
      throws IOException
    {
      TCPEndpointListener listener = null;
      // Lookup and create happen under one lock, so concurrent exports of the same endpoint share
      // one listener.
      synchronized ( listeners )
      {
        listener = (TCPEndpointListener)listeners.get(ep);

        if ( listener != null )
        {
          listener.shareListener();
        }
        else
        {
          // Create a TCP listener for this endpoint.
          //
          listener = new TCPEndpointListener( ep, RMIUtil.getRMIThreadGroup() );

          // Store that listener in a table.
          //
          listeners.put( ep, listener );
        }
      }

      // Wait for the listener to initialize itself if needed.
      //
      listener.waitListener();

      // At this point, the listener is running and ready for
      // connections.
      //
      target.exportObject( contextImpl, alias, listener );

      // This can differ from ep, for example in the actual port when ep asked for port zero.
      return listener.getExportedEndpoint();
    }

    /**
     * Each idle connection is kept both in allIdleConns and in its endpoint's set; every add and
     * remove keeps the two in step.
     */
    private static class ConnectionPool
    {
        /**
         * Weak keys let an endpoint's entry go once the endpoint is no longer referenced
         * elsewhere.
         */
        private final WeakHashMap endPtIdleConns =
          new WeakHashMap();
        private final SortedSet<TCPConnection> allIdleConns =
            new TreeSet<TCPConnection>();

        synchronized boolean isEmpty()
        {
            return (allIdleConns.isEmpty());
        }

        synchronized long earliestExpirationTime()
        {
            // first() throws on an empty set; run() checks isEmpty() under the same lock first.
            return (allIdleConns.first()).
                getExpirationTime();
        }

        synchronized TCPConnection removeOldest()
        {
            TCPConnection conn =
                allIdleConns.first();

            allIdleConns.remove(conn);

            poolFor(conn.getEndpoint()).
                remove(conn);
            return conn;
        }

        /**
         * Not synchronized as a whole, so opening a new connection does not block the pool.
         */
        TCPConnection getConnectionFor(TCPEndpoint ep)
            throws IOException
        {
            SortedSet conns = poolFor(ep);

            // See if there are any current connections.
            //
            TCPConnection connection = null;
            synchronized (this)
            {
                while (connection == null &&
                    !conns.isEmpty())
                {
                    // Take the connection, and remove it from
                    // the collections.
                    connection =
                        (TCPConnection) conns.last();

                    conns.remove(connection);

                    allIdleConns.remove(connection);
                    if (connection.isDead())
                    {
                        // If not alive, then do not return this
                        // connection (continue the while loop).
                        //
                        connection = null;
                    }
                }
            }

            // If there are no existing connections which
            // have not expired, then create a new one.
            //
            if (connection == null)
            {
                connection = ep.newConnection();
            }

            // Mark this connection as now being in use.
            //
            connection.setInUse(true);
            return connection;
        }

        synchronized void insertIdleConnection(TCPConnection conn)
        {
            SortedSet pool = poolFor(conn.getEndpoint());

            try
            {
                allIdleConns.add(conn);
                pool.add(conn);

            }
            finally
            {
                // If pool.add throws, the global set is rolled back so both sets still agree.
                if (!pool.contains(conn))
                {
                    allIdleConns.remove(conn);
                }
            }

            // A new thread computes its own wake time, so no interrupt is needed.
            if (transport == null || (!transport.isAlive()))
            {
                // Recreate the connection pool expiration thread.
                //
                transport = new TCPTransport();
                return;
            }

            // Wakeup the expiration thread if this connection
            // is the earliest to expire.
            //
            if (conn == (allIdleConns.first()))
            {
                transport.interrupt();
            }
        }

        /**
         * Creates an empty set on an endpoint's first use. Calls from synchronized methods
         * re-enter the same lock.
         */
        private synchronized SortedSet poolFor(TCPEndpoint ep)
        {
            // Get cache entry for this remote endpoint.
            //
            SortedSet conns =
                (SortedSet) endPtIdleConns.get(ep);

            if (conns == null)
            {

                // Collection must be created.
                //
                conns = new TreeSet();

                endPtIdleConns.put(
                    ep,
                    conns);
            }
            return conns;
        }
    }
}
