package COM.velvivia.rmi.util;

import java.rmi.server.ObjID;
import java.security.PrivilegedAction;

/**
 * Convenience methods and global constants.
 */

public class RMIUtil {


    // Handy constants for setting default lease values.
    //
    public static final long RMI_60_SECONDS =      60000l;
    public static final long RMI_10_MINUTES =      600000l;

    /**
     * Lowest long, so a sequence counted up from it passes every long value before wrapping.
     */
    public static final long RMI_SEQUENCE_BASE = Long.MIN_VALUE;

    /**
     * 600000 ms, the same as RMI_10_MINUTES.
     */
    public static final long DEFAULT_LEASE_VALUE = 600000l;
    public static final long leaseValue;

    public static final long ackTimeout;

    public static final long DEFAULT_ACK_TIMEOUT = 300000l;

    public static final long gcInterval;

    public static final long DEFAULT_GC_INTERVAL = 60000l;

    public static final long checkInterval;

    public static final long DEFAULT_CHECK_INTERVAL = 300000l;

    /**
     * Filled from the cleanInterval property, defaulting to 180000 ms.
     */
    public static long retryInterval;

    public static final long DEFAULT_CLEAN_INTERVAL = 180000l;

    public static int readTimeout;

    /**
     * Since the default is 0, the non-positive check only maps negative settings to 0.
     */
    public static final int DEFAULT_READ_TIMEOUT = 0;

    public static int connectionTimeout;

    /**
     * The expiration thread waits ten times this, 150,000 ms by default, when no idle connections
     * remain.
     */
    public static final int DEFAULT_CONNECTION_TIMEOUT = 15000;

    public static int handshakeTimeout;

    public static final int DEFAULT_HANDSHAKE_TIMEOUT = 60000;

    public static int responseTimeout;

    public static final int DEFAULT_RESPONSE_TIMEOUT = 0;

    /**
     * Each TCPEndpointListener constructor overwrites this with the loader its new thread
     * inherited; the last listener created wins.
     */
    public static ClassLoader rmiContextClassLoader;

    private static ThreadGroup rmiThreadGroup;

    // Object IDs of the registry, activator and DGC, which denote
    // RMI housekeeping traffic.
    //
    private static final ObjID ignoreObjIDs [] = {
        new ObjID(ObjID.REGISTRY_ID),
        new ObjID(ObjID.ACTIVATOR_ID),
        new ObjID(ObjID.DGC_ID),
    };

    // Read the settings from the System properties; values which are
    // not positive fall back to the defaults.
    //
    static {
        // Missing, unparsable, zero or negative settings all end as the default; for example
        // leaseValue=-5 gives 600000.
        long longValue = getLongProperty(
                            "java.rmi.dgc.leaseValue",
                            DEFAULT_LEASE_VALUE);
        if (longValue <= 0l) {
            longValue = DEFAULT_LEASE_VALUE;
        }
        leaseValue = longValue;

        longValue = getLongProperty(
                            "COM.velvivia.rmi.dgc.ackTimeout",
                            DEFAULT_ACK_TIMEOUT);
        if (longValue <= 0l) {
            longValue = DEFAULT_ACK_TIMEOUT;
        }
        ackTimeout = longValue;

        longValue = getLongProperty(
                        "COM.velvivia.rmi.dgc.server.gcInterval",
                        DEFAULT_GC_INTERVAL);
        if (longValue <= 0l) {
            longValue = DEFAULT_GC_INTERVAL;
        }
        gcInterval = longValue;

        longValue = getLongProperty(
                            "COM.velvivia.rmi.dgc.checkInterval",
                        DEFAULT_CHECK_INTERVAL);
        if (longValue <= 0l) {
            longValue = DEFAULT_CHECK_INTERVAL;
        }
        checkInterval = longValue;

        longValue = getLongProperty(
                        "COM.velvivia.rmi.dgc.cleanInterval",
                        DEFAULT_CLEAN_INTERVAL);
        if (longValue <= 0l) {
            longValue = DEFAULT_CLEAN_INTERVAL;
        }
        // retryInterval comes from the cleanInterval property.
        retryInterval = longValue;

        int intValue = getIntProperty(
                        "COM.velvivia.rmi.transport.tcp.readTimeout",
                        DEFAULT_READ_TIMEOUT);
        if (intValue <= 0) {
            intValue = DEFAULT_READ_TIMEOUT;
        }
        readTimeout = intValue;

        intValue = getIntProperty(
                        "COM.velvivia.rmi.transport.connectionTimeout",
                        DEFAULT_CONNECTION_TIMEOUT);
        if (intValue <= 0) {
            intValue = DEFAULT_CONNECTION_TIMEOUT;
        }
        connectionTimeout = intValue;

        intValue = getIntProperty(
                        "COM.velvivia.rmi.transport.handshakeTimeout",
                        DEFAULT_HANDSHAKE_TIMEOUT);
        if (intValue <= 0) {
            intValue = DEFAULT_HANDSHAKE_TIMEOUT;
        }
        handshakeTimeout = intValue;

        intValue = getIntProperty(
                        "COM.velvivia.rmi.transport.responseTimeout",
                        DEFAULT_RESPONSE_TIMEOUT);
        if (intValue <= 0) {
            intValue = DEFAULT_RESPONSE_TIMEOUT;
        }
        responseTimeout = intValue;
    }

