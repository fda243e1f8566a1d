/*
 * Socket factory that opens plain client and server sockets with no wrapping or options.
 */
package COM.velvivia.rmi.transport;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

public final class RMIDirectSocketFactory extends RMISocketFactory {

    public RMIDirectSocketFactory(){
    }

    public Socket createSocket(String host, int port) throws IOException {
        return new Socket(host, port);
    }

    public ServerSocket createServerSocket(int port) throws IOException {
        return new ServerSocket(port);
    }
}
