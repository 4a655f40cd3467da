/*
 * Runs a six-digit PIN keypad whose behaviour is chosen by the static MODE and by flags in the
 * starting Intent. In "set" mode a PIN is typed twice and saved once both entries match; in "get"
 * mode it is checked against stored data; in "edit" mode the old PIN is verified and the screen
 * then switches to "set" for the new one. Each tap goes through onClick, which keeps Code_String
 * and How_many_digits_entered in step, lights the six markers and acts when the sixth digit
 * arrives. Saved PINs are encrypted entries in a JSON map in shared preferences, written by
 * setPassword and addPINToSP and read by getPassword. initControls also starts a keystore-backed
 * fingerprint scan that can close the screen, and a location dialog path starts background tasks
 * that geocode the device position and query weather for the city found.
 */
package com.log.me.once.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.hardware.fingerprint.FingerprintManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;

import com.github.curioustechizen.android.apppause.AbstractAppPauseActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.samsung.android.sdk.pass.SpassFingerprint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import com.log.me.once.R;
import com.log.me.once.content.SecurePreferences;
import com.log.me.once.extension.Tools;
import com.log.me.once.helpers.FingerprintHandler;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.helpers.TopExceptionHandler;
import com.log.me.once.utils.FirebaseEvents;
import com.log.me.once.utils.GoogleApiHelper;
import com.log.me.once.utils.Storage;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.READ_PHONE_STATE;

@RequiresApi(api = Build.VERSION_CODES.M)
public class Change_Passcode extends AbstractAppPauseActivity implements View.OnClickListener {

    /**
     * Static, so it is shared by every instance and read by onClick, initControls and
     * onBackPressed; callers set it before starting the activity. The code sets it back to "set"
     * after a successful unlock in the plain "get" path and after the old PIN is accepted in
     * "edit" mode, and it keeps that value for the next launch unless a caller changes it.
     */
    public static String MODE = "set";
    /**
     * Written by setPassword when a login PIN is set from an Intent that has a "key" extra but no
     * "email" extra; this class only writes it and never reads it back.
     */
    public static String pinForSignedUpUser = "";
    TextView txtPIN, txtOne, txtTwo, txtThree, txtFour, txtFive, txtSix, txtSeven, txtEight, txtNine, txtZero, txtEnterPinAgain, txtRecommended, tvOr;
    /**
     * Number of digits in Code_String, from 0 to 6. onClick acts when it reaches 6, and each mode
     * handled there either finishes the activity or sets the count back to 0.
     */
    int How_many_digits_entered;
    TextView tvTitle;

    ImageButton btnFingerPrint, btnPin;
    ImageView imgFirstDigit, imgSecondDigit, imgThirdDigit, imgFourthDigit, imgFifthDigit, imgSixthDigit, imgFingerPrint;

    ImageView ivBack;
    TextView tvmessage;
    int number_of_try = 1;
    /**
     * Digits typed so far. onClick rebuilds it from txtPIN at the start of every tap, so the text
     * view and this string are kept in step.
     */
    String Code_String = "";
    /**
     * First entry in "set" mode. While it is empty, the next six digits become the first entry;
     * otherwise they are compared with it. A mismatch does not clear it, so only the confirmation
     * has to be retyped until txtEnterPinAgain clears it.
     */
    String prevPIN = "";
    boolean isAndroidFingerPrint = false;
    boolean isSamsungFingerPrint = false;
    /**
     * Alias of the AES key that generateKey creates in the Android keystore and initCipher loads
     * back by the same name.
     */
    String KEY_NAME = "lmo_key";


    /**
     * llyoutPin and llyout_keypad are shown or hidden together by isFingerPrintVisible; in "set"
     * mode initControls makes both visible.
     */
    LinearLayout llrecommended, llyoutPin, llyout_keypad;
    SpassFingerprint mSpassFingerprint;
    /**
     * pref and deviceSharedPreferences are both opened in onCreate on the same file,
     * GlobalApplication.PREFS_NAME, and are passed side by side to Storage calls that take two
     * preference objects.
     */
    SharedPreferences pref;
    SharedPreferences deviceSharedPreferences;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Has to run before super.onCreate and setContentView, because a window feature can only
        // be requested before any content is added to the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // The permission request is asynchronous: the answer arrives later in
        // onRequestPermissionsResult, after the rest of onCreate has built the screen.
        checkForRequiredPermissions();
        deviceSharedPreferences = getSharedPreferences(GlobalApplication.PREFS_NAME, MODE_PRIVATE);
        pref = getSharedPreferences(GlobalApplication.PREFS_NAME, MODE_PRIVATE);

