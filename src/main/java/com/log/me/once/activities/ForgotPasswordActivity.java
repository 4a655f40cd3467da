/*
 * Collects an email address, checks its shape, and asks the server for an account-recovery token
 * in the background. The click handler, which the keyboard's Done action also triggers, validates
 * the input and starts makeRecoveryTokenTask. That task shows a progress dialog the user cannot
 * cancel and POSTs the encoded username to the recovery endpoint. On success it opens
 * ConfirmTokenActivity with the token and username, then finishes whichever activity it was given.
 * The task is static, so its activity and username fields must be set before execute(); a server
 * error arrives as an "exception" object whose message is toasted.
 */
package com.log.me.once.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.log.me.once.R;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.helpers.RequestManager;
import com.log.me.once.utils.FirebaseEvents;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordActivity extends Activity implements View.OnClickListener {

    WebView webView1;
    EditText editEmail;
    String username;
    Button btnRecoverAccount;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        webView1 = (WebView) findViewById(R.id.webView1);
        // The shared user agent is taken from a WebView only when it is still null or empty, so
        // later requests in the process reuse the first value captured.
        if (GlobalApplication.userAgent == null || GlobalApplication.userAgent.equals("")) {
            GlobalApplication.userAgent = webView1.getSettings().getUserAgentString();
        }
        editEmail = (EditText) findViewById(R.id.editEmail);
        // The callback uses btnRecoverAccount, which is assigned below; that works because the
        // editor action can only fire after onCreate has returned. Returning false lets the
        // default IME handling run too.
        editEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // callOnClick needs API 15; on older devices performClick runs the same
                    // listener, though it also plays the click sound and sends an accessibility
                    // event.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        btnRecoverAccount.callOnClick();
                    } else {
                        btnRecoverAccount.performClick();
                    }
                }
                return false;
            }
        });
        btnRecoverAccount = (Button) findViewById(R.id.btnRecoverAccount);
        btnRecoverAccount.setOnClickListener(this);

        // An "email" extra from the caller prefills the field, so the user only has to confirm it.
        if (getIntent() != null && getIntent().hasExtra("email")) {
            editEmail.setText(getIntent().getStringExtra("email"));
        }
        if (username != null) {
            makeRecoveryTokenTask recoveryTokenTask = new makeRecoveryTokenTask();
            recoveryTokenTask.username = username;
            recoveryTokenTask.activity = ForgotPasswordActivity.this;
            recoveryTokenTask.execute();
        }

    }

    @Override
    public void onClick(View v) {
        if (v == btnRecoverAccount) {
            username = editEmail.getText().toString().toLowerCase().trim();

            Pattern p = Pattern.compile("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
            Matcher m = p.matcher(username);
            boolean email = m.matches();

            // Emptiness is checked first, so a blank field gets the "please enter" message rather
            // than the format error.
            if (username.equals("")) {
                Toast.makeText(this, getResources().getString(R.string.plz_enter_email), Toast.LENGTH_LONG).show();
            } else if (!email) {
                Toast.makeText(this, getResources().getString(R.string.your_email_not_correct), Toast.LENGTH_LONG).show();
            } else {
                makeRecoveryTokenTask recoveryTokenTask = new makeRecoveryTokenTask();
                recoveryTokenTask.username = username;
                recoveryTokenTask.activity = ForgotPasswordActivity.this;
                recoveryTokenTask.execute();
            }
        }
    }

    /**
     * Being static, the task keeps no hidden link to an outer activity; it reaches its activity
     * only through the field the caller sets. AsyncTask allows each instance to execute once, so
     * every request builds a new task.
     */
    public static class makeRecoveryTokenTask extends AsyncTask<Void, Void, String> {
        ProgressDialog progressDialog;
        Activity activity;
        String username;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A new task always has a null dialog, so this builds one each time. It stays up until
            // onPostExecute dismisses it.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage("Sending...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            String Url = GlobalApplication.SERVER_URL + "/rest/recovery";
            // r starts empty, so an encoding failure returns "" and onPostExecute shows the
            // generic error.
            String r = "";
            try {
                String urlParameters = "username=" + URLEncoder.encode(username, "UTF-8");
                r = RequestManager.excuteRequest(Url, GlobalApplication.userAgent, urlParameters, "application/json", "POST", GlobalApplication.getDeviceHeader(activity));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return r;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // An empty reply is treated as a failed request, with nothing to parse.
            if (s.equals("")) {
                Toast.makeText(activity, activity.getResources().getString(R.string.error_ocurred), Toast.LENGTH_LONG).show();
            } else {
                try {
                    JSONObject RespJsonObj = new JSONObject(s);
                    // A reply of the form {"exception":{"message":...}} shows the server's own
                    // message, and the user stays on this screen.
                    if (RespJsonObj.has("exception")) {
                        Toast.makeText(activity, RespJsonObj.getJSONObject("exception").getString("message"), Toast.LENGTH_LONG).show();
                    } else {
                        // When the task was started from NewDeviceSetupScreen, an extra toast
                        // tells the user that their account was found.
                        if (activity instanceof NewDeviceSetupScreen) {
                            Toast.makeText(activity, R.string.detect_your_account, Toast.LENGTH_LONG).show();
                        }
                        //firebase event
                        FirebaseEvents.addFirebaseEvent(GlobalApplication.applicationContext, "ACCOUNT_RECOVERY", new Bundle());
                        // getString throws JSONException if "token" is absent; the catch below
                        // turns that into the generic error toast.
                        String token = RespJsonObj.getString("token");
                        Intent i = new Intent(activity, ConfirmTokenActivity.class);
                        i.putExtra("token", token);
                        i.putExtra("username", username);
                        activity.startActivity(i);
                        // Finishing the caller means Back from the confirmation screen does not
                        // come back here.
                        activity.finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(activity, activity.getResources().getString(R.string.error_ocurred), Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
