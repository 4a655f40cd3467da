package com.log.me.once.content;

import android.content.Context;
import android.content.SharedPreferences;

import com.log.me.once.extension.User;

/**
 * Base context of the app's screens; it hands out the global and per-user preferences
 * (see {@link SecurePreferences}).
 */
public class ContextWrapper extends android.content.ContextWrapper {

    /**
     * Implemented by screens that read preferences through their wrapped base context.
     */
    public interface SecureContext {
        SharedPreferences getUserPreferences(User user);

        SharedPreferences getUserPreferences(int userId);

        SharedPreferences getGlobalPreferences();
    }

    public ContextWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper wrap(Context context) {
        return new ContextWrapper(context);
    }

    public SharedPreferences getGlobalPreferences() {
        return SecurePreferences.create(SecurePreferences.GlobalName, this);
    }

    public SharedPreferences getUserPreferences(User user) {
        return SecurePreferences.createByUser(user, this);
    }

    public SharedPreferences getUserPreferences(int userId) {
        return SecurePreferences.createByUserId(userId, this);
    }
}
