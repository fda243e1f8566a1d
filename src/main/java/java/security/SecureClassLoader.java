package java.security;

import COM.velvivia.util.VelviViaSystem;

import java.nio.ByteBuffer;
import java.util.Hashtable;

public class SecureClassLoader extends ClassLoader {
	public Hashtable	domainForCodeSource;
	private final Hashtable	domainCache = new Hashtable(10);

	protected SecureClassLoader()
	{
		super();
		domainForCodeSource = new Hashtable(10);
		SecurityManager security = System.getSecurityManager();
		if (security != null)
			security.checkCreateClassLoader();
	}

	protected SecureClassLoader(ClassLoader parent)
	{
		super(parent);
		domainForCodeSource = new Hashtable(10);
		SecurityManager security = System.getSecurityManager();
		if (security != null)
			security.checkCreateClassLoader();
	}

	/**
	 * This method transforms a name and its bytecode byte[] into a class in
	 * the virtual machine
	 *
	 * @param	name  Name of the class to be defined
	 * @param	b     The class contents as an array of byte
	 * @param	off   Offset in the above array
	 * @param	len   Number of bytes to read in the array
	 * @param	cs    Source of the code
	 */
	protected final Class<?> defineClass(String name, byte[] b, int off, int len,
								 CodeSource cs)
	{
		ProtectionDomain domain = null; 
		// Domains are cached per code source, so classes from equal sources share one domain. A
		// null source defines the class with a null domain.
		if (cs != null) 
		{
			domain = (ProtectionDomain)domainCache.get(cs);
			if (domain == null)
			{
				// The policy lookup runs privileged, so it does not depend on the permissions of
				// the code that called defineClass.
				domain = (ProtectionDomain) AccessController.doPrivileged(new PrivilegedAction()
				{
					public Object run()
					{
						return new ProtectionDomain(cs, getPermissions(cs));
					}
				});
				domainCache.put(cs, domain);
				domainForCodeSource.put(cs, domain);
			}
		}
		return defineClass(name, b, off, len, domain);
	}

	protected PermissionCollection getPermissions(CodeSource codesource) {
		return VelviViaSystem.getSystemPolicy().getPermissions(codesource);
	}

	protected Class<?> defineClass(String name, ByteBuffer b, CodeSource cs) {
	    // Copies the buffer's remaining bytes, which moves its position to its limit.
	    byte[] temp = new byte[b.remaining()];
	    b.get(temp);
		return this.defineClass(name, temp, 0, temp.length, cs);
	}
}
