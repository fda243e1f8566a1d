/*
 * Exercises the platform's TCP, UDP and multicast sockets over the address in Servers.LOOPBACK,
 * along with name resolution and SocketPermission matching. Each test binds to port 0 so the
 * system picks a free port, then reads that port back to aim the peer at it. The TCP test runs its
 * server side on a second thread that echoes until the client half-closes. The class timeout runs
 * each test on a separate thread, so a hung accept or receive fails the test rather than stalling
 * the run.
 */
package net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketPermission;
import java.net.SocketTimeoutException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The library's sockets and addresses on loopback, through the stand-in's POSIX natives. */
@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class SocketTest {

    @Test
    void tcpEcho() throws Exception {
        // Port 0 lets the system choose the port; a backlog of 5 is more than the single client
        // needs.
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName(Servers.LOOPBACK));
        Thread echo = new Thread(() -> {
            try {
                Socket s = server.accept();
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                byte[] b = new byte[64];
                // Echoes up to 64 bytes per read until read returns -1, which happens only after
                // the client's shutdownOutput.
                for (int n; (n = in.read(b)) > 0;)
                    out.write(b, 0, n);
                s.close();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        echo.start();
        Socket client = new Socket(Servers.LOOPBACK, server.getLocalPort());
        client.getOutputStream().write("echo me".getBytes());
        // Half-closing sends end-of-stream to the echo thread, which ends its loop and closes its
        // end; without it, both sides would wait in read.
        client.shutdownOutput();
        byte[] b = new byte[64];
        int n = 0;
        // Reads at offset n because the echo may arrive split over several reads; stops at -1 once
        // the echo thread closes its socket.
        for (int r; (r = client.getInputStream().read(b, n, b.length - n)) > 0;)
            n += r;
        assertEquals("echo me", new String(b, 0, n));
        client.close();
        // Joining before the server closes ensures the accepted socket is already closed.
        echo.join();
        server.close();
        // Once the listener is closed, its port must refuse connections.
        assertThrows(ConnectException.class, () -> new Socket(Servers.LOOPBACK, server.getLocalPort()));
    }

    @Test
    void connectWithoutBindBindsTheSocket() throws Exception {
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName(Servers.LOOPBACK));
        Socket client = new Socket();
        // connect on an unbound socket must bind it to an ephemeral local port, as the next two
        // lines check.
        client.connect(new InetSocketAddress(Servers.LOOPBACK, server.getLocalPort()));
        assertTrue(client.isBound());
        assertTrue(client.getLocalPort() > 0, "local port " + client.getLocalPort());
        client.close();
        server.close();
    }

    @Test
    void udpSendReceiveAndTimeout() throws Exception {
        InetAddress loopback = InetAddress.getByName(Servers.LOOPBACK);
        DatagramSocket receiver = new DatagramSocket(0, loopback);
        DatagramSocket sender = new DatagramSocket();
        sender.send(new DatagramPacket("ping".getBytes(), 4, loopback, receiver.getLocalPort()));
        DatagramPacket p = new DatagramPacket(new byte[16], 16);
        // Set before the first receive so that a lost datagram fails the test instead of blocking
        // it.
        receiver.setSoTimeout(5000);
        receiver.receive(p);
        assertEquals("ping", new String(p.getData(), 0, p.getLength()));
        assertEquals(sender.getLocalPort(), p.getPort());
        assertEquals(loopback, p.getAddress());
        receiver.setSoTimeout(200);
        // Nothing else was sent, so this receive must give up after 200 ms and throw.
        assertThrows(SocketTimeoutException.class, () -> receiver.receive(p));
        sender.close();
        receiver.close();
    }

    @Test
    void closeWakesReceive() throws Exception {
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName(Servers.LOOPBACK));
        new Thread(() -> {
            try {
                // The delay lets the main thread enter receive before the socket is closed under
                // it.
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
            socket.close();
        }).start();
        // The close from the other thread must end the blocked receive with a SocketException.
        assertThrows(SocketException.class, () -> socket.receive(new DatagramPacket(new byte[8], 8)));
    }

    @Test
    void localhostResolves() throws Exception {
        InetAddress localhost = InetAddress.getByName("localhost");
        assertTrue(localhost.isLoopbackAddress(), localhost.toString());
        assertTrue(InetAddress.getByName("::1").isLoopbackAddress());
        assertEquals(localhost, InetAddress.getAllByName("localhost")[0]);
    }

    @Test
    void socketPermissionsImplyByAddressPortAndWildcard() {
        assertTrue(new SocketPermission("127.0.0.1:1024-", "connect").implies(new SocketPermission("localhost:8080", "connect")));
        // A leading wildcard matches any subdomain, and a permission without a port range covers
        // every port.
        assertTrue(new SocketPermission("*.example.com", "connect").implies(new SocketPermission("www.example.com:80", "connect")));
    }

    @Test
    void multicastOnTheLoopbackInterface() throws Exception {
        NetworkInterface lo = NetworkInterface.getByInetAddress(InetAddress.getByName(Servers.LOOPBACK));
        InetAddress group = InetAddress.getByName("239.255.7.7");
        MulticastSocket socket = new MulticastSocket(0);
        // Outgoing multicast leaves through the loopback interface, and joining the group there
        // delivers the datagram back to this same socket.
        socket.setNetworkInterface(lo);
        socket.joinGroup(new InetSocketAddress(group, 0), lo);
        socket.setTimeToLive(1);
        assertEquals(1, socket.getTimeToLive());
        // Sent to the group at this socket's own port, so the socket receives its own datagram; 12
        // is the length of the text.
        socket.send(new DatagramPacket("to the group".getBytes(), 12, group, socket.getLocalPort()));
        DatagramPacket p = new DatagramPacket(new byte[32], 32);
        socket.setSoTimeout(5000);
        socket.receive(p);
        assertEquals("to the group", new String(p.getData(), 0, p.getLength()));
        socket.leaveGroup(new InetSocketAddress(group, 0), lo);
        socket.close();
    }
}
