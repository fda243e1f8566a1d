/*
 * Adds export calls that take client and server socket factories; each builds the local endpoint
 * from the port and both factories and hands it to the parent's protected export. The object-only
 * variant always allows a dynamic proxy stub, and references produced here name their class
 * "UnicastRef2" when written out.
 */
package COM.velvivia.rmi.server;

import COM.velvivia.rmi.transport.TCPEndpoint;

import java.io.ObjectOutput;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.ObjID;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.ServerRef;

public class UnicastServerRef2 extends UnicastServerRef
    implements ServerRef, Target.Dispatcher 
{
    public Remote exportObject( Remote object, int port, RMIClientSocketFactory client_factory, RMIServerSocketFactory server_factory) 
	throws RemoteException 
    {
	return super.exportObject( TCPEndpoint.getLocalEndpoint( port, client_factory, server_factory), object, true);
    }

    public Remote exportObject( ObjID id, Remote remote, int port, RMIClientSocketFactory client_factory, RMIServerSocketFactory server_factory) 
	throws RemoteException 
    {
	return super.exportObject( id, TCPEndpoint.getLocalEndpoint( port, client_factory, server_factory), remote);
    }

    @Override
    public String getRefClass(ObjectOutput out) {
	return "UnicastRef2";
    }

    private static final long serialVersionUID = 505125927341591169L;
} // public class UnicastServerRef2
