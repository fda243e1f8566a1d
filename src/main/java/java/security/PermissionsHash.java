/*
 * Stores permissions as Hashtable keys mapped to themselves, so permissions equal by equals and
 * hashCode collapse into one entry. implies is a linear scan that succeeds as soon as any stored
 * permission implies the argument, and fails when the table is empty.
 */
package java.security;

import java.util.Enumeration;
import java.util.Hashtable;

class PermissionsHash extends PermissionCollection {
	static final long serialVersionUID = -8491988220802933440L;
	Hashtable	perms;

    public PermissionsHash() {
        super();
        perms = new Hashtable(8);
    }

    public void add(Permission permission) {
        // Once setReadOnly has run, adds throw IllegalStateException; a null permission fails in
        // Hashtable.put with NullPointerException.
        if(isReadOnly())
            throw new IllegalStateException();
        else
            perms.put(permission, permission);
    }

    public Enumeration elements() {
        return perms.keys();
    }

    public boolean implies(Permission permission) {
        Enumeration enumeration = elements();
        while(enumeration.hasMoreElements()) 
        {
            Permission permission1 = (Permission)enumeration.nextElement();
            if(permission1.implies(permission))
                return true;
        }
        return false;
    }   
}
