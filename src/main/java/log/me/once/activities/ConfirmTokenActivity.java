/*
 * Confirms an account-recovery token with the server and, when the token is accepted, passes the
 * server's JSON reply on to RecoverAccountActivity. onCreate reads the token and username from the
 * launching intent and starts confirmTokenTask. That task fetches /rest/recovery/<token> through
 * getrequestWithCookiesNew on a background thread and then branches on the reply: a timeout runs
 * it again, an exception message is shown and the screen closes, and a reply holding "question"
 * moves on to recovery. The resend button cancels a running confirmation and posts the username to
 * /rest/recovery via makeRecoveryTokenTask; the token it gets back starts a fresh confirmation.
 * The isActive flag, cleared in onDestroy, makes both tasks ignore replies that arrive after the
 * screen is gone.
 */
package log.me.once.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import log.me.once.R;
import log.me.once.helpers.GlobalApplication;
import log.me.once.helpers.RequestManager;
import log.me.once.utils.Storage;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own clicks; only btnResendEmail is registered with it.
 */
public class ConfirmTokenActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "ConfirmTokenActivity";

    SharedPreferences pref;
    ProgressBar progConfirmToken;
    TextView txtEmail, btnResendEmail;
    /**
     * Set true in onCreate and false in onDestroy; both tasks' onPostExecute methods read it so a
     * late reply does nothing.
     */
    boolean isActive = false;
    private String selfieImgPath;
    String token, username;
    private Bitmap photo;
    /**
     * The most recent confirmation task. It is replaced whenever a retry or resend starts a new
     * one, and it is cancelled on resend or destroy while running.
     */
    confirmTokenTask tokenTask;
    /**
     * Shared with getrequestWithCookiesNew so that onDestroy can disconnect a request still in
     * progress on the worker thread.
     */
    HttpsURLConnection connection;
    @Override
    protected void onDestroy() {
        super.onDestroy();
        isActive = false;
        // cancel(true) interrupts the worker; a cancelled AsyncTask gets onCancelled instead of
        // onPostExecute, so no toast or navigation follows.
        if (tokenTask != null && tokenTask.getStatus() == AsyncTask.Status.RUNNING)
            tokenTask.cancel(true);
        try {
            if (connection != null) {
                connection.disconnect(); //disconnect the connection
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // execute sets the status to RUNNING at once, so the resume right after onCreate sees a
        // running task and starts nothing extra. A finished or cancelled task is replaced and run
        // again with the current token. With no token extra, tokenTask stays null and nothing
        // starts.
        if(tokenTask != null && tokenTask.getStatus() != AsyncTask.Status.RUNNING)
        {
            tokenTask = new confirmTokenTask();
            tokenTask.execute();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_token);

        isActive = true;
        // Mode 0 is MODE_PRIVATE; the stored user id from a successful confirmation goes into this
        // shared preferences file.
        pref = getSharedPreferences(GlobalApplication.PREFS_NAME, 0);
        progConfirmToken = findViewById(R.id.progConfirmToken);
        btnResendEmail = findViewById(R.id.btnResendEmail);
        btnResendEmail.setOnClickListener(this);
        txtEmail = findViewById(R.id.txtEmail);

        Intent intent = getIntent();
        if (intent != null) {
            // Without a "token" extra nothing is fetched, and username is left null as well.
            if (intent.hasExtra("token")) {
                token = intent.getStringExtra("token");
                username = intent.getStringExtra("username");
                txtEmail.setText(username);
                tokenTask = new confirmTokenTask();
                tokenTask.execute();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == btnResendEmail) {
            // Cancelling first stops a confirmation of the old token from reporting once a new
            // token has been requested.
            if (tokenTask != null && tokenTask.getStatus() == AsyncTask.Status.RUNNING)
                tokenTask.cancel(true);

            // Runs on the thread pool instead of the default serial executor, so it does not wait
            // behind a confirmation task that is still finishing.
            new makeRecoveryTokenTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        }
    }


    /**
     * The result is the raw response body, "Timed Out" for an HTTP 408, or an empty string when
     * the request throws.
     */
    class confirmTokenTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            String url = GlobalApplication.SERVER_URL + "/rest/recovery/"
                    + token;
            Log.e("confirmTokenTask", "doInBackground");
            String result = "";

            if (url != null && !url.isEmpty()) {
                try {
                    result = getrequestWithCookiesNew(url, ConfirmTokenActivity.this);
                } catch (ClientProtocolException e1) {
                    e1.printStackTrace();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Replies that arrive after onDestroy are dropped.
            if (isActive) {
                // Both forms of timeout lead to an immediate retry with the same token: the "Timed
                // Out" marker for a 408, or a JSON exception whose message is exactly "Timed out".
                // Retries go on for as long as these replies keep coming.
                if (result.equalsIgnoreCase("Timed Out")) {
                    tokenTask = new confirmTokenTask();
                    tokenTask.execute();
                } else {
                    try {

                        // An empty result from a failed request, for example a read that exceeded
                        // 60 seconds, fails to parse here and falls into the catch, which shows
                        // "Please try again" and closes the screen.
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.has("exception")) {
                            if (jsonObject.getJSONObject("exception").getString("message")
                                    .equals("Timed out")) {
                                tokenTask = new confirmTokenTask();
                                tokenTask.execute();
                            } else {
                                // Any other server exception, such as a 404 body
                                // {"exception":{"message":"Invalid token"}}, shows "Invalid token"
                                // and ends the activity.
                                Toast.makeText(ConfirmTokenActivity.this,
                                        jsonObject.getJSONObject("exception").getString("message"),
                                        Toast.LENGTH_LONG).show();
                                finish();
                            }
                        } else if (jsonObject.has("question")) {

                            // The user id is stored only when the reply has one. The full reply
                            // goes on to the next screen as a JSON string, and fromRegister false
                            // marks this as the recovery path.
                            if (jsonObject.has("user"))
                                Storage.putString("userId", String.valueOf(jsonObject.getInt("user")), pref, pref);

                            Intent intent = new Intent(ConfirmTokenActivity.this, RecoverAccountActivity.class);
                            intent.putExtra("jsonObject", jsonObject.toString());
                            intent.putExtra("username", username);
                            intent.putExtra("fromRegister",false);
                            startActivity(intent);
                            finish();
                        } else {
                            Toast.makeText(ConfirmTokenActivity.this, "Please try again", Toast.LENGTH_LONG).show();
                            finish();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(ConfirmTokenActivity.this, "Please try again", Toast.LENGTH_LONG).show();
                        finish();
                    }
                }
            }
        }

    }

    /**
     * Looks up the MIME type from the URL's file extension and returns an empty string when the
     * extension is unknown.
     */
    String getMimeType(String url) {
        String type = "";
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) == null)
            type = "";
        else
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    extension);
        return type;
    }

    final static HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {

        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };
    /**
     * Response header whose values are parsed into msCookieManager.
     */
    static final String COOKIES_HEADER = "Set-Cookie";
    /**
     * Static, so cookies gathered by one request are sent on later requests from any instance of
     * this activity in the same process.
     */
    static CookieManager msCookieManager = new CookieManager();

    /**
     * Sends a GET and returns the body as a string. Bodies of the listed error statuses are
     * returned like success bodies, so callers parse server error JSON the same way. It returns
     * "Timed Out" for 408, and an empty string for an unlisted status or a cookie-parsing failure.
     * It writes the shared connection field and disconnects in the finally block.
     */
    public String getrequestWithCookiesNew(String targetURL, Context context)
            throws ClientProtocolException, IOException {
        String data = "";
        connection = null;
        try {
            URL url = new URL(targetURL);
            Log.e("RESPONSE needed for >> ", url.getHost());

            // Create connection
            if (url.getProtocol().toLowerCase().equals("https")) {
                HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
                connection = https;
            } else {
                connection = (HttpsURLConnection) url.openConnection();
            }

            connection.setRequestProperty("User-Agent", GlobalApplication.userAgent); // set userAgent
            connection.setRequestProperty("Accept", "application/json");         // specify the response type
            connection.setRequestProperty("X-LogmeOnce", GlobalApplication.getDeviceHeader(context)); // pass the device header
            // A connect or read timeout throws instead of producing a 408, so confirmTokenTask
            // ends up with an empty result.
            connection.setReadTimeout(60000);
            connection.setConnectTimeout(60000);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

            // Authorization is added only when a non-empty session token exists.
            if (GlobalApplication.AUTHTOKEN != null && !GlobalApplication.AUTHTOKEN.equals("")) {
                connection.setRequestProperty("Authorization",
                        "Token " + GlobalApplication.AUTHTOKEN);
            }
            connection.setRequestProperty("Content-Language", "en-US");
            connection.setUseCaches(false);
            connection.setDoInput(true);

            // All stored cookies are joined with semicolons into one Cookie header, using each
            // HttpCookie's string form.
            if (msCookieManager.getCookieStore().getCookies().size() > 0) {
                String ck = TextUtils.join(";", msCookieManager.getCookieStore().getCookies());
                connection.setRequestProperty("Cookie", ck);
            }

            connection.connect();

            try {
                // Store cookies from the response
                List<String> cookiesHeader = null;
                // Reading the header fields makes the connection complete the request and receive
                // the response headers.
                Map<String, List<String>> fields = connection.getHeaderFields();
                if (fields != null) cookiesHeader = fields.get(COOKIES_HEADER);

                if (cookiesHeader != null) {
                    for (String cookie : cookiesHeader) {
                        // Only the first cookie parsed from each header value is kept; adding with
                        // a null URI stores it without tying it to a site.
                        msCookieManager.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();
                return "";
            }

            Log.e("resulttt", "before excuteRequest: ");

            int result = connection.getResponseCode();
            Log.e("resulttt", "excuteRequest: " + result);

            // Checked before any body is read, so callers get a fixed marker instead of a body.
            if (result == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
                return "Timed Out";
            }

            InputStream inputstream = null;
            // Get Response
            if (result == 200 || result == 201 || result == 202 || result == 203 || result == 204 || result == 206
                    || result == 205) {
                try {
                    inputstream = connection.getInputStream();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (result == 500 || result == 400 || result == 502 || result == 405 || result == 408 || result == 409
                    || result == 413 || result == 403 || result == 504 || result == 410 || result == 411
                    || result == 406 || result == 404 || result == 501 || result == 402 || result == 412
                    || result == 407 || result == 414 || result == 401 || result == 503 || result == 415 || result == 505) {
                inputstream = connection.getErrorStream();
            }

            if (inputstream != null) {
                InputStream in = null;
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                try {
                    in = inputstream;
                    byte[] buffer = new byte[1024];
                    int readBytes = -1;
                    // Copies the stream in 1 KB chunks until read returns -1 at end of stream.
                    while ((readBytes = in.read(buffer)) != -1) {
                        bout.write(buffer, 0, readBytes);
                    }
                } finally {
                    if (in != null)
                        try {
                            in.close();
                        } catch (IOException ignore) {
                        }
                }
                byte[] responseBody = bout.toByteArray();
                // Decodes with the platform default charset, which is UTF-8 on Android.
                data = new String(responseBody);

            }

        } finally {
            try {
                if (connection != null) {
                    connection.disconnect(); //disconnect the connection
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return data;
    }


    /**
     * Asks the server for a new recovery token for the username. A modal dialog that cannot be
     * cancelled covers the screen while the request runs.
     */
    class makeRecoveryTokenTask extends AsyncTask<Void, Void, String> {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(ConfirmTokenActivity.this);
            progressDialog.setMessage("Sending...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            String url = GlobalApplication.SERVER_URL
                    + "/rest/recovery";
            String result = "";

            try {
                // The username is URL-encoded into a form body and posted. An encoding failure is
                // only logged and leaves the result empty.
                String urlParameters = "username="
                        + URLEncoder.encode(username, "UTF-8");
                result = RequestManager.excuteRequest(url,
                        GlobalApplication.userAgent, urlParameters,
                        "application/json", "POST", GlobalApplication.getDeviceHeader(ConfirmTokenActivity.this));
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Once the activity is destroyed the reply is dropped.
            if (!isActive) {
                return;
            }

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // An empty result, including the one left by an encoding failure, shows the generic
            // error and keeps the old token.
            if (result.equals("")) {
                Toast.makeText(ConfirmTokenActivity.this, getResources()
                        .getString(R.string.error_ocurred), Toast.LENGTH_LONG).show();
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // A response without "token" throws JSONException, which is logged. The
                    // dialog is already gone, and an error toast is shown.
                    token = jsonObject.getString("token");
                    // The new token replaces the old one, so this confirmation and any later
                    // restart from onResume use it.
                    tokenTask = new confirmTokenTask();
                    tokenTask.execute();

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(ConfirmTokenActivity.this, getResources()
                            .getString(R.string.error_ocurred), Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
