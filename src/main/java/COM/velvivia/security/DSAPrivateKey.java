/*
 * Holds only the arcs of an object identifier; the private constructor means no instance is ever
 * made.
 */
package COM.velvivia.security;

/**
 * The DSA private key type as the key store names it: its algorithm object
 * identifier (1.2.840.10040.4.1, id-dsa), as found in a PKCS#8 key's
 * AlgorithmIdentifier.
 */
class DSAPrivateKey {

    static final int[] OID = {1, 2, 840, 10040, 4, 1};

    private DSAPrivateKey() {
    }
}
