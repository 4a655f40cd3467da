/*
 * Routes the device either to the existing login screen or to a first-time setup form, and drives
 * the account lookup and recovery that follows. On create it stores a random device id if none
 * exists, then checks the saved pin, password and fingerprint records, and hands off to
 * LogMeOnceActivity if any of them holds an entry. Otherwise the form takes an email and, for
 * business accounts, a domain. Submitting saves that choice, fetches branding for a business
 * domain, then looks the user up, and the lookup result with the static statusCode selects token
 * recovery, QR scanning or sign-up.
 */
package log.me.once.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.regex.Matcher;

import log.me.once.R;
import log.me.once.helpers.GlobalApplication;
import log.me.once.helpers.RequestManager;
import log.me.once.helpers.TopExceptionHandler;
import log.me.once.utils.FirebaseEvents;
import log.me.once.utils.GoogleApiHelper;
import log.me.once.utils.Storage;

import models.Branding;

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

public class NewDeviceSetupScreen extends Activity implements View.OnClickListener, LocationListener {
    /**
     * Read by lookUpUserTask after the lookup request to pick a branch (200, 202 or 403). This
     * class only reads it and never assigns it, so its value is whatever was last stored in it
     * from outside before that read.
     */
    public static int statusCode;
    Button btnAlreadyHaveAcct;
    /**
     * Both are opened below with the same preferences name, so they refer to the same store. The
     * code still passes both to Storage calls and writes through either one.
     */
    SharedPreferences pref, deviceSharedPreferences;

    private ImageView imgBack;
    String username;

    TextInputLayout inputLayoutEmail, inputLayoutDomain;

    ImageView imgLogo;
    TextView txtScanQR,txtHello;

    EditText editEmail, editDomain;
    ProgressDialog progressDialog;

    /*MPERMISSIONS*/
    private final int CAMERA_PERMISSION = 11, LOCATION_PERMISSION = 22;
    /**
     * Set only when the user cancels the camera-permission dialog for the QR scanner. From then
     * on, the account button re-requests the camera permission instead of running the lookup.
     */
    private boolean isCameraPermissionDenied = false;

    LinearLayout llLoginDomain;
    RadioButton radioPersonal, radioBusiness;
    /**
     * Request code for the camera permission needed before opening the QR scanner. It is distinct
     * from CAMERA_PERMISSION, which the retry flow in checkForCameraPermissions uses.
     */
    private int CAMERA_REQUEST = 100;
    /**
     * Filled by isSelfieImageExist with the absolute path of the stored selfie file when that file
     * exists. Otherwise it stays empty.
     */
    private String selfieImgPath = "";
    /**
     * Request code for the QrScanTutorial activity. onActivityResult only processes a scan when
     * the result carries this code.
     */
    private int ZBAR_SCANNER_REQUEST1 = 35;

