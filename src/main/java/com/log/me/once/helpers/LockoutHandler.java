package com.log.me.once.helpers;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.log.me.once.activities.LoginRequestPushNotification;
import com.log.me.once.content.SecurePreferences;
import com.log.me.once.extension.Config;
import com.log.me.once.fcm.GCMIntentService;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * The app lock. The user's settings (per-user preferences "lockOnTime", seconds of inactivity,
 * 0 = none, and "lockOnExit", lock whenever the app goes to the background) are read by load().
 * <p>
 * LockTimeMiliseconds is the deadline: once it has passed, the app is locked and the lock screen
 * (LoginRequestPushNotification in its unlock mode: biometrics, else the PIN) must be passed before
 * the vault is shown again. A timer starts the lock screen over the foreground activity at the
 * deadline; when no screen of the app is in front then, LockWasSkipped is set and Starting shows
 * the lock on its next resume. Each user interaction restarts the timer (resetLockOnTime), and so
 * does a successful unlock.
 */
public class LockoutHandler implements Application.ActivityLifecycleCallbacks {
    public static int LockOnTime = 0;
    public static boolean LockOnExit = false;
    public static boolean LockInProgress = false;
    public static boolean LockWasSkipped = false;
    public static long LockTimeMiliseconds = 0;

    private static LockoutHandler instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable lockRunnable = new Runnable() {
        @Override
        public void run() {
            lock();
        }
    };
    private WeakReference<Activity> resumedActivity = new WeakReference<>(null);
    private int startedActivities = 0;

    public static synchronized LockoutHandler getInstance() {
        if (instance == null)
            instance = new LockoutHandler();
        return instance;
    }

    /**
     * Reads the lock settings of a user.
     */
    public static void load(SharedPreferences prefs) {
        LockOnTime = prefs.getInt("lockOnTime", 0);
        LockOnExit = prefs.getBoolean("lockOnExit", false);
    }

    /**
     * Starts the timer: the app locks after the given seconds, 0 locks it now. Does nothing while
     * the app is already locked.
     */
    public void startLockOnTime(int seconds) {
        if (LockInProgress || LockWasSkipped)
            return;
        schedule(seconds);
    }

    /**
     * Restarts the timer after user activity or an unlock; 0 stops it. User activity while a lock
     * is pending shows the lock screen instead.
     */
    public void resetLockOnTime(int seconds) {
        if (!LockInProgress && LockWasSkipped && Config.user != null) {
            lock();
            return;
        }
        LockWasSkipped = false;
        handler.removeCallbacks(lockRunnable);
        if (seconds > 0)
            schedule(seconds);
    }

    private void schedule(int seconds) {
        handler.removeCallbacks(lockRunnable);
        if (seconds <= 0) {
            LockTimeMiliseconds = System.currentTimeMillis() - 1;
            handler.post(lockRunnable);
        } else {
            LockTimeMiliseconds = System.currentTimeMillis() + seconds * 1000L;
            handler.postDelayed(lockRunnable, seconds * 1000L);
        }
    }

    private void lock() {
        if (Config.user == null || LockInProgress)
            return;
        Activity activity = resumedActivity.get();
        if (activity != null && !activity.isFinishing())
            startActivity(activity);
        else
            LockWasSkipped = true;
    }

    /**
     * Shows the lock screen over the given activity.
     */
    public void startActivity(Activity activity) {
        LockWasSkipped = false;
        LockInProgress = true;
        activity.startActivity(createLockIntent(activity));
    }

    /**
     * The lock screen's intent: a local PIN request ("pin-request") of the signed-in user.
     */
    public Intent createLockIntent(Context context) {
        int userId = Config.user != null ? Config.user.getId()
                : SecurePreferences.create(SecurePreferences.GlobalName, context).getInt("lastUserId", 0);
        JSONObject data = new JSONObject();
        try {
            data.put("type", "pin-request");
            data.put("user", userId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        GCMIntentService.notification_type = "pin-request";
        Intent intent = new Intent(context, LoginRequestPushNotification.class);
        intent.putExtra("isLocalNotification", true);
        intent.putExtra("unlock", true);
        intent.putExtra("data", data.toString());
        return intent;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumedActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (resumedActivity.get() == activity)
            resumedActivity = new WeakReference<>(null);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    /**
     * With lock-on-exit, leaving the app (no screen of it started any more) locks it at once.
     */
    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities = Math.max(0, startedActivities - 1);
        if (startedActivities == 0 && LockOnExit && Config.user != null && !LockInProgress) {
            handler.removeCallbacks(lockRunnable);
            LockTimeMiliseconds = System.currentTimeMillis() - 1;
            LockWasSkipped = true;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    /**
     * A lock screen that closes without an unlock (the third wrong PIN) leaves the app locked: the
     * lock shows again at the next touch or resume.
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        if (LockInProgress && activity instanceof LoginRequestPushNotification && activity.isFinishing()) {
            LockWasSkipped = true;
            LockTimeMiliseconds = System.currentTimeMillis() - 1;
        }
    }
}
