/*
 * Variant of UnicastRef that makes calls the same way and writes its LiveRef with the inherited
 * writeExternal. It differs only in reporting the ref-class name UnicastRef2 and in reading the
 * LiveRef back with the flag set to true. Both constructors assign the inherited ref field
 * directly instead of chaining to the superclass constructor.
 */
package COM.velvivia.rmi.server;

import COM.velvivia.rmi.transport.LiveRef;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/*****************************************************************************
** The UnicastRef2 is a reference to a remote object. 
** It uses point-to-point TCP connections for cross method invocation on
**	the remote object.
*****************************************************************************/

public 
class UnicastRef2 extends UnicastRef
{
	private static final long serialVersionUID = 4509054012793860214L;

	/** Default constructor (no-args). Needed for Externalizable */
	public UnicastRef2() {}

	/** 
	 * Construct the ref given a LiveRef argument.
	 * @param ref   a LiveRef
	 */
	public 
	UnicastRef2(LiveRef ref)
    	{
		// ref must be set before any call, because invoke and newCall read its endpoint straight
		// away.
		this.ref = ref;
    	}

	/**
	 * Returns the class name of the ref type to be serialized onto
	 * the stream 'out'.
	 * @param out the output stream to which the reference will be serialized
	 * @return the class name (without package qualification) of the reference
	 *   type
	 */
	public String getRefClass(ObjectOutput out) 
	{
		return "UnicastRef2";
	}

	public 
	void readExternal(ObjectInput in) throws IOException, ClassNotFoundException 
    	{
		ref = LiveRef.read(in, true);
    	}
}
