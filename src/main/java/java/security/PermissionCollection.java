/*
 * Abstract container of permissions with a read-only switch that subclasses consult before adding.
 * toString lists each element from elements() on its own line, indented by a space, inside
 * parentheses after Object's default string.
 */
package java.security;

import java.io.Serializable;
import java.util.Enumeration;

public abstract class PermissionCollection implements Serializable
{
	public boolean readOnly;

	private transient boolean frozen;
    
    public PermissionCollection()
    {
        readOnly = false;
    }

	public abstract void add(Permission paramPermission);

	public abstract Enumeration<Permission> elements();

	public abstract boolean implies(Permission paramPermission);

	public boolean isReadOnly()
    {
        // The transient flag resets to false on deserialization, so the serialized public flag is
        // what keeps a collection read-only.
        return readOnly || frozen;
    }

    public void setReadOnly()
    {
        readOnly = true;
        frozen = true;
    }

	public String toString()
	{
		String newline = "\n";
		StringBuffer sb = new StringBuffer();
		sb.append(super.toString());
		sb.append(" (");
		Enumeration enumeratione = elements();
		sb.append(newline);
		while(enumeratione.hasMoreElements()) 
		{
            Permission p = (Permission)enumeratione.nextElement();
          	sb.append(' ');
          	sb.append(p);
         	sb.append(newline);
		}
		sb.append(')').append(newline);
    	return sb.toString(); 
	}
}
