/*
 * Writes a remote call's return to a connection and exposes it as ObjectOutput over a
 * MarshalOutputStream. The first constructor writes the return header, the result type and a fresh
 * UID; the second wraps an existing stream and has no UID. Every write method closes the
 * connection when an IOException occurs and then rethrows it. writeObject also flushes, and when
 * the marshal stream holds an acknowledge ObjID it records a lease tied to the UID.
 */
package COM.velvivia.rmi.server;

import COM.velvivia.rmi.transport.ConnectionInputStream;
import COM.velvivia.rmi.transport.ConnectionOutputStream;
import COM.velvivia.rmi.transport.TCPConnection;
import COM.velvivia.rmi.util.RMIUtil;

import java.io.IOException;
import java.io.ObjectOutput;
import java.rmi.server.ObjID;
import java.rmi.server.UID;

public class RMIOutputStream implements ObjectOutput {
	ConnectionOutputStream output;
	MarshalOutputStream marshalOutput;
	ConnectionInputStream input;
	UID uid;
	/**
	 * Set only by the second constructor; with the first it stays null, and closeConnection does
	 * nothing.
	 */
	TCPConnection connection;

	/**
	 * Writes the return header (81), the return type
	 * (1 normal, 2 exception) and a new uid.
	 */
	public RMIOutputStream(TCPConnection connection, boolean success) throws IOException  {
		output = connection.getOutputStream();
		// 81 is written ahead of the object stream, matching the header byte that RMIInputStream
		// reads before it builds its own stream.
		output.write(81);
		marshalOutput = new MarshalOutputStream(output);
		input = connection.getInputStream();
		if (success) {
			marshalOutput.writeByte(1);
		} else {
			// Only what available() reports is discarded, meaning bytes already buffered or
			// already arrived.
			input.skip(input.available());	// throw away previous results
			marshalOutput.writeByte(2);
		}
		// Each return gets a new UID; RMIInputStream reads it after the type byte and sends it
		// back in its acknowledge.
		uid = new UID();
		uid.write(marshalOutput);
	}
	public RMIOutputStream(TCPConnection connection, MarshalOutputStream marshalOutput) {
		this.connection = connection;
		output = connection.getOutputStream();
		this.marshalOutput = marshalOutput;
		input = connection.getInputStream();
		uid = null;			
	}
	public void writeObject(Object object) throws IOException {
	    try {
			marshalOutput.writeObject(object);
			// Each object is flushed into the connection stream as soon as it is written.
			marshalOutput.flush();
			// Only streams made by the first constructor have a uid, so only their returns are
			// pushed out and may create a lease.
			if (uid != null) {
				output.pushOut();
				ObjID id = marshalOutput.getAcknowledge();
				// The lease pairs this return's uid with the ObjID and uses RMIUtil.ackTimeout as
				// its timeout.
				if (id != null)
					ObjectTable.createLocalLease(uid, id, RMIUtil.ackTimeout);
			}
		} catch (IOException ior) {
			// The connection is closed first, so the caller gets the original IOException with the
			// connection already shut, when one was given.
			closeConnection();
			throw ior;
		}
	}
	/**
	 * 
	 * @param b boolean
	 */
	public void writeBoolean(boolean b) throws IOException {
	    try {
			marshalOutput.writeBoolean(b);
		} catch (IOException ior) {
			closeConnection();
			throw ior;
		}
	}
	/**
	 * 
	 * @param v int
	 */
	public void writeByte(int v) throws IOException {
        try {
			marshalOutput.writeByte(v);
		} catch (IOException ior) {
			closeConnection();
			throw ior;
		}
	}
	/**
	 * 
	 * @param s java.lang.String
	 */
	public void writeBytes(String s) throws IOException {
        try {
			marshalOutput.writeBytes(s);
		} catch (IOException ior) {
			closeConnection();
			throw ior;
		}
	}
	/**
	 * 
	 * @param v int
	 */
	public void writeChar(int v) throws IOException {
        try {
			marshalOutput.writeChar(v);
		} catch (IOException ior) {
			closeConnection();
			throw ior;
		}
	}
	/**
	 * 
	 * @param s java.lang.String
	 */
	public void writeChars(String s) throws IOException {
        try {
			marshalOutput.writeChars(s);
		} catch (IOException ior) {
			closeConnection();
			throw ior;
		}
	}
	/**
	 * 
	 * @param v double
	 */
	public void writeDouble(double v) throws IOException {
        try {
			marshalOutput.writeDouble(v);
		} catch (IOException ior) {
			closeConnection();
			throw ior;
		}
	}
	/**
	 * 
	 * @param v float
	 */
	public void writeFloat(float v) throws IOException {
        try {
			marshalOutput.writeFloat(v);
		} catch (IOException ior) {
			closeConnection();
			throw ior;
		}
	}
	/**
	 * 
	 * @param v int
	 */
	public void writeInt(int v) throws IOException {
        try {
			marshalOutput.writeInt(v);
		} catch (IOException ior) {
			closeConnection();
			throw ior;
		}
	}
	/**
	 * 
	 * @param v long
	 */
	public void writeLong(long v) throws IOException {
        try {
			marshalOutput.writeLong(v);
		} catch (IOException ior) {
			closeConnection();
			throw ior;
		}
	}
	/**
	 * 
	 * @param v int
	 */
	public void writeShort(int v) throws IOException {
        try {
			marshalOutput.writeShort(v);
		} catch (IOException ior) {
			closeConnection();
			throw ior;
		}
	}
	/**
	 * 
	 * @param str java.lang.String
	 */
	public void writeUTF(String str) throws IOException {
        try {
			marshalOutput.writeUTF(str);
		} catch (IOException ior) {
			closeConnection();
			throw ior;
		}
	}
	/**
	 * 
	 * @param b int
	 */
	public void write(int b) throws IOException {
        try {
			marshalOutput.write(b);
		} catch (IOException ior) {
			closeConnection();
			throw ior;
		}
	}
	/**
	 * 
	 * @param b byte[]
	 */
	public void write(byte[] b) throws IOException {
        try {
			marshalOutput.write(b);
		} catch (IOException ior) {
			closeConnection();
			throw ior;
		}
	}
	/**
	 * 
	 * @param b byte[]
	 * @param off int
	 * @param length int
	 */
	public void write(byte[] b, int off, int length) throws IOException {
        try {
			marshalOutput.write(b, off, length);
		} catch (IOException ior) {
			closeConnection();
			throw ior;
		}
	}
	public void flush() throws IOException {
        try {
			marshalOutput.flush();
		} catch (IOException ior) {
			closeConnection();
			throw ior;
		}
	}
	public void close() throws IOException {
        try {
			// Closing the ObjectOutputStream also closes the stream it wraps; only a failing close
			// touches the connection directly.
			marshalOutput.close();
		} catch (IOException ior) {
			closeConnection();
			throw ior;
		}
	}
	private void closeConnection() throws IOException  { 
		// Null for streams made by the first constructor, where IOExceptions pass through without
		// closing anything.
		if (connection != null)
			connection.close();
	}

}