    /**
     * Return the ThreadGroup under which to create runtime threads.
     */

    public static synchronized ThreadGroup getRMIThreadGroup() {

        // The same group is associated with all rmi runtime threads.
        //
        ThreadGroup rmi = rmiThreadGroup;

        // Thread group hasn't already been created?
        //
        if (rmiThreadGroup == null) {
            // Starts null so the first pass always enters the loop.
            ThreadGroup parent = null;

            // Locate the highest level thread group which is available
            // from the current point in the execution stack.
            //
            ThreadGroup tg =
                Thread.currentThread().
                getThreadGroup();

            // getParent() returns null at the root, leaving parent on the topmost group reachable
            // from this thread.
            while (tg != null && tg != parent) {
                parent = tg;

                tg = parent.getParent();
            }

            // The variable parent is now the root ThreadGroup, or null
            // if no enclosing ThreadGroup is found.
            //
            if (parent != null) {
                // Placing the group under the root keeps RMI threads out of the caller's own
                // group.
                rmi = new ThreadGroup(parent, "RMI runtime");
            }
            else {
                rmi = new ThreadGroup("RMI runtime");
            }

            // Store the ThreadGroup created here.
            //
            rmiThreadGroup = rmi;
        }
        return rmi;
    }

    /**
     * Determine whether the given object ID denotes RMI housekeeping traffic.
     */

    public static boolean ignoreObjID(ObjID id) {

        // Iterate over the objid array, and compare each.
        //
        boolean match = false;

        for (int x = 0; x < ignoreObjIDs.length; ++x) {

            // Test id against known housekeeping id's.
            //
            if (id.equals(ignoreObjIDs[x])) {

                // Housekeeping traffic, so don't count this one.
                //
                match = true;

                break;
            }
        }

        return match;
    }

    /**
     * Return the object ID of the registry.
     */

    public static ObjID getRegistryObjID() {
        // Indices 0 to 2 follow the order of ignoreObjIDs; reordering that array changes what
        // these getters return.
        return ignoreObjIDs[0];
    }

    /**
     * Return the object ID of the activator.
     */

    public static ObjID getActivatorObjID() {
        return ignoreObjIDs[1];
    }

    /**
     * Return the object ID of the DGC.
     */

    public static ObjID getDGCObjID() {
        return ignoreObjIDs[2];
    }

    private static PrivilegedAction sysLoaderAction;

    public static PrivilegedAction getSysLoaderAction()
    {
        // Built once and reused; the action holds no state, so any instance behaves the same.
        if (sysLoaderAction == null)
        {
        sysLoaderAction =
            new java.security.PrivilegedAction()
            {
                public Object run()
                {
                    return ClassLoader.getSystemClassLoader();
                }
            };
        }
        return sysLoaderAction;
    }

    /**
     * The action only reads the loader; callers run it through AccessController.doPrivileged, as
     * TCPEndpointListener does.
     */
    public static PrivilegedAction getCCLAction(Thread t)
    {
        class GetCCLAction implements PrivilegedAction
        {
            private Thread t;
            public GetCCLAction(Thread t)
            {
                this.t = t;
            }

            public Object run()
            {
                return t.getContextClassLoader();
            }
        }
        return new GetCCLAction(t);
    }

    /**
     * cl may be null; the TCPTransport constructor passes null to clear the loader.
     */
    public static PrivilegedAction setCCLAction(final Thread t,
        final ClassLoader cl)
    {
        class SetCCLAction implements PrivilegedAction
        {
            private Thread t;
            private ClassLoader cl;
            public SetCCLAction(Thread t, ClassLoader cl)
            {
                this.t = t;
                this.cl = cl;
            }

            public Object run()
            {
                t.setContextClassLoader(cl);
                return null;
            }
        }
        return new SetCCLAction(t,cl);
    }

    /**
     * Fetch a long property from the System properties.
     */

    private static long getLongProperty (String key, long def) {
        String str = System.getProperty (key);

        // Return the default value if the property is not found.
        //
        if (str == null) {
            return def;
        }

        // Return the default value if the value could
        // not be parsed as a number.
        //
        long num = def;

        try {
            // Out-of-range values, such as one digit past Long.MAX_VALUE, also fail parsing and
            // give the default. Negative values are returned as they are, and the static block
            // replaces them.
            num = Long.parseLong (str);
        } catch (NumberFormatException e) {
            num = def;
        }
        return num;
    }

    /**
     * Fetch a int property from the System properties.
     */

    private static int getIntProperty (String key, int def) {
        String str = System.getProperty (key);

        // Return the default value if the property is not found.
        //
        if (str == null) {
            return def;
        }

        // Return the default value if the value could
        // not be parsed as a number.
        //
        int num = def;

        try {
            // A value beyond int range, such as 3000000000, fails parsing and gives the default.
            num = Integer.parseInt (str);
        } catch (NumberFormatException e) {
            num = def;
        }
        return num;
    }
}
