/*
 * Serves one accepted server-side TCP connection on its own daemon thread. It records the caller's
 * endpoint in a thread-local, checks the client's transport header with handShaking, then loops,
 * reading one operation byte at a time: it dispatches calls, answers pings and ends leases. The
 * loop stops at an unknown byte or an I/O error, after which suicide closes the connection and
 * removes the handler from its listener. getClientHost reads the thread-local, so code running
 * inside a dispatched call on this thread can learn the caller's host.
 */
package COM.velvivia.rmi.transport;

import COM.velvivia.rmi.server.MarshalInputStream;
import COM.velvivia.rmi.server.ObjectTable;
import COM.velvivia.rmi.server.RemoteCallImpl;
import COM.velvivia.rmi.server.Target;
import COM.velvivia.rmi.util.RMIUtil;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.net.Socket;
import java.rmi.ConnectException;
import java.rmi.NoSuchObjectException;
import java.rmi.server.ObjID;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UID;

public class TCPConnectionHandler extends Thread
{
  private TCPConnection connection;
  private TCPEndpointListener listener;

  
  /**
   * Used only to number thread names, and incremented once per handler constructed.
   */
  private static int thread_number = 0;
  /**
   * Holds the caller's TCPEndpoint for each handler thread; it is set at the start of run, so
   * getClientHost succeeds only on threads that reached that point.
   */
  private static ThreadLocal callerEndpoint = new ThreadLocal();

  
  public TCPConnectionHandler(TCPConnection conn, TCPEndpointListener lsnr) 
	{
		// The first handler is named "RMI TCP Connection(0)-" followed by the peer's numeric host
		// address.
		super(RMIUtil.getRMIThreadGroup(), "RMI TCP Connection(" + thread_number++ + ")-" +
			  conn.getSocket().getInetAddress().getHostAddress());
		connection = conn;
		listener = lsnr;
		// A daemon thread, so open client connections do not keep the JVM alive.
		setDaemon(true);
  }

  public void run() 
	{
		try 
	    {
			
			Socket sock = connection.getSocket();
			callerEndpoint.set(getCallerEndpoint(sock));		

			InputStream in = connection.getInputStream();
			OutputStream out = sock.getOutputStream();

			int readTimeout = RMIUtil.readTimeout; 
			// A timeout of zero or less leaves the socket's current timeout unchanged.
			if (readTimeout > 0)
				sock.setSoTimeout(readTimeout);
			
			// The header must be accepted before any message is read; a rejection throws
			// ConnectException, an IOException, so the catch below returns and finally closes the
			// connection.
			handShaking(in, out, sock);

			// Set only after the handshake, so that short call results and ping acknowledgements
			// are sent without Nagle delay.
			sock.setTcpNoDelay(true);

			ObjID dgcID = RMIUtil.getDGCObjID();
			
			while( true )
			{
				// At end of stream read returns -1, which casts to byte -1 and falls to default,
				// ending the loop.
				switch( (byte)in.read() ) {
				case 80: // call
					MarshalInputStream getCallIn = new MarshalInputStream(in);
					// The target object ID comes first on the same marshal stream that
					// RemoteCallImpl then reads the call from.
					ObjID id = ObjID.read(getCallIn);
					
					RemoteCallImpl call = new RemoteCallImpl(connection,getCallIn);
									
					//dispatch
					Target target = ObjectTable.getTarget(id);
					// A call is rejected when its ID is not exported, or when it is exported
					// through another listener; the DGC object ID is exempt from the listener
					// check. The rejection goes back as a NoSuchObjectException in the result
					// stream.
					if( target == null || ( !id.equals(dgcID) && listener != target.getListener() ) ) 
					{
						ObjectOutput out_ = call.getResultStream(false);
						out_.writeObject(new NoSuchObjectException("no such object in table"));
						out_.close();
					}
					else
				  	    target.dispatch(call);
					
					break;

				case 82: // ping
					// Written straight to the socket stream with no buffering, so the
					// acknowledgement needs no flush.
					out.write(83); // ping acknowledgement
					break;
				
				case 84: // lease acknowledgement
					DataInputStream ldis = new DataInputStream(in);
					UID leaseid = UID.read(ldis);
					
					ObjectTable.endLocalLease(leaseid);
					break;

				default:
					return;
				} // end switch
			}// end while
		}
		catch ( java.io.IOException e ) {
			return; 
		}
		finally {
			// Runs on every exit path: the default return, a handshake or read failure, and
			// runtime exceptions thrown from dispatch.
			suicide();
		}
	}

  public static String getClientHost() 
	  throws ServerNotActiveException
  {
	// Null when the current thread is not a handler thread whose run has set the value.
	TCPEndpoint endp = (TCPEndpoint) callerEndpoint.get();
	if ( endp == null )
	    throw new ServerNotActiveException("not in a remote call");

	return endp.getHost();
  }

  void suicide() {
	try {
		connection.close();
	}
	catch (IOException e) {
	}
	finally
    {
		// Placed in finally, so the handler is deregistered even if closing throws an unchecked
		// exception.
		listener.removeHandler(this);
    }

  }

	private TCPEndpoint getCallerEndpoint(Socket sock)
	{
		// Goes through the shared endpoint cache, so repeated connections from the same host and
		// port reuse one instance while it is reachable.
		return TCPEndpoint.getEndpoint(sock.getInetAddress().getHostAddress(),sock.getPort());
	}

	/*
		Checks the transport header sent by the client.
		Flags 0x4b and 0x4d are answered with an acknowledgement carrying
		the client's address and port, after which the client's reply is read.
		Flag 0x4c needs no answer. Anything else is refused.
	*/
	private void handShaking(InputStream in, OutputStream out,
		Socket sock) throws ConnectException 
	{
		int magic_number;
		int version_number;
		byte flag;
		// The reply bytes: ok opens the acknowledgement, and notOk is the single byte sent before
		// a rejection closes the stream.
		byte ok=78, notOk=79;
		
		String address;
		int port;
		try 
		{
			// handshake
			DataInputStream dataIn = new DataInputStream(in);
			magic_number =dataIn.readInt();
			version_number = dataIn.readShort();
			flag = dataIn.readByte();
			
			// is this a RMI connection?
			if ( magic_number != 1246907721 || version_number != 2 ) 
			{
				out.write(notOk);
				out.close();
				throw new IOException();
			} 

			switch(flag) 
			{
			case 76:
				break;

			case 75:
			case 77:
				address = sock.getInetAddress().getHostAddress();
				port = sock.getPort();
				
				DataOutputStream dataOut = new DataOutputStream(
					new BufferedOutputStream( out ));
				dataOut.writeByte(ok);
				// writeUTF sends a two-byte length followed by the modified UTF-8 bytes, which is
				// the format readUTF expects on the other side.
				dataOut.writeUTF(address); // the client's address
				
				dataOut.writeInt(port);
				dataOut.flush();

				// the client's reply (host and port) is read and not used
				dataIn.readUTF();
				dataIn.readInt();
				
				break;
			
			default:
				out.write(notOk);
				out.close();
				throw new IOException();

				
			}
		} catch ( IOException e ) {
			// Every failure, including the IOExceptions thrown deliberately above, reaches the
			// caller as a ConnectException with the original as its cause.
			throw new ConnectException("unknown protocol",e);
		}
	}


}
