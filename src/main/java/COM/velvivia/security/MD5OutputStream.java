/*
 * Computes an MD5 digest of every byte written to the stream, without forwarding the bytes
 * anywhere. Writes fill a 64-byte block buffer. Each full block is passed to processBuffer, which
 * runs four 16-step rounds and adds the result into the four-word state ABCD. getHash or
 * getHashAsBytes pads the pending tail, compresses the last block or blocks, returns the state and
 * then calls reset, so the same instance starts a new digest. clone copies the buffer and the
 * state arrays, so a partial digest can be forked and finished separately.
 */
package COM.velvivia.security;

import java.io.OutputStream;

public class MD5OutputStream extends OutputStream implements Cloneable
       {

        // Data needed by the MD5 algorithm
        static final int A = 0x67452301;
        static final int B = 0xefcdab89;
        static final int C = 0x98badcfe;
        static final int D = 0x10325476;

        /**
         * Left-rotate amounts for each step; each round cycles through its four values, so round 1
         * uses 7, 12, 17, 22, 7, 12 and so on.
         */
        static final int S11 = 7;
        static final int S12 = 12;
        static final int S13 = 17;
        static final int S14 = 22;
        static final int S21 = 5;
        static final int S22 = 9;
        static final int S23 = 14;
        static final int S24 = 20;
        static final int S31 = 4;
        static final int S32 = 11;
        static final int S33 = 16;
        static final int S34 = 23;
        static final int S41 = 6;
        static final int S42 = 10;
        static final int S43 = 15;
        static final int S44 = 21;

        /**
         * A block is 64 bytes, read as 16 little-endian words. Offset 56 is where the 8-byte
         * length field starts, so the 0x80 padding byte must fall below it.
         */
        static final int BlockSizeInBytes = 64;
        static final int BlockSizeInWords = BlockSizeInBytes / 4;
        static final int ShyBlockSizeInBytes = 56;
        static final int HashSizeInBytes = 16;

        // implementation data		
        byte[] BBuffer;
        /**
         * bytesToProcess counts bytes waiting in BBuffer and is always below 64 once a write
         * returns, because a full buffer is compressed at once. bytesProcessed counts bytes
         * already compressed and is always a multiple of 64.
         */
        int bytesToProcess = 0;
        long bytesProcessed = 0;
        /**
         * Running chaining state. Each processBuffer call adds its round result into it, and reset
         * restores the initial A to D values.
         */
        int[] ABCD;

        public MD5OutputStream()
                {
                // initialize must run first, because reset writes into the ABCD array that
                // initialize allocates.
                initialize();
                reset();
                }

        /**
         * Finishes the digest as four ints in A, B, C, D order. padBuffer fills the final block
         * and may compress one extra block itself; processBuffer then compresses the last one. The
         * state is copied before reset overwrites it.
         */
        public int[] getHash()
                {
                padBuffer();
                processBuffer();
                int[] tmp = ABCD.clone();
                reset();
                return tmp;
                }

        /**
         * Same finishing steps as getHash, then each state word is written low byte first, so a
         * word 0x67452301 becomes the bytes 01 23 45 67.
         */
        public byte[] getHashAsBytes()
                {
                byte[] tmp = new byte[HashSizeInBytes];
                padBuffer();
                processBuffer();
                for (int i = 0; i < 4; i++) {
                        tmp[i * 4] = (byte) (ABCD[i] & 0xff);
                        tmp[i * 4 + 1] = (byte) ((ABCD[i] >>> 8) & 0xff);
                        tmp[i * 4 + 2] = (byte) ((ABCD[i] >>> 16) & 0xff);
                        tmp[i * 4 + 3] = (byte) ((ABCD[i] >>> 24) & 0xff);
                        }
                reset();
                return tmp;
                }

        /**
         * super.clone alone would share BBuffer and ABCD with the original, so both arrays are
         * copied. The counters are primitives and are copied by value.
         */
        public Object clone() throws CloneNotSupportedException
                {
                MD5OutputStream mos = (MD5OutputStream) super.clone();
                mos.BBuffer = BBuffer.clone();
                mos.ABCD = ABCD.clone();
                return mos;
                }

        private void initialize()
                {
                BBuffer = new byte[BlockSizeInBytes];
                ABCD = new int[4];
                }

        /**
         * Empties the buffer by resetting the count, without zeroing the bytes. Stale bytes past
         * bytesToProcess are overwritten by later writes, or by padBuffer, before they are read.
         */
        public void reset()
                {
                ABCD[0] = A;
                ABCD[1] = B;
                ABCD[2] = C;
                ABCD[3] = D;
                bytesProcessed = 0;
                bytesToProcess = 0;
                }

        /**
         * The partial buffer is filled first. When the input reaches the remaining space, the
         * block is completed and compressed, then whole 64-byte chunks are compressed in turn, and
         * any tail under 64 bytes stays buffered. Example: with 10 bytes buffered and len 130, 54
         * bytes complete one block, 64 form a second block, and the last 12 stay in BBuffer.
         */
        public void write(byte[] b, int offset, int len)
                {
                int bytesLeft = BlockSizeInBytes - bytesToProcess;
                // The test is strict: when len equals the space left, the path below fills and
                // compresses the block, which keeps bytesToProcess below 64.
                if (len < bytesLeft) {
                        copyToInternalBuffer(b, offset, len);
                        return;
                        }

                copyToInternalBuffer(b, offset, bytesLeft);

                int bytesLeftAfterWritingToBuffer = len - bytesLeft;
                processBuffer();
                int newOffset = offset + bytesLeft;

                // Each chunk is staged through BBuffer because processBuffer reads only the
                // internal buffer.
                while (bytesLeftAfterWritingToBuffer >= BlockSizeInBytes) {
                        copyToInternalBuffer(b, newOffset, BlockSizeInBytes);
                        bytesLeftAfterWritingToBuffer -= BlockSizeInBytes;
                        processBuffer();
                        newOffset += BlockSizeInBytes;
                        }
                if (bytesLeftAfterWritingToBuffer > 0)
                        copyToInternalBuffer(b, newOffset, bytesLeftAfterWritingToBuffer);
                }

        public void write(int b)
                {
                // Only the low 8 bits of b are hashed.
                byte[] bb = new byte[] {
                        (byte) b
                };
                write(bb, 0, 1);
                }

        /** low performance update */
        private void copyToInternalBuffer(byte[] b, int offset, int copyLen)
                {
                // Copies byte by byte, starting at the current fill level. Callers keep
                // bytesToProcess + copyLen at most 64.
                for (int i = offset, j = bytesToProcess; j < (bytesToProcess + copyLen); j++, i++)
                        BBuffer[j] = b[i];
                bytesToProcess += copyLen;
                }

        /**
         * Appends the padding: a 0x80 byte, zeros up to offset 56, then the total message length
         * in bits as 8 little-endian bytes at offsets 56 to 63. Example: 3 bytes pending and
         * nothing processed gives 0x80 at offset 3 and the length 24 in byte 56. The caller
         * compresses the final block.
         */
        private void padBuffer()
                {
                int i;

                BBuffer[bytesToProcess] = (byte) 0x80;
                for (i = bytesToProcess + 1; i < ShyBlockSizeInBytes; i++)
                        BBuffer[i] = 0;

                // The length is taken before the extra compression below, because processBuffer
                // adds 64 to bytesProcessed.
                long bitsProcessed = ((long) bytesToProcess + bytesProcessed) * 8;

                // With 56 or more bytes pending, the 0x80 byte sits where the length belongs. So
                // this block is zero-filled and compressed, and a fresh zeroed block receives the
                // length. Example: 60 pending bytes give 0x80 at offset 60 and zeros at 61 to 63,
                // then compression, then zeros at 0 to 55.
                if (bytesToProcess >= ShyBlockSizeInBytes) {
                        for (i = bytesToProcess + 1; i < BlockSizeInBytes; i++)
                                BBuffer[i] = 0;
                        processBuffer();
                        for (i = 0; i < ShyBlockSizeInBytes; i++)
                                BBuffer[i] = 0;
                        }
                // i from 1 to 8 writes offsets 56 to 63, lowest byte first, shifting the count
                // right by 8 each time.
                for (i = 1; i < 9; i++) {
                        BBuffer[BlockSizeInBytes - (9 - i)] = (byte) (bitsProcessed & 0xff);
                        bitsProcessed = bitsProcessed >>> 8;
                        }
                }

        /**
         * Compresses the 64 bytes in BBuffer into ABCD. The working values sit in one-element
         * arrays so that FF, GG, HH and II can update whichever variable is passed first. The
         * argument order rotates each step, so the roles of a, b, c and d shift.
         */
        private void processBuffer()
                {
                int a[] = new int[] {
                        ABCD[0]
                };
                int b[] = new int[] {
                        ABCD[1]
                };
                int c[] = new int[] {
                        ABCD[2]
                };
                int d[] = new int[] {
                        ABCD[3]
                };

                // Purpose: get input, 1 word at a time (4 bytes)
                // Inputs : none
                // Change : none
                // Outputs: x[]      - contains a word (0 to 15) read in chunks of four bytes
                int[] x = new int[BlockSizeInWords];
                // Bytes are assembled little-endian; masking with 0xff stops sign extension, so
                // the bytes 01 02 03 80 give 0x80030201.
                for (int i = 0; i < BlockSizeInWords; i++)
                        x[i] = ((int) (BBuffer[i * 4]) & 0x00ff) | (((int) (BBuffer[i * 4 + 1]) & 0x00ff) << 8)
                                | (((int) (BBuffer[i * 4 + 2]) & 0x00ff) << 16) | (((int) (BBuffer[i * 4 + 3]) & 0x00ff) << 24);

                // Purpose: Perform MD5 algorithms on inputs
                // Inputs : x[]      - current word
                //          a,b,c,d  - contains computation
                //          S11,S12  - shift constants
                // Change : a,b,c,d
                // Outputs: a,b,c,d

                /* Round 1 */
                FF(a, b, c, d, x[0], S11, 0xd76aa478); /* 1 */
                FF(d, a, b, c, x[1], S12, 0xe8c7b756); /* 2 */
                FF(c, d, a, b, x[2], S13, 0x242070db); /* 3 */
                FF(b, c, d, a, x[3], S14, 0xc1bdceee); /* 4 */
                FF(a, b, c, d, x[4], S11, 0xf57c0faf); /* 5 */
                FF(d, a, b, c, x[5], S12, 0x4787c62a); /* 6 */
                FF(c, d, a, b, x[6], S13, 0xa8304613); /* 7 */
                FF(b, c, d, a, x[7], S14, 0xfd469501); /* 8 */
                FF(a, b, c, d, x[8], S11, 0x698098d8); /* 9 */
                FF(d, a, b, c, x[9], S12, 0x8b44f7af); /* 10 */
                FF(c, d, a, b, x[10], S13, 0xffff5bb1); /* 11 */
                FF(b, c, d, a, x[11], S14, 0x895cd7be); /* 12 */
                FF(a, b, c, d, x[12], S11, 0x6b901122); /* 13 */
                FF(d, a, b, c, x[13], S12, 0xfd987193); /* 14 */
                FF(c, d, a, b, x[14], S13, 0xa679438e); /* 15 */
                FF(b, c, d, a, x[15], S14, 0x49b40821); /* 16 */

                /* Round 2 */
                GG(a, b, c, d, x[1], S21, 0xf61e2562); /* 17 */
                // This round takes word (1 + 5k) mod 16 at step k: x[1], x[6], x[11], x[0] and so
                // on.
                GG(d, a, b, c, x[6], S22, 0xc040b340); /* 18 */
                GG(c, d, a, b, x[11], S23, 0x265e5a51); /* 19 */
                GG(b, c, d, a, x[0], S24, 0xe9b6c7aa); /* 20 */
                GG(a, b, c, d, x[5], S21, 0xd62f105d); /* 21 */
                GG(d, a, b, c, x[10], S22, 0x2441453); /* 22 */
                GG(c, d, a, b, x[15], S23, 0xd8a1e681); /* 23 */
                GG(b, c, d, a, x[4], S24, 0xe7d3fbc8); /* 24 */
                GG(a, b, c, d, x[9], S21, 0x21e1cde6); /* 25 */
                GG(d, a, b, c, x[14], S22, 0xc33707d6); /* 26 */
                GG(c, d, a, b, x[3], S23, 0xf4d50d87); /* 27 */
                GG(b, c, d, a, x[8], S24, 0x455a14ed); /* 28 */
                GG(a, b, c, d, x[13], S21, 0xa9e3e905); /* 29 */
                GG(d, a, b, c, x[2], S22, 0xfcefa3f8); /* 30 */
                GG(c, d, a, b, x[7], S23, 0x676f02d9); /* 31 */
                GG(b, c, d, a, x[12], S24, 0x8d2a4c8a); /* 32 */

                /* Round 3 */
                HH(a, b, c, d, x[5], S31, 0xfffa3942); /* 33 */
                // This round takes word (5 + 3k) mod 16 at step k: x[5], x[8], x[11], x[14], x[1]
                // and so on.
                HH(d, a, b, c, x[8], S32, 0x8771f681); /* 34 */
                HH(c, d, a, b, x[11], S33, 0x6d9d6122); /* 35 */
                HH(b, c, d, a, x[14], S34, 0xfde5380c); /* 36 */
                HH(a, b, c, d, x[1], S31, 0xa4beea44); /* 37 */
                HH(d, a, b, c, x[4], S32, 0x4bdecfa9); /* 38 */
                HH(c, d, a, b, x[7], S33, 0xf6bb4b60); /* 39 */
                HH(b, c, d, a, x[10], S34, 0xbebfbc70); /* 40 */
                HH(a, b, c, d, x[13], S31, 0x289b7ec6); /* 41 */
                HH(d, a, b, c, x[0], S32, 0xeaa127fa); /* 42 */
                HH(c, d, a, b, x[3], S33, 0xd4ef3085); /* 43 */
                HH(b, c, d, a, x[6], S34, 0x4881d05); /* 44 */
                HH(a, b, c, d, x[9], S31, 0xd9d4d039); /* 45 */
                HH(d, a, b, c, x[12], S32, 0xe6db99e5); /* 46 */
                HH(c, d, a, b, x[15], S33, 0x1fa27cf8); /* 47 */
                HH(b, c, d, a, x[2], S34, 0xc4ac5665); /* 48 */

                /* Round 4 */
                II(a, b, c, d, x[0], S41, 0xf4292244); /* 49 */
                // This round takes word 7k mod 16 at step k: x[0], x[7], x[14], x[5] and so on.
                II(d, a, b, c, x[7], S42, 0x432aff97); /* 50 */
                II(c, d, a, b, x[14], S43, 0xab9423a7); /* 51 */
                II(b, c, d, a, x[5], S44, 0xfc93a039); /* 52 */
                II(a, b, c, d, x[12], S41, 0x655b59c3); /* 53 */
                II(d, a, b, c, x[3], S42, 0x8f0ccc92); /* 54 */
                II(c, d, a, b, x[10], S43, 0xffeff47d); /* 55 */
                II(b, c, d, a, x[1], S44, 0x85845dd1); /* 56 */
                II(a, b, c, d, x[8], S41, 0x6fa87e4f); /* 57 */
                II(d, a, b, c, x[15], S42, 0xfe2ce6e0); /* 58 */
                II(c, d, a, b, x[6], S43, 0xa3014314); /* 59 */
                II(b, c, d, a, x[13], S44, 0x4e0811a1); /* 60 */
                II(a, b, c, d, x[4], S41, 0xf7537e82); /* 61 */
                II(d, a, b, c, x[11], S42, 0xbd3af235); /* 62 */
                II(c, d, a, b, x[2], S43, 0x2ad7d2bb); /* 63 */
                II(b, c, d, a, x[9], S44, 0xeb86d391); /* 64 */

                // Purpose: add the results in a,b,c,d to ABCD
                // Inputs : a,b,c,d, ABCD
                // Change : ABCD
                // Outputs: ABCD
                ABCD[0] += a[0];
                ABCD[1] += b[0];
                ABCD[2] += c[0];
                ABCD[3] += d[0];
                // The block is counted only after it is folded in; padBuffer relies on this total
                // for the bit length.
                bytesProcessed += BlockSizeInBytes;
                // The next copy starts at offset 0.
                bytesToProcess = 0; // clear buffer
                }

        /**
         * One step: add the round function of the other three words, the message word and the step
         * constant to a, rotate left by s, then add b. All sums wrap modulo 2^32, as Java int
         * overflow does.
         */
        void FF(int[] a, int[] b, int[] c, int[] d, int x, int s, int ac)
                {
                a[0] += F(b[0], c[0], d[0]) + x + ac;
                a[0] = rotateLeft(a[0], s);
                a[0] += b[0];
                }

        /**
         * Same step shape as FF, with G as the mixing function.
         */
        void GG(int[] a, int[] b, int[] c, int[] d, int x, int s, int ac)
                {
                a[0] += G(b[0], c[0], d[0]) + x + ac;
                a[0] = rotateLeft(a[0], s);
                a[0] += b[0];
                }

        void HH(int[] a, int[] b, int[] c, int[] d, int x, int s, int ac)
                {
                a[0] += H(b[0], c[0], d[0]) + x + ac;
                a[0] = rotateLeft(a[0], s);
                a[0] += b[0];
                }

        void II(int[] a, int[] b, int[] c, int[] d, int x, int s, int ac)
                {
                a[0] += I(b[0], c[0], d[0]) + x + ac;
                a[0] = rotateLeft(a[0], s);
                a[0] += b[0];
                }

        int F(int x, int y, int z)
                {
                // Bitwise select: where x has a 1, y's bit is taken, otherwise z's bit.
                return (x & y) | (~x & z);
                }

        int G(int x, int y, int z)
                {
                // Select by z: where z has a 1, x's bit is taken, otherwise y's bit.
                return (x & z) | (y & ~z);
                }

        int H(int x, int y, int z)
                {
                // Bitwise parity of the three inputs.
                return x ^ y ^ z;
                }

        int I(int x, int y, int z)
                {
                return y ^ (x | ~z);
                }

        int rotateLeft(int x, int n)
                {
                // Rotation built from two shifts; >>> keeps the sign bit from spreading. Callers
                // pass n from 4 to 23, so neither shift amount reaches 32.
                return (x << n) | (x >>> (32 - n));
                }

        }
