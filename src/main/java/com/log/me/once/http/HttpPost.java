/*
 * Request that sets the connection prepared by HttpRequest to the POST method.
 */
package com.log.me.once.http;

import android.content.Context;

public class HttpPost extends HttpRequest {
	public static final String METHOD_NAME = "POST";
	public HttpPost(String url, Context context) throws Exception {
		super(url, context);

		connection.setRequestMethod(METHOD_NAME);
	}
}
