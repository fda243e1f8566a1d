/*
 * Holds an object in serialized form. The constructor writes it through a marshal output stream
 * into objBytes; annotation objects that stream emits go to a separate stream saved as locBytes.
 * get builds a new copy by reading objBytes with a stream whose readAnnotation reads from
 * locBytes, in the order they were written. Equality and hash depend only on objBytes, so two
 * wrappers with equal bytes match even if their annotations differ.
 */
package java.rmi;

import COM.velvivia.rmi.server.MarshalInputStream;
import COM.velvivia.rmi.server.MarshalOutputStream;
import COM.velvivia.rmi.server.RMIInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

public final class MarshalledObject implements Serializable {
	private static final long serialVersionUID = 8988374069173025854L;
	private byte[] objBytes;
	private byte[] locBytes;
	public int hash;

	public MarshalledObject(Object obj) throws IOException {
		// A null object stores no bytes and a fixed hash of 13; get then returns null.
		if (obj == null) {
			hash = 13;
			return;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		MarshalledObjectOutputStream marshalOut = new MarshalledObjectOutputStream(
				bos);
		marshalOut.writeObject(obj);
		// Closing first flushes the annotation stream into its buffer before getLocBytes copies
		// it.
		marshalOut.close();
		objBytes = bos.toByteArray();
		locBytes = marshalOut.getLocBytes();
		// Computed once here; hashCode only returns it.
		hash = computeHash(objBytes);
	}

	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (!(obj instanceof MarshalledObject))
			return false;
		MarshalledObject mo = (MarshalledObject) obj;
		// A null-object wrapper equals only another wrapper without bytes.
		if (objBytes == null) {
			if (mo.objBytes == null)
				return true;
			return false;
		}
		int len = objBytes.length;
		byte[] objBuffer = mo.objectBytes();
		if (objBuffer == null || len != objBuffer.length)
			return false;
		for (int i = 0; i < len; i++) {
			if (objBytes[i] != objBuffer[i])
				return false;
		}
		return true;
	}

	public Object get() throws IOException, ClassNotFoundException {
		if (objBytes == null)
			return null;
		ByteArrayInputStream bis = new ByteArrayInputStream(objBytes);
		MarshalledObjectInputStream marshalIn = new MarshalledObjectInputStream(
				bis, locBytes);
		RMIInputStream in = new RMIInputStream(marshalIn);
		Object obj = in.readObject();
		in.close();
		return obj;
	}

	public int hashCode() {
		return hash;
	}

	byte[] objectBytes() {
		return objBytes;
	}

	private static int computeHash(byte[] objBytes) {
		int h = 0;
		int len = objBytes.length;
		for (int i = 0; i < len; i++) {
			// Bytes are signed, so 0xFF adds -1; the bytes {1, 2} give 31 * 1 + 2 = 33.
			h = 31 * h + objBytes[i];
		}
		return h;
	}

	private static class MarshalledObjectOutputStream extends
			MarshalOutputStream {
		private ByteArrayOutputStream locbytes;
		private ObjectOutputStream locos;

		public MarshalledObjectOutputStream(OutputStream out)
				throws IOException {
			super(out);
		}

		protected void writeAnnotation(Object obj) throws IOException {
			// Created lazily, so an object with no annotations leaves locBytes null.
			if (locbytes == null) {
				locbytes = new ByteArrayOutputStream();
				locos = new ObjectOutputStream(locbytes);
			}
			locos.writeObject(obj);
		}

		public void close() throws IOException {
			super.close();
			if (locos != null)
				locos.close();
		}

		public byte[] getLocBytes() {
			if (locbytes == null) {
				return null;
			}
			return locbytes.toByteArray();
		}
	}

	private static class MarshalledObjectInputStream extends MarshalInputStream {
		ObjectInputStream locis;

		public MarshalledObjectInputStream(InputStream in, byte[] lb)
				throws IOException {
			super(in);
			// Without saved annotations, every readAnnotation call returns null.
			if (lb != null)
				locis = new ObjectInputStream(new ByteArrayInputStream(lb));
			else
				locis = null;
		}

		protected Object readAnnotation() throws IOException,
				ClassNotFoundException {
			if (locis == null)
				return null;
			return locis.readObject();
		}

		public void close() throws IOException {
			super.close();
			if (locis != null)
				locis.close();
		}
	}
}
