/*
 * Base type for a named access right. Subclasses supply equality, hashing, the actions text and
 * the implies test, while this class keeps the name. As a Guard, it asks the installed
 * SecurityManager to check this permission. toString joins the class name, the name and the
 * actions.
 */
package java.security;

import java.io.Serializable;

public abstract class Permission implements Guard, Serializable {
      static final long serialVersionUID = -5636570222231596674L;
      public final String name;

	public Permission(String paramName)
    {
        name = paramName;
    }

	public abstract boolean equals(Object obj);

	public abstract int hashCode();

    public void checkGuard(Object object)
        throws SecurityException
    {
        SecurityManager securitymanager = System.getSecurityManager();
        // With no security manager installed, the guard lets every caller pass; otherwise
        // checkPermission decides and may throw SecurityException.
        if(securitymanager != null)
            securitymanager.checkPermission(this);
    }

    public abstract String getActions();

    public final String getName()
    {
        return name;
    }

    public abstract boolean implies(Permission permission);

    public PermissionCollection newPermissionCollection()
    {
        return null;
    }

    public String toString()
    {
        String s = getActions();
        StringBuilder stringbuilder = new StringBuilder("(");
        stringbuilder.append(getClass().getName());
        stringbuilder.append(" ");
        stringbuilder.append(getName());
        // Empty actions add nothing, so a permission named x prints as "(ClassName x)"; null
        // actions are not equal to "", so they print as " null".
        stringbuilder.append("".equals(s) ? "" : ((new StringBuilder(" ")).append(s)).toString());
        stringbuilder.append(")"); 
        return stringbuilder.toString();
    }
}
