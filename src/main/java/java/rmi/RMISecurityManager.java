package java.rmi;

public class RMISecurityManager extends SecurityManager {
	public RMISecurityManager() {
		super();
	}

	/**
	 * These overrides return without throwing, so they allow any host, port or member access.
	 */
	public synchronized void checkAccept(String host, int port) {
	}

	public synchronized void checkConnect(String host, int port) {
	}

	public synchronized void checkListen(int port) {
	}

	public void checkMemberAccess(Class<?> clazz, int which) {
	}

}
