/*
 * Starts a second JVM whose rom: URLs read from a temporary directory given as the ROM image, and
 * checks what main() prints for a present file and a missing one. The protocol handler packages
 * property lets new URL accept the rom: scheme. main() prints each file's text or the IOException,
 * then moves on to the next URL.
 */
package zip;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.URL;
import java.nio.file.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** rom: URLs read the stand-in's ROM image (a directory given when the JVM starts). */
class RomTest {

    @Test
    void romUrlReadsAFileOfTheRomImage(@TempDir Path dir) throws Exception {
        Files.write(dir.resolve("hello.txt"), "hello from the ROM image\n".getBytes());
        Files.write(dir.resolve("other.txt"), new byte[3]);
        String out = ZipFilesTest.exec("java", "@target/jvm.options", "-Dvelvivia.rom.image=" + dir,
            "-Djava.protocol.handler.pkgs=COM.velvivia.www.protocols", "-cp", "target/test-classes",
            "zip.RomTest", "rom:hello.txt", "rom:missing.txt");
        // println of an exception prints its class name, a colon and the message.
        assertEquals("hello from the ROM image\njava.io.IOException: no ROMized file named 'missing.txt' found\n", out);
    }

    /** The program: prints what each rom: URL reads. */
    public static void main(String[] a) throws Exception {
        for (String u : a) {
            try {
                System.out.print(new String(CompressionTest.readAll(new URL(u).openStream())));
            } catch (IOException e) {
                // Caught per URL, so the process still exits 0, which exec() requires.
                System.out.println(e);
            }
        }
    }
}
