/*
 * Holds the process-wide static state the screens share and the helpers they call. onCreate fills
 * the server URL, app credentials, User-Agent and device header, ads flag and lock callbacks, so
 * fields read before it runs are still null or default. Per-user settings and the offline queue
 * live in SecurePreferences chosen by currentUserPreferences: the signed-in Config.user first,
 * otherwise the stored lastUserId. logout resets the session fields, Config and LockoutHandler
 * together and reopens the login screen; the lazy singletons (proxy, location client) stay alive
 * for the process.
 */
package com.log.me.once.helpers;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.biometric.BiometricManager;
import androidx.core.app.ActivityCompat;

import com.danikula.videocache.HttpProxyCacheServer;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.log.me.once.R;
import com.log.me.once.activities.LogMeOnceActivity;
import com.log.me.once.content.SecurePreferences;
import com.log.me.once.database.SQLiteHelper;
import com.log.me.once.extension.Config;
import com.log.me.once.extension.Site;
import com.log.me.once.models.RecentActivityVC;
import com.log.me.once.utils.Attribute;
import com.log.me.once.utils.GoogleApiHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import io.paperdb.Paper;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Application: app-wide state the screens share (server, session, the signed-in user's
 * values, screen state) and the helpers they call.
 * <p>
 * The server comes from settings (res/values/settings.xml): SERVER_URL_INIT is the personal
 * server, SERVER_URL the one in use ("https://" + the user's business domain, else
 * SERVER_URL_INIT). app_hash1/app_hash2 are the app-level credentials of POST /rest/authenticate.
 */
public class GlobalApplication extends Application {
    private static final String TAG = "GlobalApplication";

    /**
     * Set first in onCreate; getGoogleApiHelper builds its client from it, so it must not run
     * earlier.
     */
    public static Context applicationContext;

    // Server and the app-level credentials (settings)
    public static String SERVER_URL_INIT;
    /**
     * Chosen once in onCreate from the last user's stored domain.
     */
    public static String SERVER_URL;
    public static String app_hash1;
    public static String app_hash2;
    public static int DefaultIterations = 10000;

    // Session
    public static String AUTHTOKEN = "";
    public static boolean AUTHEXPIRED = false;
    public static String resultOfAuthenticating;
    public static String userAgent;
    public static String deviceHeader;
    public static boolean isOfflineMode = false;
    public static boolean showAds = true;
    public static boolean synced = false;
    public static boolean isFirstTime = false;
    public static boolean isFirstTimeHeader = false;

    // The signed-in user's values as the older screens read them
    public static String key = "";
    public static String password = "";
    public static String pin;
    public static String user_id;
    public static String User_Name;
    public static String User_Image;
    public static String User_Score;
    public static String User_Days;
    public static String User_Referrals_Number;
    public static String User_Sites_Number;
    public static int user_licence_count;
    public static long loginTime;
    public static int auto_lockout_time;
    public static int auto_logout_time;
    public static boolean isSelfieTakenByUser = false;
    public static boolean isSetX509Certificate = false;
    public static String validCertificate;
    public static String issuedByCertificate;
    public static String issuedToCertificate;
    public static Double latitude;
    public static Double longitude;

    // Screen state
    public static Site selectedsite;
    public static int position;
    public static int main_position;
    public static String selectedViewFromBrowser = "";
    public static String Settings_cur_tab = "";
    public static String externalURL;
    public static boolean recentTabs = false;
    public static int heightOfDevice;
    /**
     * Replaced as a whole by getDeviceInformation, so a reader holding the old list keeps seeing
     * it unchanged.
     */
    public static List<Attribute> attributes = new ArrayList<>();

    /** The older screens' own preference file. */
    public static String PREFS_NAME = "lmo_prefs";
    /** Category of the device-administrator attribute sent with device updates. */
    public static String ADMIN = "Administration";

    /**
     * Both created lazily by synchronized getters, so at most one of each exists per process.
     */
    private static HttpProxyCacheServer proxy;
    private static GoogleApiHelper googleApiHelper;
    /**
     * An instance field, so it is only reachable through the Application object, unlike the
     * statics.
     */
    private Uri pictUri;

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before anything else so helpers that rely on applicationContext work from here
        // on.
        applicationContext = getApplicationContext();
        // Paper must be initialised before any Paper read or write elsewhere.
        Paper.init(this);

