/*
 * Holds the signed-in session as static state shared across the app: the user, the plain password,
 * the decrypted key, and the login and logout item lists. Both loadUser overloads fill these
 * fields and set loaded. toJson packs them into one object and expects a loaded user and key.
 */
package com.log.me.once.extension;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.log.me.once.content.SecurePreferences;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.http.tasks.SiteSync;
import com.log.me.once.utils.PBKDF2Key;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Config
{
    public static User user = null;

    public static ConfigList loginList = new LoginList();
    public static ConfigList logoutList = new LogoutList();

    public static String password = null;
    public static byte[] key = null;

    public static boolean loaded = false;

    /**
     * Restores a user saved on the device. The password stays null, and the key comes from the
     * Base64 string in the user's secure preferences, or is null if none is stored.
     */
    public static void loadUser(int user_id, Context ctx) throws Exception
    {
        SharedPreferences prefs = SecurePreferences.createByUserId(user_id, ctx);
        String lastToken = prefs.getString("lastAuthToken", "");
        String key64 = prefs.getString("key", "");
        AppDatabase d = AppDatabase.Companion.getInstance(ctx);
        user = new User(d, user_id);
        password = null;
        key = (key64.length() > 0) ? Base64.decode(key64, Base64.DEFAULT) : null;
        loaded = true;
        // An empty stored token keeps the current AUTHTOKEN instead of clearing it.
        GlobalApplication.AUTHTOKEN = (lastToken.length() > 0) ? lastToken : GlobalApplication.AUTHTOKEN;

        Set<String> rmList = prefs.getStringSet("syncSitesRemove", new HashSet<String>(){});
        Set<String> rlList = prefs.getStringSet("syncSitesLoad", new HashSet<String>(){});
        // Pending site ids are stored as strings and parsed to ints. A non-numeric id throws out
        // of the method before the pending sets are cleared below.
        if (rmList.size() > 0)
            SiteSync.remove(new ArrayList<>(rmList).stream().mapToInt(s -> Integer.parseInt(s)).toArray(), ctx);
        if (rlList.size() > 0)
            new SiteSync(new ArrayList<>(rlList).stream().mapToInt(s -> Integer.parseInt(s)).toArray(), ctx).execute();
        prefs.edit().remove("syncSitesRemove").remove("syncSitesLoad").apply();
    }

    /**
     * If no key is passed but a password is, the key is unwrapped from the user's password key.
     * With iterations above zero, a PBKDF2 key derived from the password, salt and user name is
     * used; otherwise the password itself is.
     */
    public static void loadUser(JSONObject u, String p, byte[] k) throws Exception
    {
        User usr = new User(u);
        if (p == null || p.length() <= 0)
            p = null;

        if (k == null && p != null)
        {
            Key pass = usr.getPasswordKey();

            if (pass != null && pass.iterations > 0)
            {
                PBKDF2Key pk64 = new PBKDF2Key(pass.salt, usr.getName(), pass.iterations);
                String derivedKey = pk64.deriveKey(p);
                k = Tools.decryptBytes(pass.data, derivedKey);
            }
            else if (pass != null)
                k = Tools.decryptBytes(pass.data, p);
            else
                throw new Exception("User doesn't have password key");
        }

        // Fields are assigned only after every earlier step succeeds, so a thrown exception leaves
        // the previous session in place.
        user = usr;
        password = p;
        key = k;
        loaded = true;
    }

    public static JSONObject toJson() throws JSONException
    {
        JSONObject data = new JSONObject();
        JSONObject u = user.toJson();
        u.put("key", Base64.encodeToString(key, Base64.DEFAULT));

        data.put("session", new JSONObject());
        data.put("user", u);
        // Only the flag false is written here, never the password itself.
        data.put("password", false);
        data.put("loginList", new JSONArray(loginList));
        data.put("logoutList", new JSONArray(logoutList));
        data.put("cookieList", new JSONObject());
        data.put("portable", false);
        return data;
    }
}
