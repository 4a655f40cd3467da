/*
 * Collects a new user's first name, email, security question and answer, then obtains a PIN from
 * the passcode screen and registers the account with the server. A submit tap runs setUpPIN, which
 * checks the fields in a fixed order and starts Change_Passcode for a result. onActivityResult
 * passes the returned PIN to signUpProcess. That method authenticates the app on a worker thread,
 * stores the session and token in GlobalApplication, and runs AsyncTaskSignUp to post the user
 * record. The random key created in onCreate is shared through the static AES_KEY with the
 * passcode intent, the key hash, the encrypted answer and the saved user preferences.
 */
package com.log.me.once.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.log.me.once.R;
import com.log.me.once.extension.Tools;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.helpers.RequestManager;
import com.log.me.once.utils.ApplicationUtils;
import com.log.me.once.utils.FirebaseEvents;
import com.log.me.once.utils.PBKDF2Key;

import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUp extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "SignUp";

    private static final int PIN_REQUEST = 100;
    /**
     * Base64 text of 32 random bytes, replaced on every onCreate. Because it is static, a newer
     * SignUp instance overwrites the key an older one was using. It is read when starting the
     * passcode screen, when deriving keyHash, when encrypting the answer and when saving
     * preferences.
     */
    public static String AES_KEY;
    /**
     * Set to true in onPostExecute's finally block, whether or not the success reply parsed. Error
     * replies return before that block and leave it unchanged.
     */
    static boolean makeUserLogin = false;
    ImageView imgBack;
    Spinner questionsEdit;
    ArrayAdapter<CharSequence> adapter;
    private Button createAccountButton;
    private EditText firstNameEditText;
    private EditText eMailEditText;
    private TextView nextButton;
    private EditText answerEditText;
    private EditText QuestionEditText;
    private EditText RepeatAns;
    private TextView tvLicenseLink;
    private TextView tvPrivacyLink;
    private TextView txtQuestion;
    public String questionNewcomer;
    public int idQuestionNewcomer;
    public String answerNewcomer;
    /**
     * Stays null until an authenticate reply carries a captcha. Once it is non-null, later
     * authenticate requests also send the text typed in et_captcha.
     */
    private Bitmap captchBitMap = null;
    private EditText et_captcha;
    private LinearLayout ll_captcha;
    private ImageView iv_captcha;
    private ProgressDialog progressDialog;
    public String repeatAnswer;
    private LinearLayout contentSignUp;

    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        GlobalApplication.setLocale(this);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        this.getWindow().setStatusBarColor(this.getResources().getColor(R.color.colorPrimaryDark));
        setContentView(R.layout.sign_up_first_screen);

        imgBack = (ImageView) findViewById(R.id.imgBack);
        imgBack.setOnClickListener(this);

        RepeatAns = (EditText) findViewById(R.id.repeat_ans);

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Keeps only letters and space characters in the first-name field. Editable sources are
        // changed in place and returned. Other sources are rebuilt into a new string, so an insert
        // of "Jo3n" becomes "Jon". If filtering throws, the empty return drops the whole inserted
        // text.
        final InputFilter callNameFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
                                       int dend) {
                try {

                    if (source instanceof SpannableStringBuilder) {
                        SpannableStringBuilder sourceAsSpannableBuilder = (SpannableStringBuilder) source;
                        // Walks from the end toward start so that deleting a character does not
                        // shift the indices still to be visited.
                        for (int i = end - 1; i >= start; i--) {
                            char currentChar = source.charAt(i);
                            if (!Character.isLetter(currentChar) && !Character.isSpaceChar(currentChar)) {
                                sourceAsSpannableBuilder.delete(i, i + 1);
                            }
                        }
                        return source;
                    } else {
                        StringBuilder filteredStringBuilder = new StringBuilder();
                        // Builds a replacement containing only the accepted characters. It is
                        // returned in place of the inserted text.
                        for (int i = 0; i < end; i++) {
                            char currentChar = source.charAt(i);
                            if (Character.isLetter(currentChar) || Character.isSpaceChar(currentChar)) {
                                filteredStringBuilder.append(currentChar);
                            }
                        }
                        return filteredStringBuilder.toString();
                    }
                }catch (Exception e){e.printStackTrace();}
                return "";
            }
        };

        firstNameEditText = (EditText) findViewById(R.id.first_name_newcomer);
        firstNameEditText.setFilters(new InputFilter[]{callNameFilter});
        eMailEditText = (EditText) findViewById(R.id.e_mail_newcomer);

        // An email passed in the intent pre-fills the field. The check below then locks the field
        // so that address is the one registered.
        if (getIntent() != null) {
            if (getIntent().hasExtra("email")) {
                eMailEditText.setText(getIntent().getStringExtra("email"));
            }
        }
        if (!TextUtils.isEmpty(eMailEditText.getText().toString())) {
            eMailEditText.setEnabled(false);
        }
        nextButton = (TextView) findViewById(R.id.next_button_newcomer);
        nextButton.setClickable(true);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setUpPIN();

            }
        });
        // 32 bytes give a 256-bit key. Base64.DEFAULT yields 44 characters plus a line break, and
        // the decode in doInBackground uses the same flag.
        byte[] aesKeyBytes = new byte[32];
        new SecureRandom().nextBytes(aesKeyBytes);
        AES_KEY = Base64.encodeToString(aesKeyBytes, Base64.DEFAULT);
        // At this point captchBitMap is still null, so this binds the captcha views and hides
        // their container.
        setCapthaLayout();
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        tvLicenseLink = (TextView) findViewById(R.id.tvLicenseLink);
        tvPrivacyLink = (TextView) findViewById(R.id.tvPrivacyLink);
        tvLicenseLink.setOnClickListener(this);
        tvPrivacyLink.setOnClickListener(this);
        answerEditText = (EditText) findViewById(R.id.answer_newcomer);
        QuestionEditText = (EditText) findViewById(R.id.question_newcomer);
        txtQuestion = (TextView) findViewById(R.id.txtQuestion);
        questionsEdit = (Spinner) findViewById(R.id.questions_edit);


        adapter = ArrayAdapter.createFromResource(this, R.array.questions_array, R.layout.spinner_textview);
        adapter.setDropDownViewResource(R.layout.multiline_spinner_dropdown_item);
        questionsEdit.setAdapter(adapter);

        // Setting index 0 and reading it straight away gives idQuestionNewcomer and
        // questionNewcomer values before the listener first fires.
        questionsEdit.setSelection(0);

        idQuestionNewcomer = questionsEdit.getSelectedItemPosition();
        questionNewcomer = questionsEdit.getSelectedItem().toString();

        questionsEdit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                questionNewcomer = parent.getItemAtPosition(position).toString();
                idQuestionNewcomer = parent.getSelectedItemPosition();

                // Only the option whose text equals type_ur_own_qn shows the free-text question
                // field. signUpProcess later uses that field's text instead of the spinner text.
                if (questionNewcomer.equals(getResources().getString(R.string.type_ur_own_qn))) {

                    QuestionEditText.setVisibility(View.VISIBLE);
                    txtQuestion.setVisibility(View.VISIBLE);
                } else {
                    QuestionEditText.setVisibility(View.GONE);
                    txtQuestion.setVisibility(View.GONE);
                }
                // Choosing any entry other than the first moves focus to the answer field.
                if (position != 0) {

                    answerEditText.requestFocus();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        createAccountButton = (Button) findViewById(R.id.create_account_newcomer);
        createAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setUpPIN();
            }
        });

    }

    private void setUpPIN() {
        String eMailNewcomer = eMailEditText.getText().toString().toLowerCase().trim();
        final Pattern emailPattern = Pattern.compile("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
        final Matcher emailMatcher = emailPattern.matcher(eMailNewcomer);
        boolean checkEmailPattern = emailMatcher.matches();

        // The answers are trimmed here and kept in fields. AsyncTaskSignUp later reads
        // answerNewcomer to build the encrypted forgotKey.
        answerNewcomer = answerEditText.getText().toString().trim();
        repeatAnswer = RepeatAns.getText().toString().trim();


        if (firstNameEditText.getText().toString().equals("")) {
            Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.plz_enter_first_name), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

        } else if (eMailNewcomer.equals("")) {

            Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.plz_enter_email), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

        } else if (!checkEmailPattern) {
            Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.your_email_not_correct), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

        } else if (questionsEdit.getSelectedItem().toString().equalsIgnoreCase(getResources().getString(R.string.select_ur_security_qn))) {
            Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.plz_select_security_qn), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else if (QuestionEditText.getVisibility() == View.VISIBLE && QuestionEditText.getText().toString().trim().equals("")) {
            Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.plz_enter_question), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else if (answerNewcomer.equals("")) {

            Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.plz_enter_ans_to_qn), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else if (repeatAnswer.equals("")) {

            Toast toast = Toast.makeText(getApplicationContext(), "Please enter your security answer again", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else if (answerNewcomer.length() < 8) {
            Toast.makeText(this, getResources().getString(R.string.security_ans_characters_length), Toast.LENGTH_LONG).show();
        } else if (repeatAnswer.length() < 8) {
            Toast.makeText(this, getResources().getString(R.string.security_ans_characters_length), Toast.LENGTH_LONG).show();
        } else if ((answerNewcomer.compareTo(repeatAnswer) != 0)) {
            Toast.makeText(this, "Your security answer doesn't match", Toast.LENGTH_LONG).show();
        } else {

            // The static MODE is set before launch so Change_Passcode opens in set mode. The email
            // and AES_KEY travel as extras.
            Change_Passcode.MODE = "set";
            Intent intent = new Intent(SignUp.this, Change_Passcode.class);
            intent.putExtra("setLoginPin",true);
            intent.putExtra("username",eMailNewcomer);
            intent.putExtra("key",AES_KEY);

            // The reply arrives in onActivityResult under PIN_REQUEST.
            startActivityForResult(intent, PIN_REQUEST);


        }
    }

    /**
     * Does nothing when checkNetworkConnection reports no connection. Otherwise it shows a
     * non-cancelable progress dialog that stays up until an error path or onPostExecute dismisses
     * it.
     */
    private void signUpProcess(String pin) {
        // A visible custom-question field means its typed text replaces the spinner text as the
        // question sent to the server.
        if (QuestionEditText.getVisibility() == View.VISIBLE) {
            questionNewcomer = QuestionEditText.getText().toString().trim();
        }
        if (GlobalApplication.checkNetworkConnection(SignUp.this)) {

            Log.e(TAG, "onClick: success");
            progressDialog = new ProgressDialog(SignUp.this);
            progressDialog.setMessage("Signing Up...");
            progressDialog.setCancelable(false);
            try {
                progressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            String userAgent = GlobalApplication.getAndroidDetail(getApplicationContext());

            // Network calls run on this worker thread. Every UI change is posted back through
            // runOnUiThread.
            new Thread() {
                public void run() {
                    try {
                        String requestURL = GlobalApplication.SERVER_URL + "/rest/authenticate";
                        // The app-level hashes from GlobalApplication are sent here, not the
                        // user's own details.
                        String postParameters = "username=" + GlobalApplication.app_hash1 + "&password="
                                + GlobalApplication.app_hash2;
                        // Captcha text is sent only after an earlier reply has supplied a captcha
                        // image.
                        if (captchBitMap != null) {
                            postParameters += "&captcha=" + URLEncoder.encode(et_captcha.getText().toString(), "UTF-8");
                        }
                        String httpContentType = "application/json";
                        String httpMethod = "POST";
                        String result = RequestManager.excuteRequest(requestURL, userAgent, postParameters, httpContentType, httpMethod, GlobalApplication.getDeviceHeader1(SignUp.this));


                        final JSONObject jsonObject = new JSONObject(result);

                        // Error branch. The captcha image is fetched on the worker thread first,
                        // then the UI thread shows the message, dismisses the dialog, shows the
                        // image and clears the input. The return stops the account request, so the
                        // user can retry with the captcha.
                        if (jsonObject.has("exception")) {
                            final Bitmap captchaImage = jsonObject.getJSONObject("exception").has("captcha")
                                    ? RequestManager.getImage(jsonObject.getJSONObject("exception").getString("captcha")) : null;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    try {

                                        Toast toast = Toast.makeText(getApplicationContext(), jsonObject.getJSONObject("exception").getString("message"), Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                        progressDialog.dismiss();
                                        if (jsonObject.getJSONObject("exception").has("captcha")) {
                                            captchBitMap = captchaImage;
                                            SignUp.this.runOnUiThread(new Runnable() {
                                                public void run() {

                                                    iv_captcha.setImageBitmap(captchBitMap);
                                                    ll_captcha.setVisibility(View.VISIBLE);
                                                    et_captcha.setText("");
                                                }
                                            });

                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            return;
                        }
                        // getString throws when "session" or "token" is missing. That lands in the
                        // catch below, which shows "Unexpected error." and closes the activity.
                        GlobalApplication.resultOfAuthenticating = jsonObject.getString("session");
                        GlobalApplication.AUTHTOKEN = jsonObject.getString("token");

                        // The record post runs on its own task. The progress dialog stays open
                        // until that task's onPostExecute.
                        AsyncTaskSignUp taskSignUp = new AsyncTaskSignUp(pin);
                        taskSignUp.execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast toast = Toast.makeText(getApplicationContext(), "Unexpected error.", Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                                finish();
                            }
                        });
                    }
                }
            }.start();

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the passcode screen continues. Otherwise the form stays as it is
        // and nothing is sent.
        if(requestCode == PIN_REQUEST && resultCode == RESULT_OK) {
            String pin = data.getStringExtra("pin");
            signUpProcess(pin);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.imgBack:
                onBackAction();
                break;
            case R.id.tvLicenseLink:
                Intent TosIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.product-site.example/legal/"));
                startActivity(TosIntent);
                break;
            case R.id.tvPrivacyLink:
                Intent privacyIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.product-site.example/privacy/"));
                startActivity(privacyIntent);
                break;
        }


    }

    /**
     * Posts the new user record. The constructor takes the email (lowercased and trimmed, as in
     * setUpPIN) and the first name from the fields. onPostExecute saves the account or shows the
     * server's error.
     */
    private class AsyncTaskSignUp extends AsyncTask<String, String, String> {
        String eMailNewcomer;

        String firstNameNewcomer;
        String pin;

        public AsyncTaskSignUp(String pin) {
            this.pin = pin;
            eMailNewcomer = eMailEditText.getText().toString().toLowerCase().trim();

            firstNameNewcomer = firstNameEditText.getText().toString();

        }

        @Override
        protected String doInBackground(String... arg0) {
            Log.e("", "sign up clicked");

            // The form body is built in three separately guarded blocks. If one block throws, its
            // fields are left out and the request is still sent with the rest.
            String userPostParam = "";

            byte[] keyBytes = Base64.decode(AES_KEY, Base64.DEFAULT);


            SecureRandom randomGen = new SecureRandom();
            // A fresh 32-byte salt is made for each request. The URL-safe encoder with padding
            // turns it into 44 characters.
            byte keySaltKeBytes[] = new byte[32];    // 256 bit
            randomGen.nextBytes(keySaltKeBytes);
            String keySalt = java.util.Base64.getUrlEncoder().encodeToString(keySaltKeBytes);


            int iterations = GlobalApplication.DefaultIterations;
            String requestURL = String.format(GlobalApplication.SERVER_URL + "/rest/user");
            try {
                userPostParam = "username=" + URLEncoder.encode(eMailNewcomer, "UTF-8")
                        + "&firstName=" + URLEncoder.encode(firstNameNewcomer, "UTF-8")
                        + "&iterations=" + iterations;
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            try {
                // The key hash comes from PBKDF2Key using this salt, the email and the iteration
                // count over the key bytes. The body carries the hash and salt, not the key
                // itself.
                String hashedKey = new PBKDF2Key(keySalt, eMailNewcomer, iterations).deriveKey(keyBytes);
                String keyHashStr = URLEncoder.encode(hashedKey, "UTF-8");

                userPostParam += "&keyHash=" + keyHashStr;
                userPostParam += "&keySalt=" + URLEncoder.encode(keySalt, "UTF-8");
            } catch (Exception e1) {
                e1.printStackTrace();

            }
            try {
                // The answer is lowercased before encryption, so "Blue Sky" and "blue sky" encrypt
                // the same text with the user's key.
                String encryptedAnswer = Tools.encrypt(keyBytes, answerNewcomer.toLowerCase().trim());


                userPostParam += "&forgotQuestion=" + URLEncoder.encode(questionNewcomer, "UTF-8");
                userPostParam += "&forgotKey=" + URLEncoder.encode(encryptedAnswer, "UTF-8");

            } catch (Exception e1) {
                e1.printStackTrace();
            }


            String httpContentType = "application/json";
            String httpMethod = "POST";

            // This request uses GlobalApplication.deviceHeader, while the authenticate call uses
            // getDeviceHeader1.
            String result = RequestManager.excuteRequest(requestURL, GlobalApplication.getAndroidDetail(SignUp.this), userPostParam, httpContentType, httpMethod, GlobalApplication.deviceHeader);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // UI work is skipped when the activity is already finishing or destroyed.
            if (!SignUp.this.isFinishing() && !SignUp.this.isDestroyed()) {
                // Any reply containing the text "exception" is treated as an error. The server's
                // message is shown if it parses, and a generic text if not. The return skips
                // saving and keeps the screen open.
                if (result.contains("exception")) {
                    progressDialog.dismiss();
                    try {
                        JSONObject obj = new JSONObject(result);
                        String msg = obj.getJSONObject("exception").getString("message");
                        ApplicationUtils.showDialog(SignUp.this, getResources().getString(R.string.error), msg);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ApplicationUtils.showDialog(SignUp.this, getResources().getString(R.string.error), "Unexpected error.");
                    }
                    return;
                }
                progressDialog.dismiss();

                // Read before lastUserId is written below. As a result, the welcome screen opens
                // only when no account was stored before this sign-up.
                boolean defaultAcc = getGlobalPreferences().contains("lastUserId");

                try {
                    JSONObject jsonObject = new JSONObject(result);

                    Bundle params = new Bundle();
                    FirebaseEvents.addFirebaseEvent(SignUp.this, "SING_UP", params);

                    // The server's "id" becomes the last-used user and keys that user's
                    // preferences, which hold the email, key and PIN. commit writes them
                    // synchronously before the screen closes.
                    int userId = jsonObject.getInt("id");
                    getGlobalPreferences().edit().putInt("lastUserId", userId).commit();
                    SharedPreferences pref = getUserPreferences(userId);
                    pref.edit()
                            .putString("username", eMailNewcomer)
                            .putString("key", AES_KEY)
                            .putString("pin", pin).commit();
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseEvents.addFirebaseEvent(SignUp.this, "EDIT_PROFILE", new Bundle());
                } finally {
                    makeUserLogin = true;
                    if (!defaultAcc) {
                        Intent intent = new Intent(SignUp.this, WelcomeScreenActivity.class);
                        startActivity(intent);
                    }
                    finish();
                }
            }
        }

    }

    /**
     * Binds the captcha views. It shows the container with the current image when a captcha is
     * held and hides it otherwise.
     */
    private void setCapthaLayout() {
        et_captcha = (EditText) findViewById(R.id.et_captcha);
        ll_captcha = (LinearLayout) findViewById(R.id.ll_captcha);
        iv_captcha = (ImageView) findViewById(R.id.iv_captcha);
        if (captchBitMap == null) {
            ll_captcha.setVisibility(View.GONE);
        } else {
            ll_captcha.setVisibility(View.VISIBLE);
            iv_captcha.setImageBitmap(captchBitMap);

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}
