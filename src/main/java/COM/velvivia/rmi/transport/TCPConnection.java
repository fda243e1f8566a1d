/*
 * Holds one socket to a TCPEndpoint with its buffered input and output wrappers, which mark the
 * connection dead on any I/O failure. isDead probes a live-looking connection with a one-byte
 * exchange and closes it if the reply is wrong. When released, a connection is stamped with an
 * expiry time and handed to TCPTransport, and compareTo orders connections by that time.
 */
package COM.velvivia.rmi.transport;

import COM.velvivia.pvm.VM;
import COM.velvivia.rmi.util.RMIUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

public class TCPConnection implements Comparable<TCPConnection>{
     private ConnectionInputStream       input;
     private ConnectionOutputStream      output;
     private Socket                      socket;
     private boolean                     inUse = false;
     /**
      * Set by the stream wrappers on I/O errors and by isDead; once true, isDead returns at once
      * without probing.
      */
     boolean                             dead;
     long                                expirationTime;      
     private TCPEndpoint                 endpoint;

     public TCPConnection(TCPEndpoint endpoint, Socket socket) throws IOException {
        this.endpoint = endpoint;
        this.socket = socket;
        input = new ConnectionInputStream(new BufferedInputStream(socket.getInputStream()), this);
        // Output is buffered 1024 bytes at a time; input goes through a BufferedInputStream.
        output = new ConnectionOutputStream(socket.getOutputStream(), 1024, this);
     }

     public boolean isDead() {
            if(dead){
                return true;
            }

        try {
            // The socket timeout is changed to RMIUtil.handshakeTimeout for the probe and restored
            // only on success; on failure the socket is closed anyway.
            int i = getSoTimeout();
            setSoTimeout(RMIUtil.handshakeTimeout);
            InputStream inputstream = socket.getInputStream();
            // Available bytes are discarded first so stale data is not mistaken for the reply; the
            // raw socket streams are used, bypassing the buffering wrappers.
            cleanInputStream(inputstream);
            OutputStream outputstream = socket.getOutputStream();
            outputstream.write('R');
            outputstream.flush();
            byte byte0 = (byte)inputstream.read();
            setSoTimeout(i);
            // Only a reply byte equal to 83 counts as alive; any other byte, end of stream, or an
            // exception marks the connection dead and closes it.
            if(byte0 == 83) {
                return false;
            }
        }
        catch(IOException e) {
        }
        dead = true;
        try {
            close();
        }
        catch(IOException e) {
        }
        return true;
    }

    public ConnectionInputStream getInputStream() {
        return input;
    }

    public ConnectionOutputStream getOutputStream() {
        return output;
    }

    public boolean isResultStream() {
        return true;
    }

    public boolean isInUse() {
        return inUse;
    }

    /**
     * Releasing a connection sets its expiry to now plus RMIUtil.connectionTimeout before passing
     * it to TCPTransport.idleConnection, which may order it by that time.
     */
    public void setInUse(boolean flag) {
        inUse = flag;
        if(!inUse){
            expirationTime = VM.upTimeMillis() + RMIUtil.connectionTimeout;
            TCPTransport.idleConnection(this);
        }
    }

    /**
     * Closing the input wrapper does nothing to the socket, and close errors are ignored.
     */
    public void releaseInputStream() {
        try {
            input.close();
        }
        catch(IOException e) {
        }
    }

    /**
     * Flushes buffered output; a failure has already marked the connection dead, so the exception
     * is dropped.
     */
    public void releaseOutputStream() {
        try {
            output.close();
        }
        catch(IOException ioexception) {
        }
    }

    public boolean isReusable() {
        return false;
    }

    public void close() throws IOException {
        socket.close();
    }

    public Socket getSocket() {
        return socket;
    }

    public TCPEndpoint getEndpoint() {
         return endpoint;
     }

    /**
     * Orders by expiry time, then by identity hash code, so connections with equal times still
     * compare unequal and both stay in a sorted set.
     */
    public int compareTo(TCPConnection conn){
        if(this == conn){
            return 0;
        }
        if(expirationTime < conn.expirationTime){
            return -1;
        }
        if(expirationTime > conn.expirationTime){
            return 1;
        }
        int thisCode=System.identityHashCode(this);
        int thatCode=System.identityHashCode(conn);
        return thisCode < thatCode?-1:1;
    }

    public void setSoTimeout(int i) throws SocketException {
        socket.setSoTimeout(i);
    }

    public int getSoTimeout() throws SocketException {
        return socket.getSoTimeout();
    }

    long getExpirationTime() {
             return expirationTime;
     }

     /**
      * Reads at most the bytes reported available in one call and returns whether any were
      * present.
      */
     static boolean cleanInputStream(InputStream inputstream) throws IOException {
        int i = inputstream.available();
        if(i > 0) {
            byte abyte0[] = new byte[i];
            inputstream.read(abyte0);
            return true;
        }
        return false;
    }

}
