/*
 * Accepts only the name "control" with null or empty actions; any other name or a non-empty action
 * string makes the constructor throw IllegalArgumentException after the superclass check.
 */
package java.util.logging;

import java.security.BasicPermission;

public final class LoggingPermission extends BasicPermission {

	private static final long serialVersionUID = 63564341580231582L;
	
	public LoggingPermission(String name, String actions)
			throws IllegalArgumentException {
		super(name, actions);
		if (!name.equals("control")) {
			throw new IllegalArgumentException("name: " + name);
		}
		if (actions != null && actions.length() > 0) {
			throw new IllegalArgumentException("actions: " + actions);
		}
	}

}
