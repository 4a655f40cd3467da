/*
 * Picks the first real screen at launch and keeps the system splash visible until then. Each check
 * in splashScreenNextActivity, in order, sends the user to: the intro on first run, device setup
 * when no user was stored, login when that user has no saved token, or an asynchronous session
 * check. Every route ends in splashScreenStart, which finishes this activity. SplashSessionCheck
 * opens Starting on a valid session and login otherwise.
 */
package com.log.me.once.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.core.splashscreen.SplashScreen;

import com.log.me.once.extension.Config;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.helpers.LockoutHandler;
import com.log.me.once.http.tasks.SessionCheck;
import com.log.me.once.intro.IntroScreen;

public class SplashActivity extends BaseActivity {
    SharedPreferences prefGlobal = null;
    SharedPreferences prefUser = null;
    int userId = 0;

    final static String TAG = "SplashActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);

        prefGlobal = getGlobalPreferences();
        // The condition is always true, so the splash stays until this activity finishes.
        splashScreen.setKeepOnScreenCondition(() -> { return true; });

        splashScreenNextActivity();
    }

    protected void splashScreenNextActivity() {
        // Only the presence of the key matters. Storing the timestamp marks the first run as done.
        if (!prefGlobal.contains("appInstalled")) {
            prefGlobal.edit().putLong("appInstalled", System.currentTimeMillis()).commit();

            Log.i(TAG, "First run - intro screen");
            splashScreenStart(new Intent(this, IntroScreen.class));
            return;
        }

        if (!prefGlobal.contains("lastUserId")) {
            Log.i(TAG, "No user - new device screen");

            splashScreenStart(new Intent(this, NewDeviceSetupScreen.class));
            return;
        }

        // The default 0 is never used, because the key's presence was checked just above.
        userId = prefGlobal.getInt("lastUserId", 0);
        prefUser = getUserPreferences(userId);
        if (prefUser == null || !prefUser.contains("lastAuthToken")) {
            Log.i(TAG, "Login screen");

            splashScreenStart(new Intent(this, LogMeOnceActivity.class));
            return;
        }
        Log.i(TAG, "Checking last user session: " + prefUser.getString("username", ""));

        // The token saved under lastAuthToken is checked asynchronously, and the result arrives in
        // onSessionCheck.
        SplashSessionCheck sessionCheck = new SplashSessionCheck(prefUser.getString("lastAuthToken", ""));
        sessionCheck.execute();
    }

    protected void splashScreenStart(Intent intent) {
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    class SplashSessionCheck extends SessionCheck {
        public SplashSessionCheck(String sessionId) {
            super(sessionId, SplashActivity.this);
        }

        @Override
        protected void onSessionCheck(boolean success) {
            // On success this loads the user and lock settings, starts the lock timer when either
            // lock option is set, and reads showAds (default true). If any step throws, control
            // falls to the failure path below.
            if (success) {
                try {
                    Config.loadUser(userId, SplashActivity.this);

                    LockoutHandler.load(prefUser);
                    if (LockoutHandler.LockOnTime > 0 || LockoutHandler.LockOnExit)
                        LockoutHandler.getInstance().startLockOnTime(0);

                    GlobalApplication.showAds = prefGlobal.getBoolean("showAds", true);

                    Log.i(TAG, "loading user: " + Config.user.getName());
                    Intent intent = new Intent(SplashActivity.this, Starting.class);
                    splashScreenStart(intent);
                    return;
                }
                catch (Exception e) {
                    Log.e(TAG, "loading user failed: " + e.getMessage(), e);
                }
            }
            // Removing the token sends later launches straight to login without another session
            // check.
            prefUser.edit().remove("lastAuthToken").commit();

            Log.i(TAG, "Login screen");
            Intent intent = new Intent(SplashActivity.this, LogMeOnceActivity.class);
            splashScreenStart(intent);
            return;
        }
    }
}
