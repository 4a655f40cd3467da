package com.log.me.once;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.widget.EditText;
import android.widget.TextView;

import com.log.me.once.activities.LogMeOnceActivity;
import com.log.me.once.content.SecurePreferences;
import com.log.me.once.extension.Tools;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.helpers.RequestManager;
import com.log.me.once.utils.PBKDF2Key;

import com.squareup.picasso.PicassoProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * What the tests share: the backend replacement running in this JVM with the app pointed at it,
 * accounts made on it the way SignUp makes them, and waiting for the app's background work.
 */
public abstract class AppTestSupport {
    protected static StubServer server;
    private static final AtomicInteger accounts = new AtomicInteger();

    @Before
    public void pointAppAtServer() throws Exception {
        if (server == null) {
            server = new StubServer(0, System.getProperty("test.tls.keystore"));
            server.start();
        }
        GlobalApplication.SERVER_URL_INIT = server.baseUrl();
        GlobalApplication.SERVER_URL = server.baseUrl();
        // A device creates the manifest's providers before the application; Robolectric does not.
        Robolectric.setupContentProvider(PicassoProvider.class, "log.me.once.com.squareup.picasso");
    }

    /**
     * A device's first WebView allows CookieSyncManager.getInstance(), through which the web screens sync their
     * session cookie; Robolectric's WebView does not.
     */
    @Before
    public void allowCookieSync() {
        CookieSyncManager.createInstance(context());
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static String newEmail(String name) {
        return name + accounts.incrementAndGet() + "-" + System.nanoTime() % 100000 + "@mail.example";
    }

    /** An account on the server and on this device, as SignUp leaves it: user id, e-mail, key and PIN. */
    protected static class Account {
        public int id;
        public String email, pin;
        public byte[] key;

        public SharedPreferences prefs() {
            return SecurePreferences.createByUserId(id, context());
        }
    }

    protected static Account createAccount(String email, String pin) throws Exception {
        Account a = new Account();
        a.email = email;
        a.pin = pin;
        a.key = new byte[32];
        new SecureRandom().nextBytes(a.key);
        String appLogin = RequestManager.excuteRequest(GlobalApplication.SERVER_URL + "/rest/authenticate", "test",
                "username=" + GlobalApplication.app_hash1 + "&password=" + GlobalApplication.app_hash2,
                "application/json", "POST", "test");
        JSONObject session = new JSONObject(appLogin);
        GlobalApplication.AUTHTOKEN = session.getString("token");
        String keySalt = "salt-" + System.nanoTime();
        int iterations = GlobalApplication.DefaultIterations;
        String body = "username=" + URLEncoder.encode(email, "UTF-8") + "&firstName=Test&iterations=" + iterations
                + "&keyHash=" + URLEncoder.encode(new PBKDF2Key(keySalt, email, iterations).deriveKey(a.key), "UTF-8")
                + "&keySalt=" + URLEncoder.encode(keySalt, "UTF-8")
                + "&forgotQuestion=" + URLEncoder.encode("First pet?", "UTF-8")
                + "&forgotKey=" + URLEncoder.encode(Tools.encrypt(a.key, "rex"), "UTF-8");
        String created = RequestManager.excuteRequest(GlobalApplication.SERVER_URL + "/rest/user", "test", body,
                "application/json", "POST", "test");
        GlobalApplication.AUTHTOKEN = "";
        a.id = new JSONObject(created).getInt("id");
        SecurePreferences.create(SecurePreferences.GlobalName, context()).edit().putLong("appInstalled", 1).putInt("lastUserId", a.id).commit();
        a.prefs().edit().putString("username", email).putString("key", Base64.encodeToString(a.key, Base64.DEFAULT))
                .putString("pin", pin).commit();
        return a;
    }

    /** Logs in on the login screen with the account's PIN, as its user does; gives the tab host's intent. */
    protected static Intent login(Account a) {
        LogMeOnceActivity login = Robolectric.buildActivity(LogMeOnceActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_screen_email)).setText(a.email);
        ((EditText) login.findViewById(R.id.login_screen_pin)).setText(a.pin);
        login.findViewById(R.id.login_screen_login).performClick();
        return waitForNextActivity(login);
    }

    /** Points the app at a local port where nothing listens, so that its requests fail. */
    protected static void serverUnreachable() throws java.io.IOException {
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            GlobalApplication.SERVER_URL = "https://localhost:" + closed.getLocalPort();
        }
    }

    /** Runs the main looper until the condition holds, while the app's background threads work. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The intent of the next screen the activity started (waiting for background work), or null. */
    protected static Intent waitForNextActivity(Activity from) {
        Intent[] next = new Intent[1];
        waitUntil("a next screen from " + from.getClass().getSimpleName(),
                () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Opens the screen an intent names, the way the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T open(Intent intent) {
        assertNotNull(intent.getComponent());
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The text of every shown text view, in layout order. */
    protected static List<String> visibleText(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }

    /** Draws the activity's window into a PNG file (needs @GraphicsMode(NATIVE)). */
    protected static void savePng(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
