/*
 * Run under doPrivileged, this returns the current stack of classes by creating a security manager
 * that exposes getClassContext.
 */
package COM.velvivia.rmi.server;

import java.security.PrivilegedAction;

final class ClassContextAction implements PrivilegedAction {

	public Object run() {
		ClassContextSecurityManager scsm;

		/* security manager exposing getClassContext */
		scsm = new ClassContextSecurityManager(this);

		/* return the class context */
		return scsm.getClassContext();
	}
}
