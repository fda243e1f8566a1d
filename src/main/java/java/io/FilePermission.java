package java.io;

import COM.velvivia.util.VelviViaSystem;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.StringTokenizer;

/**
 * Represents a file access permission.
 *
 * @see java.security.Permission
 * @see java.security.Permissions
 * @see java.security.PermissionCollection
 * @see java.lang.SecurityManager
 */
public final class FilePermission extends Permission implements Serializable
{

    private String actions;
    /**
     * Holds READ, WRITE, EXECUTE and DELETE bits. For example, "read,delete" gives 0x9.
     */
    transient int actions_mask;
    private transient int stored_hashcode;
    private transient String corrected_name;
    private transient boolean wild_all;
    private transient boolean wild_directory;
    private transient boolean wild_recursive;
    
    private static final long serialVersionUID = 7930732926638008763L;


    private static final int READ    = 0x1;
    private static final int WRITE   = 0x2;
    private static final int EXECUTE = 0x4;
    private static final int DELETE  = 0x8;
    // action names, parallel to actions_mask_arr
    private static final String allowable_actions[] = {
    	"read","write","execute","delete"
    };
    private static final int[] actions_mask_arr = {
		READ, WRITE, EXECUTE, DELETE
    };

    private static final String WILD_ALL_STR = "<<ALL FILES>>";
    private static final String WILD_DIRECTORY_DIR = File.separator + "*";
    private static final String WILD_RECURSIVE_DIR = File.separator + "-";
	
    /**
     * Creates a new FilePermission with the specified path and actions.
     *
     * @param path the name of the file, or directory, that this FilePermission
     * is for.
     *
     * @param actions A comma-separated list of file actions. Must be
     * not null and not empty, else IllegalArgumentException is thrown.
     * Valid actions are:
     *
     *    <DL>
     *    <DD>read</DD>
     *    <DD>write</DD>
     *    <DD>execute</DD>
     *    <DD>delete</DD>
     *    </DL>
     */

    public FilePermission (String path, String actions) {
		super(path);
		init(actions);
    }

    public boolean equals (Object obj) {
    	if (this == obj) {
    	    return true;
    	}
    	if (! (obj instanceof FilePermission))
    	    return false;
     	FilePermission that = (FilePermission) obj;
    	// Compares the name as given plus the wildcard flags and mask, while hashCode uses the
    	// resolved name.
    	return (this.getName().equals(that.getName())
    			&& this.wild_all == that.wild_all
    			&& this.wild_directory == that.wild_directory
    			&& this.wild_recursive == that.wild_recursive
    			&& this.actions_mask == that.actions_mask);
	}
    
    /**
     * Returns the actions as a String.
     *
     * @return the actions of this FilePermission object.
     */
    public String getActions () {
    	// The constructor never sets the actions field, so the first call builds a comma list in
    	// fixed order and caches it. Mask 0x5 gives "read,execute".
    	if( actions != null )
    		return actions;
		int mask = actions_mask;
		StringBuffer sb = new StringBuffer("");
		boolean found = false;
    	for( int x = 0; x < actions_mask_arr.length; x++ ){
	    	if( (mask & actions_mask_arr[x]) != 0 ){
				if( found ) sb.append(",");
		    	sb.append(allowable_actions[x]);
		    	found = true;
	    	}
    	}
    	actions = sb.toString();
    	return actions;
	}
    
    public int hashCode () {
		return stored_hashcode;
    }
    
    /**
     * Checks if this FilePermission object "implies" the specified permission.
     * Returns true if the specified permission is a FilePermission, this
     * object's actions are a superset of its actions, and this object's
     * path covers its path: the same path, "&lt;&lt;ALL FILES&gt;&gt;", a file
     * directly within a directory ending in "*", or a path under a directory
     * ending in "-".
     * @param p the specified permission
     * @return true if the specified permission is implied by this
     * object, false if not.
     */
    public boolean implies (Permission p) {
    	if( this == p ) return true;
    	if( !(p instanceof FilePermission) )
    		return false;
    	FilePermission that = (FilePermission) p;
    	
	    // Every action asked for must be held before the path is considered.
	    if( (this.actions_mask & that.actions_mask) != that.actions_mask )
	    	return false;
    
		return this.impliesIgnoreMask(that);
    }
    
