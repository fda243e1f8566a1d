/*
 * Drives the library's http handler end to end: one fixture server process is started for the
 * whole class, and its replies echo the request line, body, client port and Cookie header.
 * Comparing the echoed client ports shows whether requests shared one kept-alive connection.
 * Failure cases use ports with nothing listening or a hand-written socket server. One test
 * installs a default CookieHandler and proxy properties and clears them afterwards.
 */
package net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** http: URLs through the library's handler against the JDK's HTTP server on loopback. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class HttpTest {
    static Process server;
    /**
     * Has no trailing slash, so tests append paths as they are.
     */
    static String base;

    @BeforeAll
    static void start() throws Exception {
        int[] port = new int[1];
        server = Servers.http(port);
        base = "http://" + Servers.LOOPBACK + ":" + port[0];
    }

    @AfterAll
    static void stop() {
        // Kills the fixture, which would otherwise run until its standard input closes.
        server.destroy();
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1;)
            out.write(c);
        in.close();
        // Reads to end of stream and closes it, so the next request starts only after this body
        // was consumed.
        return out.toString("UTF-8");
    }

    static String port(String reply) {
        // Pulls out the digits after port=; "GET /first body= port=40312 cookie=null" gives 40312.
        // With no match, the whole reply comes back and shows in the failing assertion.
        return reply.replaceAll(".* port=(\\d+) .*", "$1");
    }

    @Test
    void getPostChunkedOverOneKeptConnection() throws Exception {
        HttpURLConnection get = (HttpURLConnection) new URL(base + "/first").openConnection();
        // Shows the connection comes from the library's handler rather than the JDK's.
        assertEquals("COM.velvivia.www.protocols.http.HttpURLConnectionImpl", get.getClass().getName());
        String first = read(get.getInputStream());
        assertTrue(first.startsWith("GET /first body= port="), first);
        assertEquals("text/plain", get.getContentType());

        HttpURLConnection post = (HttpURLConnection) new URL(base + "/form").openConnection();
        post.setDoOutput(true);
        // Writing a body with doOutput set turns the request into a POST; getResponseCode sends it
        // and reads the status.
        post.getOutputStream().write("a=1&b=2".getBytes("UTF-8"));
        assertEquals(200, post.getResponseCode());
        String posted = read(post.getInputStream());
        assertTrue(posted.startsWith("POST /form body=a=1&b=2 port="), posted);

        String chunked = read(new URL(base + "/chunked").openStream());
        assertTrue(chunked.startsWith("GET /chunked") && chunked.endsWith(" chunk299"), chunked);
        // All three went over the first request's connection, kept alive.
        assertEquals(port(first), port(posted));
        assertEquals(port(first), port(chunked));
    }

    @Test
    void missingPageAndRefusedConnection() throws Exception {
        HttpURLConnection missing = (HttpURLConnection) new URL(base + "/missing").openConnection();
        assertEquals(404, missing.getResponseCode());
        // For a 404 the input stream throws, while the body stays readable through getErrorStream.
        assertThrows(FileNotFoundException.class, missing::getInputStream);
        assertTrue(read(missing.getErrorStream()).startsWith("GET /missing"));

        // freePort has released its socket, so nothing listens there and the connect is refused.
        URL refused = new URL("http://" + Servers.LOOPBACK + ":" + Servers.freePort() + "/");
        assertThrows(ConnectException.class, () -> refused.openStream());
    }

    @Test
    void outputAfterConnectAndHeadersOfARefusedConnection() throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL(base + "/after-connect").openConnection();
        post.setDoOutput(true);
        post.connect();
        // The body is written only after connect, and the test checks it still reaches the server.
        post.getOutputStream().write("c=3".getBytes("UTF-8"));
        String posted = read(post.getInputStream());
        assertTrue(posted.startsWith("POST /after-connect body=c=3 port="), posted);

        URL refused = new URL("http://" + Servers.LOOPBACK + ":" + Servers.freePort() + "/");
        // A connection that cannot be made gives an empty header map instead of throwing.
        assertTrue(refused.openConnection().getHeaderFields().isEmpty());
    }

    @Test
    void keptConnectionClosedByTheServerIsOpenedAgain() throws Exception {
        // Answers each of two requests and then closes its socket, so the connection the client
        // kept is dead by the second request.
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName(Servers.LOOPBACK));
        new Thread(() -> {
            try {
                for (int n = 1; n <= 2; n++) {
                    Socket s = server.accept();
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    while (!in.readLine().isEmpty())
                        ;
                    // Content-Length 6 matches reply1 and reply2 exactly.
                    s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: 6\r\n\r\nreply" + n).getBytes());
                    s.close();
                }
            } catch (IOException e) {
            }
        }).start();
        URL url = new URL("http://" + Servers.LOOPBACK + ":" + server.getLocalPort() + "/");
        assertEquals("reply1", read(url.openStream()));
        // Gives the server time to close the first socket before the second request.
        Thread.sleep(200);
        assertEquals("reply2", read(url.openStream()));
        server.close();
    }

    @Test
    void contentGoesThroughTheContentHandlers() throws Exception {
        for (String type : new String[] {"text/plain", "text/html", "message/http", "application/octet-stream"}) {
            Object content = new URL(base + "/typed?" + type).getContent();
            // For these four types getContent must yield the body as an InputStream; image/png
            // must throw IOException instead.
            assertTrue(read((InputStream) content).startsWith("GET /typed"), type);
        }
        assertThrows(IOException.class, () -> new URL(base + "/typed?image/png").getContent());
    }

    @Test
    void proxySelectorCookieHandlerAndEncoding() throws Exception {
        final List<String> stored = new ArrayList<String>();
        CookieHandler.setDefault(new CookieHandler() {
            public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) {
                // Every request gets Cookie: id=7, which the fixture echoes last in its reply.
                return Collections.singletonMap("Cookie", Collections.singletonList("id=7"));
            }

            public void put(URI uri, Map<String, List<String>> headers) {
                // Matches Set-Cookie in any case; the fixture sets seen= followed by the path.
                for (Map.Entry<String, List<String>> e : headers.entrySet())
                    if ("set-cookie".equalsIgnoreCase(e.getKey()))
                        stored.addAll(e.getValue());
            }
        });
        // The default ProxySelector sends http: through the proxy these properties name.
        System.setProperty("http.proxyHost", Servers.LOOPBACK);
        // The proxy port is the fixture's own, so the fixture acts as the proxy and its echoed
        // request line carries the absolute URL.
        System.setProperty("http.proxyPort", base.substring(base.lastIndexOf(':') + 1));
        try {
            String reply = read(new URL("http://origin.invalid:8081/via-proxy").openStream());
            assertTrue(reply.startsWith("GET http://origin.invalid:8081/via-proxy ") && reply.endsWith(" cookie=id=7"), reply);
            assertEquals(Collections.singletonList("seen=/via-proxy"), stored);
        } finally {
            // Clears global state so later requests go direct and carry no cookie.
            CookieHandler.setDefault(null);
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        String encoded = URLEncoder.encode("a b&c=d/\u00e9", "UTF-8");
        // Space becomes +, reserved characters are percent-encoded, and é becomes its two UTF-8
        // bytes C3 A9.
        assertEquals("a+b%26c%3Dd%2F%C3%A9", encoded);
        assertEquals("a b&c=d/\u00e9", URLDecoder.decode(encoded, "UTF-8"));
    }
}
