/*
 * Drives the app's push service under Robolectric against the test server. Accounts are created
 * and signed in. Pushes, either queued by the server or hand-built as data maps, go through
 * deliver into the service. Each test then checks what the command left behind: a vault entry, a
 * notification, a device policy, stored preferences or the server's device record. The
 * password-shock tests instead open the shock screen with a JSON list of triggers and advance the
 * main looper's clock to walk through them. Server state is always read while holding the lock on
 * server.state().
 */
package com.log.me.once.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.Button;

import com.log.me.once.R;
import com.log.me.once.activities.AdminReceiver;
import com.log.me.once.activities.PasswordShockActivity;
import com.log.me.once.extension.Config;
import com.log.me.once.fcm.GCMIntentService;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.utils.DeviceFlags;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The device side of the server's pushes: each command the push service carries out. */
@RunWith(RobolectricTestRunner.class)
public class PushCommandsTest extends PushTestSupport {

    /**
     * Looked up on each call from the current test's context, so assertions see the shadow manager
     * of the running test.
     */
    private static NotificationManager notifications() {
        return (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void aSiteAddedOnAnotherDeviceArrivesByPush() throws Exception {
        Account a = createAccount(newEmail("sync"), "123456");
        login(a);
        // A second device registered for the same account with its own session; its request to add
        // a site is what makes the server queue a push for the signed-in phone.
        OtherDevice laptop = otherDevice(a, "Laptop", "Windows 11", 0, 0);
        // The site is created with the laptop's token through callAs, not the phone's session, and
        // the id the server returns is kept to find the entry later.
        int site = new JSONObject(callAs(laptop.token, "/rest/sites",
                new JSONObject().put("url", "https://news.example/login").put("name", "News").toString())).getInt("id");

        // Exactly one push is expected, a data-created command; deliverPushes takes it from the
        // server, hands it to the push service and idles the main looper.
        assertEquals(List.of("data-created"), deliverPushes(deviceId(a)));
        // The push only starts a reload of the vault, so the test polls until a site with the
        // server's id appears instead of checking at once.
        waitUntil("the new site in the vault", () -> Config.user.sites.getById(site) != null);
        assertEquals("News", Config.user.sites.getById(site).getName());
    }

    @Test
    public void carriesOutEachCommandForTheRightAccount() throws Exception {
        Account a = createAccount(newEmail("commands"), "123456");
        login(a);
        // The phone's device id on the server, used later to find its record and check its flags.
        int phone = deviceId(a);

        deliver(Map.of("command", "message", "message", "Your laptop was locked"));
        // Plain message pushes are expected to post under notification id 2.
        Notification message = shadowOf(notifications()).getNotification(2);
        assertEquals("Your laptop was locked", shadowOf(message).getContentText().toString());

        // The camera policy needs the app as device administrator; the server hears the new flag.
        deliver(Map.of("command", "camera", "disabled", "1"));
        DevicePolicyManager dpm = (DevicePolicyManager) context().getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(context(), AdminReceiver.class);
        // With no active admin the first camera push cannot apply the policy, so the camera stays
        // enabled.
        assertFalse(dpm.getCameraDisabled(null));
        shadowOf(dpm).setActiveAdmin(admin);
        // Sent again once the app is the active admin; only this second push turns the camera
        // policy on.
        deliver(Map.of("command", "camera", "disabled", "1"));
        assertTrue(dpm.getCameraDisabled(admin));
        // The server's copy is polled rather than read once; flags must equal CameraDisabled
        // alone, so any other set bit would keep the wait from ending.
        waitUntil("the camera flag on the server", () -> {
            synchronized (server.state()) {
                return server.state().devices.get(phone).flags == DeviceFlags.CameraDisabled;
            }
        });

        // Signed out, site changes wait for the next load of the vault.
        GlobalApplication.logout(context());
        deliver(Map.of("command", "data-created", "id", "41"));
        deliver(Map.of("command", "data-updated", "id", "42"));
        // Deleting 42 after its update is expected to drop it from the load set, leaving {41} to
        // load and {42} to remove.
        deliver(Map.of("command", "data-deleted", "id", "42"));
        // Idled so work the service queued on the main looper finishes before the preferences are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Set.of("41"), a.prefs().getStringSet("syncSitesLoad", null));
        assertEquals(Set.of("42"), a.prefs().getStringSet("syncSitesRemove", null));

        // Unknown commands and unreadable requests change nothing.
        int shown = shadowOf(notifications()).size();
        // Neither a command the service does not handle nor a login-request whose data is not JSON
        // may post a notification, so the count must not change.
        deliver(Map.of("command", "lock-reset"));
        deliver(Map.of("command", "login-request", "data", "not json"));
        assertEquals(shown, shadowOf(notifications()).size());
    }

    @Test
    public void aNewPushTokenReachesTheServer() throws Exception {
        Account a = createAccount(newEmail("token"), "123456");
        login(a);
        // A service instance built directly, as the platform would create it on a token refresh;
        // onNewToken is expected both to store the token and to send it to the server.
        GCMIntentService push = Robolectric.setupService(GCMIntentService.class);
        push.onNewToken("fresh-token");

        assertEquals("fresh-token", a.prefs().getString("deviceToken", ""));
        synchronized (server.state()) {
            assertEquals("fresh-token", server.state().devices.get(deviceId(a)).pushToken);
        }
    }

    /** Two shock triggers: "Stop" with the given audio and a vibration, then "warning" with none. */
    private static JSONArray stopThenWarning(String audio) throws Exception {
        // The first trigger has a siren audio and a vibrate trigger; the second has an empty
        // trigger list and no audio; both views have empty urls.
        return new JSONArray()
                .put(new JSONObject().put("view", new JSONObject().put("name", "Stop").put("url", ""))
                        .put("audio", new JSONObject().put("name", "siren").put("url", audio))
                        .put("trigger", new JSONArray().put("vibrate")))
                .put(new JSONObject().put("view", new JSONObject().put("name", "warning").put("url", ""))
                        .put("trigger", new JSONArray()));
    }

    @Test
    public void passwordShockPlaysEachTriggerThenLetsTheUserGo() throws Exception {
        // Any URL on the test server serves as the audio source; the shadow player needs media
        // info registered for exactly this source before it is handed to the player.
        String audio = server.baseUrl() + "/images/siren.png";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo());
        JSONArray triggers = stopThenWarning(audio);
        PasswordShockActivity shock = open(new Intent(context(), PasswordShockActivity.class).putExtra("triggers", triggers.toString()));
        Button ignore = shock.findViewById(R.id.btnIgnore);

        shadowOf(Looper.getMainLooper()).idle();
        // The Stop view's name is expected on screen upper-cased.
        assertTrue(visibleText(shock).contains("STOP"));
        assertTrue(shadowOf((Vibrator) context().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        File cache = new File(context().getCacheDir(), "video-cache");
        // The audio is downloaded into video-cache; the wait needs exactly one file there whose
        // name does not end in .download, so a partial download does not count.
        waitUntil("the audio kept by the cache", () -> cache.list() != null && cache.list().length == 1 && !cache.list()[0].endsWith(".download"));
        assertFalse(ignore.isEnabled());

        // Twenty seconds of main-looper time moves on to the second trigger, and Ignore stays
        // disabled during it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(visibleText(shock).contains("Warning"));
        assertFalse(ignore.isEnabled());
        // Another twenty seconds ends the last trigger; only then is Ignore enabled, and clicking
        // it finishes the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(ignore.isEnabled());
        ignore.performClick();
        assertTrue(shock.isFinishing());
    }

    @Test
    public void passwordShockWaitsWhileTheScreenIsLeft() throws Exception {
        String audio = server.baseUrl() + "/images/siren.png";
        // The audio plays from the network or, once kept, from the cache.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        JSONArray triggers = stopThenWarning(audio);
        // Built with a controller rather than opened, so the test can pause and resume the screen.
        ActivityController<PasswordShockActivity> controller = Robolectric.buildActivity(PasswordShockActivity.class,
                new Intent(context(), PasswordShockActivity.class).putExtra("triggers", triggers.toString())).setup();
        Vibrator vibrator = (Vibrator) context().getSystemService(Context.VIBRATOR_SERVICE);
        shadowOf(Looper.getMainLooper()).idle();

        // Pausing must stop the vibration and hold back the move to the next trigger.
        controller.pause();
        assertFalse(shadowOf(vibrator).isVibrating());
        // Twenty seconds would have reached Warning had the screen kept running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertFalse(visibleText(controller.get()).contains("Warning"));
        // On return the screen shows the Stop trigger and vibrates again.
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(visibleText(controller.get()).contains("STOP"));
        assertTrue(shadowOf(vibrator).isVibrating());
    }
}
