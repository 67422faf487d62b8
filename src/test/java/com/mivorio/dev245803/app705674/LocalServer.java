/*
 * Serves HTTP on localhost:8393 with one handler for every path, from construction until close
 * stops it at once. A path ending in .wav gets the bytes of the bundled asset, read relative to
 * the working directory. Any other path is looked up as a classpath resource under /server and
 * sent as RSS, and a missing one gets 404 with no body.
 */
package com.mivorio.dev245803.app705674;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The podcasts' server on this machine, at the port that the podcast arrays name: feeds come from
 * src/test/resources/server, and every .wav episode is the bundled tone.
 */
final class LocalServer implements AutoCloseable {

    private final HttpServer server;

    LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 8393), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = null;
            String type = "audio/wav";
            if (path.endsWith(".wav")) {
                body = Files.readAllBytes(Paths.get("src/main/assets/Podcast27903/episode1.wav"));
            } else {
                try (InputStream in = LocalServer.class.getResourceAsStream("/server" + path)) {
                    // getResourceAsStream gives null for a resource that doesn't exist, which
                    // leaves body null and leads to the 404.
                    body = in == null ? null : in.readAllBytes();
                }
                type = "application/rss+xml";
            }
            if (body == null) {
                // A length of -1 tells the server that no body follows.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", type);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
