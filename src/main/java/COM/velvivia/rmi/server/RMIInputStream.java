/*
 * Reads a remote call's return from a connection and exposes it as ObjectInput by delegating to a
 * MarshalInputStream. The first constructor parses the return header, result type and UID, and
 * throws at once when the result is an exception; the other constructors wrap a stream that is
 * already open. A stream can set the thread's context class loader to the nearest non-system
 * loader on the stack. close then restores it, sends queued DGC dirty calls and, when asked, runs
 * the acknowledge exchange before closing the stream.
 */
package COM.velvivia.rmi.server;

import COM.velvivia.rmi.transport.ConnectionInputStream;
import COM.velvivia.rmi.transport.ConnectionOutputStream;
import COM.velvivia.rmi.transport.TCPConnection;
import COM.velvivia.rmi.util.RMIUtil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.rmi.RemoteException;
import java.rmi.UnmarshalException;
import java.rmi.server.UID;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class RMIInputStream implements ObjectInput {
	ConnectionInputStream input;
	ConnectionOutputStream output;
	MarshalInputStream marshalInput;
	UID uid;

    /**
     * pre_loader is the context loader found before this stream changed it, and loader is the one
     * found on the stack, or null if none; close compares the two to decide whether to restore.
     */
    ClassLoader pre_loader = null;
    ClassLoader loader = null;
	/**
	 * One shared action whose run returns the class stack of the calling thread.
	 */
	private static PrivilegedAction gcc = new ClassContextAction();

	/**
	 * Reads the return header; a returned exception is thrown.
	 */
	public RMIInputStream(TCPConnection connection) throws Exception {
		byte success;
		// The header byte comes straight from the connection, while the type byte and the UID are
		// read through the marshal stream; any IOException here becomes UnmarshalException.
		try {
			input = connection.getInputStream();
			/* 81: return data header */
			if (input.read()!=81)
				throw new IOException("Unexpected return header");
			marshalInput = new MarshalInputStream(input);
			// Only the value 2 is tested below; every other value is treated as a normal return.
			success = marshalInput.readByte();

			// uid is kept for dgcAcknowledge when the stream closes.
			uid = UID.read(marshalInput);
		} catch (IOException ioe) {
			throw new UnmarshalException("Error unmarshaling return header", ioe);
		}

        /*
         * Set context class loader to class loader on stack:
         */
        setContextClassLoader();

		/* 2: the return value is an exception */
		if (success==2) {
			try {
				// Safe mode lets exception classes that exist locally resolve from the local class
				// path before any annotation is tried.
				marshalInput.safe_mode = true;
				Object object = marshalInput.readObject();
				if (object instanceof Exception) {
					Exception exception = (Exception)object;
					// fillInStackTrace replaces the deserialized trace with the current thread's,
					// so the thrown exception points at this read.
					exception.fillInStackTrace();
					throw exception;
				} else {
					// A value that is not an Exception under the exception type is reported as an
					// unmarshal error.
					throw new UnmarshalException("Return type not Exception");
				}
			} catch (ClassNotFoundException cnfe ) {
				// The exception's class could not be loaded, so it is reported as RemoteException
				// with the cause attached.
				throw new RemoteException("Unmarshalling server side exception", cnfe);
			}
		}
		// Reached only on a normal return; dgcAcknowledge needs this stream later.
		output = connection.getOutputStream();
	}
	/**
	 * Wraps a stream whose header was already handled; uid is null, so close never acknowledges,
	 * and the context loader is left unchanged.
	 */
	public RMIInputStream(TCPConnection connection, MarshalInputStream marshalInput) {
		input = connection.getInputStream();
		this.marshalInput = marshalInput;
		output = connection.getOutputStream();
		uid = null;
	}
	/**
	 * Has no connection, so input and output stay null; dgcAcknowledge does nothing here only
	 * because uid is null.
	 */
	public RMIInputStream(MarshalInputStream marshalInput) {
		this.marshalInput = marshalInput;
		uid = null;

        /*
         * Set context class loader to class loader on stack:
         */
        setContextClassLoader();
	}
	/**
	 * @return java.lang.Object
	 */
	public Object readObject()
		throws ClassNotFoundException, IOException {
		return marshalInput.readObject();
	}

    /**
	 * @return int
	 */
	public int read() throws IOException {
		// Each read method delegates to marshalInput, so it fails with a NullPointerException once
		// close has set that field to null.
		return marshalInput.read();
	}
	/**
	 * @return int
	 */
	public int read(byte[] buffer) throws IOException {
		return marshalInput.read(buffer);
	}
	/**
	 * @return int
	 */
	public int read(byte[] buffer, int offset, int length) throws IOException {
		return marshalInput.read(buffer, offset, length);
	}
	/**
	 * @return long
	 */
	public long skip(long n) throws IOException {
		return marshalInput.skip(n);
	}
	/**
	 * @return int
	 */
	public int available() throws IOException {
		return marshalInput.available();
	}
	public void close() throws IOException {
		// marshalInput is set to null afterwards, so a second close skips the dequeue, the
		// acknowledge and the stream close.
		if (marshalInput != null) {
			// Queued ids get their dirty call before the stream closes.
			marshalInput.dequeue();
			if (marshalInput.getAcknowledge())
				dgcAcknowledge();
			marshalInput.close();
			marshalInput = null;
		}

        /*
         * Put context class loader back if necessary:
         */
        if (loader != null && pre_loader != loader) {
            // Restores only when this stream actually switched loaders; if the loader found on the
            // stack equalled the prior context loader, nothing was set and nothing is undone.
            AccessController.doPrivileged(RMIUtil.setCCLAction(Thread.currentThread(), pre_loader));
        }
	}
	/**
	 * 
	 * @param b byte[]
	 */
	public void readFully(byte[] b) throws IOException { 
		marshalInput.readFully(b);
	}
	/**
	 * 
	 * @param b byte[]
	 * @param off int
	 * @param len int
	 */
	public void readFully(byte[] b, int off, int len) throws IOException { 
		marshalInput.readFully(b, off, len);
	}
	/**
	 * 
	 * @param n int
	 */
	public int skipBytes(int n) throws IOException { 
		return marshalInput.skipBytes(n);
	}
	/**
	 * @return boolean
	 */
	public boolean readBoolean() throws IOException { 
		return marshalInput.readBoolean();
	}
	/**
	 * @return byte
	 */
	public byte readByte() throws IOException { 
		return marshalInput.readByte();
	}
	/**
	 * @return int
	 */
	public int readUnsignedByte() throws IOException { 
		return marshalInput.readUnsignedByte();
	}
	/**
	 * @return short
	 */
	public short readShort() throws IOException { 
		return marshalInput.readShort();
	}
	/**
	 * @return int
	 */
	public int readUnsignedShort() throws IOException { 
		return marshalInput.readUnsignedShort();
	}
	/**
	 * @return char
	 */
	public char readChar() throws IOException { 
		return marshalInput.readChar();
	}
	/**
	 * @return int
	 */
	public int readInt() throws IOException { 
		return marshalInput.readInt();
	}
	/**
	 * @return long
	 */
	public long readLong() throws IOException { 
		return marshalInput.readLong();
	}
	/**
	 * @return float
	 */
	public float readFloat() throws IOException { 
		return marshalInput.readFloat();
	}
	/**
	 * @return double
	 */
	public double readDouble() throws IOException { 
		return marshalInput.readDouble();
	}
	/**
	 * @return java.lang.String
	 */
	public String readLine() throws IOException { 
		return marshalInput.readLine();
	}
	/**
	 * @return java.lang.String
	 */
	public String readUTF() throws IOException { 
		return marshalInput.readUTF();
	}

	MarshalInputStream getInputStream() {
		return marshalInput;
	}

    /**
     * Get most 'relevant' classloader on stack.
     * Returns the first non-null loader which is not the system loader.
     */
    static ClassLoader getClassLoaderOnStack() {
        Class       cs[];
        ClassLoader sys;
    
		// Frames are scanned from the innermost outward, so the first loader that qualifies
		// belongs to the closest caller.
		cs = (Class [])AccessController.doPrivileged(gcc);

        /*
         * System Class Loader (a.k.a App Class Loader).
         */
        sys = (ClassLoader)AccessController.doPrivileged(RMIUtil.getSysLoaderAction());
    
        /*
         * Look for a first loader besides system loader:
         */
        for (int i = 0; i < cs.length; i++) {
			// Classes from the bootstrap loader report null and are skipped along with the
			// system-loaded ones.
			ClassLoader curr = cs[i].getClassLoader();
            if (curr != null && curr != sys) {
                return (curr);
            }
        }
        // Null means every class on the stack came from the bootstrap or the system loader.
        return (null);
    }

    /**
     * Set context class loader if necessay.
     */
    private void setContextClassLoader() {
        // loader is assigned even when null, which tells close that nothing was changed.
        if ((loader = getClassLoaderOnStack()) != null) {
            pre_loader = Thread.currentThread().getContextClassLoader();
            if (loader != pre_loader) {
                AccessController.doPrivileged(RMIUtil.setCCLAction(Thread.currentThread(), loader));
            }
        }
    }

    /**
     * Sends the DGC acknowledge (82), waits for 83 and then
     * sends 84 followed by the uid.
     */
    private void dgcAcknowledge() throws IOException {
        // Without a uid from a return header there is nothing to acknowledge.
        if (uid != null) {
            output.write(82);
            output.pushOut();
            // The peer must answer the 82 with 83 before the uid is sent; any other byte ends the
            // exchange with an IOException.
            if (input.read() != 83)
                throw new IOException("Unknown acknowledge");
            output.write(84);
            // The uid goes through a DataOutputStream directly on the connection output, outside
            // any object stream.
            uid.write(new DataOutputStream(output));
            output.pushOut();
        }
    }
}
