/*
 * Makes the protected getClassContext callable, so ClassContextAction can read the current stack
 * of classes.
 */
package COM.velvivia.rmi.server;

final class ClassContextSecurityManager extends SecurityManager {
	final ClassContextAction owner;

	ClassContextSecurityManager(ClassContextAction owner) {
		super();
		this.owner = owner;
	}

	public Class[] getClassContext() {
		return super.getClassContext();
	}
}
