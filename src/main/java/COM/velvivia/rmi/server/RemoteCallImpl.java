/*
 * Carries one remote call over a single TCPConnection, either as a client (built with the marshal
 * output stream already holding the call header) or as a server (built with the marshal input
 * stream reading the call). Streams are kept in fields so the release methods can close them, and
 * done must end every call because it marks the connection as no longer in use.
 */
package COM.velvivia.rmi.server;

import COM.velvivia.rmi.transport.TCPConnection;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.rmi.server.RemoteCall;

/**
 * Implementation of RemoteCall over a TCP connection.
 *
 */
public
class RemoteCallImpl implements RemoteCall
{
	TCPConnection conn;
	private RMIInputStream rmiInput;
	private RMIOutputStream rmiOutput;
	private MarshalOutputStream marshalOutput = null;
	private MarshalInputStream marshalInput = null;
	
/**
 * Used when we are establishing a stream while in
 * the client role.
 */
public RemoteCallImpl(TCPConnection conn, MarshalOutputStream marshalOut)
{
	this.conn=conn;
	this.marshalOutput = marshalOut;
}

/**
 * Used when we are establishing a stream while in 
 * the server role.
 */
public RemoteCallImpl(TCPConnection conn, MarshalInputStream marshalIn)
{
	this.conn=conn;
	this.marshalInput = marshalIn;
}

/**
 * Called when we want to get the output stream for
 * sending output to the client.
 */
public 
ObjectOutput getOutputStream() throws IOException
{
	// Creates a fresh RMIOutputStream on every call over the client-role marshal stream, and keeps
	// it so releaseOutputStream can close it.
	rmiOutput = new RMIOutputStream(conn, marshalOutput);
	return rmiOutput;
}

/**
 * Called when we want to release the output stream
 * for sending output to the client.
 */
public 
void releaseOutputStream() throws IOException
{
	if (rmiOutput != null)
		rmiOutput.close();
}

/**
 * Called when we want to get the input stream for
 * getting input from the client.
 */
public 
ObjectInput getInputStream() throws IOException
{
	// An input stream opened earlier is reused, such as the reply stream that executeCall creates.
	if (rmiInput == null)
		rmiInput = new RMIInputStream(conn, marshalInput);
	return rmiInput;
}

/**
 * Called when we want to release the input stream
 * for getting input from the client.
 */
public 
void releaseInputStream() throws IOException
{
	if (rmiInput != null)
		rmiInput.close();
}

/**
 * Get an object output stream to write objects to
 * as the return value of the dispatch.
 */
public 
ObjectOutput getResultStream(boolean success) throws IOException
{
	// An output stream obtained earlier takes precedence, and in that case the success flag is
	// ignored.
	if (rmiOutput == null)
		rmiOutput = new RMIOutputStream(conn, success);
	return rmiOutput;
}

public 
void executeCall() throws Exception
{
	this.marshalOutput.flush();
	// The flush only fills the connection stream; pushOut is what sends the buffered header and
	// arguments before the reply is read.
	conn.getOutputStream().pushOut();

	try 
	{
		this.rmiInput = new RMIInputStream(conn);
		rmiInput.getInputStream().safe_mode = true;	// turn on safe mode
	} 
	catch (Exception connectException) 
	{	
		// Release the connection here so that a failed reply setup does not leave it marked in
		// use.
		conn.setInUse(false);
		throw connectException; 	// just re-throw exception
	}
}

/**
 * Signal the end of a call.
 */
public 
void done() throws IOException
{
	releaseInputStream();
	releaseOutputStream();
	conn.setInUse(false);
}
}
