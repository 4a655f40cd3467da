/*
 * Keeps the signed-in state as process-wide statics: the current User, an optional password, and
 * two ConfigLists that other classes change in place. loadUser must succeed before toJson is
 * called, because user starts null and toJson dereferences it.
 */
package log.me.once.extension;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Config {
    public static User user = null;
    public static String password = null;
	public static ConfigList loginList = new LoginList();
    public static ConfigList logoutList = new LogoutList();

	/**
	 * With no password, key is appended after a space to data's existing key, e.g. "a" plus "b"
	 * gives "a b", and a missing key gives " b". Any failure is rethrown as a JSONException.
	 */
	public static void loadUser(JSONObject data, String password, String key) throws JSONException {
		try {
            if (password != null && password.length() > 0) {
                Config.password = password;
            }
            else {
                data.put("key", TextUtils.join(" ", new String[] { data.optString("key", ""), key }));
                Config.password = null;
            }
			Config.user = new User(data);
		}
		catch (Exception exception) {
			exception.printStackTrace();
			if (exception instanceof JSONException) {
				throw (JSONException) exception;
			}
			throw new JSONException(String.valueOf(exception));
		}
	}

	public static JSONObject toJson() throws JSONException {
		JSONObject data = new JSONObject();
		data.put("session", new JSONObject());
		data.put("user", user.toJson());
        // A null password is written as JSON false, not null.
        data.put("password", password == null ? false : password);
        data.put("loginList", new JSONArray(loginList));
        data.put("logoutList", new JSONArray(logoutList));
        data.put("cookieList", new JSONObject());
        data.put("portable", false);
		return data;
	}
}
