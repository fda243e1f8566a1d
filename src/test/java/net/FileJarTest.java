package net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import COM.velvivia.www.PERCURLStreamHandlerFactory;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * file: and jar: URLs. The JDK's URL keeps file: for itself, so the file handler is the one
 * the library's URL asks PERCURLStreamHandlerFactory for.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class FileJarTest {
    @TempDir
    File dir;

    File write(String name, String text) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return f;
    }

    @Test
    void fileUrlsAndTheirContentHandlers() throws Exception {
        URLStreamHandler files = new PERCURLStreamHandlerFactory().createURLStreamHandler("file");
        String[][] cases = {{"a.txt", "plain words"}, {"page", "<html>a page</html>"}, {"blob", "\u0001\u0002 no type"}};
        for (String[] c : cases) {
            URL url = new URL(null, "file:" + write(c[0], c[1]).getPath(), files);
            assertEquals(c[1], HttpTest.read(url.openStream()));
            assertEquals(c[1], HttpTest.read((InputStream) url.getContent()));
        }
        assertThrows(FileNotFoundException.class, () -> new URL(null, "file:" + dir + "/none.txt", files).openStream());
    }

    @Test
    void jarEntries() throws Exception {
        String jar = jarOf("dir/e.txt");
        URL entry = new URL("jar:file:" + jar + "!/dir/e.txt");
        assertEquals("COM.velvivia.www.protocols.jar.JarImpl", entry.openConnection().getClass().getName());
        assertEquals("entry text", HttpTest.read(entry.openStream()));
        assertEquals("entry text", HttpTest.read(new URL(entry, "../dir/./e.txt").openStream()));
        assertThrows(FileNotFoundException.class, () -> new URL("jar:file:" + jar + "!/none").openStream());
    }

    @Test
    void missingEntryAskedForTwice() throws Exception {
        String jar = jarOf("e.txt");
        URLConnection missing = new URL("jar:file:" + jar + "!/none").openConnection();
        assertThrows(FileNotFoundException.class, missing::getInputStream);
        assertThrows(FileNotFoundException.class, missing::getInputStream);
        assertNull(missing.getHeaderField("content-length"));
    }

    /** A jar made by the JDK's jar tool holding one entry, "entry text", at the given path. */
    private String jarOf(String entry) throws Exception {
        write("in/" + entry, "entry text");
        String jar = new File(dir, "t.jar").getPath();
        Process p = Servers.start(System.getProperty("java.home") + "/bin/jar", "cf", jar, "-C", dir + "/in", entry);
        assertEquals(0, p.waitFor());
        return jar;
    }
}
