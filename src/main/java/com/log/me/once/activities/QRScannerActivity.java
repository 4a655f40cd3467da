/*
 * Runs the camera barcode scanner and acts only on QR codes with one of two URI schemes. For
 * lmo-pair, the host is a token and the first path segment is a key. PairingTask fetches pairing
 * data for the token, decrypts the user's secret with that key, points the app at the returned
 * domain, and opens the passcode screen to set a login PIN. For lmo-login, it opens the login
 * request screen with the challenge, secret, and user and device ids, then finishes.
 * taskInProgress blocks further pairing while a request is in flight, and onPostExecute clears it
 * on every path.
 */
package com.log.me.once.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.log.me.once.R;
import com.log.me.once.extension.Config;
import com.log.me.once.extension.Tools;
import com.log.me.once.fcm.GCMIntentService;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.helpers.RequestManager;
import com.log.me.once.models.Branding;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

import org.json.JSONObject;

public class QRScannerActivity extends BaseActivity
        implements ZBarScannerView.ResultHandler {
    private static final String TAG = "QRScannerActivity";

    ZBarScannerView mScannerView;
    ProgressDialog progressDialog;
    /**
     * Non-null from the moment a pairing task starts until its onPostExecute finishes.
     */
    AsyncTask taskInProgress = null;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        mScannerView = new ZBarScannerView(this);
        setContentView(mScannerView);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.plz_wait));
        // Cancelling dismisses only the dialog; nothing here cancels the running task.
        progressDialog.setCancelable(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is attached and the camera started on each resume, because onPause stops the
        // camera.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
        mScannerView.setAutoFocus(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
        // A non-QR format, or a scan while pairing is running, skips both branches and just
        // resumes the preview.
        if (rawResult.getBarcodeFormat() == BarcodeFormat.QRCODE && taskInProgress == null) {
            Uri uri = Uri.parse(rawResult.getContents());
            String scheme = uri.getScheme(), domain = uri.getHost(), path = uri.getPath();
            String[] paths = (path != null && path.length() > 1) ?
                    path.substring(1).split("/") : new String[]{};
            if (scheme != null && scheme.equals("lmo-pair")) {
                PairingTask task = new PairingTask();
                task.token = domain;
                // With no path segment the key is null, which PairingTask later decodes.
                task.secret = (paths.length > 0) ? paths[0] : null;
                task.execute();
                // This branch does not return, so the preview resumes below; later scans are
                // ignored until taskInProgress is cleared.
                taskInProgress = task;
            } else if (scheme != null && scheme.equals("lmo-login")) {
                String secret = (paths.length > 0) ? paths[0] : null;
                Intent intent = new Intent(this, LoginRequestPushNotification.class);
                // With a logged-in user, that user's id is used; otherwise it falls back to
                // lastUserId from the global preferences. Missing ids default to 0.
                if (Config.user != null) {
                    SharedPreferences devicePreferences = getUserPreferences(Config.user);
                    intent.putExtra("user", Config.user.getId());
                    intent.putExtra("device", devicePreferences.getInt("deviceId", 0));
                } else {
                    int lastUser = getGlobalPreferences().getInt("lastUserId", 0);
                    SharedPreferences devicePreferences = getUserPreferences(lastUser);
                    intent.putExtra("user", lastUser);
                    intent.putExtra("device", devicePreferences.getInt("deviceId", 0));
                }
                // The static notification type and the qr extra are set before the activity
                // starts; the host becomes the challenge.
                GCMIntentService.notification_type = "pin-request";
                intent.putExtra("qr", true);
                intent.putExtra("challenge", domain);
                intent.putExtra("secret", secret);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                // Returning skips the preview resume, since this screen is finishing.
                return;
            }
        }

        // Reached for unknown schemes, non-QR codes, ignored scans, and after starting a pairing
        // task.
        mScannerView.resumeCameraPreview(this);
    }


    private class PairingTask extends AsyncTask<Void, Void, String> {
        String token;
        String secret;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            try {
                // Showing is guarded against a second show, and any exception is only printed.
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                String url = GlobalApplication.SERVER_URL_INIT + "/rest/pair/" + token;
                // A GET to the pair endpoint on the initial server URL, with the scanned token in
                // the path and an empty body.
                return RequestManager.excuteRequest(url, GlobalApplication.userAgent, "", "application/json", "GET", GlobalApplication.getDeviceHeader(getApplicationContext()));
            } catch (Exception e) {
                e.printStackTrace();
                // The toast is posted to the UI thread because doInBackground runs on a worker
                // thread. Returning null sends onPostExecute straight to cleanup.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast ln_toast = Toast.makeText(getApplicationContext(), "Unexpected error.", Toast.LENGTH_LONG);
                        ln_toast.setGravity(Gravity.CENTER, 0, 0);
                        ln_toast.show();
                    }
                });
                return null;
            }
        }

        @Override
        protected void onPostExecute(String results) {
            super.onPostExecute(results);

            if (results != null) {
                JSONObject jsonObject = null;
                try {
                    // Invalid JSON leaves jsonObject null.
                    jsonObject = new JSONObject(results);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // Logging a null object throws here; the exception is caught, so flow still
                    // reaches the null check below.
                    Log.d(TAG, jsonObject.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (jsonObject == null) {
                    progressDialog.dismiss();
                    taskInProgress = null;
                    return;
                }

                // A server error shows its message and then falls through to the shared cleanup at
                // the end.
                if (jsonObject.has("exception")) {
                    progressDialog.dismiss();

                    try {
                        Toast.makeText(QRScannerActivity.this, jsonObject.getJSONObject("exception").getString("message"), Toast.LENGTH_LONG).show();

                    } catch (Exception c) {

                        c.printStackTrace();
                    }
                } else if (jsonObject.has("secret")) {
                    try {
                        int userid = jsonObject.getInt("id");
                        String username = jsonObject.getString("userName");
                        String domain = jsonObject.optString("domain", null);

                        // the key from the QR code decrypts the user secret sent by the server
                        byte[] secretKey = Base64.decode(secret, Base64.URL_SAFE);
                        String guestKey = jsonObject.getString("secret");
                        byte[] userSecretKey = Tools.decryptBytes(guestKey, secretKey);

                        // The key is re-encoded with DEFAULT flags (standard alphabet with line
                        // breaks), unlike the URL-safe form it was decoded from.
                        String convertedKey = Base64.encodeToString(userSecretKey, Base64.DEFAULT);

                        // Branding is loaded for the returned domain, possibly null, before the
                        // server URL changes.
                        Branding.loadDomain(domain, getApplicationContext());

                        GlobalApplication.SERVER_URL = (domain != null) ? "https://" + domain
                                : GlobalApplication.SERVER_URL_INIT;
                        GlobalApplication.isFirstTime = true;
                        GlobalApplication.isFirstTimeHeader = true;
                        // The static MODE is set before Change_Passcode starts; the extras carry
                        // the user id, name, domain and re-encoded key.
                        Change_Passcode.MODE = "set";

                        Intent forwardIntent = new Intent(QRScannerActivity.this, Change_Passcode.class);
                        forwardIntent.putExtra("setLoginPin", true);
                        forwardIntent.putExtra("user", userid);
                        forwardIntent.putExtra("username", username);
                        forwardIntent.putExtra("domain", domain);
                        forwardIntent.putExtra("key", convertedKey);
                        forwardIntent.putExtra("account_recovery", true);
                        forwardIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(forwardIntent);
                        progressDialog.dismiss();
                        finish();
                    } catch (Exception e) {
                        // A missing JSON key or a decode or decrypt failure lands here; the
                        // scanner stays open and the cleanup below allows another scan.
                        e.printStackTrace();
                        progressDialog.dismiss();
                    }
                }
            }

            // Runs after every branch that does not return early, including the one that finished
            // the activity. Clearing taskInProgress lets the next lmo-pair scan start a new task.
            progressDialog.dismiss();
            taskInProgress = null;
        }
    }
}
