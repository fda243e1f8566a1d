/*
 * Starts child processes, finds free loopback ports and polls until a server holds a TCP or UDP
 * port. Each wait gives up after about ten seconds, trying every 100 ms.
 */
package net;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** Starts the tests' servers as processes on loopback and waits, bounded, until they serve. */
final class Servers {
    static final String LOOPBACK = "127.0.0.1";

    private Servers() {
    }

    static Process start(String... command) throws IOException {
        // Merges error output into standard output, so the caller has one stream to read or
        // ignore.
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    /** The JDK's HTTP server in a plain JVM (HttpFixture); returns the process, its port in port[0]. */
    static Process http(int[] port) throws IOException {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The classpath is relative to the working directory, so tests must run from the project
        // root; the fixture's errors go to the test's console.
        Process p = new ProcessBuilder(java, "-cp", new File("target/test-classes").getAbsolutePath(), "net.HttpFixture")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Blocks until the fixture prints its port line.
        port[0] = Integer.parseInt(new BufferedReader(new InputStreamReader(p.getInputStream())).readLine().trim());
        return p;
    }

    static int freePort() throws IOException {
        // Binding port 0 lets the system pick an unused port, which is then released for the
        // caller.
        ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName(LOOPBACK));
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    static void awaitTcp(int port) throws Exception {
        // After the deadline, the last connect failure is rethrown.
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(100)) {
            try {
                new Socket(LOOPBACK, port).close();
                return;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end)
                    throw e;
            }
        }
    }

    /** Waits until something holds UDP port on loopback. */
    static void awaitUdp(int port) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            try {
                // The bind succeeds while nothing holds the port, so the socket is closed and
                // polling goes on; BindException means a server has the port.
                new DatagramSocket(port, InetAddress.getByName(LOOPBACK)).close();
            } catch (BindException e) {
                return;
            }
        }
        throw new IOException("nothing on UDP port " + port);
    }
}
