package com.log.me.once.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.log.me.once.NotificationBroadcastReceiver;
import com.log.me.once.NotificationHelper;
import com.log.me.once.R;
import com.log.me.once.ScreenReceiver;
import com.log.me.once.activities.AdminReceiver;
import com.log.me.once.activities.LoginRequestPushNotification;
import com.log.me.once.activities.SplashActivity;
import com.log.me.once.activities.WakeLocker;
import com.log.me.once.content.SecurePreferences;
import com.log.me.once.extension.AppDatabase;
import com.log.me.once.extension.Config;
import com.log.me.once.extension.GroupEntity;
import com.log.me.once.extension.SiteEntity;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.helpers.LockoutHandler;
import com.log.me.once.helpers.RequestManager;
import com.log.me.once.http.tasks.SiteSync;
import com.log.me.once.utils.DeviceFlags;
import com.log.me.once.utils.ServerCommand;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * The push receiver. The server sends data messages only: a flat map with "command" (one of
 * utils/ServerCommand's names) and the fields that command carries. The "*-request" commands carry
 * the request as a JSON string in "data" (type, user, device, challenge, secret, username, client,
 * time, timeout, image, position), which LoginRequestPushNotification reads; "data-created",
 * "data-updated" and "data-deleted" carry the site "id".
 * <p>
 * The statics describe the request notification shown last: its type (which the request screen
 * and its fragments switch on), the requester picture downloaded for it, and its countdown.
 */
public class GCMIntentService extends FirebaseMessagingService {
    private static final String TAG = "GCMIntentService";

    private static final int REQUEST_NOTIFICATION_ID = 1;
    private static final int MESSAGE_NOTIFICATION_ID = 2;

    public static String notification_type;
    public static boolean emergency = false;
    public static AsyncTask<String, Void, Bitmap> getBitmapTask;
    public static File imgFile;
    public static Bitmap largeIconBitmap;
    public static Timer timer;
    public static int prog = 0;

    private static Notification.Builder requestNotification;

    // The ring of the "sound" command, stopped by makeRingMute
    private static MediaPlayer ringPlayer;
    private static AudioManager audioManager;
    private static int ringVolume = -1;
    private static ScreenReceiver screenReceiver;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        String command = data.get("command");
        Log.e(TAG, "onMessageReceived: " + command);
        if (command == null)
            return;

        if (command.equals(ServerCommand.LOGIN_REQUEST) || command.equals(ServerCommand.TFA_REQUEST)
                || command.equals(ServerCommand.BIO_REQUEST) || command.equals(ServerCommand.PIN_REQUEST)
                || command.equals(ServerCommand.MOBILE_CONNECT_REQUEST)) {
            showRequest(command, data.get("data"));
        } else if (command.equals(ServerCommand.LOCK_DEVICE)) {
            lockDevice();
        } else if (command.equals(ServerCommand.WIPE_DEVICE)) {
            wipeDevice();
        } else if (command.equals(ServerCommand.WIPE_LMO_PERSONAL)) {
            wipeAccount(currentUserId());
        } else if (command.equals(ServerCommand.SEND_MSG_TO_DEVICE)) {
            showMessage(data.get("message"));
        } else if (command.equals(ServerCommand.MAKE_SOUND)) {
            ring(this);
        } else if (command.equals(ServerCommand.CAMERA_USE)) {
            setCameraDisabled(data.get("disabled"));
        } else if (command.equals(ServerCommand.REFRESH_APP_OR_ATTRIBUTES_OR_LOCATION)) {
            sendLocation();
        } else if (command.equals(ServerCommand.LOGOUT)) {
            logout();
        } else if (command.equals(ServerCommand.DATA_CREATED) || command.equals(ServerCommand.DATA_UPDATED)
                || command.equals(ServerCommand.DATA_DELETED)) {
            syncSite(command, data.get("id"));
        }
    }

    /**
     * A new push token: every account registered on this device gets it, locally and on the
     * server; the next device registration (login) sends it too.
     */
    @Override
    public void onNewToken(String token) {
        Log.e(TAG, "onNewToken");
        SharedPreferences global = SecurePreferences.create(SecurePreferences.GlobalName, this);
        global.edit().putString("pushToken", token).commit();

        Set<String> ids = new HashSet<>(global.getStringSet("users", new HashSet<String>()));
        if (global.contains("lastUserId"))
            ids.add(String.valueOf(global.getInt("lastUserId", 0)));
        for (String id : ids) {
            SharedPreferences prefs = SecurePreferences.createByUserId(Integer.parseInt(id), this);
            if (prefs.getInt("deviceId", 0) == 0)
                continue;
            prefs.edit().putString("deviceToken", token).commit();
            updateDevice(prefs, "");
        }
    }

    // ---------------------------------------------------------------- requests

    /**
     * Shows a login, 2FA, fingerprint, PIN or connection request. Tapping it opens
     * LoginRequestPushNotification with the request; a login or 2FA request can also be answered
     * from the notification. A request with a timeout counts down in the notification and goes
     * away when it expires.
     */
    private void showRequest(String command, String data) {
        JSONObject json;
        try {
            json = new JSONObject(data);
        } catch (Exception ex) {
            Log.e(TAG, "showRequest: " + ex.getMessage());
            return;
        }
        cancelNotification(this);
        // The picture of the request before goes with it: its download stops, and a request
        // without a picture shows none.
        if (getBitmapTask != null)
            getBitmapTask.cancel(true);
        getBitmapTask = null;
        imgFile = null;
        largeIconBitmap = null;
        notification_type = command;
        emergency = json.optBoolean("emergency", false);

        String username = json.optString("username", "");
        JSONObject client = json.optJSONObject("client");
        JSONObject browser = client != null ? client.optJSONObject("browser") : null;
        String from = GlobalApplication.GetPlatformName(browser != null ? browser.optInt("type") : 0);

        int title = command.equals(ServerCommand.TFA_REQUEST) ? R.string.push_request_2fa
                : command.equals(ServerCommand.BIO_REQUEST) ? R.string.push_request_fingerprint
                : command.equals(ServerCommand.PIN_REQUEST) ? R.string.push_request_pin
                : command.equals(ServerCommand.MOBILE_CONNECT_REQUEST) ? R.string.push_request_mobile_connect
                : R.string.push_request_login;

        NotificationHelper helper = new NotificationHelper(this);
        Notification.Builder builder = helper.getNotification1(getString(title, username),
                getString(R.string.push_request_from, from), requestIntent(data, null, 0));
        builder.setDeleteIntent(PendingIntent.getBroadcast(this, 0,
                new Intent(this, NotificationBroadcastReceiver.class).setAction("notification_cancelled"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        if (command.equals(ServerCommand.LOGIN_REQUEST) || command.equals(ServerCommand.TFA_REQUEST)) {
            builder.addAction(new Notification.Action.Builder(null, getString(R.string.push_deny), requestIntent(data, false, 1)).build());
            builder.addAction(new Notification.Action.Builder(null, getString(R.string.push_approve), requestIntent(data, true, 2)).build());
        }

        final int timeout = json.optInt("timeout");
        if (timeout > 0)
            builder.setProgress(timeout, 0, false);
        requestNotification = builder;

        WakeLocker.acquire(getApplicationContext());
        helper.notify(REQUEST_NOTIFICATION_ID, builder);
        WakeLocker.release();

        if (timeout > 0) {
            final Context context = getApplicationContext();
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    prog++;
                    if (prog >= timeout) {
                        cancelNotification(context);
                    } else if (requestNotification != null) {
                        requestNotification.setProgress(timeout, prog, false);
                        new NotificationHelper(context).notify(REQUEST_NOTIFICATION_ID, requestNotification);
                    }
                }
            }, 1000, 1000);
        }

        String image = json.optString("image", "");
        if (image.length() > 0) {
            getBitmapTask = new GetBitmapTask(getApplicationContext());
            getBitmapTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, image);
        }
    }

    private PendingIntent requestIntent(String data, Boolean accepted, int requestCode) {
        Intent intent = new Intent(this, LoginRequestPushNotification.class);
        intent.putExtra("data", data);
        if (accepted != null)
            intent.putExtra("isAccepted", accepted.booleanValue());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(this, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Fetches the requester's picture (with the session), keeps it in lmoDir/push_request.jpg for
     * the request screen and shows it as the notification's large icon.
     */
    private static class GetBitmapTask extends AsyncTask<String, Void, Bitmap> {
        private final Context context;

        GetBitmapTask(Context context) {
            this.context = context;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            try {
                Bitmap bitmap = RequestManager.getBitmapFromURL(params[0], GlobalApplication.resultOfAuthenticating,
                        "application/json", GlobalApplication.getDeviceHeader(context));
                if (bitmap != null && !isCancelled()) {
                    File file = new File(new ContextWrapper(context).getDir("lmoDir", Context.MODE_PRIVATE), "push_request.jpg");
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    }
                    imgFile = file;
                }
                return bitmap;
            } catch (Exception ex) {
                Log.e(TAG, "GetBitmapTask: " + ex.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            getBitmapTask = null;
            if (bitmap == null || requestNotification == null)
                return;
            largeIconBitmap = bitmap;
            requestNotification.setLargeIcon(bitmap);
            new NotificationHelper(context).notify(REQUEST_NOTIFICATION_ID, requestNotification);
        }
    }

    /**
     * The request screen is open: the notification's countdown stops and the notification goes.
     */
    public static void cancelNotification(Context context) {
        if (timer != null)
            timer.cancel();
        timer = null;
        prog = 0;
        cancelNotification1(context);
    }

    /**
     * Removes the request notification.
     */
    public static void cancelNotification1(Context context) {
        requestNotification = null;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(REQUEST_NOTIFICATION_ID);
    }

    // ---------------------------------------------------------------- device commands

    private DevicePolicyManager devicePolicyManager() {
        return (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    private ComponentName adminComponent() {
        return new ComponentName(this, AdminReceiver.class);
    }

    /**
     * Locks the screen when the app is a device administrator, and locks the app.
     */
    private void lockDevice() {
        if (devicePolicyManager().isAdminActive(adminComponent()))
            devicePolicyManager().lockNow();
        LockoutHandler.getInstance().startLockOnTime(0);
    }

    /**
     * Factory-resets the device when the app is a device administrator; otherwise the account
     * data on it is wiped.
     */
    private void wipeDevice() {
        if (devicePolicyManager().isAdminActive(adminComponent()))
            devicePolicyManager().wipeData(0);
        else
            wipeAccount(currentUserId());
    }

    /**
     * Removes the account's vault, keys and settings from this device and signs it out.
     */
    private void wipeAccount(final int userId) {
        if (userId == 0)
            return;
        AppDatabase db = AppDatabase.Companion.getInstance(this);
        for (SiteEntity site : db.siteDao().getByUserId(userId))
            db.siteDao().delete(site);
        for (GroupEntity group : db.groupDao().getByUserId(userId))
            db.groupDao().delete(group);
        try {
            db.userDao().delete(db.userDao().getById(userId));
        } catch (Exception ex) {
            Log.e(TAG, "wipeAccount: " + ex.getMessage());
        }
        SecurePreferences.createByUserId(userId, this).edit().clear().commit();
        logout();
    }

    /**
     * Ends the session: a signed-in user is logged out, otherwise the stored token is dropped.
     */
    private void logout() {
        final Context context = getApplicationContext();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (Config.user != null)
                    GlobalApplication.logout(context);
                else if (currentUserId() != 0)
                    SecurePreferences.createByUserId(currentUserId(), context).edit().remove("lastAuthToken").commit();
            }
        });
    }

    /**
     * Shows the server's message as a notification that opens the app.
     */
    private void showMessage(String message) {
        if (message == null)
            return;
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationHelper helper = new NotificationHelper(this);
        WakeLocker.acquire(getApplicationContext());
        helper.notify(MESSAGE_NOTIFICATION_ID, helper.getNotification1(getString(R.string.app_name), message, open)
                .setStyle(new Notification.BigTextStyle().bigText(message)));
        WakeLocker.release();
    }

    /**
     * Rings the alarm sound at full volume, also in silent mode, until the screen is switched on
     * or off (ScreenReceiver calls makeRingMute).
     */
    private static synchronized void ring(Context context) {
        makeRingMute();
        context = context.getApplicationContext();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        ringVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);

        screenReceiver = new ScreenReceiver(context);
        screenReceiver.registerReciever();

        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (sound == null)
            sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        try {
            ringPlayer = new MediaPlayer();
            ringPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
            ringPlayer.setDataSource(context, sound);
            ringPlayer.setLooping(true);
            ringPlayer.prepare();
            ringPlayer.start();
        } catch (Exception ex) {
            Log.e(TAG, "ring: " + ex.getMessage());
        }
    }

    /**
     * Stops the ring of the "sound" command and gives the alarm volume back.
     */
    public static synchronized void makeRingMute() {
        if (ringPlayer != null) {
            try {
                ringPlayer.stop();
            } catch (Exception ex) {
                Log.e(TAG, "makeRingMute: " + ex.getMessage());
            }
            ringPlayer.release();
            ringPlayer = null;
        }
        if (audioManager != null && ringVolume >= 0)
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, ringVolume, 0);
        ringVolume = -1;
        if (screenReceiver != null) {
            try {
                screenReceiver.unRegisterReciever();
            } catch (Exception ex) {
                Log.e(TAG, "makeRingMute: " + ex.getMessage());
            }
            screenReceiver = null;
        }
    }

    /**
     * Sets the camera policy ("disabled" = "1"/"true" or "0"/"false", else it is switched) when
     * the app is a device administrator, and tells the server the new flag.
     */
    private void setCameraDisabled(String disabled) {
        DevicePolicyManager manager = devicePolicyManager();
        if (!manager.isAdminActive(adminComponent()))
            return;
        boolean disable = disabled != null ? disabled.equals("1") || disabled.equalsIgnoreCase("true")
                : !manager.getCameraDisabled(adminComponent());
        manager.setCameraDisabled(adminComponent(), disable);
        int userId = currentUserId();
        if (userId != 0)
            updateDevice(SecurePreferences.createByUserId(userId, this),
                    "flags[" + DeviceFlags.CameraDisabled + "]=" + (disable ? 1 : -1) + "&");
    }

    /**
     * Sends the device's last known location to the server.
     */
    private void sendLocation() {
        int userId = currentUserId();
        Location location = lastKnownLocation();
        if (userId == 0 || location == null)
            return;
        updateDevice(SecurePreferences.createByUserId(userId, this),
                String.format(Locale.ENGLISH, "lat=%f&lng=%f&", location.getLatitude(), location.getLongitude()));
    }

    private Location lastKnownLocation() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            for (String provider : manager.getAllProviders()) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime()))
                    best = location;
            }
        } catch (SecurityException ex) {
            Log.e(TAG, "No location permission");
        }
        return best;
    }

    /**
     * POST /rest/devices/{deviceId} with the given form fields, authenticated by the device's push
     * token.
     */
    private void updateDevice(SharedPreferences prefs, String content) {
        int deviceId = prefs.getInt("deviceId", 0);
        if (deviceId == 0)
            return;
        String domain = prefs.getString("domain", null);
        String server = domain != null ? "https://" + domain : GlobalApplication.SERVER_URL_INIT;
        try {
            content += "token=" + URLEncoder.encode(prefs.getString("deviceToken", ""), "UTF-8");
            String result = RequestManager.excuteRequest(server + "/rest/devices/" + deviceId,
                    GlobalApplication.getAndroidDetail(this), content, "application/json", "POST",
                    GlobalApplication.getDeviceHeader(this));
            Log.e(TAG, "updateDevice: " + result);
        } catch (Exception ex) {
            Log.e(TAG, "updateDevice: " + ex.getMessage());
        }
    }

    // ---------------------------------------------------------------- data changes

    /**
     * A site changed on another client. With its user signed in the change is fetched (or the
     * site removed) at once; otherwise it is queued in syncSitesLoad/syncSitesRemove, which the
     * next Config.loadUser applies.
     */
    private void syncSite(final String command, String id) {
        final int userId = currentUserId();
        if (id == null || userId == 0)
            return;
        final int siteId;
        try {
            siteId = Integer.parseInt(id);
        } catch (NumberFormatException ex) {
            return;
        }
        final Context context = getApplicationContext();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (Config.user != null && Config.user.getId() == userId) {
                    if (command.equals(ServerCommand.DATA_DELETED)) {
                        SiteSync.remove(new int[]{siteId}, context);
                        SiteSync.broadcast(context);
                    } else {
                        new SiteSync(new int[]{siteId}, context).execute();
                    }
                    return;
                }
                SharedPreferences prefs = SecurePreferences.createByUserId(userId, context);
                Set<String> load = new HashSet<>(prefs.getStringSet("syncSitesLoad", new HashSet<String>()));
                Set<String> remove = new HashSet<>(prefs.getStringSet("syncSitesRemove", new HashSet<String>()));
                if (command.equals(ServerCommand.DATA_DELETED)) {
                    remove.add(String.valueOf(siteId));
                    load.remove(String.valueOf(siteId));
                } else {
                    load.add(String.valueOf(siteId));
                    remove.remove(String.valueOf(siteId));
                }
                prefs.edit().putStringSet("syncSitesLoad", load).putStringSet("syncSitesRemove", remove).commit();
            }
        });
    }

    /**
     * The account a command is for: the signed-in user, else the last one.
     */
    private int currentUserId() {
        if (Config.user != null)
            return Config.user.getId();
        return SecurePreferences.create(SecurePreferences.GlobalName, this).getInt("lastUserId", 0);
    }
}
