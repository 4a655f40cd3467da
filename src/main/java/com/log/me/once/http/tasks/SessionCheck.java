/*
 * Asks the server whether a given auth token still has a valid session and hands a yes or no to
 * the subclass on the UI thread.
 */
package com.log.me.once.http.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.log.me.once.http.HttpGet;
import com.log.me.once.http.RestResponse;

import org.json.JSONObject;

public abstract class SessionCheck extends AsyncTask<Void, Void, JSONObject> {

    private static final String TAG = SessionCheck.class.getName();

    protected String token;
    protected Context context;

    public SessionCheck(String token, Context context) {
        this.token = token;
        this.context = context;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        try {
            HttpGet httpGet = new HttpGet("/rest/authenticate/session?handle=true", context);
            // Short 2-second limits instead of the 20-second default; a timeout counts as an
            // invalid session.
            httpGet.setTimeout(2000, 2000);
            // setHeader replaces any Authorization header from the constructor, so this token is
            // the one checked.
            httpGet.setHeader("Authorization", "Token " + token);
            return httpGet.execute(new RestResponse());
        } catch (Exception e) {
            Log.e(TAG, "Session check error", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject jObject) {
        if (jObject != null) {
            Log.i(TAG, "Session check result: " + jObject);
        }

        // Valid only for a non-null reply whose "session" field is true; errors and missing fields
        // give false.
        boolean sessionValid = jObject != null && jObject.optBoolean("session", false);

        onSessionCheck(sessionValid);
    }

    protected abstract void onSessionCheck(boolean sessionValid);
}
