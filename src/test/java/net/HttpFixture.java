/*
 * Runs in its own process started by Servers.http; the parent takes the first line on standard
 * output as the port, so nothing may be printed before it.
 */
package net;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;

/**
 * The tests' HTTP server, the JDK's own, run in a plain JVM of its own (the JDK's server needs
 * the JDK's InetAddress): prints its port, answers until its standard input closes. "/missing"
 * is a 404, "/chunked" comes chunked, "/typed?T" has content type T; other replies tell the
 * method, the URI of the request line, request body, the client's port and its Cookie header, and set a cookie.
 */
public class HttpFixture {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            InputStream body = x.getRequestBody();
            // Drains the whole request body before replying, so a POST body is echoed back.
            for (int c; (c = body.read()) != -1;)
                in.write(c);
            String path = x.getRequestURI().getPath();
            String reply = x.getRequestMethod() + " " + x.getRequestURI() + " body=" + in + " port=" + x.getRemoteAddress().getPort()
                    + " cookie=" + x.getRequestHeaders().getFirst("Cookie");
            if (path.startsWith("/chunked"))
                for (int i = 0; i < 300; i++)
                    reply += " chunk" + i;
            byte[] b = reply.getBytes("UTF-8");
            String query = x.getRequestURI().getQuery();
            // For /typed the raw query becomes the content type, so /typed?text/html replies as
            // text/html.
            x.getResponseHeaders().set("Content-Type", path.startsWith("/typed") ? query : "text/plain");
            x.getResponseHeaders().set("Set-Cookie", "seen=" + path);
            // A length of 0 makes the JDK's server send the body chunked; other replies carry
            // b.length as Content-Length.
            x.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, path.startsWith("/chunked") ? 0 : b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        System.out.println(server.getAddress().getPort());
        System.out.flush();
        // Blocks until the parent closes standard input, then stops without waiting for open
        // exchanges.
        while (System.in.read() != -1)
            ;
        server.stop(0);
    }
}
