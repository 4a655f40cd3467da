/*
 * Shows one device from the anti-theft list on a map and lets the user send remote commands to it.
 * onCreate calls initControls, which reads the device from the intent and wires the views. It then
 * calls setOptions, which builds floating menu buttons for the commands that the device's OS name,
 * flag bits or type allow. The marker is drawn once Google Maps reports ready. Taps go through
 * onClick, which starts one AsyncTask per command: each sends a request to the device's REST
 * endpoint on a background thread, then toasts a server error message or a general error on the
 * main thread. Refresh also polls the device list until the record's update time advances, then
 * redraws the marker from the shared antiTheftVC and googleMap fields.
 */
package com.log.me.once.activities;

import android.app.ProgressDialog;
import android.content.Intent;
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
import com.log.me.once.R;
import com.log.me.once.extension.Config;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.helpers.RequestManager;
import com.log.me.once.models.AntiTheftVC;
import com.log.me.once.utils.ApplicationUtils;
import com.log.me.once.utils.FirebaseEvents;
import com.log.me.once.utils.ServerCommand;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for every button and row it wires, and passes each click on to the
 * base activity at the end of onClick.
 */
public class AntiTheftDetailsOnMap extends FanBaseActivity2 {

    private static final String TAG = "AntiTheftDetailsOnMap";
    ImageView ivBack;
    TextView tvDeviceName;
    SupportMapFragment mapFragment;
    GoogleMap googleMap;
    LinearLayout llGetDirection, llRemoteLogout, llLock, llWipe, llRing;

