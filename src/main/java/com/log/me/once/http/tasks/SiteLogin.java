/*
 * Background task that tells the server a site was logged into and then stamps the site's login
 * time locally.
 */
package com.log.me.once.http.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.log.me.once.extension.Site;
import com.log.me.once.http.HttpPost;
import com.log.me.once.http.RestResponse;

import org.json.JSONObject;

public class SiteLogin extends AsyncTask<String, Void, Void> {

	protected Site site;
	protected Context context;

	public SiteLogin(Site site, Context context) {
		this.site = site;
		this.context = context;
	}

	@Override
	protected Void doInBackground(String... urls) {
		try {
			JSONObject jObject = new JSONObject();
			jObject.put("site_id", site.getId());

			new HttpPost("/rest/events/login", context)
				.execute(jObject, new RestResponse());

			// Reached only when the POST succeeded; milliseconds are cut to whole seconds, so
			// 1234567 ms becomes 1234.
			site.login.setTime(System.currentTimeMillis() / 1000);
		} catch (Exception ex) {
		}
		return null;
	}
}
