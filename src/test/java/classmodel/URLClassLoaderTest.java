package classmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The library's URLClassLoader defines classes it finds under its URLs, directories or jars. */
class URLClassLoaderTest {

    /** The class file of "package urlcl; public class Hidden { }", which is on no class path. */
    static final byte[] HIDDEN = Base64.getDecoder().decode("yv66vgAAADQACgoAAgADBwAEDAAFAAYBABBqYXZhL2xhbmcvT2JqZWN0AQAGPGluaXQ+AQADKClWBwAIAQAMdXJsY2wvSGlkZGVuAQAEQ29kZQAhAAcAAgAAAAAAAQABAAUABgABAAkAAAARAAEAAQAAAAUqtwABsQAAAAAAAA==");

    @Test
    void definesClassesFromADirectoryAndAJar(@TempDir Path tmp) throws Exception {
        String path = "urlcl/Hidden.class";
        Path dir = tmp.resolve("dir");
        Files.createDirectories(dir.resolve(path).getParent());
        Files.write(dir.resolve(path), HIDDEN);
        Path jar = tmp.resolve("c.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry(path));
            out.write(HIDDEN);
        }
        for (URL url : new URL[] { dir.toUri().toURL(), jar.toUri().toURL() }) {
            URLClassLoader loader = new URLClassLoader(new URL[] { url });
            Class<?> c = loader.loadClass("urlcl.Hidden");
            assertSame(loader, c.getClassLoader());
            assertSame(c, c.getDeclaredConstructor().newInstance().getClass());
            assertEquals(url, c.getProtectionDomain().getCodeSource().getLocation());
            assertThrows(ClassNotFoundException.class, () -> loader.loadClass("classmodel.NoSuchClass"));
        }
    }
}
