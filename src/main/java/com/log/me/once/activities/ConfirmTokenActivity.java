/*
 * Confirms an account-recovery token with the server and routes the user from the answer. onCreate
 * reads the token, username and domain from the launching intent, shows the username and starts
 * ConfirmTokenTask, which sends a blocking HTTPS GET to the recovery endpoint with the token
 * appended. Depending on the JSON reply, the task retries, shows the server's message and closes,
 * or hands the reply to RecoverAccountActivity. The resend button stops a running confirmation,
 * posts the username to get a new token and then restarts confirmation with that token. Cookies
 * from the server are kept in a static store and sent back on later requests.
 */
package com.log.me.once.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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

import com.log.me.once.R;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.helpers.RequestManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmTokenActivity extends Activity implements View.OnClickListener {
    private static final String TAG = ConfirmTokenActivity.class.getSimpleName();

    /**
     * Set by getrequestWithCookiesNew so that onDestroy, on the UI thread, can disconnect a
     * request still running on a worker thread.
     */
    HttpsURLConnection connection;
    ProgressBar progConfirmToken;
    TextView btnResendEmail, txtEmail;
    /**
     * ConfirmTokenTask reads this when it builds its URL, so a token replaced by
     * MakeRecoveryTokenTask is used by the next confirmation.
     */
    String token;
    String username;
    ConfirmTokenTask tokenTask;
    MakeRecoveryTokenTask recoveryTask;
    /**
     * True from onCreate until onDestroy; both tasks return early from onPostExecute when it is
     * false, so no toast, activity start or finish happens after the screen is gone.
     */
    boolean isActive = false;
    String domain;

    /**
     * Cancelling with interrupt means the confirm task's onPostExecute is not called; the recovery
     * dialog is dismissed so it does not outlive the window, and the open connection is dropped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        isActive = false;
        if (tokenTask != null && tokenTask.getStatus() == AsyncTask.Status.RUNNING) {
            tokenTask.cancel(true);
        }
        if (recoveryTask != null && recoveryTask.progressDialog != null && recoveryTask.progressDialog.isShowing()) {
            recoveryTask.progressDialog.dismiss();
        }

        try {
            if (connection != null) {
                connection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a fresh confirmation when an earlier task exists but is not running, for example one
     * that finished. Right after onCreate, execute has already set the new task to RUNNING, so no
     * second request starts; with no token extra, tokenTask is null and nothing runs.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (tokenTask != null && tokenTask.getStatus() != AsyncTask.Status.RUNNING){
            tokenTask = new ConfirmTokenTask();
            tokenTask.execute();
        }
    }

    private Bitmap photo;
    private String selfieImgPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_token);
        isActive = true;
        progConfirmToken = (ProgressBar) findViewById(R.id.progConfirmToken);
        btnResendEmail = (TextView) findViewById(R.id.btnResendEmail);
        btnResendEmail.setOnClickListener(this);
        txtEmail = (TextView) findViewById(R.id.txtEmail);
        Intent intent = getIntent();

        // Without a "token" extra no request is made and the screen stays idle; username and
        // domain may still be null.
        if (intent != null && intent.hasExtra("token")) {
            token = intent.getStringExtra("token");
            username = intent.getStringExtra("username");
            domain = intent.getStringExtra("domain");
            txtEmail.setText(username);
            tokenTask = new ConfirmTokenTask();
            tokenTask.execute();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == btnResendEmail) {
            // Stopped first so an old confirmation result cannot act while a new token is being
            // requested.
            if (tokenTask != null && tokenTask.getStatus() == AsyncTask.Status.RUNNING) {
                tokenTask.cancel(true);
            }
            MakeRecoveryTokenTask makeRecoveryTokenTask = new MakeRecoveryTokenTask();
            recoveryTask = makeRecoveryTokenTask;
            // The thread pool lets this run without waiting in the serial queue behind a confirm
            // task still finishing its blocking read.
            makeRecoveryTokenTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
        }
    }

    String getMimeType(String url) {
        String mimeType = "";
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) == null) {
            mimeType = "";
        } else {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return mimeType;
    }

    static final String COOKIES_HEADER = "Set-Cookie";
    /**
     * Static, so the cookies are shared by every instance of this activity in the process; they
     * are added with a null URI and all of them are sent on each request.
     */
    static CookieManager msCookieManager = new CookieManager();

    static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };

    /**
     * Blocking GET that must run off the main thread. It returns the body for 200–206, the error
     * body for the listed 4xx/5xx codes, "Timed Out" for 408, and "" for any other code or when
     * cookie parsing fails. For example, 404 returns the server's error text, while 301 returns
     * "".
     */
    public String getrequestWithCookiesNew(String posturl, Context context) throws ClientProtocolException, IOException {
        String result = "";
        // Cleared so the finally block and onDestroy only see the connection for this call.
        connection = null;
        try {
            URL url = new URL(posturl);
            Log.e("RESPONSE needed for >> ", posturl);
            // The cast needs an https URL; an http URL throws ClassCastException, which
            // ConfirmTokenTask turns into "".
            connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent", GlobalApplication.userAgent);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-LogmeOnce", GlobalApplication.getDeviceHeader(context));
            connection.setReadTimeout(60000);
            connection.setConnectTimeout(60000);
            connection.setRequestMethod("GET");

            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            if (GlobalApplication.AUTHTOKEN != null && !GlobalApplication.AUTHTOKEN.equals(""))
                connection.setRequestProperty("Authorization", "Token " + GlobalApplication.AUTHTOKEN);
            connection.setRequestProperty("Content-Language", "en-US");

            connection.setUseCaches(false);
            connection.setDoInput(true);

            //set the cookies
            if (msCookieManager.getCookieStore().getCookies().size() > 0) {
                String cookies = TextUtils.join(";", msCookieManager.getCookieStore().getCookies());
                connection.setRequestProperty("Cookie", cookies);
            }
            connection.connect();
            try {
                // Get the cookies
                Map<String, List<String>> headerFields = connection.getHeaderFields();
                List<String> cookiesHeader = headerFields != null ? headerFields
                        .get(COOKIES_HEADER) : null;

                if (cookiesHeader != null) {
                    for (String cookie : cookiesHeader) {
                        msCookieManager.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return "";
            }
            Log.e("resulttt", "before excuteRequest: ");
            int responseCode = connection.getResponseCode();
            Log.e("resulttt", "excuteRequest: " + responseCode);
            // This sentinel is what ConfirmTokenTask checks for to retry.
            if (responseCode == 408) {
                return "Timed Out";
            }

            InputStream in = null;
            // The listed codes are exactly 200 through 206.
            if (responseCode == 200 || responseCode == 201 || responseCode == 202 || responseCode == 203 || responseCode == 204 || responseCode == 206 || responseCode == 205) {
                try {
                    in = connection.getInputStream();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (responseCode == 500 || responseCode == 400 || responseCode == 502 || responseCode == 405 || responseCode == 408 || responseCode == 409 || responseCode == 413 || responseCode == 403 || responseCode == 504 || responseCode == 410 || responseCode == 411 || responseCode == 406 || responseCode == 404 || responseCode == 501 || responseCode == 402 || responseCode == 412 || responseCode == 407 || responseCode == 414 || responseCode == 401 || responseCode == 503 || responseCode == 415 || responseCode == 505) {
                in = connection.getErrorStream();
            }
            if (in != null) {
                ByteArrayOutputStream byteArrayBuffer = new ByteArrayOutputStream();

                try {
                    byte[] byteBuffer = new byte[1024];


                    // Copies in 1024-byte chunks until read returns -1 at end of stream.
                    for (int n; (n = in.read(byteBuffer)) != -1; ) {
                        byteArrayBuffer.write(byteBuffer, 0, n);
                    }
                } finally {
                    if (null != in) {
                        try {
                            in.close();
                        } catch (IOException ignore) {
                        }
                    }
                }

                byte[] byteResult = byteArrayBuffer.toByteArray();
                // Decoded with the platform default charset.
                result = new String(byteResult);


            }
        } finally {
            try {
                if (connection != null) {
                    connection.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        return result;

    }

    /**
     * Asks the server for a new recovery token for the username and, on success, restarts
     * confirmation with it.
     */
    class MakeRecoveryTokenTask extends AsyncTask<Void, Void, String> {
        ProgressDialog progressDialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ConfirmTokenActivity.this);
            progressDialog.setMessage("Sending...");
            // Non-cancelable, so the user cannot dismiss it; it closes in onPostExecute or in
            // onDestroy.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            String url = GlobalApplication.SERVER_URL + "/rest/recovery";
            String requestType = "POST";
            String contentType = "application/json";
            String result = "";

            String data = "";
            try {
                data = "username=" + URLEncoder.encode(username, "UTF-8");
                result = RequestManager.excuteRequest(url, GlobalApplication.userAgent, data, contentType, requestType, GlobalApplication.getDeviceHeader(ConfirmTokenActivity.this));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Stays "" if encoding throws.
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // When inactive, onDestroy has already dismissed the dialog.
            if (!isActive) {
                return;
            }
            if (progressDialog != null){
                progressDialog.dismiss();
            }
            JSONObject jsonObject = null;
            // An empty result is treated as failure; otherwise the reply must be JSON with a
            // "token" field, and a missing field or bad JSON shows the same error.
            if (s.equals("")) {
                Toast.makeText(ConfirmTokenActivity.this, getResources().getString(R.string.error_ocurred), Toast.LENGTH_LONG).show();
            } else {
                try {
                    jsonObject = new JSONObject(s);
                    // Replacing the field before starting the task is what makes the new request
                    // use the new token.
                    token = jsonObject.getString("token");
                    tokenTask = new ConfirmTokenTask();
                    tokenTask.execute();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(ConfirmTokenActivity.this, getResources().getString(R.string.error_ocurred), Toast.LENGTH_LONG).show();
                }

            }

        }
    }

    /**
     * Confirms the current token and decides, from the reply, whether to retry, close or continue
     * to account recovery.
     */
    class ConfirmTokenTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {

            // The token is read when the task runs, not when it was created.
            String url = GlobalApplication.SERVER_URL + "/rest/recovery/" + token;
            Log.e("confirmTokenTask", "doInBackground");
            String result = null;
            try {
                if (url != null && !url.isEmpty()) {
                    result = getrequestWithCookiesNew(url, ConfirmTokenActivity.this);
                } else {
                    result = "";
                }
            } catch (ClientProtocolException e) {
                result = "";
                e.printStackTrace();
            } catch (Exception e) {
                result = "";
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (!isActive) {
                return;
            }
            // Retries at once with no delay, and keeps doing so for as long as the server answers
            // 408.
            if (s.equalsIgnoreCase("Timed Out")) {
                tokenTask = new ConfirmTokenTask();
                tokenTask.execute();
            } else {
                try {
                    // An empty string fails here with JSONException, so the catch shows "Please
                    // try again" and closes the screen.
                    JSONObject jsonObject = new JSONObject(s);
                    if (jsonObject.has("exception")){
                        String message = jsonObject.getJSONObject("exception").getString("message");
                        // A server-reported "Timed out" retries like a 408; any other exception
                        // message is shown and the activity closes.
                        if (message.equals("Timed out")){
                            tokenTask = new ConfirmTokenTask();
                            tokenTask.execute();
                        }else {
                            Toast.makeText(ConfirmTokenActivity.this, jsonObject.getJSONObject("exception").getString("message"), Toast.LENGTH_LONG).show();
                            finish();
                        }
                    }else if (jsonObject.has("question")){
                        Intent intent = new Intent(ConfirmTokenActivity.this, RecoverAccountActivity.class);
                        intent.putExtra("jsonObject", jsonObject.toString());
                        intent.putExtra("username", username);
                        intent.putExtra("domain", domain);
                        intent.putExtra("fromRegister", false);
                        startActivity(intent);
                        finish();
                    }else {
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
