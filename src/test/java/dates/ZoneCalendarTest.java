package dates;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.stream.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The library's GregorianCalendar and zones can't replace the JDK's for a whole JVM (the JDK's
 * Calendar.getInstance builds its own kind of GregorianCalendar; stubs/hotspot-excluded.txt).
 * They do run when patched in beside the JDK's Date, as long as nothing calls
 * Calendar.getInstance: this test starts such a JVM on ZoneCalendarRun and reads its output.
 */
class ZoneCalendarTest {

    static final List<String> CLUSTER = Arrays.asList("GregorianCalendar", "TimeZone", "SimpleTimeZone", "PERCTimeZone");

    @Test
    void calendarAndZonesAddRollAndChangeOffsetsAsTheirRulesSay(@TempDir Path tmp) throws Exception {
        Path from = Paths.get("target/patch/java.base"), patch = tmp.resolve("java.base");
        try (Stream<Path> all = Files.walk(from)) {
            for (Path p : all.collect(Collectors.toList()))
                Files.copy(p, patch.resolve(from.relativize(p).toString()));
        }
        Path util = Paths.get("target/classes/java/util");
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(util)) {
            for (Path p : ds)
                if (CLUSTER.contains(p.getFileName().toString().replaceAll("[$.].*", "")))
                    Files.copy(p, patch.resolve("java/util").resolve(p.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        }
        Files.delete(patch.resolve("java/util/Date.class"));
        Path opts = tmp.resolve("jvm.options");
        Files.write(opts, Files.readAllLines(Paths.get("target/jvm.options")).stream()
                .map(l -> l.startsWith("--patch-module java.base=") ? "--patch-module java.base=" + patch : l)
                .collect(Collectors.toList()));
        // A zone file whose daylight type (-4 h) began at 0 and whose standard type (-5 h) comes
        // back at the last 32-bit second.
        Path zoneFile = tmp.resolve("localtime");
        Files.write(zoneFile, java.nio.ByteBuffer.allocate(66).put("TZif".getBytes()).position(32).putInt(2).putInt(2)
                .putInt(0).putInt(0).putInt(Integer.MAX_VALUE).put((byte) 1).put((byte) 0)
                .putInt(-5 * 3600).put((byte) 0).put((byte) 0).putInt(-4 * 3600).put((byte) 1).array());
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "@" + opts,
                "-Duser.timezone=GMT", "-cp", "target/test-classes", ZoneCalendarRun.class.getName(), zoneFile.toString())
                .redirectErrorStream(true).start();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(String.join("\n",
                "zone: java.util.PERCTimeZone -18000000 true -14400000 39600000",
                "ids: America/New_York -12600000 EDT GMT false",
                "zone file in daylight time: America/New_York -18000000 true",
                "rules: 3600000 7200000 7200000 3600000 0",
                "bad rule: Illegal start month 12",
                "jan 31 + month: 2024-02-29 10:00 dst=0",
                "2023: 2023-02-28 10:00 dst=0",
                "feb 29 + year: 2025-02-28 10:00 dst=0",
                "dec 31 + day: 2025-01-01 10:00 dst=0",
                "dec 31 roll day: 2024-12-01 10:00 dst=0",
                "jan 31 roll 13 months: 2024-02-29 10:00 dst=0",
                "over spring change: 2024-03-10 12:00 dst=60 23h",
                "over fall change: 2024-11-03 12:00 dst=0 25h",
                "skipped hour: 2024-03-10 03:30 dst=60",
                "leap: false true true",
                "strict feb 29 2023: rejected",
                "month -12: 5 5", ""), out);
    }
}
