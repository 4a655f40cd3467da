/*
 * Prepares an HTTPS connection with common headers, 20-second timeouts and the current auth token,
 * then runs it through an HttpResponse handler that turns the reply into a result. A body, JSON or
 * string, is written before connecting; the handler's beforeRequest hook runs once before any I/O,
 * and the connection is disconnected after handling.
 */
package com.log.me.once.http;

import android.content.Context;

import com.log.me.once.helpers.GlobalApplication;

import java.io.DataOutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class HttpRequest {
	public static final int DEFAULT_TIMEOUT = 20000;
	protected HttpsURLConnection connection = null;
	protected boolean connected = false;
    public HttpRequest(String url, Context context) throws Exception {
    	URL serverURL;
    	// A leading slash marks a server path, so "/rest/sites" becomes SERVER_URL +
    	// "/rest/sites"; anything else is used as a full URL.
    	if (url.indexOf("/") == 0)
    		serverURL = new URL(GlobalApplication.SERVER_URL + url);
    	else
    		serverURL = new URL(url);
        // The cast requires an https URL; a plain http one makes it throw ClassCastException.
        connection = (HttpsURLConnection)serverURL.openConnection();

        connection.addRequestProperty("User-Agent", GlobalApplication.getAndroidDetail(context));
        connection.addRequestProperty("X-LogmeOnce", GlobalApplication.getDeviceHeader(context));
        connection.setAllowUserInteraction(false);
        connection.setInstanceFollowRedirects(true);
        connection.setReadTimeout(DEFAULT_TIMEOUT);
        connection.setConnectTimeout(DEFAULT_TIMEOUT);       
        // Authorization is sent only when a non-empty token is stored; setHeader can later replace
        // it.
        if (GlobalApplication.AUTHTOKEN != null && ! GlobalApplication.AUTHTOKEN.equals(""))
        	connection.setRequestProperty("Authorization", "Token " + GlobalApplication.AUTHTOKEN);
        connection.setUseCaches(false);
        connection.setDoInput(true);
    }

    public void setTimeout(int readTimeout, int connectTimeout) {
    	connection.setReadTimeout(readTimeout);
    	connection.setConnectTimeout(connectTimeout);
    }

    public void addHeader(String name, String value) {
		connection.addRequestProperty(name, value);
	}

    public void setHeader(String name, String value) {
		connection.setRequestProperty(name,  value);
	}

    /**
     * Runs the hook once per object, because the string-body execute calls this and then calls the
     * plain execute, which calls it again.
     */
    protected void onBeforeRequest(HttpResponse resp) {
    	if (connected)
    		return;
    	else
    		connected = true;

    	resp.beforeRequest(this);
    }

	public <T> T execute(JSONObject json, HttpResponse<? extends T> resp) throws Exception {
		// Set before delegating, because request headers can no longer be changed once the body
		// stream opens the connection.
		setHeader("Content-Type", "application/json");

		return execute(json.toString(), resp);
	}

    public <T> T execute(String postBody, HttpResponse<? extends T> resp) throws Exception {
		try {
			onBeforeRequest(resp);

			connection.setDoOutput(true);

			DataOutputStream printout = new DataOutputStream(connection.getOutputStream());

			printout.write(postBody.getBytes("UTF-8"));
			printout.flush ();
			printout.close ();

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// The request is always sent, even if writing the body failed
			return execute(resp);
		}
	}

	public <T> T execute(HttpResponse<? extends T> resp) throws Exception {
		try {
			onBeforeRequest(resp);

			connection.connect();

			return resp.handleResponse(connection);
		} catch (Exception ex) {
			throw ex;
		} finally {
			// Runs after handleResponse, so a handler must finish reading the body before
			// returning.
			connection.disconnect();
		}

	}
}
