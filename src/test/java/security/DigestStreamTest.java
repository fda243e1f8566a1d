/*
 * Writes known inputs to the library's SHA-1 and MD5 output streams, compares the digests with
 * fixed hex strings, and checks that the default SecureRandom comes from the library's provider
 * and seeds itself. hex turns a digest into zero-padded lowercase hex, and each digest read resets
 * the stream, so one stream serves several inputs.
 */
package security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import COM.velvivia.security.MD5OutputStream;
import COM.velvivia.security.SHAOutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import org.junit.jupiter.api.Test;

/** MD5 and SHA-1 streams against the published test vectors, across block boundaries; SHA1PRNG seeds itself. */
class DigestStreamTest {

    static String hex(byte[] b) {
        // Signum 1 reads the bytes as unsigned, and the width b.length*2 keeps leading zeros; for
        // example, a 20-byte digest prints as 40 digits.
        return String.format("%0" + b.length * 2 + "x", new BigInteger(1, b));
    }

    @Test
    void knownDigests() throws Exception {
        SHAOutputStream sha = new SHAOutputStream();
        MD5OutputStream md5 = new MD5OutputStream();
        sha.write("abc".getBytes());
        md5.write("abc".getBytes());
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", hex(sha.getHashAsBytes()));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", hex(md5.getHashAsBytes()));
        // 56 bytes: padding spills into a second block; the stream was reset by the last digest
        byte[] two = "abcdbcdecdefdefgefghfghighijhijkijkljklmklmnlmnomnopnopq".getBytes();
        // Split over two writes so the buffering across calls is exercised.
        sha.write(two, 0, 10);
        sha.write(two, 10, two.length - 10);
        assertEquals("84983e441c3bd26ebaae4aa1f95129e5e54670f1", hex(sha.getHashAsBytes()));
        byte[] a = new byte[1000];
        java.util.Arrays.fill(a, (byte) 'a');
        // 1000 writes of 1000 bytes hash a million 'a' bytes.
        for (int i = 0; i < 1000; i++)
            sha.write(a);
        // getHash gives the digest as ints, and only the first word is compared.
        assertEquals(0x34aa973c, sha.getHash()[0]);
    }

    @Test
    void unseededSecureRandomsDiffer() {
        SecureRandom r = new SecureRandom();
        assertEquals("VelviVia", r.getProvider().getName());
        byte[] a = new byte[16], b = new byte[16];
        r.nextBytes(a);
        new SecureRandom().nextBytes(b);
        // Two separately seeded generators must give different 16-byte outputs.
        assertNotEquals(hex(a), hex(b));
    }
}
