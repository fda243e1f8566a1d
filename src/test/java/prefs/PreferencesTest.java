/*
 * Exercises the user preferences tree kept by the default file store under java.home/lib, both in
 * this JVM and in child JVMs started on main(). A temporary directory becomes java.home for the
 * whole class and the old value is restored afterwards; each child receives the same directory as
 * its first argument. Tests write and flush nodes here, and a child then reads and exports them or
 * removes them, with its export imported back here. Other checks cover bad XML, node change
 * events, the store file after a failed write, and two writing threads. Top node names carry
 * System.nanoTime so that tests sharing the store don't collide.
 */
package prefs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.prefs.NodeChangeEvent;
import java.util.prefs.NodeChangeListener;
import java.util.prefs.Preferences;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The user tree through the library's default store: runs, export/import, bad XML, events. The
 * store lives under java.home's lib, so each JVM here points java.home at the temporary directory.
 */
class PreferencesTest {

    /**
     * Static, so one directory serves every test and child JVM of the class.
     */
    @TempDir
    static Path home;
    static String javaHome;

    @BeforeAll
    static void storeInTempDir() throws Exception {
        Files.createDirectory(home.resolve("lib"));
        // setProperty returns the previous java.home, which is kept for restoring.
        javaHome = System.setProperty("java.home", home.toString());
    }

    @AfterAll
    static void restoreJavaHome() {
        System.setProperty("java.home", javaHome);
    }

    /** Another run: prints what an earlier one left and exports it, or removes it. */
    public static void main(String[] args) throws Exception {
        // java.home is set before the first Preferences call, so the child uses the same store as
        // the test.
        System.setProperty("java.home", args[0]);
        // childAdded is printed only if node(args[1]) creates a new child of the root, which would
        // put an extra line before the values.
        Preferences.userRoot().addNodeChangeListener(new NodeChangeListener() {
            public void childAdded(NodeChangeEvent e) { System.out.println("childAdded " + e.getChild().name()); }
            public void childRemoved(NodeChangeEvent e) { }
        });
        Preferences n = Preferences.userRoot().node(args[1]);
        // Any third argument selects removal instead of printing.
        if (args.length > 2) {
            n.removeNode();
            return;
        }
        // "?" and -1 show that a value was absent from the store.
        System.out.println(n.get("colour", "?") + " " + n.node("b").getInt("size", -1));
        // The XML export follows the first line; callers split the output at the first newline.
        n.exportSubtree(System.out);
    }

