package com.log.me.once.helpers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.log.me.once.activities.NewDeviceSetupScreen;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * Static HTTPS helpers for the screens that build their own requests. Each returns the response
 * body as text, also for error statuses (callers parse {"exception":...} out of it), and "" when
 * the server cannot be reached. The status of the last request is kept in
 * NewDeviceSetupScreen.statusCode, where its callers read it.
 * <p>
 * Every request carries the User-Agent and X-LogmeOnce device header it is given, the
 * "Authorization: Token" header while GlobalApplication.AUTHTOKEN is set, and the session cookie
 * (logmeonce_session) of the session passed in or GlobalApplication.resultOfAuthenticating.
 * A body passed with GET or DELETE goes into the query string.
 */
public class RequestManager {
    private static final String TAG = "RequestManager";
    private static final int TIMEOUT = 20000;
    private static final String FORM = "application/x-www-form-urlencoded;charset=UTF-8";

    /**
     * One part of a multipart upload: a text value, or a file.
     */
    public static class CustomeEntity {
        private String key;
        private String value;
        private boolean isFile;
        private File file;

        public String getKey() { return key; }

        public void setKey(String key) { this.key = key; }

        public String getValue() { return value; }

        public void setValue(String value) { this.value = value; }

        public boolean isFile() { return isFile; }

        public void setFile(boolean isFile) { this.isFile = isFile; }

        public File getFile() { return file; }

        public void setFile(File file) { this.file = file; }
    }

    /**
     * A request with a form-encoded body ("a=b&c=d"); accept is the media type asked for.
     */
    public static String excuteRequest(String url, String userAgent, String body, String accept, String method, String deviceHeader) {
        return send(url, userAgent, body, FORM, accept, method, deviceHeader, null);
    }

    /**
     * A request with a JSON body.
     */
    public static String excuteRequestJson(String url, String userAgent, String body, String accept, String method, String deviceHeader) {
        return send(url, userAgent, body, "application/json", accept, method, deviceHeader, null);
    }

    public static String postRequestWithCookies(String url, String session, List<NameValuePair> form, String deviceHeader) throws IOException {
        return sendOrThrow(url, GlobalApplication.userAgent, formBody(form), FORM, "application/json", "POST", deviceHeader, session);
    }

    public static String putrequestWithCookies(String url, String session, List<NameValuePair> form, String deviceHeader) throws IOException {
        return sendOrThrow(url, GlobalApplication.userAgent, formBody(form), FORM, "application/json", "PUT", deviceHeader, session);
    }

    public static String deleterequestWithCookies(String url, String session, String deviceHeader) throws IOException {
        return sendOrThrow(url, GlobalApplication.userAgent, null, null, "application/json", "DELETE", deviceHeader, session);
    }

    /**
     * Multipart POST with the session cookie. The entity is sent as built; without one, a multipart
     * body is built from the parts.
     */
    public static String postrequestWithCookies(String url, HttpEntity entity, ArrayList<CustomeEntity> parts, Activity activity) throws IOException {
        if (entity == null) {
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            for (CustomeEntity part : parts) {
                if (part.isFile() && part.getFile() != null)
                    builder.addBinaryBody(part.getKey(), part.getFile());
                else
                    builder.addTextBody(part.getKey(), part.getValue() != null ? part.getValue() : "",
                            ContentType.create("text/plain", StandardCharsets.UTF_8));
            }
            entity = builder.build();
        }
        HttpsURLConnection connection = open(url, "POST", GlobalApplication.userAgent, "application/json",
                GlobalApplication.getDeviceHeader(activity), GlobalApplication.resultOfAuthenticating);
        try {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
            OutputStream out = connection.getOutputStream();
            entity.writeTo(out);
            out.close();
            return new String(readResponse(connection), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * GET with the session cookie, returning the raw bytes (e.g. a certificate file).
     */
    public static byte[] requestWithCookies_Unicode(String url, String session, String deviceHeader) throws IOException {
        HttpsURLConnection connection = open(url, "GET", GlobalApplication.userAgent, "*/*", deviceHeader, session);
        try {
            return readResponse(connection);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * An image the server keeps behind the session (site icons, mugshots); null when the answer is
     * not an image.
     */
    public static Bitmap getBitmapFromURL(String url, String session, String accept, String deviceHeader) throws IOException {
        HttpsURLConnection connection = open(url, "GET", GlobalApplication.userAgent, accept, deviceHeader, session);
        try {
            byte[] data = readResponse(connection);
            return connection.getResponseCode() < 300 ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * A public image (the sign-up captcha); null when it cannot be loaded.
     */
    public static Bitmap getImage(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception ex) {
            Log.e(TAG, "getImage " + url + ": " + ex.getMessage());
            return null;
        }
    }

    private static String send(String url, String userAgent, String body, String contentType, String accept, String method, String deviceHeader, String session) {
        try {
            return sendOrThrow(url, userAgent, body, contentType, accept, method, deviceHeader, session);
        } catch (Exception ex) {
            Log.e(TAG, method + " " + url + " failed: " + ex.getMessage());
            NewDeviceSetupScreen.statusCode = 0;
            return "";
        }
    }

    private static String sendOrThrow(String url, String userAgent, String body, String contentType, String accept, String method, String deviceHeader, String session) throws IOException {
        boolean hasBody = body != null && body.length() > 0;
        boolean bodyInQuery = hasBody && ("GET".equalsIgnoreCase(method) || "DELETE".equalsIgnoreCase(method));
        if (bodyInQuery)
            url += (url.contains("?") ? "&" : "?") + body;

        HttpsURLConnection connection = open(url, method, userAgent, accept, deviceHeader, session);
        try {
            if (hasBody && !bodyInQuery) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            return new String(readResponse(connection), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    private static HttpsURLConnection open(String url, String method, String userAgent, String accept, String deviceHeader, String session) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method != null ? method.toUpperCase() : "GET");
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        connection.setUseCaches(false);
        connection.setInstanceFollowRedirects(true);
        if (userAgent != null)
            connection.setRequestProperty("User-Agent", userAgent);
        if (accept != null)
            connection.setRequestProperty("Accept", accept);
        if (deviceHeader != null)
            connection.setRequestProperty("X-LogmeOnce", deviceHeader);
        if (GlobalApplication.AUTHTOKEN != null && !GlobalApplication.AUTHTOKEN.isEmpty())
            connection.setRequestProperty("Authorization", "Token " + GlobalApplication.AUTHTOKEN);
        if (session == null)
            session = GlobalApplication.resultOfAuthenticating;
        if (session != null && !session.isEmpty())
            connection.setRequestProperty("Cookie", "logmeonce_session=" + session);
        return connection;
    }

    /**
     * Reads the body of any status and records the status for the callers.
     */
    private static byte[] readResponse(HttpsURLConnection connection) throws IOException {
        int status = connection.getResponseCode();
        NewDeviceSetupScreen.statusCode = status;
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            in.close();
        }
        return out.toByteArray();
    }

    private static String formBody(List<NameValuePair> form) throws IOException {
        StringBuilder body = new StringBuilder();
        if (form != null) {
            for (NameValuePair pair : form) {
                if (body.length() > 0)
                    body.append('&');
                body.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(pair.getValue() != null ? pair.getValue() : "", "UTF-8"));
            }
        }
        return body.toString();
    }
}
