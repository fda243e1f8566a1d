/*
 * Adds no checks of its own and behaves as the SecurityManager it extends.
 */
package java.rmi;

public class RMISecurityManager extends SecurityManager {
	public RMISecurityManager() {
		super();
	}

}
