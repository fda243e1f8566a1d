/*
 * Binds an exported object's table reference to the dispatcher, stub and listener that serve it,
 * and passes incoming calls to that dispatcher. A counter guarded by the Target's own monitor
 * records the calls in flight, so inProgress can report them. exportObject must run before
 * dispatch, because it is what sets the dispatcher.
 */
package COM.velvivia.rmi.server;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.server.ObjID;
import java.rmi.server.RemoteCall;
import java.rmi.server.Unreferenced;

/**
 * An internal implementation juggling object.  Tied to a remote object implementation.
 * A Target is created when an underlying remote object is desired to be accessable. 
 */
public
class Target
{

/** The underlying local object referenced. */
ObjectTable.ObjectRef _reference;

/** The remote stub the Remote instance wants to use. Could be a stub or the Remote instance itself. */
private Remote _stub;

private Dispatcher _dispatcher;

private Listener _listener;

/**
 * Number of dispatches currently running; it is changed only while holding this object's lock.
 */
private int _inprogress;

public
interface Listener
{
	void stopListening();
}

public
interface Dispatcher
{
	void dispatch(RemoteCall rc, Remote obj)
		throws IOException;
}

public
Target(ObjectTable.ObjectRef reference)
{
	_reference = reference;
}

public
void exportObject(Dispatcher disp, Remote stub, Listener server)
{
	_dispatcher = disp;
	_stub = stub;
	_listener = server;
	
	// If setTarget returns false, the reference rejected this target, so the listener is stopped
	// before failing.
	if (!_reference.setTarget(this))
	{
		server.stopListening();
		
		throw new InternalError("Unexpected removal of reference");
	}
}

public
void unreferenced(Unreferenced server)
{
	server.unreferenced();
}

boolean inProgress()
{
	return _inprogress!=0 ? true : false;
}

public
void dispatch(RemoteCall rc)
	throws IOException
{
	Remote impl;
	synchronized (this)
	{
		// If the remote object is gone, impl stays null and the counter is left alone; the
		// dispatcher is still called with null, and the reference is removed afterwards.
		if ((impl = _reference.getRemote()) != null)
		{
			_inprogress++;				// put a lid on certain things happening while we're working
		}
	}

	/*
		Do not lock around the actual dispatch.
	*/
	try
	{
		// This runs outside the lock, so other threads can dispatch on the same target at the same
		// time.
		_dispatcher.dispatch(rc, impl);
	}
	finally 
	{
		if (impl != null)
		{
			synchronized (this)
			{
				_inprogress--;
			}
		}
		else
			_reference.remove();
	}
}

public
void close()
{
	Listener li = _listener;
	if (li != null)
		li.stopListening();
}

public
void remove()
{
	_reference.remove();
}

public
ObjID getObjID()
{
	return _reference.getObjID();
}

public
Remote getStub()
{
	return _stub;
}

public
Listener getListener()
{
	return _listener;
}

public
Remote getRemote()
{
	return _reference.getRemote();
}

}
