/*
 * A ProtectionDomain built with null for both its code source and its permissions.
 */
package COM.velvivia.loaders;

import java.security.ProtectionDomain;

/**
 * A protection domain that stands for none: ClassLoader.defineClass treats a
 * class defined with it as one defined without a domain, and gives it the
 * default domain for its package.
 */
public class NullProtectionDomain extends ProtectionDomain {
    public NullProtectionDomain() {
        super(null, null);
    }
}
