/*
 * IOException that keeps the failed connection, so callers can read its HTTP status after the
 * response handler throws.
 */
package com.log.me.once.http;

import java.io.IOException;
import java.net.HttpURLConnection;

public class HttpException extends IOException {
    HttpURLConnection connection;

    public HttpException(String str, HttpURLConnection con) {
        super(str);

        connection = con;
    }

    public int getErrorStatusCode() {
        try {
            return connection.getResponseCode();
        } catch (Exception ex) {
            // Reading the status can itself throw; -1 then means no status was available.
            return -1;
        }
    }
    public HttpURLConnection getConnection() {
        return connection;
    }
}