    /**
     * Sets up the window, a crash handler and the device header, and makes sure a device id exists
     * before anything reads it. It then either forwards to the login screen or builds the setup
     * form. The three registration checks run in the order pin, password, fingerprint. Because
     * each positive branch finishes this activity, the form is only inflated when all three report
     * no registered user.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // On API 26 the orientation is left unlocked, and every other version is forced to
        // portrait.
        if (Build.VERSION.SDK_INT != 26) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));
        // Computed after the crash handler is installed, so any failure inside it is reported
        // through that handler.
        GlobalApplication.deviceHeader = GlobalApplication.getDeviceHeader(this);

        deviceSharedPreferences = getSharedPreferences(GlobalApplication.PREFS_NAME, 0);
        pref = getSharedPreferences(GlobalApplication.PREFS_NAME, 0);
        // if there is no id stored on this device, generate one
        if (!deviceSharedPreferences.contains("id")) {
            // set 32 long byte array
            byte[] data = new byte[32];
            // generate random string
            SecureRandom r1 = new SecureRandom();
            // The 32 random bytes are turned into a hex string and committed synchronously. Later
            // reads in this same method therefore already see the id.
            r1.nextBytes(data);
            String key = LogMeOnceActivity.bytesToHexString(data);
            // Save id on the device.
            deviceSharedPreferences.edit().putString("id", key).commit();
        }

        // Any one stored registration is enough to skip setup. With CLEAR_TOP and finish, pressing
        // back from the login screen does not return here.
        if (isPinRegisteredForAnyUser()) {
            //UI = LogmeOnceScreen(Password-Pin)
            Intent intent = new Intent(this, LogMeOnceActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            this.finish();
        } else if (isPasswordRegisteredForAnyUser()) {
            //UI = LogmeOnceScreen(Password-Pin)
            Intent intent = new Intent(this, LogMeOnceActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            this.finish();
        } else if (isFingerPrintRegisteredForAnyUser()) {
            //UI = LogmeOnceScreen(FingerPrint-Pin)
            Intent intent = new Intent(this, LogMeOnceActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            this.finish();
        } else {
            //Set UI for new devices
            setContentView(R.layout.new_device_setup_screen);

            // Everything from here on exists only in the setup branch. Code that touches these
            // views assumes the form was inflated.
            inputLayoutEmail = (TextInputLayout) findViewById(R.id.inputLayoutEmail);
            inputLayoutDomain = (TextInputLayout) findViewById(R.id.inputLayoutDomain);

            editEmail = (EditText) findViewById(R.id.editEmail);
            editDomain = (EditText) findViewById(R.id.editDomain);
            llLoginDomain = (LinearLayout) findViewById(R.id.llLoginDomain);

            btnAlreadyHaveAcct = (Button) findViewById(R.id.btnAlreadyHaveAcct);
            btnAlreadyHaveAcct.setOnClickListener(this);

            radioPersonal = (RadioButton) findViewById(R.id.radioPersonal);
            // The two radio listeners toggle the domain row. proceedToAccountRecovery later uses
            // the visibility of that row to decide between personal and business.
            radioPersonal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        llLoginDomain.setVisibility(View.GONE);
                        editEmail.requestFocus();
                    }
                }

            });

            radioBusiness = (RadioButton) findViewById(R.id.radioBusiness);
            radioBusiness.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        llLoginDomain.setVisibility(View.VISIBLE);
                        editDomain.requestFocus();
                    }
                }
            });
            // Checking the personal option after the listeners are attached fires its listener.
            // That hides the domain row and focuses the email field as the initial state.
            radioPersonal.setChecked(true);

            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getResources().getString(R.string.plz_wait));
            // Cancelable, so the user can dismiss the wait dialog while a lookup or branding task
            // is still running.
            progressDialog.setCancelable(true);
            txtHello = (TextView) findViewById(R.id.txtHello);
            imgBack = (ImageView) findViewById(R.id.img_back);
            imgBack.setOnClickListener(this);
            // Called only for its side effect of setting selfieImgPath; the returned flag is not
            // read here.
            isSelfieImageExist();
            imgLogo = (ImageView) findViewById(R.id.imgLogo);
        }

    }


    /**
     * Matches the clicked view by identity against the two registered views. Clicks from any other
     * view are ignored.
     */
    @Override
    public void onClick(View v) {

        if (v == btnAlreadyHaveAcct)
            proceedToAccountRecovery();
        else if (v == imgBack) {
            onBackPressed();
        }

    }

    /**
     * Returns true only when the key exists and its stored value parses as a JSON object with at
     * least one entry. For example, a stored value of {} gives false, and so does any parse error
     * or other exception, because both are caught and the method falls through to false.
     */
    public boolean isPinRegisteredForAnyUser() {
        if (pref.contains("pinForLoginArray")) {
            try {
                JSONObject jsonObject = new JSONObject(Storage.getString("pinForLoginArray", pref, deviceSharedPreferences));
                if (jsonObject.length() > 0)
                    return true;

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }


    /**
     * Validates the form, saves whether the account is business and which domain, then starts the
     * network chain: GetBranding followed by lookUpUserTask for business, or lookUpUserTask alone
     * for personal. After the user has declined the camera, it only re-requests that permission.
     */
    private void proceedToAccountRecovery() {
        // The email is lowercased and trimmed. This same value is later sent to the lookup, stored
        // as the username and passed on to the next screens.
        username = editEmail.getText().toString().toLowerCase().trim();
        // The domain is taken as typed, without trimming, and is checked only for being empty.
        String domain = editDomain.getText().toString();
        // The email check runs first, so at most one field shows an error per click.
        if (username.equals("")) {
            inputLayoutEmail.setError(getResources().getString(R.string.plz_enter_email));
            return;
        } else if (llLoginDomain.getVisibility() == View.VISIBLE && domain.equals("")) {
            inputLayoutDomain.setError(getResources().getString(R.string.plz_enter_domain));
            return;
        }

        // The email field was disabled when this flag was set, so the username validated above
        // cannot change before the permission is asked again.
        if (isCameraPermissionDenied) {
            if (Build.VERSION.SDK_INT >= 23) {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                            CAMERA_REQUEST);
                }
            }
        } else {
            // Visibility of the domain row stands for the business choice. Personal mode removes
            // any previously saved domain so it cannot leak into the next run.
            if (llLoginDomain.getVisibility() == View.VISIBLE) {
                deviceSharedPreferences.edit().putBoolean("user_business", true).commit();
                deviceSharedPreferences.edit().putString("domain_name", domain).commit();
            } else {
                deviceSharedPreferences.edit().putBoolean("user_business", false).commit();
                deviceSharedPreferences.edit().remove("domain_name").commit();

            }
            // Placed after the synchronous commits, so anything it reads from preferences sees the
            // new business flag and domain.
            GlobalApplication.updateServerURL();
            // The domain is read again from the field here, which is the same untrimmed text
            // validated above.
            if (radioBusiness.isChecked()) {
                new GetBranding().execute(editDomain.getText().toString());
            } else {
                // Personal accounts clear any earlier branding to an empty string before the
                // lookup starts.
                pref.edit().putString("BrandingInfo", "").commit();
                new lookUpUserTask().execute();
            }
        }

    }

