/*
 * Runs the library's mailto, tftp and telnetd handlers against external programs started as child
 * processes on loopback. Each server is awaited with the Servers polling helpers and destroyed in
 * a finally block. Results are checked on disk in the temporary directory or in what the peer
 * program prints.
 */
package net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import COM.velvivia.www.protocols.tftp.TFTPException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * mailto:, tftp: and telnetd: URLs against real servers and clients from Debian's packages
 * (python3-aiosmtpd, tftpd-hpa, telnet; .ci/run installs them), started on loopback.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ServicesTest {
    @TempDir
    File dir;

    static void need(String program) {
        // An assumption, not an assertion, so a missing program skips the test instead of failing
        // it.
        assumeTrue(new File(program).canExecute(), program + " is not installed (.ci/run installs it)");
    }

    static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1;)
            out.write(c);
        in.close();
        return out.toByteArray();
    }

    @Test
    void mailtoDeliversOverSmtp() throws Exception {
        need("/usr/bin/python3");
        // The mailto handler always talks to port 25 of mail.host.
        Process smtp = Servers.start("/usr/bin/python3", "-m", "aiosmtpd", "-n", "-l", Servers.LOOPBACK + ":25",
                "-c", "aiosmtpd.handlers.Mailbox", new File(dir, "maildir").getPath());
        try {
            // Waits until SMTP accepts connections before the handler connects.
            Servers.awaitTcp(25);
            // Read by the handler to find the server; the test leaves it set.
            System.setProperty("mail.host", Servers.LOOPBACK);
            URLConnection mail = new URL("mailto:alice@example.org").openConnection();
            PrintStream out = new PrintStream(mail.getOutputStream());
            out.println("Subject: greetings");
            out.println();
            // A leading dot has to be doubled on the wire; the last check shows it arrives as a
            // single dot.
            out.println(".a line with a leading dot");
            out.close();
            assertTrue(!out.checkError());
            // Read after close, which ends the message; Mailbox writes one file per message into
            // maildir/new.
            File[] delivered = new File(dir, "maildir/new").listFiles();
            assertEquals(1, delivered.length);
            String message = new String(readAll(new FileInputStream(delivered[0])), "UTF-8");
            assertTrue(message.contains("X-RcptTo: alice@example.org"), message);
            assertTrue(message.contains("Subject: greetings"), message);
            assertTrue(message.contains("\n.a line with a leading dot"), message);
        } finally {
            smtp.destroy();
        }
    }

    @Test
    void tftpReadsAndWritesFiles() throws Exception {
        need("/usr/sbin/in.tftpd");
        FileOutputStream f = new FileOutputStream(new File(dir, "get.txt"));
        f.write("served by tftp".getBytes("UTF-8"));
        f.close();
        // A free UDP port is found and released so tftpd can bind it.
        DatagramSocket probe = new DatagramSocket();
        int port = probe.getLocalPort();
        probe.close();
        // -L keeps tftpd in the foreground, -c allows creating put.bin, -p skips the extra
        // permission checks, -u runs as the current user and -s serves dir.
        Process tftpd = Servers.start("/usr/sbin/in.tftpd", "-L", "-a", Servers.LOOPBACK + ":" + port, "-c", "-p",
                "-u", System.getProperty("user.name"), "-s", dir.getPath());
        try {
            Servers.awaitUdp(port);
            String base = "tftp://" + Servers.LOOPBACK + ":" + port + "/";
            assertEquals("served by tftp", new String(readAll(new URL(base + "get.txt").openStream()), "UTF-8"));

            // Two full blocks and a short one; the write ends when the stream is closed.
            byte[] data = new byte[1100];
            // i * 31 wraps modulo 256, giving a varied pattern, so misplaced blocks would show.
            for (int i = 0; i < data.length; i++)
                data[i] = (byte) (i * 31);
            URLConnection put = new URL(base + "put.bin").openConnection();
            put.setDoOutput(true);
            OutputStream out = put.getOutputStream();
            out.write(data);
            out.close();
            assertTrue(Arrays.equals(data, readAll(new FileInputStream(new File(dir, "put.bin")))));
            // Checked on disk and again through a tftp read.
            assertTrue(Arrays.equals(data, readAll(new URL(base + "put.bin").openStream())));

            TFTPException missing = assertThrows(TFTPException.class, () -> new URL(base + "none").openStream());
            // Code 1 is TFTP's file not found.
            assertEquals(1, missing.getErrorCode());
        } finally {
            tftpd.destroy();
        }
    }

    @Test
    void tftpWithZeroRetriesGivesUpOnASilentServer() throws Exception {
        // A bound socket that never answers, so every request times out.
        DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName(Servers.LOOPBACK));
        // Asks for one 200 ms attempt, keeping the failure quick.
        String url = "tftp://" + Servers.LOOPBACK + ":" + silent.getLocalPort() + "/f?timeout=200&retries=0";
        try {
            URLConnection get = new URL(url).openConnection();
            get.connect();
            // -1 means the length is not known.
            assertEquals(-1, get.getContentLength());
            assertThrows(TFTPException.class, () -> get.getInputStream());
            URLConnection put = new URL(url).openConnection();
            put.setDoOutput(true);
            OutputStream out = put.getOutputStream();
            out.write(1);
            // The write failure is reported on close, not by write.
            assertThrows(TFTPException.class, () -> out.close());
        } finally {
            silent.close();
        }
    }

    @Test
    void telnetdServesARealTelnetClient() throws Exception {
        need("/usr/bin/telnet");
        int port = Servers.freePort();
        // Makes the library listen on the free port; the telnet client connects to it next.
        URLConnection daemon = new URL("telnetd://" + Servers.LOOPBACK + ":" + port + "/").openConnection();
        Process telnet = Servers.start("/usr/bin/telnet", Servers.LOOPBACK, String.valueOf(port));
        try {
            // What is written here shows on the client's screen; what the client types arrives on
            // the input stream.
            OutputStream toProgram = daemon.getOutputStream();
            InputStream fromClient = daemon.getInputStream();
            toProgram.write("welcome\n".getBytes());
            OutputStream typed = telnet.getOutputStream();
            typed.write("hello daemon\n".getBytes());
            typed.flush();
            // The client ends the line with CR LF, or with a bare LF before line mode is agreed.
            StringBuilder line = new StringBuilder();
            // Stops at the first CR, LF or end of stream, so either line ending gives the same
            // text.
            for (int c; (c = fromClient.read()) != '\n' && c != '\r' && c != -1;)
                line.append((char) c);
            assertEquals("hello daemon", line.toString());
            toProgram.write("you said hello\n".getBytes());
            // Closing both streams ends the session, so telnet exits and its output can be read to
            // the end.
            toProgram.close();
            fromClient.close();
            String seen = new String(readAll(telnet.getInputStream()), "UTF-8");
            assertTrue(seen.contains("welcome") && seen.contains("you said hello"), seen);
        } finally {
            telnet.destroy();
        }
    }
}
