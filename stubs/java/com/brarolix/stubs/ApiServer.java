/*
 * Stand-in for the app's API server and CDN (Config's api. and cdn.audiostream.example): a small
 * HTTP server on a free loopback port that serves the files under its data folder by the request's
 * path, whatever the host. The JVM reaches it through its proxy setting (useAsProxy), so the URLs
 * in Config stay as they are.
 */
package com.brarolix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class ApiServer {

    private final Path root;
    private final HttpServer server;

    public ApiServer(Path dataFolder) throws IOException {
        root = dataFolder.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    private void serve(HttpExchange exchange) throws IOException {
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file);
        String name = file.getFileName().toString();
        exchange.getResponseHeaders().set("Content-Type",
                name.endsWith(".json") ? "application/json; charset=utf-8" : name.endsWith(".png") ? "image/png" : "application/octet-stream");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Sends this JVM's plain HTTP requests, whatever their host, to this server. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", server.getAddress().getAddress().getHostAddress());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }
}
