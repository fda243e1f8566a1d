/*
 * Gives remote objects identity, printing and serialization built on a transient RemoteRef.
 * hashCode, equals and toString delegate to the ref when one is set. writeObject and readObject
 * encode the ref by hand after the default fields. toStub looks up an exported object's stub in
 * the server object table.
 */
package java.rmi.server;

import COM.velvivia.rmi.server.ObjectTable;
import COM.velvivia.rmi.server.Target;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.rmi.MarshalException;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.UnmarshalException;

public abstract class RemoteObject implements Remote, Serializable {
	private static final long serialVersionUID = -3215090123894869218L;

	/**
	 * Transient because writeObject and readObject encode it by hand; serializing with a null ref
	 * fails with MarshalException.
	 */
	public transient RemoteRef ref;

	protected RemoteObject() {
	}

	protected RemoteObject(RemoteRef newref) {
		this.ref = newref;
	}

	public RemoteRef getRef() {
		return ref;
	}

	public int hashCode() {
		if (ref == null)
			return 207696670;
		return ref.remoteHashCode();
	}

	public boolean equals(Object o) {
		if (o == null)
			return false;
		// An object that is not a RemoteObject decides equality itself, so a wrapper or proxy can
		// compare against this.
		if (!(o instanceof RemoteObject))
			return o.equals(this);
		RemoteObject remote = (RemoteObject) o;
		if (this.ref == null)
			return remote.ref == null;
		return ref.remoteEquals(remote.ref);
	}

	public String toString() {
		String name = getClass().getName();
		int index = name.lastIndexOf('.');
		String last;
		// Keeps only the simple class name, e.g. a.b.Foo gives Foo; a name without a dot is used
		// whole.
		if (index >= 0)
			last = name.substring(index + 1);
		else
			last = name;

		StringBuffer result = new StringBuffer(last);
		if (ref != null)
			result.append("[").append(ref.remoteToString()).append("]");
		return result.toString();
	}

	public static Remote toStub(Remote obj) throws NoSuchObjectException {

		if (obj == null)
			throw new NoSuchObjectException("Remote object is null");

		if (obj instanceof RemoteStub)
			return obj;

		Target tmp = ObjectTable.findTarget(obj);

		Remote stub = null;
		if (tmp != null)
			stub = tmp.getStub();

		if (stub == null)
			throw new NoSuchObjectException("object not exported");

		return stub;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		if (ref == null)
			throw new MarshalException("Invalid remote object");
		out.defaultWriteObject();
		String refClass = ref.getRefClass(out);
		// A non-empty class name means the ref writes its own external form; otherwise an empty
		// marker precedes the ref written as a plain object, which readObject mirrors.
		if ((refClass != null) && (refClass.length() > 0)) {
			out.writeUTF(refClass);
			ref.writeExternal(out);
		} else {
			out.writeUTF("");
			out.writeObject(ref);
		}
	}

	private void readObject(ObjectInputStream in) throws IOException {
		try {
			in.defaultReadObject();
			String refClass = in.readUTF();
			if (refClass.length() > 0) {
				String refPkg = "COM.velvivia.rmi.server.";
				// The short name is resolved inside the server package and needs an accessible
				// no-arg constructor; each reflective failure becomes an UnmarshalException.
				Class cl = Class.forName(refPkg + refClass);
				ref = (RemoteRef) cl.newInstance();
				ref.readExternal(in);
			} else {
				ref = (RemoteRef) in.readObject();
			}
		} catch (ClassNotFoundException e) {
			throw new UnmarshalException("Cannot find class", e);
		} catch (InstantiationException e) {
			throw new UnmarshalException("Cannot instantiate class", e);
		} catch (IllegalAccessException e) {
			throw new UnmarshalException("Class not accessible", e);
		}
	}
}
