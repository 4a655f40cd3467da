/*
 * Background task that deletes the site whose id is passed as the first parameter and returns
 * either the parsed reply or the exception in a Result.
 */
package com.log.me.once.http.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.log.me.once.http.HttpDelete;
import com.log.me.once.http.RestResponse;

import org.json.JSONObject;

public class SiteDelete extends AsyncTask<String, String, SiteDelete.Result> {

	public static class Result {
		public JSONObject response;
		public Exception error;
		protected Result() { }
	}

	Context context;

	public SiteDelete(Context context) {
		this.context = context;
	}

	@Override
	protected Result doInBackground(String... params) {
		Result result = new Result();
		try {
			result.response = new HttpDelete("/rest/sites/" + params[0], context)
					.execute(new RestResponse());
		}
		catch (Exception ex) {
			// A missing parameter also lands here, since params[0] is read inside the try.
			result.error = ex;
		}
		return result;
	}
}
