/*
 * An HTTP server on a free local port that serves registered HTML by request path and records
 * every POSTed form as an ordered map of fields. A GET gets the page registered for its path, or a
 * 404 page. A POST is recorded and answered with the page registered under "POST " plus its path,
 * or else WELCOME. Both collections are synchronized because the server's thread writes them while
 * the test reads them.
 */
package com.log.me.once.browser;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A web site on this machine for the browser tests: its pages by path, and the forms sent to it. */
final class TestSite implements AutoCloseable {
    static final String WELCOME = "<html><head><title>Welcome</title></head><body><p>You are in.</p></body></html>";

    private final HttpServer server;
    private final Map<String, String> pages = Collections.synchronizedMap(new HashMap<>());
    /** Each form sent, field by field. */
    final List<Map<String, String>> posts = Collections.synchronizedList(new ArrayList<>());

    TestSite() throws Exception {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String page = pages.get(exchange.getRequestURI().getPath());
            if (exchange.getRequestMethod().equals("POST")) {
                Map<String, String> form = new LinkedHashMap<>();
                for (String pair : body.split("&"))
                    if (!pair.isEmpty())
                        form.put(URLDecoder.decode(pair.split("=", 2)[0], "UTF-8"),
                                URLDecoder.decode(pair.contains("=") ? pair.split("=", 2)[1] : "", "UTF-8"));
                posts.add(form);
                page = pages.getOrDefault("POST " + exchange.getRequestURI().getPath(), WELCOME);
            }
            // A path with nothing registered gets a 404 status and a minimal Not found page.
            byte[] bytes = (page != null ? page : "<html><head><title>Not found</title></head><body></body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(page != null ? 200 : 404, bytes.length);
            try (OutputStream o = exchange.getResponseBody()) {
                o.write(bytes);
            }
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Serves html at path ("POST /path": the answer to a form sent there; else the welcome page). */
    TestSite page(String path, String html) {
        pages.put(path, html);
        return this;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
