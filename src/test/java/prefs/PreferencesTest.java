package prefs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.prefs.NodeChangeEvent;
import java.util.prefs.NodeChangeListener;
import java.util.prefs.Preferences;
import org.junit.jupiter.api.Test;

/** The user tree through the library's default store: runs, export/import, bad XML, events. */
class PreferencesTest {

    /** A second run: prints what the first one left. */
    public static void main(String[] args) {
        Preferences n = Preferences.userRoot().node(args[0]);
        System.out.print(n.get("colour", "?") + " " + n.node("b").getInt("size", -1));
    }

    @Test
    void persistsExportsAndImports() throws Exception {
        String top = "prefstest" + System.nanoTime();
        Preferences a = Preferences.userRoot().node(top + "/a");
        List<String> added = new ArrayList<>();
        a.addNodeChangeListener(new NodeChangeListener() {
            public void childAdded(NodeChangeEvent e) { added.add(e.getChild().name()); }
            public void childRemoved(NodeChangeEvent e) { }
        });
        a.put("colour", "blue");
        a.node("b").putInt("size", 42);
        a.node("c").put("k", "v");
        assertEquals(List.of("b", "c"), added);
        a.flush();

        Process p = new ProcessBuilder("java", "@target/jvm.options", "-cp", "target/test-classes",
                "prefs.PreferencesTest", top + "/a").redirectErrorStream(true).start();
        String said = new String(p.getInputStream().readAllBytes());
        p.waitFor(60, TimeUnit.SECONDS);
        assertEquals("blue 42", said);

        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        a.exportSubtree(xml);
        Preferences.userRoot().node(top).removeNode();
        Preferences.importPreferences(new ByteArrayInputStream(xml.toByteArray()));
        Preferences back = Preferences.userRoot().node(top + "/a");
        assertEquals("blue", back.get("colour", null));
        assertArrayEquals(new String[] {"b", "c"}, back.childrenNames());
        assertEquals("v", back.node("c").get("k", null));
        assertEquals(42, back.node("b").getInt("size", 0));
        Preferences.userRoot().node(top).removeNode();

        for (String bad : new String[] {"<preferences><root type=\"user\"><map>",
                "<preferences><root type=\"user\"><map><entry key=\"x\"/></map></root></preferences>",
                "<properties/>"})
            assertThrows(InvalidPreferencesFormatException.class,
                    () -> Preferences.importPreferences(new ByteArrayInputStream(bad.getBytes())), bad);
    }
}
