package java.net;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.Enumeration;
import java.util.Vector;

/* represents a SocketPermissionCollection class which holds only 
 * SocketPermission instances
 */
final class SocketPermissionCollection extends PermissionCollection {
    /**
     * The vector is created on the first add or elements call. While it is null the collection
     * holds nothing.
     */
    private Vector permissions; 
    private static final long serialVersionUID=2787186408602843674L;

    /**
     * add a new SocketPermission to this collection.
     * the given SocketPermission argument is added to the collection.
     * @param permission the permission to be added
     */
    public void add(Permission permission) {
        // Once setReadOnly has been called on the collection, every add throws.
        if ( isReadOnly() )
            throw new SecurityException("attempt to add a Permission to readonly SocketPermissionCollection");
        if ( (permission instanceof SocketPermission) == false)
            throw new IllegalArgumentException("invalid permission: "+ permission);
        if ( permissions == null )
            permissions = new Vector();
        permissions.add(permission);
        return;
    }
    /**
     * implies returns if the actions of the permission are all covered by the
     * permissions in the list that imply its host and ports
     * @return true if the permission is included in this collection, false otherwise
     */
    public boolean implies(Permission permission) {
        if( (permission instanceof SocketPermission) == false )
            return false;
        // An empty collection implies nothing.
        if ( permissions == null )
            return false;
        SocketPermission that = (SocketPermission) permission;
        int total_mask = 0;
        SocketPermission self;
        // The actions of every entry whose host and ports cover the request are combined. So "h:80
        // connect" and "h:80 accept" together imply "h:80 connect,accept", though neither does
        // alone.
        for (Enumeration e = permissions.elements(); e.hasMoreElements() ; ) {
            self = (SocketPermission) e.nextElement();
            if (self.impliesIgnoreMask(that))
                total_mask |= self.getMask();
        }
        if ((total_mask & that.getMask()) == that.getMask())
            return true;
        else 
            return false;
    }
    /**
     * get the elements for all SocketPermission objects held in collection.
     * @return the element Enumeration collection
     */
    public Enumeration elements() { 
        // An empty vector is created so callers never get a null enumeration.
        if ( permissions == null )
            permissions = new Vector();
        return permissions.elements();
    }

}
