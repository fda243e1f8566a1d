package java.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.BasicPermission;
import java.security.Permission;
import java.security.PermissionCollection;

/**
 * PropertyPermission controls read and write access to system properties.
 */
public final class PropertyPermission extends BasicPermission {
    private static final long serialVersionUID = 885438825399942851L;

    /** Enumerate the Public actions that are supported  */
    final static int READ = 0x00000001;
    final static int WRITE = 0x00000002;
    final static int ALL = READ | WRITE;
    /** the canonical actions string */
    private String actions;
    /** an integer which represents the actions in the form of a mask */
    transient int actions_mask;

    /**
     * Creates a new PropertyPermission object with the specified name. The name is the name of the system property.
     */
    public PropertyPermission(String name, String actions) {
        super(name);
        // getMask rejects null, empty and unknown actions. Any order or spacing of read and write
        // maps to the canonical string: " write , read" gives mask ALL and actions "read,write".
        this.actions_mask = getMask(actions);
        if (this.actions_mask == ALL)
            this.actions = "read,write";
        else if (this.actions_mask == READ)
            this.actions = "read";
        else if (this.actions_mask == WRITE)
            this.actions = "write";
    }

    // define implies & equals () for this class

    /**
     * The basicpermission class will check the parent class equals for the name, etc. this method will check the rest of the elements for equality.
     */
    @Override
    public boolean equals(Object obj) {
        // BasicPermission.equals compares class and name, so the cast is reached only for a
        // PropertyPermission.
        if (super.equals(obj)) {
            PropertyPermission anotherPerm = (PropertyPermission) obj;
            if (this.actions_mask != anotherPerm.actions_mask)
                return false;
            return true;
        }
        return false;
    }

    @Override
    public boolean implies(Permission p) {
        // The name must match first, wildcards included. Then ALL implies any action set;
        // otherwise only an identical mask does, so READ does not imply ALL.
        if (super.implies(p)) {
            PropertyPermission anotherPerm = (PropertyPermission) p;
            if (this.actions_mask == ALL)
                return true;
            if (anotherPerm.actions_mask == this.actions_mask)
                return true;

        }
        return false;
    }

    @Override
    public PermissionCollection newPermissionCollection() {
        return new PropertyPermissionCollection();
    }
    
    /**
     * Returns the "canonical string representation" of the actions.
     */
    @Override
    public String getActions() {
        return actions;
    }

    /**
     * Converts an actions String to an actions mask.
     */
    private int getMask(String actions) {
        int mask = 0;

        if (actions == null || actions.equals("")) {
            throw new IllegalArgumentException("invalid permission: " + actions);
        }

        StringTokenizer st = new StringTokenizer(actions, ",");

        while (st.hasMoreTokens()) {
            String action = st.nextToken().trim();

            if (action.equals("read")) {
                mask |= READ;
            } else if (action.equals("write")) {
                mask |= WRITE;

            } else {
                throw new IllegalArgumentException("invalid permission: " + actions);
            }
        }
        return mask;
    }

    /**
     * readObject is called to restore the state of the Permission from a stream.
     */
    private void readObject(java.io.ObjectInputStream s) throws IOException, ClassNotFoundException {
        // Read in the action, then initialize the rest
        s.defaultReadObject();
        // actions_mask is transient and is rebuilt from actions. An invalid actions string in the
        // stream throws IllegalArgumentException.
        actions_mask = getMask(actions);
    }
}
