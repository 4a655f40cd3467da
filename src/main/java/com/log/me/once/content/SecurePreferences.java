package com.log.me.once.content;

import android.content.Context;
import android.content.SharedPreferences;

import com.log.me.once.extension.User;

/**
 * The app's two kinds of preference files, both private to the app: one global file
 * ({@link #GlobalName}: appInstalled, lastUserId, users, showAds, ...) and one file per user id
 * ("user_&lt;id&gt;": lastAuthToken, username, domain, key, pin, keyHashCache, salts, device
 * keys, license, lang, offline queues, lock settings, ...).
 */
public class SecurePreferences {
    public static String GlobalName = "global";

    private static final String UserPrefix = "user_";

    public static SharedPreferences create(String name, Context context) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** No user (a screen before login, such as the regular browser) reads the preferences of user 0. */
    public static SharedPreferences createByUser(User user, Context context) {
        return createByUserId(user != null ? user.getId() : 0, context);
    }

    public static SharedPreferences createByUserId(int userId, Context context) {
        return create(UserPrefix + userId, context);
    }
}
