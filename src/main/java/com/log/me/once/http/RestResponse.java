/*
 * Handler that asks for JSON, returns the parsed body of a 2xx reply and turns any other status
 * into an HttpException whose message comes from the server's error body.
 */
package com.log.me.once.http;

import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class RestResponse extends HttpResponse<JSONObject> {

	public void beforeRequest(HttpRequest request) {
		request.setHeader("Accept", "application/json");
	}

	private JSONObject parseJSON(String json) throws JSONException {
		// An empty JSON array cannot become a JSONObject, so "[]" maps to an empty object; a null
		// or empty body gives null.
		if (json != null && json.equals("[]"))
			return new JSONObject();
		if (json != null && json.length() > 0)
			return new JSONObject(json);
		else
			return null;
	}

	@Override
	public JSONObject handleResponse(HttpURLConnection connection) throws Exception {
		int responseCode = connection.getResponseCode();

		if (responseCode >= 200 && responseCode < 300) {
			return parseJSON(readStream(connection.getInputStream()));
		} else {
			InputStream errorStream = connection.getErrorStream();
			String errorJSON = errorStream != null ? readStream(errorStream) : null;
			JSONObject obj = null;
			try {
				obj = parseJSON(errorJSON);
			} catch (JSONException e) {
				// body is not a JSON object; the raw body is used as the message
			}
			String message = errorJSON;

			// A body like {"exception":{"message":"Not found"}} yields "Not found"; otherwise the
			// raw body, possibly null, is the message.
			if (obj != null && obj.has("exception")) {
				message = obj.getJSONObject("exception").getString("message");
			}
			throw new HttpException(message, connection);
		}
	}
}
