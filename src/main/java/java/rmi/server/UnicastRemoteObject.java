/*
 * Exports server objects for remote callers, either through subclassing, where the constructors
 * export this, or through static exportObject for any Remote. Plain exports use UnicastServerRef,
 * and exports with socket factories use UnicastServerRef2. After each export the new ref is stored
 * back into a UnicastRemoteObject. Clones and deserialized copies are exported again with the same
 * port and factories.
 */
package java.rmi.server;

import COM.velvivia.rmi.server.ObjectTable;
import COM.velvivia.rmi.server.UnicastServerRef;
import COM.velvivia.rmi.server.UnicastServerRef2;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;

public class UnicastRemoteObject extends RemoteServer {
	private static final long serialVersionUID = 4974527148936298033L;

	public int port;
	RMIClientSocketFactory csf;
	RMIServerSocketFactory ssf;

	protected UnicastRemoteObject() throws RemoteException {
		this(0);
	}

	protected UnicastRemoteObject(int port) throws RemoteException {
		this.port = port;

		UnicastServerRef ref = new UnicastServerRef();
		ref.exportObject(this, port, true);
		this.ref = ref;
	}

	protected UnicastRemoteObject(int port, RMIClientSocketFactory csf,
			RMIServerSocketFactory ssf) throws RemoteException {
		this.port = port;
		this.csf = csf;
		this.ssf = ssf;

		UnicastServerRef2 ref = new UnicastServerRef2();
		ref.exportObject(this, port, csf, ssf);
		this.ref = ref;
	}

	public Object clone() throws CloneNotSupportedException {
		UnicastRemoteObject nobj = (UnicastRemoteObject) super.clone();
		// The copy must not share the original's ref; the export below installs a fresh one into
		// nobj.
		nobj.ref = null;
		try {
			// With no factories and a UnicastServerRef, the copy is exported plainly again;
			// otherwise it goes through the factory overload, passing csf and ssf as they are.
			if ((csf == null) && (ssf == null)
					&& (ref instanceof UnicastServerRef))
				exportObject(nobj, port);
			else
				exportObject(nobj, port, csf, ssf);
		} catch (RemoteException e) {
			// clone cannot throw RemoteException, so an export failure surfaces as InternalError
			// carrying only its message.
			throw new InternalError(e.getMessage());
		}
		return nobj;
	}

	public static RemoteStub exportObject(Remote obj) throws RemoteException {
		// Passes justme false, unlike the port overload; the cast requires the resulting stub to
		// be a RemoteStub.
		return (RemoteStub) UnicastRemoteObject.exportObject(obj, 0, false);
	}

	public static Remote exportObject(Remote object, int port)
			throws RemoteException {
		return UnicastRemoteObject.exportObject(object, port, true);
	}

	public static Remote exportObject(Remote obj, int port,
			RMIClientSocketFactory csf, RMIServerSocketFactory ssf)
			throws RemoteException {
		UnicastServerRef2 ref = new UnicastServerRef2();
		Remote stub = ref.exportObject(obj, port, csf, ssf);
		// Only a UnicastRemoteObject has a ref to update; any other Remote gets just the stub
		// back.
		if (obj instanceof UnicastRemoteObject) {
			((UnicastRemoteObject) obj).ref = ref;
		}
		return stub;
	}

	public static boolean unexportObject(Remote obj, boolean force)
			throws NoSuchObjectException {
		if (obj == null)
			throw new NoSuchObjectException("object not exported");

		return ObjectTable.unexportObject(obj, force);
	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		in.defaultReadObject();
		// The ref restored by RemoteObject.readObject is kept only to choose the export path;
		// this.ref is cleared and then replaced by the export.
		RemoteRef ref = this.ref;

		this.ref = null;
		try {
			if ((csf == null) && (ssf == null)
					&& (ref instanceof UnicastServerRef))
				exportObject(this, port);
			else
				exportObject(this, port, csf, ssf);
		} catch (RemoteException ex) {
			throw ex;
		}
	}

	private static Remote exportObject(Remote obj, int port, boolean justme)
			throws RemoteException {
		UnicastServerRef ref = new UnicastServerRef();
		Remote stub = ref.exportObject(obj, port, justme);

		if (obj instanceof UnicastRemoteObject) {
			((UnicastRemoteObject) obj).ref = ref;
		}
		return stub;
	}
}
