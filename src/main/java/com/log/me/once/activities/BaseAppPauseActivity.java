/*
 * Gives a FragmentActivity the same context wrapping and back routing as BaseActivity, plus an
 * inactivity lock timer. Each touch or key interaction restarts LockoutHandler's timer with
 * LockOnTime unless a lock is already in progress. The preference getters delegate to the wrapper
 * stored in attachBaseContext. On Android 13 and later, a back callback exists only between
 * onResume and onPause, and both it and onBackPressed end in onBackAction.
 */
package com.log.me.once.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.fragment.app.FragmentActivity;

import com.log.me.once.content.ContextWrapper;
import com.log.me.once.extension.User;
import com.log.me.once.helpers.LockoutHandler;

public abstract class BaseAppPauseActivity extends FragmentActivity implements ContextWrapper.SecureContext {
    ContextWrapper secureContext;
    OnBackInvokedCallback backInvokedCallback;

    @Override
    protected void attachBaseContext(Context newBase) {
        secureContext = ContextWrapper.wrap(newBase);
        super.attachBaseContext(secureContext);
    }

    public SharedPreferences getUserPreferences(User user) {
        return secureContext.getUserPreferences(user);
    }

    public SharedPreferences getUserPreferences(int user_id) {
        return secureContext.getUserPreferences(user_id);
    }

    public SharedPreferences getGlobalPreferences() {
        return secureContext.getGlobalPreferences();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();

        // Skipped while a lock is in progress, so interaction at that point doesn't push the lock
        // time back.
        if (!LockoutHandler.LockInProgress)
            LockoutHandler.getInstance().resetLockOnTime(LockoutHandler.LockOnTime);

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Stored so that onPause removes this exact callback; a fresh one is registered on
            // each resume.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, backInvokedCallback = new OnBackInvokedCallback() {
                @Override
                public void onBackInvoked() {
                    onBackAction();
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && backInvokedCallback != null) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backInvokedCallback);
        }
    }

    @Override
    public void onBackPressed() {
        // The manifest cannot opt in to Android 13's back callbacks (aapt 1 builds against API 29),
        // so the system calls this on every version.
        onBackAction();
    }

    /**
     * Override point for back handling; the default is the superclass's back behaviour.
     */
    protected void onBackAction() {
        super.onBackPressed();
    }
}