    /**
     * Returns a new PermissionCollection object for storing FilePermission
     * objects.
     *
     * @return a new PermissionCollection object suitable for
     * storing FilePermissions.
     */
    public PermissionCollection newPermissionCollection() {
    	return new FilePermissionCollection();
    }
    int getMask(){
    	return actions_mask;
    }
    /**
     * Checks paths only. FilePermissionCollection relies on this to combine masks from several
     * entries.
     */
    boolean impliesIgnoreMask (FilePermission that) {
    	if( this.wild_all || this == that ) return true;
		if( that.wild_all )
			return false;
	
		if( this.corrected_name.equals(that.corrected_name) ){
	    	if( (this.wild_recursive
					|| (this.wild_directory && !that.wild_recursive))
					|| (this.wild_directory == that.wild_directory) )
				return true;
		}else if( (this.wild_recursive && that.corrected_name.startsWith(this.corrected_name))
       			|| (this.wild_directory && that.corrected_name.startsWith(this.corrected_name)
       			    && (that.corrected_name.lastIndexOf(File.separator)
       	        	< this.corrected_name.length())) )
			return true;
		return false;
    }
    private void init (String actions) {
		if( actions == null || actions.length() == 0 ) 
	    	throw new IllegalArgumentException("invalid actions mask");
    	actions_mask = getMask(actions);
    	
		if( getName() == null ) throw new NullPointerException("name can't be null");
		setHashCode(getName());

    }
    private void setHashCode (String name) {
    	
    	// "<<ALL FILES>>" skips path resolution and always hashes to 0.
    	if( name.equals(WILD_ALL_STR) ) {
			wild_all = true;
			stored_hashcode = 0;
			this.corrected_name = name;
			return;
    	}
    	File f = new File(name);
    	// Relative names are resolved against user.dir, or against the root separator if that
    	// property is unset.
    	if( !f.isAbsolute() ){
    		String user_dir;
    		user_dir = VelviViaSystem.getProperty("user.dir");
			if( user_dir == null ) user_dir = File.separator;
			if (user_dir.endsWith(File.separator))
	    		name = user_dir + name;
			else
	    		name = user_dir + File.separator + name;
    	}
    	// The index is taken before the wildcard is stripped, so later it marks where a trailing
    	// separator belongs. Stripped, "/-" and "/*" keep the root's separator.
    	int index = name.lastIndexOf(File.separator);

    	if (name.endsWith(WILD_DIRECTORY_DIR) ) {
			wild_directory = true;
            name = name.substring(0, Math.max(index, 1));
    	} else if (name.endsWith(WILD_RECURSIVE_DIR)) {
			wild_recursive = true;
            name = name.substring(0, Math.max(index, 1));
		}
    	
		try {
			name = name.replace('\\', File.separatorChar).replace('/', File.separatorChar);
			if (name.endsWith(WILD_DIRECTORY_DIR)
			|| name.endsWith(WILD_RECURSIVE_DIR) ) {
				// Get the canonical name of the part without the last character
				File wild = new File(name.substring(0, name.length() - 1));
				name = wild.getCanonicalPath() + File.separator;
			} else {
				File no_wild = new File(name);
				name = no_wild.getCanonicalPath();
				if (index == name.length()) {
				    // The last separator was at the end of the name.
				    name = name + File.separator;
				}
			}
		} catch (java.io.IOException e) {
		}
		corrected_name = name;
		stored_hashcode = corrected_name.hashCode();
     }
    private synchronized void writeObject (ObjectOutputStream s) throws IOException {
		// Fills the actions field so the serialized form carries it. readObject rebuilds the
		// transient fields through init.
		getActions();
		s.defaultWriteObject();
    }
    private synchronized void readObject (ObjectInputStream s)
      throws IOException, ClassNotFoundException
    {
		s.defaultReadObject();
		init(actions);
    }
	/**
	 * Actions are comma-separated and case-insensitive, and one leading comma is dropped. Unknown
	 * names, doubled or trailing commas throw. Spaces are not trimmed, so "read, write" is
	 * rejected while "Read,WRITE" gives 0x3.
	 */
	private static int getMask (String actions) {
		String delim = ",";
		String list = actions;
		if( list.startsWith(delim) )
			list = list.substring(delim.length());
		list = list.toLowerCase();
		StringTokenizer tok = new StringTokenizer(list, delim, true );
		int mask = 0;
		boolean prev_del = false;
		while (tok.hasMoreTokens()) {
	    	String action = tok.nextToken();
			boolean is_delim = action.equals(delim);
			int tmp_mask = 0;
			for( int x = 0; x < allowable_actions.length; x++ ){
				if( allowable_actions[x].equals(action) ){
					tmp_mask =actions_mask_arr[x];
					break;
				}
			}
			if( !is_delim && tmp_mask == 0 || (is_delim && prev_del) || (is_delim && !tok.hasMoreTokens()) )
				throw new IllegalArgumentException( "invalid permission: " + actions );
	    	mask |= tmp_mask;
			prev_del = is_delim;
		}
		if( mask == 0 ) 
	    	throw new IllegalArgumentException( "invalid permission: " + actions );
		return mask;
    }

}
