/*
 * Tests the library's byte and char streams: a chain of piped, buffered, data and sequence streams
 * fed by a writer thread, reader skips, line editing and echo in CookedInputStream, unconnected
 * pipes, and word wrapping in PrettyPrintStream.
 */
package core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.*;
import java.time.Duration;

import org.junit.jupiter.api.Test;

import COM.velvivia.io.CookedInputStream;
import COM.velvivia.io.PrettyPrintStream;

/** The library's byte and char streams carry data end to end. */
class StreamsTest {

    @Test
    void streamsCarryDataEndToEnd() throws Exception {
        PipedInputStream pin = new PipedInputStream();
        // The 8-byte output buffer and the 4-byte input buffer make the data cross the pipe in
        // several pieces.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new PipedOutputStream(pin), 8));
        Thread writer = new Thread(() -> {
            try {
                out.writeLong(-7L);
                out.writeUTF("\u00e9t\u00e9\n\u65e5");
                // Closing flushes the buffer and ends the pipe, so the sequence moves on to its
                // one-byte stream.
                out.close();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        writer.start();
        SequenceInputStream seq = new SequenceInputStream(new BufferedInputStream(pin, 4), new ByteArrayInputStream(new byte[] { 1 }));
        DataInputStream in = new DataInputStream(seq);
        assertEquals(-7L, in.readLong());
        String text = in.readUTF();
        assertEquals(1, in.read());
        assertEquals(-1, in.read());
        CharArrayWriter chars = new CharArrayWriter();
        chars.write(text + "\r\nlast");
        // The inner three-char buffer can split the \r\n pair; it still counts as one line end, so
        // the numbers run 1, 2, 3.
        LineNumberReader lines = new LineNumberReader(new BufferedReader(new CharArrayReader(chars.toCharArray()), 3));
        StringBuilder seen = new StringBuilder();
        for (String line; (line = lines.readLine()) != null; ) {
            seen.append(lines.getLineNumber()).append(line).append('|');
        }
        assertEquals("1\u00e9t\u00e9|2\u65e5|3last|", seen.toString());
    }

    @Test
    void readersSkipWhatIsAskedAndNoMore() throws IOException {
        char[] text = new char[20000];
        text[10000] = 'x';
        Reader r = new InputStreamReader(new ByteArrayInputStream(new String(text).getBytes("UTF-8")), "UTF-8");
        // The chars are NUL, one byte each in UTF-8, and skip must land exactly before the x, past
        // the reader's buffering.
        assertEquals(10000, r.skip(10000));
        assertEquals('x', r.read());
        CharArrayReader c = new CharArrayReader("abc".toCharArray());
        c.read();
        // skip stops at the end and returns the two chars that were left.
        assertEquals(2, c.skip(Long.MAX_VALUE));
        assertEquals(-1, c.read());
    }

    @Test
    void cookedInputEditsLinesAndKeepsTheLastOne() throws IOException {
        ByteArrayOutputStream echo = new ByteArrayOutputStream();
        // The echo gets what a terminal shows: the backspace erases x as \b, space, \b.
        CookedInputStream in = new CookedInputStream(new ByteArrayInputStream("abx\bc\r\nend".getBytes("ISO-8859-1")), echo);
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1; ) {
            got.write(c);
        }
        // The \r\n ending comes out as the platform line separator, and the unterminated last line
        // still arrives at end of input.
        assertEquals("abc" + System.lineSeparator() + "end", got.toString("ISO-8859-1"));
        assertEquals("abx\b \bc\r\nend", echo.toString("ISO-8859-1"));
    }

    @Test
    void cookedBackspaceAfterAPartlyHandedOutLineKeepsWhatWasRead() throws IOException {
        CookedInputStream in = new CookedInputStream(new ByteArrayInputStream("abc\bd\n".getBytes("ISO-8859-1")), 4, null);
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1; ) {
            got.write(c);
        }
        // c stays in the result, since it had been read before the backspace came, and d follows
        // it.
        assertEquals("abcd" + System.lineSeparator(), got.toString("ISO-8859-1"));
    }

    @Test
    void writingToAnUnconnectedPipeIsAnIOException() {
        assertEquals("Pipe not opened", assertThrows(IOException.class, () -> new PipedOutputStream().write(1)).getMessage());
        assertThrows(IOException.class, () -> new PipedOutputStream().write(new byte[2], 0, 2));
    }

    /** The line as a PrettyPrintStream of width 12 and indent 2 prints it, within five seconds. */
    private static String prettyPrinted(String line) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        PrettyPrintStream p = new PrettyPrintStream(new PrintStream(b), 12, 2);
        // The print runs in another thread that is abandoned after five seconds, so a wrap loop
        // that never ends fails the test instead of hanging it.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> p.println(line));
        p.flush();
        return b.toString();
    }

    @Test
    void prettyPrintPutsAWordLongerThanTheLineOnALineOfItsOwn() {
        // At width 12 with indent 2 the 16-letter word can't fit, so it takes a line of its own;
        // each broken line keeps its trailing space.
        assertEquals(String.join(System.lineSeparator(), "  to ", "  abcdefghijklmnop ", "  end", ""),
            prettyPrinted("to abcdefghijklmnop end"));
    }

    @Test
    void prettyPrintKeepsAFirstWordThatEndsJustBeforeTheWidth() {
        // Indent 2, nine letters and one space make 12, the width, so the first line holds just
        // that word; the second space starts the next line after the indent.
        assertEquals(String.join(System.lineSeparator(), "  abcdefghi ", "   more text", ""),
            prettyPrinted("abcdefghi  more text"));
    }
}
