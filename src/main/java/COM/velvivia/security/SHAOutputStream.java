/*
 * Gathers written bytes into a 64-byte block and, each time the block fills, mixes it into the
 * five-word state h through processBlock, while byteCount tracks the message length. getHash feeds
 * the padding through the same write path, so the last blocks are processed inside it, and then
 * copies h and resets. getHashAsBytes unpacks those words into bytes. One instance holds one
 * message at a time and takes no lock.
 */
package COM.velvivia.security;

import java.io.OutputStream;

/**
 * An OutputStream that computes the SHA-1 digest (FIPS 180-1) of the bytes
 * written to it. getHash gives the five 32-bit words of the digest,
 * getHashAsBytes its 20 bytes (big-endian); either resets the stream for the
 * next message.
 */
public class SHAOutputStream extends OutputStream {

    static final int BlockSizeInBytes = 64;
    static final int HashSizeInBytes = 20;

    private final byte[] block = new byte[BlockSizeInBytes];
    /**
     * The 80-word schedule is kept between blocks so that no array is made per block; processBlock
     * rewrites all of it each time.
     */
    private final int[] w = new int[80];
    private final int[] h = new int[5];
    private int blockLength;
    private long byteCount;

    public SHAOutputStream() {
        reset();
    }

    private void reset() {
        h[0] = 0x67452301;
        h[1] = 0xefcdab89;
        h[2] = 0x98badcfe;
        h[3] = 0x10325476;
        h[4] = 0xc3d2e1f0;
        blockLength = 0;
        byteCount = 0;
    }

    public void write(int b) {
        block[blockLength++] = (byte) b;
        byteCount++;
        if (blockLength == BlockSizeInBytes)
            processBlock();
    }

    public void write(byte[] b, int offset, int len) {
        while (len > 0) {
            // Each step copies only as much as fits before the block's end, processes a full
            // block, and loops for the rest.
            int n = Math.min(len, BlockSizeInBytes - blockLength);
            System.arraycopy(b, offset, block, blockLength, n);
            blockLength += n;
            byteCount += n;
            offset += n;
            len -= n;
            if (blockLength == BlockSizeInBytes)
                processBlock();
        }
    }

    /** The digest as five words, h0 first; resets the stream. */
    public int[] getHash() {
        // The bit length is taken before padding, because the padding writes below also raise
        // byteCount.
        long bits = byteCount * 8;
        write(0x80);
        // Zeros go in until 56 bytes are filled, leaving 8 for the length. If the 0x80 landed at
        // byte 56 or later, the block fills and is processed, and the zeros continue in a new
        // block. A 3-byte message gets 0x80 at byte 3, zeros up to 56, then the length 24.
        while (blockLength != BlockSizeInBytes - 8)
            write(0);
        for (int i = 7; i >= 0; i--)
            write((int) (bits >>> (i * 8)));
        int[] result = h.clone();
        reset();
        return result;
    }

    /** The 20-byte digest; resets the stream. */
    public byte[] getHashAsBytes() {
        int[] words = getHash();
        byte[] result = new byte[HashSizeInBytes];
        for (int i = 0; i < HashSizeInBytes; i++)
            result[i] = (byte) (words[i >> 2] >>> (24 - (i & 3) * 8));
        return result;
    }

    private void processBlock() {
        // Assembles each 32-bit word big-endian; the & 0xff masks keep sign extension from
        // spreading into the higher bits.
        for (int i = 0; i < 16; i++)
            w[i] = (block[i * 4] & 0xff) << 24 | (block[i * 4 + 1] & 0xff) << 16
                | (block[i * 4 + 2] & 0xff) << 8 | (block[i * 4 + 3] & 0xff);
        // Each later word is the rotated XOR of four earlier ones, and this fills the schedule up
        // to 80 words.
        for (int i = 16; i < 80; i++)
            w[i] = Integer.rotateLeft(w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16], 1);
        int a = h[0], b = h[1], c = h[2], d = h[3], e = h[4];
        for (int i = 0; i < 80; i++) {
            int f, k;
            if (i < 20) {
                f = (b & c) | (~b & d);
                k = 0x5a827999;
            } else if (i < 40) {
                f = b ^ c ^ d;
                k = 0x6ed9eba1;
            } else if (i < 60) {
                f = (b & c) | (b & d) | (c & d);
                k = 0x8f1bbcdc;
            } else {
                f = b ^ c ^ d;
                k = 0xca62c1d6;
            }
            // int addition wraps around modulo 2^32, which is the arithmetic the round needs.
            int t = Integer.rotateLeft(a, 5) + f + e + k + w[i];
            e = d;
            d = c;
            c = Integer.rotateLeft(b, 30);
            b = a;
            a = t;
        }
        h[0] += a;
        h[1] += b;
        h[2] += c;
        h[3] += d;
        h[4] += e;
        blockLength = 0;
    }
}
