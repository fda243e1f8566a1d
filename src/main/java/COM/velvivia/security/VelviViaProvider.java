/*
 * Registers three entries, each mapping a "type.algorithm" key to the name of the class that
 * serves it, for the security framework to load by name when asked.
 */
package COM.velvivia.security;

/**
 * The library's security provider: hands its KeyStore (JKS files),
 * SecureRandomImpl and AlgorithmParametersDSA to the security API
 * (java.security.KeyStore.getInstance, SecureRandom, AlgorithmParameters).
 * The VM's security settings list it as a provider.
 */
public final class VelviViaProvider extends java.security.Provider {

    private static final long serialVersionUID = 4519326367385011209L;

    public VelviViaProvider() {
        super("VelviVia", 1.0, "KeyStore JKS, SecureRandom SHA1PRNG, AlgorithmParameters DSA");
        put("KeyStore.JKS", "COM.velvivia.security.KeyStore");
        put("SecureRandom.SHA1PRNG", "COM.velvivia.security.SecureRandomImpl");
        put("AlgorithmParameters.DSA", "COM.velvivia.security.AlgorithmParametersDSA");
    }
}
