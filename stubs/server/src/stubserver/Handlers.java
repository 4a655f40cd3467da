// A stand-in for the app's own server, written from the app's calls: one method per endpoint the app calls.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.ToIntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer.ApiError;
import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;

/** Field names, shapes and statuses follow the app's callers (README, "The backend replacement"). */
final class Handlers {
    /** utils/ServerCommand: the commands a device's push handler understands. */
    private static final Set<String> COMMANDS = Set.of("lock-screen", "wipe", "wipe-personal", "wipe-business",
            "message", "sound", "lock-password", "lock-reset", "camera", "login-request", "2fa-request",
            "fingerprint-request", "pin-request", "mobile_connect-request", "refresh", "logout",
            "data-updated", "data-deleted", "data-created");
    private static final Set<String> REQUEST_TYPES = Set.of("login", "2fa", "fingerprint", "pin", "mobile_connect");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    /** Dark-web address flags (DarkWebMonitoringAdapter, DialogDetailDarkWeb). */
    private static final int VERIFIED = 1, REMOVABLE = 8, MONITORED = 16;
    /** Input flags (extension/Input): Required 1, Username 2, Password 4, Checked 16, TOTP 32. */
    private static final int REQUIRED = 1, USERNAME = 2, PASSWORD = 4, CHECKED = 16, TOTP = 32;
    private static final int WALLET_CATEGORY = 5;
    private static final long APP_TOKEN_MILLIS = 10 * 60_000, RECOVERY_MILLIS = 60 * 60_000,
            PAIR_MILLIS = 10 * 60_000, LOGIN_REQUEST_SECONDS = 120;

    private final StubServer server;
    private final Store store;

    Handlers(StubServer server, Store store) {
        this.server = server;
        this.store = store;
    }

    void register() {
        StubServer s = server;
        s.route("POST", "/rest/authenticate", this::appLogin);
        s.route("GET", "/rest/authenticate/salts", this::salts);
        s.route("GET", "/rest/authenticate/session", this::sessionCheck);
        s.route("POST", "/rest/authenticate/(pin|fingerprint|password)", this::login);
        s.route("POST", "/rest/pair/lookup", this::pairLookup);
        s.route("GET", "/rest/pair/([^/]+)", this::pair);
        s.route("POST", "/rest/recovery", this::recoveryStart);
        s.route("GET", "/rest/recovery/([^/]+)", this::recoveryPoll);
        s.route("POST", "/(push|qr)/(approve|deny)/([^/]+)", this::answer);
        s.route("GET", "/rest/branding", this::branding);
        s.route("POST", "/rest/user", this::userCreate);
        s.route("PUT", "/rest/user", this::userUpdate);
        s.route("POST", "/rest/user/(\\d+)", this::userProfile);
        s.route("GET", "/rest/user/(\\d+)/picture", this::userPicture);
        s.route("GET", "/rest/extension", this::extension);
        s.route("GET", "/x509/download", this::x509Download);
        s.route("GET", "/rest/sites", this::sitesGet);
        s.route("GET", "/rest/sites/(\\d+)", this::siteGet);
        s.route("POST|PUT", "/rest/sites(?:/(\\d+))?", this::siteSave);
        s.route("DELETE", "/rest/sites/(\\d+)", this::siteDelete);
        s.route("POST", "/rest/events/login", this::loginEvent);
        s.route("POST", "/rest/groups", this::groupCreate);
        s.route("PUT|POST", "/rest/sitegroups/create", this::groupCreate);
        s.route("GET|POST", "/rest/catalog", this::catalog);
        s.route("GET", "/rest/notes", this::notesList);
        s.route("POST|PUT", "/rest/notes(?:/(\\d+))?", this::noteSave);
        s.route("DELETE", "/rest/notes/(\\d+)", this::noteDelete);
        s.route("GET", "/rest/devices", this::devicesList);
        s.route("POST", "/rest/devices", this::deviceRegister);
        s.route("POST", "/rest/devices/(\\d+)", this::deviceUpdate);
        s.route("POST", "/rest/devices/(\\d+)/push", this::devicePush);
        s.route("DELETE", "/rest/devices/(\\d+)/sessions", this::deviceSessions);
        s.route("POST", "/rest/devices/(\\d+)/ping", this::devicePing);
        s.route("GET", "/rest/mugshots", this::mugshotsList);
        s.route("POST", "/rest/mugshots", this::mugshotUpload);
        s.route("GET", "/mugshots/([^/]+)\\.jpg", this::mugshotPicture);
        s.route("GET", "/rest/darkweb/emails", this::darkwebList);
        s.route("GET", "/rest/darkweb/emails/(\\d+)", r -> addressJson(ownAddress(r)));
        s.route("POST", "/rest/darkweb/email", this::darkwebAdd);
        s.route("POST", "/rest/darkweb/email/(\\d+)", this::darkwebChange);
        s.route("GET", "/rest/darkweb/email/(\\d+)", this::darkwebDetails);
        s.route("DELETE", "/rest/darkweb/email/(\\d+)", this::darkwebDelete);
        s.route("POST", "/rest/darkweb/scan", this::darkwebScan);
        s.route("POST", "/rest/reviews", this::review);
        s.route("GET", "/charts/home", r -> page(r, false));
        s.route("GET", "/scorecard", r -> page(r, true));
        s.route("GET", "/images/([^/]+)\\.png", r -> Reply.of(200, "image/png", Pages.png(r.match.group(1))));
        // Admin endpoints stand in for e-mail and for the user's other clients (no auth).
        s.route("POST", "/admin/recovery/confirm", this::adminRecoveryConfirm);
        s.route("POST", "/admin/pair", this::adminPair);
        s.route("POST", "/admin/login-request", this::adminLoginRequest);
        s.route("POST", "/admin/qr-login", this::adminQrLogin);
        s.route("GET", "/admin/login-request/([^/]+)", this::adminLoginStatus);
        s.route("GET", "/admin/push/(\\d+)", this::adminPush);
        s.route("POST", "/admin/expire", this::adminExpire);
    }

    // ---- helpers -------------------------------------------------------------------------

    private static long now() {
        return System.currentTimeMillis();
    }

    private static ApiError notFound(String message) {
        return new ApiError(404, "notfound", message);
    }

    private static ApiError invalid(String message) {
        return new ApiError(400, "validation", message);
    }

    /** Byte-for-byte comparison of a sent hash with the stored one. */
    private static boolean same(String sent, String stored) {
        return sent != null && stored != null && MessageDigest.isEqual(
                sent.getBytes(StandardCharsets.UTF_8), stored.getBytes(StandardCharsets.UTF_8));
    }

