/*
 * Tests URLClassLoader by writing one precompiled class file into a temporary directory and into a
 * jar, then checking that loading through each URL defines the class in that loader with the URL
 * as its code source. A second test shares one counter between two loaders built on a counting
 * stream handler factory. The third copies the SecurityManager class files into a patch directory,
 * writes a policy file and an edited options file, and starts a separate JVM on main(). That JVM
 * loads the class after installing a security manager and prints the class's name for the test to
 * check.
 */
package classmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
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
        // The path mirrors the package urlcl, so the loader maps the binary name urlcl.Hidden to
        // this entry under both the directory and the jar.
        String path = "urlcl/Hidden.class";
        Path dir = tmp.resolve("dir");
        Files.createDirectories(dir.resolve(path).getParent());
        Files.write(dir.resolve(path), HIDDEN);
        Path jar = tmp.resolve("c.jar");
        // Closing the stream finishes the jar file before any loader opens it; an unclosed jar
        // would be incomplete.
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry(path));
            out.write(HIDDEN);
        }
        // Each URL gets a new loader, so the class is defined again and the previous loader's
        // class never satisfies the assertions.
        for (URL url : new URL[] { dir.toUri().toURL(), jar.toUri().toURL() }) {
            URLClassLoader loader = new URLClassLoader(new URL[] { url });
            Class<?> c = loader.loadClass("urlcl.Hidden");
            // The parent loaders can't find urlcl.Hidden, so the class must have been defined by
            // this loader rather than by delegation.
            assertSame(loader, c.getClassLoader());
            assertSame(c, c.getDeclaredConstructor().newInstance().getClass());
            assertEquals(url, c.getProtectionDomain().getCodeSource().getLocation());
            // The name exists neither under the URL nor in the parents, so loadClass must throw.
            assertThrows(ClassNotFoundException.class, () -> loader.loadClass("classmodel.NoSuchClass"));
        }
    }

    @Test
    void eachLoaderOpensItsResourcesThroughItsOwnFactory(@TempDir Path tmp) throws Exception {
        Files.write(tmp.resolve("r.txt"), "hello".getBytes());
        // A one-element array lets the handler lambda increment a count that the test then reads.
        int[] opened = new int[1];
        URLStreamHandlerFactory counting = protocol -> new URLStreamHandler() {
            protected URLConnection openConnection(URL u) throws IOException {
                opened[0]++;
                // A URL built from a string without a handler gets the JVM's default handler, so
                // the connection reads the real file instead of coming back into this handler.
                return new URL(u.toExternalForm()).openConnection();
            }
        };
        // The counter is shared, so it must be at least 1 after the first loader and at least 2
        // after the second; >= allows a loader to open more than one connection.
        for (int i = 1; i <= 2; i++) {
            // A null parent leaves only the bootstrap loader for delegation, so r.txt has to come
            // through the URL and the factory.
            URLClassLoader loader = new URLClassLoader(new URL[] { tmp.toUri().toURL() }, null, counting);
            assertEquals("hello", new String(loader.getResourceAsStream("r.txt").readAllBytes()));
            assertTrue(opened[0] >= i);
        }
    }

    /**
     * The library's SecurityManager stays out of the stand-in (stubs/hotspot-excluded.txt), so
     * main() below runs in a JVM of its own with it patched in; only the test classes are granted
     * all permissions, Hidden none.
     */
    @Test
    void aClassWithNoPermissionsLoadsUnderASecurityManager(@TempDir Path tmp) throws Exception {
        Path dir = tmp.resolve("dir"), lang = tmp.resolve("patch/java/lang");
        Files.createDirectories(dir.resolve("urlcl"));
        Files.write(dir.resolve("urlcl/Hidden.class"), HIDDEN);
        Files.createDirectories(lang);
        // The glob {,$*} matches SecurityManager.class and its nested SecurityManager$... classes.
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(Paths.get("target/classes/java/lang"), "SecurityManager{,$*}.class")) {
            for (Path c : ds) Files.copy(c, lang.resolve(c.getFileName()));
        }
        Path policy = tmp.resolve("test.policy"), opts = tmp.resolve("jvm.options");
        // Only target/test-classes is granted AllPermission; the directory holding Hidden gets no
        // grant.
        Files.write(policy, ("grant codeBase \"" + Paths.get("target/test-classes").toUri()
                + "\" { permission java.security.AllPermission; };").getBytes());
        // The temporary patch directory is placed ahead of the existing java.base patch path,
        // joined with the platform path separator.
        Files.write(opts, Files.readAllLines(Paths.get("target/jvm.options")).stream()
                .map(l -> l.replace("--patch-module java.base=", "--patch-module java.base=" + tmp.resolve("patch") + File.pathSeparator))
                .collect(Collectors.toList()));
        Process p = new ProcessBuilder("java", "@" + opts, "-Djava.security.manager=allow", "-Djava.security.policy=" + policy,
                "-cp", "target/test-classes", URLClassLoaderTest.class.getName(), dir.toString()).redirectErrorStream(true).start();
        // The output is read before waiting, so the child can't block on a full pipe.
        String out = new String(p.getInputStream().readAllBytes());
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        // With stderr merged, warnings may come first, so only the end of the output is checked.
        assertTrue(out.endsWith("made urlcl.Hidden"), out);
    }

    @SuppressWarnings("removal")
    public static void main(String[] a) throws Exception {
        // The loader is built before the manager is installed, so only loading and instantiating
        // Hidden run under the policy.
        URLClassLoader loader = new URLClassLoader(new URL[] { Paths.get(a[0]).toUri().toURL() });
        System.setSecurityManager(new SecurityManager());
        // print, not println, so the output ends exactly with the class name.
        System.out.print("made " + loader.loadClass("urlcl.Hidden").getDeclaredConstructor().newInstance().getClass().getName());
    }
}
