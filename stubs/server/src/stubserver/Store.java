// A stand-in for the app's own server, written from the app's calls: the state it keeps in memory while it runs.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Everything the server holds. Handlers run one at a time under this object's monitor, so the
 * maps are plain collections. Tests read the public fields (through StubServer.state()) to check
 * what the app sent.
 */
public final class Store {

    public static final class User {
        public int id;
        public String domain, username, firstName, lastName, gender;
        public String keyHash, keySalt, passwordSalt, passwordHash, passwordHashNS, passwordKey;
        public int keyIterations, passwordIterations, mugshot;
        public String forgotQuestion, forgotKey;
        public long created, lastLogin, lastLogout;
        public byte[] picture;
        public String pictureType;
        public int pictureVersion;
        /** The client key and certificate served by /x509/download, made on the first download. */
        public java.security.KeyStore.PrivateKeyEntry certificate;
        /** Every account is Personal with ads; nothing in this server raises it. */
        public final int license = 1;
        public final boolean ads = true;
    }

    /** A token and a session cookie issued together by one authenticate call. */
    public static final class Session {
        public String token, session;
        public int userId;
        public boolean app;
        public Integer deviceId;
        public long expires;
    }

    public static final class Site {
        public int id, userId, flags, type = 1;
        public Integer group;
        public String name, url, image, icon, domain, encrypted;
        public long created, time;
        public List<JsonObject> inputs = new ArrayList<>();
    }

    public static final class Group {
        public int id, userId, parent;
        public String name, description;
    }

    public static final class Note {
        public int id, userId, flags;
        public Integer site, category;
        public String color, title, body;
        public JsonObject attributes;
    }

    public static final class Device {
        public int id, userId, type = 2, flags, verifications;
        public String name, model, osName, osVersion, serialNumber, publicKey, pushToken;
        public Double lat, lng;
        public long created, updated;
        public JsonObject attributes = new JsonObject();
        /** Push payloads (FCM data maps) waiting for the device; read through /admin/push/{id}. */
        public final List<Map<String, String>> outbox = new ArrayList<>();
    }

    /** An intruder picture a device uploaded; its file is served under the unguessable key. */
    public static final class Mugshot {
        public int id, userId, device;
        public long time;
        public String ip, key;
        public byte[] picture;
    }

    public static final class DarkwebAddress {
        public int id, userId, flags;
        public String address;
        public Long scanned;
        public List<String> breached = new ArrayList<>();
    }

    /** One entry of breaches.json. */
    public static final class Breach {
        public String name, domain, logo, date;
        public List<String> data = new ArrayList<>(), addresses = new ArrayList<>();
    }

    /** One entry of catalog.json. */
    public static final class CatalogEntry {
        public String name, url, authTypes;
        public int popularity;
    }

    public static final class LoginRequest {
        public String challenge, secret, type, status = "pending", verified, secretBlob;
        public int userId;
        public Integer device, answeredBy;
        public boolean qr;
        public long expires;
    }

    public static final class Recovery {
        public String token;
        public int userId;
        public long expires;
        public boolean confirmed;
    }

    public static final class PairToken {
        public String token, secret;
        public int userId;
        public long expires;
    }

    public static final class Review {
        public int id, userId, stars;
        public String comment;
        public long time;
    }

    public final Map<Integer, User> users = new LinkedHashMap<>();
    public final Map<String, Session> sessionsByToken = new LinkedHashMap<>();
    public final Map<String, Session> sessionsByCookie = new LinkedHashMap<>();
    public final Map<Integer, Site> sites = new LinkedHashMap<>();
    public final Map<Integer, Group> groups = new LinkedHashMap<>();
    public final Map<Integer, Note> notes = new LinkedHashMap<>();
    public final Map<Integer, Device> devices = new LinkedHashMap<>();
    public final Map<Integer, DarkwebAddress> darkweb = new LinkedHashMap<>();
    public final Map<String, LoginRequest> loginRequests = new LinkedHashMap<>();
    public final Map<String, Recovery> recoveries = new LinkedHashMap<>();
    public final Map<String, PairToken> pairTokens = new LinkedHashMap<>();
    public final List<Review> reviews = new ArrayList<>();
    public final List<Mugshot> mugshots = new ArrayList<>();
    /** Business domains (host[:port] as the app puts it after "https://") and their company names. */
    public final Map<String, String> businessDomains = new LinkedHashMap<>();
    public final List<Breach> breaches;
    public final List<CatalogEntry> catalog;

    private int lastId = 0;

    Store() {
        breaches = load("breaches.json", "breaches", new TypeToken<List<Breach>>() {});
        catalog = load("catalog.json", "sites", new TypeToken<List<CatalogEntry>>() {});
    }

    int newId() {
        return ++lastId;
    }

    static String normalise(String username) {
        return username == null ? null : username.trim().toLowerCase(Locale.ROOT);
    }

    /** The account with this e-mail in the given business domain, or the personal one when domain is null. */
    public User user(String domain, String username) {
        String name = normalise(username);
        for (User u : users.values())
            if (u.username.equals(name) && (domain == null ? u.domain == null : domain.equalsIgnoreCase(u.domain)))
                return u;
        return null;
    }

    public List<Device> devicesOf(int userId) {
        List<Device> out = new ArrayList<>();
        for (Device d : devices.values())
            if (d.userId == userId)
                out.add(d);
        return out;
    }

    Session newSession(int userId, boolean app, long lifetimeMillis) {
        Session s = new Session();
        s.token = Crypto.token();
        s.session = Crypto.token();
        s.userId = userId;
        s.app = app;
        s.expires = System.currentTimeMillis() + lifetimeMillis;
        sessionsByToken.put(s.token, s);
        sessionsByCookie.put(s.session, s);
        return s;
    }

    /** Ends sessions now (they stay known, so their use answers "Session expired"). */
    int expire(int userId, Integer deviceId) {
        int n = 0;
        long now = System.currentTimeMillis();
        for (Session s : sessionsByToken.values())
            if (s.userId == userId && (deviceId == null || deviceId.equals(s.deviceId)) && s.expires > now) {
                s.expires = now - 1;
                n++;
            }
        if (n > 0 && users.containsKey(userId))
            users.get(userId).lastLogout = now / 1000;
        return n;
    }

    /**
     * Reads a data file the server ships: from the directory in the system property
     * stubserver.data (default stubs/server, relative to the working directory), else from the
     * classpath next to this class. Each file is {"about": ..., "<key>": [...]}.
     */
    private static <T> T load(String file, String key, TypeToken<T> type) {
        Path path = Paths.get(System.getProperty("stubserver.data", "stubs/server"), file);
        try (InputStream in = Files.exists(path) ? Files.newInputStream(path) : Store.class.getResourceAsStream(file)) {
            if (in == null)
                throw new IllegalStateException("stub server data file not found: " + path.toAbsolutePath());
            JsonObject data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            return new Gson().fromJson(data.get(key), type.getType());
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + path, e);
        }
    }
}
