/*
 * Exercises java.util.logging as found on this classpath: level filtering along the logger
 * hierarchy, file rotation, memory buffering, XML over a socket, error reporting from a failing
 * formatter, XML escaping and configuration read from properties. Each test attaches its own
 * handler to a logger with a fresh name through quiet, so records reach only the handler under
 * test. Handlers buffer, so each test flushes or closes before it inspects bytes. The
 * configuration test changes global LogManager state and puts it back in a finally block.
 */
package logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.MemoryHandler;
import java.util.logging.SimpleFormatter;
import java.util.logging.SocketHandler;
import java.util.logging.StreamHandler;
import java.util.logging.XMLFormatter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The library's loggers, handlers and configuration on the stand-in. */
class LoggingTest {

    /**
     * Loggers are cached by name for the whole JVM, so each test uses its own prefix; without
     * parent handlers, records do not also reach the root's console handler.
     */
    static Logger quiet(String name, Handler h) {
        Logger l = Logger.getLogger(name);
        l.setUseParentHandlers(false);
        l.addHandler(h);
        return l;
    }

    @Test
    void levelsFilterThroughTheHierarchy() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamHandler h = new StreamHandler(out, new SimpleFormatter());
        h.setLevel(Level.ALL);
        Logger parent = quiet("lt.h", h);
        Logger sibling = Logger.getLogger("lt.h.childish");
        Logger child = Logger.getLogger("lt.h.child");
        // Checked after lt.h.child exists: parents go by whole dotted segments, so lt.h.childish
        // stays under lt.h even though lt.h.child is a string prefix of it.
        assertEquals(parent, sibling.getParent());
        parent.setLevel(Level.WARNING);
        // The child has no level of its own, so it inherits WARNING from lt.h and this INFO record
        // is dropped.
        child.info("dropped by the parent's level");
        child.warning("passes");
        // The child's own level overrides the inherited WARNING; the handler at ALL lets FINE
        // through.
        child.setLevel(Level.FINE);
        child.fine("own level");
        // lt.h.other's nearest ancestor with a level is lt.h at WARNING, so CONFIG is dropped
        // before it could reach h.
        Logger.getLogger("lt.h.other").config("below the root's default INFO");
        h.flush();
        String s = out.toString();
        assertFalse(s.contains("dropped") || s.contains("default INFO"), s);
        assertTrue(s.contains("WARNING: passes") && s.contains("FINE: own level"), s);
    }

    @Test
    void fileHandlerRotatesByPattern(@TempDir Path dir) throws Exception {
        // %g becomes the generation number; with limit 200 and count 2 the files are r0.log, which
        // is always the newest, and r1.log.
        FileHandler fh = new FileHandler(dir + "/r%g.log", 200, 2);
        fh.setFormatter(new SimpleFormatter());
        Logger l = quiet("lt.file", fh);
        for (int i = 0; i < 8; i++)
            l.info("record " + i);
        fh.close();
        // about 90 bytes a record: three to a file, the oldest file beyond count deleted
        String gen0 = new String(Files.readAllBytes(dir.resolve("r0.log")));
        String gen1 = new String(Files.readAllBytes(dir.resolve("r1.log")));
        // Traced: records 0 to 2 fill r0, and rotation moves them to r1; 3 to 5 fill a new r0; the
        // next rotation drops the old r1 and moves 3 to 5 there, leaving 6 and 7 in r0.
        assertTrue(gen1.contains("record 3") && gen1.contains("record 5") && !gen1.contains("record 2"), gen1);
        assertTrue(gen0.contains("record 7") && !gen0.contains("record 5"), gen0);
        assertFalse(Files.exists(dir.resolve("r2.log")));
    }

    @Test
    void memoryHandlerPushesOnItsLevel() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamHandler target = new StreamHandler(out, new SimpleFormatter());
        // The ring buffer holds two records and is pushed to target only when a record at WARNING
        // or above arrives.
        Logger l = quiet("lt.mem", new MemoryHandler(target, 2, Level.WARNING));
        l.info("m1");
        l.info("m2");
        target.flush();
        assertEquals("", out.toString());
        l.warning("m3");
        target.flush();
        String s = out.toString();
        // Only the last two records, m2 and m3, were buffered, so m1 was overwritten; m2 sits
        // after the formatter's date line, hence above index 0.
        assertTrue(!s.contains("m1") && s.indexOf("m2") < s.indexOf("m3") && s.indexOf("m2") > 0, s);
    }

    @Test
    void socketHandlerSendsXmlRecords() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(10000);
            // SocketHandler connects in its constructor, before accept, and formats with
            // XMLFormatter by default.
            SocketHandler sh = new SocketHandler("127.0.0.1", server.getLocalPort());
            try (Socket s = server.accept()) {
                s.setSoTimeout(10000);
                quiet("lt.net", sh).warning("over the wire");
                // Closing writes the formatter's closing log element and closes the socket, which
                // lets readAllBytes end.
                sh.close();
                String xml = new String(s.getInputStream().readAllBytes());
                assertTrue(xml.contains("<level>WARNING</level>") && xml.contains("<message>over the wire</message>")
                        && xml.trim().endsWith("</log>"), xml);
            }
        }
    }

    @Test
    void failingFormatterReportsInsteadOfThrowing() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Throws only for the message bad, so one record fails and the next one must still be
        // written.
        StreamHandler h = new StreamHandler(out, new SimpleFormatter() {
            public String format(LogRecord r) {
                if (r.getMessage().equals("bad"))
                    throw new IllegalStateException("cannot format");
                return super.format(r);
            }
        });
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        h.setErrorManager(new java.util.logging.ErrorManager() {
            // Each report writes its code as one byte, so errors.size() counts reports.
            public void error(String msg, Exception ex, int code) { errors.write(code); }
        });
        Logger l = quiet("lt.fmt", h);
        l.info("bad");
        l.info("good");
        h.flush();
        assertTrue(out.toString().contains("INFO: good") && errors.size() == 1, out.toString());
    }

    @Test
    void xmlFormatterEscapesText() {
        String xml = new XMLFormatter().format(new LogRecord(Level.INFO, "a<b & c>d"));
        // <, & and > become entity references, so the message cannot break the XML.
        assertTrue(xml.contains("<message>a&lt;b &amp; c&gt;d</message>"), xml);
    }

    @Test
    void configurationSetsLevelsAndHandlers(@TempDir Path dir) throws Exception {
        String cfg = "handlers=java.util.logging.FileHandler\n.level=FINE\nlt.cfg.level=SEVERE\n"
                + "java.util.logging.FileHandler.pattern=" + dir + "/c.log\n"
                + "java.util.logging.FileHandler.formatter=java.util.logging.SimpleFormatter\n"
                + "java.util.logging.FileHandler.append=true\n";
        // Existing content checks that append=true keeps the file instead of truncating it.
        Files.write(dir.resolve("c.log"), "earlier run\n".getBytes());
        // Created before readConfiguration, so the test also shows the configuration reaching
        // loggers that already exist.
        Logger cfgd = Logger.getLogger("lt.cfg");
        LogManager manager = LogManager.getLogManager();
        try {
            manager.readConfiguration(new ByteArrayInputStream(cfg.getBytes()));
            assertEquals(Level.SEVERE, cfgd.getLevel());
            Logger.getLogger("lt.cfg.x").warning("dropped by lt.cfg");
            // lt.other has no configured level, so it falls back to root's FINE and reaches the
            // root's FileHandler through parent handlers.
            Logger.getLogger("lt.other").fine("root is FINE");
            Handler[] handlers = Logger.getLogger("").getHandlers();
            assertEquals(1, handlers.length);
            handlers[0].close();
            String s = new String(Files.readAllBytes(dir.resolve("c.log")));
            assertTrue(s.startsWith("earlier run") && s.contains("FINE: root is FINE") && !s.contains("dropped"), s);
        } finally {
            // Rereading the default configuration closes the configured handler and clears
            // lt.cfg's level, as the last two assertions check.
            manager.readConfiguration();
        }
        assertEquals(0, Logger.getLogger("").getHandlers().length);
        assertEquals(null, cfgd.getLevel());
    }
}
