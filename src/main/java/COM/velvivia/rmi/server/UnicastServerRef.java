/*
 * Exports remote objects on the server side and dispatches incoming calls to them. An export finds
 * a stub, either a generated "_Stub" class or a dynamic proxy, and an optional "_Skel" skeleton.
 * It records each method of the stub interface with a 64-bit hash, then registers the object
 * through LiveRef with this ref as its dispatcher. dispatch reads an operation number and hash
 * from the call. It then either invokes the matching reflected method itself (negative operation)
 * or hands the call to the skeleton, and writes back the result or the thrown exception. Loading
 * the class also exports the DGC implementation under its reserved object ID.
 */
package COM.velvivia.rmi.server;

import COM.velvivia.rmi.dgc.DGCImpl;
import COM.velvivia.rmi.registry.RegistryImpl;
import COM.velvivia.rmi.transport.Endpoint;
import COM.velvivia.rmi.transport.LiveRef;
import COM.velvivia.rmi.transport.TCPConnectionHandler;
import COM.velvivia.rmi.transport.TCPEndpoint;
import COM.velvivia.rmi.util.RMIUtil;
import COM.velvivia.security.SHAOutputStream;
import COM.velvivia.util.VelviViaSystem;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintStream;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.MarshalException;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.ServerError;
import java.rmi.ServerException;
import java.rmi.StubNotFoundException;
import java.rmi.UnmarshalException;
import java.rmi.server.LogStream;
import java.rmi.server.ObjID;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.RemoteObjectInvocationHandler;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteServer;
import java.rmi.server.RemoteStub;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.ServerRef;
import java.rmi.server.Skeleton;
import java.rmi.server.SkeletonNotFoundException;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class UnicastServerRef extends UnicastRef implements ServerRef, Target.Dispatcher {
    
    /**
     * Parallel to method_hash: index i in both arrays describes the same method. Both arrays are
     * replaced on every stub lookup, so the last export through this ref decides which hashes
     * dispatch accepts.
     */
    private Method remote_methods[];
    private long method_hash[];

    private static boolean logCalls = false;
    /**
     * When true, a class outside the COM.velvivia package gets no skeleton. Its generated stub is
     * also skipped whenever the caller allows a dynamic proxy.
     */
    private static boolean ignoreStubs = "true".equalsIgnoreCase( VelviViaSystem.getProperty( "java.rmi.server.ignoreStubClasses"));

    static {
	// Call logging turns on only for the exact lowercase value "true", while ignoreStubClasses
	// ignores case.
	String debug = System.getProperty("java.rmi.server.logCalls");
	if((debug != null) && debug.equals( "true"))
	    logCalls = true;

        // export DGCImpl
        try {

            // Any failure here, including a missing stub for DGCImpl, aborts class initialisation
            // with an InternalError, so no server ref can exist unless the DGC export succeeds.
            UnicastServerRef ref =
		new UnicastServerRef(new LiveRef( RMIUtil.getDGCObjID(), null, true));

            DGCImpl impl = new DGCImpl();
            // do_stubs is false, so a missing generated stub for the DGC never falls back to a
            // dynamic proxy.
            Remote stub = ref._getStub(impl, false);
            ref._skeleton = getSkeleton( impl);
            ObjectTable.putSpecial( RMIUtil.getDGCObjID(), impl).exportObject( ref, stub, null);

        } catch (Throwable t) {
            throw new InternalError("Could not export instance of DGCImpl");
        }
   }

    public UnicastServerRef () {}

    private UnicastServerRef(LiveRef ref) {
	super(ref);
    }

    /**
     * Passing do_stubs as true lets the export fall back to a dynamic proxy when no generated stub
     * class can be used.
     */
    public Remote exportObject (Remote object, int port, boolean do_stubs) 
	throws RemoteException 
    {
	return exportObject( TCPEndpoint.getLocalEndpoint( port), object, do_stubs);
    }
        
    public Remote exportObject (ObjID id,
                                Remote remote,
                                int port) throws RemoteException {
        return exportObject( id, TCPEndpoint.getLocalEndpoint( port), remote);
    }

    /**
     * Stubs are looked up with do_stubs false, so only a generated "_Stub" class can satisfy this
     * call, and the result must be a RemoteStub subclass or the cast fails.
     */
    public RemoteStub exportObject (Remote object, Object data) 
	throws RemoteException 
    {
	RemoteStub stub = (RemoteStub) _getStub(object, false);
	_skeleton = getSkeleton( object);

	ref = ref.exportObject( object, this, stub);
	return stub;
    }

    public String getClientHost() throws ServerNotActiveException {
	return TCPConnectionHandler.getClientHost();
    }

    /**
     * The wire order is an int operation number followed by a long method hash. Both are read
     * before anything else, so callers must write them in that order.
     */
    public void dispatch (RemoteCall call, Remote remote) throws IOException {
        
        ObjectInput msg = call.getInputStream();
	int op = msg.readInt();
	long hash = msg.readLong();

	ClassLoader original_classloader = null;

	// The loader captured here is restored in the finally block, whatever the call's outcome.
	original_classloader = (ClassLoader) AccessController.doPrivileged( RMIUtil.getSysLoaderAction());
	try {

	    if( remote != null) {
		ClassLoader new_loader = remote.getClass().getClassLoader();
		// Objects loaded by the bootstrap loader (null) or the system loader get the shared RMI
		// context loader as the thread's context loader, so argument classes resolve through it.
		if( new_loader == null || new_loader == (ClassLoader) AccessController.doPrivileged( RMIUtil.getSysLoaderAction()))
		    new_loader = RMIUtil.rmiContextClassLoader;
		
		AccessController.doPrivileged( RMIUtil.setCCLAction( Thread.currentThread(),
								     new_loader));
	    } else
		throw new NoSuchObjectException("Remote object garbage-collected");
	    
	    PrintStream logger     = RemoteServer.getLog();
	    if((logger == null) && logCalls)
		logger = LogStream.getDefaultStream();

            // A negative op means dispatch by method hash: the hash is matched linearly against
            // method_hash and the first equal entry picks the method. An unknown hash is sent back
            // as a RemoteException wrapped in ServerException.
            if (op < 0) {
                Method m = null;
                for (int i = 0; i < method_hash.length; ++i) {
                    if (method_hash[i] == hash) {
                        m = remote_methods[i];
                        break;
                    }
                }
                if (m == null)
		    throw new RemoteException("Invalid method hash");
                
                Class params[] = m.getParameterTypes();
                Class returntype = m.getReturnType();

		// registry bind and rebind are read without safe mode
		if( remote.getClass() != RegistryImpl.class
		    || (!m.getName().equals( "bind") && !m.getName().equals( "rebind")))
		    ((RMIInputStream)msg).getInputStream().safe_mode = true;

		// Arguments are read in declared parameter order. The input stream is released in finally,
		// so it is freed even when unmarshalling fails, and always before the method runs.
		Object[] args = new Object[params.length];
		try {
		    for (int i = 0; i < params.length; ++i) {
			args[i] = unmarshalValue(params[i], msg);
		    }
		} catch (IOException e) {
		    throw new UnmarshalException(
			 "error unmarshalling arguments", e);
		} finally {
		    call.releaseInputStream();
		}

		if( logger != null)
		{		
                    String client_host=null;
                    try {
                        client_host = getClientHost();
                    } catch( ServerNotActiveException ex) {}

		    StringBuffer buf = new StringBuffer( "-").append( client_host).append( ":");	    
		    buf.append( "[").append( client_host).append( ": ");
		    buf.append( remote.getClass().getName()).append( ref.getObjID());
		    buf.append( ": ").append( returntype.getName());
		    
		    // Trims the method's toString to its simple name and parameters: for "public int
		    // a.B.foo(int)", the last '.' before '(' is found and the rest, "foo(int)", is kept.
		    String str_m = m.toString();
		    int index = str_m.indexOf( '(');
		    index = str_m.lastIndexOf('.', index) + 1;
		    str_m = str_m.substring( index);
		    buf.append(" ").append(str_m).append("]\n");
		    logger.write( buf.toString().getBytes());
                } // if( logger != null)

		Object result = null;
		try {

		    result = m.invoke(remote, args);

		} catch (InvocationTargetException e) {
		    // Unwrapping lets an exception from the remote method reach the outer catch blocks
		    // itself, so a RemoteException it throws is sent back wrapped in ServerException and
		    // any other exception is sent as is.
		    throw e.getTargetException();
		}

                try {
                    // getResultStream(true) marks a normal return; a void method sends only that
                    // marker and no value.
                    ObjectOutput out = call.getResultStream(true);
                    if (returntype != void.class) {
			marshalValue(returntype, result, out);
                    }
                    out.close();
                } catch( IOException ex) {
		    throw new MarshalException("error marshalling return value", ex);
		} // catch( IOException...)
	    } else { // if(op<0)...
		
		// A non-negative op is an index into the skeleton's operations, so objects exported
		// without a "_Skel" class can only be called by hash.
		Skeleton skel = _skeleton;
		if( skel == null)
		    throw new SkeletonNotFoundException( "skeleton not found");

		if( logger != null) {
		    Operation[] operations = skel.getOperations();
		    // An out-of-range operation number skips the log line but is still passed to the
		    // skeleton.
		    if( operations.length > op)
		    {
			String client_host=null;
			try {
			    client_host = getClientHost();
			} catch( ServerNotActiveException ex) {}

			StringBuffer buf = new StringBuffer( "-").append( client_host).append( ":");	    
			buf.append( "[").append( client_host).append( ": ");
			buf.append( remote.getClass().getName()).append( ref.getObjID());
			buf.append( ": ").append( operations[op]).append( "]\n");
			logger.write( buf.toString().getBytes());
		    } // if( operations.length > op)
		} // if( logger != null)
		// registry operations 0 and 3 are read without safe mode
		if( remote.getClass() != RegistryImpl.class
		    || (op!=0 && op!=3))
		    ((RMIInputStream)msg).getInputStream().safe_mode = true;
		
                skel.dispatch(remote, call, op, hash);
	    } // if(op<0)
        } catch( RemoteException re) {
	    // Failure paths open the result stream with false to mark an exceptional return and send
	    // the exception object as the value.
	    ObjectOutput out = call.getResultStream(false);
	    out.writeObject( new ServerException("RemoteException occurred in server thread", re));
	} catch (java.lang.Error e) {
	    ObjectOutput out = call.getResultStream(false);
	    out.writeObject( new ServerError("Error occurred in server thread", e));
        } catch (java.lang.Throwable e) {
	    ObjectOutput out = call.getResultStream(false);
	    out.writeObject( e);
        } finally {
	    AccessController.doPrivileged( RMIUtil.setCCLAction( Thread.currentThread(),
								 original_classloader));
	}

	// Every path, normal or failed, ends by fetching the result stream again and closing it.
	ObjectOutput out = call.getResultStream(false); 
	out.close();
    }
                
    /**
     * The hash is the first 8 bytes of the SHA digest of writeUTF(descriptor), e.g. of "foo(I)V".
     * Digest byte k, taking the most significant byte of array[0] first, becomes bits 8k to 8k+7,
     * so the first digest byte ends up as the low byte of the result.
     */
    public static long getMethodHash(Method method)
    {
        try {
	    SHAOutputStream sha_out = new SHAOutputStream();
	    DataOutputStream out = new DataOutputStream(sha_out);
	    out.writeUTF(getMethodDescriptor( method));

	    out.flush();
	    int[] array = sha_out.getHash();
	    return (
                (long) ((array[0] >>> 24) & 0xFF) |
                (long) ((array[0] >>> 16) & 0xFF) << 8 |
                (long) ((array[0] >>> 8) & 0xFF) << 16 |
                (long) (array[0] & 0xFF) << 24 |
                (long) ((array[1] >>> 24) & 0xFF) << 32 |
                (long) ((array[1] >>> 16) & 0xFF) << 40 |
                (long) ((array[1] >>> 8) & 0xFF) << 48 |
                (long) (array[1] & 0xFF) << 56);
        } catch (IOException e) {
	    throw new RuntimeException("can't generate method hash");
	}
    } // public static long getMethodHash(Method method)
    
    /**
     * Recursively gathers methods from superclasses first, then from each implemented interface.
     * An interface that directly extends Remote contributes its public methods via getMethods.
     * Superclass results come before interface results in the returned array, and null is returned
     * when no level contributes anything.
     */
    public static Method[] getRemoteMethods(Class object) {

        Class super_class = object.getSuperclass();
	Method super_objects[] = (Method[])null;

	if(super_class != null && super_class != Object.class)
	    super_objects = getRemoteMethods(super_class);

	Class[] interfaces = object.getInterfaces();
	Method[] methods = (Method[])null;
	Object all_methods[] = (Object[])null;
	int count = 0;
	if(interfaces.length > 0) {
	    all_methods = new Object[interfaces.length];
	   for(int i=0; i<interfaces.length; i++) {
	     	if(interfaces[i] == Remote.class) {
		    if(object.isInterface())
			methods = object.getMethods();
     	   	} else {
		    methods = getRemoteMethods(interfaces[i]);
		} // if(interfaces[i] == Remote.class)

		if(methods != null)
		    count += methods.length;

		all_methods[i] = methods;
	    } // for
	} // if(interfaces.length > 0)

	// When this class's interfaces contribute nothing, the superclass result is returned
	// unchanged, possibly null.
	if((all_methods == null) || (count == 0))
   	    return super_objects;

	Method[] immutable = (Method[])null;
	int offset = 0;
        if(super_objects != null && super_objects.length > 0) {
	    immutable = new Method[count +  super_objects.length];
	    System.arraycopy(super_objects, 0, immutable, 0, super_objects.length);
	    offset = super_objects.length;
        } else
	    immutable  = new Method[count];

	// copy all other objects into the immutable array
	for(int i=0; i< all_methods.length; i++) {
	    if(all_methods[i] != null)
	    {
		methods = (Method[])all_methods[i];
		System.arraycopy(methods, 0, immutable, offset, methods.length);
		offset += methods.length;
	    } // if(all_methods[i] != null)
	} // for

	return immutable;
    }

    /**
     * Both protected overloads replace _skeleton and rebind ref to the LiveRef produced by this
     * export.
     */
    protected Remote exportObject( Endpoint ep, Remote obj, boolean do_stubs)
	throws RemoteException
    {
	Remote stub = _getStub( obj, do_stubs);
	_skeleton = getSkeleton( obj);

	ref = LiveRef.exportObject( ep, obj, this, stub);
	return stub;
    }

    /**
     * Always allows stubs, so a dynamic proxy is used when no generated stub is found.
     */
    protected Remote exportObject( ObjID id, Endpoint ep, Remote remote)
	throws RemoteException
    {
	Remote stub = _getStub(remote, true);
	_skeleton = getSkeleton( remote);
	ref = LiveRef.exportObject( id, ep, remote, this, stub);
	return stub;
    }

    Skeleton _skeleton;

    /**
     * The skeleton class name is the remote class name plus "_Skel", loaded with the remote
     * class's own loader. Any loading or instantiation failure yields null instead of an
     * exception.
     */
    static Skeleton getSkeleton( Remote remote) {

	String remote_name = remote.getClass().getName();
	if( ignoreStubs && !remote_name.startsWith( "COM.velvivia"))
	    return null;

	String skel_class_name = remote_name + "_Skel";

	Skeleton skel = null;
	try {
	    skel = (Skeleton) Class.forName( skel_class_name, true, 
					     remote.getClass().getClassLoader()).newInstance();
	} catch( java.lang.ClassNotFoundException e) {
	    return null;
	} catch( java.lang.InstantiationException e) {
	    return null;
	} catch( java.lang.IllegalAccessException e) {
	    return null;
	}

	return skel;
    } // static Skeleton getSkeleton( Remote remote)

    /**
     * The stub interface is the nearest class up the superclass chain that directly implements a
     * Remote-derived interface. A generated stub named after it plus "_Stub" is built with this
     * ref as its RemoteRef. Otherwise, when do_stubs is set, a proxy is built over that class's
     * directly declared interfaces. Either way, remote_methods and method_hash are refilled from
     * the class's public methods and made accessible.
     */
    private Remote _getStub(Remote object, boolean do_stubs)
        throws StubNotFoundException
    {
        Class cls = object.getClass();
	Class stub_intf = findStubClass(cls);
	if (stub_intf == null)
	    throw new StubNotFoundException("Stub class not found: " + object.getClass().getName());

	Exception ex=null;
        String stub_class_name = stub_intf.getName();
	// The generated stub is tried unless ignoreStubs is set, do_stubs is true and the class lies
	// outside COM.velvivia.
	if( !ignoreStubs || !do_stubs || stub_class_name.startsWith( "COM.velvivia"))
	{
	    try {
		String real_stub_class_name = stub_class_name + "_Stub";

		Class stub_class = Class.forName( real_stub_class_name, true,
						  stub_intf.getClassLoader());

		Constructor stub_constructor = stub_class.getConstructor( new Class[] { RemoteRef.class});
		Object params[] = new Object[] { this};
		
		// Collect methods for dynamic dispatch
		remote_methods = stub_intf.getMethods();
		if(remote_methods != null && remote_methods.length > 0) {
		    method_hash = new long[remote_methods.length];
		    for (int i = 0; i < remote_methods.length; ++i) {
			method_hash[i] = getMethodHash( remote_methods[i]);
		    }
		}
		
		AccessController.doPrivileged( sa);
		
		return (Remote) stub_constructor.newInstance( params);
	    } catch( java.lang.ClassNotFoundException e) {
		ex = e;
	    } catch( java.lang.NoSuchMethodException e) {
		ex = e;
	    } catch( java.lang.IllegalAccessException e) {
		ex = e;
	    } catch( InvocationTargetException e) {
		ex = e;
	    } catch( java.lang.InstantiationException e) {
		ex = e;
	    } catch( Exception e) {
		ex = e;
	    }
	} // if( !ignoreStubs || !do_stubs || stub_class_name.startsWith( "COM.velvivia"))

	{
	    // Proxy failures are ignored; the StubNotFoundException that follows carries the earlier
	    // stub-loading cause when there was one.
	    if( do_stubs) {
		try {
		    Object dynamicStub = 
			Proxy.newProxyInstance( stub_intf.getClassLoader(), stub_intf.getInterfaces(),
						new RemoteObjectInvocationHandler( this));
		    remote_methods = stub_intf.getMethods();
		    if(remote_methods != null && remote_methods.length > 0) {
			method_hash = new long[remote_methods.length];
			for (int i = 0; i < remote_methods.length; ++i) {
			    method_hash[i] = getMethodHash( remote_methods[i]);
			}
		    }
		    AccessController.doPrivileged( sa);

		    return (Remote) dynamicStub;
		} catch( Throwable t) {
		}
	    }

	    if(ex != null)
		throw new StubNotFoundException("Stub class not found: " + stub_class_name, ex);

	    throw new StubNotFoundException("Stub class not found: " + stub_class_name);
	}
    }

    /**
     * Builds a JVM-style descriptor: the name, then the parameter types in parentheses, then the
     * return type, e.g. void foo(int, String) gives "foo(ILjava/lang/String;)V".
     */
    private static String getMethodDescriptor( Method method) {

	StringBuffer buf = new StringBuffer( method.getName()); buf.append( "(");

	Class params[] = method.getParameterTypes();
	for( int i=0; i<params.length; i++)
	    buf.append( getType( params[i]));

	buf.append( ')'); buf.append( getType( method.getReturnType()));
	return buf.toString();

    } // private static String getMethodDescriptor( Method method)

    private static String getType( Class cls) {

	if( cls == boolean.class) return "Z";
	if( cls == byte.class) return "B";
	if( cls == char.class) return "C";
	if( cls == short.class) return "S";
	if( cls == int.class) return "I";
	if( cls == long.class) return "J";
	if( cls == float.class) return "F";
	if( cls == double.class) return "D";
	if( cls == void.class) return "V";

	if( cls.isPrimitive())
	    throw new java.lang.Error( "unrecognized primitive type: " + cls);

	// Array names from getName are already in descriptor form, e.g. "[I" or "[Ljava.lang.String;",
	// so only the dots are replaced and no L...; wrapper is added.
	boolean isArrayType = cls.isArray();
	StringBuffer buf = new StringBuffer( isArrayType ? "" : "L");
	buf.append( cls.getName().replace( '.', '/'));
	if( !isArrayType)
	    buf.append( ";");

	return buf.toString();
    } // private static String getType( Class cls)

    private static Class findStubClass( Class cls) {

	if( cls == null)
	    return null;

	if( hasStub( cls))
	    return cls;

	return findStubClass( cls.getSuperclass());
    } // private static Class findStubClass( Class cls)

    /**
     * Only directly declared interfaces count here; a Remote-derived interface declared by a
     * superclass is found when findStubClass reaches that superclass.
     */
    private static boolean hasStub( Class cls) {

	Class[] interfaces = cls.getInterfaces();
	for( int i=0; i<interfaces.length; i++) {
	    if( interfaces[i].getName().equals( "java.rmi.Remote")
		|| Remote.class.isAssignableFrom( interfaces[i]))
		return true;
	} // for( int i=0; i<interfaces.length; i++)
	
	return false;
    } // private static boolean hasStub( Class cls)        

    // Makes the collected remote methods accessible
    public PrivilegedAction sa = new PrivilegedAction(){

	// Runs under doPrivileged right after remote_methods is refilled. Turning off access checks
	// lets dispatch invoke the methods reflectively even when the implementing class is not
	// public.
	public Object run() {
	    AccessibleObject.setAccessible(remote_methods, true);
	    return null;
	}
    };

    private static final long serialVersionUID = -812269354775684997L;

} // public class UnicastServerRef....
