/*
 * Lets the signed-in user change their password: the save handler checks the three fields in
 * order, then an AsyncTask sends the server fresh hashes and key material for the new password.
 * onPreExecute reads the current salts and iteration counts from the user's preferences on the UI
 * thread. doInBackground makes two new random salts and derives PBKDF2 values for the current
 * password, the new password and the stored key in Config.key. It PUTs them to /rest/user. Only a
 * reply without "exception" makes onPostExecute store the new salts, update Config.user's key and
 * the cached passwords, and confirm before switching to tab 3.
 */
package com.log.me.once.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.log.me.once.R;
import com.log.me.once.ads.AdBannerControl;
import com.log.me.once.extension.Config;
import com.log.me.once.extension.Key;
import com.log.me.once.extension.Tools;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.helpers.RequestManager;
import com.log.me.once.utils.ApplicationUtils;
import com.log.me.once.utils.PBKDF2Key;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PasswordChangeActivity extends BaseAppPauseActivity{

    @Override
    protected void onResume() {
        super.onResume();
        // hideTab runs on every resume, not only on first creation, so it takes effect each time
        // this screen comes back.
        Starting.hideTab();
    }

    @Override
    protected void onBackAction() {
        // All three fields are cleared before leaving, so typed passwords are gone on the next
        // visit; this path switches to tab 0, while the back image and the success dialog go to
        // tab 3.
        oldpass.setText("");
        newpass.setText("");
        newpass2.setText("");
        Starting.switchTab(0);
    }

    /**
     * The three fields are read by the save handler and again by updateProfile; progressDialog is
     * created in onPreExecute and dismissed in onCancelled or onPostExecute.
     */
    private EditText oldpass, newpass, newpass2;
    private ProgressDialog progressDialog;
    AdBannerControl adBanner;
    LinearLayout llMain;
    ScrollView scroll_change_pass;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before content is set, so this comes ahead of
        // setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.change_password);
        adBanner = new AdBannerControl(this);
        adBanner.loadBanner((AdView) findViewById(R.id.adViewGoogle));
        llMain = findViewById(R.id.main_layout_change_password);
        scroll_change_pass = findViewById(R.id.scroll_change_pass);
        ImageView imgBack = findViewById(R.id.imgBack);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sets the same flag and clears the same fields as the success dialog's OK button
                // before switching to tab 3.
                Setting.doProfileSetting = true;
                oldpass.setText("");
                newpass.setText("");
                newpass2.setText("");
                Starting.switchTab(3);
            }
        });

        TextView addAction = findViewById(R.id.btn_save_password);
        addAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // at least 8 characters with a digit, a lower-case and an upper-case letter
                Pattern pat = Pattern.compile("((?=.*\\d)(?=.*[a-z])(?=.*[A-Z]).{8,})");
                // The strength match is computed first, but it is only acted on after the empty
                // and mismatch checks, so the user sees the first failing rule in this order:
                // current, new, repeat, match, strength. For example, "abcdefg1" fails for lack of
                // an upper-case letter, while "Abcdefg1" passes.
                Matcher matcher = pat.matcher(newpass.getText().toString());
                boolean res = matcher.matches();

                if (oldpass.getText().toString().equals("")) {
                    Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.plz_enter_ur_current_pwd),
                            Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    return;
                }

                if (newpass.getText().toString().equals("")) {
                    Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.plz_enter_ur_new_pwd),
                            Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    return;
                }

                if (newpass2.getText().toString().equals("")) {
                    Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.plz_repeat_ur_pwd),
                            Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    return;
                }

                // The comparison is exact and case-sensitive, so "Abc" and "abc" count as
                // different.
                if (!newpass.getText().toString().equals(newpass2.getText().toString())) {
                    Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.your_pwds_dont_match),
                            Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    return;
                }

                if (!res) {
                    Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.your_pwd_not_correct),
                            Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    return;
                }

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is closed before the request starts, so it does not cover the
                // progress dialog.
                imm.hideSoftInputFromWindow(newpass2.getWindowToken(), 0);

                // If the connection check returns false, the click ends here and the fields keep
                // their text.
                if (GlobalApplication.checkNetworkConnection(PasswordChangeActivity.this))
                    new updateProfile().execute();
            }
        });
        // The fields are assigned after the listeners are set up; this works because the listeners
        // read them only when clicked.
        oldpass = (EditText) findViewById(R.id.old_password);
        newpass = (EditText) findViewById(R.id.new_password);
        newpass2 = (EditText) findViewById(R.id.new_password_repeat);
        newpass.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int i1, int i2) {
                String input = charSequence.toString();

                // setText fires onTextChanged again, but the new text has no space, so this runs
                // once per paste or keystroke. The cursor is moved to the end because setText
                // resets the selection. For example, "ab c" becomes "abc" with the cursor at 3.
                if(input.contains(" ")){
                    Toast toast = Toast.makeText(getApplicationContext(),getResources().getString(R.string.space_is_not_allowed), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    input = input.replace(" ", "");
                    newpass.setText(input);
                    newpass.setSelection(input.length());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        newpass2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int i1, int i2) {
                String input = charSequence.toString();

                // Same space stripping as the new-password field, so both fields always compare
                // without spaces.
                if(input.contains(" ")){
                    Toast toast = Toast.makeText(getApplicationContext(),getResources().getString(R.string.space_is_not_allowed), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    input = input.replace(" ", "");
                    newpass2.setText(input);
                    newpass2.setSelection(input.length());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * The salt and count fields carry state between the three callbacks. Current values are read
     * in onPreExecute, new salts are made in doInBackground, and both are used by onPostExecute to
     * store the result.
     */
    class updateProfile extends AsyncTask<String, Void, String> {

        String passwordSalt, keySalt;
        String passwordKeySaltCurrent, passwordSaltCurrent;
        int iterationsKey, iterationsPassword;
        int iterationsNew;
        String passwordKey;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(PasswordChangeActivity.this);
            progressDialog.setMessage(getResources().getString(R.string.plz_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();

            // A count missing from the preferences falls back to DefaultIterations, and a missing
            // salt reads as null. The new count is always DefaultIterations, whatever was stored
            // before.
            SharedPreferences preferences = getUserPreferences(Config.user);
            iterationsNew = GlobalApplication.DefaultIterations;
            iterationsPassword = preferences.getInt("passwordIterations", GlobalApplication.DefaultIterations);
            iterationsKey = preferences.getInt("keyIterations", GlobalApplication.DefaultIterations);
            passwordSaltCurrent = preferences.getString("passwordSalt", null);
            passwordKeySaltCurrent = preferences.getString("keySalt", null);
        }

        @Override
        protected String doInBackground(String... vl) {

            String newPassword = newpass.getText().toString();
            String currentPassword = oldpass.getText().toString();
            String userName = Config.user.getName();
            byte[] key = Config.key;

            // The two salts are independent 32-byte values. URL-safe Base64 with padding turns 32
            // bytes into 44 characters: 11 groups of 4, the last ending in "=".
            SecureRandom random = new SecureRandom();
            byte bytes[] = new byte[32];
            byte keysBytes[] = new byte[32];
            random.nextBytes(bytes);
            random.nextBytes(keysBytes);
            Base64.Encoder encoder = Base64.getUrlEncoder();
            passwordSalt = encoder.encodeToString(bytes);
            keySalt = encoder.encodeToString(keysBytes);

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            String data = Integer.toString(iterationsNew);
            // The server receives one count, iterationsNew, for both new salts.
            params.add(new BasicNameValuePair("iterations", data));
            params.add(new BasicNameValuePair("passwordSalt", passwordSalt));
            params.add(new BasicNameValuePair("keySalt", keySalt));

            try {
                // Config.key is hashed with the stored key salt and stored key count. Each
                // derivation has its own try, so if one throws, only its parameter is left out and
                // the request is still sent with the rest.
                PBKDF2Key pbkdf2Key = new PBKDF2Key(passwordKeySaltCurrent, userName, iterationsKey);
                String keyHashCurrent = pbkdf2Key.deriveKey(key);
                params.add(new BasicNameValuePair("keyHashCurrent", keyHashCurrent));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // The same key is hashed again with the new keySalt and iterationsNew.
                PBKDF2Key pbkdf2Key = new PBKDF2Key(keySalt, userName, iterationsNew);
                String keyHash = pbkdf2Key.deriveKey(key);
                params.add(new BasicNameValuePair("keyHash", keyHash));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // The new password is hashed with the new keySalt, and Tools.encrypt combines it
                // with Config.key. The result is kept in passwordKey because onPostExecute puts it
                // into the user's Key record. If this block throws, passwordKey stays null.
                PBKDF2Key keyhash = new PBKDF2Key(keySalt, userName, iterationsNew);
                String Hash = keyhash.deriveKey(newPassword);
                passwordKey = Tools.encrypt(key, Hash);
                params.add(new BasicNameValuePair("key", passwordKey));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // The current password is hashed with the stored password salt and stored password
                // count, not the new ones.
                PBKDF2Key pbkdf2Key = new PBKDF2Key(passwordSaltCurrent, userName, iterationsPassword);
                String hash = pbkdf2Key.deriveKey(currentPassword);
                params.add(new BasicNameValuePair("currentPassword", hash));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // The new password is hashed with the new passwordSalt, the value stored locally
                // on success.
                PBKDF2Key pbkdf2Key = new PBKDF2Key(passwordSalt, userName, iterationsNew);
                String hash = pbkdf2Key.deriveKey(newPassword);
                params.add(new BasicNameValuePair("newPassword", hash));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // The same new password is derived with a null salt and sent as a separate
                // parameter.
                PBKDF2Key pbkdf2Key = new PBKDF2Key(null, userName, iterationsNew);
                String hash = pbkdf2Key.deriveKey(newPassword);
                params.add(new BasicNameValuePair("newPasswordNS", hash));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Is null if the request throws IOException.
            String res = "";
            try {
                // A PUT with the auth cookies from GlobalApplication and the device header; its
                // reply string is passed unchanged to onPostExecute.
                res = RequestManager.putrequestWithCookies(GlobalApplication.SERVER_URL + "/rest/user", GlobalApplication.resultOfAuthenticating, params, GlobalApplication.getDeviceHeader(PasswordChangeActivity.this));
            } catch (IOException e) {
                e.printStackTrace();
                res = null;
            }
            return res;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // The dialog cannot be cancelled by the user, so it has to be dismissed here or it
            // would stay up.
            progressDialog.dismiss();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The dialog is dismissed before any branch, so every outcome clears it.
            progressDialog.dismiss();
            try {
                // A null result means the request failed, and a failure dialog is shown. A reply
                // containing the text "exception" counts as failure, and its
                // exception.message is shown. Any other reply, including "", takes the success
                // branch. A reply that is not valid JSON shows nothing.
                if (result == null) {
                    ApplicationUtils.showDialog(PasswordChangeActivity.this, getResources().getString(R.string.failure), getResources().getString(R.string.failure));
                } else if (result.contains("exception")) {
                    JSONObject object;
                    try {
                        object = new JSONObject(result);
                        String message = object.getJSONObject("exception").getString("message");
                        ApplicationUtils.showDialog(PasswordChangeActivity.this, getResources().getString(R.string.failure), message);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {


                    // The preferences change only in this branch. After a null or "exception"
                    // reply, onPreExecute reads the same old salts on the next attempt.
                    SharedPreferences preferences = getUserPreferences(Config.user);
                    // The new salts replace the stored ones and the cached hashes are removed, so
                    // no cache built from the old salt is reused. keyIterations is set to
                    // iterationsNew, the count used for the new key hash. commit() writes before
                    // the next line runs.
                    preferences
                            .edit()
                            .putInt("passwordIterations", iterationsNew)
                            .putString("passwordSalt", passwordSalt)
                            .remove("passwordHashCache")
                            .putInt("keyIterations", iterationsNew)
                            .putString("keySalt", keySalt)
                            .remove("keyHashCache")
                            .commit();

                    // The in-memory key record gets the new ciphertext, keySalt and
                    // iterationsNew.
                    Config.user.setPasswordKey(new Key(passwordKey, keySalt, iterationsNew));

                    // The field still holds the new password here, because the fields are cleared
                    // only when OK is clicked later.
                    Config.password = newpass.getText().toString();
                    GlobalApplication.password = Config.password;

                    // The dialog is the only route to tab 3 after success; until OK is pressed,
                    // the screen keeps its fields.
                    new AlertDialog.Builder(PasswordChangeActivity.this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(getResources().getString(R.string.pwd_has_been_changed))
                            .setPositiveButton(getResources().getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int whichButton) {
                                            Setting.doProfileSetting = true;
                                            oldpass.setText("");
                                            newpass.setText("");
                                            newpass2.setText("");
                                            Starting.switchTab(3);
                                        }
                                    }).show();
                }
            } catch (Exception e) {
                // Any other exception while handling the reply is printed, and no dialog is shown.
                e.printStackTrace();
            }
        }
    }



}
