/*
 * Runs one verification screen for three kinds of request: remote login approvals that arrive by
 * push notification or QR scan, local PIN or biometric checks that other screens of the app start
 * for a result, and autofill or credential-provider requests. onCreate reads the intent to set the
 * mode flags. While a lock window is still open, it may return a result at once; otherwise it
 * builds the buttons and a ViewPager of picture and map fragments. A correct PIN (verifyPin) or
 * biometric key (showBiometricPrompt, then processForCorrectFingerPrint) leads either to
 * setSuccessfulResult, which fills the result intent and finishes, or to sendResponseToServer.
 * That method signs deviceID plus challenge with the stored EC key and posts the approve or deny
 * answer through sendResponseToServerTask. The mode is chosen by static state shared with other
 * classes: GCMIntentService.notification_type, GCMIntentService.emergency and the LockoutHandler
 * lock fields.
 */
package com.log.me.once.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.autofill.AutofillManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.arch.core.executor.ArchTaskExecutor;
import androidx.core.app.ActivityCompat;
import androidx.credentials.CreatePasswordRequest;
import androidx.credentials.CreatePasswordResponse;
import androidx.credentials.CreatePublicKeyCredentialResponse;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.PasswordCredential;
import androidx.credentials.exceptions.CreateCredentialCancellationException;
import androidx.credentials.exceptions.CreateCredentialUnknownException;
import androidx.credentials.provider.PendingIntentHandler;
import androidx.credentials.provider.ProviderCreateCredentialRequest;
import androidx.credentials.provider.ProviderGetCredentialRequest;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;
import com.log.me.once.R;
import com.log.me.once.ads.AdBannerControl;
import com.log.me.once.autofill.AutofillService;
import com.log.me.once.autofill.AutofillSiteUpdate;
import com.log.me.once.autofill.ExcludedCredentialsException;
import com.log.me.once.autofill.Passkey;
import com.log.me.once.biometric.BiometricPrompt;
import com.log.me.once.biometric.ErrorDialog;
import com.log.me.once.content.SecurePreferences;
import com.log.me.once.extension.Config;
import com.log.me.once.extension.Input;
import com.log.me.once.extension.Site;
import com.log.me.once.extension.Tools;
import com.log.me.once.fcm.GCMIntentService;
import com.log.me.once.fragments.Mugshot2FAMapFragment;
import com.log.me.once.fragments.Mugshot2FAPictureFragment;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.helpers.LockoutHandler;
import com.log.me.once.helpers.RequestManager;
import com.log.me.once.http.tasks.SiteLogin;
import com.log.me.once.layout.WrapContentHeightViewPager;
import com.log.me.once.models.UserVerified;
import com.log.me.once.utils.Storage;
import com.log.me.once.utils.UserLicense;
import com.viewpagerindicator.CirclePageIndicator;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONObject;

public class LoginRequestPushNotification extends FragmentActivity implements View.OnClickListener {

    /**
     * Static, so every instance shares it. onCreate reads it from the per-user preferences, with
     * Personal as the default, and the page listener starts the map animation on page 1 only when
     * it is not Personal.
     */
    public static int license = UserLicense.Unknown;

    /**
     * Request code for the POST_NOTIFICATIONS request; onRequestPermissionsResult matches it
     * before it shows the biometric prompt.
     */
    final int NOTIFICATION_REQUEST = 111;

    ViewPagerAdapter adapter;
    TextView txtAccept,  txtReject;
    LinearLayout llEmergencyAccess, llButtons;
    WrapContentHeightViewPager pager;
    CirclePageIndicator indicator;
    LinearLayout llMain;
    /**
     * strApproveDeny is "approve" or "deny" and becomes a path segment of the server URL.
     * signature holds the hex text of the ECDSA signature that sendResponseToServer computes.
     */
    String usr_agnt,strApproveDeny,signature;
    AdBannerControl adBanner;
    TextView txtGoAdFree;

    /**
     * userID picks the per-user SecurePreferences that hold pin, key, privateKey and domain.
     * deviceID is put in front of the challenge before signing. Both stay 0 until the QR, push or
     * credential data supplies them.
     */
    int userID = 0, deviceID = 0;
    String challenge = "";
    /**
     * Holds the Base64 key read from the "key" preference. It is reset to "" on deny or when there
     * is no secret, and onPreExecute sends it only when it is non-empty.
     */
    String original_aes = ""; //aes string to send back to server
    /**
     * Decoded from URL-safe Base64 for QR requests and from standard Base64 for push payloads. It
     * is null when the payload carries an empty secret, and then no key is sent back.
     */
    byte[] secret;

    /**
     * Either "pin" or "fingerprint"; it is added as the verified request parameter only when it is
     * non-null.
     */
    String verified;

    /**
     * True when another screen of the app asked for verification. The outcome then goes back
     * through setResult rather than to the server, and the buttons, indicator and map page are
     * hidden.
     */
    boolean isLocalNotification = false;