        // Replaces the default uncaught-exception handler for every thread in the process, not
        // only for this screen.
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(Change_Passcode.this));


        // A bundle is present only when the activity is being recreated. Each static global is
        // read back under the same key onSaveInstanceState wrote it with, so values held in
        // statics are restored after the process was stopped.
        if (null != savedInstanceState) {
            Starting.webURLs = savedInstanceState.getStringArrayList("webURLs");
            Starting.webURLs_type = savedInstanceState.getStringArrayList("webURLs_type");
            GlobalApplication.User_Score = savedInstanceState.getString("User_Score");
            GlobalApplication.loginTime = savedInstanceState.getLong("loginTime");
            GlobalApplication.validCertificate = savedInstanceState.getString("validCertificate");
            GlobalApplication.issuedByCertificate = savedInstanceState.getString("issuedByCertificate");
            GlobalApplication.issuedToCertificate = savedInstanceState.getString("issuedToCertificate");
            GlobalApplication.isSetX509Certificate = savedInstanceState.getBoolean("isSetX509Certificate");
            GlobalApplication.externalURL = savedInstanceState.getString("externalURL");
            GlobalApplication.User_Image = savedInstanceState.getString("User_Image");
            GlobalApplication.User_Name = savedInstanceState.getString("User_Name");
            GlobalApplication.user_id = savedInstanceState.getString("user_id");
            GlobalApplication.User_Referrals_Number = savedInstanceState.getString("User_Referrals_Number");
            GlobalApplication.User_Sites_Number = savedInstanceState.getString("User_Sites_Number");
            GlobalApplication.User_Days = savedInstanceState.getString("User_Days");
            GlobalApplication.user_licence_count = savedInstanceState
                    .getInt("user_licence_count");
            GlobalApplication.resultOfAuthenticating = savedInstanceState
                    .getString("resultOfAuthenticating");
            GlobalApplication.userAgent = savedInstanceState
                    .getString("userAgent");


            // doGrid falls back to true when its key is missing; the other booleans fall back to
            // false.
            Dashboard.doGrid = savedInstanceState.getBoolean("doGrid", true);
            Setting.doBrowserSetting = savedInstanceState.getBoolean("doBrowserSetting");
            Setting.doCert = savedInstanceState.getBoolean("doCert");
            Setting.doInvite = savedInstanceState.getBoolean("doInvite");
            Setting.doProfileSetting = savedInstanceState.getBoolean("doProfileSetting");
            GlobalApplication.auto_logout_time = savedInstanceState.getInt("auto_logout_time");

            GlobalApplication.key = savedInstanceState.getString("key");
            // The saved tab name switches on the matching Setting flag; a name matching none of
            // the four leaves the flags as restored just above.
            GlobalApplication.Settings_cur_tab = savedInstanceState
                    .getString("Settings_cur_tab");
            if (GlobalApplication.Settings_cur_tab.equals("doProfileSetting")) {
                Setting.doProfileSetting = true;
            } else if (GlobalApplication.Settings_cur_tab.equals("doBrowserSetting")) {
                Setting.doBrowserSetting = true;
            } else if (GlobalApplication.Settings_cur_tab.equals("doInvite")) {
                Setting.doInvite = true;
            } else if (GlobalApplication.Settings_cur_tab.equals("doCert")) {
                Setting.doCert = true;
            }
        }

        // The layout has to be set before initControls, which looks up every view by id.
        setContentView(R.layout.change_passcode_new);
        initControls();
    }

    /**
     * Binds the keypad, picks the prompt from the Intent flags and MODE, chooses between keypad
     * and fingerprint view, and then creates the keystore key and starts a fingerprint scan. The
     * scan is started whatever MODE is, but its success callback closes the screen only while the
     * fingerprint image is visible and the user's choice says fingerprint.
     */
    private void initControls() {
        AdView mAdView = findViewById(R.id.adViewGoogle);
        // With ads turned off, the view is only hidden and no ad request is sent.
        if (!GlobalApplication.showAds) {
            mAdView.setVisibility(View.GONE);
        } else {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }

        ivBack = (ImageView) findViewById(R.id.iv_back_change_passcode);
        ivBack.setOnClickListener(this);
        tvTitle = (TextView) findViewById(R.id.txtTitle);
        imgFirstDigit = (ImageView) findViewById(R.id.imgFirstDigit);
        imgSecondDigit = (ImageView) findViewById(R.id.imgSecondDigit);
        imgThirdDigit = (ImageView) findViewById(R.id.imgThirdDigit);
        imgFourthDigit = (ImageView) findViewById(R.id.imgFourthDigit);
        imgFifthDigit = (ImageView) findViewById(R.id.imgFifthDigit);
        imgSixthDigit = (ImageView) findViewById(R.id.imgSixthDigit);


        imgDelete = (ImageView) findViewById(R.id.imgDelete);
        imgDelete.setOnClickListener(this);

        txtPIN = (TextView) findViewById(R.id.txtPIN);
        txtOne = (TextView) findViewById(R.id.txtOne);
        txtOne.setOnClickListener(this);
        txtTwo = (TextView) findViewById(R.id.txtTwo);
        txtTwo.setOnClickListener(this);
        txtThree = (TextView) findViewById(R.id.txtThree);
        txtThree.setOnClickListener(this);
        txtFour = (TextView) findViewById(R.id.txtFour);
        txtFour.setOnClickListener(this);
        txtFive = (TextView) findViewById(R.id.txtFive);
        txtFive.setOnClickListener(this);
        txtSix = (TextView) findViewById(R.id.txtSix);
        txtSix.setOnClickListener(this);
        txtSeven = (TextView) findViewById(R.id.txtSeven);
        txtSeven.setOnClickListener(this);
        txtEight = (TextView) findViewById(R.id.txtEight);
        txtEight.setOnClickListener(this);
        txtNine = (TextView) findViewById(R.id.txtNine);
        txtNine.setOnClickListener(this);
        txtZero = (TextView) findViewById(R.id.txtZero);
        txtZero.setOnClickListener(this);

        tvmessage = (TextView) findViewById(R.id.tvmessage);
        tvmessage2 = (TextView) findViewById(R.id.tvMessage2);
        llrecommended = (LinearLayout) findViewById(R.id.llrecommended);
        txtEnterPinAgain = (TextView) findViewById(R.id.txtEnterPinAgain);
        txtEnterPinAgain.setOnClickListener(this);
        // txtEnterPinAgain and tvOr start invisible, and onClick hides them again after a restart
        // or a first entry.
        txtEnterPinAgain.setVisibility(View.INVISIBLE);

        tvOr = (TextView) findViewById(R.id.tvOr);
        tvOr.setOnClickListener(this);
        tvOr.setVisibility(View.INVISIBLE);


        txtRecommended = (TextView) findViewById(R.id.txtRecommended);
        txtRecommended.setPaintFlags(txtRecommended.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG); //Make text underline

        // Setting a login PIN shows the recommendation row with its text. Getting a login PIN,
        // "edit" mode or a passcode check shows the same row with txtRecommended hidden. Any other
        // case hides the row.
        if (setForLoginPIN()) {
            tvmessage.setText(getResources().getString(R.string.enter_pin_which_will_used_for_login));
            llrecommended.setVisibility(View.VISIBLE);
        } else if (getForLoginPIN() || MODE.equals("edit") || getPasscode()) {
            tvmessage.setText(getResources().getString(R.string.enter_pin_you_set_for_login));
            tvmessage.setVisibility(View.VISIBLE);
            llrecommended.setVisibility(View.VISIBLE);
            txtRecommended.setVisibility(View.GONE);
        } else {
            llrecommended.setVisibility(View.GONE);
        }

        imgFingerPrint = findViewById(R.id.imgFingerPrint);
        btnFingerPrint = findViewById(R.id.btnFingerPrint);
        btnPin = findViewById(R.id.btnPin);
        llyoutPin = (LinearLayout) findViewById(R.id.llyoutPin);
        llyout_keypad = (LinearLayout) findViewById(R.id.llyout_keypad);

        // This editor is shared by the two button listeners below, which store the user's choice
        // in "IsFingerPrintEnable".
        editor = pref.edit();

        // Creating a PIN never offers fingerprint. In the other modes the fingerprint view is
        // shown only when both "fingerPrintEnabled" and "IsFingerPrintEnable" are true; otherwise
        // the keypad is shown.
        if (MODE.equalsIgnoreCase("set")) {
            btnFingerPrint.setVisibility(View.GONE);
            btnPin.setVisibility(View.GONE);
            imgFingerPrint.setVisibility(View.GONE);
            llyoutPin.setVisibility(View.VISIBLE);
            llyout_keypad.setVisibility(View.VISIBLE);
            tvmessage2.setText("Create a PIN");
            tvmessage2.setVisibility(View.VISIBLE);
        } else {
            if (pref.getBoolean("fingerPrintEnabled", false)) {
                if (pref.getBoolean("IsFingerPrintEnable", false)) {
                    isFingerPrintVisible(true);
                } else {
                    isFingerPrintVisible(false);
                }
            } else {
                isFingerPrintVisible(false);
            }
        }

        btnFingerPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing "fingerPrintEnabled" entry counts as enabled here. The choice is
                // committed before the view switches, so the scan callbacks already read the new
                // value.
                if (pref.getBoolean("fingerPrintEnabled", true)) {
                    editor.putBoolean("IsFingerPrintEnable", true);
                    editor.commit();
                    isFingerPrintVisible(true);
                } else {
                    Toast.makeText(Change_Passcode.this, "Please Enable Fingerprint", Toast.LENGTH_SHORT).show();
                }
            }
        });
        btnPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choosing PIN stores false, which also stops a later fingerprint match from
                // closing the screen, because onAuthenticated checks this flag.
                editor.putBoolean("IsFingerPrintEnable", false);
                editor.commit();
                isFingerPrintVisible(false);
            }
        });

        // The class is marked as needing API 23, the level where FingerprintManager and
        // KeyGenParameterSpec exist; below it the keypad view is shown and no scan is set up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);

            // When there is no fingerprint service or no sensor, all fingerprint controls are
            // hidden and the PIN dots are made visible.
            if (fingerprintManager != null) {
                if (!fingerprintManager.isHardwareDetected()) {
                    imgFingerPrint.setVisibility(View.GONE);
                    btnFingerPrint.setVisibility(View.GONE);
                    btnPin.setVisibility(View.GONE);
                    llyoutPin.setVisibility(View.VISIBLE);
                }
            } else {
                imgFingerPrint.setVisibility(View.GONE);
                btnFingerPrint.setVisibility(View.GONE);
                btnPin.setVisibility(View.GONE);
                llyoutPin.setVisibility(View.VISIBLE);
            }

            // The key and the scan are set up only when the device has a secure lock screen;
            // otherwise a long toast is shown and no scan starts.
            if (keyguardManager.isKeyguardSecure() && keyguardManager != null) {
                try {
                    // Failures here are only printed. initCipher still runs afterwards, and
                    // anything it throws is caught by the outer catch below.
                    generateKey();
                } catch (FingerprintException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // initCipher returns false when the key was permanently invalidated, and then
                    // no scan is started. The CryptoObject ties the scan to the cipher built from
                    // the keystore key.
                    if (initCipher()) {
                        cryptoObject = new FingerprintManager.CryptoObject(cipher);

                        FingerprintHandler helper = new FingerprintHandler(this, new FingerprintHandler.Callback() {

                            @Override
                            public void onAuthenticated() {
                                // Both checks have to hold, so a match while the keypad is
                                // showing, or after the user chose PIN, is ignored. finish runs
                                // without setResult here, so the caller receives RESULT_CANCELED.
                                if (pref.getBoolean("IsFingerPrintEnable", false) && imgFingerPrint.getVisibility() == View.VISIBLE) {
                                    Change_Passcode.this.finish();
                                }
                            }


                            @Override
                            public void onError() {
                                Log.e("Fingerprint", "onError: " + pref.getBoolean("IsFingerPrintEnable", false));
                                // The same gate as onAuthenticated, so errors are shown to the
                                // user only while the fingerprint view is active. The log line is
                                // written in every case.
                                if (pref.getBoolean("IsFingerPrintEnable", false) && imgFingerPrint.getVisibility() == View.VISIBLE) {
                                    Toast.makeText(Change_Passcode.this, "User does not exist or invalid fingerprint.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        try {
                            // A failure to start the scan is printed only, and the keypad keeps
                            // working.
                            helper.startAuth(fingerprintManager, cryptoObject);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(this, R.string.err_lock_screen, Toast.LENGTH_LONG).show();
            }
        } else {
            isFingerPrintVisible(false);
        }
    }

    SharedPreferences.Editor editor;
    ImageView imgDelete;

    /**
     * Holds the result of getPassword in "get" mode, or the key found by the edit-mode check. In
     * the edit flow it keeps that key after MODE becomes "set", so setPassword can store the same
     * key under the new PIN.
     */
    String key;
    private KeyStore keyStore;
    private KeyGenerator keyGenerator;
    private Cipher cipher;
    private FingerprintManager.CryptoObject cryptoObject;
    private FingerprintManager fingerprintManager;
    private KeyguardManager keyguardManager;
    private TextView tvmessage2;

    /**
     * Creates an AES key under KEY_NAME in the Android keystore, for CBC with PKCS7 padding, that
     * needs user authentication before use. initControls calls it each time the screen is built.
     * keyStore stays set for initCipher, and every checked keystore or provider error is printed
     * and rethrown as FingerprintException.
     */
    @SuppressLint("TrulyRandom")
    @TargetApi(Build.VERSION_CODES.M)
    private void generateKey() throws FingerprintException {
        try {
            // Obtain a reference to the Keystore using the standard Android keystore container identifier (“AndroidKeystore”)//
            keyStore = KeyStore.getInstance("AndroidKeyStore");

            //Obtain the key generator//
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

            //Initialize an empty KeyStore//
            keyStore.load(null);

            //Initialize the KeyGenerator//
            keyGenerator.init(new

                    //Specify the operation(s) this key can be used for//
                            KeyGenParameterSpec.Builder(KEY_NAME,
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)

                            //Configure this key so that the user has to confirm their identity with a fingerprint each time they want to use it//
                            .setUserAuthenticationRequired(true)
                            .setEncryptionPaddings(
                                    KeyProperties.ENCRYPTION_PADDING_PKCS7)
                            .build());

            //Generate the key//
            keyGenerator.generateKey();

        } catch (KeyStoreException
                | NoSuchAlgorithmException
                | NoSuchProviderException
                | InvalidAlgorithmParameterException
                | CertificateException
                | IOException exc) {
            exc.printStackTrace();
            // The caught exception is kept as the cause, so its stack trace travels with the
            // wrapper.
            throw new FingerprintException(exc);
        }
    }

    /**
     * Builds an AES/CBC/PKCS7 cipher and initialises it for encryption with the key stored under
     * KEY_NAME. It returns true on success and false only for KeyPermanentlyInvalidatedException;
     * every other failure is rethrown as RuntimeException, which initControls catches. It needs
     * generateKey to have set keyStore first.
     */
    @SuppressLint("TrulyRandom")
    @TargetApi(Build.VERSION_CODES.M)
    public boolean initCipher() {
        try {
            try {
                //Obtain a cipher instance and configure it with the properties required for fingerprint authentication//
                cipher = Cipher.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES + "/"
                                + KeyProperties.BLOCK_MODE_CBC + "/"
                                + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            } catch (Exception e) {
                // Without a cipher for this transformation nothing can go on, so the failure is
                // rethrown at once.
                throw new RuntimeException("Failed to get Cipher", e);
            }
            try {
                // The Android keystore is loaded with a null parameter, because it has no stream
                // or password to load from.
                keyStore.load(null);
                // The key has no password, so null is passed. For an alias that does not exist
                // getKey returns null, and the init call below then throws.
                SecretKey key = (SecretKey) keyStore.getKey(KEY_NAME, null);
                // KeyPermanentlyInvalidatedException is a subclass of InvalidKeyException, so it
                // has to be caught before the multi-catch below for false to be returned.
                cipher.init(Cipher.ENCRYPT_MODE, key);

                //Return true if the cipher has been initialized successfully//
                return true;
            } catch (KeyPermanentlyInvalidatedException e) {

                //Return false if cipher initialization failed//
                return false;
            } catch (KeyStoreException
                    | CertificateException
                    | UnrecoverableKeyException
                    | IOException
                    | NoSuchAlgorithmException
                    | InvalidKeyException e) {
                throw new RuntimeException("Failed to init Cipher", e);
            } catch (Exception e) {
                throw new RuntimeException("Failed to init Cipher", e);
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }

    /**
     * A checked wrapper used by generateKey, so its caller handles one exception type for all
     * keystore setup failures.
     */
    private class FingerprintException extends Exception {
        public FingerprintException(Exception e) {
            super(e);
        }
    }

    /**
     * With a "startTraining" extra, Back goes on to the next onboarding screen: Starting if
     * "shown" is set, otherwise QuickTrainingActivity with "hideTopbar". "set" and "edit" modes
     * and the setLoginPin and getLoginPin flows go back normally. In every other case, such as
     * plain "get" mode or a getPasscode check in "get" mode, Back does nothing.
     */
    @Override
    public void onBackPressed() {
        if (getIntent() != null && getIntent().hasExtra("startTraining")) {
            Intent old = null;
            if (getSharedPreferences(GlobalApplication.PREFS_NAME, MODE_PRIVATE).getBoolean("shown", false)) {
                old = new Intent(this, Starting.class);
            } else {
                old = new Intent(this, QuickTrainingActivity.class);
                old.putExtra("hideTopbar", true);
            }
            startActivity(old);
            // finish follows startActivity, so this screen does not stay under the next one.
            finish();
        } else if (MODE.equals("set") || getForLoginPIN() || setForLoginPIN() || MODE.equals("edit")) {
            super.onBackPressed();
        }
    }

    public static void addPINToSP(SharedPreferences deviceSharedPreferences, String pin, String email) {
        try {
            JSONObject pinArray;
            if (deviceSharedPreferences.contains("pinForLoginArray")) {
                pinArray = new JSONObject(Storage.getString("pinForLoginArray", deviceSharedPreferences, deviceSharedPreferences));
            } else {
                pinArray = new JSONObject();
            }
            JSONObject j = new JSONObject();

            try {
                j.put("pin", pin);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            pinArray.put(email, j);
            pinArray.put(Storage.getString("userId", deviceSharedPreferences, deviceSharedPreferences), j);
            Storage.putString("pinForLoginArray", pinArray.toString(), deviceSharedPreferences, deviceSharedPreferences);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the presence of the "setLoginPin" extra counts, not its value; the same holds for the
     * other flag checks below.
     */
    public boolean setForLoginPIN() {
        if (getIntent() != null && getIntent().hasExtra("setLoginPin")) {
            return true;
        }
        return false;
    }

    /**
     * True when the "editLoginPin" extra is present. It selects the branch in setPassword that
     * reuses the key found by the edit-mode check.
     */
    public boolean editLoginPin() {
        if (getIntent() != null && getIntent().hasExtra("editLoginPin")) {
            return true;
        }
        return false;
    }

    /**
     * Stores the confirmed PIN; onClick calls it once both entries match. Setting a login PIN
     * passes the Intent's "key" and the PIN to Tools.encrypt and stores the result under the
     * e-mail, or in pinForSignedUpUser when there is no e-mail. Editing does the same with the
     * field key. Afterwards the PIN digits themselves go into per-account storage, either as a
     * whole account on recovery or into that account's existing preferences.
     */
    public void setPassword() {
        if (setForLoginPIN()) {
            Intent old = getIntent();
            if (old != null && old.hasExtra("key")) {
                try {
                    // An empty PIN stores nothing in this branch, and the account step at the end
                    // still runs.
                    if (Code_String != null && !Code_String.isEmpty()) {
                        String encryptedText = Tools.encrypt(old.getStringExtra("key"), Code_String);
                        if (old.hasExtra("email")) {
                            addPINToSP(deviceSharedPreferences, encryptedText, getIntent().getStringExtra("email"));
                        } else {
                            // Without an e-mail there is nothing to key the map entry by, so the
                            // encrypted value is left in the static field.
                            pinForSignedUpUser = encryptedText;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (editLoginPin()) {
            try {
                JSONObject pinArray;

                // This branch relies on key having been filled by the "edit" check in onClick
                // before MODE switched to "set". The read and the write go through pref, the same
                // file as deviceSharedPreferences.
                if (pref.contains("pinForLoginArray")) {
                    pinArray = new JSONObject(Storage.getString("pinForLoginArray", pref, deviceSharedPreferences));
                } else {
                    pinArray = new JSONObject();
                }
                JSONObject j = new JSONObject();

                try {
                    j.put("pin", Tools.encrypt(key, Code_String));
                    // The toast appears only after Tools.encrypt returns. If it throws, j stays
                    // empty, and the empty object is still stored under both keys below.
                    Toast.makeText(Change_Passcode.this, R.string.your_pin_changed, Toast.LENGTH_LONG).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The same two-key scheme as addPINToSP: one entry under the Intent's e-mail and
                // one under the stored "userId".
                pinArray.put(getIntent().getStringExtra("email"), j);
                pinArray.put(Storage.getString("userId", pref, deviceSharedPreferences), j);
                Storage.putString("pinForLoginArray", pinArray.toString(), pref, deviceSharedPreferences);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The login screen and the PIN requests read the PIN from the account's own preferences.
        if (getIntent().hasExtra("account_recovery")) {
            // Recovery takes priority. Otherwise the PIN is written only when LogMeOnceActivity
            // returns preferences for that e-mail; with no such account this step is skipped.
            storeAccount(getIntent());
        } else if (getIntent().hasExtra("email") && LogMeOnceActivity.accountPreferences(getIntent().getStringExtra("email")) != null) {
            // commit writes synchronously, so the value is saved before setPassword returns and
            // onClick finishes the screen.
            LogMeOnceActivity.accountPreferences(getIntent().getStringExtra("email")).edit().putString("pin", Code_String).commit();
        }
    }

    /**
     * Recovery and pairing: the account becomes this device's last user, with its PIN, key,
     * e-mail and domain under the keys SplashActivity, Config and the login screen read.
     */
    private void storeAccount(Intent intent) {
        // A missing "user" extra gives id 0.
        int userId = intent.getIntExtra("user", 0);
        SecurePreferences.createByUserId(userId, this).edit().putString("pin", Code_String)
                .putString("key", intent.getStringExtra("key")).putString("username", intent.getStringExtra("username"))
                .putString("domain", intent.getStringExtra("domain")).commit();
        SharedPreferences global = SecurePreferences.create(SecurePreferences.GlobalName, this);
        // The set returned by getStringSet must not be changed in place, so a copy is edited.
        // Adding an id that is already present leaves the set as it was.
        Set<String> users = new HashSet<>(global.getStringSet("users", new HashSet<String>()));
        users.add(String.valueOf(userId));
        // Both values go into one commit, so lastUserId and users are updated together.
        global.edit().putInt("lastUserId", userId).putStringSet("users", users).commit();
    }

    /**
     * True when the "getPasscode" extra is present. In "get" mode, onClick then counts an empty
     * getPassword result as a wrong PIN.
     */
    public boolean getPasscode() {
        if (getIntent() != null && getIntent().hasExtra("getPasscode")) {
            return true;
        }
        return false;
    }

    /**
     * True when the "getLoginPin" extra is present. In "get" mode, onClick then returns whatever
     * getPassword yields as the activity result.
     */
    public boolean getForLoginPIN() {
        if (getIntent() != null && getIntent().hasExtra("getLoginPin")) {
            return true;
        }
        return false;

    }

    /**
     * Looks the stored entry up by the Intent's e-mail first, then by the stored "userId", and
     * passes its "pin" and the typed digits to Tools.decrypt. It returns "" when neither flag is
     * set, when no map or matching entry exists, or when any step throws. Code_String has to hold
     * the full six digits before the call.
     */
    public String getPassword() {
        if (getForLoginPIN() || getPasscode()) {
            if (pref.contains("pinForLoginArray")) {
                try {
                    JSONObject pinArray = new JSONObject(Storage.getString("pinForLoginArray", pref, deviceSharedPreferences));
                    String email = getIntent().getStringExtra("email");
                    if (pinArray.has(email)) {
                        return Tools.decrypt(pinArray.getJSONObject(email).getString("pin"), Code_String);
                    } else if (pinArray.has(Storage.getString("userId", pref, deviceSharedPreferences))) {
                        return Tools.decrypt(pinArray.getJSONObject(Storage.getString("userId", pref, deviceSharedPreferences)).getString("pin"), Code_String);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return "";
    }

    /**
     * Handles keypad, delete, back and restart taps. Code_String is first rebuilt from txtPIN and
     * then changed by the tap, the markers then show the count, and at six digits MODE decides
     * what happens. Any clicked view other than the three handled first is treated as a digit key,
     * and its text is appended.
     */
    @Override
    public void onClick(View v) {
        // Read first, so that a delete or a digit tap works on exactly what is on screen.
        Code_String = txtPIN.getText().toString();

        // Restart clears prevPIN, so the next six digits count as a new first entry rather than a
        // confirmation.
        if (v == txtEnterPinAgain) {
            tvmessage.setText(getResources().getString(R.string.enter_pin_which_will_used_for_login));
            prevPIN = "";
            How_many_digits_entered = 0;

            resetTopMarkers();

            txtPIN.setText("");
            txtEnterPinAgain.setVisibility(View.INVISIBLE);
            tvOr.setVisibility(View.INVISIBLE);
        } else if (v == imgDelete) {
            // Ignored at zero, so substring is never called with an end index of -1 on an empty
            // string.
            if (How_many_digits_entered > 0) {
                Code_String = Code_String.substring(0, Code_String.length() - 1);
                How_many_digits_entered--;
                txtPIN.setText(Code_String);
            }

        } else if (v == ivBack) {
            finish();
        } else {
            // Appends the key's label; e.g. "12" plus "3" gives "123" and the count goes from 2 to
            // 3.
            String key_pressed = ((TextView) v).getText().toString();
            txtPIN.setText(Code_String + key_pressed);
            How_many_digits_entered++;
            Code_String = txtPIN.getText().toString();
        }
        // For a count n, markers one to n are shown as selected and the rest as empty; e.g. 4
        // fills the first four and clears the last two, and 0 clears all six.
        if (How_many_digits_entered == 0) {
            imgFirstDigit.setImageResource(R.drawable.pin_small_digit_bg);
            imgSecondDigit.setImageResource(R.drawable.pin_small_digit_bg);
            imgThirdDigit.setImageResource(R.drawable.pin_small_digit_bg);
            imgFourthDigit.setImageResource(R.drawable.pin_small_digit_bg);
            imgFifthDigit.setImageResource(R.drawable.pin_small_digit_bg);
            imgSixthDigit.setImageResource(R.drawable.pin_small_digit_bg);
        } else if (How_many_digits_entered == 1) {
            imgFirstDigit.setImageResource(R.drawable.ic_pin_small_digit_bg_selected);
            imgSecondDigit.setImageResource(R.drawable.pin_small_digit_bg);
            imgThirdDigit.setImageResource(R.drawable.pin_small_digit_bg);
            imgFourthDigit.setImageResource(R.drawable.pin_small_digit_bg);
            imgFifthDigit.setImageResource(R.drawable.pin_small_digit_bg);
            imgSixthDigit.setImageResource(R.drawable.pin_small_digit_bg);
        } else if (How_many_digits_entered == 2) {
            imgFirstDigit.setImageResource(R.drawable.ic_pin_small_digit_bg_selected);
            imgSecondDigit.setImageResource(R.drawable.ic_pin_small_digit_bg_selected);
            imgThirdDigit.setImageResource(R.drawable.pin_small_digit_bg);
            imgFourthDigit.setImageResource(R.drawable.pin_small_digit_bg);
            imgFifthDigit.setImageResource(R.drawable.pin_small_digit_bg);
            imgSixthDigit.setImageResource(R.drawable.pin_small_digit_bg);
        } else if (How_many_digits_entered == 3) {
            imgFirstDigit.setImageResource(R.drawable.ic_pin_small_digit_bg_selected);
            imgSecondDigit.setImageResource(R.drawable.ic_pin_small_digit_bg_selected);
            imgThirdDigit.setImageResource(R.drawable.ic_pin_small_digit_bg_selected);
            imgFourthDigit.setImageResource(R.drawable.pin_small_digit_bg);
            imgFifthDigit.setImageResource(R.drawable.pin_small_digit_bg);
            imgSixthDigit.setImageResource(R.drawable.pin_small_digit_bg);
        } else if (How_many_digits_entered == 4) {
            imgFirstDigit.setImageResource(R.drawable.ic_pin_small_digit_bg_selected);
            imgSecondDigit.setImageResource(R.drawable.ic_pin_small_digit_bg_selected);
            imgThirdDigit.setImageResource(R.drawable.ic_pin_small_digit_bg_selected);
            imgFourthDigit.setImageResource(R.drawable.ic_pin_small_digit_bg_selected);
            imgFifthDigit.setImageResource(R.drawable.pin_small_digit_bg);
            imgSixthDigit.setImageResource(R.drawable.pin_small_digit_bg);
        } else if (How_many_digits_entered == 5) {
            imgFirstDigit.setImageResource(R.drawable.ic_pin_small_digit_bg_selected);
            imgSecondDigit.setImageResource(R.drawable.ic_pin_small_digit_bg_selected);
            imgThirdDigit.setImageResource(R.drawable.ic_pin_small_digit_bg_selected);
            imgFourthDigit.setImageResource(R.drawable.ic_pin_small_digit_bg_selected);
            imgFifthDigit.setImageResource(R.drawable.ic_pin_small_digit_bg_selected);
            imgSixthDigit.setImageResource(R.drawable.pin_small_digit_bg);
        } else if (How_many_digits_entered == 6) {
            imgFirstDigit.setImageResource(R.drawable.ic_pin_small_digit_bg_selected);
            imgSecondDigit.setImageResource(R.drawable.ic_pin_small_digit_bg_selected);
            imgThirdDigit.setImageResource(R.drawable.ic_pin_small_digit_bg_selected);
            imgFourthDigit.setImageResource(R.drawable.ic_pin_small_digit_bg_selected);
            imgFifthDigit.setImageResource(R.drawable.ic_pin_small_digit_bg_selected);
            imgSixthDigit.setImageResource(R.drawable.ic_pin_small_digit_bg_selected);
        }

        // Six digits complete an entry; shorter entries only update the display.
        if (How_many_digits_entered == 6) {

            if (MODE.equals("set")) {
                txtEnterPinAgain.setVisibility(View.INVISIBLE);
                // First entry: it is kept in prevPIN and the display is cleared for the
                // confirmation. Login-PIN flows change the prompt in tvmessage2 and
                // txtRecommended; other flows change tvmessage.
                if (prevPIN.equals("")) {
                    prevPIN = Code_String;
                    How_many_digits_entered = 0;

                    resetTopMarkers();

                    txtPIN.setText("");
                    if (setForLoginPIN() || editLoginPin()) {
                        tvmessage2.setText(R.string.confirm_passcode);
                        txtRecommended.setText("Confirm PIN to Protect Your Account");
                    } else {
                        tvmessage.setText(getResources().getString(R.string.repeat_passcode));
                        tvmessage.setVisibility(View.VISIBLE);
                    }

                    Code_String = "";
                } else if (prevPIN.equals(Code_String)) {
                    GlobalApplication.pin = Code_String;


                    setPassword();
                    boolean loginScreenMissing = false;
                    // Recovery: the Intent's key goes to SignUp.AES_KEY and the username into the
                    // login screen's name field. When that field does not exist,
                    // WelcomeScreenActivity is started with the e-mail, after any training screen
                    // below.
                    if (getIntent() != null && getIntent().hasExtra("account_recovery")) {
                        SignUp.AES_KEY = getIntent().getStringExtra("key");

                        if (LogMeOnceActivity.loginName != null) {
                            LogMeOnceActivity.loginName.setText(getIntent().getStringExtra("username"));
                        } else {
                            loginScreenMissing = true;
                        }
                        // makeUserLogin is set on every recovery, whether or not the login field
                        // existed.
                        SignUp.makeUserLogin = true;
                    }

                    // The same onboarding choice as onBackPressed, but here the screen is closed
                    // later by the finish below. The sign-up event is logged only on the
                    // QuickTrainingActivity path.
                    if (getIntent() != null && getIntent().hasExtra("startTraining")) {
                        Intent old = null;
                        if (getSharedPreferences(GlobalApplication.PREFS_NAME, MODE_PRIVATE).getBoolean("shown", false)) {
                            old = new Intent(this, Starting.class);
                        } else {
                            old = new Intent(this, QuickTrainingActivity.class);
                            old.putExtra("hideTopbar", true);
                            FirebaseEvents.addFirebaseEvent(this, "SING_UP", new Bundle());
                        }
                        startActivity(old);
                    }
                    if (loginScreenMissing) {
                        Intent intent = new Intent(this, WelcomeScreenActivity.class);
                        intent.putExtra("email", getIntent().getStringExtra("email"));
                        startActivity(intent);
                    }
                    // SignUp waits for the new PIN in its onActivityResult.
                    setResult(RESULT_OK, new Intent().putExtra("pin", Code_String));
                    finish();
                } else {
                    // Mismatch, e.g. 482913 and then 482914: only the confirmation is cleared.
                    // prevPIN stays, so the next six digits are compared with 482913 again.
                    if (setForLoginPIN()) {
                        tvmessage.setText(getResources().getString(R.string.wrong_pin));
                    } else {
                        tvmessage.setText(getResources().getString(R.string.wrong_passcode));
                    }
                    tvmessage.setVisibility(View.VISIBLE);

                    Code_String = "";
                    How_many_digits_entered = 0;

                    resetTopMarkers();

                    txtPIN.setText("");
                }

            } else if (MODE.equals("get")) {
                // Whatever getPassword decrypted, "" included, is returned as "result" with
                // RESULT_OK, and the caller decides what it means. The typed PIN is also kept in
                // GlobalApplication.pin.
                if (getForLoginPIN()) {
                    key = getPassword();
                    GlobalApplication.pin = Code_String;
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("result", key);
                    setResult(RESULT_OK, resultIntent);
                    finish();

                } else if (getPasscode()) {
                    // "" means no stored entry or a failed decrypt, so the entry is cleared for
                    // another try; any other result just closes the screen.
                    key = getPassword();
                    if (key.equals("")) {
                        Code_String = "";
                        How_many_digits_entered = 0;

                        resetTopMarkers();

                        txtPIN.setText("");
                        tvmessage.setText(getResources().getString(R.string.wrong_pin));
                        tvmessage.setVisibility(View.VISIBLE);
                    } else {
                        finish();
                    }
                } else {
                    if (getPassword().equals(Code_String)) {
                        MODE = "set";
                        finish();

                        Starting.stopHandler2();
                        Starting.startHandler2();
                    } else {

                        tvmessage.setText(getResources().getString(R.string.wrong_passcode));
                        tvmessage.setVisibility(View.VISIBLE);

                        number_of_try++;
                        Code_String = "";
                        How_many_digits_entered = 0;

                        resetTopMarkers();

                        txtPIN.setText("");
                    }
                }
            } else if (MODE.equals("edit")) {
                // getKeyForPIN checks the old PIN: "" means a wrong PIN, "Not found" means no PIN
                // is registered, and any other value is the key, which stays in the field.
                key = LoginRequestPushNotification.getKeyForPIN(deviceSharedPreferences,
                        pref, getIntent().getStringExtra("email"), Code_String);
                if (key.equals("")) {
                    tvmessage.setText(getResources().getString(R.string.wrong_pin));
                    tvmessage.setVisibility(View.VISIBLE);

                    Code_String = "";
                    How_many_digits_entered = 0;

                    resetTopMarkers();

                    txtPIN.setText("");
                } else if (key.equals("Not found")) {
                    // With no registered PIN the entry is cleared and MODE stays "edit", so
                    // another six digits run the same check again.
                    Toast.makeText(Change_Passcode.this, R.string.pin_not_registered, Toast.LENGTH_LONG).show();

                    Code_String = "";
                    How_many_digits_entered = 0;

                    resetTopMarkers();

                    txtPIN.setText("");
                } else {
                    // MODE becomes "set" while prevPIN is still empty, so the next six digits
                    // become the first entry of the new PIN and the two after that its
                    // confirmation.
                    MODE = "set";
                    tvmessage.setText(getResources().getString(R.string.enter_pin_which_will_used_for_login));
                    tvmessage.setText(getResources().getString(R.string.enter_new_pin));
                    Code_String = "";
                    How_many_digits_entered = 0;

                    resetTopMarkers();

                    txtPIN.setText("");
                }

            }
        }
    }

    /**
     * Clears all six markers. The count is reset inside onClick after the marker chain has already
     * filled all six, so the markers have to be cleared here separately.
     */
    private void resetTopMarkers() {
        imgFirstDigit.setImageResource(R.drawable.pin_small_digit_bg);
        imgSecondDigit.setImageResource(R.drawable.pin_small_digit_bg);
        imgThirdDigit.setImageResource(R.drawable.pin_small_digit_bg);
        imgFourthDigit.setImageResource(R.drawable.pin_small_digit_bg);
        imgFifthDigit.setImageResource(R.drawable.pin_small_digit_bg);
        imgSixthDigit.setImageResource(R.drawable.pin_small_digit_bg);

    }

    /**
     * Rebuilds Starting's tab lists from the browser views and saves them, together with the
     * static globals, under the keys onCreate reads back. super is called last, after every value
     * is in outState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Existing lists are cleared in place, so any other holder of the same list objects sees
        // the rebuilt contents.
        if (Starting.webURLs != null) {
            Starting.webURLs.clear();
        } else {
            Starting.webURLs = new ArrayList<String>();
        }
        if (Starting.webURLs_type != null) {
            Starting.webURLs_type.clear();
        } else {
            Starting.webURLs_type = new ArrayList<String>();
        }
        // For each web view i, its URL and the getIsPrivate value of tab i in llBrowserTabs, as
        // text, go to index i of the two lists, so the lists stay parallel. Without a browser both
        // lists are saved empty.
        if (Browser.mainWebViewFlipper != null) {
            for (int i = 0; i < Browser.mainWebViewFlipper
                    .getChildCount(); i++) {
                WebView webview = (WebView) Browser.mainWebViewFlipper
                        .getChildAt(i);
                Starting.webURLs.add(webview.getUrl());
                View tab = Browser.llBrowserTabs
                        .getChildAt(i);
                Tabitem tabclass = (Tabitem) tab.getTag();
                Starting.webURLs_type.add(tabclass.getIsPrivate() + "");

            }
        }

        outState.putStringArrayList("webURLs", Starting.webURLs);
        outState.putStringArrayList("webURLs_type",
                Starting.webURLs_type);

        outState.putString("User_Score", GlobalApplication.User_Score);
        outState.putLong("loginTime",
                GlobalApplication.loginTime);
        outState.putString("validCertificate",
                GlobalApplication.validCertificate);
        outState.putString("issuedByCertificate",
                GlobalApplication.issuedByCertificate);
        outState.putString("issuedToCertificate",
                GlobalApplication.issuedToCertificate);
        outState.putBoolean("isSetX509Certificate",
                GlobalApplication.isSetX509Certificate);
        outState.putString("externalURL",
                GlobalApplication.externalURL);
        outState.putString("User_Image",
                GlobalApplication.User_Image);
        outState.putString("User_Name",
                GlobalApplication.User_Name);
        outState.putString("user_id",
                GlobalApplication.user_id);
        outState.putString("User_Referrals_Number",
                GlobalApplication.User_Referrals_Number);
        outState.putString("User_Sites_Number",
                GlobalApplication.User_Sites_Number);
        outState.putString("User_Days",
                GlobalApplication.User_Days);
        outState.putInt("user_licence_count",
                GlobalApplication.user_licence_count);
        outState.putString("resultOfAuthenticating",
                GlobalApplication.resultOfAuthenticating);
        outState.putString("userAgent",
                GlobalApplication.userAgent);

        outState.putBoolean("doGrid", Dashboard.doGrid);
        outState.putBoolean("doBrowserSetting",
                Setting.doBrowserSetting);
        outState.putBoolean("doCert", Setting.doCert);
        outState.putBoolean("doInvite", Setting.doInvite);
        outState.putBoolean("doProfileSetting",
                Setting.doProfileSetting);

        outState.putString("Settings_cur_tab",
                GlobalApplication.Settings_cur_tab);
        outState.putInt("auto_logout_time",
                GlobalApplication.auto_logout_time);
        outState.putString("key", GlobalApplication.key);


        super.onSaveInstanceState(outState);
    }

    /**
     * On API 23 and up, asks in one request for whichever of fine location, coarse location and
     * phone state are not yet granted, with request code 1, which onRequestPermissionsResult
     * checks. Nothing is asked when all three are granted. Any exception is printed and ignored.
     */
    private void checkForRequiredPermissions() {
        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                List<String> permissions = new ArrayList<>();

                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(ACCESS_FINE_LOCATION);
                }
                if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(ACCESS_COARSE_LOCATION);
                }

                if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                        != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(READ_PHONE_STATE);
                }

                // Copies the list into an array of the same size; e.g. two missing permissions
                // give a two-element array, and an empty list skips the request.
                String[] newPermissions = new String[permissions.size()];
                int i = 0;
                for (String permission : permissions) {
                    newPermissions[i] = permission;
                    i++;
                }
                if (newPermissions.length > 0) {
                    ActivityCompat.requestPermissions(this, newPermissions, 1);
                }
            } else {
                // Below API 23 the location dialog is shown instead of a runtime request.
                buildAlertMessageNoGps(this);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * When "AllowGPS" is not yet set, asks whether location may be used. Yes stores the flag,
     * opens location settings if GPS is off and, with a network connection, calls
     * UpdateWeatherInfo. Once the flag is set, it prompts only when both the GPS and network
     * providers are off. No just dismisses. Neither dialog can be closed with Back or a touch
     * outside it.
     */
    public void buildAlertMessageNoGps(final Activity activity) {

        // This local pref hides the field of the same name and reads the file through the given
        // activity.
        final SharedPreferences pref = activity.getSharedPreferences(GlobalApplication.PREFS_NAME, MODE_PRIVATE);
        if (!pref.getBoolean("AllowGPS", false)) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(
                    activity);
            builder.setMessage(
                    getResources().getString(
                            R.string.allow_lmo_to_use_location))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        final DialogInterface dialog, final int id) {
                                    // The answer is stored before settings open, so later calls
                                    // skip this first dialog and go straight to the provider
                                    // check.
                                    pref.edit().putBoolean("AllowGPS", true).commit();
                                    final LocationManager manager = (LocationManager) activity
                                            .getSystemService(Context.LOCATION_SERVICE);
                                    if (!manager
                                            .isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                        activity.startActivity(new Intent(
                                                Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                    }
                                    // The lookup chain needs the network, so without a connection
                                    // only the flag and the settings step take effect.
                                    if (GlobalApplication.checkNetworkConnection(Change_Passcode.this)) {
                                        UpdateWeatherInfo();
                                    }
                                }
                            })
                    .setNegativeButton(getResources().getString(R.string.no),
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        final DialogInterface dialog, final int id) {
                                    dialog.cancel();
                                }
                            });
            final AlertDialog alert = builder.create();
            alert.show();
        } else {
            final LocationManager manager = (LocationManager) activity
                    .getSystemService(Context.LOCATION_SERVICE);
            // Both providers have to be off for the prompt; either one on is enough to skip it.
            if (!manager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                    !manager
                            .isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(
                        activity);
                builder.setMessage(
                        getResources().getString(R.string.gps_disabled))
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            final DialogInterface dialog, final int id) {
                                        activity.startActivity(new Intent(
                                                Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                    }
                                })
                        .setNegativeButton(getResources().getString(R.string.no),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            final DialogInterface dialog, final int id) {
                                        dialog.cancel();
                                    }
                                });
                final AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    /**
     * When location permission is granted, registers a listener that copies the last known
     * location into GlobalApplication when the API client connects. It then starts the address
     * lookup at once with whatever latitude and longitude the globals hold, without waiting for
     * the listener. Exceptions are printed and ignored.
     */
    public void UpdateWeatherInfo() {
        try {
            if (GlobalApplication.ifLocationPermissionGranted(this)) {
                GlobalApplication.getGoogleApiHelper().setConnectionListener(new GoogleApiHelper.ConnectionListener() {

                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

                    }

                    @Override
                    public void onConnectionSuspended(int i) {

                    }

                    @Override
                    public void onConnected(Bundle bundle, GoogleApiClient googleApiClient) {
                        // getLastLocation can return null when no fix is cached; the globals then
                        // keep their previous values.
                        Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                        if (lastLocation != null) {
                            GlobalApplication.latitude = lastLocation.getLatitude();
                            GlobalApplication.longitude = lastLocation.getLongitude();
                        }
                    }
                });

            }
            final GetAddressFromLatLong addressTask = new GetAddressFromLatLong();
            addressTask.lat = GlobalApplication.latitude;
            addressTask.lng = GlobalApplication.longitude;
            // Runs on the shared thread pool rather than the default serial executor, so it does
            // not wait behind other AsyncTasks.
            addressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Posts a weather forecast query for cityName to the Yahoo weather endpoint and reads the body
     * into result, line by line, with a newline after each. cityName has to be set before execute.
     * When the request fails, inputStream stays null, so reading fails and is logged, and result
     * stays null.
     */
    public class callYahooAPIForWeather extends AsyncTask<Void, Void, Void> {
        String cityName, result;

        public callYahooAPIForWeather() {
        }

        @Override
        protected Void doInBackground(final Void... params) {
            final String query = "select * from weather.forecast where woeid in (select woeid from geo.places(1) where text='"
                    + cityName + "')";
            String url = null;
            try {
                // The whole query, city name included, is URL-encoded into the q parameter, and
                // format=json is added.
                url = "https://weather-ydn-yql.media.yahoo.com/forecastrss?q="
                        + URLEncoder.encode(query, "UTF-8") + "&format=json";
            } catch (final UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }

            final ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            InputStream inputStream = null;
            try {
                final HttpClient httpclient = new DefaultHttpClient();
                final HttpPost httppost = new HttpPost(url);
                // The POST carries an empty form body; the query travels only in the URL.
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                final HttpResponse response = httpclient.execute(httppost);
                final HttpEntity entity = response.getEntity();

                // Get the result from entity object.
                // It returns the content of url in InputStream form.
                inputStream = entity.getContent();
            } // catch all the possible exceptions below.
            catch (final UnsupportedEncodingException e) {
                Log.d("UnsupportedEncodeExcept", e.toString());
                e.printStackTrace();
            } catch (final ClientProtocolException e) {
                Log.d("ClientProtocolException", e.toString());
                e.printStackTrace();
            } catch (final IllegalStateException e) {
                Log.d("IllegalStateException", e.toString());
                e.printStackTrace();
            } catch (final Exception e) {
                Log.d("IOException", e.toString());
                e.printStackTrace();
            }

            // A null inputStream makes the reader constructor throw; the catch logs that, and
            // result keeps its earlier value.
            try {
                // Create a BufferedReader object to convert inputStream into
                // String object.
                final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"),
                        8);

                // StringBuilder is used to store the string status, line and
                // append all the line to build complete string.
                final StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                inputStream.close();

                // convert the StringBuilder to String and store in result.
                result = sb.toString();
                sb.setLength(0);

            } catch (final Exception e) {
                Log.d("StringBuildBufferedRead", "Error converting result " + e.toString());
            } finally {
                // The finally block closes the stream even when reading stops part-way, before the
                // close inside the try is reached.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (final IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

    }

    /**
     * Reverse-geocodes lat and lng with the Google Maps geocode API in the background; on the UI
     * thread it then picks a place name from the first result and passes it to
     * callYahooAPIForWeather. lat and lng have to be set before execute.
     */
    public class GetAddressFromLatLong extends AsyncTask<Void, Void, Void> {
        JSONObject jsonObj;
        Double lat, lng;

        public GetAddressFromLatLong() {
        }

        @Override
        protected Void doInBackground(final Void... params) {
            // The coordinates are joined as "lat,lng" in the query, e.g. 40.7,-74.0.
            final HttpGet httpGet = new HttpGet("https://maps.google.com/maps/api/geocode/json?latlng=" + lat + ","
                    + lng + "&sensor=true");
            final HttpClient client = new DefaultHttpClient();
            HttpResponse response;
            final StringBuilder stringBuilder = new StringBuilder();

            try {
                response = client.execute(httpGet);
                final HttpEntity entity = response.getEntity();
                final InputStream stream = entity.getContent();
                try {
                    final BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
                    int b;
                    // Reads one character at a time into stringBuilder until the end of the
                    // stream.
                    while ((b = reader.read()) != -1) {
                        stringBuilder.append((char) b);
                    }
                } finally {
                    stream.close();
                }
            } catch (final ClientProtocolException e) {
                e.printStackTrace();
            } catch (final Exception e) {

                e.printStackTrace();

            }

            // Starts from an empty object, so a failed request or an unparsable body still leaves
            // jsonObj non-null. onPostExecute then finds no "OK" status and shows the not-found
            // toast.
            jsonObj = new JSONObject();
            try {
                jsonObj = new JSONObject(stringBuilder.toString());
                stringBuilder.setLength(0);
            } catch (final JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);
            String city = "";
            try {
                // Only the first result's components are read. A "locality" always wins; otherwise
                // the first of administrative level 2, level 1 or country seen while the name is
                // still empty is kept. E.g. [administrative_area_level_1 "Ohio",
                // administrative_area_level_2 "Franklin"] gives "Ohio", while
                // [administrative_area_level_2 "Kent", locality "Dover"] gives "Dover".
                if (jsonObj.optString("status").equalsIgnoreCase("OK")) {

                    final JSONArray array = jsonObj.getJSONArray("results");
                    // getJSONObject(0) throws on an empty results array; the catch below then
                    // leaves city empty, and the toast is shown.
                    final JSONObject arrayObj = array.getJSONObject(0);
                    final JSONArray add = arrayObj.getJSONArray("address_components");
                    for (int d = 0; d < add.length(); d++) {
                        final JSONObject addObj = add.getJSONObject(d);
                        final String local = addObj.getString("long_name");
                        // Only the first entry of each component's types array is matched against
                        // the four type names.
                        final String types = addObj.getJSONArray("types").getString(0);
                        if (!TextUtils.isEmpty(local) || !local.equals(null) || local.length() > 0
                                || local != "") {
                            if (types.equalsIgnoreCase("locality")) {
                                city = local;
                                Log.d("city from api", local);
                            } else if ((city + "").equals("")
                                    && types.equalsIgnoreCase("administrative_area_level_2")) {
                                city = local;
                            } else if ((city + "").equals("")
                                    && types.equalsIgnoreCase("administrative_area_level_1")) {
                                city = local;
                            } else if ((city + "").equals("") && types.equalsIgnoreCase("country")) {
                                city = local;
                            }
                        }

                    }
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
            // This runs on the UI thread, so the toast is shown directly. An empty name means a
            // failed lookup, a status other than "OK" or no matching component.
            if ((city + "").equals("")) {
                Toast.makeText(Change_Passcode.this,
                        getResources().getString(R.string.could_not_find_location), Toast.LENGTH_LONG).show();
            } else {
                final callYahooAPIForWeather weatherTask = new callYahooAPIForWeather();
                weatherTask.cityName = city;
                weatherTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
            }

        }
    }

    /**
     * Only request code 1 from checkForRequiredPermissions is examined, and only the first
     * permission in the arrays. Every path ends by passing the result to super exactly once.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        if (requestCode == 1) {
            if (grantResults != null && grantResults.length > 0) {
                if (permissions[0].equals(ACCESS_FINE_LOCATION)) {
                    if (grantResults[0] == getPackageManager().PERMISSION_GRANTED) {
                        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                        return;
                    }

                }
                if (permissions[0].equals(ACCESS_COARSE_LOCATION)) {
                    if (grantResults[0] == getPackageManager().PERMISSION_GRANTED) {
                        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                        return;
                    }

                }
                if (permissions[0].equals(READ_CONTACTS)) {
                    if (grantResults[0] == getPackageManager().PERMISSION_GRANTED) {

                    }

                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Switches between the two entry views. true shows the fingerprint image and a button back to
     * the PIN, and hides the dots and keypad; false shows dots, keypad and a fingerprint button.
     * The scan callbacks in initControls test the image's visibility, so this call also decides
     * whether a fingerprint match closes the screen. The callers store the choice themselves.
     */
    public void isFingerPrintVisible(Boolean isVisible) {
        if (isVisible) {
            tvmessage2.setText("Fingerprint");
            tvmessage.setText("To approve, scan your fingerprint");
            imgFingerPrint.setVisibility(View.VISIBLE);
            btnFingerPrint.setVisibility(View.GONE);
            btnPin.setVisibility(View.VISIBLE);
            llyoutPin.setVisibility(View.GONE);
            llyout_keypad.setVisibility(View.GONE);
        } else {
            tvmessage2.setText("Enter PIN");
            txtRecommended.setText(getString(R.string.enter_pin_to_login));
            tvmessage.setText(getString(R.string.enter_pin_you_set_for_login));
            btnPin.setVisibility(View.GONE);
            llyoutPin.setVisibility(View.VISIBLE);
            llyout_keypad.setVisibility(View.VISIBLE);
            imgFingerPrint.setVisibility(View.GONE);
            btnFingerPrint.setVisibility(View.VISIBLE);
        }

    }
}
