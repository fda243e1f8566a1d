/*
 * Runs the JDK's keytool to make a JKS file holding a DSA key pair, loads it through KeyStore with
 * the library's provider, and checks the certificate, key recovery and password failures. It then
 * stores the keystore again and reads the result with SUN's JKS, showing the written format can be
 * read by that implementation, and compares DSA parameter encodings with SUN's. load asserts which
 * provider answered, so each test also checks that the JKS type resolves to the library.
 */
package security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAKey;
import java.security.spec.DSAParameterSpec;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A keytool-made JKS file through java.security.KeyStore, served by the library's provider. */
class JksKeyStoreTest {

    static KeyStore load(InputStream in, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        // Fails early if provider order would give another JKS implementation.
        assertEquals("VelviVia", ks.getProvider().getName());
        ks.load(in, password.toCharArray());
        return ks;
    }

    @Test
    void keytoolStoreLoadsAndStoresBack(@TempDir Path dir) throws Exception {
        File file = dir.resolve("ks.jks").toFile();
        // Uses keytool from the running JVM's java.home; the store and key passwords differ so the
        // checks below can tell them apart.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-storetype", "JKS", "-keystore", file.getPath(), "-storepass", "storepw", "-keypass", "keypass",
                "-alias", "me", "-keyalg", "DSA", "-keysize", "1024", "-dname", "CN=Me").redirectErrorStream(true).start();
        String said = new String(p.getInputStream().readAllBytes());
        // Combines finishing in time and a zero exit into one assertion whose message is keytool's
        // output.
        assertEquals(true, p.waitFor(60, TimeUnit.SECONDS) && p.exitValue() == 0, said);

        KeyStore ks = load(new FileInputStream(file), "storepw");
        X509Certificate cert = (X509Certificate) ks.getCertificate("me");
        assertEquals("CN=Me", cert.getSubjectX500Principal().getName());
        Key key = ks.getKey("me", "keypass".toCharArray());
        assertEquals("DSA", key.getAlgorithm());
        // The store password cannot decrypt the key, which has its own password.
        assertThrows(UnrecoverableKeyException.class, () -> ks.getKey("me", "storepw".toCharArray()));
        // A wrong store password fails the integrity check and surfaces as an IOException.
        assertThrows(IOException.class, () -> load(new FileInputStream(file), "wrong"));
        // Eight bytes that do not form a keystore are refused.
        assertThrows(IOException.class, () -> load(new ByteArrayInputStream(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}), "storepw"));

        // stored again (key re-encrypted, ASN.1 written by the library) and read by the JDK's own JKS
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The same key is added under a new alias with its own password, reusing me's certificate
        // chain.
        ks.setKeyEntry("copy", key, "pw2".toCharArray(), ks.getCertificateChain("me"));
        ks.store(out, "storepw".toCharArray());
        KeyStore jdk = KeyStore.getInstance("JKS", "SUN");
        jdk.load(new ByteArrayInputStream(out.toByteArray()), "storepw".toCharArray());
        // Equal encodings show the key re-encrypted under pw2 decrypts to the original.
        assertArrayEquals(key.getEncoded(), jdk.getKey("copy", "pw2".toCharArray()).getEncoded());

        // DSA parameters of the certificate's key: the same DER as the JDK's, and back
        DSAParameterSpec spec = (DSAParameterSpec) ((DSAKey) cert.getPublicKey()).getParams();
        AlgorithmParameters ours = AlgorithmParameters.getInstance("DSA");
        AlgorithmParameters sun = AlgorithmParameters.getInstance("DSA", "SUN");
        ours.init(spec);
        sun.init(spec);
        assertArrayEquals(sun.getEncoded(), ours.getEncoded());
        AlgorithmParameters back = AlgorithmParameters.getInstance("DSA");
        back.init(sun.getEncoded());
        // Only Q is compared after the library decodes SUN's DER.
        assertEquals(spec.getQ(), back.getParameterSpec(DSAParameterSpec.class).getQ());
        // a truncated encoding is refused, not half-read
        byte[] cut = java.util.Arrays.copyOf(sun.getEncoded(), 40);
        assertThrows(IOException.class, () -> AlgorithmParameters.getInstance("DSA").init(cut));
        Files.delete(file.toPath());
    }

    @Test
    void keyWithoutChainUnderNonAsciiAliasStoresAndLoads() throws Exception {
        // A null stream creates an empty keystore.
        KeyStore ks = load(null, "");
        // The byte form stores an already protected key as given, and a null chain leaves the
        // entry with no certificate.
        ks.setKeyEntry("cl\u00e9", new byte[] {1, 2, 3}, null);
        assertEquals(null, ks.getCertificate("cl\u00e9"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store(out, "storepw".toCharArray());
        KeyStore back = load(new ByteArrayInputStream(out.toByteArray()), "storepw");
        // The non-ASCII alias must come back unchanged through store and load.
        assertEquals(java.util.List.of("cl\u00e9"), java.util.Collections.list(back.aliases()));
        assertEquals(null, back.getCertificate("cl\u00e9"));
    }
}
