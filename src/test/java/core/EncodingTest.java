/*
 * Round-trips text through the library's encoders and its InputStreamReader for each named
 * encoding, checks supplementary chars against the platform's getBytes, and checks what bad input
 * becomes. write drives an encoder the way a stream writer would: output stream first, then chars,
 * then flush. read takes five chars per call, so decoding state must carry across calls.
 */
package core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import COM.velvivia.io.Encoder;

/** Text written by the library's encoders, as OutputStreamWriter drives them, and read back by its InputStreamReader. */
class EncodingTest {

    static byte[] write(String encoding, String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Encoder encoder = Encoder.newEncoder(encoding);
        encoder.setOutputStream(out);
        encoder.setChars(text.toCharArray(), 0, text.length());
        // The bytes are collected from out only after flush.
        encoder.flush();
        return out.toByteArray();
    }

    static String read(String encoding, byte[] bytes) throws IOException {
        Reader in = new InputStreamReader(new ByteArrayInputStream(bytes), encoding);
        StringBuilder text = new StringBuilder();
        char[] chunk = new char[5];
        for (int n; (n = in.read(chunk, 0, chunk.length)) > 0; ) {
            text.append(chunk, 0, n);
        }
        return text.toString();
    }

    @Test
    void eachEncodingReadsBackWhatItWrote() throws IOException {
        String bmp = "Gr\u00fc\u00dfe \u0395\u03bb\u03bb\u03ac\u03b4\u03b1 \u65e5\u672c \u20ac";
        String[][] cases = { { "ASCII", "plain text ~" }, { "ISO8859_1", "Gr\u00fc\u00dfe \u00a3\u00ff" },
            { "Cp1252", "\u20ac \u201cq\u201d \u2122" }, { "UTF8", "\u65e5" + bmp }, { "UTF-16", bmp }, { "UTF-16BE", bmp },
            { "UTF-16LE", bmp }, { "UnicodeBig", bmp }, { "UnicodeLittle", bmp }, { "UTF16BE", bmp }, { "UTF16LE", bmp }, { "ISO-8859-2", "\u0141\u00f3d\u017a" } };
        // 8191 bytes first, so that in UTF-8 a char straddles the end of the reader's 8 KiB buffer.
        String pad = new String(new char[8191]).replace('\0', 'a');
        for (String[] c : cases) {
            // The encoding name is the failure message, so a failing case names itself.
            assertEquals(pad + c[1], read(c[0], write(c[0], pad + c[1])), c[0]);
        }
    }

    @Test
    void supplementaryCharsAreWrittenAsTheirCodePoints() throws IOException {
        // Three surrogate pairs; the expected bytes come from the platform's own UTF-8 and
        // UTF-16BE encoders, which write each pair as one code point.
        String text = "a\ud83d\ude00 \ud880\udc00 \udb80\udc00b";
        assertArrayEquals(text.getBytes("UTF-8"), write("UTF8", text));
        assertArrayEquals(text.getBytes("UTF-16BE"), write("UTF-16BE", text));
    }

    @Test
    void charsetReaderReadsASupplementaryCharOneCharAtATime() throws IOException {
        Reader in = new InputStreamReader(new ByteArrayInputStream("a\ud83d\ude00b".getBytes("UTF-8")), StandardCharsets.UTF_8);
        StringBuilder text = new StringBuilder();
        // One char per read, so the reader must return the high surrogate and keep the low one for
        // the next call.
        for (int c; (c = in.read()) != -1; ) {
            text.append((char) c);
        }
        assertEquals("a\ud83d\ude00b", text.toString());
    }

    @Test
    void malformedUtf8BecomesReplacementChars() throws IOException {
        byte[] bad = { 'A', (byte) 0xC3, '(', (byte) 0xFF, (byte) 0xE2, (byte) 0x82, 'C' };
        // Each byte that can't start or finish a sequence becomes one U+FFFD: 0xC3 cut short by
        // '(', then 0xFF, 0xE2 and 0x82, the last two cut short by C.
        assertEquals("A\ufffd(\ufffd\ufffd\ufffdC", read("UTF8", bad));
    }

    @Test
    void unmappableCharsBecomeQuestionMarks() throws IOException {
        // Each unmappable char becomes one '?': é and € have no ASCII byte, and € has none in ISO
        // 8859-1.
        assertEquals("a??b", new String(write("ASCII", "a\u00e9\u20acb"), "ISO-8859-1"));
        assertEquals("a?b", new String(write("ISO8859_1", "a\u20acb"), "ISO-8859-1"));
    }
}
