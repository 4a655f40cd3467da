package com.log.me.once.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.log.me.once.R;
import com.log.me.once.biometric.BiometricPrompt;
import com.log.me.once.content.SecurePreferences;
import com.log.me.once.extension.Config;
import com.log.me.once.extension.Site;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.helpers.LockoutHandler;
import com.log.me.once.http.HttpException;
import com.log.me.once.http.HttpGet;
import com.log.me.once.http.HttpPost;
import com.log.me.once.http.RestResponse;
import com.log.me.once.http.tasks.ExtensionLoad;
import com.log.me.once.utils.PBKDF2Key;
import com.log.me.once.utils.Storage;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * The login screen. An account that was signed up, recovered or paired on this device logs in with
 * its e-mail and 6-digit PIN, or with biometrics once they are paired. The PIN is checked against
 * the user's stored "pin"; then the stored master key ("key") proves the account to the server:
 * GET /rest/authenticate/salts, keyHash = PBKDF2Key(keySalt, e-mail, keyIterations) of the key,
 * POST /rest/authenticate/{pin|fingerprint}. The session is stored, the device registered on its
 * first login, the vault loaded (ExtensionLoad) and the tab host opened. In offline mode the vault
 * stored on the device is opened after the PIN check alone.
 */
public class LogMeOnceActivity extends FanBaseActivityForLogin {
    private static final String TAG = "LogMeOnceActivity";

    /** Keys of the last personal and business e-mail in the older screens' preference file. */
    public static final String PREF_USERNAME = "username";
    public static final String PREF_BUSINESS_USERNAME = "businessUsername";

    /** The e-mail field and the business-domain row, which other screens fill or hide. */
    public static EditText loginName;
    public static LinearLayout llLoginDomain;

    private EditText editPin;
    private TextView txtDomain;
    private Button btnLogin, btnBiometric, btnMenu;
    private TextView txtOtherAccount;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initBasecontrols(R.layout.activity_login, 0);

