package files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilePermission;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The library's file streams and FileDescriptor on the stand-in, over real files; FilePermission. */
class FileStreamsTest {
    @TempDir
    Path dir;

    @Test
    void streamsWriteAppendAndRead() throws IOException {
        assertTrue(FileOutputStream.class.getResource("FileOutputStream.class").toString().contains("/patch/"));
        File f = dir.resolve("a.txt").toFile();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write("hello ".getBytes());
            out.write('w');
        }
        try (FileOutputStream out = new FileOutputStream(f, true)) {
            out.write("orld".getBytes());
        }
        try (FileInputStream in = new FileInputStream(f)) {
            assertEquals(11, in.available());
            assertEquals(2, in.skip(2));
            assertEquals('l', in.read());
            byte[] b = new byte[20];
            assertEquals("lo world", new String(b, 0, in.read(b)));
            assertEquals(-1, in.read());
        }
    }

    @Test
    void randomAccessSeeksWritesAndCuts() throws IOException {
        File f = dir.resolve("r.bin").toFile();
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
            r.writeBytes("hello world");
            r.seek(6);
            r.write('W');
            r.seek(0);
            assertEquals("hello World", r.readLine());
            r.setLength(5);
            assertEquals(5, r.length());
            FileChannel ch = r.getChannel();
            ByteBuffer b = ByteBuffer.allocate(3);
            ch.position(1).read(b);
            assertEquals("ell", new String(b.array()));
        }
        try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
            FileChannel ch = r.getChannel();
            assertEquals("Access is denied", assertThrows(IOException.class, () -> r.write(1)).getMessage());
            assertEquals(5, ch.size());
        }
    }

    @Test
    void randomAccessUtfReadsBackWhatItWrote() throws IOException {
        String s = "a\u0000\u00e9\u20ac\ud83d\ude00";
        try (RandomAccessFile r = new RandomAccessFile(dir.resolve("u.bin").toFile(), "rw")) {
            r.writeUTF(s);
            r.seek(0);
            assertEquals(s, r.readUTF());
        }
    }

    @Test
    void rootWildcardsCoverWhatIsUnderTheRoot() {
        assertTrue(new FilePermission("/-", "read").implies(new FilePermission("/etc/hosts", "read")));
        assertTrue(new FilePermission("/*", "read").implies(new FilePermission("/etc", "read")));
    }

    @Test
    void missingFileOrDirectoryIsNotFound() {
        assertThrows(FileNotFoundException.class, () -> new FileInputStream(dir.resolve("none").toFile()));
        assertThrows(FileNotFoundException.class, () -> new FileOutputStream(dir.toFile()));
    }
}
