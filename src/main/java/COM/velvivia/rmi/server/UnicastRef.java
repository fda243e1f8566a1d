/*
 * Client-side reference to a remote object reached over TCP. Each call takes a connection for the
 * LiveRef's endpoint, writes a message byte and a header of object id, operation number and hash,
 * marshals the arguments, and then reads the result. Two call styles share this header: newCall
 * hands the open connection to a RemoteCallImpl, which stubs drive through invoke and done, while
 * the reflective invoke does the whole round trip itself. Every failure path sets the connection
 * back to not in use before the exception leaves. The reference is serialized as its LiveRef
 * alone.
 */
package COM.velvivia.rmi.server;

import COM.velvivia.rmi.transport.ConnectionOutputStream;
import COM.velvivia.rmi.transport.LiveRef;
import COM.velvivia.rmi.transport.TCPConnection;
import COM.velvivia.rmi.transport.TCPEndpoint;
import COM.velvivia.rmi.transport.TCPTransport;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.rmi.MarshalException;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.RemoteObject;
import java.rmi.server.RemoteRef;

/*****************************************************************************
** The UnicastRef is a reference to a remote object. 
** It uses point-to-point TCP connections for operation 
**  invocation to the remote object.
*****************************************************************************/

public 
class UnicastRef implements RemoteRef
{
	private static final long serialVersionUID = 7839921360351320412L;
	
	/** Identifies the "target" reference for serialization */
	public LiveRef ref;
	
	/** Default constructor (no-args). Needed for Externalizable */
	public 
	UnicastRef() 
	{
	}

	/** 
	 * Construct the ref given a LiveRef argument.
	 * @param ref   a LiveRef
	 */
	public 
	UnicastRef(LiveRef ref) 
	{
		this.ref = ref;
	}

	/**
	 * Called by a generated stub's method upon completion 
	 * of a remote method call.
	 *
	 * Called by the client stub either after the return value has been read 
	 * from the stream or an exception has been thrown. This method 
	 * performs client side bookkeeping such as freeing up any local data 
	 * structures and active threads associated with the call.
	 *
	 * @param call an object passed to corresponding invoke method. 
	 */
	public 
	void done(RemoteCall call) throws RemoteException 
	{
		// The call's done closes its streams and frees the connection; any IOException from it is
		// wrapped so that stubs see only RemoteException.
		try { call.done(); } catch (IOException e) 
		{
			throw new RemoteException("RemoteCall.done()", e);
		}
	}

	/**
	 * Returns the class name of the ref type to be serialized onto
	 * the stream 'out'
	 * @param out the output stream to which the reference will be serialized
	 * @return the class name (without package qualification) of the reference
	 *   type
	 */
	public 
	String getRefClass(ObjectOutput out) 
	{
		return "UnicastRef";
	}

	public
	void invoke(RemoteCall  call)
		throws Exception
	{
		// Sends the buffered arguments and opens the reply stream; for a RemoteCallImpl, the
		// connection is freed if this fails.
		call.executeCall();
	}

	/**
	 * Invokes a method on the remote object: writes the call header,
	 * marshals the arguments and unmarshals the return value.
	 *
	 * @exception	Exception IOException, ClassNotFoundException or a Throwable thrown by the RPC.
	 *		MarshalException if the arguments cannot be marshalled
	 *		or the return value cannot be unmarshalled.
	 */
	public
	Object invoke(Remote obj, Method method, Object[] params, long opnum)
		throws Exception
	{
		TCPConnection conn = TCPTransport.getConnection((TCPEndpoint)ref.getEndpoint());
		MarshalOutputStream marshalOut;
		try 
		{
			ConnectionOutputStream out = conn.getOutputStream();
			out.write(80);		// call message

			marshalOut = new MarshalOutputStream(out);
			ref.getObjID().write(marshalOut);
			// Writes -1 in the slot where newCall writes an operation index, then writes opnum as
			// the long.
			marshalOut.writeInt(-1);
			marshalOut.writeLong(opnum);
			marshalOut.flush();
			out.pushOut();
		} 
		catch (Exception e) 
		{
			conn.setInUse(false);
			throw e;
		}

		try 
		{
			// Each argument is written according to its declared parameter type, so an int
			// parameter boxed as Integer 7 goes out as a four-byte int rather than as an object.
			if (params != null && params.length > 0)
			{
				marshalOut.flush();
				Class types[] = method.getParameterTypes();
				for (int i = 0; i < params.length; i++) 
				{
					Object param = params[i];
					marshalValue(types[i], param, marshalOut);
				}
			}
			// Closing the marshal stream ends the arguments; an IOException while writing or
			// closing is reported as MarshalException after the connection is freed.
			marshalOut.close();
		} 
		catch (IOException e) 
		{
			conn.setInUse(false);
			throw new MarshalException("error marshalling arguments");
		}
		
		RMIInputStream in;
		try 
		{
			in=new RMIInputStream(conn);
			// safe_mode is switched on for the reply stream, in the same way
			// RemoteCallImpl.executeCall does it.
			in.getInputStream().safe_mode = true;	// turn on safe mode
		} 
		catch (Exception e) 
		{
			conn.setInUse(false);
			throw e;
		}

		try 
		{
			return unmarshalValue(method.getReturnType(), in);
		} 
		catch (RuntimeException e) 
		{
			throw e;
		}
		catch (RemoteException e) 
		{
			// RemoteException extends IOException, so it has to be caught before the IOException
			// clause; otherwise it would be replaced by a MarshalException instead of reaching the
			// caller unchanged.
			throw e;
		} 
		catch (IOException e) 
		{
			throw new MarshalException("error unmarshalling return");
		} 
		finally 
		{
			// Runs on success and on every failure, so the reply stream is closed and the
			// connection freed on all paths.
			in.close();
			conn.setInUse(false);
		}
	}

