/*
 * Runs an embedded HTTP server for tests, answering every request from one handler that maps the
 * URL path onto the stubs directory; callers build URLs from location() and must close it when
 * done.
 */
package com.zenraria.sholawatnabi;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The track server for tests: a loopback server on a free port that serves the sample tracks of
 * stubs/ as audio/mpeg, and an HTML page at /page.
 */
final class TrackServer implements AutoCloseable {
    static final String PAGE = "<html><body>Not audio</body></html>";
    private final HttpServer server;

    TrackServer() throws IOException {
        // Port 0 lets the system pick a free port.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Resolved against the working directory, so tests must run where stubs/ lives; a real
            // file wins even over /page.
            final File file = new File("stubs", exchange.getRequestURI().getPath());
            final boolean page = "/page".equals(exchange.getRequestURI().getPath());
            final byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : (page ? PAGE : "<html>Not found</html>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", file.isFile() ? "audio/mpeg" : "text/html; charset=utf-8");
            // Any other path gets the not-found page with 404.
            exchange.sendResponseHeaders(file.isFile() || page ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    String location() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        // A delay of zero stops without waiting for exchanges in progress.
        server.stop(0);
    }
}
