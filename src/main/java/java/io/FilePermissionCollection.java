package java.io;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.Enumeration;
import java.util.Vector;

final class FilePermissionCollection extends PermissionCollection{
    private Vector/*FilePermission*/ permissions;
    private static final long serialVersionUID = 2202956749081564585L;
    /**
     * Adds the specified permission to this PermissionCollection. The permission
     * should be a FilePermission object. If not, then IllegalArgumentException
     * will be thrown.
     *<p>
     * @param permission the Permission to add.
     *
     * @exception IllegalArgumentException - if the permission is
     * not a FilePermission.
     *
     * @exception SecurityException - if this FilePermissionCollection
     * object is read-only.
     */
    public void add(Permission permission){
		if( isReadOnly() )
		    throw new SecurityException("attempt to add a Permission to a readonly FilePermissionCollection");
		if( !(permission instanceof FilePermission) )
		    throw new IllegalArgumentException( "invalid permission: " + permission );
		// The vector is created on the first add.
		if( permissions == null )
		    permissions = new Vector/*FilePermission*/();
		permissions.add(permission);

    }
    /**
     * Masks of every entry whose path covers the target are OR-ed together. So "read" on "/a/-"
     * plus "write" on "/a/b" imply "read,write" on "/a/b".
     */
    public boolean implies (Permission other_permission){
        if( permissions == null || !(other_permission instanceof FilePermission) )
            return false;

		int mask = 0;
		FilePermission that = (FilePermission) other_permission;
		int other_mask = that.getMask();
		for( Enumeration e = permissions.elements(); e.hasMoreElements(); ){
            FilePermission fp = ((FilePermission)e.nextElement());
			if( fp.impliesIgnoreMask(that) )
				mask |= fp.getMask();
		}
		// The target is implied only when the combined mask holds all of its actions.
		if( (mask & other_mask) != other_mask ) return false;
		return true;
    }
    public Enumeration elements(){
		// Even an empty collection returns a valid enumeration.
		if( permissions == null )
		   permissions = new Vector/*FilePermission*/();
		return permissions.elements();
    }
}
