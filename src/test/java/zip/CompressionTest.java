/*
 * Round-trips data through Deflater and Inflater, the GZIP streams and the CRC32 and Adler32
 * checksums, and checks that corrupt input is rejected. text() gives exactly n bytes of numbered
 * lines as the data for every test, and readAll() drains any stream. trickle() hands out bytes at
 * most three at a time, so readers must cope with short reads. ZipFilesTest and RomTest reuse
 * these helpers.
 */
package zip;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.*;
import java.util.Arrays;
import java.util.zip.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Deflater, Inflater, the GZIP streams and the checksums, on the stand-in (zlib natives). */
class CompressionTest {

    static byte[] text(int n) {
        StringBuilder sb = new StringBuilder();
        // Appends whole lines until there are at least n chars, then cuts to n; an n of 0 gives an
        // empty array.
        for (int i = 0; sb.length() < n; i++) sb.append("line ").append(i).append(" of the text\n");
        return sb.substring(0, n).getBytes();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[777];
        for (int k; (k = in.read(b)) != -1;) out.write(b, 0, k);
        return out.toByteArray();
    }

    /** The bytes, at most three a read, as a pipe or socket may give them. */
    static InputStream trickle(byte[] b) {
        return new FilterInputStream(new ByteArrayInputStream(b)) {
            public int read(byte[] buf, int off, int len) throws IOException {
                // Only array reads are capped; a single-byte read() goes straight through to the
                // wrapped stream.
                return super.read(buf, off, Math.min(len, 3));
            }
        };
    }

    @Test
    void deflaterAndInflaterRoundTripAtEachLevelAndFormat() throws Exception {
        byte[] buf = new byte[500];
        // 0 and 1 byte are the edge cases; 300000 bytes take many deflate calls through the
        // 500-byte buffer.
        for (int n : new int[] {0, 1, 1000, 300000})
            for (int level : new int[] {0, 1, 9, Deflater.DEFAULT_COMPRESSION})
                for (boolean nowrap : new boolean[] {false, true}) {
                    byte[] in = text(n);
                    // nowrap gives raw deflate data with no zlib header or Adler-32 trailer, and
                    // the Inflater must be built with the same setting.
                    Deflater d = new Deflater(level, nowrap);
                    d.setInput(in);
                    d.finish();
                    ByteArrayOutputStream z = new ByteArrayOutputStream();
                    while (!d.finished()) z.write(buf, 0, d.deflate(buf));
                    assertEquals(n, d.getBytesRead());
                    Inflater inf = new Inflater(nowrap);
                    inf.setInput(z.toByteArray());
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    while (!inf.finished()) out.write(buf, 0, inf.inflate(buf));
                    assertArrayEquals(in, out.toByteArray(), n + " bytes at level " + level + (nowrap ? " raw" : ""));
                }
    }

    @Test
    void presetDictionaryIsAskedForAndUsed() throws Exception {
        byte[] dict = "the text of line".getBytes();
        Deflater d = new Deflater();
        // Set before any deflate, so the zlib header records the dictionary's Adler-32 and the
        // reader must supply the dictionary.
        d.setDictionary(dict);
        d.setInput(text(300));
        d.finish();
        byte[] z = new byte[400];
        int zlen = d.deflate(z);
        Inflater inf = new Inflater();
        inf.setInput(z, 0, zlen);
        byte[] out = new byte[400];
        // Inflation stops at the header with no output and asks for the dictionary; getAdler gives
        // the checksum it expects.
        assertEquals(0, inf.inflate(out));
        assertTrue(inf.needsDictionary());
        Adler32 a = new Adler32();
        a.update(dict);
        // getAdler returns an int and getValue a long, hence the cast.
        assertEquals((int) a.getValue(), inf.getAdler());
        inf.setDictionary(dict);
        assertEquals(300, inf.inflate(out));
        assertArrayEquals(text(300), Arrays.copyOf(out, 300));
    }

    @Test
    void gzipStreamsRoundTripAndReadTheGzipTool(@TempDir Path dir) throws Exception {
        // 511 and 512 sit on either side of GZIPInputStream's default 512-byte buffer.
        for (int n : new int[] {0, 1, 511, 512, 100000}) {
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            GZIPOutputStream out = new GZIPOutputStream(z);
            out.write(text(n));
            out.close();
            assertArrayEquals(text(n), readAll(new GZIPInputStream(new ByteArrayInputStream(z.toByteArray()))), n + " bytes");
            assertArrayEquals(text(n), readAll(new GZIPInputStream(trickle(z.toByteArray()))), n + " bytes, a few a read");
        }
        // gzip's own header names the file (FNAME)
        Path f = dir.resolve("t.txt");
        Files.write(f, text(50000));
        // Needs the gzip tool on the path; -k keeps t.txt beside the new t.txt.gz.
        Process p = new ProcessBuilder("gzip", "-k", f.toString()).start();
        assertEquals(0, p.waitFor());
        assertArrayEquals(text(50000), readAll(new GZIPInputStream(Files.newInputStream(dir.resolve("t.txt.gz")))));
    }

    @Test
    void gzipHeaderWithItsOwnCrcIsRead() throws Exception {
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        GZIPOutputStream out = new GZIPOutputStream(z);
        out.write(text(1000));
        out.close();
        byte[] plain = z.toByteArray(), hcrc = new byte[plain.length + 2];
        System.arraycopy(plain, 0, hcrc, 0, 10);
        // Byte 3 is the FLG field; the two inserted bytes at offsets 10 and 11 stay zero, as the
        // new array was.
        hcrc[3] |= 2; // FHCRC: two bytes of header CRC follow the fixed header
        System.arraycopy(plain, 10, hcrc, 12, plain.length - 10);
        assertArrayEquals(text(1000), readAll(new GZIPInputStream(new ByteArrayInputStream(hcrc))));
    }

    @Test
    void checksumsGiveTheKnownValues() {
        CRC32 crc = new CRC32();
        crc.update("123456789".getBytes());
        // The standard CRC-32 check value for 123456789.
        assertEquals(0xCBF43926L, crc.getValue());
        Adler32 a = new Adler32();
        a.update("Wikipedia".getBytes(), 0, 9);
        assertEquals(0x11E60398L, a.getValue());
        a.reset();
        a.update('a');
        // For 'a', Adler32's sums are 1+97=0x62 and 0+0x62=0x62, which packs to 0x00620062.
        assertEquals(0x00620062L, a.getValue());
    }

    @Test
    void corruptStreamsAreRejected() throws Exception {
        Inflater inf = new Inflater();
        inf.setInput("not a zlib stream".getBytes());
        // The first two bytes do not form a valid zlib header.
        assertThrows(DataFormatException.class, () -> inf.inflate(new byte[100]));

        ByteArrayOutputStream z = new ByteArrayOutputStream();
        GZIPOutputStream out = new GZIPOutputStream(z);
        out.write(text(5000));
        out.close();
        byte[] body = z.toByteArray();
        // Byte 12 lies past the 10-byte header, inside the compressed data.
        body[12] ^= 0x55;
        assertThrows(ZipException.class, () -> readAll(new GZIPInputStream(new ByteArrayInputStream(body))));
        byte[] trailer = z.toByteArray();
        // The 8-byte trailer holds the CRC-32 and then the size, both little-endian; length-6 is
        // the CRC's third byte, so the CRC check fails.
        trailer[trailer.length - 6] ^= 1;
        IOException e = assertThrows(IOException.class, () -> readAll(new GZIPInputStream(new ByteArrayInputStream(trailer))));
        assertEquals("Corrupt GZIP trailer", e.getMessage());
    }
}
