/*
 * Tests the library's zip classes by running main() in a child JVM. run() copies the java/util/zip
 * classes named in the exclusion list into target/zipclasses, rewrites target/jvm.options to put
 * that directory first on the java.base patch, and launches this class with "write" or "read".
 * Each test compares the child's output with listing(), which prints name, size and CRC-32 per
 * file in name order. exec() runs any command with stderr merged into its output, and fails on a
 * timeout or a nonzero exit.
 */
package zip;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.zip.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Zip files through the library's ZipOutputStream, ZipFile and ZipInputStream. HotSpot can't
 * take them (nor their ZipEntry) in the test JVM, which reads jars through the JDK's; so main()
 * below runs them in a JVM of its own, on a directory class path, with them patched in.
 */
class ZipFilesTest {

    @TempDir
    Path dir;

    static String run(String... args) throws Exception {
        Path extra = Files.createDirectories(Paths.get("target/zipclasses").toAbsolutePath());
        for (String line : Files.readAllLines(Paths.get("stubs/hotspot-excluded.txt"))) {
            // The class path is the first whitespace-separated token; other packages are skipped.
            String name = line.split("\\s+")[0];
            if (!name.startsWith("java/util/zip/")) continue;
            Files.createDirectories(extra.resolve("java/util/zip"));
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(Paths.get("target/classes/java/util/zip"),
                    name.substring(14) + "{,$*}.class")) {
                for (Path c : ds) Files.copy(c, extra.resolve("java/util/zip").resolve(c.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Path opts = extra.resolve("jvm.options");
        List<String> lines = new ArrayList<>();
        for (String l : Files.readAllLines(Paths.get("target/jvm.options")))
            lines.add(l.replace("--patch-module java.base=", "--patch-module java.base=" + extra + File.pathSeparator));
        Files.write(opts, lines);
        // The @ prefix names a JVM argument file that holds the rewritten options.
        List<String> cmd = new ArrayList<>(Arrays.asList("java", "@" + opts, "-cp", "target/test-classes", "zip.ZipFilesTest"));
        cmd.addAll(Arrays.asList(args));
        return exec(cmd.toArray(new String[0]));
    }

    static String exec(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Waits up to 60 seconds before reading any output; the assertion message names the
        // command.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), "timed out: " + cmd[0]);
        String out = new String(CompressionTest.readAll(p.getInputStream()));
        // The output is the failure message, so a crash in the child shows its output.
        assertEquals(0, p.exitValue(), out);
        return out;
    }

    static String listing(Map<String, byte[]> files) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, byte[]> e : files.entrySet()) {
            CRC32 crc = new CRC32();
            crc.update(e.getValue());
            // One line per file gives its name, length and CRC value; maps in the same sorted
            // order give equal text.
            sb.append(e.getKey()).append(' ').append(e.getValue().length).append(' ').append(crc.getValue()).append('\n');
        }
        return sb.toString();
    }

    static Map<String, byte[]> files() {
        Map<String, byte[]> files = new TreeMap<>();
        // Empty, one-byte and large files cover the size edge cases, and TreeMap keeps them sorted
        // by name.
        files.put("a/empty.txt", new byte[0]);
        files.put("a/one.txt", CompressionTest.text(1));
        files.put("big.txt", CompressionTest.text(200000));
        return files;
    }

    @Test
    void zipWrittenByTheLibraryIsAcceptedByUnzipAndReadBack() throws Exception {
        String zip = dir.resolve("out.zip").toString();
        run("write", zip);
        // unzip -t checks every entry's CRC and reports no errors only if all of them pass.
        assertTrue(exec("unzip", "-t", zip).contains("No errors detected"));
        String l = listing(files());
        assertEquals("ZipFile\n" + l + "ZipInputStream\n" + l, run("read", zip));
    }

    @Test
    void zipMadeByTheZipToolIsRead() throws Exception {
        for (Map.Entry<String, byte[]> e : files().entrySet()) {
            Files.createDirectories(dir.resolve(e.getKey()).getParent());
            Files.write(dir.resolve(e.getKey()), e.getValue());
        }
        // -D leaves out directory entries, so the archive lists only the three files; big.txt is
        // deflated and the two small files are stored with -0.
        exec("sh", "-c", "cd " + dir + " && zip -q -D t.zip big.txt && zip -q -D -0 t.zip a/empty.txt a/one.txt");
        String l = listing(files());
        assertEquals("ZipFile\n" + l + "ZipInputStream\n" + l, run("read", dir.resolve("t.zip").toString()));
    }

    @Test
    void zipWithALongCommentIsRead() throws Exception {
        Files.write(dir.resolve("one.txt"), CompressionTest.text(1));
        Files.write(dir.resolve("comment"), CompressionTest.text(3000));
        // -z reads the archive comment from standard input; 3000 bytes of it put the end record
        // well before the end of the file.
        exec("sh", "-c", "cd " + dir + " && zip -q t.zip one.txt && zip -q -z t.zip < comment");
        String l = listing(Collections.singletonMap("one.txt", CompressionTest.text(1)));
        assertEquals("ZipFile\n" + l + "ZipInputStream\n" + l, run("read", dir.resolve("t.zip").toString()));
    }

    @Test
    void corruptEntryGivesZipException() throws Exception {
        Path zip = dir.resolve("out.zip");
        run("write", zip.toString());
        byte[] b = Files.readAllBytes(zip);
        b[b.length / 2] ^= 0x5a;
        Files.write(zip, b);
        // The child catches the ZipException and prints it, so it exits 0 and run() returns the
        // text.
        assertTrue(run("read", zip.toString()).contains("java.util.zip.ZipException"));
    }

    /** The program: "write ZIP" stores files(); "read ZIP" lists and reads it both ways (the stream a few bytes a read). */
    public static void main(String[] a) throws IOException {
        if (a[0].equals("write")) {
            // Closing writes the central directory; putNextEntry closes the entry before it.
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(a[1]))) {
                for (Map.Entry<String, byte[]> e : files().entrySet()) {
                    out.putNextEntry(new ZipEntry(e.getKey()));
                    out.write(e.getValue());
                }
            }
            return;
        }
        try {
            Map<String, byte[]> got = new TreeMap<>();
            ZipFile zf = new ZipFile(a[1]);
            for (Enumeration<? extends ZipEntry> en = zf.entries(); en.hasMoreElements();) {
                ZipEntry e = en.nextElement();
                // Looks each entry up again by name, so getEntry is tested as well as entries().
                got.put(e.getName(), CompressionTest.readAll(zf.getInputStream(zf.getEntry(e.getName()))));
            }
            zf.close();
            System.out.print("ZipFile\n" + listing(got));
            got.clear();
            // The stream pass gets the file's bytes a few at a time.
            ZipInputStream in = new ZipInputStream(CompressionTest.trickle(Files.readAllBytes(Paths.get(a[1]))));
            // readAll stops at the end of the current entry, where the stream returns -1 until the
            // next getNextEntry.
            for (ZipEntry e; (e = in.getNextEntry()) != null;) got.put(e.getName(), CompressionTest.readAll(in));
            System.out.print("ZipInputStream\n" + listing(got));
        } catch (ZipException e) {
            System.out.println(e);
        }
    }
}