    /**
     * While unlock is true, LockoutHandler.LockInProgress stays set; setSuccessfulResult and
     * onDestroy clear it.
     */
    boolean unlock = false;
    /**
     * Counts wrong PINs; for local requests the third wrong PIN ends the screen instead of
     * allowing another try.
     */
    int verificationFailed = 0;
    boolean verification = false;
    /**
     * Set when the intent carries an autofill assist structure; the verified result must then hold
     * the dataset built by AutofillService.
     */
    boolean autofill = false;
    /**
     * True only when the intent action is one of the four credential-provider actions listed in
     * onCreate.
     */
    boolean credential = false;

    /**
     * True when the user's preferences hold a protected "biometrics" key or the older
     * "fingerprint" flag; showBiometricPrompt uses the same two sources to load the key.
     */
    boolean biometricsEnabled = false;

    String TAG = "LoginReqPushNotifiction";

    /**
     * Parses PKCS#8 DER bytes as an EC private key. Any failure, such as malformed bytes or a
     * missing EC provider, is printed and gives null rather than an exception.
     */
    public static PrivateKey getPrivateKeyFromBytes(byte[] pkcs8key) {

        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(pkcs8key);
        try {

            KeyFactory keyFactory = KeyFactory.getInstance("EC");
            return keyFactory.generatePrivate(keySpec);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The key (Base64) of the account with this e-mail when pinCode is its PIN: the PIN of the
     * account on this device, else the older screens' pinForLoginArray entry (the key encrypted
     * with the PIN). "" for a wrong PIN, "Not found" when no PIN is registered for the e-mail.
     */
    public static String getKeyForPIN(SharedPreferences deviceSharedPreferences, SharedPreferences pref, String email, String pinCode) {
        // Gives "Not found" before reading any store when the e-mail is null or has no registered
        // PIN.
        if (email == null || !LogMeOnceActivity.isPinRegistered(pref, deviceSharedPreferences, email))
            return "Not found";
        // Account preferences are keyed by the lowercased, trimmed e-mail. When they hold a
        // non-empty PIN it is compared directly, so a mismatch returns "" without trying the older
        // array.
        SharedPreferences user = LogMeOnceActivity.accountPreferences(email.toLowerCase().trim());
        if (user != null && user.getString("pin", "").length() > 0)
            return user.getString("pin", "").equals(pinCode) ? user.getString("key", "") : "";
        try {
            // The JSON object from pinForLoginArray maps e-mails to entries whose "pin" field is
            // the key encrypted with the PIN.
            JSONObject pins = new JSONObject(Storage.getString("pinForLoginArray", pref, deviceSharedPreferences));
            // Tries the e-mail exactly as given, then its lowercased, trimmed form. When neither
            // key exists, getJSONObject throws and the catch returns "".
            JSONObject entry = pins.has(email) ? pins.getJSONObject(email) : pins.getJSONObject(email.toLowerCase().trim());
            // The PIN the user entered is the decryption key; any exception from parsing or
            // decryption turns into "".
            return Tools.decrypt(entry.getString("pin"), pinCode);
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Completes a verified request and finishes with RESULT_OK. A null verification means the
     * request passed without the user checking in again (an open lock window), and the passkey
     * calls then get false for their verification flag. Credential requests are served only on API
     * 34 and newer; on older versions the intent goes back without a credential payload.
     */
    private void setSuccessfulResult(Intent intent, UserVerified verification) {

        // Releases the lock-in-progress flag that onCreate set for unlock requests before the
        // caller gets the result.
        if (unlock)
            LockoutHandler.LockInProgress = false;

        // The autofill framework reads the dataset from EXTRA_AUTHENTICATION_RESULT to fill the
        // fields that requested authentication.
        if (autofill)
            intent.putExtra(
                    AutofillManager.EXTRA_AUTHENTICATION_RESULT,
                    AutofillService.onFillVerified(getApplicationContext(), getIntent()));

        if (credential) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {

                Intent request = getIntent();
                final String action = request.getAction();
                // CREDENTIAL_DATA carries the siteId chosen when the entry was offered, plus the
                // userId and verificationRequired flags that onCreate reads.
                Bundle data = request.getBundleExtra("CREDENTIAL_DATA");

                try {
                    // action cannot be null here, because credential is true only when the action
                    // matches one of the four strings.
                    if (action.equals("com.log.me.once.autofill.GET_PASSKEY")) {

                        ProviderGetCredentialRequest providerGetCredentialRequest =
                                PendingIntentHandler.retrieveProviderGetCredentialRequest(request);
                        // The stored site is decrypted to reach its passkey, and SiteLogin runs
                        // for it as it does for a normal site login, before the assertion is
                        // built.
                        Site site = Config.user.sites.getById(data.getInt("siteId"));
                        Passkey passkey = site.decrypt().getPasskey();

                        new SiteLogin(site, this).execute();

                        GetCredentialResponse getCredentialResponse =
                                passkey.get(providerGetCredentialRequest, verification != null);
                        PendingIntentHandler.setGetCredentialResponse(
                                intent, getCredentialResponse);

                    } else if (action.equals("com.log.me.once.autofill.GET_PASSWORD")) {

                        // Username and password are decrypted with "" as the fallback, so a
                        // missing field gives an empty credential value instead of failing.
                        Site site = Config.user.sites.getById(data.getInt("siteId"));
                        String username = site.decrypt(site.login.inputs.getUsername(), "");
                        String password = site.decrypt(site.login.inputs.getPassword(), "");
                        PasswordCredential passwordCredential = new PasswordCredential(username, password);

                        new SiteLogin(site, this).execute();

                        PendingIntentHandler.setGetCredentialResponse(
                                intent, new GetCredentialResponse(passwordCredential));
                    } else if (action.equals("com.log.me.once.autofill.CREATE_PASSKEY")) {

                        // A new passkey is created from the calling request, and the resulting
                        // site, tied to the calling app, is saved through AutofillSiteUpdate
                        // before the response is set.
                        ProviderCreateCredentialRequest providerCreateCredentialRequest =
                                PendingIntentHandler.retrieveProviderCreateCredentialRequest(request);
                        Passkey passkey = new Passkey(providerCreateCredentialRequest);

                        // Set the CreateCredentialResponse as the result of the Activity, it
                        // will be returned to the
                        // callingAppInfo

                        CreatePublicKeyCredentialResponse credentialResponse =
                                passkey.create(providerCreateCredentialRequest, verification != null);

                        Site site = new Site(passkey,
                                providerCreateCredentialRequest.getCallingAppInfo());

                        new AutofillSiteUpdate(site, this, verification).execute();

                        PendingIntentHandler.setCreateCredentialResponse(
                                intent, credentialResponse);
                    } else if (action.equals("com.log.me.once.autofill.CREATE_PASSWORD")) {

                        ProviderCreateCredentialRequest createCredentialRequest =
                                PendingIntentHandler.retrieveProviderCreateCredentialRequest(request);
                        CreatePasswordRequest callingRequest =
                                (CreatePasswordRequest) createCredentialRequest.getCallingRequest();

                        // Builds the site to save from the calling app's password request. The
                        // duplicate check below compares against it.
                        Site site = new Site(callingRequest, createCredentialRequest.getCallingAppInfo(), getApplicationContext());

                        // Finds saved sites that already hold this login. A site matches when its
                        // login regex finds the new URL and its decrypted username and password
                        // equal the new values. For example, a saved site whose regex matches the
                        // new URL with the same user and password is a match, but the same user
                        // with a different password is not. With no loaded user the stream is
                        // empty and nothing matches.
                        List<Site> sites =
                                (Config.user != null ? Config.user.sites.stream() : Stream.<Site>empty())
                                        .filter(
                                                s -> {
                                                    if (s.login != null && s.login.getRegex().length() > 0) {
                                                        Pattern p = s.login.getRegexPattern();
                                                        Matcher m = p.matcher(site.login.getUrl());
                                                        if (m.find()) {
                                                            // A site that fails to decrypt counts as a non-match
                                                            // instead of stopping the scan.
                                                            try {
                                                                Site t = s.decrypt();
                                                                Input u = t.login.inputs.getUsername(),
                                                                        p1 = t.login.inputs.getPassword();
                                                                if (                                                                        u != null
                                                                        && u.getValue().equals(
                                                                        site.login.inputs.getUsername().getValue())
                                                                        && p1 != null
                                                                        && p1.getValue().equals(
                                                                        site.login.inputs.getPassword().getValue())) return true;
                                                            } catch (Exception e) {
                                                            }
                                                        }
                                                    }
                                                    return false;
                                                })
                                        .collect(Collectors.toList());

                        // With any match, nothing is saved and the caller receives a cancellation;
                        // otherwise the site is stored and an empty password response is returned.
                        if (sites.size() > 0) {

                            Toast.makeText(this, R.string.site_already_exists, Toast.LENGTH_LONG).show();

                            PendingIntentHandler.setCreateCredentialException(intent,
                                    new CreateCredentialCancellationException());
                        } else {
                            new AutofillSiteUpdate(site, this, verification).execute();
                            PendingIntentHandler.setCreateCredentialResponse(intent, new CreatePasswordResponse());
                        }
                    }

                } catch (ExcludedCredentialsException ex) {
                    PendingIntentHandler.setCreateCredentialException(intent, new CreateCredentialUnknownException(ex.getMessage()));
                    Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Log.e(TAG, action + " failed", e);
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                    return;
                }
            }
        }

        // Reached by every non-credential flow too, such as local PIN, biometric and autofill
        // results.
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Gets the Base64 key after a biometric success, or "" after a lockout on a local request. A
     * local request with an empty key returns RESULT_OK with an empty result, without resetting
     * the lock timer or running the autofill or credential handling. Remote requests are approved
     * and marked as verified by fingerprint.
     */
    private void processForCorrectFingerPrint(String aesKeyBase64String) {
        if (isLocalNotification) {
            Intent intent = new Intent();
            intent.putExtra("verified", "fingerprint-request");
            intent.putExtra("result", aesKeyBase64String);

            if (aesKeyBase64String == null || aesKeyBase64String.length() == 0) {
                setResult(Activity.RESULT_OK, intent);
                finish();
                return;
            }

            LockoutHandler.getInstance().resetLockOnTime(LockoutHandler.LockOnTime);

            setSuccessfulResult(intent, new UserVerified(userID, "fingerprint"));

        } else {
            strApproveDeny = "approve";

            verified = "fingerprint";

            sendResponseToServer();
        }
    }

    /**
     * fromQRscan hides the buttons, indicator and map page and selects the /qr/ endpoint.
     * notificationRequested holds back the biometric prompt in onStart until the permission answer
     * arrives. transparentTheme gives a rounded panel and a pager that fits its content.
     */
    boolean fromQRscan = false;
    boolean notificationRequested = false;
    boolean transparentTheme = false;

    /**
     * Order matters here. Flags come from the intent first; then the credential and autofill
     * checks may finish at once. The theme must be chosen before setContentView, and the intent
     * payload must be read before userID selects the preferences that the later steps use.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.e(TAG, "onCreate");

        Intent intent = getIntent();

        final String action = intent.getAction();
        final String[] actions = { "com.log.me.once.autofill.GET_PASSKEY",
                "com.log.me.once.autofill.GET_PASSWORD",
                "com.log.me.once.autofill.CREATE_PASSKEY",
                "com.log.me.once.autofill.CREATE_PASSWORD"};

        autofill = intent.hasExtra(AutofillManager.EXTRA_ASSIST_STRUCTURE);
        credential = (action != null) && Arrays.asList(actions).contains(action);

        isLocalNotification = intent.getBooleanExtra("isLocalNotification", false);

        verification = intent.getBooleanExtra("verification", false);

        unlock = intent.getBooleanExtra("unlock", false);

        // The user must verify when the bundle requires it, when a lock is configured and its time
        // has passed, or when no user is loaded. The request is then handled as a local
        // pin-request unlock for the given userId.
        if (credential) {

            Bundle data = intent.getBundleExtra("CREDENTIAL_DATA");
            if (data.getBoolean("verificationRequired") || (LockoutHandler.LockOnTime > 0
                    && LockoutHandler.LockTimeMiliseconds < System.currentTimeMillis())
                    || Config.user == null) {

                GCMIntentService.notification_type = "pin-request";
                userID = data.getInt("userId");
                isLocalNotification = true;
                unlock = true;
                setThemeTransparent();
            } else {
                // Inside an open lock window the timer is extended and the result is returned
                // without showing anything. With no lock configured (LockOnTime 0) and a loaded
                // user, the result is also returned directly.
                if (LockoutHandler.LockOnTime > 0 &&
                        LockoutHandler.LockTimeMiliseconds > System.currentTimeMillis())
                    LockoutHandler.getInstance().resetLockOnTime(LockoutHandler.LockOnTime);

                Intent resultIntent = new Intent();
                setThemeTransparent();
                setSuccessfulResult(resultIntent, null);
                return;
            }
        }

        // An autofill request inside an open lock window succeeds at once. With no lock or an
        // expired lock, the transparent prompt is shown.
        if (autofill) {
            if (LockoutHandler.LockOnTime > 0 && LockoutHandler.LockTimeMiliseconds > System.currentTimeMillis()) {
                LockoutHandler.getInstance().resetLockOnTime(LockoutHandler.LockOnTime);
                setSuccessfulResult(new Intent(), null);
                return;
            } else setThemeTransparent();
        }

        if (unlock)
            LockoutHandler.LockInProgress = true;

        setContentView(R.layout.activity_login_request);

        GCMIntentService.cancelNotification1(this);

        // Portrait is forced on every version except API 26 (Android 8.0).
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        llEmergencyAccess = (LinearLayout) findViewById(R.id.llEmergencyAccess);
        llMain = (LinearLayout) findViewById(R.id.llMain);

        if (transparentTheme) {
            llMain.setBackgroundResource(R.drawable.round_outline);
            llMain.setClipToOutline(true);
        }

        txtGoAdFree = findViewById(R.id.txtGoAdFree);
        txtGoAdFree.setOnClickListener(this);

        txtGoAdFree.setVisibility(GlobalApplication.showAds ? View.VISIBLE : View.GONE);

        adBanner = new AdBannerControl(this);
        adBanner.loadBanner((AdView) findViewById(R.id.adViewGoogle));

        txtAccept = (TextView) findViewById(R.id.txtAccept);
        txtAccept.setOnClickListener(this);

        txtReject = (TextView) findViewById(R.id.txtReject);
        txtReject.setOnClickListener(this);

        if (intent != null) {
            //request coming from QR scan
            if (intent.hasExtra("qr")) {
                fromQRscan = true;

                try {
                    userID = intent.getIntExtra("user", 0);
                    deviceID = intent.getIntExtra("device", 0);
                    challenge = intent.getStringExtra("challenge");

                    String secret_base64 = intent.getStringExtra("secret");

                    // An empty secret leaves secret null. An exception from any extra is printed,
                    // and setup goes on with whatever values were already read.
                    secret = secret_base64.length() > 0 ? android.util.Base64.decode(secret_base64,
                            Base64.URL_SAFE) : null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            //Request from push notification
            if (intent.hasExtra("data")) {
                try {

                    // The raw push JSON is kept in data, which is passed to the fragments and sent
                    // back as the push parameter.
                    data = intent.getStringExtra("data");

                    JSONObject messageData = new JSONObject(data);

                    userID = messageData.optInt("user");
                    deviceID = messageData.optInt("device");
                    challenge = messageData.optString("challenge");

                    String secret_base64 = messageData.optString("secret");
                    secret = secret_base64.length() > 0 ? android.util.Base64.decode(secret_base64,
                            Base64.DEFAULT) : null;


                    // The type from the payload is used only when no type is set yet, such as the
                    // pin-request set by the credential path.
                    if (GCMIntentService.notification_type == null) {
                        GCMIntentService.notification_type = messageData.getString("type");
                    }

                    // isAccepted comes from the notification's action buttons; calling the
                    // matching button's click runs the same approve or deny handling as a tap.
                    if (intent.hasExtra("isAccepted")) {
                        boolean butttonPressed = intent.getBooleanExtra("isAccepted", false);
                        if (butttonPressed) {
                            txtAccept.callOnClick();
                        } else {
                            txtReject.callOnClick();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        llButtons = (LinearLayout) findViewById(R.id.llButtons);
        // Approve and reject buttons appear only for remote push requests.
        llButtons.setVisibility(isLocalNotification || fromQRscan ? View.GONE : View.VISIBLE);

        final SharedPreferences sp = SecurePreferences.createByUserId(userID, getApplicationContext());

        biometricsEnabled = sp.contains("biometrics") || sp.getBoolean("fingerprint", false);

        // On API 33 and newer, remote requests ask for notification permission first. The flag
        // makes onStart skip the biometric prompt, and onRequestPermissionsResult shows it once
        // the answer arrives.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !isLocalNotification) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {

                //If the app does not have the POST_NOTIFICATIONS permission
                //then ask for the permission first
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_REQUEST);
                notificationRequested = true;
            }
        }

        // pin-request hides the accept button; fingerprint-request relabels it so that tapping it
        // starts the scan again.
        if (GCMIntentService.notification_type != null) {

            if (GCMIntentService.notification_type.equals("login-request")) {
                txtAccept.setText(getResources().getString(R.string.yes_its_me));
            }
            else if (GCMIntentService.notification_type.equals("fingerprint-request")) {
                txtAccept.setText(getResources().getString(R.string.scan_again));
            }
            //pin-request
            else if (GCMIntentService.notification_type.equals("pin-request")) {
                txtAccept.setVisibility(View.GONE);
            }
        }

        // An emergency request shows the emergency panel and replaces any label set above.
        if (GCMIntentService.emergency) {
            llEmergencyAccess.setVisibility(View.VISIBLE);
            txtAccept.setText(getResources().getString(R.string.yes_indeed));
        }

        // Only remote requests clear the notification and compute the user agent that
        // doInBackground sends as a header.
        if (!isLocalNotification) {
            GCMIntentService.cancelNotification(this);

            runOnUiThread(new Runnable(){
                public void run () {
                    usr_agnt = GlobalApplication.getAndroidDetail(getApplicationContext());
                }
            });
        }

        pager = (WrapContentHeightViewPager) findViewById(R.id.pager);
        pager.setMeasurementWrap(transparentTheme);

        indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        indicator.setVisibility((isLocalNotification || fromQRscan) ? View.GONE : View.VISIBLE);

        license = sp.getInt("license", UserLicense.Personal);

        // Page 1 is the map fragment; instantiateItem returns the fragment the adapter already
        // holds, so its animation starts in place.
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int position) {
                if (position == 1 && license != UserLicense.Personal) {

                    Mugshot2FAMapFragment mapView = ((Mugshot2FAMapFragment) adapter
                            .instantiateItem(pager, position));

                    mapView.startAnimation();

                    llMain.setBackgroundColor(getResources().getColor(android.R.color.transparent));

                } else if (position == 0 && GCMIntentService.notification_type.equals("pin-request"))
                    llMain.setBackgroundResource(R.color.bg_color_daylight);
                else
                    llMain.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        setupViewPager(pager);

        // A local mobile_connect-request gets the stored key straight back with no PIN or
        // biometric check, and the screen finishes.
        if (isLocalNotification && GCMIntentService.notification_type.equals("mobile_connect-request")) {
            //send the stored key to the calling activity
            original_aes = sp.getString("key", "");

            Intent aes = new Intent();
            aes.putExtra("aes", original_aes);

            setResult(Activity.RESULT_OK, aes);
            finish();
        }

        // On API 33 and newer, the back callback also goes through onBackAction, so the exit
        // confirmation applies there too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    new OnBackInvokedCallback() {
                        @Override
                        public void onBackInvoked() {
                            onBackAction();
                        }
                    }
            );
        }
    }

    /**
     * Must run before setContentView, because the theme applies to views inflated afterwards. It
     * also sets the flag that onCreate and the pager use for the bottom-sheet look.
     */
    private void setThemeTransparent() {
        transparentTheme = true;
        setTheme(R.style.Theme_Transparent);
        getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER);
    }

    /**
     * Runs on every start. fingerprint-request prompts unless a permission request is pending; a
     * pin-request unlock offers biometrics first, with the PIN as the cancel choice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (GCMIntentService.notification_type.equals("fingerprint-request")) {
            if (!notificationRequested)
                showBiometricPrompt(false);

        }  else if (GCMIntentService.notification_type.equals("pin-request")) {
            if (biometricsEnabled && unlock) {
                showBiometricPrompt(true);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the unlock flag even when the screen closes without a result.
        if (unlock)
            LockoutHandler.LockInProgress = false;
    }

    /**
     * Brings up the home screen; this activity is not finished by this call.
     */
    private void onExitApp() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Shows the deferred biometric prompt for fingerprint requests whether or not the
        // permission was granted.
        if (requestCode == NOTIFICATION_REQUEST && GCMIntentService.notification_type.equals("fingerprint-request")) {
            if (biometricsEnabled) {
                showBiometricPrompt(false);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The manifest cannot opt in to Android 13's back callbacks (aapt 1 builds against API 29),
        // so the system calls this on every version.
        onBackAction();
    }

    /**
     * A plain unlock asks for confirmation and then goes to the home screen rather than closing.
     * Autofill, credential and other requests use the default back handling.
     */
    protected void onBackAction() {
        //exit app if requested unlock
        if (unlock && !autofill && !credential) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            // set title
            alertDialogBuilder.setTitle("Exit");

            // set dialog message
            alertDialogBuilder
                    .setMessage("Are you sure you want to exit?")
                    .setCancelable(false)
                    .setPositiveButton(
                            getResources().getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    onExitApp();
                                }
                            })
                    .setNegativeButton(getResources().getString(R.string.no),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

            // create alert dialog
            alertDialogBuilder.create().show();
        } else super.onBackPressed();

    }

    /**
     * The picture fragment is always page 0. The map fragment is added as page 1 only for remote
     * push requests, which the page listener depends on. Both fragments get the same arguments
     * bundle. The indicator is attached only after the adapter is set.
     */
    private void setupViewPager(WrapContentHeightViewPager viewPager) {
        if (viewPager == null) return;

        adapter = new ViewPagerAdapter(getSupportFragmentManager());

        Bundle bundle = new Bundle();
        bundle.putBoolean("isLocalNotification", isLocalNotification);
        bundle.putBoolean("fingerprint", biometricsEnabled);
        bundle.putBoolean("verification", verification);
        bundle.putBoolean("unlock", unlock);
        bundle.putBoolean("qr", fromQRscan);

        if (this.data != null)
            bundle.putString("data", data);

        //Pass this to Picture fragment and Map Fragment
        //Handle callbacks by this class

        pictureFragment = new Mugshot2FAPictureFragment();

        pictureFragment.addCallback(new Mugshot2FAPictureFragment.Callback() {
            @Override
            public void onTimeout() {
                // When the picture fragment times out, accept is disabled so the request can no
                // longer be approved.
                txtAccept.setEnabled(false);
            }
        });

        pictureFragment.setArguments(bundle);
        adapter.addFragment(pictureFragment, "Picture");

        if (!isLocalNotification && !fromQRscan) {
            Mugshot2FAMapFragment mapFragment = new Mugshot2FAMapFragment();
            mapFragment.setArguments(bundle);
            adapter.addFragment(mapFragment, "Map");
        }

        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);

        indicator.setViewPager(pager);
    }

