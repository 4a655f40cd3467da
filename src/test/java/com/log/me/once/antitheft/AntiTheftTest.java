/*
 * Drives the anti-theft screens against the stub server: listing the account's devices, opening
 * one on the map, and sending remote commands. The commands are log out, ring, wipe, lock and
 * refresh. The server queues each one in the target device's outbox, and deliverPushes then hands
 * it to this install to act on. Helpers open the list, wait for its adapter to reach a count, lay
 * out the RecyclerView before tapping a row, and read a device record under the state's lock. The
 * licence level and device-administrator rights decide which actions are allowed. A camera shadow
 * supplies the photo taken after a failed unlock.
 */
package com.log.me.once.antitheft;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import com.log.me.once.activities.CameraView;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Switch;
import com.log.me.once.activities.AdminReceiver;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.utils.DeviceFlags;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import android.view.View;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.log.me.once.R;
import com.log.me.once.activities.AntiTheftActivity;
import com.log.me.once.activities.AntiTheftDetailsOnMap;
import com.log.me.once.activities.LogMeOnceActivity;
import com.log.me.once.activities.LoginRequestPushNotification;
import com.log.me.once.activities.Starting;
import com.log.me.once.extension.Config;
import com.log.me.once.models.AntiTheftVC;
import com.log.me.once.push.PushTestSupport;

import org.junit.Test;
import java.util.List;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubserver.Store;

/** Anti-theft: the account's devices, their places, the map and the remote commands. */
@RunWith(RobolectricTestRunner.class)
public class AntiTheftTest extends PushTestSupport {

    /** The device list (tab 26) once its first page is shown. */
    private static AntiTheftActivity deviceList(int devices) {
        // The list loads asynchronously, so the helper waits until the adapter holds exactly the
        // expected number of devices before returning.
        AntiTheftActivity list = open(new Intent(context(), AntiTheftActivity.class));
        RecyclerView rows = list.findViewById(R.id.lv_anti_theft);
        waitUntil(devices + " devices listed", () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == devices);
        return list;
    }

    /** Taps a device in the list and opens the map screen it asks for. */
    private static AntiTheftDetailsOnMap onMap(AntiTheftActivity list, int row) {
        RecyclerView rows = list.findViewById(R.id.lv_anti_theft);
        // A RecyclerView has no row views until it is measured and laid out, and without them
        // findViewHolderForAdapterPosition finds nothing to click.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        rows.findViewHolderForAdapterPosition(row).itemView.performClick();
        // The tap starts the map screen for that device, and the helper opens the intent it
        // started.
        AntiTheftDetailsOnMap map = open(shadowOf(list).getNextStartedActivity());
        // Runs pending main-thread work so the map screen has drawn what the assertions read.
        shadowOf(Looper.getMainLooper()).idle();
        return map;
    }

    /**
     * The lock is taken on the server state, which the tests also change under the same lock.
     */
    private static Store.Device device(int id) {
        synchronized (server.state()) {
            return server.state().devices.get(id);
        }
    }

    @Test
    public void listsTheAccountsDevicesWithTheirPlaces() throws Exception {
        Account a = createAccount(newEmail("thief"), "123456");
        // login returns the intent for the tab host, which is opened below.
        Intent tabs = login(a);
        // A second device for the same account, placed at the given latitude and longitude.
        otherDevice(a, "Work laptop", "Windows 11", 48.1374, 11.5755);

        // The drawer's entry on the screen the tab host shows first.
        Starting host = open(tabs);
        // The host shows its first screen as the local activity, and the anti-theft entry is
        // pressed on that screen.
        host.getLocalActivityManager().getCurrentActivity().findViewById(R.id.ll_antitheft).performClick();
        // After the press, the list is the host's current local activity.
        AntiTheftActivity list = (AntiTheftActivity) host.getLocalActivityManager().getCurrentActivity();
        RecyclerView rows = list.findViewById(R.id.lv_anti_theft);
        // Two rows: this phone and the laptop added above.
        waitUntil("two devices listed", () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 2);
        // The place names come from an outside geocoding service that can't be reached here, so
        // each row shows the device and when it was last online.
        List<String> shown = visibleText(list);
        assertTrue(shown.toString(), shown.contains("Work laptop"));
        // The text right after the device's name is its last-online time, such as "Last online: 5
        // seconds ago".
        assertTrue(shown.toString(), shown.get(shown.indexOf("Work laptop") + 1).matches("Last online: \\d+ seconds? ago"));
    }

