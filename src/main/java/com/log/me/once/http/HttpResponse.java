package com.log.me.once.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

/**
 * Base for reply handlers: subclasses turn a connected response into a value of type T, may adjust
 * the request in beforeRequest, and read bodies with readStream.
 */
abstract public class HttpResponse<T> {

	public void beforeRequest(HttpRequest request) { }

	abstract T handleResponse(HttpURLConnection connection) throws Exception;

    protected String readStream(InputStream response) throws IOException {
    	BufferedReader in = new BufferedReader(new InputStreamReader(response));

		String inputLine;
		StringBuffer resp = new StringBuffer();

		// Lines are joined without their breaks, so a body "a\nb" becomes "ab".
		while ((inputLine = in.readLine()) != null) {
			resp.append(inputLine);
		}
		in.close();

		return resp.toString();
	}
}