    /**
     * Kept so that verifyPin can read the entered PIN and clear it after a wrong attempt.
     */
    Mugshot2FAPictureFragment pictureFragment;

    String data;

    //show fingerprint dialog
    public void showBiometricPrompt(final boolean usePinOnCancel) {

        if (!biometricsEnabled) {
            ErrorDialog dialog = new ErrorDialog(this,
                    getResources().getString(R.string.make_sure_you_have_enabled_fingerprint), "OK");
            dialog.show();
            return;
        }

        final SharedPreferences sp = SecurePreferences.createByUserId(userID, getApplicationContext());

        BiometricPrompt.KeyAuthenticationCallback keyAuthenticationCallback = new BiometricPrompt.KeyAuthenticationCallback() {
            @Override
            public void onKeySucceeded(byte[] key) {
                String aesKeyBase64String = android.util.Base64.encodeToString(key, android.util.Base64.DEFAULT);
                processForCorrectFingerPrint(aesKeyBase64String);
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // For a local request, a lockout gives the caller an empty result instead of
                // leaving it waiting.
                if (isLocalNotification && errorCode == BiometricPrompt.ERROR_LOCKOUT) {
                    processForCorrectFingerPrint("");
                }
                super.onAuthenticationError(errorCode, errString);

                // Cancel during an unlock without PIN fallback goes to the home screen. Autofill
                // and credential requests just finish, so their caller gets RESULT_CANCELED.
                if (unlock && !usePinOnCancel && errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                    //exit app if cancel pressed
                    if (!autofill && !credential) onExitApp();
                    else finish();
                }
            }
        };

        BiometricPrompt biometricPrompt = new BiometricPrompt(this, ArchTaskExecutor.getMainThreadExecutor(), keyAuthenticationCallback);

        if (sp.contains("biometrics")) {
            biometricPrompt.setProtectedKey(sp.getString("biometrics", ""));
        } else if (sp.getBoolean("fingerprint", false)) {
            biometricPrompt.setUnprotectedKey(sp.getString("key", ""));
        }

        if (unlock) {
            biometricPrompt.authenticate(
                    new androidx.biometric.BiometricPrompt.PromptInfo.Builder()
                            .setDescription(getResources().getString(R.string.biometrics_prompt_description))
                            .setTitle(getResources().getString(R.string.unlock))
                            .setNegativeButtonText(
                                    usePinOnCancel ? getResources().getText(R.string.user_pin) : getResources().getText(R.string.cancel))
                            .build());
        }
        else biometricPrompt.authenticate();
    }

