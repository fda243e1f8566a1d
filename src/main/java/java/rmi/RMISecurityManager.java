package java.rmi;

public class RMISecurityManager extends SecurityManager {
	public RMISecurityManager() {
		super();
	}

	/**
	 * These overrides apply the default SecurityManager checks for host and port.
	 */
	public synchronized void checkAccept(String host, int port) {
		super.checkAccept(host, port);
	}

	public synchronized void checkConnect(String host, int port) {
		super.checkConnect(host, port);
	}

	public synchronized void checkListen(int port) {
		super.checkListen(port);
	}

}
