/*
 * Background task that downloads the given sites, replaces each in the user's local site list and
 * then notifies the app. One id uses the single-site URL and reply, several ids use a query and a
 * reply holding a "sites" array. remove deletes ids locally only, and broadcast either signals a
 * foreground app or sets a flag.
 */
package com.log.me.once.http.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.log.me.once.extension.Config;
import com.log.me.once.extension.Site;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.http.HttpGet;
import com.log.me.once.http.RestResponse;
import com.log.me.once.utils.ApplicationUtils;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class SiteSync extends AsyncTask<String, Void, Void> {

	Context context;
	int[] sites;

	private static final String TAG = "Sync";

	public SiteSync(int[] sites, Context context) {
		this.sites = sites;
		this.context = context;
	}

	@Override
	protected Void doInBackground(String... params) {
		String url = GlobalApplication.SERVER_URL + "/rest/sites";

		try {
			if (sites.length == 1) {
				url += "/" + sites[0];
			} else
				for (int i = 0; i < sites.length; i++) {
					// With ids 3 and 5 the URL ends /rest/sites?id%5B%5D=3&id%5B%5D=5; with no ids
					// the plain list URL is used.
					url += (i > 0 ? "&" : "?") + URLEncoder.encode("id[]", "UTF-8") + "=" + sites[i];
				}

			Log.i(TAG, "Loading " + sites.length + " sites");

			JSONObject json = new HttpGet(url, context).execute(new RestResponse());

			if (sites.length == 1) {
				Site site = new Site(json);
				Config.user.sites.replace(site, context);
				Log.i(TAG, "Loading site: [" + site.getId() + "] " + site.getName());
			} else {
				// This local JSONArray hides the int[] field of the same name within this branch.
				JSONArray sites = json.getJSONArray("sites");
				for (int i = 0; i < sites.length(); i++)
				{
					Site site = new Site(sites.getJSONObject(i));
					Config.user.sites.replace(site, context);
					Log.i(TAG, "Loading site: [" + site.getId() + "] " + site.getName());
				}
			}
		}
		catch (Exception ex) {
			Log.e(TAG, "Sync error: " + ex.getMessage(), ex);
			ex.printStackTrace();
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void aVoid) {
		super.onPostExecute(aVoid);

		// Runs even after a failed sync, so listeners are told either way.
		broadcast(context);
	}

	public static void remove(int[] sites, Context context) {
		Log.i(TAG, "Removing " + sites.length + " sites");
		for (int id : sites) {
			Config.user.sites.removeById(id, context);
		}
	}

	public static void broadcast(Context context) {
		if (ApplicationUtils.appInForeground(context)) {
			Intent intent = new Intent("SyncNotification");
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		} else {
			// Sets a flag instead of broadcasting when the app is in the background.
			GlobalApplication.synced = true;
		}
	}
}
