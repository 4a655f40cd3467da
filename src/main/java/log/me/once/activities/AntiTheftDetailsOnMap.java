/*
 * Shows one tracked device on a map and lets the user send it remote commands. The device record
 * comes in as a parcelable intent extra. onCreate reads it and wires the views in initControls,
 * then builds the floating action menu in setOptions; which buttons appear depends on the device's
 * OS name, owner flag and type. When the map fragment is ready, setMapData places a marker at the
 * device's coordinates. Command clicks go through onClick to one of four background tasks, which
 * call the server's device endpoints and show any error message as a toast.
 */
package log.me.once.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import log.me.once.R;
import log.me.once.extension.Config;
import log.me.once.helpers.GlobalApplication;
import log.me.once.helpers.RequestManager;
import log.me.once.utils.ApplicationUtils;
import log.me.once.utils.FirebaseEvents;
import log.me.once.utils.ServerCommand;

import models.AntiTheftVC;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on FanBaseActivity2 for initBasecontrols and for an onClick that runs after this class's
 * own click handling.
 */
public class AntiTheftDetailsOnMap extends FanBaseActivity2 {


    private static final String TAG = "AntiTheftDetailsOnMap";
    GoogleMap googleMap;
    ImageView ivBack;

    LinearLayout llLock;
    LinearLayout llWipe;
    LinearLayout llRing;
    LinearLayout llGetDirection;
    LinearLayout llRemoteLogout;
    SupportMapFragment mapFragment;
    FloatingActionsMenu menuMultipleActions;
    ProgressDialog progressDialog;
    /**
     * The device being shown. It may be null, in which case no menu buttons or marker are added
     * and the command tasks build an empty URL.
     */
    AntiTheftVC antiTheftVC;
    TextView tvDeviceName;

    /**
     * Option titles from R.array.anti_theft_options. Index j also selects the icon at j in
     * R.array.anti_theft_icons, so the two arrays must stay in the same order.
     */
    private String[] options;

    /**
     * Its visibility doubles as the feature gate: onClick refuses menu commands while it is shown.
     */
    private LinearLayout llUpgradeInfo;
    private SharedPreferences pref;

