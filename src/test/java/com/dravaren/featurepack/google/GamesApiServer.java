package com.dravaren.featurepack.google;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test-only stand-in of the Play Games web APIs that GooglePlay's resets call, on 127.0.0.1. The
 * JVM's https handler routes www.googleapis.com here (the URLs in the code stay unchanged). It
 * lists two leaderboards over two pages and records each request as "METHOD path?query".
 */
final class GamesApiServer {
    static final List<String> REQUESTS = new CopyOnWriteArrayList<String>();
    private static HttpServer s_Server;

    static synchronized void start() throws IOException {
        // Cleared on every start, even when the server is already running, so each test sees only
        // its own requests.
        REQUESTS.clear();
        if (s_Server != null)
            return;
        s_Server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s_Server.createContext("/", exchange -> {
            String request = exchange.getRequestMethod() + " " + exchange.getRequestURI();
            // Only the leaderboard list varies. The first page returns lb1 with next token p2, a
            // request carrying pageToken gets lb2, and every other request gets "{}".
            String body = !request.startsWith("GET /games/v1/leaderboards?") ? "{}"
                : request.contains("pageToken=") ? "{\"items\":[{\"id\":\"lb2\"}]}" : "{\"items\":[{\"id\":\"lb1\"}],\"nextPageToken\":\"p2\"}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
            // Recorded after the response is closed, so a waiting test proceeds only once the
            // answer has gone out.
            REQUESTS.add(request);
        });
        s_Server.start();
        // Read by the handler on each call, so a handler that an earlier sandbox set finds this server.
        System.setProperty("gamesapi.port", Integer.toString(s_Server.getAddress().getPort()));
        // Built before the factory is installed. A URL resolved against it with the same protocol
        // reuses its original https handler.
        final URL https = new URL("https://localhost/"); // keeps the JVM's own handler for other hosts
        try {
            // The factory can be set only once per JVM, and a second call throws an Error.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return !"www.googleapis.com".equals(url.getHost()) ? new URL(https, url.toString()).openConnection()
                        : new URL("http", "127.0.0.1", Integer.getInteger("gamesapi.port"), url.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // An earlier sandbox of this JVM set the factory.
        }
    }
}