    /**
     * Handles three request codes. CAMERA_REQUEST opens the QR scanner or explains the denial.
     * CAMERA_PERMISSION either continues the recovery or offers a retry. LOCATION_PERMISSION moves
     * on to the GPS prompt. In every denial dialog the retry button repeats the matching request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both result arrays are checked for length here, because a cancelled request returns
        // empty arrays.
        if (requestCode == CAMERA_REQUEST) {
            // Note: If request is cancelled, the result arrays are empty.
            if (permissions.length > 0 && grantResults.length > 0 && permissions[0].equals(Manifest.permission.CAMERA) && grantResults[0] == getPackageManager().PERMISSION_GRANTED) {
                // camera granted, open the QR scanner
                Intent intent = new Intent(NewDeviceSetupScreen.this, QrScanTutorial.class);
                startActivityForResult(intent, ZBAR_SCANNER_REQUEST1);
            } else {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setMessage(getString(R.string.camera_permission));
                alertBuilder.setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (Build.VERSION.SDK_INT >= 23) {
                            if (ActivityCompat.checkSelfPermission(NewDeviceSetupScreen.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(NewDeviceSetupScreen.this, new String[]{Manifest.permission.CAMERA},
                                        CAMERA_REQUEST);
                            }
                        }
                    }
                });
                alertBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling locks the email field and sets the flag. The next press of
                        // the account button only asks for the camera again.
                        editEmail.setEnabled(false);
                        isCameraPermissionDenied = true;
                        dialog.dismiss();

                    }
                });

                alertBuilder.show();

            }
        } else if (requestCode == CAMERA_PERMISSION) {
            // Only index 0 of each array is read, because the request made by
            // checkForCameraPermissions carries at most one permission.
            if (permissions[0].equals(Manifest.permission.CAMERA) && grantResults[0] == getPackageManager().PERMISSION_GRANTED) {
                proceedToAccountRecovery();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.camera_permission_mugshot));
                builder.setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Retry repeats the check. If the permission was granted in the meantime,
                        // it goes straight to proceedToAccountRecovery.
                        checkForCameraPermissions();

                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // Cancel does not block the flow: recovery continues without the camera
                        // permission.
                        proceedToAccountRecovery();
                    }
                });
                builder.show();
            }
        } else if (requestCode == LOCATION_PERMISSION) {
            // Only a grant of fine location counts as success. Any other first entry, including
            // coarse, shows the denial dialog.
            if (permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION) && grantResults[0] == getPackageManager().PERMISSION_GRANTED) {
                buildAlertMessageNoGps(this);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.allow_lmo_to_use_location));
                builder.setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        checkForLocationPermissions();
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                builder.show();
            }
        }
    }

    /**
     * Same test as the pin check, applied to the stored password registrations: true only for a
     * non-empty JSON object, false on a missing key or any exception.
     */
    public boolean isPasswordRegisteredForAnyUser() {
        if (pref.contains("emailForLoginArray")) {
            try {
                JSONObject jsonObject = new JSONObject
                        (Storage.getString("emailForLoginArray", pref, deviceSharedPreferences));
                if (jsonObject.length() > 0)
                    return true;

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        return false;
    }

    /**
     * Same test applied to the stored fingerprint registrations.
     */
    public boolean isFingerPrintRegisteredForAnyUser() {
        if (pref.contains("fingerPrintForLoginArray")) {
            try {
                JSONObject jsonObject = new JSONObject(Storage.getString("fingerPrintForLoginArray", pref, deviceSharedPreferences));
                if (jsonObject.length() > 0)
                    return true;
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }


    /**
     * Finishes the QR path. A successful scan with data is processed, then the passcode screen
     * opens in set mode with the email, the key and the recovery flag, and this activity closes. A
     * cancelled scan shows a toast. Any other request code shows the invalid-code toast.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == ZBAR_SCANNER_REQUEST1) {
            if (resultCode == Activity.RESULT_OK) {
                if (intent != null) {
                    String SCAN_RESULT = intent.getStringExtra("SCAN_RESULT");

                    // processScanResult has to run before the next line, because the key is read
                    // from the static SignUp.AES_KEY that it is expected to fill.
                    SignUp.processScanResult(SCAN_RESULT, this);
                    String AES_KEY = SignUp.AES_KEY;

                    // Static mode on Change_Passcode is set before that activity starts, so it
                    // reads "set" when it opens.
                    Change_Passcode.MODE = "set";
                    // Uses the username saved by proceedToAccountRecovery. The scan is only
                    // reached after that method has run on this instance.
                    Storage.putString("username", username, pref, deviceSharedPreferences);

                    Intent i = new Intent(NewDeviceSetupScreen.this, Change_Passcode.class);
                    i.putExtra("setLoginPin", true);
                    i.putExtra("email", username);
                    i.putExtra("key", AES_KEY);
                    i.putExtra("account_recovery", true);
                    startActivity(i);

                    // Set right before finishing, as a static flag on SignUp for later screens to
                    // read.
                    SignUp.makeUserLogin = true;
                    finish();
                }
            } else if (resultCode == Activity.RESULT_CANCELED)
                Toast.makeText(NewDeviceSetupScreen.this, R.string.camera_unavailable, Toast.LENGTH_SHORT).show();
        } else {
            // Reached for every request code other than the scanner's, including codes from other
            // activity results.
            Toast.makeText(NewDeviceSetupScreen.this, R.string.invalid_code, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * On API 23 and above, asks for the camera permission with CAMERA_PERMISSION if it is missing,
     * or proceeds at once if it is already granted. Below 23, permissions are granted at install,
     * so it always proceeds. Exceptions are logged and swallowed, so a failure leaves the screen
     * unchanged.
     */
    private void checkForCameraPermissions() {
        try {
            if (android.os.Build.VERSION.SDK_INT >= 23) {
                // The list and array hold at most one entry, the camera, so the length check below
                // is true whenever this branch runs.
                ArrayList<String> arrayPermissionToRequest = new ArrayList<>();
                if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    arrayPermissionToRequest.add(Manifest.permission.CAMERA);
                    String permissionToRequest[] = new String[arrayPermissionToRequest.size()];
                    int i = 0;
                    for (String permission : arrayPermissionToRequest) {
                        permissionToRequest[i] = permission;
                        i++;
                    }
                    if (permissionToRequest.length > 0)
                        ActivityCompat.requestPermissions(this, permissionToRequest, CAMERA_PERMISSION);
                } else proceedToAccountRecovery();
            } else {
                proceedToAccountRecovery();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If fine and coarse location are both granted, or the API is below 23, it goes straight to
     * the GPS prompt. Otherwise it requests one missing permission with LOCATION_PERMISSION, and
     * the result handler continues from there.
     */
    private void checkForLocationPermissions() {
        try {


            if (android.os.Build.VERSION.SDK_INT >= 23) {
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    buildAlertMessageNoGps(this);
                } else {
                    ArrayList<String> arrayPermissionToRequest = new ArrayList<>();
                    // The else-if adds at most one permission. Fine is requested when missing.
                    // Coarse is requested only when fine is already granted and coarse is not. For
                    // example, fine granted with coarse denied produces a request for coarse
                    // alone.
                    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        arrayPermissionToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION);
                    } else if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        arrayPermissionToRequest.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                    }
                    String permissionToRequest[] = new String[arrayPermissionToRequest.size()];
                    int i = 0;
                    for (String permission : arrayPermissionToRequest) {
                        permissionToRequest[i] = permission;
                        i++;
                    }
                    if (permissionToRequest.length > 0)
                        ActivityCompat.requestPermissions(this, permissionToRequest, LOCATION_PERMISSION);
                }
            } else {
                buildAlertMessageNoGps(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the AllowGPS flag to decide between a first-time consent dialog and a check on the
     * location providers. Accepting consent stores the flag, may open the location settings and
     * starts the weather update when the network is up. Later calls only prompt when both the GPS
     * and network providers are off.
     */
    public void buildAlertMessageNoGps(final Activity activity) {
        final SharedPreferences preferences = activity.
                getSharedPreferences(GlobalApplication.PREFS_NAME, Activity.MODE_PRIVATE);
        // False until the user accepts the consent dialog once. After that, this device never sees
        // the consent dialog again.
        if (!preferences.getBoolean("AllowGPS", false)) {
            final android.app.AlertDialog.Builder builder =
                    new android.app.AlertDialog.Builder(activity);
            builder.setMessage(getResources().getString(R.string.allow_lmo_to_use_location)).setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            // Committed before the settings screen opens, so consent is remembered
                            // even if the user leaves the app from the settings screen.
                            preferences.edit().putBoolean("AllowGPS", true).commit();
                            final LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                            // Only the GPS provider is checked here, whereas the later branch also
                            // accepts the network provider.
                            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }

                            // Runs right after startActivity returns and does not wait for the
                            // user to turn location on in settings.
                            if (GlobalApplication.checkNetworkConnection(NewDeviceSetupScreen.this))
                                UpdateWeatherInfo();

                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();

                        }
                    });
            final android.app.AlertDialog alert = builder.create();
            alert.show();
        } else {
            final LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            // Prompts only when neither provider is enabled. With either one on, the method does
            // nothing.
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                final android.app.AlertDialog.Builder builder =
                        new android.app.AlertDialog.Builder(activity);
                builder.setMessage(getResources().getString(R.string.gps_disabled)).setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));

                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();

                            }
                        });
                final android.app.AlertDialog alert = builder.create();
                alert.show();
            }


        }
    }

    /***************************UPDATE WEATHER***************************************/
    public void UpdateWeatherInfo() {
        // Registers a listener that copies the last known fused location into GlobalApplication
        // once the API client connects. It then starts the geocoding task immediately. That task
        // does not wait for the listener, so it uses whatever coordinates GlobalApplication holds
        // at that moment, which may come from an earlier fix. Exceptions are logged and swallowed.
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
                    public void onConnected(Bundle bundle, GoogleApiClient apiClient) {

                        // Stops only when both fine and coarse are denied. Either one alone is
                        // enough to ask for the last location.
                        if (ActivityCompat.checkSelfPermission(NewDeviceSetupScreen.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(NewDeviceSetupScreen.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        Location location = null;
                        try {

                            // getLastLocation can return null when no fix is known. In that case
                            // the globals keep their previous values.
                            location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (location != null) {
                            GlobalApplication.latitude = location.getLatitude(); // here you will get the latitude
                            GlobalApplication.longitude = location.getLongitude(); // here you will get the longitude

                        }
                    }
                });
            }
            // Coordinates are copied into the task before execution, and the thread pool executor
            // lets it run alongside other tasks.
            GetAddressFromLatLong getAddressFromLatLong = new GetAddressFromLatLong();
            getAddressFromLatLong.lat = GlobalApplication.latitude;
            getAddressFromLatLong.lng = GlobalApplication.longitude;
            getAddressFromLatLong.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Looks for SELFIE_IMAGE.jpeg inside the LMO folder of the app's external files directory.
     * When the file is there, it records the absolute path in selfieImgPath and returns true. A
     * missing folder or file returns false and leaves the path unchanged.
     */
    private boolean isSelfieImageExist() {
        boolean isThere = false;
        File mediaStorageDir = new File(getExternalFilesDir(null), "LMO");
        if (mediaStorageDir.exists()) {
            File mediaFile = new
                    File(mediaStorageDir.getPath() + File.separator + "SELFIE_IMAGE.jpeg");
            if (mediaFile.exists()) {
                selfieImgPath = mediaFile.getAbsolutePath();
                isThere = true;
            }
        }

        return isThere;
    }

    /**
     * Copies each non-null fix into the same global coordinates that UpdateWeatherInfo reads.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            GlobalApplication.latitude = location.getLatitude(); // here you will get the latitude
            GlobalApplication.longitude = location.getLongitude(); // here you will get the longitude

        }
    }

    //recovery  task
    public class makeRecoveryTokenTask extends AsyncTask<Void, Void, String> {
        /**
         * Both username and activity must be set before execute. activity supplies the device
         * header and the toast context. The local token read in onPostExecute is separate from
         * this field.
         */
        String username, token;
        Activity activity;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Posts the JSON body {"username": ...} to the recovery endpoint on the current server
         * URL. Any failure is logged and leaves the response as an empty string, which
         * onPostExecute treats as an error.
         */
        @Override
        protected String doInBackground(Void... voids) {
            String urlToSend = GlobalApplication.SERVER_URL + "/rest/recovery";
            String response = "";
            try {
                JSONObject jObj = new JSONObject();
                try {
                    jObj.put("username", username);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String responseForUpdatingData = RequestManager.excuteRequestJson
                        (urlToSend, GlobalApplication.userAgent, jObj.toString(), "application/json", "POST",
                                GlobalApplication.getDeviceHeader(activity));
                response = responseForUpdatingData;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Skipped when the activity is finishing, so no dialog dismiss, toast or new activity
            // is started on a closing screen.
            if (isFinishing())
                return;
            if (progressDialog != null)
                progressDialog.dismiss();
            // An empty response means the request failed, and only a generic error toast is shown.
            if (s.equals("")) {
                Toast.makeText(activity, activity.getResources().getString(R.string.error_ocurred),
                        Toast.LENGTH_LONG).show();
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // The branches are checked in order. An exception object shows its message. A
                    // token together with an expiry logs a recovery event and opens token
                    // confirmation. Any other JSON object is passed whole to
                    // RecoverAccountActivity.
                    if (jsonObject.has("exception")) {
                        JSONObject exceptionObject = jsonObject.getJSONObject("exception");
                        String msg = exceptionObject.getString("message");
                        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                    } else if (jsonObject.has("token") && jsonObject.has("expires")) {
                        FirebaseEvents.addFirebaseEvent(GlobalApplication.applicationContext, "ACCOUNT_RECOVERY", new Bundle());
                        String token = jsonObject.getString("token");
                        Intent in = new Intent(activity, ConfirmTokenActivity.class);
                        in.putExtra("token", token);
                        in.putExtra("username", username);
                        startActivity(in);
                    } else {
                        // The entire response is forwarded as a string, so RecoverAccountActivity
                        // parses it again on its own side.
                        Intent in = new Intent(NewDeviceSetupScreen.this, RecoverAccountActivity.class);
                        in.putExtra("jsonObject", jsonObject.toString());
                        in.putExtra("username", username);
                        in.putExtra("fromRegister", true);
                        startActivity(in);

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(activity, activity.getResources().getString(R.string.error_ocurred), Toast.LENGTH_LONG).show();
                }


            }
        }
    }

    /**
     * Reverse-geocodes lat and lng through the public maps geocoding service, picks a place name
     * from the first result, and hands that name to the weather task. Both coordinates must be set
     * before execute.
     */
    public class GetAddressFromLatLong extends AsyncTask<Void, Void, Void> {
        JSONObject jsonObj;
        Double lat;
        Double lng;

        @Override
        protected Void doInBackground(Void... params) {

            // The Double values are concatenated straight into the query string.
            HttpGet httpGet = new HttpGet("https://maps.google.com/maps/api/geocode/json?latlng=" + lat + "," + lng + "&sensor=true");
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse httpResponse;
            StringBuilder sb = new StringBuilder();
            InputStream in = null;
            try {
                httpResponse = httpClient.execute(httpGet);
                HttpEntity entity = httpResponse.getEntity();
                in = entity.getContent();
                int b;
                // Reads the body one byte at a time, appending each byte as one char.
                while ((b = in.read()) != -1) {
                    sb.append((char) b);
                }

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Runs whether or not the request succeeded and releases the connection resources
                // of this one-off client.
                httpClient.getConnectionManager().shutdown();
            }

            // Starts as an empty object, so a failed request or unparsable body leaves status
            // empty and onPostExecute finds no city.
            jsonObj = new JSONObject();
            try {
                jsonObj = new JSONObject(sb.toString());
                sb.setLength(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            String sCity = "";

            try {
                String status = jsonObj.optString("status");
                // Only an OK status is used, and only the first result's address components are
                // scanned.
                if (status.equalsIgnoreCase("OK")) {
                    JSONArray addressArray = jsonObj.getJSONArray("results");
                    JSONObject obj = addressArray.getJSONObject(0);
                    JSONArray objArray = obj.getJSONArray("address_components");

                    for (int i = 0; i < objArray.length(); i++) {
                        JSONObject objects = objArray.getJSONObject(i);
                        String str_name = objects.getString("long_name");
                        JSONArray typeArray = objects.getJSONArray("types");
                        // Only the first listed type of each component is compared.
                        String sType = typeArray.getString(0);
                        if (!TextUtils.isEmpty(str_name) || !str_name.equals(null) || str_name.length() > 0 || str_name != "") {
                            // Locality always wins, even over a value set earlier. The other types
                            // fill sCity only while it is still empty, in the order the components
                            // appear. Example: components [admin_level_2 "Kent", locality "Dover",
                            // country "UK"] give "Kent" first, then "Dover" replaces it, and the
                            // country is skipped.
                            if (sType.equalsIgnoreCase("locality")) {
                                sCity = str_name;
                                Log.d("city from api", sCity);
                            } else if (sCity.equals("") && sType.equalsIgnoreCase("administrative_area_level_2")) {
                                sCity = str_name;

                            } else if (sCity.equals("") && sType.equalsIgnoreCase("administrative_area_level_1")) {

                                sCity = str_name;
                            } else if (sCity.equals("") && sType.equalsIgnoreCase("country")) {

                                sCity = str_name;
                            }
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // No usable name, including after any failure above, shows a toast instead of calling
            // the weather task.
            if (sCity.equals("")) {
                Toast.makeText(NewDeviceSetupScreen.this, getResources().getString(R.string.could_not_find_location), Toast.LENGTH_LONG).show();
            } else {
                callYahooAPIForWeather callYahooAPIForWeather = new callYahooAPIForWeather();
                callYahooAPIForWeather.cityName = sCity;
                callYahooAPIForWeather.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
            }
        }
    }

    /**
     * Fetches a forecast for cityName from the weather endpoint and keeps the raw response text in
     * result. The task overrides no onPostExecute, so result is the only place the response is
     * kept.
     */
    public class callYahooAPIForWeather extends AsyncTask<Void, Void, Void> {


        String cityName;
        String result;


        @Override
        protected Void doInBackground(Void... params) {
            String BASE_URL = "https://weather-ydn-yql.media.yahoo.com/forecastrss";
            // The city name is placed inside single quotes in the query text before the whole
            // query is URL-encoded.
            String yql_query = "select * from weather.forecast where woeid in (select woeid from geo.places(1) where text='" + cityName + "')";
            String url_select = null;

            try {
                // If encoding fails, url_select stays null and building the request below throws,
                // which lands in the catch blocks.
                url_select = BASE_URL + "?q=" + URLEncoder.encode(yql_query, "UTF-8") + "&format=json";
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
            InputStream is = null;

            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(url_select);

                // The POST carries an empty form body, and the query travels in the URL.
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();
                is = httpEntity.getContent();
            } catch (UnsupportedEncodingException e) {
                Log.d("UnsupportedEncodeExcept", e.toString());
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                Log.d("ClientProtocolException", e.toString());
                e.printStackTrace();
            } catch (IllegalStateException e) {
                Log.d("IllegalStateException", e.toString());
                e.printStackTrace();
            } catch (IOException e) {
                Log.d("IOException", e.toString());
                e.printStackTrace();
            }

            // When the request failed, is is null and the reader throws. The catch below logs
            // that, and result stays null.
            try {
                BufferedReader bReader = new BufferedReader(new InputStreamReader(is, "utf-8"), 8);
                StringBuilder sBuilder = new StringBuilder();

                String line = null;
                while ((line = bReader.readLine()) != null) {
                    sBuilder.append(line + "\n");
                }
                is.close();
                // Lines are joined with a trailing newline, so the stored text ends with one.
                result = sBuilder.toString();
                sBuilder.setLength(0);

            } catch (Exception e) {
                Log.d("StringBuildBufferedRead", "Error converting result " + e.toString());
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }
    }

    /**
     * Fetches branding for a business domain before the lookup runs. On success it stores the
     * company, logo and business flag as JSON under BrandingInfo and then always starts
     * lookUpUserTask. A request failure shows a toast and closes the screen.
     */
    private class GetBranding extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();

        }

        @Override
        protected String doInBackground(String... url) {
            String resultOfAuthenticatingXml = null;
            try {
                // The domain becomes the first label of the vendor portal host.
                String hostName = url[0] + ".vendor-portal.example";
                String urlTosend = "https://" + hostName + "/rest/branding";
                // Rejects domain text that moves the request to another host. Example: a domain of
                // "evil.com/x#" gives a URL whose parsed host is evil.com, not the built name, so
                // this throws. Text the URI parser refuses, such as a space, throws here as well,
                // and both cases go to the catch below.
                if (!hostName.equalsIgnoreCase(new URI(urlTosend).getHost())) {
                    throw new IllegalArgumentException("Invalid domain");
                }
                resultOfAuthenticatingXml = RequestManager.excuteRequest(urlTosend, GlobalApplication.userAgent, "", "application/json", "GET", GlobalApplication.getDeviceHeader(getApplicationContext()));

            } catch (Exception e) {
                e.printStackTrace();
                // Toasts and finish have to run on the UI thread. The task then returns null, so
                // onPostExecute does nothing.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(getApplicationContext(),
                                "Unexpected error.", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        finish();

                    }
                });

            }

            // Null on any failure. Otherwise it holds whatever excuteRequest returned.
            return resultOfAuthenticatingXml;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A null result skips everything, including the lookup.
            if(result != null) {
                try {
                    JSONObject obj = new JSONObject(result);
                    Branding mBranding = new Branding();
                    mBranding.setBusiness(obj.optBoolean("business"));
                    mBranding.setCompany(obj.optString("company"));
                    mBranding.setLogo(obj.optString("logo"));

                    // Only the three fields read with opt calls are kept. A missing key falls back
                    // to false or an empty string rather than throwing.
                    pref.edit().putString("BrandingInfo", new Gson().toJson(mBranding)).commit();
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // In the finally block, so a body that fails to parse still moves on to the
                    // user lookup. The progress dialog is only dismissed when parsing succeeds.
                    new lookUpUserTask().execute();
                }
            }


        }
    }

    /**
     * Asks the server whether the username exists. The Boolean body together with the static
     * statusCode chooses the next step: token recovery, QR scanning, sign-up or an error on the
     * email field.
     */
    private class lookUpUserTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();

        }

        @Override
        protected String doInBackground(Void... voids) {
            String resultOfAuthenticatingXml = null;
            try {
                String urlTosend = GlobalApplication.SERVER_URL + "/rest/authenticate/lookup?username=" + URLEncoder.encode(username, "UTF-8");
                resultOfAuthenticatingXml = RequestManager.excuteRequest(urlTosend, GlobalApplication.userAgent, "", "application/json", "GET", GlobalApplication.getDeviceHeader(getApplicationContext()));

            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(getApplicationContext(),
                                "Unexpected error.", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        finish();
                    }
                });

            }

            return resultOfAuthenticatingXml;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null) {
                // Boolean.valueOf is true only for the text "true", ignoring case. Any other body,
                // including JSON, takes the no-such-user branch.
                if (Boolean.valueOf(result)) { // user exists
                    // The progress dialog stays up here, and makeRecoveryTokenTask dismisses it
                    // when the recovery call finishes.
                    if (statusCode == 200) { // existing user
                        makeRecoveryTokenTask recoveryTokenTask = new makeRecoveryTokenTask();
                        recoveryTokenTask.username = username;
                        recoveryTokenTask.activity = NewDeviceSetupScreen.this;
                        recoveryTokenTask.execute();
                    } else if (statusCode == 202) { // existing user
                        progressDialog.dismiss();
                        // Below API 23 the camera is granted at install, so the scanner opens
                        // directly. Otherwise a missing permission goes through CAMERA_REQUEST,
                        // and the result handler opens the scanner when it is granted.
                        if (android.os.Build.VERSION.SDK_INT >= 23
                                && ActivityCompat.checkSelfPermission(NewDeviceSetupScreen.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(NewDeviceSetupScreen.this, new String[]{Manifest.permission.CAMERA},
                                    CAMERA_REQUEST);
                        } else {
                            Intent intent = new Intent(NewDeviceSetupScreen.this, QrScanTutorial.class);
                            startActivityForResult(intent, ZBAR_SCANNER_REQUEST1);
                        }

                    }
                } else { // no such user exists
                    progressDialog.dismiss();

                    // Uses the platform email pattern. Only a matching address can go on to
                    // sign-up.
                    Matcher matcher = Patterns.EMAIL_ADDRESS.matcher(username);
                    boolean isEmail = matcher.matches();
                    // For an unknown user with a 200 status, a valid email opens sign-up with the
                    // login page flag and the email. An invalid email shows an error on the field
                    // instead.
                    if (statusCode == 200) {

                        if (!isEmail) {
                            inputLayoutEmail.setError(getResources().getString(R.string.your_email_not_correct));
                        } else {
                            Intent myIntent = new Intent(NewDeviceSetupScreen.this, SignUp.class);
                            myIntent.putExtra("openLoginPage", true);
                            myIntent.putExtra("email", username);
                            startActivity(myIntent);
                        }


                    } else if (statusCode == 403) {
                        // 403 shows the contact-administrator message. Any other status falls
                        // through to the generic email error.
                        inputLayoutEmail.setError(getResources().getString(R.string.user_not_exist_contact_admin));
                    } else {

                        inputLayoutEmail.setError(getResources().getString(R.string.your_email_not_correct));
                    }

                }
            }

        }
    }

}
