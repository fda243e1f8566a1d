/*
 * Proxy stores an InvocationHandler in h; the nested ProxyBase is passed to the generator as the
 * base class, so generated classes inherit hashCode, equals and toString that forward to h.
 * newProxyInstance builds the class through getProxyClass and calls its (InvocationHandler)
 * constructor reflectively, and getInvocationHandler reads h back. Constructing a ProxyBase in the
 * static block forces ProxyBase's static initializer to resolve the three Object methods early.
 */
package java.lang.reflect;

import COM.velvivia.PercClassLoader.ProxyGenerator;

import java.io.Serializable;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class Proxy implements Serializable
{
    static private class ProxyBase extends Proxy
    {   
    	private static final long serialVersionUID = -7712710406748804565L;

		/**
		 * Object's hashCode, equals and toString, resolved once and passed to the handler so it
		 * can tell which call is being forwarded.
		 */
		private static Method hash, eq, str;
		static {
			// The lookups run inside doPrivileged; Object always declares these methods, so a
			// NoSuchMethodException is reported as an InternalError.
			AccessController.doPrivileged(new PrivilegedAction() {
				public Object run() {
                    try {
                        hash = Object.class.getMethod("hashCode");
                        eq       = Object.class.getMethod("equals"  ,Object.class);
                        str      = Object.class.getMethod("toString");
                    } catch(NoSuchMethodException e) {
						throw new InternalError(e.toString());
					}
					return null;
				}
			});

		}

		public ProxyBase (InvocationHandler h) { super(h); }
		/**
		 * Errors and RuntimeExceptions pass through unchanged, and any other throwable becomes an
		 * UndeclaredThrowableException, as in equals and toString. The handler must return a
		 * non-null Integer, since the result is unboxed.
		 */
		public final int hashCode ()
		{
			try {
				return (Integer) h.invoke(this,hash,new Object[0]);
			} catch (Error e) {
				throw e;
			} catch (RuntimeException e) {
				throw e;
			} catch (Throwable e) {
				throw new UndeclaredThrowableException(e);
			}
		}

		public final boolean equals (Object o)
		{
			try {
				// The compared object is the sole element of the argument array, and the handler's
				// Boolean result is unboxed.
				return (Boolean)h.invoke(this,eq,new Object[] {o});
			} catch (Error e) {
				throw e;
			} catch (RuntimeException e) {
				throw e;
			} catch (Throwable e) {
				throw new UndeclaredThrowableException(e);
			}
		}

		public final String toString ()
		{
			try {
				return (String) h.invoke(this,str,new Object[0]);
			} catch (Error e) {
				throw e;
			} catch (RuntimeException e) {
				throw e;
			} catch (Throwable e) {
				throw new UndeclaredThrowableException(e);
			}
		}
    }
    
	private static final long serialVersionUID = -2222568056686623797L;
    /**
     * the invocation handler for this proxy.
     */
    protected InvocationHandler h;

    /**
     * The constructor for the proxy class which
     * simply stores the handler for the proxy instance.
     *<p>
     * Generated proxy classes must be subclasses of this class.
     */

    protected Proxy(InvocationHandler h)
    {
        this.h = h;
    }

    public static Class<?> getProxyClass(ClassLoader cl, Class<?>... interfaces)
            throws IllegalArgumentException
    {
        return ProxyGenerator.createProxy(cl,interfaces,ProxyBase.class);
    }

    public static Object newProxyInstance(ClassLoader cl,
                                          Class<?>[] interfaces,
                                          InvocationHandler h)
            throws IllegalArgumentException
    {
        Class c = getProxyClass(cl,interfaces);
        try {
            // Any exception while finding or invoking the constructor makes this method return
            // null.
            Constructor cons = c.getConstructor(InvocationHandler.class);
            return cons.newInstance(h);
        } catch (Exception e){
            return null;
        }
    }

    public static boolean isProxyClass(Class<?> cl)
    {
        // Only ProxyBase itself and its direct subclasses count, so a class that extends Proxy
        // some other way returns false.
        if ((cl.getSuperclass()==ProxyBase.class)|| (cl==ProxyBase.class))
                return true;
        return false;
    }

    public static InvocationHandler getInvocationHandler(Object proxy)
            throws IllegalArgumentException
    {
		try {
            // An object that is not a Proxy fails the cast and is reported as an
            // IllegalArgumentException.
            return ((Proxy) proxy).h;
        } catch (ClassCastException e) {
            throw new IllegalArgumentException();
        }
    }
    static {
        // load ProxyBase eagerly
        new ProxyBase(null);
    }
}
