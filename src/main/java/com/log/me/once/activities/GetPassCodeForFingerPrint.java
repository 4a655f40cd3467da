/*
 * Lets the user set a backup passcode for fingerprint sign-in and stores it in the private
 * "TouchID" preferences under "passcode". A text watcher enables Continue only while the text has
 * at least six characters and contains a decimal digit plus at least one letter of either case.
 * Cancel just closes the screen. The layout is placed inside the base activity through
 * initBasecontrols.
 */
package com.log.me.once.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Pattern;

import com.log.me.once.R;

public class GetPassCodeForFingerPrint extends FanBaseActivity2 implements
        View.OnClickListener {


    /**
     * Unicode categories are used, so digits and letters from non-Latin scripts count as well as
     * ASCII ones.
     */
    private static final Pattern DECIMAL_DIGIT = Pattern.compile("\\p{Nd}");     //Decimal digit

    private static final Pattern UPPER_CASE = Pattern.compile("\\p{Lu}");         //Uppercase

    private static final Pattern LOWER_CASE = Pattern.compile("\\p{Ll}");         //Lowercase
    ScrollView scroll_get_passcode;
    EditText editPassword;
    TextView txtContinue, txtCancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initBasecontrols(R.layout.get_passcode_for_fingerprint, R.layout.fan);

        scroll_get_passcode = (ScrollView) findViewById(R.id.scroll_get_passcode);
        editPassword = (EditText) findViewById(R.id.editPassword);

        txtContinue = (TextView) findViewById(R.id.txtContinue);
        txtContinue.setOnClickListener(this);

        txtCancel = (TextView) findViewById(R.id.txtCancel);
        txtCancel.setOnClickListener(this);

        editPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // For example, "abc123" enables Continue (six characters, a digit and a lowercase
                // letter), "abcdef" disables it (no digit), and "ab12" disables it (too short).
                if (s.length() >= 6 && isValidPassword(s.toString())) {

                    if (isValidPassword(s.toString())) {
                        txtContinue.setEnabled(true);
                        txtContinue.setTextColor(getResources().getColor(R.color.LightGrey));
                    }
                } else {
                    txtContinue.setEnabled(false);
                    txtContinue.setTextColor(getResources().getColor(R.color.my_light_gray));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

    }

    @Override
    public void onClick(View v) {
        if (v == txtContinue) {
            txtContinue.setTextColor(getResources().getColor(R.color.my_light_gray));
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.ur_backup_pwd_has_been_saved), Toast.LENGTH_LONG).show();
            SharedPreferences mSharedPreferences = getSharedPreferences("TouchID", MODE_PRIVATE);
            // commit() writes synchronously, so the value is saved before finish() closes the
            // screen.
            mSharedPreferences.edit().putString("passcode", editPassword.getText().toString()).commit();
            finish();

        }

        if (v == txtCancel) {
            txtCancel.setTextColor(getResources().getColor(R.color.my_light_gray));
            finish();
        }

    }


    /**
     * Length is not checked here, since the text watcher does that; each helper uses find(), so a
     * match anywhere counts, and "1A" returns true.
     */
    public boolean isValidPassword(String pwd) {
        return containsDigit(pwd) && (containsLowerCase(pwd) || containsUpperCase(pwd));
    }

    private boolean containsDigit(final String pwd) {
        return DECIMAL_DIGIT.matcher(pwd).find();
    }

    private boolean containsUpperCase(final String pwd) {
        return UPPER_CASE.matcher(pwd).find();
    }

    private boolean containsLowerCase(final String pwd) {
        return LOWER_CASE.matcher(pwd).find();
    }
}
