/*
 * Adds server-side helpers to RemoteObject. The calling client's host comes from the TCP
 * connection handler. A single static log stream, shared by every server, is replaced or cleared
 * through setLog.
 */
package java.rmi.server;

import COM.velvivia.rmi.transport.TCPConnectionHandler;

import java.io.OutputStream;
import java.io.PrintStream;

public abstract class RemoteServer extends RemoteObject {
	private static final long serialVersionUID = -4100238210092549637L;

	protected RemoteServer() {
	}

	protected RemoteServer(RemoteRef ref) {
		super(ref);
	}

	public static String getClientHost() throws ServerNotActiveException {
		return TCPConnectionHandler.getClientHost();
	}

	private static LogStream log;

	public static void setLog(OutputStream out) {
		if (out != null)
			RemoteServer.log = new LogStream(out, "RMI");
		else
			RemoteServer.log = null;
	}

	public static PrintStream getLog() {
		return RemoteServer.log;
	}
}
