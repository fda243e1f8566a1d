/*
 * Wraps X.509-encoded public key bytes without parsing them, reporting the format as X.509 and
 * returning the bytes on request.
 */
package COM.velvivia.security;

import java.security.PublicKey;

public class UnparsedX509PublicKey implements PublicKey {
    // =====================================================================
    //                               Class Constants                         
    // =====================================================================
    private static final long serialVersionUID = 7198814133302730034L;
    /**
     * Holds the same array passed to the constructor, so the caller's later changes show through;
     * getEncoded returns a copy and throws NullPointerException if this is null.
     */
    byte[] encodedKeySpec;
    /**
     * Package-private and never assigned here, so getAlgorithm returns null unless code in this
     * package sets it.
     */
    String algorithm;
    
    // =====================================================================
    //                                  Constructor                        
    // =====================================================================
    public UnparsedX509PublicKey(byte[] encoded) {
        encodedKeySpec = encoded;
    }

    // =====================================================================
    //                               Public Methods                        
    // =====================================================================
    public String getAlgorithm() {
        return algorithm;
    }

    public byte[] getEncoded() {
        return encodedKeySpec.clone();
    }

    public String getFormat() {
        return "X.509";
    }
    
}
