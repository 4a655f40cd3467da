/*
 * Request whose constructor sets the connection prepared by HttpRequest to the GET method.
 */
package com.log.me.once.http;

import android.content.Context;

public class HttpGet extends HttpRequest {
	public static final String METHOD_NAME = "GET";
	public HttpGet(String url, Context context) throws Exception {
		super(url, context);

		connection.setRequestMethod(METHOD_NAME);
	}
}
