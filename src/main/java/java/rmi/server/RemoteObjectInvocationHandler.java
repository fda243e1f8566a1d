/*
 * Acts as the dynamic proxy handler for a remote reference. Calls to Object methods are answered
 * locally, and any other call on a Remote proxy is forwarded through the held RemoteRef with a
 * method hash. A failure from the forwarded call passes through unchanged if it is unchecked or
 * declared; any other is wrapped.
 */
package java.rmi.server;

import COM.velvivia.rmi.server.UnicastServerRef;

import java.io.InvalidObjectException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.Remote;
import java.rmi.UnexpectedException;

public class RemoteObjectInvocationHandler extends RemoteObject implements
		InvocationHandler {
	private static final long serialVersionUID = 2L;

	public RemoteObjectInvocationHandler(RemoteRef ref) {
		super(ref);
		// The check has to come after super(ref), which must be the first statement; a handler
		// without a ref could never forward a call.
		if (ref == null) {
			throw new NullPointerException();
		}
	}

	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		final Class methodDecl = method.getDeclaringClass();
		if (methodDecl == Object.class) {
			String name = method.getName();
			if (name.equals("hashCode")) {
				return new Integer(hashCode());
			} else if (name.equals("equals")) {
				Object other = args[0];
				// Two proxies are equal when their handlers are equal, which RemoteObject.equals
				// decides by comparing refs.
				return (proxy == other)
						|| (other != null
								&& Proxy.isProxyClass(other.getClass()) && (equals(Proxy
								.getInvocationHandler(other))));
			} else if (name.equals("toString")) {
				String result = "Proxy[";
				Class interfaces[] = proxy.getClass().getInterfaces();
				if (interfaces.length != 0) {
					for (int i = 0; i < interfaces.length; i++) {
						// Remote itself is skipped, so a proxy for Remote and a.Foo prints as
						// Proxy[Foo,RemoteObjectInvocationHandler[ref string]].
						if (interfaces[i] != Remote.class) {
							String nam = interfaces[i].getName();
							int index = nam.lastIndexOf('.');
							String last;
							if (index >= 0)
								last = nam.substring(index + 1);
							else
								last = nam;
							result += (last + ",");
						}
					}
				}
				result += (toString() + "]");
				return result;
			} else {
				throw new IllegalArgumentException(
						"unexpected Object method: " + method);
			}
		} else if (proxy instanceof Remote) {
			long hash = UnicastServerRef.getMethodHash(method);
			try {
				return ref.invoke((Remote) proxy, method, args, hash);
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				Class cl = e.getClass();
				Class exceptions[] = method.getExceptionTypes();
				// A checked exception is rethrown as-is only when a declared type is assignable
				// from it; others become UnexpectedException, so the proxy never throws an
				// undeclared checked exception.
				for (int i = 0; i < exceptions.length; i++) {
					if (exceptions[i].isAssignableFrom(cl)) {
						throw e;
					}
				}
				throw new UnexpectedException("unexpected exception", e);
			}
		} else {
			throw new IllegalArgumentException("proxy not Remote instance");
		}
	}

	/**
	 * Rejects streams that carry no data for this class, failing with InvalidObjectException.
	 */
	private void readObjectNoData() throws InvalidObjectException {
		throw new InvalidObjectException("invalid");
	}
}
