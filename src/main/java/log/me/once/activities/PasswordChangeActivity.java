/*
 * Lets a signed-in user change their account password and re-encrypts their stored key to match.
 * The save button runs an ordered chain of checks on the three fields. Only when every check
 * passes, and the network check succeeds, does it start updateProfile. That task builds PBKDF2
 * keys from the old and new passwords in onPreExecute, using the user's email as salt.
 * doInBackground decrypts the user key with the old password, encrypts it with the new one and
 * sends everything as a PUT to /rest/user. On success, onPostExecute copies the new password and
 * key into Config and GlobalApplication.
 */
package log.me.once.activities;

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

import com.github.curioustechizen.android.apppause.AbstractAppPauseActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import log.me.once.R;
import log.me.once.extension.Config;
import log.me.once.extension.Tools;
import log.me.once.helpers.GlobalApplication;
import log.me.once.helpers.RequestManager;
import log.me.once.helpers.TopExceptionHandler;
import log.me.once.utils.ApplicationUtils;
import log.me.once.utils.PBKDF2Key;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen shown inside a tabbed host; navigation away is done through Starting.switchTab rather
 * than finishing the activity.
 */
public class PasswordChangeActivity extends AbstractAppPauseActivity {
    private EditText oldpass;
    private EditText newpass;
    private EditText newpass2;
    private ProgressDialog progressDialog;
    /**
     * pbkkey holds the derived key from the old password and is then overwritten with the key from
     * the new password.
     */
    String pbkkey, pbkkey1;
    ScrollView scroll_change_pass;
    SharedPreferences deviceSharedPreferences;
    LinearLayout llMain;

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, not only the first time.
        Starting.hideTab();
    }

    @Override
    public void onBackPressed() {

        // Clears all three fields so typed passwords are not still shown when the tab is reopened.
        // super is not called, so the default back handling that would finish the activity never
        // runs.
        oldpass.setText("");
        newpass.setText("");
        newpass2.setText("");
        Starting.switchTab(0);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView; Android rejects window features once content has been
        // added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        MobileAds.initialize(this);
        // Replaces the default handler for every thread in the process, not only this activity's.
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));
        setContentView(R.layout.change_password);
        AdView adViewGoogle = (AdView) findViewById(R.id.adViewGoogle);
        if (!GlobalApplication.showAds) {
            adViewGoogle.setVisibility(View.GONE);
        } else {
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            adViewGoogle.loadAd(adRequest);
        }
        // Mode 0 is MODE_PRIVATE.
        deviceSharedPreferences = getSharedPreferences(GlobalApplication.PREFS_NAME, 0);
        llMain = (LinearLayout) findViewById(R.id.main_layout_change_password);
        scroll_change_pass = (ScrollView) findViewById(R.id.scroll_change_pass);

        ImageView imgBack = (ImageView) findViewById(R.id.imgBack);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same reset as the OK button after a successful change: flag Setting, clear
                // fields, go to tab 3.
                Setting.doProfileSetting = true;
                oldpass.setText("");
                newpass.setText("");
                newpass2.setText("");
                Starting.switchTab(3);

            }
        });
        TextView save = (TextView) findViewById(R.id.btn_save_password);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The three lookaheads need at least one digit, one lowercase and one uppercase
                // letter anywhere, and .{8,} needs eight or more characters. matches() applies
                // this to the whole string. For example, "Abcdefg1" passes, while "abcdefg1" fails
                // because it has no uppercase letter.
                Pattern pp = Pattern.compile("((?=.*\\d)(?=.*[a-z])(?=.*[A-Z]).{8,})");
                Matcher mp = pp.matcher(newpass.getText().toString());
                boolean isCorrectPASSWORD = mp.matches();

                // Checks run in this order and only the first failure is reported, so the user
                // fixes one problem at a time.
                if (oldpass.getText().toString().equals("")) {

                    Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.plz_enter_ur_current_pwd), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                } else if (!oldpass.getText().toString().equals(Config.password)) {

                    // The old password is compared with the copy held in Config.password, with no
                    // server call; the server still receives it in derived form as
                    // currentPassword.
                    Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.ur_current_pwd_is_wrong), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                } else if (newpass.getText().toString().equals("")) {

                    Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.plz_enter_ur_new_pwd), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                } else if (newpass2.getText().toString().equals("")) {

                    Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.plz_repeat_ur_pwd), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else if (!newpass.getText().toString().equals(newpass2.getText().toString())) {

                    // Reached only when both new fields are non-empty.
                    Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.your_pwds_dont_match), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else if (!isCorrectPASSWORD) {
                    Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.your_pwd_not_correct), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    // Hides the keyboard before the progress dialog appears.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(newpass2.getWindowToken(), 0);
                    // The task starts only when the connection check returns true; otherwise
                    // nothing more happens in this handler.
                    if (GlobalApplication.checkNetworkConnection(PasswordChangeActivity.this))
                        new updateProfile().execute();
                }
            }
        });


        // These lookups come after the click listeners are set, which works because the listeners
        // read the fields only when clicked.
        oldpass = (EditText) findViewById(R.id.old_password);
        newpass = (EditText) findViewById(R.id.new_password);
        newpass2 = (EditText) findViewById(R.id.new_password_repeat);

        // Removes spaces as they are typed. Calling setText inside onTextChanged fires this
        // watcher again, but the new text has no spaces, so it stops after one extra pass. For
        // example, "ab c" becomes "abc" with the cursor moved to position 3.
        newpass.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                String data = s.toString();
                if (data.contains(" ")) {
                    Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.space_is_not_allowed), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    newpass.setText(data.replace(" ", ""));
                    newpass.setSelection(newpass.getText().length());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Same space stripping for the repeat field, so both fields can still be compared equal.
        newpass2.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                String data = s.toString();
                if (data.contains(" ")) {
                    Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.space_is_not_allowed), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    newpass2.setText(data.replace(" ", ""));
                    newpass2.setSelection(newpass2.getText().length());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Takes no parameters. Each execute() creates a new instance, so nameValuePairs starts empty
     * every time.
     */
    class updateProfile extends AsyncTask<String, Void, String> {
        String email;
        /**
         * Gets currentPassword, newPassword and iterations in onPreExecute, then key in
         * doInBackground, and is sent as the PUT body.
         */
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        String final_key;
        SharedPreferences prefIterations;
        private String errorMessage;
        int position;

        @Override
        protected void onPreExecute() {
            // Not cancelable, so the user waits until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(PasswordChangeActivity.this);
            progressDialog.setMessage(getResources().getString(R.string.plz_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();

            email = Config.user.getName();
            // Iteration counts are stored per email in the "UsersIterations" preferences. A
            // missing entry reads as 10000.
            prefIterations = getSharedPreferences("UsersIterations", Context.MODE_PRIVATE);
            int i = prefIterations.getInt(email, 10000);
            PBKDF2Key key = null;
            try {
                // Salt is the email's UTF-8 bytes; 10000 iterations, a 256-bit key and HmacSHA1
                // are fixed. The stored count i only chooses the branch below and does not change
                // this derivation.
                key = new PBKDF2Key(email.getBytes("UTF-8"), 10000, 256, "HmacSHA1");

                // Accounts without a positive iteration count send the current password as a plain SHA-512 hash
                if (i <= 0) {
                    // getBytes() here uses the platform default charset. If SHA-512 is
                    // unavailable, no currentPassword pair is added.
                    try {
                        MessageDigest md = MessageDigest.getInstance("SHA-512");
                        md.update(oldpass.getText().toString().getBytes());
                        byte byteData[] = md.digest();
                        String sha = LogMeOnceActivity.bytesToHexString(byteData);
                        nameValuePairs.add(new BasicNameValuePair("currentPassword", sha));
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    }
                } else {
                    pbkkey = key.deriveKey(oldpass.getText().toString().toCharArray());
                    nameValuePairs.add(new BasicNameValuePair("currentPassword", pbkkey));
                }
                // The new password always uses the 10000-iteration derivation, matching the
                // "iterations" value sent next.
                pbkkey = key.deriveKey(newpass.getText().toString().toCharArray());

                nameValuePairs.add(new BasicNameValuePair("newPassword", pbkkey));
                nameValuePairs.add(new BasicNameValuePair("iterations", "10000"));
            } catch (InvalidKeySpecException | UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }

        @Override
        protected String doInBackground(String... args) {
            final String URL = GlobalApplication.SERVER_URL + "/rest/user";
            String key = "";
            try {
                // If reading the key throws, key stays "".
                key = Config.user.getKey();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Removes newline, carriage return and tab characters from the stored key before
                // it is decrypted. If key were null, the exception is caught here and null goes on
                // to decrypt.
                key = key.replaceAll("\n", "");
                key = key.replaceAll("\r", "");
                key = key.replaceAll("\t", "");
            } catch (Exception e) {
                e.printStackTrace();
            }
            String result = null;
            try {
                // Re-encrypt the user's key with the new password
                final_key = Tools.encrypt(Tools.decrypt(key, oldpass.getText().toString()), newpass.getText().toString());
                nameValuePairs.add(new BasicNameValuePair("key", final_key));
                try {
                    // Sent with the saved authentication cookies and the device header.
                    result = RequestManager.putrequestWithCookies(URL, GlobalApplication.resultOfAuthenticating, nameValuePairs, GlobalApplication.getDeviceHeader(PasswordChangeActivity.this));
                    // Runs whenever the PUT returns without IOException, whatever the response
                    // body says. After that, later changes for this email take the PBKDF2 branch.
                    prefIterations.edit().putInt(email, 10000).commit();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // This covers no response or an earlier exception; errorMessage has not been set yet
            // on this path.
            if (result == null) {
                ApplicationUtils.showDialog(PasswordChangeActivity.this, getResources().getString(R.string.failure), errorMessage);
            } else if (result.contains("exception")) {
                try {
                    errorMessage = new JSONObject(result).getJSONObject("exception").getString("message");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ApplicationUtils.showDialog(PasswordChangeActivity.this, getResources().getString(R.string.failure), errorMessage);
            } else {
                // Updates both in-memory copies, so the next current-password check and any later
                // decrypt use the new values.
                Config.user.setKey(final_key);
                Config.password = newpass.getText().toString();
                GlobalApplication.key = final_key;
                GlobalApplication.password = Config.password;

                new AlertDialog.Builder(PasswordChangeActivity.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(getResources().getString(R.string.pwd_has_been_changed))
                        .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Same reset and tab switch as the back image.
                                Setting.doProfileSetting = true;
                                oldpass.setText("");
                                newpass.setText("");
                                newpass2.setText("");
                                Starting.switchTab(3);

                            }
                        }).show();
            }
        }
    }
}