    static String run(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of("java", "@target/jvm.options", "-cp", "target/test-classes",
                "prefs.PreferencesTest", home.toString()));
        cmd.addAll(List.of(args));
        // stderr is merged, and the output is read to the end before waiting; the exit status
        // isn't checked.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String said = new String(p.getInputStream().readAllBytes());
        p.waitFor(60, TimeUnit.SECONDS);
        return said;
    }

    @Test
    void persistsExportsAndImports() throws Exception {
        String top = "prefstest" + System.nanoTime();
        Preferences a = Preferences.userRoot().node(top + "/a");
        List<String> added = new ArrayList<>();
        // The listener on a sees b and then c, created by the node calls below, and not a itself.
        a.addNodeChangeListener(new NodeChangeListener() {
            public void childAdded(NodeChangeEvent e) { added.add(e.getChild().name()); }
            public void childRemoved(NodeChangeEvent e) { }
        });
        a.put("colour", "blue");
        a.node("b").putInt("size", 42);
        a.node("c").put("k", "v");
        assertEquals(List.of("b", "c"), added);
        // flush writes the nodes to the store so the child JVM can read them.
        a.flush();

        // the next run reads them and exports the subtree, children it never touched included
        String[] said = run(top + "/a").split("\n", 2);
        assertEquals("blue 42", said[0]);
        // Removing the nodes here means the import has to recreate them from the child's export.
        Preferences.userRoot().node(top).removeNode();
        Preferences.importPreferences(new ByteArrayInputStream(said[1].getBytes()));
        Preferences back = Preferences.userRoot().node(top + "/a");
        assertEquals("blue", back.get("colour", null));
        assertArrayEquals(new String[] {"b", "c"}, back.childrenNames());
        assertEquals("v", back.node("c").get("k", null));
        assertEquals(42, back.node("b").getInt("size", 0));
        // a run that removes the top node removes its stored descendants too
        run(top, "remove");
        assertFalse(List.of(Preferences.userRoot().childrenNames()).contains(top));

        // Truncated XML, an entry without a value, and the wrong root element must each be
        // refused; the input is the assertion message.
        for (String bad : new String[] {"<preferences><root type=\"user\"><map>",
                "<preferences><root type=\"user\"><map><entry key=\"x\"/></map></root></preferences>",
                "<properties/>"})
            assertThrows(InvalidPreferencesFormatException.class,
                    () -> Preferences.importPreferences(new ByteArrayInputStream(bad.getBytes())), bad);
    }

    @Test
    void storeKeepsValuesOtherNodesAndOnlyRealChildren() throws Exception {
        String top = "prefstore" + System.nanoTime();
        Preferences a = Preferences.userRoot().node(top + "/a");
        // A value containing a comma and a dollar sign must come back unchanged, and the removed
        // key "gone" must not reappear.
        a.put("colour", "red,green$");
        a.put("gone", "x");
        a.node("b").putInt("size", 7);
        a.remove("gone");
        // This builds top/q/top/a/c, a path that contains a's path inside it; a must still list
        // only b as a child.
        Preferences.userRoot().node(top + "/q" + a.absolutePath() + "/c");
        assertArrayEquals(new String[] {"b"}, a.childrenNames());
        // the next run finds the node it asks for already there: no childAdded
        String said = run(top + "/a");
        assertTrue(said.startsWith("red,green$ 7\n"), said);
    }

    @Test
    void rootIsReachedAndExportedWhole() throws Exception {
        String top = "prefsroot" + System.nanoTime();
        Preferences root = Preferences.userRoot();
        // node("/") is an absolute path, so from any node it reaches the root.
        assertEquals(root, root.node(top).node("/"));
        root.node(top).put("k", "v");
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        root.exportSubtree(out);
        root.node(top).removeNode();
        Preferences.importPreferences(new ByteArrayInputStream(out.toByteArray()));
        assertEquals("v", root.node(top).get("k", null));
        root.node(top).removeNode();
    }

    @Test
    void storeSurvivesAFailedWriteAndTwoWritingThreads() throws Exception {
        // The store file in lib is named after user.name followed by 0001.
        Path file = home.resolve("lib").resolve(System.getProperty("user.name") + "0001");
        // the root has no line of its own: removing a key from it changes nothing
        Preferences.userRoot().remove("none");
        Preferences n = Preferences.userRoot().node("prefswrite" + System.nanoTime());
        n.put("colour", "blue");
        List<String> stored = Files.readAllLines(file);
        // While a directory named preftemp sits in lib, the put of size must leave the store file
        // exactly as it was; deleting the directory lets later writes through.
        Path temp = Files.createDirectory(home.resolve("lib").resolve("preftemp"));
        n.put("size", "9");
        assertEquals(stored, Files.readAllLines(file));
        Files.delete(temp);
        Thread[] writers = new Thread[2];
        for (int t = 0; t < writers.length; t++) {
            Preferences w = n.node("w" + t);
            // Each thread writes 50 keys on its own child node, so 2 × 50 = 100 stored lines under
            // n/w show that no write was lost.
            writers[t] = new Thread(() -> { for (int i = 0; i < 50; i++) w.put("k" + i, "v"); });
            writers[t].start();
        }
        for (Thread w : writers)
            w.join();
        assertEquals(100, Files.readAllLines(file).stream().filter(l -> l.startsWith(n.absolutePath() + "/w")).count());
    }
}