    private static int toInt(String value, String what) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw invalid("Invalid " + what);
        }
    }

    /**
     * The session a request carries: the Token header, the stoken parameter or the
     * logmeonce_session cookie. The app-level sign-up token counts only where appAllowed.
     */
    private Store.Session session(Req r, boolean appAllowed) {
        List<Store.Session> found = new ArrayList<>();
        String auth = r.header("Authorization");
        if (auth != null && auth.regionMatches(true, 0, "Token ", 0, 6))
            found.add(store.sessionsByToken.get(auth.substring(6).trim()));
        String stoken = Json.str(r.query, "stoken");
        if (stoken != null)
            found.add(store.sessionsByToken.get(stoken));
        String cookie = Json.cookies(r.exchange.getRequestHeaders().get("Cookie")).get("logmeonce_session");
        if (cookie != null)
            found.add(store.sessionsByCookie.get(cookie));
        boolean expired = false;
        for (Store.Session s : found) {
            if (s == null || (s.app && !appAllowed))
                continue;
            if (s.expires <= now())
                expired = true;
            else
                return s;
        }
        throw new ApiError(401, "session", expired ? "Session expired" : "User is not logged in");
    }

    private Store.Session optionalSession(Req r) {
        try {
            return session(r, false);
        } catch (ApiError e) {
            return null;
        }
    }

    private Store.User user(Store.Session s) {
        return store.users.get(s.userId);
    }

    /** One of the user's own records, else 404 (another user's records are not found either). */
    private static <T> T own(Map<Integer, T> map, int id, ToIntFunction<T> owner, int userId, String what) {
        T t = map.get(id);
        if (t == null || owner.applyAsInt(t) != userId)
            throw notFound(what + " not found");
        return t;
    }

    /** The business domain this request was sent to (its Host), or null for the personal server. */
    private String tenant(Req r) {
        for (String domain : store.businessDomains.keySet())
            if (domain.equalsIgnoreCase(r.host()))
                return domain;
        return null;
    }

    /** The host of a site URL, lower case and without "www.". */
    private static String hostOf(String url) {
        if (url == null)
            return null;
        try {
            String host = new URI(url.contains("://") ? url : "https://" + url).getHost();
            return host == null ? null : host.toLowerCase().replaceFirst("^www\\.", "");
        } catch (URISyntaxException e) {
            return null;
        }
    }

    private static String image(Req r, String name) {
        return r.base() + "/images/" + (name == null ? "default" : name.replaceAll("[^A-Za-z0-9.-]", "-")) + ".png";
    }

    /** Queues an FCM-style data payload (string to string) in a device's outbox. */
    private static void push(Store.Device d, String... keysAndValues) {
        Map<String, String> payload = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            payload.put(keysAndValues[i], keysAndValues[i + 1]);
        d.outbox.add(payload);
    }

    /** Tells the user's other devices that a site changed ({"command":"data-…","id":"<site id>"}). */
    private void notifyDevices(Store.Session s, String command, int siteId) {
        for (Store.Device d : store.devicesOf(s.userId))
            if (s.deviceId == null || d.id != s.deviceId)
                push(d, "command", command, "id", String.valueOf(siteId));
    }

    // ---- authentication, recovery, pairing --------------------------------------------------

    /** The app-level login before sign-up; the token it gives may only create a user. */
    private Object appLogin(Req r) {
        if (r.param("key") != null && r.param("password") == null)
            return login(r);
        if (!server.appHash1.equals(r.param("username")) || !server.appHash2.equals(r.param("password")))
            throw new ApiError(401, "auth", "Invalid application credentials");
        Store.Session s = store.newSession(0, true, Math.min(server.tokenLifetimeMillis, APP_TOKEN_MILLIS));
        return Json.obj("session", s.session, "token", s.token);
    }

    private static JsonObject withSalts(JsonObject o, Store.User u) {
        o.addProperty("id", u.id);
        o.addProperty("keySalt", u.keySalt);
        o.addProperty("keyIterations", u.keyIterations);
        o.addProperty("passwordSalt", u.passwordSalt);
        o.addProperty("passwordIterations", u.passwordIterations);
        return o;
    }

    private Object salts(Req r) {
        Store.User u = store.user(tenant(r), r.param("username"));
        if (u == null)
            throw notFound("User not found");
        return withSalts(new JsonObject(), u);
    }

    /** The user's login: username + key hash, compared with the stored keyHash. */
    private Object login(Req r) {
        Store.User u = store.user(tenant(r), r.param("username"));
        if (u == null || !same(r.param("key"), u.keyHash))
            throw new ApiError(401, "auth", "Invalid user name or key");
        Store.Session s = store.newSession(u.id, false, server.tokenLifetimeMillis);
        Store.Device d = store.devices.get(r.intParam("device", 0));
        if (d != null && d.userId == u.id)
            s.deviceId = d.id;
        u.lastLogin = now() / 1000;
        return withSalts(Json.obj("token", s.token, "session", s.session), u);
    }

    private Object sessionCheck(Req r) {
        Store.Session s = optionalSession(r);
        return Json.obj("session", s != null && !s.app);
    }

    /** 200 personal account exists, 404 none (domains may still list business ones), 202 pair by QR, 403 not an e-mail. */
    private Object pairLookup(Req r) {
        String username = r.param("username");
        // The app sends "username=<e-mail>" unencoded, so a '+' in it must not become a space.
        Matcher raw = Pattern.compile("(?:^|&)username=([^&]*)").matcher(r.rawBody);
        if (raw.find() && raw.group(1).contains("@"))
            username = raw.group(1);
        username = Store.normalise(username);
        if (username == null || !EMAIL.matcher(username).matches())
            throw new ApiError(403, "validation", "Not a valid e-mail address");
        List<String> domains = new ArrayList<>();
        Set<Integer> ids = new HashSet<>();
        for (Store.User u : store.users.values())
            if (u.username.equals(username)) {
                ids.add(u.id);
                if (u.domain != null && !domains.contains(u.domain))
                    domains.add(u.domain);
            }
        boolean pairing = store.pairTokens.values().stream().anyMatch(p -> ids.contains(p.userId) && p.expires > now());
        int status = pairing ? 202 : store.user(null, username) != null ? 200 : 404;
        return Reply.json(status, Json.obj("domains", domains));
    }

    /** The pairing token made by /admin/pair, answered once. */
    private Object pair(Req r) {
        Store.PairToken p = store.pairTokens.remove(r.match.group(1));
        if (p == null || p.expires <= now())
            throw notFound("This pairing code is not valid any more");
        Store.User u = store.users.get(p.userId);
        return Json.obj("id", u.id, "userName", u.username, "domain", u.domain, "secret", p.secret);
    }

    /** Start and resend: a new recovery token, confirmed later by the e-mail stand-in. */
    private Object recoveryStart(Req r) {
        Store.User u = store.user(tenant(r), r.param("username"));
        if (u == null)
            throw notFound("No account found for this e-mail address");
        Store.Recovery rec = new Store.Recovery();
        rec.token = Crypto.token();
        rec.userId = u.id;
        rec.expires = now() + RECOVERY_MILLIS;
        store.recoveries.put(rec.token, rec);
        return Json.obj("token", rec.token, "expires", rec.expires / 1000);
    }

    /** Long-poll; 408 while unconfirmed, then the question and the forgotKey blob. */
    private Object recoveryPoll(Req r) throws InterruptedException {
        Store.Recovery rec = store.recoveries.get(r.match.group(1));
        if (rec == null)
            throw notFound("Unknown recovery request");
        long until = Math.min(now() + server.recoveryPollMillis, rec.expires);
        // wait() releases the store's monitor, so other requests (the confirmation) go on meanwhile.
        while (!rec.confirmed && now() < until)
            store.wait(Math.max(1, until - now()));
        if (rec.confirmed) {
            Store.User u = store.users.get(rec.userId);
            return Json.obj("question", u.forgotQuestion, "key", u.forgotKey, "user", u.id);
        }
        if (now() >= rec.expires)
            throw new ApiError(410, "expired", "This recovery request has expired");
        return Reply.error(408, "timeout", "Timed out");
    }

    /**
     * Approve or deny a push or QR request. The signature must verify with the public key
     * of one of the user's devices over deviceId + challenge. Success is an empty 200 body, which
     * makes LoginRequestPushNotification close its screen.
     */
    private Object answer(Req r) {
        boolean qr = r.match.group(1).equals("qr"), approve = r.match.group(2).equals("approve");
        String challenge = r.match.group(3);
        Store.LoginRequest lr = store.loginRequests.get(challenge);
        if (lr == null || lr.qr != qr)
            throw notFound("Unknown request");
        if (!lr.status.equals("pending"))
            throw new ApiError(409, "conflict", "This request was already answered");
        if (now() > lr.expires)
            throw new ApiError(410, "expired", "This request has expired");
        String signature = r.text("signature");
        if (signature == null)
            throw invalid("The signature is missing");
        List<Store.Device> candidates = store.devicesOf(lr.userId);
        if (qr) {
            if (r.intParam("user", 0) != lr.userId)
                throw new ApiError(403, "forbidden", "This request is for another user");
        } else {
            JsonObject sent = null;
            try {
                sent = JsonParser.parseString(r.param("push")).getAsJsonObject();
            } catch (RuntimeException notJson) {
                // no device named: every device of the user is tried
            }
            String device = Json.str(sent, "device");
            if (device != null)
                candidates.removeIf(d -> !String.valueOf(d.id).equals(device.trim()));
        }
        if (lr.device != null)
            candidates.removeIf(d -> d.id != lr.device);
        Store.Device signer = null;
        for (Store.Device d : candidates)
            if (d.publicKey != null && Crypto.verify(d.publicKey, d.id + challenge, signature)) {
                signer = d;
                break;
            }
        if (signer == null)
            throw new ApiError(403, "signature", "Invalid signature");
        lr.status = approve ? "approved" : "denied";
        lr.verified = r.text("verified");
        lr.answeredBy = signer.id;
        if (approve)
            lr.secretBlob = r.param("secret");
        return Reply.of(200, "application/json; charset=utf-8", new byte[0]);
    }

    private Object branding(Req r) {
        String domain = tenant(r);
        if (domain == null)
            throw notFound("No business account at this address");
        return Json.obj("company", store.businessDomains.get(domain), "logo", image(r, domain));
    }

    // ---- user ------------------------------------------------------------------------------

    /**
     * Sign-up with the app-level token. An optional "domain" (or a request sent to a known
     * business domain) puts the account in that business domain, registered on first use with an
     * optional "company" name.
     */
    private Object userCreate(Req r) {
        session(r, true);
        String username = Store.normalise(r.param("username"));
        if (username == null || !EMAIL.matcher(username).matches())
            throw invalid("Please enter a valid e-mail address");
        String keyHash = r.param("keyHash"), keySalt = r.text("keySalt");
        if (keyHash == null || keyHash.isEmpty() || keySalt == null)
            throw invalid("The account key is missing");
        String domain = r.text("domain") != null ? r.text("domain").toLowerCase() : tenant(r);
        if (store.user(domain, username) != null)
            throw new ApiError(409, "conflict", "An account with this e-mail address already exists");
        if (domain != null)
            store.businessDomains.putIfAbsent(domain, r.text("company") != null ? r.text("company") : domain);
        Store.User u = new Store.User();
        u.id = store.newId();
        u.domain = domain;
        u.username = username;
        u.firstName = r.text("firstName");
        u.lastName = r.text("lastName");
        u.keyHash = keyHash;
        u.keySalt = keySalt;
        u.keyIterations = r.intParam("iterations", 0);
        u.forgotQuestion = r.text("forgotQuestion");
        u.forgotKey = r.param("forgotKey");
        u.created = now() / 1000;
        store.users.put(u.id, u);
        return Json.obj("id", u.id);
    }

    /** Password change; the current key hash (and current password, once one is set) must match. */
    private Object userUpdate(Req r) {
        Store.User u = user(session(r, false));
        if (!same(r.param("keyHashCurrent"), u.keyHash))
            throw new ApiError(403, "auth", "The current key does not match");
        if (u.passwordHash != null && !same(r.param("currentPassword"), u.passwordHash))
            throw new ApiError(403, "auth", "The current password is not correct");
        String keyHash = r.param("keyHash"), keySalt = r.text("keySalt");
        if (keyHash == null || keyHash.isEmpty() || keySalt == null)
            throw invalid("The new key is missing");
        int iterations = r.intParam("iterations", u.keyIterations);
        u.keyHash = keyHash;
        u.keySalt = keySalt;
        u.keyIterations = iterations;
        if (r.param("newPassword") != null) {
            u.passwordHash = r.param("newPassword");
            u.passwordHashNS = r.param("newPasswordNS");
            u.passwordSalt = r.text("passwordSalt");
            u.passwordIterations = iterations;
        }
        if (r.param("key") != null)
            u.passwordKey = r.param("key");
        return Json.obj("id", u.id);
    }

    /** The account's picture, else the default avatar (the app loads whatever URL it is given). */
    private static String pictureUrl(Req r, Store.User u) {
        return u.picture == null ? image(r, "profile") : r.base() + "/rest/user/" + u.id + "/picture?v=" + u.pictureVersion;
    }

    /** Multipart profile update: pictureFile (profile picture or selfie), mugshot flags, first and last name. */
    private Object userProfile(Req r) {
        Store.User u = user(session(r, false));
        if (u.id != r.id(1))
            throw new ApiError(403, "forbidden", "You can only change your own profile");
        Json.FilePart picture = r.files.get("pictureFile");
        if (picture != null) {
            if (picture.data.length == 0)
                throw invalid("The picture is empty");
            u.picture = picture.data;
            u.pictureType = picture.contentType != null ? picture.contentType : "image/jpeg";
            u.pictureVersion++;
        }
        if (r.text("mugshot") != null)
            u.mugshot = r.intParam("mugshot", 0);
        // The profile form sends both names; an empty one clears it.
        if (r.param("firstName") != null)
            u.firstName = r.text("firstName");
        if (r.param("lastName") != null)
            u.lastName = r.text("lastName");
        return Json.obj("id", u.id, "pictureUrl", pictureUrl(r, u), "mugshot", u.mugshot);
    }

    /** The user's client certificate and key as PKCS#12, locked with the password the user chose. */
    private Object x509Download(Req r) throws Exception {
        Store.User u = user(session(r, false));
        if (!"p12".equals(r.param("format")))
            throw invalid("Only the p12 format is offered");
        String password = r.param("password");
        if (password == null || password.isEmpty())
            throw invalid("Please choose a password for the certificate");
        if (u.certificate == null)
            u.certificate = Crypto.clientCertificate(u.username);
        return Reply.of(200, "application/x-pkcs12", Crypto.pkcs12(u.certificate, u.username, password));
    }

    private Object userPicture(Req r) {
        Store.User u = store.users.get(r.id(1));
        if (u == null || u.picture == null)
            throw notFound("No picture");
        return Reply.of(200, u.pictureType, u.picture);
    }

    /** The whole vault, in the shape extension/User, Site, Group, Key and ExtensionLoad read. */
    private Object extension(Req r) {
        Store.Session s = session(r, false);
        Store.User u = user(s);
        JsonArray sites = new JsonArray(), groups = new JsonArray();
        int strengthSum = 0, strengthCount = 0;
        for (Store.Site site : store.sites.values())
            if (site.userId == u.id) {
                sites.add(siteJson(site));
                for (JsonObject input : site.inputs)
                    if (input.has("strength")) {
                        strengthSum += toInt(input.get("strength").getAsString(), "strength");
                        strengthCount++;
                    }
            }
        for (Store.Group g : store.groups.values())
            if (g.userId == u.id)
                groups.add(groupJson(g));
        int notes = (int) store.notes.values().stream().filter(n -> n.userId == u.id).count();
        int filled = (u.firstName != null ? 1 : 0) + (u.lastName != null ? 1 : 0) + (u.gender != null ? 1 : 0)
                + (u.picture != null ? 1 : 0);
        JsonObject keys = u.passwordKey == null ? new JsonObject()
                : Json.obj("password", Json.obj("data", u.passwordKey, "salt", u.keySalt, "iterations", u.keyIterations));
        return Json.obj("id", u.id, "name", u.username, "domain", u.domain, "session", s.session,
                "license", u.license, "ads", u.ads, "locale", "en",
                "profile", Json.obj("firstname", u.firstName != null ? u.firstName : "",
                        "lastname", u.lastName != null ? u.lastName : "", "gender", u.gender),
                "rewards", Json.obj("score", 10 * sites.size() + 5 * notes),
                "settings", Json.obj("flags", 0),
                "profileCompleteness", filled * 25,
                "averagePasswordStrength", String.valueOf(strengthCount == 0 ? 0 : strengthSum / strengthCount),
                "lastLogin", u.lastLogin, "lastLogout", u.lastLogout,
                "pictureUrl", pictureUrl(r, u), "mugshot", u.mugshot,
                "default", Json.obj("image", image(r, "default")),
                "keys", keys, "sites", sites, "groups", groups);
    }

    // ---- sites and groups --------------------------------------------------------------------

    /** login.regex for autofill: a case-insensitive find() against browser URLs or android-app://<package>. */
    static String regex(String url) {
        if (url == null)
            return "";
        if (url.startsWith("android-app://"))
            return "^android-app://" + url.substring(14).split("/")[0].replace(".", "\\.") + "(/|$)";
        String host = hostOf(url);
        if (host == null)
            return "";
        return "^https?://([^/]+\\.)?" + host.replace(".", "\\.") + "(:\\d+)?(/|$)";
    }

    private static JsonObject siteJson(Store.Site s) {
        JsonArray inputs = new JsonArray();
        s.inputs.forEach(inputs::add);
        JsonObject login = Json.obj("url", s.url, "type", s.type, "regex", regex(s.url), "domain", s.domain,
                "time", s.time > 0 ? s.time : null, "inputs", inputs);
        return Json.obj("id", s.id, "name", s.name, "image", s.image, "icon", s.icon, "group", s.group,
                "flags", s.flags, "created", s.created, "encrypted", s.encrypted, "login", login);
    }

    private static JsonObject groupJson(Store.Group g) {
        return Json.obj("id", g.id, "name", g.name, "parent", g.parent > 0 ? g.parent : null,
                "description", g.description);
    }

    /**
     * Inputs from either form format. Username and password inputs get the Required bit, and a
     * checked checkbox or radio the Checked bit, so the old format's 2/4/checked become 3/5/16.
     */
    private static List<JsonObject> inputs(JsonElement group) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject in : Json.entries(group)) {
            String f = Json.str(in, "flags"), type = Json.str(in, "type"), name = Json.str(in, "name");
            int flags = f == null || f.isBlank() ? 0 : toInt(f, "input flags");
            if ((flags & (USERNAME | PASSWORD)) != 0)
                flags |= REQUIRED;
            if (("checkbox".equals(type) || "radio".equals(type)) && "true".equals(Json.str(in, "checked")))
                flags |= CHECKED;
            JsonObject input = Json.obj("flags", flags, "type", type,
                    "name", name == null || name.isEmpty() ? null : name,
                    "value", Json.str(in, "value") != null ? Json.str(in, "value") : "");
            for (String extra : new String[]{"visible", "strength", "checked"})
                if (Json.str(in, extra) != null)
                    input.addProperty(extra, Json.str(in, extra));
            out.add(input);
        }
        return out;
    }

    /**
     * An update's inputs replace the stored inputs of the same role (user name, password, one-time
     * code) or, without a role, of the same name; stored inputs it does not mention stay (the
     * editor sends only the user name and password of a site that also has a one-time code).
     */
    private static List<JsonObject> merge(List<JsonObject> stored, List<JsonObject> sent) {
        List<JsonObject> out = new ArrayList<>(stored);
        for (JsonObject in : sent) {
            int role = in.get("flags").getAsInt() & (USERNAME | PASSWORD | TOTP);
            String name = Json.str(in, "name");
            int i = 0;
            while (i < out.size() && !(role != 0 ? (out.get(i).get("flags").getAsInt() & role) != 0
                    : (out.get(i).get("flags").getAsInt() & (USERNAME | PASSWORD | TOTP)) == 0 && name != null && name.equals(Json.str(out.get(i), "name"))))
                i++;
            if (i < out.size())
                out.set(i, in);
            else
                out.add(in);
        }
        return out;
    }

    private Object sitesGet(Req r) {
        Store.Session s = session(r, false);
        Set<String> ids = null;
        JsonElement id = r.query.get("id");
        if (id != null) {
            ids = new HashSet<>();
            for (JsonElement e : id.isJsonArray() ? id.getAsJsonArray() : List.of(id))
                ids.add(e.getAsString().trim());
        }
        JsonArray out = new JsonArray();
        for (Store.Site site : store.sites.values())
            if (site.userId == s.userId && (ids == null || ids.contains(String.valueOf(site.id))))
                out.add(siteJson(site));
        return Json.obj("sites", out);
    }

    private Object siteGet(Req r) {
        Store.Session s = session(r, false);
        return siteJson(own(store.sites, r.id(1), x -> x.userId, s.userId, "Site"));
    }

    /** POST (new form format) creates, PUT (old form format) updates with an id. */
    private Object siteSave(Req r) {
        Store.Session s = session(r, false);
        boolean created = r.match.group(1) == null;
        Store.Site site;
        if (created) {
            site = new Store.Site();
            site.userId = s.userId;
            site.created = now() / 1000;
        } else {
            site = own(store.sites, r.id(1), x -> x.userId, s.userId, "Site");
        }
        String url = r.text("url"), host = hostOf(url);
        if (url != null)
            site.url = url;
        else if (created)
            throw invalid("The site address is missing");
        if (r.text("name") != null)
            site.name = r.text("name");
        else if (created)
            site.name = store.catalog.stream().filter(c -> host != null && host.equals(hostOf(c.url)))
                    .map(c -> c.name).findFirst().orElse(host != null ? host : url);
        String group = r.text("group");
        if (group != null)
            site.group = group.equals("default") ? null
                    : own(store.groups, toInt(group, "group"), g -> g.userId, s.userId, "Group").id;
        if (r.text("flags") != null)
            site.flags = r.intParam("flags", 0);
        if (r.body.has("inputs"))
            site.inputs = created ? inputs(r.body.get("inputs")) : merge(site.inputs, inputs(r.body.get("inputs")));
        if (r.text("domain") != null)
            site.domain = r.text("domain");
        if ("true".equals(r.text("passkey")))
            site.type = 8;
        if (r.param("encrypted") != null)
            site.encrypted = r.param("encrypted");
        if (created) {
            site.id = store.newId();
            site.image = site.icon = image(r, host != null ? host : url.replace("android-app://", ""));
            store.sites.put(site.id, site);
        }
        if (r.param("note") != null)
            siteNote(site, r.param("note"));
        notifyDevices(s, created ? "data-created" : "data-updated", site.id);
        return siteJson(site);
    }

    /** A site's note is a note with site=<id> (read back with GET /rest/notes/?site=<id>); "" clears it. */
    private void siteNote(Store.Site site, String body) {
        Store.Note note = store.notes.values().stream()
                .filter(n -> n.site != null && n.site == site.id).findFirst().orElse(null);
        if (body.isEmpty()) {
            if (note != null)
                store.notes.remove(note.id);
            return;
        }
        if (note == null) {
            note = new Store.Note();
            note.id = store.newId();
            note.userId = site.userId;
            note.site = site.id;
            store.notes.put(note.id, note);
        }
        note.body = body;
    }

    private Object siteDelete(Req r) {
        Store.Session s = session(r, false);
        Store.Site site = own(store.sites, r.id(1), x -> x.userId, s.userId, "Site");
        store.sites.remove(site.id);
        store.notes.values().removeIf(n -> n.site != null && n.site == site.id);
        notifyDevices(s, "data-deleted", site.id);
        return new JsonObject();
    }

    private Object loginEvent(Req r) {
        Store.Session s = session(r, false);
        String id = r.text("site_id");
        if (id == null)
            throw invalid("site_id is missing");
        Store.Site site = own(store.sites, toInt(id, "site_id"), x -> x.userId, s.userId, "Site");
        site.time = now() / 1000;
        return Json.obj("site_id", site.id, "time", site.time);
    }

    /** A new group (folder), by either path. */
    private Object groupCreate(Req r) {
        Store.Session s = session(r, false);
        String name = r.text("name");
        if (name == null)
            throw invalid("Please enter a name");
        Store.Group g = new Store.Group();
        g.userId = s.userId;
        g.name = name;
        g.description = r.text("description");
        if (r.text("parent") != null)
            g.parent = own(store.groups, toInt(r.text("parent"), "parent"), x -> x.userId, s.userId, "Group").id;
        g.id = store.newId();
        store.groups.put(g.id, g);
        return groupJson(g);
    }

    /** The catalogue from catalog.json by popularity, page counting from 1; an empty "sites" past the end. */
    private Object catalog(Req r) {
        int page = Math.max(1, r.intParam("page", 1)), limit = Math.max(1, r.intParam("limit", 100));
        List<Store.CatalogEntry> sorted = new ArrayList<>(store.catalog);
        sorted.sort(Comparator.comparingInt((Store.CatalogEntry c) -> c.popularity).reversed());
        JsonArray out = new JsonArray();
        for (int i = (page - 1) * limit; i < Math.min(sorted.size(), page * limit); i++) {
            Store.CatalogEntry c = sorted.get(i);
            String picture = image(r, hostOf(c.url));
            out.add(Json.obj("id", i + 1, "name", c.name, "url", c.url, "image", picture, "icon", picture,
                    "popularity", c.popularity, "authTypes", c.authTypes));
        }
        return Json.obj("sites", out);
    }

    // ---- notes -----------------------------------------------------------------------------

    private static JsonObject noteJson(Store.Note n) {
        return Json.obj("id", n.id, "title", n.title, "body", n.body, "color", n.color, "category", n.category,
                "flags", n.flags, "site", n.site, "attributes", n.attributes);
    }

    /** Slices a list for page (from 1) and limit (0 = everything). */
    private static <T> List<T> slice(List<T> all, Req r, int defaultLimit) {
        int page = Math.max(1, r.intParam("page", 1)), limit = r.intParam("limit", defaultLimit);
        if (limit <= 0)
            return all;
        int from = Math.min(all.size(), (page - 1) * limit);
        return all.subList(from, Math.min(all.size(), from + limit));
    }

    /** Notes by category=N (or -N: every category but N), site=<id> or site=null, page and limit. */
    private Object notesList(Req r) {
        Store.Session s = session(r, false);
        String category = r.text("category"), site = r.text("site");
        Integer cat = category == null ? null : toInt(category, "category");
        Integer siteId = site == null || site.equals("null") ? null : toInt(site, "site");
        List<Store.Note> matching = new ArrayList<>();
        for (Store.Note n : store.notes.values()) {
            if (n.userId != s.userId)
                continue;
            if (cat != null && (cat < 0 ? n.category != null && n.category == -cat : n.category == null || n.category != (int) cat))
                continue;
            if ("null".equals(site) ? n.site != null : siteId != null && (n.site == null || n.site != (int) siteId))
                continue;
            matching.add(n);
        }
        JsonArray out = new JsonArray();
        for (Store.Note n : slice(matching, r, 0))
            out.add(noteJson(n));
        return Json.obj("total", matching.size(), "notes", out);
    }

    /** POST creates, PUT /{id} updates; a queued offline body's "offIds" is ignored. */
    private Object noteSave(Req r) {
        Store.Session s = session(r, false);
        Store.Note n;
        if (r.match.group(1) == null) {
            n = new Store.Note();
            n.id = store.newId();
            n.userId = s.userId;
            store.notes.put(n.id, n);
        } else {
            n = own(store.notes, r.id(1), x -> x.userId, s.userId, "Note");
        }
        if (r.body.has("color"))
            n.color = r.param("color");
        if (r.body.has("category"))
            n.category = r.text("category") == null ? null : toInt(r.text("category"), "category");
        if (r.body.has("title"))
            n.title = r.param("title");
        if (r.body.has("body"))
            n.body = r.param("body");
        if (r.text("flags") != null)
            n.flags = r.intParam("flags", 0);
        if (r.body.get("attributes") instanceof JsonObject)
            n.attributes = r.body.getAsJsonObject("attributes").deepCopy();
        return Json.obj("id", n.id);
    }

    private Object noteDelete(Req r) {
        Store.Session s = session(r, false);
        store.notes.remove(own(store.notes, r.id(1), x -> x.userId, s.userId, "Note").id);
        return new JsonObject();
    }

    // ---- devices ---------------------------------------------------------------------------

    private static JsonObject deviceJson(Store.Device d) {
        return Json.obj("id", d.id, "type", d.type, "lat", d.lat, "lng", d.lng, "name", d.name,
                "created", d.created, "updated", d.updated, "flags", d.flags, "verifications", d.verifications,
                "modelName", d.model, "serialNumber", d.serialNumber,
                "os", Json.obj("name", d.osName, "version", d.osVersion), "attributes", d.attributes);
    }

    private Object devicesList(Req r) {
        Store.Session s = session(r, false);
        List<Store.Device> all = store.devicesOf(s.userId);
        JsonArray out = new JsonArray();
        for (Store.Device d : slice(all, r, 0))
            out.add(deviceJson(d));
        return Json.obj("total", all.size(), "devices", out);
    }

    /**
     * Device registration (README, "The backend replacement"): {"name","model","os","publicKey","pushToken"} -> {"id"}.
     * The same pushToken for the same user keeps its id and gets the new key. The calling session
     * is linked to the device, so DELETE /rest/devices/{id}/sessions ends it.
     */
    private Object deviceRegister(Req r) {
        Store.Session s = session(r, false);
        String publicKey = r.param("publicKey"), pushToken = r.text("pushToken");
        try {
            Crypto.publicKey(publicKey == null ? "" : publicKey);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw invalid("The public key must be Base64 of an EC P-256 key (X.509 DER)");
        }
        Store.Device d = store.devicesOf(s.userId).stream()
                .filter(x -> pushToken != null && pushToken.equals(x.pushToken)).findFirst().orElse(null);
        if (d == null) {
            d = new Store.Device();
            d.id = store.newId();
            d.userId = s.userId;
            d.created = now() / 1000;
            d.name = "Android device";
            store.devices.put(d.id, d);
        }
        d.publicKey = publicKey;
        d.pushToken = pushToken;
        describe(d, r);
        s.deviceId = d.id;
        return Json.obj("id", d.id);
    }

    /** Name, model, serial number, OS ("android 14" or {"name","version"}) and location, where sent. */
    private static void describe(Store.Device d, Req r) {
        if (r.text("name") != null)
            d.name = r.text("name");
        if (r.text("model") != null)
            d.model = r.text("model");
        if (r.text("serialNumber") != null)
            d.serialNumber = r.text("serialNumber");
        JsonElement os = r.body.get("os");
        if (os instanceof JsonObject) {
            d.osName = Json.str((JsonObject) os, "name");
            d.osVersion = Json.str((JsonObject) os, "version");
        } else if (r.text("os") != null) {
            String[] parts = r.text("os").split("\\s+", 2);
            d.osName = parts[0].toLowerCase();
            d.osVersion = parts.length > 1 ? parts[1] : null;
        }
        String lat = r.text("lat") != null ? r.text("lat") : r.text("latitude");
        String lng = r.text("lng") != null ? r.text("lng") : r.text("longitude");
        try {
            if (lat != null && lng != null) {
                d.lat = Double.parseDouble(lat);
                d.lng = Double.parseDouble(lng);
            }
        } catch (NumberFormatException e) {
            throw invalid("Invalid location");
        }
        d.updated = now();
    }

    /**
     * Verifications, flags[bit]=1|-1, attributes[i][name|value|category], location. Allowed to
     * the owner's session, or to a caller holding the device's push token ("token").
     */
    private Object deviceUpdate(Req r) {
        Store.Session s = optionalSession(r);
        Store.Device d = store.devices.get(r.id(1));
        String token = r.param("token");
        boolean byToken = d != null && token != null && token.equals(d.pushToken);
        if (d == null || (!byToken && (s == null || s.userId != d.userId))) {
            if (s == null)
                throw new ApiError(401, "session", "User is not logged in");
            throw notFound("Device not found");
        }
        // A new push token (the app's onNewToken) is taken from the owner's session.
        if (token != null && !byToken)
            d.pushToken = token;
        if (r.text("verifications") != null)
            d.verifications = r.intParam("verifications", 0);
        JsonElement flags = r.body.get("flags");
        if (flags instanceof JsonObject) {
            for (Map.Entry<String, JsonElement> e : flags.getAsJsonObject().entrySet()) {
                int bit = toInt(e.getKey(), "flag");
                if (e.getValue().getAsString().trim().equals("-1"))
                    d.flags &= ~bit;
                else
                    d.flags |= bit;
            }
        } else if (r.text("flags") != null) {
            d.flags = r.intParam("flags", 0);
        }
        for (JsonObject a : Json.entries(r.body.get("attributes")))
            if (Json.str(a, "name") != null)
                d.attributes.add(Json.str(a, "name"), Json.obj("value", Json.str(a, "value"), "category", Json.str(a, "category")));
        describe(d, r);
        if (s != null && byToken && s.userId == d.userId)
            s.deviceId = d.id;
        return deviceJson(d);
    }

    /** Queues {"command": <ServerCommand>, ...the other fields sent} for the device. */
    private Object devicePush(Req r) {
        Store.Session s = session(r, false);
        Store.Device d = own(store.devices, r.id(1), x -> x.userId, s.userId, "Device");
        String command = r.text("command");
        if (command == null || !COMMANDS.contains(command))
            throw invalid("Unknown command");
        Map<String, String> payload = new LinkedHashMap<>();
        payload.put("command", command);
        for (Map.Entry<String, JsonElement> e : r.body.entrySet())
            if (e.getValue().isJsonPrimitive() && !e.getKey().equals("command"))
                payload.put(e.getKey(), e.getValue().getAsString());
        d.outbox.add(payload);
        return Json.obj("id", d.id, "command", command);
    }

    /** Ends every session linked to that device and tells the device to log out. */
    private Object deviceSessions(Req r) {
        Store.Session s = session(r, false);
        Store.Device d = own(store.devices, r.id(1), x -> x.userId, s.userId, "Device");
        int revoked = store.expire(d.userId, d.id);
        push(d, "command", "logout");
        return Json.obj("id", d.id, "revoked", revoked);
    }

    private Object devicePing(Req r) {
        Store.Session s = session(r, false);
        Store.Device d = own(store.devices, r.id(1), x -> x.userId, s.userId, "Device");
        d.updated = now();
        return Json.obj("id", d.id, "updated", d.updated);
    }

    // ---- intruder mugshots --------------------------------------------------------------------

    /**
     * The account's mugshots, newest first: {"mugshots": [{time (ms, text), ip, device: {name},
     * images: [{url, thumbnail}]}]}. A Personal licence sees no IP from the third entry on.
     */
    private Object mugshotsList(Req r) {
        Store.User u = user(session(r, false));
        List<Store.Mugshot> own = new ArrayList<>();
        for (Store.Mugshot m : store.mugshots)
            if (m.userId == u.id)
                own.add(0, m);
        JsonArray out = new JsonArray();
        for (Store.Mugshot m : own) {
            String picture = r.base() + "/mugshots/" + m.key + ".jpg";
            Store.Device d = store.devices.get(m.device);
            out.add(Json.obj("time", String.valueOf(m.time), "ip", u.license == 1 && out.size() >= 2 ? null : m.ip,
                    "device", Json.obj("name", d != null ? d.name : "Unknown device"),
                    "images", List.of(Json.obj("url", picture, "thumbnail", picture))));
        }
        return Json.obj("mugshots", out);
    }

    /** A device's intruder picture (multipart pictureFile, time, device, token: the device's push token). */
    private Object mugshotUpload(Req r) {
        Store.Device d = store.devices.get(r.intParam("device", 0));
        if (d == null || r.param("token") == null || !r.param("token").equals(d.pushToken))
            throw new ApiError(403, "forbidden", "The device token does not match");
        Json.FilePart picture = r.files.get("pictureFile");
        if (picture == null || picture.data.length == 0)
            throw invalid("The picture is missing");
        Store.Mugshot m = new Store.Mugshot();
        m.id = store.newId();
        m.userId = d.userId;
        m.device = d.id;
        m.time = r.text("time") != null ? Long.parseLong(r.text("time")) : now();
        m.ip = r.exchange.getRemoteAddress().getAddress().getHostAddress();
        m.key = Crypto.token();
        m.picture = picture.data;
        store.mugshots.add(m);
        return Json.obj("id", m.id);
    }

    private Object mugshotPicture(Req r) {
        for (Store.Mugshot m : store.mugshots)
            if (m.key.equals(r.match.group(1)))
                return Reply.of(200, "image/jpeg", m.picture);
        throw notFound("No such picture");
    }

    // ---- dark web --------------------------------------------------------------------------

    private static JsonObject addressJson(Store.DarkwebAddress a) {
        return Json.obj("id", a.id, "address", a.address, "flags", a.flags, "scanned", a.scanned, "breached", a.breached);
    }

    private Store.DarkwebAddress ownAddress(Req r) {
        return own(store.darkweb, r.id(1), a -> a.userId, session(r, false).userId, "Address");
    }

    private Object darkwebList(Req r) {
        Store.Session s = session(r, false);
        JsonArray out = new JsonArray();
        for (Store.DarkwebAddress a : store.darkweb.values())
            if (a.userId == s.userId)
                out.add(addressJson(a));
        return Json.obj("emails", out);
    }

    /** A new address starts unverified and removable. */
    private Object darkwebAdd(Req r) {
        Store.Session s = session(r, false);
        String address = Store.normalise(r.param("address"));
        if (address == null || !EMAIL.matcher(address).matches())
            throw invalid("Please enter a valid e-mail address");
        for (Store.DarkwebAddress a : store.darkweb.values())
            if (a.userId == s.userId && a.address.equals(address))
                throw new ApiError(409, "conflict", "This address is already monitored");
        Store.DarkwebAddress a = new Store.DarkwebAddress();
        a.id = store.newId();
        a.userId = s.userId;
        a.address = address;
        a.flags = REMOVABLE;
        store.darkweb.put(a.id, a);
        return addressJson(a);
    }

    /**
     * The darkweb field "1"/"0" switches daily monitoring; "verify" stands for the verification e-mail
     * and its link, which this server does not send: the address becomes verified at once.
     */
    private Object darkwebChange(Req r) {
        Store.DarkwebAddress a = ownAddress(r);
        String value = r.text("darkweb");
        if ("1".equals(value))
            a.flags |= MONITORED;
        else if ("0".equals(value))
            a.flags &= ~MONITORED;
        else if ("verify".equals(value))
            a.flags |= VERIFIED;
        else
            throw invalid("Unknown darkweb value");
        return addressJson(a);
    }

    /** The breaches the last scan found, from breaches.json. */
    private Object darkwebDetails(Req r) {
        Store.DarkwebAddress a = ownAddress(r);
        JsonArray out = new JsonArray();
        for (Store.Breach b : store.breaches)
            if (a.breached.contains(b.name))
                out.add(Json.obj("name", b.name, "domain", b.domain, "logo", b.logo != null ? b.logo : image(r, b.domain),
                        "date", b.date, "data", b.data));
        return Json.obj("scanned", a.scanned, "breaches", out);
    }

    private Object darkwebDelete(Req r) {
        Store.DarkwebAddress a = ownAddress(r);
        if ((a.flags & REMOVABLE) == 0)
            throw new ApiError(403, "forbidden", "This address cannot be removed");
        store.darkweb.remove(a.id);
        return new JsonObject();
    }

    /** F7: {"email": "<address id>"}; scans a verified address against breaches.json. */
    private Object darkwebScan(Req r) {
        Store.Session s = session(r, false);
        String email = r.text("email");
        if (email == null)
            throw invalid("email is missing");
        Store.DarkwebAddress a = own(store.darkweb, toInt(email, "email"), x -> x.userId, s.userId, "Address");
        if ((a.flags & VERIFIED) == 0)
            throw new ApiError(403, "forbidden", "Please verify this address before scanning");
        a.scanned = now() / 1000;
        a.breached = new ArrayList<>();
        for (Store.Breach b : store.breaches)
            if (b.addresses.stream().anyMatch(x -> x.equalsIgnoreCase(a.address)))
                a.breached.add(b.name);
        return addressJson(a);
    }

    // ---- reviews and pages -----------------------------------------------------------------

    /** 1 to 5 stars; below 4 a comment is required, as the app's dialog asks. */
    private Object review(Req r) {
        Store.Session s = session(r, false);
        int stars = r.intParam("stars", 0);
        String comment = r.text("comment");
        if (stars < 1 || stars > 5)
            throw invalid("Please choose from one to five stars");
        if (stars < 4 && comment == null)
            throw invalid("Please enter comment for improvement.");
        Store.Review review = new Store.Review();
        review.id = store.newId();
        review.userId = s.userId;
        review.stars = stars;
        review.comment = comment != null ? comment : "";
        review.time = now() / 1000;
        store.reviews.add(review);
        return Json.obj("id", review.id);
    }

    /** /charts/home and /scorecard/: HTML from the user's own vault, for the WebViews. */
    private Object page(Req r, boolean scorecard) {
        Store.Session s;
        try {
            s = session(r, false);
        } catch (ApiError e) {
            return Reply.of(401, "text/html; charset=utf-8", Pages.html("Sign in", "<p>" + e.getMessage() + "</p>"));
        }
        int sites = 0, withPassword = 0, withTotp = 0, addresses = 0, breached = 0;
        for (Store.Site site : store.sites.values())
            if (site.userId == s.userId) {
                sites++;
                if (site.inputs.stream().anyMatch(i -> (i.get("flags").getAsInt() & PASSWORD) != 0))
                    withPassword++;
                if (site.inputs.stream().anyMatch(i -> (i.get("flags").getAsInt() & TOTP) != 0))
                    withTotp++;
            }
        for (Store.DarkwebAddress a : store.darkweb.values())
            if (a.userId == s.userId) {
                addresses++;
                if (!a.breached.isEmpty())
                    breached++;
            }
        final int uid = s.userId;
        long notes = store.notes.values().stream()
                .filter(n -> n.userId == uid && n.site == null && !Integer.valueOf(WALLET_CATEGORY).equals(n.category)).count();
        long cards = store.notes.values().stream()
                .filter(n -> n.userId == uid && Integer.valueOf(WALLET_CATEGORY).equals(n.category)).count();
        Map<String, Integer> rows = new LinkedHashMap<>();
        rows.put("Logins", sites);
        rows.put("Logins with a password", withPassword);
        rows.put("Logins with one-time codes", withTotp);
        rows.put("Logins without one-time codes", sites - withTotp);
        rows.put("Monitored addresses", addresses);
        rows.put("Addresses found in breaches", breached);
        rows.put("Secure notes", (int) notes);
        rows.put("Wallet cards", (int) cards);
        rows.put("Devices", store.devicesOf(s.userId).size());
        // The score: the share of logins with one-time codes and of addresses with no breach found.
        int score = sites + addresses == 0 ? 0 : 100 * (withTotp + addresses - breached) / (sites + addresses);
        String body = (scorecard ? "<h2>Security score: " + score + " / 100</h2>" : "") + Pages.bars(rows);
        return Reply.of(200, "text/html; charset=utf-8",
                Pages.html(scorecard ? "Score card" : "Password health", body));
    }

    // ---- admin (stands in for e-mail and for the user's other clients) -----------------------

    private Store.User adminUser(Req r) {
        Store.User u = store.user(r.text("domain"), r.param("username"));
        if (u == null)
            throw notFound("User not found");
        return u;
    }

    /** What the link in the recovery e-mail would do: confirms the user's pending recoveries. */
    private Object adminRecoveryConfirm(Req r) {
        Store.User u = adminUser(r);
        int confirmed = 0;
        for (Store.Recovery rec : store.recoveries.values())
            if (rec.userId == u.id && !rec.confirmed && rec.expires > now()) {
                rec.confirmed = true;
                confirmed++;
            }
        if (confirmed == 0)
            throw notFound("No pending recovery for this user");
        store.notifyAll();
        return Json.obj("confirmed", confirmed);
    }

    /** The other client's side of QR pairing: stores its encrypted key blob under a new token. */
    private Object adminPair(Req r) {
        Store.User u = adminUser(r);
        String secret = r.param("secret");
        if (secret == null || secret.isBlank())
            throw invalid("secret is missing");
        Store.PairToken p = new Store.PairToken();
        p.token = Crypto.token();
        p.userId = u.id;
        p.secret = secret;
        p.expires = now() + PAIR_MILLIS;
        store.pairTokens.put(p.token, p);
        return Json.obj("token", p.token);
    }

    private Store.LoginRequest newLoginRequest(Store.User u, String type, boolean qr) {
        Store.LoginRequest lr = new Store.LoginRequest();
        lr.challenge = Crypto.token();
        byte[] secret = Crypto.randomBytes(32);
        lr.secret = qr ? Base64.getUrlEncoder().withoutPadding().encodeToString(secret)
                : Base64.getEncoder().encodeToString(secret);
        lr.type = type;
        lr.userId = u.id;
        lr.qr = qr;
        lr.expires = now() + LOGIN_REQUEST_SECONDS * 1000;
        store.loginRequests.put(lr.challenge, lr);
        return lr;
    }

    /**
     * A login on another client: pushes {"command":"<type>-request","data":"<JSON>"} to the user's
     * devices (or the one "device"); data holds what LoginRequestPushNotification and the Mugshot2FA
     * fragments read (an optional "position" {"latitude","longitude"} and "client" name pass through).
     */
    private Object adminLoginRequest(Req r) {
        Store.User u = adminUser(r);
        String type = r.text("type") != null ? r.text("type") : "login";
        if (!REQUEST_TYPES.contains(type))
            throw invalid("Unknown request type");
        List<Store.Device> targets = store.devicesOf(u.id);
        int only = r.intParam("device", 0);
        if (only > 0)
            targets.removeIf(d -> d.id != only);
        if (targets.isEmpty())
            throw new ApiError(409, "conflict", "The user has no registered device");
        Store.LoginRequest lr = newLoginRequest(u, type, false);
        lr.device = only > 0 ? only : null;
        for (Store.Device d : targets) {
            JsonObject data = Json.obj("type", type + "-request", "user", u.id, "device", d.id,
                    "challenge", lr.challenge, "secret", lr.secret, "username", u.username,
                    "client", Json.obj("browser", Json.obj("type", 1),
                            "device", r.text("client") != null ? r.text("client") : "Web browser"),
                    "time", now() / 1000, "timeout", LOGIN_REQUEST_SECONDS,
                    "ip", r.exchange.getRemoteAddress().getAddress().getHostAddress(),
                    "position", r.body.get("position") instanceof JsonObject ? r.body.get("position") : null);
            push(d, "command", type + "-request", "data", Json.GSON.toJson(data));
        }
        return Json.obj("challenge", lr.challenge, "secret", lr.secret);
    }

    /** A QR login: the code to show is lmo-login://{challenge}/{secret} (secret URL-safe Base64). */
    private Object adminQrLogin(Req r) {
        Store.LoginRequest lr = newLoginRequest(adminUser(r), "pin", true);
        return Json.obj("challenge", lr.challenge, "secret", lr.secret,
                "qr", "lmo-login://" + lr.challenge + "/" + lr.secret);
    }

    private Object adminLoginStatus(Req r) {
        Store.LoginRequest lr = store.loginRequests.get(r.match.group(1));
        if (lr == null)
            throw notFound("Unknown request");
        return Json.obj("status", lr.status, "verified", lr.verified, "secretBlob", lr.secretBlob, "device", lr.answeredBy);
    }

    /** What FCM would deliver: the device's queued payloads, removed as they are read. */
    private Object adminPush(Req r) {
        Store.Device d = store.devices.get(r.id(1));
        if (d == null)
            throw notFound("Device not found");
        JsonElement out = Json.GSON.toJsonTree(d.outbox);
        d.outbox.clear();
        return out;
    }

    private Object adminExpire(Req r) {
        return Json.obj("expired", store.expire(adminUser(r).id, null));
    }
}
