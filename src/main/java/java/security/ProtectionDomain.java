/*
 * Bundles a code source, a permission collection, a class loader and principals. Construction
 * freezes the collection, and implies defers entirely to it. toString renders all four parts
 * across several lines.
 */
package java.security;

public class ProtectionDomain 
{
    private CodeSource cs;

    private PermissionCollection pc;

    private Principal[] principals;

    private ClassLoader loader;

    public ProtectionDomain(CodeSource codesource, PermissionCollection permissioncollection) 
    {
        this(codesource, permissioncollection, null, null);
    }

	public ProtectionDomain(CodeSource codesource, PermissionCollection permissioncollection,
			ClassLoader classloader, Principal aprincipal[]) 
    {
        cs = codesource;
        pc = permissioncollection;
        loader = classloader;
        // A null principal array becomes an empty one, so getPrincipals and toString never see
        // null.
        if(aprincipal == null)
        {
            principals = new Principal[0];
        } else
        {
            // The clone is shallow: later changes to the caller's array leave this domain
            // unchanged, but the Principal objects themselves are shared.
            principals = aprincipal.clone();
        }
        // The collection is the caller's own object, so freezing it here also makes later add
        // calls through the caller's reference throw on read-only collections such as
        // PermissionsHash.
        if(pc != null)
            pc.setReadOnly();
    }

    public final CodeSource getCodeSource()
    {
        return cs;
    }

    public final Principal[] getPrincipals()
    {
        return principals;
    }

    public final ClassLoader getClassLoader()
    {
        return loader;
    }

    public final PermissionCollection getPermissions()
    {
        return pc;
    }

    public boolean implies(Permission permission) 
    {
		// A domain built without a collection denies every permission.
		if (this.pc != null && this.pc.implies(permission))
		{
			return true;
		} 
		else
		{
			return false;
		}
	}
	
	public String toString()
	{
		StringBuffer retval;
		String newline = "\n";

		retval = new StringBuffer();
        
		retval.append("ProtectionDomain  ");

		if(cs == null)
            retval.append("null");
		else
            retval.append(cs.toString());

		retval.append(newline).append(' ');
        // A null loader is appended as the text "null" by StringBuffer.
        retval.append(loader).append(newline).append(' ');
        // The first principal is written without a leading comma. Two principals A named a and B
        // named b print as (principals A "a", then a newline, then B "b"), followed by two
        // newlines.
        if (principals.length != 0)
        {
            Principal pppal = principals[0];
            retval.append("(principals ").append(pppal.getClass().getName());
            retval.append(" \"").append(pppal.getName()).append('"');
            for (int ii = (1); ii < principals.length; ii++)
            {
                Principal ppal = principals[ii];
                retval.append(',').append(newline).append(ppal.getClass().getName());
                retval.append(" \"").append(ppal.getName()).append('"');
            } 
            retval.append(')').append(newline).append(newline);
        }
        else
        {
            retval.append("<no principals>").append(newline);
        }
		if(pc == null)
            retval.append("null");
		else
            retval.append(' ').append(pc.toString());

		retval.append(newline);
        
		return retval.toString(); 
	}   
}
