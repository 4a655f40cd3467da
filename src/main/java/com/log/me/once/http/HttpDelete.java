/*
 * Request whose constructor switches the HTTPS connection prepared by HttpRequest to the DELETE
 * method.
 */
package com.log.me.once.http;

import android.content.Context;

public class HttpDelete extends HttpRequest {
    public static final String METHOD_NAME = "DELETE";
    public HttpDelete(String url, Context context) throws Exception {
        super(url, context);

        connection.setRequestMethod(METHOD_NAME);
    }
}
