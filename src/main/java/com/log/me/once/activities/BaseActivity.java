/*
 * Base for plain activities that wraps the base context in ContextWrapper so subclasses read
 * preferences through it, and routes back navigation to one overridable method. attachBaseContext
 * stores the wrapper before anything else, so the preference getters work from onCreate on. On
 * Android 13 and later, a back callback is registered while the activity is resumed and removed on
 * pause. onBackPressed also forwards to onBackAction, so subclasses need to override only
 * onBackAction.
 */
package com.log.me.once.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import com.log.me.once.content.ContextWrapper;
import com.log.me.once.extension.User;

public abstract class BaseActivity extends Activity implements ContextWrapper.SecureContext {
    ContextWrapper secureContext;
    OnBackInvokedCallback backInvokedCallback;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The system calls this before onCreate, so secureContext is set before any preference
        // getter can run.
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
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // A new callback is created on each resume and kept in the field, so onPause
            // unregisters the same instance.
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
     * The default is the platform's back handling; subclasses override this to intercept back.
     */
    protected void onBackAction() {
        super.onBackPressed();
    }
}
