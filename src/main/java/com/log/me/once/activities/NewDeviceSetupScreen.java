/*
 * Runs the sign-in screen for a device that is not yet set up. The user enters an email, plus a
 * domain when the domain row is visible. A background lookup posts the email to the initial
 * server, and the static statusCode together with the reply's "domains" list picks the next step:
 * an action sheet of business accounts, sign-up, an error, or camera permission and the QR
 * scanner. Choosing a domain either reopens a stored user with the same domain and username, or
 * asks that domain's server for a recovery token. Preferences go through the context wrapper set
 * in attachBaseContext, so they are usable only after that runs.
 */
package com.log.me.once.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.log.me.once.R;
import com.log.me.once.content.ContextWrapper;
import com.log.me.once.customview.ActionSheet;
import com.log.me.once.extension.User;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.helpers.RequestManager;
import com.log.me.once.models.Branding;
import com.log.me.once.utils.FirebaseEvents;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewDeviceSetupScreen extends FragmentActivity implements View.OnClickListener, ContextWrapper.SecureContext {
    EditText editEmail, editDomain;
    TextView sign_up;
    Button btnAlreadyHaveAcct, btnScanQRcode;
    TextInputLayout inputLayoutEmail, inputLayoutDomain;
    ProgressDialog progressDialog;
    private ImageView imgBack;
    String username;
    ContextWrapper secureContext;
    /**
     * Request code used for both camera permission requests in this screen;
     * onRequestPermissionsResult handles only this code.
     */
    private int CAMERA_REQUEST = 100;
    /**
     * Set only by isSelfieImageExist, and only when the file is found; otherwise it stays empty.
     */
    private String selfieImgPath = "";

    @Override
    protected void attachBaseContext(Context base) {
        // The wrapper is kept while being attached so the three preference getters below can
        // delegate to it; they would fail with a null field if called before this runs.
        super.attachBaseContext(secureContext = ContextWrapper.wrap(base));
    }

    @Override
    public SharedPreferences getUserPreferences(User user) {
        return secureContext.getUserPreferences(user);
    }

    @Override
    public SharedPreferences getUserPreferences(int userId) {
        return secureContext.getUserPreferences(userId);
    }

    @Override
    public SharedPreferences getGlobalPreferences() {
        return secureContext.getGlobalPreferences();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        // Portrait is locked on every API level except 26.
        if(Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Caches the device header globally before any request from this screen.
        GlobalApplication.deviceHeader = GlobalApplication.getDeviceHeader(this);
        SharedPreferences preferences = getGlobalPreferences();
        setContentView(R.layout.new_device_setup_screen);
        inputLayoutEmail = (TextInputLayout) findViewById(R.id.inputLayoutEmail);
        inputLayoutDomain = (TextInputLayout) findViewById(R.id.inputLayoutDomain);
        editEmail = (EditText) findViewById(R.id.editEmail);
        editDomain = (EditText) findViewById(R.id.editDomain);
        llLoginDomain = (LinearLayout) findViewById(R.id.llLoginDomain);
        sign_up = findViewById(R.id.sign_up);
        sign_up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (GlobalApplication.checkNetworkConnection(NewDeviceSetupScreen.this)) {
                    Intent intent = new Intent(NewDeviceSetupScreen.this, SignUp.class);
                    startActivity(intent);
                }
            }
        });
        btnAlreadyHaveAcct = (Button) findViewById(R.id.btnAlreadyHaveAcct);
        btnAlreadyHaveAcct.setOnClickListener(this);
        btnScanQRcode = (Button) findViewById(R.id.btnScanQRcode);
        btnScanQRcode.setOnClickListener(this);

        progressDialog = new ProgressDialog(NewDeviceSetupScreen.this);
        progressDialog.setMessage(getResources().getString(R.string.plz_wait));
        progressDialog.setCancelable(true);
        imgBack = findViewById(R.id.img_back);
        imgBack.setOnClickListener(this);
        // The back arrow is shown only when a previous user id is stored, which is the same key
        // onBackAction uses to choose between returning and closing.
        imgBack.setVisibility(preferences.contains("lastUserId") ? View.VISIBLE : View.GONE);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Prefills the email from the launching intent; a missing extra leaves the field
            // empty.
            editEmail.setText(extras.getString("username", ""));
        }
        isSelfieImageExist();
        // From API 33 the back gesture also goes through this callback, so both back paths end in
        // onBackAction.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, new OnBackInvokedCallback() {
                @Override
                public void onBackInvoked() {
                    onBackAction();
                }
            });
        }
    }

    LinearLayout llLoginDomain;

    @Override
    public void onClick(View v) {
        if (v == btnAlreadyHaveAcct) {
            // The lowercased, trimmed email is kept in a field because lookUpUserTask and its
            // result handling read it later.
            username = editEmail.getText().toString().toLowerCase().trim();
            String domain = editDomain.getText().toString();
            if (username.equals("")) {
                inputLayoutEmail.setError(getResources().getString(R.string.plz_enter_email));
            } else if (llLoginDomain.getVisibility() == View.VISIBLE && domain.equals("")) {
                inputLayoutDomain.setError(getResources().getString(R.string.plz_enter_domain));
            } else {
                // A new task instance is needed for each lookup, because an AsyncTask can execute
                // only once.
                new lookUpUserTask().execute();
            }
        } else if (v == imgBack) {
            onBackAction();
        }else if (btnScanQRcode == v){
            checkForCameraPermissions();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == CAMERA_REQUEST){
            // Only the first permission is checked; an empty result, as when the request is
            // interrupted, also falls through to the retry dialog.
            if (permissions.length > 0 && permissions[0].equals(Manifest.permission.CAMERA) && grantResults[0] == getPackageManager().PERMISSION_GRANTED) {
                startActivity(new Intent(this, QRScannerActivity.class));
            }else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.camera_permission));
                builder.setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry requests the permission again, so denying it repeatedly returns
                        // here each time.
                        checkForCameraPermissions();
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }

        }
    }

    /**
     * If the camera is already granted, the scanner opens at once and SINGLE_TOP reuses a scanner
     * already on top; otherwise the answer arrives in onRequestPermissionsResult.
     */
    private void checkForCameraPermissions() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST);
        } else {
            Intent qrActivity = new Intent(this, QRScannerActivity.class);
            qrActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(qrActivity);
        }
    }

    /**
     * Checks for <filesDir>/LMO/SELFIE_IMAGE.jpeg and returns true, recording the absolute path,
     * only when both the folder and the file exist.
     */
    private boolean isSelfieImageExist() {
        File folder = new File(this.getFilesDir(), "LMO");
        if (!folder.exists()) {
            return false;
        } else {
            File image = new File(folder.getPath() + File.separator + "SELFIE_IMAGE.jpeg");
            if (!image.exists()) {
                return false;
            } else {
                selfieImgPath = image.getAbsolutePath();
                return true;
            }
        }
    }

    /**
     * Shared static status: lookUpUserTask branches on it, and dialogForDomain uses it to choose
     * between the sign-up rows and the personal-account row.
     */
    public static int statusCode = 0;

    // LookUp user Task
    private class lookUpUserTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // The dialog is shown only if it is not already up, because the recovery task
                // shares the same dialog and checks it the same way.
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            String string_response = null;
            try {
                String strUrl = GlobalApplication.SERVER_URL_INIT + "/rest/pair/lookup";
                JsonObject jsonObj = new JsonObject();
                jsonObj.addProperty("username", username);
                String postData = "username=" + username;
                // Posts the username to the initial server's lookup endpoint, with a device header
                // built from the application context.
                string_response = RequestManager.excuteRequest(strUrl, GlobalApplication.userAgent, postData, "application/json", "POST", GlobalApplication.getDeviceHeader(getApplicationContext()));
            } catch (Exception e) {
                e.printStackTrace();
                // On failure the toast and finish must run on the UI thread; the method then
                // returns null, so onPostExecute does nothing.
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast toast = Toast.makeText(getApplicationContext(), "Unexpected error.", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        finish();
                    }
                });
            }
            return string_response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null) {
                // On 200, dialogForDomain dismisses the progress dialog itself when there are
                // domains; if there are none, the dialog stays up while the recovery task runs and
                // is dismissed when it finishes.
                if (statusCode == 200) {
                    dialogForDomain(result);
                } else if (statusCode == 404) {
                    progressDialog.dismiss();
                    // The empty default means a missing or unparsable "domains" field takes the
                    // no-domain branch.
                    JSONArray jsonArray = new JSONArray();
                    try {
                        JSONObject jobj = new JSONObject(result);
                        jsonArray = jobj.getJSONArray("domains");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (jsonArray.length() > 0) {
                        dialogForDomain(result);
                    } else {
                        if (!android.util.Patterns.EMAIL_ADDRESS.matcher(username).matches()) {
                            inputLayoutEmail.setError(getResources().getString(R.string.your_email_not_correct));
                        } else {
                            Intent intent = new Intent(NewDeviceSetupScreen.this, SignUp.class);
                            intent.putExtra("openLoginPage", true);
                            intent.putExtra("email", username);
                            startActivity(intent);
                        }
                    }
                } else if (statusCode == 403) {
                    progressDialog.dismiss();
                    inputLayoutEmail.setError("Not a valid email please try with other email");
                } else if (statusCode == 202) {
                    progressDialog.dismiss();
                    // Same permission check as checkForCameraPermissions, but this path opens the
                    // scanner without SINGLE_TOP.
                    if (ActivityCompat.checkSelfPermission(NewDeviceSetupScreen.this, Manifest.permission.CAMERA) !=
                            PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(NewDeviceSetupScreen.this, new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST);
                    } else {
                        Intent intent = new Intent(NewDeviceSetupScreen.this, QRScannerActivity.class);
                        startActivity(intent);
                    }
                } else {
                    // Any other status shows a generic error.
                    progressDialog.dismiss();
                    Toast.makeText(NewDeviceSetupScreen.this, getResources().getString(R.string.error_ocurred), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Builds the action sheet rows as one comma-joined string and splits it again. Example: status
     * 200 with domains ["a.com","b.com"] gives rows [header, "a.com", "b.com", " ", "Personal
     * account", " "], six in all. Matching is by row text, so a domain spelled like one of the
     * labels acts as that label.
     */
    public void dialogForDomain(String result) {
        JSONArray jsonArray = new JSONArray();
        try {
            JSONObject jobj = new JSONObject(result);
            jsonArray = jobj.getJSONArray("domains");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (jsonArray.length() > 0) {
            this.setTheme(R.style.ActionSheetStyleiOS7);
            // The header text is itself the first row; tapping it does nothing.
            String strDomain = "Please select business account";
            // Rows are recovered by splitting on commas, so a domain name must contain no comma to
            // stay a single row.
            for (int j = 0; j < jsonArray.length(); j++) {
                try {
                    if (strDomain.equalsIgnoreCase("")) {
                        strDomain = jsonArray.getString(j);
                    } else {
                        strDomain = strDomain + "," + jsonArray.getString(j);
                    }
                } catch (Exception e) {
                    // An entry that cannot be read as a string is skipped.
                    e.printStackTrace();
                }
            }


            String strFinalDomain = "";
            // For a 404 the sheet offers a sign-up prompt instead of the personal-account row; the
            // single spaces become blank spacer rows.
            if (statusCode == 404) {
                strDomain += ", ";
                strDomain += ",Do you wish to create a personal account too?";
                strDomain += ",Click here";
                strDomain += ", ";
                strFinalDomain = strDomain;
            } else {
                strDomain += ", ";
                strDomain += ",Personal account";
                strDomain += ", ";
                strFinalDomain = strDomain;
            }
            // The same split is passed as the button titles, so the click index maps directly into
            // this array.
            final String[] str = strFinalDomain.split(",");

            progressDialog.dismiss();


            ActionSheet.createBuilder(this, getSupportFragmentManager())
            .setCancelButtonTitle("Cancel")
                    .setOtherButtonTitles(strFinalDomain.split(","))
                    .setCancelableOnTouchOutside(false)
                    .setListener(new ActionSheet.ActionSheetListener() {

                        @Override
                        public void onDismiss(ActionSheet actionSheet, boolean isCancle) {
                        }

                        @Override
                        public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                            if (str[index].equalsIgnoreCase("Please select business account")) {
                            } else if (str[index].equalsIgnoreCase("Personal account")) {
                                // A null domain means the personal account on the initial server.
                                OnDomainSelected(null);
                            } else if (str[index].equalsIgnoreCase(" ")) {
                            } else if (str[index].equalsIgnoreCase("Click here")) {
                                // "Click here" fills the domain field with the initial server URL
                                // and opens sign-up on its login page with the email.
                                editDomain.setText(GlobalApplication.SERVER_URL_INIT);
                                Intent intent = new Intent(NewDeviceSetupScreen.this, SignUp.class);
                                intent.putExtra("openLoginPage", true);
                                intent.putExtra("email", username);
                                startActivity(intent);
                            } else if (str[index].equalsIgnoreCase("Do you wish to create a personal account too?")) {
                            } else {
                                // Any row that is not a label or spacer is treated as a domain
                                // name.
                                OnDomainSelected(str[index]);
                            }
                        }
                    })
                    .show();
        } else {
            // With no domains, the flow continues as a personal account.
            OnDomainSelected(null);
        }
    }

    @Override
    public void onBackPressed() {
        // super is never called, so back never simply finishes this screen.
        // The manifest cannot opt in to Android 13's back callbacks (aapt 1 builds against API 29),
        // so the system calls this on every version.
        onBackAction();
    }

    /**
     * With a stored last user, the main activity is reopened with CLEAR_TOP above it; otherwise
     * every activity in this task affinity is closed.
     */
    protected void onBackAction() {
        SharedPreferences preferences = getGlobalPreferences();
        if (preferences.contains("lastUserId")) {
            Intent intent = new Intent(NewDeviceSetupScreen.this, LogMeOnceActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            finishAffinity();
        }
    }

    /**
     * Decodes URL-safe Base64 and builds the string with the platform default charset.
     */
    public static String decode(String encodedValue) {
        byte[] data = Base64.decode(encodedValue.getBytes(), Base64.URL_SAFE);
        String out = new String(data);
        return out;
    }

    protected void OnDomainSelected(String domain) {
        // Branding is loaded for the chosen domain before the stored user search and before the
        // request.
        Branding.loadDomain(domain, this);

        editDomain.setText(domain != null ? domain : "");

        // This local re-reads the field trimmed but not lowercased, so it can differ in case from
        // the username the lookup used.
        String username = editEmail.getText().toString().trim();
        SharedPreferences preferences = getGlobalPreferences();
        // With no "users" key the set is empty, the loop is skipped, and recovery starts.
        Set<String> userIds = preferences.getStringSet("users", new HashSet<String>() {
        });
        for (String strUserId : userIds) {
            // Each stored id must parse as an int, or a NumberFormatException is thrown.
            int userId = Integer.parseInt(strUserId);
            SharedPreferences userPreferences = getUserPreferences(userId);
            String userDomain = userPreferences.getString("domain", null);
            String userName = userPreferences.getString("username", null);
            // Null-safe comparison: a null domain matches only a user stored with no domain.
            boolean isUserDomainEqual = domain == null ? userDomain == null : domain.equals(userDomain);
            boolean isUserNameEqual = username == null ? userName == null : username.equals(userName);
            if (isUserDomainEqual && isUserNameEqual) {
                // commit writes synchronously, so the main activity reads the new last user id
                // when it starts.
                preferences.edit().putInt("lastUserId", Integer.parseInt(strUserId)).commit();
                Intent intent = new Intent(NewDeviceSetupScreen.this, LogMeOnceActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return;
            }
        }

        GlobalApplication.SERVER_URL = domain != null ? "https://" + domain : GlobalApplication.SERVER_URL_INIT;
        GlobalApplication.isFirstTime = true;
        GlobalApplication.isFirstTimeHeader = true;
        // The fields are set before execute because doInBackground and onPostExecute read them.
        makeRecoveryTokenTask makeRecoveryTokenTask = new makeRecoveryTokenTask();
        makeRecoveryTokenTask.username = username;
        makeRecoveryTokenTask.domain = domain;
        makeRecoveryTokenTask.activity = this;
        makeRecoveryTokenTask.execute();
    }

    /**
     * Requests a recovery token for one username from GlobalApplication.SERVER_URL, then routes to
     * token confirmation, account recovery, or an error toast.
     */
    public class makeRecoveryTokenTask extends AsyncTask<Void, Void, String> {

        String username, domain;
        Activity activity;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The auth token is cleared before the recovery request starts.
            GlobalApplication.AUTHTOKEN = "";
            try {
                if (!progressDialog.isShowing()) {
                    try {
                        progressDialog.show();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        protected String doInBackground(Void... p1) {
            String string_response = null;
            try {
                String strUrl = GlobalApplication.SERVER_URL + "/rest/recovery";
                JSONObject jsonObj = new JSONObject();

                try {
                    jsonObj.put("username", username);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Sends {"username": ...} as JSON to the recovery endpoint of the selected server.
                string_response = RequestManager.excuteRequestJson(strUrl, GlobalApplication.userAgent, jsonObj.toString(), "application/json", "POST", GlobalApplication.getDeviceHeader(activity));
            } catch (Exception e) {
                e.printStackTrace();
                // An empty string marks failure for onPostExecute.
                string_response = "";
            }
            return string_response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Nothing is shown or started once the activity is finishing.
            if (!isFinishing()) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                if (result.equals("")) {
                    Toast.makeText(activity, activity.getResources().getString(R.string.error_ocurred), Toast.LENGTH_LONG).show();
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // An "exception" object shows its message. Only a reply with both "token"
                        // and "expires" goes to token confirmation, and "expires" itself is not
                        // passed on.
                        if (jsonObject.has("exception")) {
                            Toast.makeText(activity, jsonObject.getJSONObject("exception").getString("message"), Toast.LENGTH_LONG).show();
                        } else if (jsonObject.has("token") && jsonObject.has("expires")) {
                            FirebaseEvents.addFirebaseEvent(GlobalApplication.applicationContext, "ACCOUNT_RECOVERY", new Bundle());
                            String token = jsonObject.getString("token");
                            Intent intent = new Intent(activity, ConfirmTokenActivity.class);
                            intent.putExtra("token", token);
                            intent.putExtra("username", username);
                            intent.putExtra("domain", domain);
                            startActivity(intent);
                        } else {
                            // Any other object is passed whole to RecoverAccountActivity as a
                            // string.
                            Intent intent = new Intent(NewDeviceSetupScreen.this, RecoverAccountActivity.class);
                            intent.putExtra("jsonObject", jsonObject.toString());
                            intent.putExtra("username", username);
                            intent.putExtra("domain", domain);
                            intent.putExtra("fromRegister", true);
                            startActivity(intent);
                        }
                    } catch (Exception e) {
                        // Malformed JSON or a missing field falls back to the generic error toast.
                        e.printStackTrace();
                        Toast.makeText(activity, activity.getResources().getString(R.string.error_ocurred), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

}
