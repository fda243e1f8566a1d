/*
 * Represents an access-control context as a set of protection domains plus an optional domain
 * combiner. checkPermission succeeds only when every stored domain implies the permission, and a
 * null domain array lets every check pass. getContext builds a new context: it hands the given
 * domains and its own to the combiner when there is one, and otherwise merges the two lists
 * without duplicates. equals and hashCode both ignore the order of the domains. The
 * remove_duplicates helpers drop null entries and repeated equal entries for the constructors and
 * getContext.
 */
package java.security;

public final class AccessControlContext {
    /**
     * When null, checkPermission returns at once for any permission. Empty arrays are stored as
     * null by the public constructor and by the combiner path of getContext.
     */
    ProtectionDomain[] contextDomains;
    DomainCombiner domainCombiner;
    
    /**
     * Walks the domains in order and stops at the first one that does not imply the permission;
     * reaching the end means every domain granted it.
     */
    public void checkPermission(final Permission permission) throws AccessControlException {
        if (this.contextDomains == null) {
            return;
        }
        int i = 0;
        final int length = this.contextDomains.length;
        while (i < length) {
            if (!this.contextDomains[i].implies(permission)) {
                break;
            }
            ++i;
        }
        if (i < length) {
            throw new AccessControlException("access denied", permission);
        }
    }
    
    /**
     * An empty array, or one whose entries are all null, ends up as null domains, which grants
     * everything. A null array throws NullPointerException when its length is read.
     */
    public AccessControlContext(final ProtectionDomain[] domains) {
        this((domains.length <= 0) ? null : remove_duplicates(domains), null);
    }
    
    /**
     * The permission check runs before the null check on the combiner. The new context shares the
     * source context's domain array reference; it does not copy the array.
     */
    public AccessControlContext(final AccessControlContext accessControlContext, final DomainCombiner domainCombiner) {
        final SecurityManager securityManager = System.getSecurityManager();
        if (securityManager != null) {
            securityManager.checkPermission(new SecurityPermission("createAccessControlContext"));
        }
        if (domainCombiner == null) {
            throw new NullPointerException();
        }
        this.contextDomains = accessControlContext.contextDomains;
        this.domainCombiner = domainCombiner;
    }
    
    private AccessControlContext(final ProtectionDomain[] contextDomains, final DomainCombiner domainCombiner) {
        this.contextDomains = contextDomains;
        this.domainCombiner = domainCombiner;
    }
    
    static native Object getAccessControlContext();
    
    DomainCombiner internalGetDomainCombiner() {
        return this.domainCombiner;
    }
    
