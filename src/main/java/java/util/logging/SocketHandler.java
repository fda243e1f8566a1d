/*
 * Sends formatted records over a TCP socket by handing the socket's output stream to
 * StreamHandler. Host and port come from the constructor or from LogManager properties named after
 * the runtime class, and the connection opens during construction. Each publish flushes at once.
 */
package java.util.logging;

import java.io.IOException;
import java.net.Socket;

public class SocketHandler extends StreamHandler {
    private String host;
    private int port;
    private Socket socket;
    private static final String HOST_PROPERTY = ".host";
    private static final String PORT_PROPERTY = ".port";
    private static final String PORT_EXCEPTION = "Bad port: 0";
    private static final String HOST_EXCEPTION = "Null host name: null";
    
    public SocketHandler() throws IOException {
        readAdditionalProperties();
        createSocket();
    }
    
    public SocketHandler(String host, int port) throws IOException {
        this.host = host;
        this.port = port;
        createSocket();
    }

    @Override
    public void close() throws SecurityException {
        LogManager.getLogManager().checkAccess();  
        // The stream is closed first while the socket is open. A socket close error is reported
        // as a CLOSE_FAILURE, not thrown.
        super.close();
        try {
            socket.close();
        } catch (IOException ex) {
            reportError(null, ex, ErrorManager.CLOSE_FAILURE);
        }
    }

    @Override
    public void publish(LogRecord record) {
        super.publish(record);
        // Flushing after every record pushes it to the socket as soon as it is written.
        flush();
    }

    @Override
    void initializeProperties() {
        try {
            super.initializeProperties();
            // Uses this fixed name, unlike readAdditionalProperties, which reads host and port
            // under getClass().getName(), so a subclass finds those under its own name;
            // XMLFormatter is passed as the formatter.
            this.className = "java.util.logging.SocketHandler";
            readProperties(this.className, Level.ALL, XMLFormatter.class);
        } catch (Exception ex) {
            reportError(null, ex, ErrorManager.GENERIC_FAILURE);
        }
    }
    
    private void readAdditionalProperties() {
        className = getClass().getName();
        LogManager mager = LogManager.getLogManager();
        host = mager.getStringProperty(className + HOST_PROPERTY);
        port = mager.getIntProperty(className + PORT_PROPERTY);
    }
    
    private void createSocket() throws IOException {
        // Port is checked before host, so with both unset the port error is thrown.
        if (port == 0) {
            throw new IllegalArgumentException(PORT_EXCEPTION);
        } else if (host == null) {
            throw new IllegalArgumentException(HOST_EXCEPTION);
        }
        socket = new Socket(host, port);
        setOutputStream(socket.getOutputStream());
    }
}
