/*
 * Screen where a user answers a security question to regain access to an account. The question
 * text and an encrypted key arrive in the launching intent as a JSON string, with the username as
 * a separate extra. On submit, the normalised answer is used to decrypt that key, and the size of
 * the result decides whether the account is treated as old or new. The flag, username and key are
 * then passed to Change_Passcode to set a new PIN. A failed decryption shows a wrong-answer error
 * and keeps the user on this screen.
 */
package log.me.once.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import log.me.once.R;
import log.me.once.extension.Tools;
import log.me.once.helpers.GlobalApplication;
import log.me.once.utils.Storage;

import models.Branding;

import org.json.JSONException;
import org.json.JSONObject;

public class RecoverAccountActivity extends Activity implements View.OnClickListener {

    ImageButton backImgButton;
    Button btnRecoverAccount;
    TextView txtQuestion, tvSecurityQues;
    EditText editAnswer;
    SharedPreferences deviceSharedPreferences, pref;

    /**
     * key and username are filled from the intent in onCreate and stay null if the extra is
     * missing. ans holds the last submitted answer.
     */
    String key, ans, username;
    TextInputLayout inputLayoutAnswer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recover_account);

        deviceSharedPreferences = getSharedPreferences(GlobalApplication.PREFS_NAME, 0);
        pref = getSharedPreferences(GlobalApplication.PREFS_NAME, 0);
        txtQuestion = (TextView) findViewById(R.id.txtQuestion);
        tvSecurityQues = (TextView) findViewById(R.id.tvSecurityQues);
        inputLayoutAnswer = (TextInputLayout) findViewById(R.id.inputLayoutAnswer);
        editAnswer = (EditText) findViewById(R.id.editAnswer);

        // If branding JSON is stored, its company name prefixes the security question heading.
        // With no stored value, the layout's own text stays.
        if(!pref.getString("BrandingInfo", "").isEmpty()){
            Branding branding = new Gson().fromJson(pref.getString("BrandingInfo", ""), Branding.class);
            if(branding != null){
                tvSecurityQues.setText(branding.getCompany()+" Security Question");
            }
        }
        editAnswer.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Pressing Done on the keyboard submits by clicking the recover button.
                // btnRecoverAccount is assigned further down in onCreate, before any key event can
                // arrive.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // On API 15 and above callOnClick runs the listener directly; older versions
                    // fall back to performClick.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                        btnRecoverAccount.callOnClick();
                    else
                        btnRecoverAccount.performClick();
                }
                return false; // pass on to other listeners.
            }
        });

        backImgButton = (ImageButton) findViewById(R.id.backImgButton);
        backImgButton.setOnClickListener(this);

        btnRecoverAccount = (Button) findViewById(R.id.btnRecoverAccount);
        btnRecoverAccount.setOnClickListener(this);

        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("jsonObject")) {

                try {
                    // A JSON error here leaves the question text and key unset. username is read
                    // only after both JSON fields succeed.
                    JSONObject jsonObject = new JSONObject(intent.getStringExtra("jsonObject"));
                    txtQuestion.setText(jsonObject.getString("question"));
                    key = jsonObject.getString("key");
                    username = intent.getStringExtra("username");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onClick(View v) {
        if (v == btnRecoverAccount) {
            ans = editAnswer.getText().toString();
            // The empty check runs on the raw text, so a whitespace-only answer passes and is
            // trimmed to an empty string before decryption.
            if(ans.equals("")){
                inputLayoutAnswer.setError(getResources().getString(R.string.enter_your_answer));
            } else {
                // Trimmed and lower-cased so case and surrounding spaces do not matter; for
                // example, " Blue " becomes "blue".
                ans = ans.trim().toLowerCase();
                String AES_KEY = "";
                try {
                //check if its old or new account.
                    byte[] keyBytes = Tools.decryptTogetBytes(key, ans);
                    if (keyBytes.length == 32){
                        // a 32-byte result is used directly as the key
                        AES_KEY = Base64.encodeToString(keyBytes, Base64.DEFAULT);
                        GlobalApplication.isItOldAccount = true;
                        } else {
                        // otherwise the key is decrypted as a string
                        AES_KEY = Tools.decrypt(key, ans);
                        GlobalApplication.isItOldAccount = false;
                    }
                    // The flag is stored as the text "true" or "false" in both preference objects,
                    // together with the username, before the passcode screen opens.
                    Storage.putString("isItOldAccount", String.valueOf(GlobalApplication.isItOldAccount), pref, deviceSharedPreferences);
                    Log.e("Account Info Vendor new ? ", String.valueOf(GlobalApplication.isItOldAccount));
                    Storage.putString("username", username, pref, deviceSharedPreferences);
                    // Change_Passcode is put in "set" mode and receives the email, the recovered
                    // key and the account_recovery flag.
                    Change_Passcode.MODE = "set";
                    Intent intent = new Intent(RecoverAccountActivity.this, Change_Passcode.class);
                    intent.putExtra("setLoginPin", true);
                    intent.putExtra("email", username);
                    intent.putExtra("key", AES_KEY);
                    intent.putExtra("account_recovery", true);

                    startActivity(intent);
                    // When reached from registration, finishAffinity also closes the activities
                    // below this one in the task, so back cannot return to the registration flow.
                    // Otherwise only this screen closes.
                    if (getIntent().getBooleanExtra("fromRegister", false)) {
                        finishAffinity();
                    }else {
                        finish();
                    }
                } catch (Exception e) {
                    inputLayoutAnswer.setError(getResources().getString(R.string.wrong_answer));
                    e.printStackTrace();
                }
            }
        }

        if (v == this.backImgButton) {
            finish();
        }

    }
}
