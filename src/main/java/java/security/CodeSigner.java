/*
 * Declares the code-signer API built from a certificate path and a timestamp, but provides no
 * behavior. Class initialization calls StubUtil.throwStubException, and every method other than
 * the constructor throws InternalError.
 */
package java.security;

import COM.velvivia.pvm.StubUtil;

import java.io.Serializable;
import java.security.cert.CertPath;

public final class CodeSigner implements Serializable, StubUtil.Stub
{
    private static final long serialVersionUID = 6819288105193937581L;
    
    static {
        StubUtil.throwStubException();
    }
    
    /**
     * Both arguments are discarded, so nothing is kept for the getters.
     */
    public CodeSigner(final CertPath certPath, final Timestamp timestamp) {
    }
    
    @Override
    public int hashCode() {
        throw new InternalError("Method not Implemented");
    }
    
    @Override
    public boolean equals(final Object o) {
        throw new InternalError("Method not Implemented");
    }
    
    @Override
    public String toString() {
        throw new InternalError("Method not Implemented");
    }
    
    public CertPath getSignerCertPath() {
        throw new InternalError("Method not Implemented");
    }
    
    public Timestamp getTimestamp() {
        throw new InternalError("Method not Implemented");
    }
}
