// A stand-in for the app's own server, written from the app's calls: the HTTPS server, its routes and its Java API.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The backend replacement: HTTPS only, on the loopback address, state in memory (Store).
 * Usage: {@code StubServer s = new StubServer(0, keystore); s.start(); s.baseUrl(); ... s.stop();}
 */
public class StubServer {
    static final String KEYSTORE_PASSWORD = "changeit";

    private final int requestedPort;
    private final String keystorePath;
    private final Store store = new Store();
    private final List<Route> routes = new ArrayList<>();
    private HttpsServer server;
    private ExecutorService executor;

    String appHash1 = "local-app-client", appHash2 = "local-app-secret";
    long tokenLifetimeMillis = Duration.ofHours(24).toMillis();
    long recoveryPollMillis = Duration.ofSeconds(25).toMillis();

    /** port 0 picks a free port; keystorePath is a PKCS12 key store with password "changeit". */
    public StubServer(int port, String keystorePath) {
        this.requestedPort = port;
        this.keystorePath = keystorePath;
        new Handlers(this, store).register();
    }

    /** The app-level sign-up credentials (the app's app_hash1 / app_hash2 settings). */
    public void setAppCredentials(String appHash1, String appHash2) {
        this.appHash1 = appHash1;
        this.appHash2 = appHash2;
    }

    /** How long a token and its session cookie stay valid after authenticate (default 24 h). */
    public void setTokenLifetime(Duration lifetime) {
        this.tokenLifetimeMillis = lifetime.toMillis();
    }

    /** How long GET /rest/recovery/{token} waits for the confirmation before answering 408 (default 25 s). */
    public void setRecoveryPollTimeout(Duration timeout) {
        this.recoveryPollMillis = timeout.toMillis();
    }

    public void start() throws Exception {
        char[] password = KEYSTORE_PASSWORD.toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystorePath)) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null)
            server.stop(0);
        if (executor != null)
            executor.shutdownNow();
        server = null;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "https://localhost:" + port();
    }

    /** The in-memory state, for checks. Read it under synchronized (state()) while the server runs. */
    public Store state() {
        return store;
    }

    // ---- routing -------------------------------------------------------------------------

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    private static final class Route {
        final Pattern methods, path;
        final Handler handler;

        Route(String methods, String path, Handler handler) {
            this.methods = Pattern.compile(methods);
            this.path = Pattern.compile(path);
            this.handler = handler;
        }
    }

    /** methods is a regex such as "GET" or "POST|PUT"; path is matched whole, without a trailing slash. */
    void route(String methods, String path, Handler handler) {
        routes.add(new Route(methods, path, handler));
    }

    /** An error answered as {"exception":{"message","type"}}. */
    static final class ApiError extends RuntimeException {
        final int status;
        final String type;

        ApiError(int status, String type, String message) {
            super(message);
            this.status = status;
            this.type = type;
        }
    }

    /** A reply other than a 200 JSON object: another status, HTML, an image or an empty body. */
    static final class Reply {
        int status = 200;
        String contentType = "application/json; charset=utf-8";
        byte[] body = new byte[0];

        static Reply json(int status, JsonElement json) {
            Reply r = new Reply();
            r.status = status;
            r.body = Json.GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Reply of(int status, String contentType, byte[] body) {
            Reply r = new Reply();
            r.status = status;
            r.contentType = contentType;
            r.body = body;
            return r;
        }

        static Reply error(int status, String type, String message) {
            return json(status, Json.obj("exception", Json.obj("message", message, "type", type)));
        }
    }

    /** One request: its path match, query and body fields (JSON, form or multipart alike). */
    static final class Req {
        final HttpExchange exchange;
        final String method, path, rawBody;
        final JsonObject query, body;
        final Map<String, Json.FilePart> files = new LinkedHashMap<>();
        Matcher match;

        Req(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod().toUpperCase();
            String p = exchange.getRequestURI().getPath();
            path = p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
            query = Json.form(exchange.getRequestURI().getRawQuery());
            byte[] raw = exchange.getRequestBody().readAllBytes();
            // Bodies of GET and DELETE are ignored, except that a GET written with a body arrives as POST.
            boolean hasBody = method.equals("POST") || method.equals("PUT");
            rawBody = hasBody ? new String(raw, StandardCharsets.UTF_8) : "";
            body = hasBody ? Json.parse(raw, header("Content-Type"), files) : new JsonObject();
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** A body field, else a query parameter, as text. */
        String param(String key) {
            String v = Json.str(body, key);
            return v != null ? v : Json.str(query, key);
        }

        /** A trimmed parameter; null when missing or blank. */
        String text(String key) {
            String v = param(key);
            return v == null || v.trim().isEmpty() ? null : v.trim();
        }

        int intParam(String key, int fallback) {
            String v = text(key);
            try {
                return v == null ? fallback : Integer.parseInt(v);
            } catch (NumberFormatException e) {
                throw new ApiError(400, "validation", "Invalid " + key);
            }
        }

        int id(int group) {
            return Integer.parseInt(match.group(group));
        }

        /** host[:port] the app used, e.g. localhost:8443 or a business domain. */
        String host() {
            String h = header("Host");
            return h != null ? h : "localhost:" + exchange.getLocalAddress().getPort();
        }

        String base() {
            return "https://" + host();
        }
    }

    private void handle(HttpExchange exchange) {
        Reply reply;
        try {
            Req r = new Req(exchange);
            Object out = dispatch(r);
            if (out instanceof Reply)
                reply = (Reply) out;
            else
                reply = success((JsonElement) out);
        } catch (ApiError e) {
            reply = Reply.error(e.status, e.type, e.getMessage());
        } catch (InterruptedException e) {
            reply = Reply.error(503, "server", "Server stopping");
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.error(500, "server", "Server error: " + e);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            exchange.getResponseHeaders().set("Cache-Control", "no-store");
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            if (reply.body.length > 0)
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply.body);
                }
        } catch (IOException clientGone) {
            // nothing to answer to
        } finally {
            exchange.close();
        }
    }

    /**
     * A 200 JSON answer. Many callers take any body containing "exception" as an error, so the
     * word is written as "\u0065xception" inside strings (user text, blobs): JSON parsers read the
     * same text, and the raw body never holds the word.
     */
    private static Reply success(JsonElement json) {
        String text = Json.GSON.toJson(json).replace("exception", "\\u0065xception");
        return Reply.of(200, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private Object dispatch(Req r) throws Exception {
        Route route = find(r, r.method);
        // HttpURLConnection sends a GET as POST once a body, even an empty one, is written.
        if (route == null && r.method.equals("POST") && r.rawBody.isBlank())
            route = find(r, "GET");
        if (route == null) {
            for (Route other : routes)
                if (other.path.matcher(r.path).matches())
                    throw new ApiError(405, "method", "Method " + r.method + " not allowed on " + r.path);
            throw new ApiError(404, "notfound", "No such endpoint: " + r.path);
        }
        synchronized (store) {
            return route.handler.handle(r);
        }
    }

    private Route find(Req r, String method) {
        for (Route route : routes) {
            Matcher m = route.path.matcher(r.path);
            if (m.matches() && route.methods.matcher(method).matches()) {
                r.match = m;
                return route;
            }
        }
        return null;
    }
}
