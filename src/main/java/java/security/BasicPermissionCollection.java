/*
 * Stores permissions by name in a hashtable and answers implies by name alone. A permission named
 * "*" sets a flag that makes every later check pass. Otherwise a name matches either exactly or
 * through a wildcard entry "prefix.*" at any enclosing dot level.
 */
package java.security;

import java.util.Enumeration;
import java.util.Hashtable;

class BasicPermissionCollection extends PermissionCollection
{
    static final long serialVersionUID = 739301742472979399L;
    Hashtable permissions;
    boolean all_allowed;
    
    @Override
    public void add(final Permission permission) {
        if (this.isReadOnly()) {
            throw new IllegalStateException();
        }
        final String name = permission.getName();
        // Once set, the wildcard flag is never cleared. Adding a second permission with the same
        // name replaces the earlier entry.
        this.all_allowed = (this.all_allowed || name.equals("*"));
        this.permissions.put(name, permission);
    }
    
    @Override
    public boolean implies(final Permission permission) {
        if (this.all_allowed) {
            return true;
        }
        String substring = permission.getName();
        if (this.permissions.get(substring) != null) {
            return true;
        }
        // Strips one dot segment per pass and looks up the wildcard form. Example: "a.b.c" checks
        // "a.b.*" and then "a.*". A name ending in a dot, such as "a.b.", returns false at once.
        int lastIndex = substring.lastIndexOf(".");
        while (lastIndex >= 0) {
            if (lastIndex + 1 == substring.length()) {
                return false;
            }
            substring = substring.substring(0, lastIndex);
            if (this.permissions.get(substring + ".*") != null) {
                return true;
            }
            lastIndex = substring.lastIndexOf(".");
        }
        return false;
    }
    
    @Override
    public Enumeration elements() {
        return this.permissions.elements();
    }
    
    public BasicPermissionCollection() {
        this.all_allowed = false;
        this.permissions = new Hashtable(8);
    }
}
