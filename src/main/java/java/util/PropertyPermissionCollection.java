package java.util;

import java.security.Permission;
import java.security.PermissionCollection;

/**
 * A PropertyPermissionCollection stores a set of PropertyPermission permissions hashed by name. Adding a permission for a name already present merges the actions.
 * If the action mask of a checked permission is ALL (READ|WRITE), implies() returns implies(read) && implies(write).
 */
class PropertyPermissionCollection extends PermissionCollection {
    private static final long serialVersionUID = 7015263904581634791L;
    /** Permissions keyed by name */
    private Hashtable permissions = new Hashtable();

    /**
     * Adds a PropertyPermission to this collection, merging its actions with an existing permission of the same name.
     */
    @Override
    public void add(Permission permission) {
        if (!(permission instanceof PropertyPermission)) {
            throw new IllegalArgumentException("permission not PropertyPermission");
        }
        PropertyPermission pp = (PropertyPermission) permission;
        PropertyPermission existing;

        // The read-only check comes before any change to the table.
        if (isReadOnly()) {
            throw new SecurityException("collection is read only");
        } else if ((existing = (PropertyPermission) permissions.get(pp.getName())) != null) {
            if (existing.actions_mask != PropertyPermission.ALL) {
                // Masks are READ, WRITE or ALL, so two differing masks where the existing one is
                // not ALL combine to ALL. An existing ALL or an equal mask leaves the table
                // unchanged.
                if (pp.actions_mask != existing.actions_mask) {
                    // we need to combine the permissions in this case
                    pp = new PropertyPermission(pp.getName(), "read,write");
                    permissions.put(pp.getName(), pp);
                }
            }
        } else {
            permissions.put(pp.getName(), pp);
        }
    }

    /**
     * Gets an enumeration of all the PropertyPermission objects in the PropertyPermissionCollection.
     */
    @Override
    public Enumeration elements() {
        return permissions.elements();
    }

    /**
     * Checks if the specified permission's actions are "implied by" this object's set of permissions. In the case where the other permission is for "read,write" actions, it checks
     * read and write separately, so they may be granted by different permissions in the set.
     */
    @Override
    public boolean implies(Permission permission) {
        if (!(permission instanceof PropertyPermission))
            return false;

        PropertyPermission pp = null;
        Enumeration permEnumer = elements();
        pp = (PropertyPermission) permission;

        // Read and write are checked separately, so "a.*" with read plus "a.b" with write together
        // imply "a.b" with read,write.
        if (pp.actions_mask == PropertyPermission.ALL) {
            return implies(new PropertyPermission(pp.getName(), "read")) && implies(new PropertyPermission(pp.getName(), "write"));
        } else
            while (permEnumer.hasMoreElements()) {
                PropertyPermission assigned = (PropertyPermission) permEnumer.nextElement();
                if (assigned.implies(pp)) {
                    return true;
                }
            }
        return false;
    }
}
