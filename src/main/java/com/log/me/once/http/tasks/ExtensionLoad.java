/*
 * Background task that fetches account data from /rest/extension, loads and saves it as
 * Config.user, then stores the ad setting globally and the license and locale per user.
 */
package com.log.me.once.http.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.log.me.once.content.SecurePreferences;
import com.log.me.once.extension.Config;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.http.HttpGet;
import com.log.me.once.http.RestResponse;

import org.json.JSONObject;

public class ExtensionLoad extends AsyncTask<String, Void, Void> {

	Context context;
	TaskListener listener;
	private static final String TAG = "ExtensionLoad";

	public interface TaskListener {
		void onComplete();
	}

	public ExtensionLoad(Context context, TaskListener listener) {
		this.context = context;
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(String... params) {
		try {
			Log.e(TAG, "Extension sync loading");
			JSONObject response = new HttpGet("/rest/extension", context).execute(new RestResponse());
			Log.e(TAG, "Extension sync loaded");
			Config.loadUser(response, Config.password, Config.key);
			Config.user.saveDb(context);
			// getInt and getString throw when "license" or "locale" is missing, skipping every
			// later write while the user data already saved stays.
			int license = response.getInt("license");
			SharedPreferences preferences = SecurePreferences.create(SecurePreferences.GlobalName, context);
			// An explicit "ads" value wins; otherwise ads show only for license 1 or below, so
			// license 2 gives false.
			boolean ads = response.has("ads") ? response.getBoolean("ads") : (license > 1 ? false : true);
			GlobalApplication.showAds = ads;
			preferences.edit().putBoolean("showAds", ads).apply();

			// These preferences are keyed by Config.user, unlike the global ones above.
			preferences = SecurePreferences.createByUser(Config.user, context);
			preferences.edit()
					.putInt("license", license)
					.putString("lang", response.getString("locale"))
					.remove("syncSitesRemove")
					.remove("syncSitesLoad")
					.apply();
		}
		catch (Exception ex) {
			Log.e(TAG, "Extension sync error: " + ex.getMessage(), ex);
			ex.printStackTrace();
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void aVoid) {
		// Runs on the UI thread whether or not the load succeeded.
		if (listener != null) {
			listener.onComplete();
		}
	}
}
