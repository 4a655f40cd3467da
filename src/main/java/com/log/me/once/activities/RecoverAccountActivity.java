/*
 * Lets a user who answers their security question recover access by decrypting a stored key and
 * moving on to set a new passcode. onCreate reads a JSON string extra holding the question, an
 * encrypted key and a user id, plus plain username and domain extras, and shows the question. When
 * the recover button is pressed, or Done is pressed on the keyboard, onClick normalises the answer
 * and uses it to decrypt the key with Tools. On success it opens Change_Passcode in "set" mode
 * with the decrypted key and the user details. If decryption throws, it shows a wrong-answer error
 * under the field instead.
 */
package com.log.me.once.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.log.me.once.R;
import com.log.me.once.extension.Tools;
import com.log.me.once.models.Branding;

import org.json.JSONException;
import org.json.JSONObject;

public class RecoverAccountActivity extends Activity implements View.OnClickListener {


    TextView txtQuestion, tvSecurityQues;
    EditText editAnswer;
    TextInputLayout inputLayoutAnswer;
    Button btnRecoverAccount;
    ImageButton backImgButton;

    JSONObject jsonObject;
    String ans;
    String key, domain;
    String username;
    int userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recover_account);
        txtQuestion = (TextView) findViewById(R.id.txtQuestion);
        tvSecurityQues = (TextView) findViewById(R.id.tvSecurityQues);
        inputLayoutAnswer = (TextInputLayout) findViewById(R.id.inputLayoutAnswer);
        editAnswer = (EditText) findViewById(R.id.editAnswer);
        Branding branding = Branding.getInstance();
        // The heading is only replaced when branding has a non-empty company name; otherwise the
        // layout's own text stays.
        if (branding.getCompany() != null && !branding.getCompany().isEmpty()) {
            tvSecurityQues.setText(branding.getCompany() + " Security Question");
        }

        editAnswer.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                // Done on the keyboard runs the same path as tapping the button. Returning false
                // lets the default editor handling continue as well. btnRecoverAccount is assigned
                // further down, but the listener can only fire after onCreate has finished.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    btnRecoverAccount.callOnClick();
                }
                return false;
            }
        });

        backImgButton = (ImageButton) findViewById(R.id.backImgButton);
        backImgButton.setOnClickListener(this);
        btnRecoverAccount = (Button) findViewById(R.id.btnRecoverAccount);
        btnRecoverAccount.setOnClickListener(this);

        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("jsonObject")) {
                // Fields are filled in order, so a JSONException partway through leaves the later
                // ones at their defaults. For example, a missing "key" leaves key, username and
                // domain null and userId 0, while the question is already shown.
                try {
                    jsonObject = new JSONObject(intent.getStringExtra("jsonObject"));
                    txtQuestion.setText(jsonObject.getString("question"));
                    key = jsonObject.getString("key");
                    username = intent.getStringExtra("username");
                    domain = intent.getStringExtra("domain");
                    userId = jsonObject.getInt("user");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == btnRecoverAccount) {
            String secAns = editAnswer.getText().toString();
            ans = secAns;
            String decrytedPasscode;
            // The empty check runs on the raw text, so a whitespace-only answer gets past it and
            // is trimmed to "" before decryption.
            if (secAns.equals("")) {
                inputLayoutAnswer.setError(getResources().getString(R.string.enter_your_answer));
            } else {
                // The answer is trimmed and lowercased, so surrounding spaces and letter case do
                // not matter: " Blue " and "blue" decrypt alike.
                ans = secAns.trim();
                ans = ans.toLowerCase();
                try {
                    // Any exception from either decrypt call, including one caused by a wrong
                    // answer, drops into the catch below and shows the wrong_answer error.
                    byte[] bytes = Tools.decryptBytes(key, ans);
                    // A 32-byte result is treated as a raw binary key and Base64-encoded; with
                    // DEFAULT flags that gives 44 characters plus a trailing newline. Any other
                    // length is decrypted a second time, as text, with Tools.decrypt.
                    if (bytes.length == 32) {
                        decrytedPasscode = Base64.encodeToString(bytes, Base64.DEFAULT);
                    } else {
                        decrytedPasscode = Tools.decrypt(key, ans);
                    }
                    Intent changePasscode = new Intent(this, Change_Passcode.class);
                    // MODE is a static field on Change_Passcode, not an intent extra, so it must
                    // be set before startActivity.
                    Change_Passcode.MODE = "set";
                    changePasscode.putExtra("setLoginPin", true);
                    changePasscode.putExtra("user", userId);
                    changePasscode.putExtra("username", username);
                    changePasscode.putExtra("domain", domain);
                    changePasscode.putExtra("key", decrytedPasscode);
                    changePasscode.putExtra("account_recovery", true);
                    startActivity(changePasscode);
                } catch (Exception e) {
                    inputLayoutAnswer.setError(getResources().getString(R.string.wrong_answer));
                    e.printStackTrace();

                }
            }
        }

        if (v == backImgButton) {
            finish();
        }
    }

}