        SERVER_URL_INIT = getString(R.string.server_url);
        app_hash1 = getString(R.string.app_hash1);
        app_hash2 = getString(R.string.app_hash2);

        // A returning business user talks to the server of the domain stored with the account.
        SharedPreferences global = SecurePreferences.create(SecurePreferences.GlobalName, this);
        // The per-user preferences are opened only when lastUserId exists, so the default 0 is
        // never used as an id here.
        String domain = global.contains("lastUserId")
                ? SecurePreferences.createByUserId(global.getInt("lastUserId", 0), this).getString("domain", null) : null;
        SERVER_URL = domain != null && !domain.isEmpty() ? "https://" + domain : SERVER_URL_INIT;

        userAgent = getAndroidDetail(this);
        // Calling this may create and persist the install id on first launch.
        deviceHeader = getDeviceHeader(this);
        // Defaults to true when nothing has been stored yet.
        showAds = global.getBoolean("showAds", true);

        // From here on every activity's lifecycle reaches LockoutHandler, which tracks the
        // foreground screen for the lock timer.
        registerActivityLifecycleCallbacks(LockoutHandler.getInstance());
    }

    public Uri getPicUri() {
        return pictUri;
    }

    public void setPictUri(Uri uri) {
        pictUri = uri;
    }

    // ---------------------------------------------------------------- device and headers

    public static String getAppVersionName(Context context) {
        try {
            // Any failure yields "" so callers can concatenate; a null versionName is handled by
            // getAndroidDetail.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * The app's User-Agent: app name and version, Android version, device model.
     */
    public static String getAndroidDetail(Context context) {
        // Spaces are removed so the name stays one token; name "A B", version "1.2" gives "AB/1.2
        // (Linux; Android 13; SDK 33; Maker Model)".
        String app = context.getString(R.string.app_name).replace(" ", "");
        String version = getAppVersionName(context);
        // An empty version drops the "/" part entirely.
        return app + (version != null && !version.isEmpty() ? "/" + version : "") + " (Linux; Android " + Build.VERSION.RELEASE
                + "; SDK " + Build.VERSION.SDK_INT + "; " + Build.MANUFACTURER + " " + Build.MODEL + ")";
    }

    /**
     * The X-LogmeOnce header of requests made for this install: device, system and the install id.
     */
    public static String getDeviceHeader(Context context) {
        return getDeviceHeader1(context) + "; Install/" + getInstallToken(context);
    }

    /**
     * The device header without the install id, sent with the app-level authentication before
     * sign-up.
     */
    public static String getDeviceHeader1(Context context) {
        // For example "Android/13 (Maker; Model)".
        return "Android/" + Build.VERSION.RELEASE + " (" + Build.MANUFACTURER + "; " + Build.MODEL + ")";
    }

    /**
     * A random id made once per install and kept in the global preferences ("installToken").
     */
    public static synchronized String getInstallToken(Context context) {
        // Synchronized so two first calls cannot each create and store a different id.
        SharedPreferences global = SecurePreferences.create(SecurePreferences.GlobalName, context);
        String token = global.getString("installToken", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            // commit writes synchronously, so the id is persisted before it is returned and used
            // in headers.
            global.edit().putString("installToken", token).commit();
        }
        return token;
    }

    /**
     * Fills attributes with what describes this device (category, name, value).
     */
    public static void getDeviceInformation(Activity activity) {
        // Metrics come from the activity's resources, so width and height follow its current
        // orientation.
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        List<Attribute> list = new ArrayList<>();
        addAttribute(list, "Device", "Manufacturer", Build.MANUFACTURER);
        addAttribute(list, "Device", "Model", Build.MODEL);
        addAttribute(list, "Device", "Brand", Build.BRAND);
        addAttribute(list, "System", "Android", Build.VERSION.RELEASE);
        addAttribute(list, "System", "SDK", String.valueOf(Build.VERSION.SDK_INT));
        addAttribute(list, "Display", "Width", String.valueOf(metrics.widthPixels));
        addAttribute(list, "Display", "Height", String.valueOf(metrics.heightPixels));
        addAttribute(list, "Display", "Density", String.valueOf(metrics.densityDpi));
        addAttribute(list, "Application", "Version", getAppVersionName(activity));
        addAttribute(list, "Application", "Language", Locale.getDefault().toString());
        // The list is built locally and assigned at the end, so readers never see a half-filled
        // one.
        attributes = list;
    }

    private static void addAttribute(List<Attribute> list, String category, String name, String value) {
        Attribute attribute = new Attribute();
        attribute.category = category;
        attribute.name = name;
        attribute.value = value;
        list.add(attribute);
    }

    public static boolean hasFrontCamera(Activity activity) {
        return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    public static boolean hasRearCamera(Activity activity) {
        return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Name of the kind of client a login request came from (client.browser.type).
     */
    public static String GetPlatformName(int type) {
        // Any value outside 1 to 8 gives "Unknown".
        switch (type) {
            case 1: return "Chrome";
            case 2: return "Firefox";
            case 3: return "Safari";
            case 4: return "Internet Explorer";
            case 5: return "Edge";
            case 6: return "Opera";
            case 7: return "Android";
            case 8: return "iOS";
            default: return "Unknown";
        }
    }

    public static int GetPlatformImage(int type) {
        // Only 7 and 8 (Android, iOS) get the mobile icon; every other value, unknown ones
        // included, gets the browser icon.
        return type == 7 || type == 8 ? R.drawable.platform_mobile : R.drawable.platform_browser;
    }

    // ---------------------------------------------------------------- network and offline queue

    /**
     * True when a network is connected; otherwise an activity caller shows a message.
     */
    public static boolean checkNetworkConnection(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as no connection.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        boolean connected = info != null && info.isConnected();
        // The toast is shown only for an activity on the main thread; other callers just get
        // false.
        if (!connected && context instanceof Activity && Looper.myLooper() == Looper.getMainLooper())
            Toast.makeText(context, "No internet connection", Toast.LENGTH_LONG).show();
        return connected;
    }

    /**
     * Offline when the user turned offline mode on or no network is connected. Changes are then
     * queued (addRequest) and sent when the dashboard is next shown online.
     */
    public static boolean getIsOfflineMode(Context context) {
        // The manual offline switch wins without looking at the network.
        if (isOfflineMode)
            return true;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info == null || !info.isConnected();
    }

    /**
     * Queues a request for later in the user's "offline_requests" (a JSON array of
     * {requestUrl, method, params, requestType}, requestType naming the RequestManager call that
     * replays it).
     */
    public static synchronized void addRequest(Context context, String requestUrl, String method, String params, String requestType) {
        // With no current or last user the request is dropped without notice.
        SharedPreferences prefs = currentUserPreferences(context);
        if (prefs == null)
            return;
        try {
            // Read-modify-write of the whole array; the synchronized method keeps concurrent calls
            // from losing entries, and stored text that is not a JSON array throws, so the request
            // is only logged.
            JSONArray queue = new JSONArray(prefs.getString("offline_requests", "[]"));
            JSONObject request = new JSONObject();
            request.put("requestUrl", requestUrl);
            request.put("method", method);
            request.put("params", params);
            request.put("requestType", requestType);
            queue.put(request);
            prefs.edit().putString("offline_requests", queue.toString()).commit();
        } catch (Exception ex) {
            Log.e(TAG, "addRequest: " + ex.getMessage(), ex);
        }
    }

    /**
     * Preferences of the signed-in user, else of the last user; null when there is none.
     */
    private static SharedPreferences currentUserPreferences(Context context) {
        // The signed-in user wins; otherwise the last user who signed in on this device.
        if (Config.user != null)
            return SecurePreferences.createByUser(Config.user, context);
        SharedPreferences global = SecurePreferences.create(SecurePreferences.GlobalName, context);
        return global.contains("lastUserId") ? SecurePreferences.createByUserId(global.getInt("lastUserId", 0), context) : null;
    }

    // ---------------------------------------------------------------- session

    /**
     * Ends the session on this device: the user's stored token and the in-memory user and key are
     * dropped, the lock timer stops, and the login screen opens in a new task.
     */
    public static void logout(Context context) {
        // Looked up before Config.user is cleared below, so the signed-in user's token is the one
        // removed.
        SharedPreferences prefs = currentUserPreferences(context);
        if (prefs != null)
            prefs.edit().remove("lastAuthToken").commit();

        AUTHTOKEN = "";
        AUTHEXPIRED = false;
        resultOfAuthenticating = null;
        key = "";
        password = "";
        selectedsite = null;
        Config.user = null;
        Config.key = null;
        Config.password = null;
        Config.loaded = false;

        // Config.user is already null here, so resetLockOnTime(0) cancels the pending lock and
        // clears LockWasSkipped without showing the lock screen.
        LockoutHandler.LockOnTime = 0;
        LockoutHandler.LockOnExit = false;
        LockoutHandler.getInstance().resetLockOnTime(0);

        Intent intent = new Intent(context, LogMeOnceActivity.class);
        // NEW_TASK allows a non-activity context; CLEAR_TASK drops the back stack so Back cannot
        // return to vault screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Applies the user's language ("lang", e.g. "de" or "pt_BR") to the activity's resources.
     */
    public static void setLocale(Activity activity) {
        SharedPreferences prefs = currentUserPreferences(activity);
        String lang = prefs != null ? prefs.getString("lang", null) : null;
        if (lang == null || lang.isEmpty())
            return;

        // Splits on '_' or '-': "pt_BR" or "pt-BR" gives Locale("pt", "BR"), "de" gives
        // Locale("de"), and any third part is ignored.
        String[] parts = lang.split("[_-]");
        Locale locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
        // The JVM default changes as well, so formatting that uses the default locale follows the
        // chosen language.
        Locale.setDefault(locale);
        Resources resources = activity.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        // Only resources loaded after this call use the new language.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * Records that the user opened a section (activityType, one of SQLiteHelper's *_ACTIVITY
     * values) in the recent-activity list.
     */
    public static void addToRecent(SQLiteHelper db, int activityType) {
        // Nothing is recorded without a signed-in user.
        if (Config.user == null)
            return;
        RecentActivityVC activity = new RecentActivityVC();
        activity.setUserId(String.valueOf(Config.user.getId()));
        activity.setActivityId(activityType);
        activity.setActivityType(activityType);
        activity.setTaskType(db.VIEW_DATA);
        // Milliseconds since the epoch.
        activity.setTimeStamp(System.currentTimeMillis());
        db.AddActivity(activity);
    }

    // ---------------------------------------------------------------- UI helpers

    public static void copyToClipboard(String text, Activity activity) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(activity.getString(R.string.app_name), text));
        Toast.makeText(activity, "Copied to clipboard", Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows an ad in the container while the user's licence has ads, else hides it.
     */
    public static void showAds(LinearLayout layout) {
        // The flag is read in onCreate from the global preferences.
        if (!showAds) {
            layout.setVisibility(android.view.View.GONE);
            return;
        }
        AdView adView = new AdView(layout.getContext());
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(layout.getContext().getString(R.string.banner_ad_unit_id));
        // Old views are removed so repeated calls do not stack several banners.
        layout.removeAllViews();
        layout.addView(adView);
        layout.setVisibility(android.view.View.VISIBLE);
        adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Appends the app's name and version to the WebView's own user agent.
     */
    public static void setAgentForWebView(WebView webView, Activity activity) {
        String agent = WebSettings.getDefaultUserAgent(activity);
        // The system WebView agent is kept and "AppName/version" appended with the name's spaces
        // removed.
        webView.getSettings().setUserAgentString(agent + " " + activity.getString(R.string.app_name).replace(" ", "")
                + "/" + getAppVersionName(activity));
    }

    /**
     * The app's location-services client, connected on first use.
     */
    public static synchronized GoogleApiHelper getGoogleApiHelper() {
        // Needs applicationContext, so this must not be called before onCreate.
        if (googleApiHelper == null)
            googleApiHelper = new GoogleApiHelper(applicationContext);
        return googleApiHelper;
    }

    public static synchronized HttpProxyCacheServer getProxy(Context context) {
        if (proxy == null)
            proxy = new HttpProxyCacheServer(context.getApplicationContext());
        return proxy;
    }

    public static void buildAlertMessageNoGps(final Activity activity) {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // When GPS is on, nothing is shown; a missing LocationManager leads to the dialog.
        if (manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            return;
        // Not cancelable, so the user has to pick Yes or No.
        new AlertDialog.Builder(activity)
                .setMessage("Your GPS seems to be disabled, do you want to enable it?")
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /**
     * True when biometrics can be used; otherwise says why.
     */
    public static boolean checkForFingerprintSensorWithMessage(Activity activity) {
        // Only strong biometrics count; a device with only weaker ones is reported as unusable.
        int status = BiometricManager.from(activity).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        if (status == BiometricManager.BIOMETRIC_SUCCESS)
            return true;
        // Every status other than none-enrolled, such as no hardware or hardware unavailable, gets
        // the sensor message.
        String message = status == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED
                ? "No fingerprint is enrolled on this device"
                : "This device has no usable fingerprint sensor";
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        return false;
    }

    public static boolean ifCameraPermissionGranted(Activity activity) {
        return ifPermissionGranted(activity, Manifest.permission.CAMERA);
    }

    public static boolean ifLocationPermissionGranted(Activity activity) {
        return ifPermissionGranted(activity, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static boolean ifStoragePermissionGranted(Activity activity) {
        // From Android 13 the image-read permission is checked; before it, external storage write.
        return ifPermissionGranted(activity, Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Asks for the permission when it is missing; true only when it is granted already.
     */
    private static boolean ifPermissionGranted(Activity activity, String permission) {
        // Returns false right after asking, even if the user then grants it, so callers must retry
        // after the permission result.
        if (ActivityCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED)
            return true;
        // Every permission uses request code 1, so a result handler cannot tell which permission
        // was asked for.
        ActivityCompat.requestPermissions(activity, new String[]{permission}, 1);
        return false;
    }

    // ---------------------------------------------------------------- logs

    public static String getStringFromFile(String path) throws Exception {
        StringBuilder text = new StringBuilder();
        // The reader is closed even when reading fails, and the exception goes to the caller.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null)
                text.append(line).append('\n');
        }
        return text.toString();
    }

    /**
     * After an error: offers to send the app's logs to support.
     */
    public static void openAlertForTakingLogs(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Something went wrong")
                .setMessage("Would you like to send the app's logs to support?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        oprnIntentForLogs(activity);
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /**
     * Dumps this app's log (logcat) into lmoDir/internal.log and opens a mail with it.
     */
    public static void oprnIntentForLogs(Activity activity) {
        String logs = "";
        try {
            // getDir creates the app-private directory when it is missing.
            File directory = new ContextWrapper(activity).getDir("lmoDir", Context.MODE_PRIVATE);
            File file = new File(directory, "internal.log");
            // The old file is removed so it holds only this dump; -d makes logcat dump and exit,
            // so waitFor returns.
            file.delete();
            Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-v", "time", "-d", "-f", file.getAbsolutePath()});
            process.waitFor();
            logs = getStringFromFile(file.getAbsolutePath());
        } catch (Exception ex) {
            // On any failure logs stays "" and the mail is still offered with only the device
            // line.
            Log.e(TAG, "Reading the log failed: " + ex.getMessage());
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " logs");
        // The body starts with the User-Agent line so the device and version come before the log.
        intent.putExtra(Intent.EXTRA_TEXT, getAndroidDetail(activity) + "\n\n" + logs);
        try {
            // The chooser lets the user pick a mail app; if starting it fails, a toast is shown
            // instead.
            activity.startActivity(Intent.createChooser(intent, "Send logs"));
        } catch (Exception ex) {
            Toast.makeText(activity, "No e-mail app found", Toast.LENGTH_LONG).show();
        }
    }
}
