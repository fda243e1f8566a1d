/*
 * Holds the process-wide socket factory and failure handler behind synchronized static accessors,
 * next to the abstract methods a factory implements to open client and server sockets. Replacing
 * the factory needs the security manager's setFactory check when a manager is installed, while the
 * failure handler has no such check. getSocketFactory returns null until a factory is set, and
 * getDefaultSocketFactory always returns the direct factory created at class load.
 */
package java.rmi.server;

import COM.velvivia.rmi.transport.RMIDirectSocketFactory;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public abstract class RMISocketFactory implements RMIClientSocketFactory, RMIServerSocketFactory {

    public RMISocketFactory() {
    }

    public abstract Socket createSocket(String s, int i) throws IOException;

    public abstract ServerSocket createServerSocket(int i) throws IOException;

    public synchronized static void setSocketFactory(RMISocketFactory fac) throws IOException {
        SecurityManager sm = System.getSecurityManager();
        if (sm != null)
            sm.checkSetFactory();
        factory = fac;
    }

    public synchronized static RMISocketFactory getSocketFactory() {
        return factory;
    }

    public synchronized static RMISocketFactory getDefaultSocketFactory() {
        return default_factory;
    }

    public synchronized static void setFailureHandler(RMIFailureHandler fh) {
        handler = fh;
    }

    public synchronized static RMIFailureHandler getFailureHandler() {
        return handler;
    }

    private static RMISocketFactory factory = null;
    private static RMIFailureHandler handler = null;
    private static RMISocketFactory default_factory = new RMIDirectSocketFactory();

}
