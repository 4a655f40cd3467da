package com.log.me.once.push;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.google.firebase.messaging.RemoteMessage;
import com.log.me.once.AppTestSupport;
import com.log.me.once.R;
import com.log.me.once.activities.LogMeOnceActivity;
import com.log.me.once.activities.Starting;
import com.log.me.once.fcm.GCMIntentService;
import com.log.me.once.extension.Config;
import com.log.me.once.extension.User;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.helpers.LockoutHandler;
import com.log.me.once.helpers.RequestManager;
import com.log.me.once.utils.PBKDF2Key;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.Map;

/** Signed-in accounts with registered devices, the server's pushes and their delivery to the push service. */
public abstract class PushTestSupport extends AppTestSupport {

    private static final int[] DIGITS = {R.id.txtZero, R.id.txtOne, R.id.txtTwo, R.id.txtThree, R.id.txtFour,
            R.id.txtFive, R.id.txtSix, R.id.txtSeven, R.id.txtEight, R.id.txtNine};

    /** Types a PIN on the screen's PIN pad. */
    protected static void typePin(Activity screen, String pin) {
        for (char digit : pin.toCharArray())
            screen.findViewById(DIGITS[digit - '0']).performClick();
    }

    /** Each test starts as a fresh process would: no lock, no request, no screen of the app started. */
    @Before
    public void noLockNorRequestLeftOver() throws Exception {
        Field started = LockoutHandler.class.getDeclaredField("startedActivities");
        started.setAccessible(true);
        started.setInt(LockoutHandler.getInstance(), 0);
        LockoutHandler.LockInProgress = false;
        LockoutHandler.LockWasSkipped = false;
        LockoutHandler.LockOnTime = 0;
        LockoutHandler.LockOnExit = false;
        GCMIntentService.notification_type = null;
    }

    /** The signed-in account's licence, as a test may set it past the app's checks (the server gives licence 1). */
    protected static void licence(int licence) throws Exception {
        Field user = User.class.getDeclaredField("user");
        user.setAccessible(true);
        ((JSONObject) user.get(Config.user)).put("license", licence);
    }

    /**
     * Logs the account in on the login screen (the device registers itself on its first login),
     * as AppTestSupport.login does; the finished login screen then goes, as on a device, so the
     * app lock counts the screens in front rightly.
     */
    protected static Intent login(Account a) {
        ActivityController<LogMeOnceActivity> controller = Robolectric.buildActivity(LogMeOnceActivity.class).setup();
        LogMeOnceActivity screen = controller.get();
        ((EditText) screen.findViewById(R.id.login_screen_email)).setText(a.email);
        ((EditText) screen.findViewById(R.id.login_screen_pin)).setText(a.pin);
        ((Button) screen.findViewById(R.id.login_screen_login)).performClick();
        Intent next = waitForNextActivity(screen);
        assertEquals(Starting.class.getName(), next.getComponent().getClassName());
        controller.pause().stop().destroy();
        return next;
    }

    protected static int deviceId(Account a) {
        return a.prefs().getInt("deviceId", 0);
    }

    /** The pushes the server queued for a device (taking them, as the delivery would). */
    protected static JSONArray pushes(int deviceId) throws Exception {
        return new JSONArray(call("GET", "/admin/push/" + deviceId, ""));
    }

    /** Takes the device's queued pushes from the server and hands each to the push service; returns their commands. */
    protected static List<String> deliverPushes(int deviceId) throws Exception {
        JSONArray queued = pushes(deviceId);
        List<String> commands = new ArrayList<>();
        for (int i = 0; i < queued.length(); i++) {
            JSONObject push = queued.getJSONObject(i);
            Map<String, String> data = new HashMap<>();
            for (Iterator<String> keys = push.keys(); keys.hasNext(); ) {
                String key = keys.next();
                data.put(key, push.getString(key));
            }
            commands.add(data.get("command"));
            deliver(data);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return commands;
    }

    /** The server's push as Firebase hands it to the app's push service. */
    protected static GCMIntentService deliver(Map<String, String> data) {
        GCMIntentService service = Robolectric.setupService(GCMIntentService.class);
        RemoteMessage.Builder message = new RemoteMessage.Builder("push@fcm.googleapis.com");
        message.setData(data);
        service.onMessageReceived(message.build());
        return service;
    }

    /** Another device of the account: its id, its own session's token and its push token. */
    protected static class OtherDevice {
        public int id;
        public String token, pushToken;
    }

    /**
     * Another device of the account, as it registers itself on its own first login (its own
     * session, key pair and push token), then reports where it is.
     */
    protected static OtherDevice otherDevice(Account a, String name, String os, double lat, double lng) throws Exception {
        OtherDevice d = new OtherDevice();
        JSONObject salts = new JSONObject(call("GET", "/rest/authenticate/salts?username=" + URLEncoder.encode(a.email, "UTF-8"), ""));
        String hash = new PBKDF2Key(salts.optString("keySalt"), a.email, salts.getInt("keyIterations")).deriveKey(a.key);
        d.token = new JSONObject(callAs(null, "/rest/authenticate/pin",
                new JSONObject().put("username", a.email).put("key", hash).toString())).getString("token");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        d.pushToken = "push-" + System.nanoTime();
        JSONObject device = new JSONObject().put("name", name).put("os", os).put("pushToken", d.pushToken)
                .put("publicKey", java.util.Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded()));
        d.id = new JSONObject(callAs(d.token, "/rest/devices", device.toString())).getInt("id");
        call("POST", "/rest/devices/" + d.id, form("lat", lat, "lng", lng, "token", d.pushToken));
        return d;
    }

    /** A JSON POST as another client with its own token (none: no session), as the other devices send. */
    protected static String callAs(String token, String path, String json) {
        String own = GlobalApplication.AUTHTOKEN, session = GlobalApplication.resultOfAuthenticating;
        GlobalApplication.AUTHTOKEN = token;
        GlobalApplication.resultOfAuthenticating = null;
        try {
            return RequestManager.excuteRequestJson(GlobalApplication.SERVER_URL + path, "test", json, "application/json", "POST", "test");
        } finally {
            GlobalApplication.AUTHTOKEN = own;
            GlobalApplication.resultOfAuthenticating = session;
        }
    }

    /** A request to the server with the signed-in session (form body). */
    protected static String call(String method, String path, String body) {
        return RequestManager.excuteRequest(GlobalApplication.SERVER_URL + path, "test", body, "application/json", method, "test");
    }

    protected static String form(Object... pairs) throws Exception {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2)
            out.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(String.valueOf(pairs[i + 1]), "UTF-8"));
        return out.toString();
    }
}