    //onClick(); for approve and deny buttons
    @Override
    public void onClick(View v) {
        if(v == txtReject) {

            if (isLocalNotification) {
                finish();
            } else {
                strApproveDeny="deny";
                sendResponseToServer();
            }
        } else if(v == txtAccept) {
            if(GCMIntentService.notification_type.equals("fingerprint-request")) {
                showBiometricPrompt(false);
            } else if (!GCMIntentService.notification_type.equals("pin-request") && !verification) {
                strApproveDeny = "approve";

                sendResponseToServer();
            } else {

                verifyPin(pictureFragment.getPin());
            }
        } else if (v == txtGoAdFree) {
            Intent intent = new Intent(this, HelpLogmeOnce.class);
            intent.putExtra("goAdFree", true);
            startActivity(intent);
        }
    }

    /**
     * Compares the entered PIN with the stored one. Remote requests reject every wrong PIN. Local
     * requests allow two retries: wrong attempts raise verificationFailed to 1 and then 2. On the
     * third, verificationFailed < 2 is false, so the request returns RESULT_OK with an empty
     * result. A correct PIN returns the stored key locally, or approves remotely with verified
     * "pin".
     */
    public void verifyPin(String pin) {
        final SharedPreferences sp = SecurePreferences.createByUserId(userID, getApplicationContext());

        String userPin = sp.getString("pin","");

        boolean pinMatch = userPin.equals(pin);

        // With no PIN stored for this user nothing is counted or sent; only a message is shown.
        if (userPin.length() == 0){
            Toast.makeText(this,R.string.pin_not_registered, Toast.LENGTH_LONG).show();
            return;
        }

        if(!pinMatch && (!isLocalNotification || verificationFailed < 2)) {
            Log.e("txtAcceptsss","Wrong pin");
            Toast.makeText(this, getResources().getString(R.string.wrong_pin), Toast.LENGTH_LONG).show();
            pictureFragment.resetPin();
            verificationFailed++;
        } else {
            if (isLocalNotification) {
                Intent intent = new Intent();
                intent.putExtra("verified", "pin-request");
                intent.putExtra("result", pinMatch ? sp.getString("key", "") : "");

                if (pinMatch) {
                    LockoutHandler.getInstance().resetLockOnTime(LockoutHandler.LockOnTime);
                    setSuccessfulResult(intent, new UserVerified(userID, "pin"));
                } else {
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            } else {
                strApproveDeny = "approve";

                verified = "pin";

                sendResponseToServer();
            }
        }
    }

    // sending response to the server
    public void sendResponseToServer() {

        final SharedPreferences sp = SecurePreferences.createByUserId(userID, getApplicationContext());

        String privateKeyString = sp.getString("privateKey", null);
        if(privateKeyString != null) {

            try {

                byte[] privKey = android.util.Base64.decode(privateKeyString, android.util.Base64.DEFAULT);

                //generate EC private key
                ECPrivateKey privateKey = (ECPrivateKey) getPrivateKeyFromBytes(privKey);

                //sign challenge
                Signature ecSign = Signature.getInstance("SHA256withECDSA");
                ecSign.initSign(privateKey);
                ecSign.update((deviceID + challenge).getBytes("UTF-8"));
                byte[] realSig = ecSign.sign();

                signature = new BigInteger(1, realSig).toString(16);

                // Every approved request with a secret reads the same "key" entry. Only
                // fingerprint requests stop with a message when it is empty; deny or no secret
                // clears it so that no key is sent.
                if (strApproveDeny.equals("approve") && secret != null) {
                    if (GCMIntentService.notification_type.equals("pin-request")) {
                        //get aes key to send back
                        original_aes = sp.getString("key", "");
                    } else if (GCMIntentService.notification_type.equals("fingerprint-request")) {
                        //get aes key to send back
                        original_aes = sp.getString("key", "");

                        if (original_aes.equals("")) {
                            Toast.makeText(this, "You haven't enabled fingerprint", Toast.LENGTH_LONG).show();
                            return;
                        }
                    } else {
                        original_aes = sp.getString("key", "");
                    }
                } else {
                    original_aes = "";
                }

                // onPreExecute builds the URL and parameters on the UI thread before
                // doInBackground posts them on the thread pool.
                new sendResponseToServerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);

            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        } else {
            Log.e(TAG, "Your device is not registered");
            Toast.makeText(this, R.string.device_not_registered, Toast.LENGTH_LONG).show();
        }
    }

    //Async task class to send response to server
    public class sendResponseToServerTask extends AsyncTask<Void,String,String> {
        ProgressDialog progressDialog;

        String urlParameters,url;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(LoginRequestPushNotification.this);
            progressDialog.setMessage("Please Wait");
            progressDialog.setCancelable(false);
            progressDialog.show();

            final SharedPreferences sp = SecurePreferences.createByUserId(userID, getApplicationContext());

            String domain = sp.getString("domain", null);
            // The per-user domain, when set, is reached over https; otherwise the default server
            // URL is used.
            String server = domain != null ? "https://" + domain : GlobalApplication.SERVER_URL_INIT;

            // QR answers go to the /qr/{approve|deny}/{challenge} path with the signature and
            // user. Push answers go to the /push/ path with the raw push JSON and the signature.
            if (fromQRscan) {

                url = server + "/qr/" + strApproveDeny + "/" + challenge;

                try {
                    urlParameters = "signature=" + URLEncoder.encode(signature, "UTF-8") + "&user=" + userID;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {

                url = server + "/push/" + strApproveDeny + "/" + challenge;

                try {
                    urlParameters = "push=" + URLEncoder.encode(data, "UTF-8") + "&signature=" + URLEncoder.encode(signature, "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (verified != null) {
                try {
                    urlParameters += "&verified=" + URLEncoder.encode(verified, "UTF-8");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // The key is added only when both the key and the secret exist. It is encrypted with
            // the secret from the request, and an encryption error just leaves the parameter out.
            try {
                //encrypt aes key with secret and send it back
                if (original_aes.equals("") || secret == null) {
                    //do nothing
                } else {
                    try {

                        byte[] aes = android.util.Base64.decode(original_aes, android.util.Base64.DEFAULT);

                        String encrypted_aes = Tools.encrypt(aes, secret);

                        //add to request parameters
                        urlParameters += "&secret=" + URLEncoder.encode(encrypted_aes, "UTF-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(Void... params) {

            // The request is a POST with the user agent gathered in onCreate and the device
            // header.
            return RequestManager.excuteRequest(url, usr_agnt, urlParameters,
                    "application/json", "POST",
                    GlobalApplication.getDeviceHeader(LoginRequestPushNotification.this));
        }

        /**
         * Nothing happens once the activity is finishing. An empty response closes the screen. A
         * server exception shows its message and keeps the screen open, and any other reply also
         * leaves it open.
         */
        protected void onPostExecute(final String s) {
            super.onPostExecute(s);

            if(!isFinishing()) {

                progressDialog.dismiss();

                if (s.equals("")) {
                    finish();
                    return;
                }

                JSONObject result = null;

                try {

                    result = new JSONObject(s);

                    //check for errors
                    if (result.has("exception")) {
                        JSONObject exception = result.getJSONObject("exception");

                        Toast.makeText(LoginRequestPushNotification.this, exception.getString("message"), Toast.LENGTH_LONG).show();

                        return;
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //ViewPagerAdapter for view pager
    public class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        /**
         * Pages are numbered in the order fragments are added, so the picture page is 0 and the
         * map page, when present, is 1.
         */
        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
}