    @Test
    public void showsTheChosenDeviceOnTheMapWithDirections() throws Exception {
        Account a = createAccount(newEmail("map"), "123456");
        login(a);
        otherDevice(a, "Work laptop", "Windows 11", 48.1374, 11.5755);

        // Row 0 is this phone, as the one-device tests tap it, so row 1 is the laptop.
        AntiTheftDetailsOnMap map = onMap(deviceList(2), 1);
        // The map's visible text includes its camera position at the laptop's coordinates, zoom
        // 10, and a single marker.
        assertTrue(visibleText(map).toString(), visibleText(map).containsAll(List.of("Work laptop", "lat/lng: (48.1374,11.5755) zoom 10.0\n1 marker")));

        map.findViewById(R.id.ll_at_get_direction).performClick();
        Intent directions = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // Directions open a view intent whose destination is the device's own coordinates.
        assertEquals("http://maps.google.com/maps?daddr=48.1374,11.5755", directions.getDataString());
    }

    @Test
    public void logsTheDeviceOutRemotely() throws Exception {
        Account a = createAccount(newEmail("logout"), "123456");
        login(a);
        // The id of this install's device on the server, where the commands are queued.
        int phone = deviceId(a);
        AntiTheftDetailsOnMap map = onMap(deviceList(1), 0);

        map.findViewById(R.id.ll_at_remote_logout).performClick();
        // The command is queued on the server before the push reaches the phone, so the test waits
        // for it in the outbox.
        waitUntil("the device's sessions ended", () -> device(phone).outbox.size() == 1);
        // Delivering the queued push to this install makes it act on the command, named "logout".
        assertEquals(List.of("logout"), deliverPushes(phone));
        assertNull(Config.user);
        assertFalse(a.prefs().contains("lastAuthToken"));
        // The remote logout clears the user and the stored token, and starts login from the
        // application context.
        assertEquals(LogMeOnceActivity.class.getName(), shadowOf(map.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ringsTheDeviceUntilItsScreenIsTurnedOnOrOff() throws Exception {
        Account a = createAccount(newEmail("ring"), "123456");
        login(a);
        int phone = deviceId(a);
        // The media player shadow needs media info registered for the alarm ringtone's URI before
        // the ring can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo());
        AntiTheftDetailsOnMap map = onMap(deviceList(1), 0);

        map.findViewById(R.id.ll_at_ring).performClick();
        waitUntil("the ring command queued", () -> device(phone).outbox.size() == 1);
        assertEquals(List.of("sound"), deliverPushes(phone));
        AudioManager audio = (AudioManager) context().getSystemService(Context.AUDIO_SERVICE);
        // Ringing raises the alarm stream to its maximum volume.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));

        // Turning the screen off lowers the alarm volume, which is how the ringing is stopped.
        context().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_ALARM) < audio.getStreamMaxVolume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void wipesTheAccountOffTheDevice() throws Exception {
        Account a = createAccount(newEmail("wipe"), "123456");
        login(a);
        int phone = deviceId(a);
        AntiTheftDetailsOnMap map = onMap(deviceList(1), 0);

        map.findViewById(R.id.ll_at_wipe).performClick();
        waitUntil("the wipe command queued", () -> device(phone).outbox.size() == 1);
        assertEquals(List.of("wipe-personal"), deliverPushes(phone));
        // The wipe removes the account's key and private key from this install and clears the
        // user.
        assertFalse(a.prefs().contains("key"));
        assertFalse(a.prefs().contains("privateKey"));
        assertNull(Config.user);
    }

    @Test
    public void locksTheDevice() throws Exception {
        Account a = createAccount(newEmail("lock"), "123456");
        login(a);
        int phone = deviceId(a);
        AntiTheftDetailsOnMap map = onMap(deviceList(1), 0);

        map.findViewById(R.id.ll_at_lock).performClick();
        waitUntil("the lock command queued", () -> device(phone).outbox.size() == 1);
        assertEquals(List.of("lock-screen"), deliverPushes(phone));
        Intent lock = shadowOf(map).getNextStartedActivity();
        assertEquals(LoginRequestPushNotification.class.getName(), lock.getComponent().getClassName());
        // The lock opens the login request screen with unlock set.
        assertTrue(lock.getBooleanExtra("unlock", false));
    }

    @Test
    public void refreshShowsTheDevicesNewPlace() throws Exception {
        Account a = createAccount(newEmail("refresh"), "123456");
        login(a);
        // Sets the licence level before the device becomes an administrator.
        licence(3);
        int phone = deviceId(a);
        deviceAdmin(true);
        // The test waits until the server records the phone's new flags before it opens the map.
        waitUntil("the phone known as administered", () -> device(phone).flags == 2);
        AntiTheftDetailsOnMap map = onMap(deviceList(1), 0);

        // The refresh action is found by its view tag.
        map.getWindow().getDecorView().findViewWithTag("Refresh").performClick();
        waitUntil("the refresh command queued", () -> device(phone).outbox.size() == 1);
        // The location is granted and a GPS fix simulated before the push is delivered, so the
        // refresh has a place to report.
        shadowOf(map.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.52);
        here.setLongitude(13.405);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        assertEquals(List.of("refresh"), deliverPushes(phone));

        // The map moves to the new coordinates once the reported place comes back from the server.
        waitUntil("the map on the new place", () -> visibleText(map).stream().anyMatch(t -> t.startsWith("lat/lng: (52.52,13.405) zoom 10.0\n1 marker")));
    }

    @Test
    public void anAdministeredPhoneWithItsCameraDisabledOffersLockAndRefresh() throws Exception {
        Account a = createAccount(newEmail("flags"), "123456");
        login(a);
        int phone = deviceId(a);
        synchronized (server.state()) {
            // The flags are written straight into the server's record, under the lock, before the
            // list fetches it.
            device(phone).flags = DeviceFlags.Administrator | DeviceFlags.CameraDisabled;
        }
        View actions = onMap(deviceList(1), 0).getWindow().getDecorView();
        assertNotNull(actions.findViewWithTag("Lock"));
        // With the administrator and camera-disabled flags, the map offers both the lock and
        // refresh actions.
        assertNotNull(actions.findViewWithTag("Refresh"));
    }

    @Test
    public void aCommandThatCannotReachTheServerSaysSo() throws Exception {
        Account a = createAccount(newEmail("unsent"), "123456");
        login(a);
        AntiTheftDetailsOnMap map = onMap(deviceList(1), 0);
        // The server is made unreachable only after the map has loaded, so only the command fails.
        serverUnreachable();
        map.findViewById(R.id.ll_at_ring).performClick();
        // A command that cannot be sent shows the general error toast.
        waitUntil("the error shown", () -> map.getString(R.string.error_ocurred).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void licenceOneRefusesTheFloatingActionsAndDeviceAdministration() throws Exception {
        Account a = createAccount(newEmail("gate"), "123456");
        login(a);
        int phone = deviceId(a);
        AntiTheftDetailsOnMap map = onMap(deviceList(1), 0);

        map.getWindow().getDecorView().findViewWithTag("Ring").performClick();
        // At the account's default licence, the floating ring action is refused with an upgrade
        // dialog.
        assertEquals("Upgrade to Ultimate Edition to enable this feature.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        Switch admin = map.findViewById(R.id.toggle_admin);
        admin.setChecked(true);
        // The administrator switch springs back off and shows the same dialog.
        assertFalse(admin.isChecked());
        assertEquals("Upgrade to Ultimate Edition to enable this feature.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // No request for administrator rights was started.
        assertNull(shadowOf(map).getNextStartedActivity());

        map.findViewById(R.id.ll_at_ring).performClick();
        // The row's own ring button still queues the command at the same licence.
        waitUntil("the row button's ring queued", () -> device(phone).outbox.size() == 1);
    }

    @Test
    public void deviceAdministratorSwitchTellsTheServer() throws Exception {
        Account a = createAccount(newEmail("admin"), "123456");
        login(a);
        licence(3);
        int phone = deviceId(a);
        AntiTheftActivity list = deviceList(1);

        Switch toggle = list.findViewById(R.id.toggle_admin);
        toggle.setChecked(true);
        // Checking the switch first shows a dialog, and confirming it leads to the system's
        // request for administrator rights.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent ask = shadowOf(list).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
        // As the system would, the rights are granted before the request's result comes back.
        deviceAdmin(true);
        shadowOf(list).receiveResult(ask, Activity.RESULT_OK, null);
        waitUntil("the administrator flag on the server", () -> device(phone).flags == DeviceFlags.Administrator);
        // The server records both the administrator flag and a "Yes" attribute for the phone.
        assertEquals("Yes", device(phone).attributes.getAsJsonObject("LogMeOnce as Device Admin").get("value").getAsString());

        toggle.setChecked(false);
        // Unchecking removes the rights at once. deviceAdmin(false) then plays the system's
        // disable broadcast, which tells the server.
        assertFalse(dpm().isAdminActive(admin()));
        deviceAdmin(false);
        waitUntil("the administrator flag cleared", () -> device(phone).flags == 0);
    }

    private static DevicePolicyManager dpm() {
        return (DevicePolicyManager) context().getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /**
     * The component of the device-admin receiver, used for the policy calls and for the targeted
     * broadcasts.
     */
    private static ComponentName admin() {
        return new ComponentName(context(), AdminReceiver.class);
    }

    /**
     * The system's side of a device-administrator change: the rights are granted before the
     * receiver hears of it, and taken after it has heard (onDisabled comes first).
     */
    static void deviceAdmin(boolean active) {
        // The rights are set even when disabling, because the system removes them only after the
        // receiver has heard the disable broadcast.
        shadowOf(dpm()).setActiveAdmin(admin());
        // The broadcast is aimed at the receiver's component, as the system's own admin broadcasts
        // are.
        context().sendBroadcast(new Intent(active ? DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED
                : DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(admin()));
        // Runs the receiver before the rights are removed for a disable.
        shadowOf(Looper.getMainLooper()).idle();
        if (!active)
            dpm().removeActiveAdmin(admin());
    }

    @Test
    public void theListComesBackWhenTheScreenIsLeftDuringTheFirstFetch() throws Exception {
        Account a = createAccount(newEmail("leave"), "123456");
        login(a);
        // The screen is paused, stopped and resumed again before its first fetch has finished; the
        // list must still appear afterwards.
        AntiTheftActivity list = Robolectric.buildActivity(AntiTheftActivity.class, new Intent(context(), AntiTheftActivity.class))
                .create().start().resume().pause().stop().restart().start().resume().visible().get();
        RecyclerView rows = list.findViewById(R.id.lv_anti_theft);
        waitUntil("the device listed", () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 1);
    }

    @Test
    public void pagesThroughManyDevicesAndKeepsThemAllOffline() throws Exception {
        Account a = createAccount(newEmail("paging"), "123456");
        login(a);
        // Eleven devices, each placed at coordinates (i, i), plus this phone, make 12 in all.
        for (int i = 1; i <= 11; i++)
            otherDevice(a, "Device " + i, "Android 14", i, i);

        // The first page shows 10 of the 12.
        AntiTheftActivity list = deviceList(10);
        RecyclerView rows = list.findViewById(R.id.lv_anti_theft);
        // The list is laid out 500 pixels tall and scrolled far past its end, which loads the next
        // page.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 500);
        rows.scrollBy(0, 10000);
        // The second page adds the last 2 devices, for 12 rows.
        waitUntil("the second page", () -> rows.getAdapter().getItemCount() == 12);

        // The offline flag is static, so the finally block turns it off again even if the wait
        // fails.
        GlobalApplication.isOfflineMode = true;
        try {
            AntiTheftActivity offline = open(new Intent(context(), AntiTheftActivity.class));
            RecyclerView cached = offline.findViewById(R.id.lv_anti_theft);
            // Offline, the list is rebuilt from the pages fetched above, all 12 devices.
            waitUntil("the cached pages", () -> cached.getAdapter() != null && cached.getAdapter().getItemCount() == 12);
        } finally {
            GlobalApplication.isOfflineMode = false;
        }
    }

    /** A front camera whose picture is a few JPEG bytes (Robolectric's own camera hands out an empty one). */
    @Implements(Camera.class)
    public static class FrontCamera extends ShadowCamera {
        /**
         * Fixed bytes, so the upload can be compared byte for byte on the server.
         */
        static final byte[] PICTURE = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 0x10, 'J', 'F', 'I', 'F', 0, (byte) 0xFF, (byte) 0xD9};

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // The bytes are handed straight to the JPEG callback; the shutter and raw callbacks
            // are never called.
            jpeg.onPictureTaken(PICTURE, null);
        }
    }

    @Test
    @org.robolectric.annotation.Config(shadows = FrontCamera.class)
    public void photographsWhoeverFailsToUnlockTheDevice() throws Exception {
        Account a = createAccount(newEmail("intruder"), "123456");
        login(a);
        int phone = deviceId(a);
        // A failed-unlock broadcast aimed at the admin receiver.
        Intent failed = new Intent(DeviceAdminReceiver.ACTION_PASSWORD_FAILED).setComponent(admin());
        context().sendBroadcast(failed);
        shadowOf(Looper.getMainLooper()).idle();
        // Without administrator rights, the failed unlock starts nothing.
        assertNull("no photo while the app is no device administrator", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        licence(3);
        deviceAdmin(true);
        context().sendBroadcast(failed);
        shadowOf(Looper.getMainLooper()).idle();
        // With the licence and the rights in place, the same broadcast starts the camera screen.
        Intent camera = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CameraView.class.getName(), camera.getComponent().getClassName());
        CameraView view = open(camera);
        // The camera screen finishes once the picture has been uploaded.
        waitUntil("the picture uploaded", view::isFinishing);
        synchronized (server.state()) {
            assertEquals(1, server.state().mugshots.size());
            assertEquals(phone, server.state().mugshots.get(0).device);
            // Exactly one photo is stored, tied to this phone, with the camera's exact bytes.
            assertArrayEquals(FrontCamera.PICTURE, server.state().mugshots.get(0).picture);
        }
    }
}