    View viewTransparent;
    FloatingActionsMenu menuMultipleActions;
    /**
     * Labels from the anti_theft_options array; entry i must line up with entry i of
     * anti_theft_icons, since each button takes its icon by the same index.
     */
    private String options[];
    ProgressDialog progressDialog;
    /**
     * The device shown, read from the intent; null when the caller passed none, and setMapData
     * relies on its catch for that case.
     */
    AntiTheftVC antiTheftVC;
    /**
     * The position passed by the caller, -1 when the intent holds none.
     */
    int devicePosition = -1;
    /**
     * Its visibility doubles as the licence gate in onClick: while it is visible, menu buttons
     * only open the upgrade dialog instead of acting.
     */
    private LinearLayout llUpgradeInfo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initBasecontrols(R.layout.anti_theft_map, R.layout.fan);
        // initControls must come first: it loads antiTheftVC, which setOptions reads to choose
        // buttons. The menu animation it schedules runs 2 s later, after setOptions has assigned
        // the menu.
        initControls();
        setOptions();

    }

    /**
     * Adds one mini button per allowed option, chosen by OS name without regard to case. iOS gets
     * all but Lock. Windows and Mac get Direction and Logout. Android gets all, or all but Lock
     * and Refresh, depending on flag bits. AndroidAdmin gets all. Any other name falls to the type
     * check, which allows Direction and Logout for type 4 and otherwise adds no buttons.
     */
    private void setOptions() {

        // Empty when unknown, so none of the named branches match and only the type-4 check can
        // add buttons.
        String osName = "";

        if (antiTheftVC != null && antiTheftVC.getOsName() != null) {
            osName = antiTheftVC.getOsName();
        }

        options = getResources().getStringArray(R.array.anti_theft_options);
        TypedArray icons = getResources().obtainTypedArray(R.array.anti_theft_icons);

        menuMultipleActions = (FloatingActionsMenu) findViewById(R.id.floating_action);

        if (osName.equalsIgnoreCase("iOS")) {
            for (int i = 0; i < options.length; i++) {
                if (!options[i].equalsIgnoreCase(getResources().getString(R.string.lock))) {
                    FloatingActionButton fab = new FloatingActionButton(this);
                    fab.setSize(FloatingActionButton.SIZE_MINI);
                    fab.setTitle(options[i]);
                    // The tag is the label text, which onClick matches against fixed words such as
                    // "Lock"; a label that differs from them, even only in case, leaves its button
                    // without an action.
                    fab.setTag(options[i]);
                    // getResourceId returns -1 when icon entry i is not a resource.
                    fab.setIcon(icons.getResourceId(i, -1));
                    fab.setScaleType(ImageView.ScaleType.FIT_XY);
                    fab.setColorNormal(Color.WHITE);
                    fab.setColorPressed(Color.WHITE);
                    fab.setOnClickListener(this);
                    menuMultipleActions.addButton(fab);
                }
            }
        } else if (osName.equalsIgnoreCase("Windows") || osName.equalsIgnoreCase("Mac")) {
            for (int i = 0; i < options.length; i++) {
                if (options[i].equalsIgnoreCase(getResources().getString(R.string.direction)) || options[i].equalsIgnoreCase(getResources().getString(R.string.logout))) {
                    FloatingActionButton fab = new FloatingActionButton(this);
                    fab.setSize(FloatingActionButton.SIZE_MINI);
                    fab.setTitle(options[i]);
                    fab.setTag(options[i]);
                    fab.setIcon(icons.getResourceId(i, -1));
                    fab.setScaleType(ImageView.ScaleType.FIT_XY);
                    fab.setColorNormal(Color.WHITE);
                    fab.setColorPressed(Color.WHITE);
                    fab.setOnClickListener(this);
                    menuMultipleActions.addButton(fab);
                }
            }
        } else if (osName.equalsIgnoreCase("Android")) {

            // With no device the flag stays 0, which lacks the 2 bit, so Lock and Refresh are
            // hidden.
            int flags1 = 0;
            if (antiTheftVC != null) {
                flags1 = antiTheftVC.getFlag();
            }

            // Powers of two from 256 down to 1; greedy subtraction over them yields the set bits
            // of a flag from 0 to 511, e.g. 10 takes 8, leaving 2, then takes 2.
            int[] array = new int[]{256, 128, 64, 32, 16, 8, 4, 2, 1};

            ArrayList<Integer> list = new ArrayList<>();

            // split the flag value into its power-of-two parts
            for (int i = 0; i < array.length; i++) {
                if (flags1 >= array[i]) {
                    list.add(array[i]);
                    flags1 = flags1 - array[i];
                }
            }
            // All options are shown only when the parts hold 2, the Administrator bit, as 2, 3 and
            // 6 do. Any other value, including 0 and 4, hides Lock and Refresh.
            if (!list.contains(2)) {
                for (int i = 0; i < options.length; i++) {
                    // The empty branch skips Lock and Refresh; every other option gets a button.
                    if (options[i].equalsIgnoreCase(getResources().getString(R.string.lock)) || options[i].equalsIgnoreCase(getResources().getString(R.string.refresh))) {
                    } else {
                        FloatingActionButton fab = new FloatingActionButton(this);
                        fab.setSize(FloatingActionButton.SIZE_MINI);
                        fab.setTitle(options[i]);
                        fab.setTag(options[i]);
                        fab.setIcon(icons.getResourceId(i, -1));
                        fab.setScaleType(ImageView.ScaleType.FIT_XY);
                        fab.setColorNormal(Color.WHITE);
                        fab.setColorPressed(Color.WHITE);
                        fab.setOnClickListener(this);
                        menuMultipleActions.addButton(fab);
                    }
                }
            } else {
                for (int i = 0; i < options.length; i++) {
                    FloatingActionButton fab = new FloatingActionButton(this);
                    fab.setSize(FloatingActionButton.SIZE_MINI);
                    fab.setTitle(options[i]);
                    fab.setTag(options[i]);
                    fab.setIcon(icons.getResourceId(i, -1));
                    fab.setScaleType(ImageView.ScaleType.FIT_XY);
                    fab.setColorNormal(Color.WHITE);
                    fab.setColorPressed(Color.WHITE);
                    fab.setOnClickListener(this);
                    menuMultipleActions.addButton(fab);
                }
            }

        } else if (osName.equalsIgnoreCase("AndroidAdmin")) {
            for (int i = 0; i < options.length; i++) {
                FloatingActionButton fab = new FloatingActionButton(this);
                fab.setSize(FloatingActionButton.SIZE_MINI);
                fab.setTitle(options[i]);
                fab.setTag(options[i]);
                fab.setIcon(icons.getResourceId(i, -1));
                fab.setScaleType(ImageView.ScaleType.FIT_XY);
                fab.setColorNormal(Color.WHITE);
                fab.setColorPressed(Color.WHITE);
                fab.setOnClickListener(this);
                menuMultipleActions.addButton(fab);
            }
        } else if (antiTheftVC != null && antiTheftVC.getType() == 4) {
            for (int i = 0; i < options.length; i++) {
                if (options[i].equalsIgnoreCase(getResources().getString(R.string.direction)) || options[i].equalsIgnoreCase(getResources().getString(R.string.logout))) {
                    FloatingActionButton fab = new FloatingActionButton(this);
                    fab.setSize(FloatingActionButton.SIZE_MINI);
                    fab.setTitle(options[i]);
                    fab.setTag(options[i]);
                    fab.setIcon(icons.getResourceId(i, -1));
                    fab.setScaleType(ImageView.ScaleType.FIT_XY);
                    fab.setColorNormal(Color.WHITE);
                    fab.setColorPressed(Color.WHITE);
                    fab.setOnClickListener(this);
                    menuMultipleActions.addButton(fab);
                }
            }
        }
        // The transparent view appears while the menu is expanded and is hidden on collapse;
        // INVISIBLE keeps its layout space, unlike the GONE set in initControls.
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

    }

    /**
     * Reads the device from the intent and starts the async map load. It also wires the five
     * action rows and the back arrow to onClick and shows the upgrade notice for low licence
     * levels.
     */
    private void initControls() {

        // Key "AntiTheftVC"; stays null if the extra is absent.
        antiTheftVC = getIntent().getParcelableExtra("AntiTheftVC");
        devicePosition = getIntent().getIntExtra("position", -1);

        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map_anti_theft);

        // Until this callback runs, googleMap is null, which is why AsyncRefresh checks it before
        // redrawing.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                Log.e(TAG, "onMapReady: ");
                googleMap = map;
                setMapData();
            }
        });


        llGetDirection = (LinearLayout) findViewById(R.id.ll_at_get_direction);
        llGetDirection.setOnClickListener(this);

        llRemoteLogout = (LinearLayout) findViewById(R.id.ll_at_remote_logout);
        llRemoteLogout.setOnClickListener(this);

        llLock = (LinearLayout) findViewById(R.id.ll_at_lock);
        llLock.setOnClickListener(this);

        llWipe = (LinearLayout) findViewById(R.id.ll_at_wipe);
        llWipe.setOnClickListener(this);

        llRing = (LinearLayout) findViewById(R.id.ll_at_ring);
        llRing.setOnClickListener(this);

        ivBack = (ImageView) findViewById(R.id.iv_back_anti_theft);
        ivBack.setOnClickListener(this);

        tvDeviceName = (TextView) findViewById(R.id.tv_device_name);

        if (antiTheftVC != null && antiTheftVC.getName() != null) {
            tvDeviceName.setText(antiTheftVC.getName());
        }

        viewTransparent = findViewById(R.id.view_transparant);
        // Hidden until the action menu first expands.
        viewTransparent.setVisibility(View.GONE);

        llUpgradeInfo = (LinearLayout) findViewById(R.id.ll_updrade_msg);
        // With no user loaded, the notice keeps the visibility set in the layout. Licence 3 and
        // above hides it; 2 or below shows it and so blocks every menu action.
        if (Config.user != null && llUpgradeInfo != null) {
            if (Config.user.getLicense() > 2) {
                llUpgradeInfo.setVisibility(View.GONE);
            } else {
                llUpgradeInfo.setVisibility(View.VISIBLE);
            }
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Processing...");

        final LinearLayout llMenuBtn = findViewById(R.id.llBtnMenu_dashboard);
        llMenuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Any failure while opening the popup menu is logged and swallowed, so the tap
                    // simply does nothing.
                    new Browser().initiatePopupMenu(AntiTheftDetailsOnMap.this, llMenuBtn);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // briefly show the action menu, then close it again
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 2 s after onCreate; menuMultipleActions is set by then because setOptions
                // runs within the same onCreate call.
                menuMultipleActions.expand();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Collapses 2 s after expanding, so the menu stays open from second 2 to
                        // second 4; onMenuCollapsed then hides the transparent view.
                        menuMultipleActions.collapse();
                    }
                }, 2000);
            }
        }, 2000);

    }

    /**
     * Draws the single device marker and zooms to it at level 10. It is called once when the map
     * is ready and again after a refresh, which clears the map first.
     */
    private void setMapData() {

        if (googleMap != null) {
            // Panning is turned off so the view stays on the marker; the other gestures keep their
            // defaults.
            googleMap.getUiSettings().setScrollGesturesEnabled(false);

            try {
                // Turning on the own-location layer without this permission would throw
                // SecurityException; the check avoids that and the catch covers anything else.
                if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    googleMap.setMyLocationEnabled(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {

                // With a null device the getter call throws inside this try, and the catch below
                // leaves the map without a marker.
                Marker net_marker = googleMap.addMarker(new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker))
                        .position(new LatLng(antiTheftVC.getLatitude(), antiTheftVC.getLongitude())));

                googleMap.animateCamera(CameraUpdateFactory
                        .newLatLngZoom(net_marker.getPosition(), 10));

            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Takes one of two routes. Menu buttons are told apart by their tag and are gated by the
     * upgrade notice. Layout rows and the back arrow go by view id and are not gated.
     */
    @Override
    public void onClick(View v) {

        if (v instanceof FloatingActionButton) {
            if (llUpgradeInfo.getVisibility() != View.VISIBLE) {
                // The string switch is exact and case-sensitive; a tag matching no case does
                // nothing beyond the collapse below.
                switch ((String) v.getTag()) {
                    case "Direction":
                        if (antiTheftVC != null) {
                            FirebaseEvents.addFirebaseEvent(this, "ANTI_THEFT_GET_DIRECTION", new Bundle());
                            // daddr asks the maps link for directions to the device's stored
                            // coordinates, e.g. daddr=12.5,-3.25.
                            startActivity(
                                    new Intent(android.content.Intent.ACTION_VIEW,
                                            Uri.parse("http://maps.google.com/maps?daddr="
                                                    + antiTheftVC.getLatitude() + "," + antiTheftVC.getLongitude())));
                        }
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
                    case "Ring":
                        ringOnDevice();
                        break;
                    case "Refresh":
                        refreshLocation();
                        // Unlike the other commands, Refresh logs its event here after starting
                        // the task rather than inside its helper.
                        FirebaseEvents.addFirebaseEvent(this, "ANTI_THEFT_REFRESH", new Bundle());
                        break;
                }
            } else {
                ApplicationUtils.showInfoDialog(this, "Upgrade to Ultimate Edition to enable this feature.");
            }
            // Collapses the menu whichever branch ran, so the overlay is hidden after each pick.
            menuMultipleActions.collapse();
        } else {
            switch (v.getId()) {

                case R.id.iv_back_anti_theft:
                    onBackAction();
                    break;

                case R.id.ll_at_get_direction:
                    if (antiTheftVC != null) {
                        FirebaseEvents.addFirebaseEvent(this, "ANTI_THEFT_GET_DIRECTION", new Bundle());
                        startActivity(
                                new Intent(android.content.Intent.ACTION_VIEW,
                                        Uri.parse("http://maps.google.com/maps?daddr="
                                                + antiTheftVC.getLatitude() + "," + antiTheftVC.getLongitude())));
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

        // Every click, from either route, also reaches the base activity.
        super.onClick(v);
    }

    /**
     * Each helper logs an analytics event and starts a fresh task; an AsyncTask instance may
     * execute only once, so each tap needs a new object.
     */
    private void logoutSession() {
        FirebaseEvents.addFirebaseEvent(this, "ANTI_THEFT_REMOTE_LOGOUT", new Bundle());
        new AsyncLogout().execute();
    }

    private void ringOnDevice() {
        FirebaseEvents.addFirebaseEvent(this, "ANTI_THEFT_RING_DEVICE", new Bundle());
        new AsyncRing().execute();
    }

    private void deleteDevice() {
        FirebaseEvents.addFirebaseEvent(this, "ANTI_THEFT_WIPE", new Bundle());
        new AsyncWipe().execute();
    }

    private void lockDevice() {
        FirebaseEvents.addFirebaseEvent(this, "ANTI_THEFT_LOCK", new Bundle());
        new AsyncLockDevice().execute();
    }

    /**
     * Logs nothing itself; onClick logs the refresh event.
     */
    private void refreshLocation() {
        new AsyncRefresh().execute();
    }

    /**
     * Ends the shown device's sessions with DELETE /rest/devices/{id}/sessions and an empty body.
     * A successful reply is silent, and only error replies produce a toast.
     */
    class AsyncLogout extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            String link = "";
            String response = "";
            if (antiTheftVC != null) {
                // With no device the link stays empty and is still passed to the request.
                link = GlobalApplication.SERVER_URL + "/rest/devices/" + antiTheftVC.getId() + "/sessions";
            }

            try {
                String postData = "";
                // Any failure leaves response empty, which onPostExecute turns into the general
                // error toast.
                response = RequestManager.excuteRequest(link, GlobalApplication.getAndroidDetail(getApplicationContext()), postData, "application/json", "DELETE", GlobalApplication.getDeviceHeader(AntiTheftDetailsOnMap.this));
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.e(TAG, "doInBackground: " + response);
            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            JSONObject jObject;
            try {
                // An empty or non-JSON response, as from a failed request, throws here and shows
                // the general error. A reply holding an "exception" object shows its "message".
                jObject = new JSONObject(s);
                if (jObject.has("exception")) {
                    JSONObject objException = jObject.getJSONObject("exception");
                    Toast.makeText(AntiTheftDetailsOnMap.this, "" + objException.getString("message"), Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(AntiTheftDetailsOnMap.this, getResources().getString(R.string.error_ocurred), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Posts command=sound to the device's push endpoint; its reply is handled the same way as
     * AsyncLogout's.
     */
    class AsyncRing extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            String link = "";
            String response = "";
            if (antiTheftVC != null) {
                link = GlobalApplication.SERVER_URL + "/rest/devices/" + antiTheftVC.getId() + "/push";
            }

            try {
                // URLEncoder needs a charset name; UTF-8 is always supported, so the outer catch
                // is there only to satisfy the checked exception.
                String postData = "command=" + URLEncoder.encode("sound", "UTF-8");
                try {
                    response = RequestManager.excuteRequest(link, GlobalApplication.getAndroidDetail(getApplicationContext()), postData, "application/json", "POST", GlobalApplication.getDeviceHeader(AntiTheftDetailsOnMap.this));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.e(TAG, "doInBackground: " + response);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            JSONObject jObject;
            try {
                jObject = new JSONObject(s);
                if (jObject.has("exception")) {
                    JSONObject objException = jObject.getJSONObject("exception");
                    Toast.makeText(AntiTheftDetailsOnMap.this, "" + objException.getString("message"), Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(AntiTheftDetailsOnMap.this, getResources().getString(R.string.error_ocurred), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Same flow as AsyncRing, sending the wipe-personal command to the push endpoint as soon as
     * the task starts.
     */
    class AsyncWipe extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            String link = "";
            String response = "";
            if (antiTheftVC != null) {
                link = GlobalApplication.SERVER_URL + "/rest/devices/" + antiTheftVC.getId() + "/push";
            }

            try {
                String postData = "command=" + URLEncoder.encode("wipe-personal", "UTF-8");
                try {
                    response = RequestManager.excuteRequest(link, GlobalApplication.getAndroidDetail(getApplicationContext()), postData, "application/json", "POST", GlobalApplication.getDeviceHeader(AntiTheftDetailsOnMap.this));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.e(TAG, "doInBackground: " + response);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            JSONObject jObject;
            try {
                jObject = new JSONObject(s);
                if (jObject.has("exception")) {
                    JSONObject objException = jObject.getJSONObject("exception");
                    Toast.makeText(AntiTheftDetailsOnMap.this, "" + objException.getString("message"), Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(AntiTheftDetailsOnMap.this, getResources().getString(R.string.error_ocurred), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends the "refresh" command to the device, which answers by reporting its place to the
     * server; the device's record is then read again (every 2 s, for up to a minute) until it is
     * newer, and the map moves to the new place. An error reply is handled as in AsyncLogout.
     */
    class AsyncRefresh extends AsyncTask<String, String, String> {
        /**
         * Set by doInBackground only when a newer record was found; onPostExecute reads it on the
         * main thread after the task ends.
         */
        JSONObject device;

        @Override
        protected String doInBackground(String... params) {

            String link = "";
            String response = "";
            if (antiTheftVC != null) {
                link = GlobalApplication.SERVER_URL + "/rest/devices/" + antiTheftVC.getId() + "/push";
            }

            try {
                String postData = "command=" + URLEncoder.encode(ServerCommand.REFRESH_APP_OR_ATTRIBUTES_OR_LOCATION, "UTF-8");
                response = RequestManager.excuteRequest(link, GlobalApplication.getAndroidDetail(getApplicationContext()), postData, "application/json", "POST", GlobalApplication.getDeviceHeader(AntiTheftDetailsOnMap.this));
                // Polls at most 30 times, 2 s apart, so for about 60 s. The loop stops early on an
                // error reply, on cancel, or once the record is newer. For example, with stored
                // updated 1000, a poll returning 1000 resets device and waits; the next returns
                // 1500 and breaks with device kept.
                for (int i = 0; i < 30 && antiTheftVC != null && !response.contains("exception") && !isCancelled(); i++) {
                    // The sleep comes before the read, so the first check happens 2 s after the
                    // command.
                    Thread.sleep(2000);
                    device = findDevice();
                    if (device != null && AntiTheftActivity.GetLongValue(device, "updated") > antiTheftVC.getUpdated())
                        break;
                    // Clearing it here means a timeout, or an exception on a later poll, leaves
                    // device null, so the map is not moved to an older place.
                    device = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.e(TAG, "doInBackground: " + response);
            return response;
        }

        /**
         * The device's record, from the pages of GET /rest/devices; null when it is gone.
         */
        private JSONObject findDevice() throws JSONException {
            // Walks pages of 10 from page 1 until the id is found or a page comes back empty. For
            // example, the device in position 23 is found on page 3 after three GETs, and each
            // poll repeats the walk from page 1.
            for (int page = 1; ; page++) {
                String result = RequestManager.excuteRequest(GlobalApplication.SERVER_URL + "/rest/devices?page=" + page + "&limit=10", GlobalApplication.getAndroidDetail(getApplicationContext()), "", "application/json", "GET", GlobalApplication.getDeviceHeader(AntiTheftDetailsOnMap.this));
                // A reply without a devices array throws JSONException out to doInBackground's
                // catch.
                JSONArray devices = new JSONObject(result).getJSONArray("devices");
                for (int i = 0; i < devices.length(); i++) {
                    if (AntiTheftActivity.GetIntValue(devices.getJSONObject(i), "id") == antiTheftVC.getId())
                        return devices.getJSONObject(i);
                }
                if (devices.length() == 0)
                    return null;
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            try {
                JSONObject jObject = new JSONObject(s);
                if (jObject.has("exception")) {
                    JSONObject objException = jObject.getJSONObject("exception");
                    Toast.makeText(AntiTheftDetailsOnMap.this, "" + objException.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(AntiTheftDetailsOnMap.this, getResources().getString(R.string.error_ocurred), Toast.LENGTH_SHORT).show();
            }
            // Runs even after an error toast, as long as a newer record was found and the map has
            // loaded.
            if (device != null && googleMap != null) {
                antiTheftVC.setLatitude(AntiTheftActivity.GetDoubleValue(device, "lat"));
                antiTheftVC.setLongitude(AntiTheftActivity.GetDoubleValue(device, "lng"));
                antiTheftVC.setUpdated(AntiTheftActivity.GetLongValue(device, "updated"));
                // Removes the old marker so that setMapData's new one, at the updated coordinates,
                // is the only one shown.
                googleMap.clear();
                setMapData();
            }
        }
    }

    /**
     * Same flow as AsyncRing with the lock-screen command. The menu offers it only when setOptions
     * made a Lock button, but the ll_at_lock row calls it without that check.
     */
    class AsyncLockDevice extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            String link = "";
            String response = "";
            if (antiTheftVC != null) {
                link = GlobalApplication.SERVER_URL + "/rest/devices/" + antiTheftVC.getId() + "/push";
            }

            try {
                String postData = "command=" + URLEncoder.encode("lock-screen", "UTF-8");
                try {
                    response = RequestManager.excuteRequest(link, GlobalApplication.getAndroidDetail(getApplicationContext()), postData, "application/json", "POST", GlobalApplication.getDeviceHeader(AntiTheftDetailsOnMap.this));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.e(TAG, "doInBackground: " + response);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            JSONObject jObject;
            try {
                jObject = new JSONObject(s);
                if (jObject.has("exception")) {
                    JSONObject objException = jObject.getJSONObject("exception");
                    Toast.makeText(AntiTheftDetailsOnMap.this, "" + objException.getString("message"), Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(AntiTheftDetailsOnMap.this, getResources().getString(R.string.error_ocurred), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
