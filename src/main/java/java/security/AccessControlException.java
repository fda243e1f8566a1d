/*
 * A security exception for a denied check that can carry the permission involved, appending that
 * permission's text to the message.
 */
package java.security;

public class AccessControlException extends SecurityException
{
    static final long serialVersionUID = 5138225684096988535L;
    
    public AccessControlException(final String s) {
        super(s);
    }
    
    public AccessControlException(final String s, final Permission perm) {
        super((perm == null) ? s : (s + " " + perm));
        this.perm = perm;
    }
    
    /**
     * Returns null when the message-only constructor was used.
     */
    public Permission getPermission() {
        return this.perm;
    }
    
    Permission perm;
}
