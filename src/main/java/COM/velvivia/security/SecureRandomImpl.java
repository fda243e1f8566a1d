/*
 * Supplies the SecureRandomSpi engine, producing random bytes by hashing a seed value through a
 * shared SHAOutputStream and handing out each digest block before making the next. On first use,
 * engineNextBytes seeds itself from engineGenerateSeed, which hashes time, object hash codes and
 * free memory and then XORs in bytes from /dev/urandom when that file can be read. engineSetSeed
 * replaces the current block and forces a refresh. The next request therefore always starts from a
 * freshly hashed nextseed. The fields count, state and nextseed carry the generator's position
 * between these calls.
 */
package COM.velvivia.security;

import COM.velvivia.util.VelviViaSystem;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.SecureRandomSpi;

public class SecureRandomImpl extends SecureRandomSpi {

    // =====================================================================
    //                               Class Constants                         
    // =====================================================================
    private static final long serialVersionUID = -610318922973754532L;

    /**
     * Length of nextseed and of the seed generated on first use; engineSetSeed copies this many
     * digest bytes into nextseed.
     */
    private static final int SHA_SIZE = 20;
    
    // =====================================================================
    //                                  Static Data                          
    // =====================================================================
    private static int shift = 0;   // Used in seed generation algorithm
    
    // =====================================================================
    //                                  Instance Data                        
    // =====================================================================
    private transient SHAOutputStream sha;
    /**
     * Index of the next unused byte in state; reaching state.length makes engineNextBytes refresh
     * the block.
     */
    private int count;
    /**
     * Current output block, the latest digest; null until the first seed, which is how
     * engineNextBytes knows it must seed itself.
     */
    private byte[] state;
    /**
     * Value hashed to produce the next block, then advanced from that new block by
     * generateNextSeed.
     */
    private byte[] nextseed = new byte[SHA_SIZE];

    // =====================================================================
    //                                  Constructor                        
    // =====================================================================
    public SecureRandomImpl() {
        super();
        sha = new SHAOutputStream();
        count = SHA_SIZE;   // Force a seedstate calculation on first use
    }
    
    // =====================================================================
    //                               Protected Methods                        
    // =====================================================================
    /**
     * Generates a seed by hashing the current time mixed with free memory,
     * combined with operating system entropy where the platform provides it.
     * This can take multiple trips through the loop.
     */
    @Override
    protected byte[] engineGenerateSeed(final int numBytes) {
        byte[] seed = new byte[numBytes];
        SHAOutputStream stream = new SHAOutputStream();

        int position = 0;
        while (position < numBytes) {
            // mix in the amount of currently free memory
            long temp = (System.currentTimeMillis() & 0xffffffffL) | ((new Object().hashCode() * Runtime.getRuntime().freeMemory()) << 32);
            // The shift is static, so the rotation grows by 7 bits per round across all calls and
            // instances; when it wraps to 0, Java masks the 64-bit shift to 0 and the rotate
            // leaves temp unchanged.
            shift = (shift + 7) % 64;
            temp = (temp << shift) | (temp >>> (64 - shift));

            for (int i = 0; i < 8; i++) {
                // Feeds the 64-bit value into the hash lowest byte first; the & 0xff keeps the int
                // argument in 0..255.
                stream.write((byte) (int) temp & 0xff);
                temp >>>= 8;
            }

            byte[] array = stream.getHashAsBytes();
            // Takes at most one digest per round, so 30 requested bytes with 20-byte digests take
            // 20 bytes, then 10.
            int len = numBytes - position;
            if (array.length < len) {
                len = array.length;
            }
            VelviViaSystem.arraycopyB(array, 0, seed, position, len);
            position += len;
        }
        try {
            // Opened privileged, so the seed does not depend on the permissions of the caller.
            DataInputStream in = new DataInputStream((FileInputStream) AccessController.doPrivileged(
                    new PrivilegedExceptionAction() {
                        public Object run() throws IOException {
                            return new FileInputStream("/dev/urandom");
                        }
                    }));
            try {
                byte[] entropy = new byte[numBytes];
                // readFully either fills all numBytes or throws, so a failed open or short read
                // leaves seed untouched and returns it from the time-based rounds alone.
                in.readFully(entropy);
                for (int i = 0; i < numBytes; i++) {
                    seed[i] ^= entropy[i];
                }
            } finally {
                in.close();
            }
        } catch (PrivilegedActionException e) {
        } catch (IOException e) {
        }
        return seed;
    }

    @Override
    protected void engineNextBytes(byte[] data) {
        // Seeds itself with SHA_SIZE generated bytes on first use, even when data is empty.
        if (state == null) {
            engineSetSeed(engineGenerateSeed(SHA_SIZE));
        }
        
        int remaining = data.length;
        int position = 0;
        // Bytes still unused in the current block; this starts at 0 after seeding because count is
        // SHA_SIZE, so the loop refreshes before its first copy.
        int shaRemain = SHA_SIZE - count;
        int len;
        // Example: 30 bytes right after seeding means refresh, copy 20, refresh, copy 10, leaving
        // count at 10 so the next call first uses the 10 leftover bytes.
        while (position < remaining) {
            if (count >= state.length) {
                // Order matters: nextseed is hashed into a new state first, and only then is the
                // following nextseed derived from that state.
                digestData(nextseed);
                generateNextSeed();
                count = 0;
                shaRemain = SHA_SIZE;
            }
            len = remaining - position;
            if (len > shaRemain)
                len = shaRemain;
            System.arraycopy(state, count, data, position, len);
            position += len;
            count += len;
        }
    }

    @Override
    protected void engineSetSeed(byte[] data) {
        // state becomes the seed's digest and its first SHA_SIZE bytes become nextseed; because
        // count is set to SHA_SIZE, that seed digest is never output directly.
        digestData(data);
        VelviViaSystem.arraycopyB(state, 0, nextseed, 0, SHA_SIZE);
        // state gets calced in engineNextBytes()
        count = SHA_SIZE;
    }

    // =====================================================================
    //                              Private Methods                        
    // =====================================================================

    private void digestData(byte[] data) {
        try {
            // An IOException from the stream is ignored, and state is still taken from the hash.
            sha.write(data);
        } catch (IOException e) {
        }
        state = sha.getHashAsBytes();
    }

    private void generateNextSeed() {
        byte c = 1;
        int temp;
        for (int i = 0; i < SHA_SIZE; i++) {
            // Adds the bytes as signed values plus the carry c, which starts at 1. For example,
            // -100 and -100 with c 1 give temp -199, stored byte 57 and next c -1, while 100 and
            // 27 with c 1 give 128, stored byte -128 and c 0.
            temp = state[i] + nextseed[i] + c;
            c = (byte) ((temp >> 8) & 0xff);
            nextseed[i] = (byte) (temp & 0xff);
        }
    }
    
}