    /**
     * Overlay shown while the action menu is expanded and hidden when it collapses; it starts out
     * GONE.
     */
    View viewTransparent;
    /**
     * Position extra from the intent, or -1 when the extra is absent.
     */
    int devicePosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initControls must run before setOptions because it reads antiTheftVC, which setOptions
        // needs to choose buttons. Its delayed expand reads menuMultipleActions, which setOptions
        // assigns before that delay ends.
        super.onCreate(savedInstanceState);
        initBasecontrols(R.layout.anti_theft_map, R.layout.fan);
        initControls();
        setOptions();
    }


    /**
     * Adds one mini floating button per allowed option. It returns after the first matching
     * branch, checked in the order iOS, Windows or Mac, Android, AndroidAdmin, then type 4. OS
     * names compare case-insensitively. With a null device, or an OS name matching none and a type
     * other than 4, no buttons are added.
     */
    private void setOptions() {

        // Stays empty when the device or its OS name is null, so none of the name branches match.
        String type = "";
        if (antiTheftVC != null && antiTheftVC.getOsName() != null)
            type = antiTheftVC.getOsName();

        options = getResources().getStringArray(R.array.anti_theft_options);
        TypedArray imgs = getResources().obtainTypedArray(R.array.anti_theft_icons);

        menuMultipleActions = (FloatingActionsMenu) findViewById(R.id.floating_action);
        menuMultipleActions.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuExpanded() {
                if (viewTransparent != null) {
                    viewTransparent.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onMenuCollapsed() {
                if (viewTransparent != null) {
                    viewTransparent.setVisibility(View.INVISIBLE);
                }

            }
        });

        // iOS devices get every option except lock.
        if (type.equalsIgnoreCase("iOS")) {
            for (int j = 0; j < options.length; j++) {
                if (!options[j].equalsIgnoreCase(getResources().getString(R.string.lock))) {
                    FloatingActionButton fab = new FloatingActionButton(this);
                    fab.setSize(FloatingActionButton.SIZE_MINI);
                    fab.setTitle(options[j]);
                    // The tag carries the option text, and onClick switches on it to pick the
                    // command.
                    fab.setTag(options[j]);
                    // Gives -1 when entry j of the icon array is not a resource.
                    fab.setIcon(imgs.getResourceId(j, -1));
                    fab.setScaleType(ImageView.ScaleType.FIT_XY);
                    fab.setColorNormal(Color.WHITE);
                    fab.setColorPressed(Color.WHITE);
                    fab.setOnClickListener(this);
                    menuMultipleActions.addButton(fab);
                }
            }
            return;
        }
        // Windows and Mac devices get only direction and logout.
        if (type.equalsIgnoreCase("Windows") || type.equalsIgnoreCase("Mac")) {

            for (int j = 0; j < options.length; j++) {
                if (options[j].equalsIgnoreCase(getResources().getString(R.string.direction)) || options[j].equalsIgnoreCase(getResources().getString(R.string.logout))) {
                    FloatingActionButton fab = new FloatingActionButton(this);
                    fab.setSize(FloatingActionButton.SIZE_MINI);
                    fab.setTitle(options[j]);
                    fab.setTag(options[j]);
                    fab.setIcon(imgs.getResourceId(j, -1));
                    fab.setScaleType(ImageView.ScaleType.FIT_XY);
                    fab.setColorNormal(Color.WHITE);
                    fab.setColorPressed(Color.WHITE);
                    fab.setOnClickListener(this);
                    menuMultipleActions.addButton(fab);
                }
            }
            return;
        }
        if (type.equalsIgnoreCase("Android")) {

            // Stays 0 when the device is null, which leads to the restricted menu below.
            int ownerFlag = 0;
            if (antiTheftVC != null)
                ownerFlag = antiTheftVC.getFlag();

            // For a flag from 0 to 511 the loop keeps its set bits, so the sum below equals the
            // flag. A negative flag keeps nothing (sum 0). Any flag of 512 or more keeps all nine
            // values (sum 511).
            int arr[] = {256, 128, 64, 32, 16, 8, 4, 2, 1};
            int sum = 0;
            ArrayList<Integer> al = new ArrayList<>();
            // split the flag into its set bits
            for (int i = 0; i < arr.length; i++) {
                if (ownerFlag >= arr[i]) {
                    al.add(arr[i]);
                    ownerFlag = ownerFlag - arr[i];
                }
            }
            for (int i = 0; i < al.size(); i++) {
                sum = sum + al.get(i);
            }


            // The full option list is shown only when the sum is exactly 2. Example: flag 2 keeps
            // only 2, so the sum is 2 and every button appears. Flag 3 keeps 2 then 1, so the sum
            // is 3 and it falls through to the restricted list below.
            if (sum != 1 && sum == 2) {
                for (int j = 0; j < options.length; j++) {
                    FloatingActionButton fab = new FloatingActionButton(this);
                    fab.setSize(FloatingActionButton.SIZE_MINI);
                    fab.setTitle(options[j]);
                    fab.setTag(options[j]);
                    fab.setIcon(imgs.getResourceId(j, -1));
                    fab.setScaleType(ImageView.ScaleType.FIT_XY);
                    fab.setColorNormal(Color.WHITE);
                    fab.setColorPressed(Color.WHITE);
                    fab.setOnClickListener(this);
                    menuMultipleActions.addButton(fab);
                }
                return;
            }


            // Any other Android flag drops lock and refresh.
            for (int j = 0; j < options.length; j++) {
                if (!options[j].equalsIgnoreCase(getResources().getString(R.string.lock)) &&
                        !options[j].equalsIgnoreCase(getResources().getString(R.string.refresh))) {
                    FloatingActionButton fab = new FloatingActionButton(this);
                    fab.setSize(FloatingActionButton.SIZE_MINI);
                    fab.setTitle(options[j]);
                    fab.setTag(options[j]);
                    fab.setIcon(imgs.getResourceId(j, -1));
                    fab.setScaleType(ImageView.ScaleType.FIT_XY);
                    fab.setColorNormal(Color.WHITE);
                    fab.setColorPressed(Color.WHITE);
                    fab.setOnClickListener(this);
                    menuMultipleActions.addButton(fab);
                }
            }
            return;
        }


        // AndroidAdmin devices get every option, with no flag check.
        if (type.equalsIgnoreCase("AndroidAdmin")) {
            for (int j = 0; j < options.length; j++) {
                FloatingActionButton fab = new FloatingActionButton(this);
                fab.setSize(FloatingActionButton.SIZE_MINI);
                fab.setTitle(options[j]);
                fab.setTag(options[j]);
                fab.setIcon(imgs.getResourceId(j, -1));
                fab.setScaleType(ImageView.ScaleType.FIT_XY);
                fab.setColorNormal(Color.WHITE);
                fab.setColorPressed(Color.WHITE);
                fab.setOnClickListener(this);
                menuMultipleActions.addButton(fab);
            }
            return;
        }
        // Reached only when the OS name matched no branch above; type 4 gets direction and logout
        // only.
        if (antiTheftVC != null && antiTheftVC.getType() == 4) {
            for (int j = 0; j < options.length; j++) {
                if (options[j].equalsIgnoreCase(getResources().getString(R.string.direction)) || options[j].equalsIgnoreCase(getResources().getString(R.string.logout))) {
                    FloatingActionButton fab = new FloatingActionButton(this);
                    fab.setSize(FloatingActionButton.SIZE_MINI);
                    fab.setTitle(options[j]);
                    fab.setTag(options[j]);
                    fab.setIcon(imgs.getResourceId(j, -1));
                    fab.setScaleType(ImageView.ScaleType.FIT_XY);
                    fab.setColorNormal(Color.WHITE);
                    fab.setColorPressed(Color.WHITE);
                    fab.setOnClickListener(this);
                    menuMultipleActions.addButton(fab);
                }
            }
            return;
        }
    }

    /**
     * Reads the device and position from the intent, starts the asynchronous map load, binds click
     * handlers, and shows or hides the upgrade message.
     */
    private void initControls() {
        pref = getSharedPreferences(GlobalApplication.PREFS_NAME, 0);
        // Null when the extra is missing. Later uses check for null or, in setMapData, catch the
        // resulting exception.
        antiTheftVC = getIntent().getParcelableExtra("AntiTheftVC");
        devicePosition = getIntent().getIntExtra("position", -1);
        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map_anti_theft);
        // onMapReady arrives later on the main thread. setMapData needs googleMap, so the marker
        // is placed only from this callback.
        mapFragment.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap readyMap) {
                Log.e(TAG, "onMapReady: ");
                googleMap = readyMap;
                setMapData();
            }
        });


        llGetDirection = findViewById(R.id.ll_at_get_direction);
        llGetDirection.setOnClickListener(this);
        llRemoteLogout = findViewById(R.id.ll_at_remote_logout);
        llRemoteLogout.setOnClickListener(this);
        llLock = findViewById(R.id.ll_at_lock);
        llLock.setOnClickListener(this);
        llWipe = findViewById(R.id.ll_at_wipe);
        llWipe.setOnClickListener(this);
        llRing = findViewById(R.id.ll_at_ring);
        llRing.setOnClickListener(this);

        ivBack = findViewById(R.id.iv_back_anti_theft);
        ivBack.setOnClickListener(this);

        tvDeviceName = findViewById(R.id.tv_device_name);

        // Without a device or a name, the label keeps its layout text.
        if (antiTheftVC != null && antiTheftVC.getName() != null) {
            tvDeviceName.setText(antiTheftVC.getName());
        }

        viewTransparent = findViewById(R.id.view_transparant);
        viewTransparent.setVisibility(View.GONE);
        llUpgradeInfo = findViewById(R.id.ll_updrade_msg);

        // A license above 2 hides the upgrade message and unlocks menu commands in onClick; 2 or
        // less shows it. With no user, the layout's default visibility decides.
        if (Config.user != null && llUpgradeInfo != null) {
            if (Config.user.getLicense() > 2) {
                llUpgradeInfo.setVisibility(View.GONE);
            } else
                llUpgradeInfo.setVisibility(View.VISIBLE);
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Processing...");


        LinearLayout llMenuBtn = (LinearLayout) findViewById(R.id.llBtnMenu_dashboard);

        llMenuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A failure while building the popup menu is caught and printed, so it does not
                // propagate out of the click.
                try {
                    Browser browser = new Browser();

                    browser.initiatePopupMenu(AntiTheftDetailsOnMap.this, llMenuBtn);


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        // Two seconds after creation the menu expands, and two seconds after that it collapses,
        // briefly showing the available commands. Handler() binds to the creating thread's looper,
        // so both runnables run on the main thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                menuMultipleActions.expand();

                Handler handlerCollapse = new Handler();
                handlerCollapse.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        menuMultipleActions.collapse();
                    }
                }, 2000);

            }
        }, 2000);
    }

    /**
     * Disables map panning and turns on the my-location layer when permission allows. It then
     * drops a marker at the device's latitude and longitude and animates the camera there at zoom
     * level 10.
     */
    private void setMapData() {


        if (googleMap != null) {
            // Panning is off so the view stays on the device; zoom gestures are left unchanged.
            googleMap.getUiSettings().setScrollGesturesEnabled(false);

            try {
                // setMyLocationEnabled needs fine location; the marker and camera move below do not.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                    googleMap.setMyLocationEnabled(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // With a null device, reading its coordinates throws and is caught below, so the map
            // stays without a marker.
            try {

                Marker marker = googleMap
                        .addMarker(new MarkerOptions()
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker))
                                .position(
                                        new LatLng(antiTheftVC.getLatitude(),
                                                antiTheftVC.getLongitude())));

                // The camera centres on the marker's own position, so camera and marker agree.
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 10));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }


        }


    }


    /**
     * Menu buttons are matched by their tag text and layout views by their id.
     */
    @Override
    public void onClick(View view) {

        if (view instanceof FloatingActionButton) {
            // While the upgrade message is visible, every menu button shows the upgrade dialog
            // instead of running. The menu collapses either way.
            if (llUpgradeInfo.getVisibility() != View.VISIBLE) {
                // Tags hold the option text from resources, so a button runs its command only if
                // that text equals one of these labels exactly, including case.
                switch ((String) view.getTag()) {

                    case "Ring":
                        ringOnDevice();
                        break;
                    case "Logout":
                        logoutSession();
                        break;
                    case "Lock":
                        lockDevice();

                        break;
                    case "Wipe":
                        deleteDevice();

                        break;
                    case "Refresh":
                        refreshLocation();
                        FirebaseEvents.addFirebaseEvent(this, "ANTI_THEFT_REFRESH", new Bundle());
                        break;


                    case "Direction":
                        if (antiTheftVC != null) {
                            FirebaseEvents.addFirebaseEvent(this, "ANTI_THEFT_GET_DIRECTION", new Bundle());
                            // Passes the device's coordinates as the destination, in the form
                            // daddr=lat,lng, to whatever app handles ACTION_VIEW for the maps URL.
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://maps.google.com/maps?daddr=" + antiTheftVC.getLatitude()
                                            + "," + antiTheftVC.getLongitude()));
                            startActivity(intent);
                        }

                        break;
                }
            } else
                ApplicationUtils.showInfoDialog(this, "Upgrade to Ultimate Edition to enable this feature.");

            menuMultipleActions.collapse();
        } else {
            // The layout buttons call the same commands without the upgrade check.
            switch (view.getId()) {
                case R.id.iv_back_anti_theft:
                    onBackPressed();
                    break;
                case R.id.ll_at_get_direction:

                    if (antiTheftVC != null) {
                        FirebaseEvents.addFirebaseEvent(this, "ANTI_THEFT_GET_DIRECTION", new Bundle());
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://maps.google.com/maps?daddr=" + antiTheftVC.getLatitude() + "," + antiTheftVC.getLongitude()));
                        startActivity(intent);
                    }

                    break;
                case R.id.ll_at_remote_logout:
                    logoutSession();
                    break;
                case R.id.ll_at_lock:

                    lockDevice();
                    break;
                case R.id.ll_at_wipe:
                    deleteDevice();
                    break;
                case R.id.ll_at_ring:
                    ringOnDevice();
                    break;

            }
        }
        // The base class also receives every click, after the handling above.
        super.onClick(view);
    }

    private void refreshLocation() {
    }

    /**
     * Each command method logs its analytics event first, then starts a new task. An AsyncTask
     * instance can execute only once, so each click creates a fresh one.
     */
    private void logoutSession() {
        FirebaseEvents.addFirebaseEvent(this, "ANTI_THEFT_REMOTE_LOGOUT", new Bundle());
        AsyncLogout asyncLogout = new AsyncLogout();
        asyncLogout.execute();
    }

    private void ringOnDevice() {
        FirebaseEvents.addFirebaseEvent(this, "ANTI_THEFT_RING_DEVICE", new Bundle());
        AsyncRing asyncRing = new AsyncRing();
        asyncRing.execute();
    }

    private void deleteDevice() {
        FirebaseEvents.addFirebaseEvent(this, "ANTI_THEFT_WIPE", new Bundle());
        AsyncWipe asyncWipe = new AsyncWipe();
        asyncWipe.execute();
    }

    private void lockDevice() {
        FirebaseEvents.addFirebaseEvent(this, "ANTI_THEFT_LOCK", new Bundle());
        AsyncLockDevice asyncLockDevice = new AsyncLockDevice();
        asyncLockDevice.execute();
    }


    //logout session
    class AsyncLogout extends AsyncTask<String, String, String> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        /**
         * Runs off the main thread and sends DELETE with an empty parameter string to the device's
         * sessions path. If the device is null the URL is empty. If the request throws, result
         * stays empty, which onPostExecute reports as the general error.
         */
        @Override
        protected String doInBackground(String... strings) {

            String result = "";
            String url = "";
            if (antiTheftVC != null) {

                url = GlobalApplication.SERVER_URL + "/rest/devices/" + antiTheftVC.getId() + "/sessions";

            }

            try {
                result = RequestManager.excuteRequest(url, GlobalApplication.getAndroidDetail(getApplicationContext()), "", "application/json", "DELETE", GlobalApplication.getDeviceHeader(AntiTheftDetailsOnMap.this));
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.e(TAG, "doInBackground: " + result);
            return result;
        }


        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                // An empty or non-JSON result, as from a failed call, throws here and shows the
                // general error. A reply carrying an "exception" object shows its "message".
                JSONObject jsonObject = new JSONObject(s);

                if (jsonObject.has("exception")) {
                    JSONObject objError = jsonObject.getJSONObject("exception");
                    Toast.makeText(AntiTheftDetailsOnMap.this, "" + objError.getString("message"), Toast.LENGTH_SHORT).show();
                }


            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(AntiTheftDetailsOnMap.this, getResources().getString(R.string.error_ocurred), Toast.LENGTH_SHORT).show();
            }
        }
    }

    //make ring
    class AsyncRing extends AsyncTask<String, String, String> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        /**
         * Posts the sound command to the device's push path as a URL-encoded command= parameter.
         * If encoding fails, no request is sent and the empty result leads to the general error
         * toast.
         */
        @Override
        protected String doInBackground(String... strings) {

            String result = "";
            String url = "";

            if (antiTheftVC != null) {
                url = GlobalApplication.SERVER_URL + "/rest/devices/" + antiTheftVC.getId() + "/push";

            }
            String urlParameters;

            try {
                urlParameters = "command=" + URLEncoder.encode(ServerCommand.MAKE_SOUND, "UTF-8");

                try {
                    result = RequestManager.excuteRequest(url, GlobalApplication.getAndroidDetail(getApplicationContext()), urlParameters, "application/json", "POST", GlobalApplication.getDeviceHeader(AntiTheftDetailsOnMap.this));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.e(TAG, "doInBackground: " + result);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return result;
        }


        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);


            try {
                JSONObject jsonObject = new JSONObject(s);

                // A reply without an exception key is treated as success and shows nothing.
                if (jsonObject.has("exception")) {
                    JSONObject objError = jsonObject.getJSONObject("exception");
                    Toast.makeText(AntiTheftDetailsOnMap.this, "" + objError.getString("message"), Toast.LENGTH_SHORT).show();
                }


            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(AntiTheftDetailsOnMap.this, getResources().getString(R.string.error_ocurred), Toast.LENGTH_SHORT).show();
            }
        }
    }

    //lock device
    class AsyncLockDevice extends AsyncTask<String, String, String> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Same request shape as AsyncRing; only the lock command constant differs.
         */
        @Override
        protected String doInBackground(String... strings) {

            String result = "";
            String url = "";
            if (antiTheftVC != null) {
                url = GlobalApplication.SERVER_URL + "/rest/devices/" + antiTheftVC.getId() + "/push";

            }
            String urlParameters;

            try {
                urlParameters = "command=" + URLEncoder.encode(ServerCommand.LOCK_DEVICE, "UTF-8");

                try {
                    result = RequestManager.excuteRequest(url, GlobalApplication.getAndroidDetail(getApplicationContext()), urlParameters, "application/json", "POST", GlobalApplication.getDeviceHeader(AntiTheftDetailsOnMap.this));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.e(TAG, "doInBackground: " + result);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return result;
        }


        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            try {
                JSONObject jsonObject = new JSONObject(s);

                // An exception object without a string message throws here and falls through to
                // the general error toast.
                if (jsonObject.has("exception")) {
                    JSONObject objError = jsonObject.getJSONObject("exception");
                    Toast.makeText(AntiTheftDetailsOnMap.this, "" + objError.getString("message"), Toast.LENGTH_SHORT).show();
                }


            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(AntiTheftDetailsOnMap.this, getResources().getString(R.string.error_ocurred), Toast.LENGTH_SHORT).show();
            }
        }
    }

    //wipe device
    class AsyncWipe extends AsyncTask<String, String, String> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Sends the wipe command constant through the same push path; the reply is handled as for
         * the other commands.
         */
        @Override
        protected String doInBackground(String... strings) {

            String result = "";
            String url = "";
            if (antiTheftVC != null) {
                url = GlobalApplication.SERVER_URL + "/rest/devices/" + antiTheftVC.getId() + "/push";

            }
            String urlParameters;

            try {
                urlParameters = "command=" + URLEncoder.encode(ServerCommand.WIPE_LMO_PERSONAL, "UTF-8");

                try {
                    result = RequestManager.excuteRequest(url, GlobalApplication.getAndroidDetail(getApplicationContext()), urlParameters, "application/json", "POST", GlobalApplication.getDeviceHeader(AntiTheftDetailsOnMap.this));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.e(TAG, "doInBackground: " + result);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return result;
        }


        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            try {
                // onPostExecute runs on the main thread, which the Toast calls require.
                JSONObject jsonObject = new JSONObject(s);

                if (jsonObject.has("exception")) {
                    JSONObject objError = jsonObject.getJSONObject("exception");
                    Toast.makeText(AntiTheftDetailsOnMap.this, "" + objError.getString("message"), Toast.LENGTH_SHORT).show();
                }


            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(AntiTheftDetailsOnMap.this, getResources().getString(R.string.error_ocurred), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