    /**
     * Contexts whose domains are null never compare equal, except an instance compared with
     * itself. Otherwise the combiners must be equal and the lengths must match, and each domain
     * here must equal some domain in the other context, in any position.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (this.getClass() != o.getClass()) {
            return false;
        }
        if (this.contextDomains == null || ((AccessControlContext)o).contextDomains == null) {
            return false;
        }
        if (this.domainCombiner != ((AccessControlContext)o).domainCombiner && (this.domainCombiner == null || !this.domainCombiner.equals(((AccessControlContext)o).domainCombiner))) {
            return false;
        }
        final int length = this.contextDomains.length;
        if (length != ((AccessControlContext)o).contextDomains.length) {
            return false;
        }
        int i = 0;
    outer:
        while (i < length) {
            final ProtectionDomain protectionDomain = this.contextDomains[i];
            int k = 0;
            while (k < length) {
                if (protectionDomain.equals(((AccessControlContext)o).contextDomains[k])) {
                    ++i;
                    continue outer;
                }
                ++k;
            }
            return false;
        }
        return true;
    }
    
    @Override
    public int hashCode() {
        int hash = 0;
        if (this.contextDomains != null) {
            int i = this.contextDomains.length;
            while (--i >= 0) {
                hash ^= this.contextDomains[i].hashCode();
            }
        }
        return hash;
    }
    
    public DomainCombiner getDomainCombiner() {
        final SecurityManager securityManager = System.getSecurityManager();
        if (securityManager != null) {
            securityManager.checkPermission(new SecurityPermission("getDomainCombiner"));
        }
        return this.internalGetDomainCombiner();
    }
    
    /**
     * With a combiner, the combiner's result becomes the new domain list, and an empty result
     * becomes null. Without one, the given domains come first, with duplicates removed, followed
     * by the context's own domains that equal none of them.
     */
    AccessControlContext getContext(final ProtectionDomain[] domains) {
        final ProtectionDomain[] contextDomains = this.contextDomains;
        final DomainCombiner domainCombiner = this.domainCombiner;
        if (domainCombiner != null) {
            final ProtectionDomain[] combine = domainCombiner.combine(domains, contextDomains);
            if (combine.length <= 0) {
                return new AccessControlContext((ProtectionDomain[])null, domainCombiner);
            }
            return new AccessControlContext(combine, domainCombiner);
        }
        else {
            // No extra domains, so the current context is returned unchanged.
            if (domains == null) {
                return this;
            }
            if (contextDomains == null) {
                final ProtectionDomain[] remove_duplicates = remove_duplicates(domains);
                if (remove_duplicates != null) {
                    return new AccessControlContext(remove_duplicates, null);
                }
                return this;
            }
            else {
                int i = ((domains == null) ? 0 : domains.length);
                // An empty domains array adds nothing, so the current context is reused.
                if (i <= 0) {
                    return this;
                }
                final int length = contextDomains.length;
                final ProtectionDomain[] merged = new ProtectionDomain[i + length];
                final int uniqueCount = remove_duplicates(domains, merged);
                // A result of zero means every given domain was null.
                if (uniqueCount <= 0) {
                    return this;
                }
                // append context domains not already present among the given domains
                int nextCount;
                // count is the number of filled slots in merged; nextCount is only committed when
                // no match was found. Example: domains [A, B, A] and context [B, C] give
                // uniqueCount 2 in a five-slot array; B matches merged[1], C is appended, and
                // count becomes 3.
                int count = nextCount = uniqueCount;
                for (int j = 0; j < length; ++j) {
                    final ProtectionDomain protectionDomain = contextDomains[j];
                    int found = 0;
                    int k = 0;
                    while (true) {
                        if (k < uniqueCount) {
                            if (merged[k].equals(protectionDomain)) {
                                found = 1;
                                break;
                            }
                            ++k;
                        }
                        else {
                            nextCount = count + 1;
                            merged[count] = protectionDomain;
                            break;
                        }
                    }
                    if (found == 0) {
                        count = nextCount;
                    }
                }
                ProtectionDomain[] result = merged;
                // Trims the unused tail so the stored array holds no trailing nulls.
                if (count < merged.length) {
                    result = new ProtectionDomain[count];
                    System.arraycopy(merged, 0, result, 0, count);
                }
                return new AccessControlContext(result, null);
            }
        }
    }
    
    /**
     * Copies each non-null source entry that equals no earlier source entry into target, in order,
     * and returns how many were written. target needs at least source.length slots. Example: [A,
     * null, A, B] writes [A, B] and returns 2.
     */
    private static int remove_duplicates(final ProtectionDomain[] source, final ProtectionDomain[] target) {
        final int length = source.length;
        int index = 0;
        int next;
        int last = next = -1;
        while (index < length) {
            final ProtectionDomain protectionDomain = source[index];
            if (protectionDomain != null) {
                int found = 0;
                int k = 0;
                while (true) {
                    if (k < index) {
                        // Comparing against earlier source entries is enough: an earlier equal
                        // entry was either written itself or matched an entry that was written
                        // before it.
                        if (protectionDomain.equals(source[k])) {
                            found = 1;
                            break;
                        }
                        ++k;
                    }
                    else {
                        // The slot is written speculatively, but last only advances when no
                        // earlier match exists.
                        next = last + 1;
                        target[next] = protectionDomain;
                        break;
                    }
                }
                if (found == 0) {
                    last = next;
                }
            }
            ++index;
        }
        return next + 1;
    }
    
    /**
     * Returns null for an empty or all-null input. Otherwise it returns an array of exactly the
     * unique count, reusing the working array when nothing was removed.
     */
    static ProtectionDomain[] remove_duplicates(final ProtectionDomain[] domains) {
        final int length = domains.length;
        if (length <= 0) {
            return null;
        }
        final ProtectionDomain[] unique = new ProtectionDomain[length];
        final int remove_duplicates = remove_duplicates(domains, unique);
        if (remove_duplicates <= 0) {
            return null;
        }
        if (remove_duplicates < length) {
            final ProtectionDomain[] trimmed = new ProtectionDomain[remove_duplicates];
            System.arraycopy(unique, 0, trimmed, 0, remove_duplicates);
            return trimmed;
        }
        return unique;
    }
}