	/** 
	 * Create a new RemoteCall object to service
	 * a remote method call.
	 */
	public
	RemoteCall newCall(RemoteObject obj, Operation op[], int opnum, long hash)
		throws RemoteException
	{
		/** 
		 * Get a connection for this outgoing call
		 */
		TCPConnection conn = null;
		try
		{
			// conn stays null if getConnection fails, which is why the catch clauses check it
			// before releasing.
			conn = TCPTransport.getConnection((TCPEndpoint)ref.getEndpoint());
			ConnectionOutputStream out = conn.getOutputStream();
			out.write(80);		// call message
			
			/* Write out call header */
			MarshalOutputStream marshalOut = new MarshalOutputStream(out);
			ref.getObjID().write(marshalOut);
			marshalOut.writeInt(opnum);
			marshalOut.writeLong(hash);
			marshalOut.flush();			// my MarshalOutputStream must flush!
			out.pushOut();							// push it out to the transport...
			// The header has already been sent, and the returned RemoteCallImpl owns the
			// connection until its done is called.
			return new RemoteCallImpl(conn, marshalOut);
		}
		catch (RemoteException e)
		{
			if (conn != null)
				conn.setInUse(false);
			throw e;
		}
		catch (Exception e)
		{
			if (conn != null)
				conn.setInUse(false);
			// Failures that are not RemoteException are wrapped, so this method throws only
			// RemoteException.
			throw new RemoteException("can't create new call", e);
		}
	}

	/**
	 * RemoteRef.equals must be valid for generated stub comparison 
	 * (not required for ping, UID, etc.)
	 */
	public 
	boolean remoteEquals(RemoteRef ref) 
	{
		// Two refs are equal when they are the same object, or when both are UnicastRef instances
		// wrapping equal LiveRefs; a null argument gives false.
		if (ref == this)
		{
			return true;
		}
		else if (ref != null && (ref instanceof UnicastRef)) 
			return ((UnicastRef)ref).ref.equals(this.ref);
		else 
			return false;
	}

	/** 
	 * The hash code of the underlying live reference.
	 */
	public 
	int remoteHashCode()
	{
		// Derived from the LiveRef alone, which keeps it consistent with remoteEquals.
		return ref.hashCode();
	}

	public
	String remoteToString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("RemoteStub [");
		buffer.append(ref.toString());
		buffer.append("]");
		return buffer.toString();
	}

	/**
	 * Writes the underlying live reference to the stream.
	 *
	 */
	public 
	void writeExternal(ObjectOutput out) throws IOException 
	{
		ref.write(out);
	}

	public 
	void readExternal(ObjectInput in) throws IOException, ClassNotFoundException 
	{
		// Reads back what writeExternal wrote; the false flag is the only difference from
		// UnicastRef2.
		ref = LiveRef.read(in, false);
	}
	
	/* 
	 *		To marshal a value v of a declared RMI basic type, t, check if t is a primitive type. If so, serialize the appropriate wrapper type; otherwise, check if v is Serializable and if so, serialize it. If it is not Serializable, obtain the stub object for v (see Obtaining a Stub Object) and serialize that stub object.
	 */
	protected static void marshalValue(Class type, Object value, ObjectOutput out) throws IOException 
	{
		// The write is chosen by the value's runtime wrapper class: a long parameter holding Long
		// 3 is written with writeLong as eight bytes.
		if (type.isPrimitive()) 
		{
			if (value instanceof Integer) 
				out.writeInt(((Integer)value).intValue());
			else if (value instanceof Boolean) 
				out.writeBoolean(((Boolean)value).booleanValue());
			else if (value instanceof Byte) 
				out.writeByte(((Byte)value).byteValue()); 
			else if (value instanceof Character) 
				out.writeChar(((Character)value).charValue()); 
			else if (value instanceof Short) 
				out.writeShort(((Short)value).shortValue()); 
			else if (value instanceof Long) 
				out.writeLong(((Long)value).longValue()); 
			else if (value instanceof Float) 
				out.writeFloat(((Float)value).floatValue()); 
			else
				out.writeDouble(((Double)value).doubleValue());
		} 
	    else 
		{
			// A non-serializable Remote is replaced by its stub so the receiver gets a reference;
			// if the object is not exported, toStub throws NoSuchObjectException and the object is
			// written as it is.
			if (!(value instanceof Serializable) && value instanceof Remote) 
			{		    // value might be remote object
			    try 
				{
					value = RemoteObject.toStub((Remote) value);
				}
				catch (NoSuchObjectException e) 
				{
					// not exported: write the object itself
				}
			}
			out.writeObject(value);
	    }
	}

	protected static Object unmarshalValue(Class type, ObjectInput in) throws IOException, ClassNotFoundException 
	{
		if (type.isPrimitive()) 
		{
			// A void return reads nothing from the stream and yields null.
			if (type == Void.TYPE) 
			{
				return null;
			} 
			else if (type == Integer.TYPE) 
			{
				return new Integer(in.readInt());
			} 
			else if (type == Boolean.TYPE) 
			{
				return new Boolean(in.readBoolean());
			} 
			else if (type == Byte.TYPE) 
			{
				return new Byte(in.readByte());
			} 
			else if (type == Character.TYPE) 
			{
				return new Character(in.readChar());
			} 
			else if (type == Short.TYPE) 
			{
				return new Short(in.readShort());
			} 
			else if (type == Long.TYPE) 
			{
				return new Long(in.readLong());
			} 
			else if (type == Float.TYPE) 
			{
				return new Float(in.readFloat());
			} 
			else
			{
				return new Double(in.readDouble());
			}
		} 
		// Every non-primitive return type, arrays included, is read as a whole object.
		return in.readObject();
	}
}