        loginName = (EditText) findViewById(R.id.login_screen_email);
        llLoginDomain = (LinearLayout) findViewById(R.id.login_screen_domain_row);
        txtDomain = (TextView) findViewById(R.id.login_screen_domain);
        editPin = (EditText) findViewById(R.id.login_screen_pin);
        btnLogin = (Button) findViewById(R.id.login_screen_login);
        btnBiometric = (Button) findViewById(R.id.login_screen_biometric);
        btnMenu = (Button) findViewById(R.id.login_screen_menu);
        txtOtherAccount = (TextView) findViewById(R.id.login_screen_other_account);
        btnLogin.setOnClickListener(this);
        btnBiometric.setOnClickListener(this);
        btnMenu.setOnClickListener(this);
        txtOtherAccount.setOnClickListener(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.login_screen_wait));
        progressDialog.setCancelable(false);

        // The last user's e-mail is filled in.
        SharedPreferences global = getGlobalPreferences();
        if (global.contains("lastUserId"))
            loginName.setText(getUserPreferences(global.getInt("lastUserId", 0)).getString("username", ""));
        loginName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                showAccount();
            }
        });
        showAccount();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loginName = (EditText) findViewById(R.id.login_screen_email);
        llLoginDomain = (LinearLayout) findViewById(R.id.login_screen_domain_row);
        showAccount();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loginName != null && loginName.getContext() == this) {
            loginName = null;
            llLoginDomain = null;
        }
    }

    /**
     * Shows the business domain and the biometric button of the account the e-mail belongs to.
     */
    private void showAccount() {
        int userId = findLocalUser(loginName.getText().toString());
        SharedPreferences prefs = userId != 0 ? getUserPreferences(userId) : null;
        String domain = prefs != null ? prefs.getString("domain", null) : null;
        llLoginDomain.setVisibility(domain != null && !domain.isEmpty() ? View.VISIBLE : View.GONE);
        txtDomain.setText(getString(R.string.login_screen_domain, domain));
        btnBiometric.setVisibility(prefs != null && (prefs.contains("biometrics") || prefs.getBoolean("fingerprint", false))
                ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (v == btnLogin) {
            loginWithPin();
        } else if (v == btnBiometric) {
            loginWithBiometrics();
        } else if (v == btnMenu) {
            drawerLayout.openDrawer(drawerView);
        } else if (v == txtOtherAccount) {
            Intent intent = new Intent(this, NewDeviceSetupScreen.class);
            intent.putExtra("username", loginName.getText().toString().trim());
            startActivity(intent);
        } else {
            super.onClick(v);
        }
    }

    /**
     * The id of the account on this device with this e-mail (the last user first); 0 if none.
     */
    private int findLocalUser(String email) {
        email = email.toLowerCase().trim();
        if (email.isEmpty())
            return 0;
        SharedPreferences global = getGlobalPreferences();
        Set<String> ids = new HashSet<>(global.getStringSet("users", new HashSet<String>()));
        if (global.contains("lastUserId")) {
            int lastUserId = global.getInt("lastUserId", 0);
            if (email.equalsIgnoreCase(getUserPreferences(lastUserId).getString("username", "")))
                return lastUserId;
        }
        for (String id : ids) {
            int userId = Integer.parseInt(id);
            if (email.equalsIgnoreCase(getUserPreferences(userId).getString("username", "")))
                return userId;
        }
        return 0;
    }

    /**
     * The local checks: an e-mail of an account on this device and its PIN. Nothing is sent
     * before they pass.
     */
    private void loginWithPin() {
        String email = loginName.getText().toString().trim();
        String pin = editPin.getText().toString();
        if (email.isEmpty()) {
            loginName.setError(getString(R.string.login_screen_email_empty));
            return;
        }
        int userId = findLocalUser(email);
        if (userId == 0) {
            Toast.makeText(this, R.string.login_screen_unknown_account, Toast.LENGTH_LONG).show();
            return;
        }
        if (!pin.matches("\\d{6}")) {
            editPin.setError(getString(R.string.login_screen_pin_invalid));
            return;
        }
        SharedPreferences prefs = getUserPreferences(userId);
        String userPin = prefs.getString("pin", "");
        if (userPin.isEmpty()) {
            Toast.makeText(this, R.string.login_screen_pin_missing, Toast.LENGTH_LONG).show();
            return;
        }
        if (!userPin.equals(pin)) {
            editPin.setText("");
            editPin.setError(getString(R.string.login_screen_pin_wrong));
            return;
        }
        login(userId, Base64.decode(prefs.getString("key", ""), Base64.DEFAULT), "pin");
    }

    /**
     * Biometrics unlock the master key kept for them (the "biometrics" Keystore-protected key, or
     * the plain key of an older "fingerprint" pairing).
     */
    private void loginWithBiometrics() {
        final int userId = findLocalUser(loginName.getText().toString());
        if (userId == 0) {
            Toast.makeText(this, R.string.login_screen_unknown_account, Toast.LENGTH_LONG).show();
            return;
        }
        SharedPreferences prefs = getUserPreferences(userId);
        BiometricPrompt prompt = new BiometricPrompt(this, ContextCompat.getMainExecutor(this),
                new BiometricPrompt.KeyAuthenticationCallback() {
                    @Override
                    public void onKeySucceeded(byte[] key) {
                        login(userId, key, "fingerprint");
                    }
                });
        if (prefs.contains("biometrics"))
            prompt.setProtectedKey(prefs.getString("biometrics", ""));
        else
            prompt.setUnprotectedKey(prefs.getString("key", ""));
        prompt.authenticate(new androidx.biometric.BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.login_screen_biometric_title))
                .setDescription(getString(R.string.login_screen_biometric_description))
                .setNegativeButtonText(getString(R.string.login_screen_biometric_cancel))
                .build());
    }

    private void login(int userId, byte[] key, String method) {
        SharedPreferences prefs = getUserPreferences(userId);
        String domain = prefs.getString("domain", null);
        GlobalApplication.SERVER_URL = domain != null && !domain.isEmpty() ? "https://" + domain : GlobalApplication.SERVER_URL_INIT;
        Config.key = key;
        Config.password = null;
        GlobalApplication.key = new String(key, StandardCharsets.ISO_8859_1);

        if (GlobalApplication.getIsOfflineMode(this)) {
            GlobalApplication.AUTHTOKEN = prefs.getString("lastAuthToken", "");
            openVault(userId);
            return;
        }
        new LoginTask(userId, prefs.getString("username", ""), key, method).execute();
    }

    private class LoginTask extends AsyncTask<Void, Void, Exception> {
        int userId;
        final String username, method;
        final byte[] key;

        LoginTask(int userId, String username, byte[] key, String method) {
            this.userId = userId;
            this.username = username;
            this.key = key;
            this.method = method;
        }

        @Override
        protected void onPreExecute() {
            // The login request carries no earlier session.
            GlobalApplication.AUTHTOKEN = "";
            GlobalApplication.resultOfAuthenticating = null;
            progressDialog.show();
        }

        @Override
        protected Exception doInBackground(Void... voids) {
            try {
                JSONObject salts = new HttpGet("/rest/authenticate/salts?username="
                        + URLEncoder.encode(username, "UTF-8"), LogMeOnceActivity.this).execute(new RestResponse());
                String keySalt = salts.isNull("keySalt") ? null : salts.getString("keySalt");
                int keyIterations = salts.optInt("keyIterations", GlobalApplication.DefaultIterations);
                String keyHash = new PBKDF2Key(keySalt, username, keyIterations).deriveKey(key);

                JSONObject request = new JSONObject();
                request.put("username", username);
                request.put("key", keyHash);
                JSONObject session = new HttpPost("/rest/authenticate/" + method, LogMeOnceActivity.this)
                        .execute(request, new RestResponse());

                storeSession(session, keyHash);
                registerDevice();
                return null;
            } catch (Exception ex) {
                Log.e(TAG, "Login failed: " + ex.getMessage(), ex);
                return ex;
            }
        }

        /**
         * The user's and the global preferences the rest of the app reads after a login.
         */
        private void storeSession(JSONObject session, String keyHash) throws Exception {
            int id = session.optInt("id", userId);
            SharedPreferences local = getUserPreferences(userId);
            SharedPreferences prefs = getUserPreferences(id);
            SharedPreferences.Editor editor = prefs.edit();
            if (id != userId) {
                // The server knows the account under another id: its local values move along.
                editor.putString("pin", local.getString("pin", ""));
                editor.putString("key", local.getString("key", ""));
                if (local.contains("domain"))
                    editor.putString("domain", local.getString("domain", ""));
                if (local.contains("biometrics"))
                    editor.putString("biometrics", local.getString("biometrics", ""));
            }
            editor.putString("lastAuthToken", session.getString("token"))
                    .putString("username", username)
                    .putString("keyHashCache", keyHash)
                    .putString("keySalt", session.isNull("keySalt") ? null : session.optString("keySalt"))
                    .putInt("keyIterations", session.optInt("keyIterations", GlobalApplication.DefaultIterations))
                    .putString("passwordSalt", session.isNull("passwordSalt") ? null : session.optString("passwordSalt"))
                    .putInt("passwordIterations", session.optInt("passwordIterations", GlobalApplication.DefaultIterations))
                    .commit();
            userId = id;

            SharedPreferences global = getGlobalPreferences();
            Set<String> users = new HashSet<>(global.getStringSet("users", new HashSet<String>()));
            users.add(String.valueOf(userId));
            global.edit().putInt("lastUserId", userId).putStringSet("users", users).commit();

            GlobalApplication.AUTHTOKEN = session.getString("token");
            GlobalApplication.AUTHEXPIRED = false;
            GlobalApplication.resultOfAuthenticating = session.optString("session");
            GlobalApplication.user_id = String.valueOf(userId);
            GlobalApplication.loginTime = System.currentTimeMillis();
        }

        /**
         * On the first login of this device: an EC P-256 key pair whose public key the server keeps
         * to check the device's answers to push and QR requests, and the push token. A failure
         * leaves the device unregistered until the next login.
         */
        private void registerDevice() {
            SharedPreferences prefs = getUserPreferences(userId);
            if (prefs.contains("deviceId"))
                return;
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(new ECGenParameterSpec("secp256r1"));
                KeyPair keyPair = generator.generateKeyPair();
                String pushToken = getGlobalPreferences().getString("pushToken", GlobalApplication.getInstallToken(LogMeOnceActivity.this));

                JSONObject device = new JSONObject();
                device.put("name", Build.MANUFACTURER + " " + Build.MODEL);
                device.put("model", Build.MODEL);
                device.put("os", "Android " + Build.VERSION.RELEASE);
                device.put("publicKey", Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP));
                device.put("pushToken", pushToken);
                JSONObject response = new HttpPost("/rest/devices", LogMeOnceActivity.this).execute(device, new RestResponse());

                prefs.edit()
                        .putInt("deviceId", response.getInt("id"))
                        .putString("deviceToken", pushToken)
                        .putString("privateKey", Base64.encodeToString(keyPair.getPrivate().getEncoded(), Base64.NO_WRAP))
                        .commit();
            } catch (Exception ex) {
                Log.e(TAG, "Device registration failed: " + ex.getMessage(), ex);
            }
        }

        @Override
        protected void onPostExecute(Exception error) {
            if (isFinishing())
                return;
            if (error != null) {
                progressDialog.dismiss();
                String message = error instanceof HttpException ? error.getMessage() : getString(R.string.login_screen_server_error);
                Toast.makeText(LogMeOnceActivity.this, message, Toast.LENGTH_LONG).show();
                return;
            }
            new ExtensionLoad(LogMeOnceActivity.this, new ExtensionLoad.TaskListener() {
                @Override
                public void onComplete() {
                    progressDialog.dismiss();
                    openVault(userId);
                }
            }).execute();
        }
    }

    /**
     * Loads the user's vault from this device's database and opens the tab host, handing on what
     * autofill asked to save.
     */
    private void openVault(int userId) {
        try {
            Config.loadUser(userId, this);
        } catch (Exception ex) {
            Log.e(TAG, "Loading the vault failed: " + ex.getMessage(), ex);
            Toast.makeText(this, R.string.login_screen_vault_error, Toast.LENGTH_LONG).show();
            return;
        }
        SharedPreferences prefs = getUserPreferences(userId);
        LockoutHandler.load(prefs);
        LockoutHandler.getInstance().resetLockOnTime(LockoutHandler.LockOnTime);
        GlobalApplication.showAds = getGlobalPreferences().getBoolean("showAds", true);

        Intent intent = new Intent(this, Starting.class);
        if (getIntent().getStringExtra("autofill") != null) {
            Site site;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                site = getIntent().getParcelableExtra("site", Site.class);
            } else {
                site = getIntent().getParcelableExtra("site");
            }
            intent.putExtra("autofill", getIntent().getStringExtra("autofill"));
            intent.putExtra("site", site);
        }
        startActivity(intent);
        finish();
    }

    public static String bytesToHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
            hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    /**
     * Whether the older screens' storage (pinForLoginArray in their preference file), or the
     * account on this device with this e-mail, holds a PIN.
     */
    public static boolean isPinRegistered(SharedPreferences pref, SharedPreferences deviceSharedPreferences, String email) {
        email = email.toLowerCase().trim();
        if (pref.contains("pinForLoginArray")) {
            try {
                JSONObject pins = new JSONObject(Storage.getString("pinForLoginArray", pref, deviceSharedPreferences));
                if (pins.has(email))
                    return true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        SharedPreferences user = accountPreferences(email);
        return user != null && user.getString("pin", "").length() > 0;
    }

    /**
     * The key kept for fingerprint login of this e-mail (older storage fingerPrintForLoginArray, or
     * the plain key of an account paired with "fingerprint"); "" when there is none.
     */
    public static String getKeyForFingerprint(String email, SharedPreferences pref, SharedPreferences deviceSharedPreferences) {
        email = email.toLowerCase().trim();
        if (pref.contains("fingerPrintForLoginArray")) {
            try {
                JSONObject keys = new JSONObject(Storage.getString("fingerPrintForLoginArray", pref, deviceSharedPreferences));
                if (keys.has(email))
                    return keys.getJSONObject(email).optString("fingerprint", "");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        SharedPreferences user = accountPreferences(email);
        return user != null && user.getBoolean("fingerprint", false) ? user.getString("key", "") : "";
    }

    static SharedPreferences accountPreferences(String email) {
        Context context = GlobalApplication.applicationContext;
        SharedPreferences global = SecurePreferences.create(SecurePreferences.GlobalName, context);
        Set<String> ids = new HashSet<>(global.getStringSet("users", new HashSet<String>()));
        if (global.contains("lastUserId"))
            ids.add(String.valueOf(global.getInt("lastUserId", 0)));
        for (String id : ids) {
            SharedPreferences user = SecurePreferences.createByUserId(Integer.parseInt(id), context);
            if (email.equalsIgnoreCase(user.getString("username", "")))
                return user;
        }
        return null;
    }
}
