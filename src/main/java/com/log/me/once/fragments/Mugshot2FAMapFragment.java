/*
 * Shows a login request on a map together with its username, platform and device, localized date
 * and time, and IP, all from the "data" JSON argument. onCreateView reads the user's license and
 * image URL from SecurePreferences keyed by the "user" id. It loads the user picture, fills the
 * text fields, and asks the child map fragment for its GoogleMap unless the license is Personal.
 * startAnimation has an effect only after onMapReady has stored googleMap. It then disables map
 * scrolling, places a marker at "position", zooms there, and shortly afterwards reverse-geocodes
 * the point on a worker thread to reveal the address row.
 */
package com.log.me.once.fragments;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.log.me.once.R;
import com.log.me.once.content.SecurePreferences;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.utils.Constants;
import com.log.me.once.utils.UserLicense;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class Mugshot2FAMapFragment extends Fragment {


    /**
     * Looked up in the child fragment manager after inflation, so it is null when the layout holds
     * no fragment with id map1.
     */
    com.google.android.gms.maps.SupportMapFragment mapFragment;
    /**
     * Set only in the onMapReady callback, and startAnimation does nothing while it is null.
     */
    GoogleMap googleMap;
    FrameLayout frameStaticImg;
    ImageView imgStaticMap, imgUser;
    TextView txtEmail, txtTime, txtDate, txtBrowser, txtAddress, txtIp;
    LinearLayout lyoutAddress;
    /**
     * Replaced by every successful inflate.
     */
    private View view;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        Log.e("Mugshot2FAMapFragment","onCreateView");
        /*
        * Inflate the layout for this fragment
        */
        try {
            // Inflated with no parent and not attached, so the fragment manager attaches the
            // returned view itself.
            view = inflater.inflate(R.layout.fragment_mugshot_2fa_map, null, false);
        } catch (Exception e) {
         /* keep the previously inflated view */
        }

        mapFragment = (com.google.android.gms.maps.SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map1);

        txtEmail = view.findViewById(R.id.txtEmail);
        txtDate = view.findViewById(R.id.txtDate);
        imgStaticMap = view.findViewById(R.id.imgStaticMap);
        txtIp = view.findViewById(R.id.txtIp);
        txtBrowser = view.findViewById(R.id.browser);
        txtTime = view.findViewById(R.id.txtTime);
        txtAddress = view.findViewById(R.id.txtAddress);
        lyoutAddress = view.findViewById(R.id.llyoutAddress);
        // The address row stays hidden until reverse geocoding in startAnimation succeeds.
        lyoutAddress.setVisibility(View.GONE);

        frameStaticImg = view.findViewById(R.id.frameStaticImg);
        imgUser = view.findViewById(R.id.imgUser);

        String str = getArguments().getString("data");
        int license=0;

        try {
            JSONObject jsonObj1 = new JSONObject(str);
            // Preferences are per user, keyed by the "user" field, and optInt gives 0 when that
            // field is absent.
            SharedPreferences pref = SecurePreferences.createByUserId(jsonObj1.optInt("user"),getActivity());
            // license defaults to 0 and stays 0 if anything earlier in this try block throws.
            license = pref.getInt("license",0);
            String imageUrl = pref.getString("imageUrl","");
            // A selfie taken in this session takes precedence, then a stored image URL, and last
            // the default profile icon.
            if (GlobalApplication.isSelfieTakenByUser){
                Picasso.get().load(Uri.fromFile(new File(Constants.getSelfieImagePath(getActivity())))).into(imgUser);
            }else{
                if (imageUrl.equalsIgnoreCase("")){
                    imgUser.setImageResource(R.drawable.ic_user_profile);
                }else{
                    Picasso.get().load(imageUrl).into(imgUser);
                }
            }
        } catch (Exception e ){
            e.printStackTrace();
        }

        // For Personal licenses the text fields keep their inflated contents.
        if (license == UserLicense.Personal) {

        } else {
            if (getArguments() != null && getArguments().containsKey("data")) {
                frameStaticImg.setVisibility(View.GONE);
                try {
                    JSONObject json = new JSONObject(str);
                    txtEmail.setText(json.getString("username"));
                    // The client object is read as text and parsed again, which works because
                    // getString returns a nested object's JSON text.
                    JSONObject json1 = new JSONObject(json.getString("client"));
                    int platformType = json1.getJSONObject("browser").getInt("type");
                    String device = json1.getString("device");
                    txtBrowser.setText(GlobalApplication.GetPlatformName(platformType) + ", " + device);
                    // "time" is epoch seconds, converted to milliseconds and then to a local
                    // date-time in the device's default time zone.
                    final LocalDateTime time = LocalDateTime.ofInstant(Instant
                                    .ofEpochMilli((json.getLong("time")*1000)),
                            TimeZone.getDefault().toZoneId());
                    // The date uses the LONG localized style and the time uses MEDIUM, both
                    // following the default locale.
                    final String dateText = time.toLocalDate()
                            .format(DateTimeFormatter
                                    .ofLocalizedDate(FormatStyle.LONG));
                    final String timeText = time.toLocalTime()
                            .format(DateTimeFormatter
                                    .ofLocalizedTime(FormatStyle.MEDIUM));
                    txtDate.setText(dateText);
                    txtTime.setText(timeText);
                    // Visibility is set on both branches, since the view may be kept from an
                    // earlier inflate.
                    if (json.has("ip")) {
                        txtIp.setText(json.getString("ip"));
                        txtIp.setVisibility(View.VISIBLE);
                    } else {
                        txtIp.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // For non-Personal licenses the map is requested asynchronously, and googleMap is filled
        // in later on the main thread.
        if (license != UserLicense.Personal) {

            frameStaticImg.setVisibility(View.GONE);
            if (mapFragment != null) {
                mapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap gmap) {
                        googleMap = gmap;
                    }
                });
            }
        } else {

            // The map view is hidden directly when it exists. Otherwise the map fragment is hidden
            // through a transaction on this fragment's child manager.
            if (mapFragment != null && mapFragment.getView() != null) {
                mapFragment.getView().setVisibility(View.GONE);
            } else if (mapFragment != null) {
                getChildFragmentManager().beginTransaction().hide(mapFragment).commit();
            }
        }

        return view;
    }

    /**
     * Callers should invoke this once the map is ready, since the googleMap null check makes
     * earlier calls do nothing.
     */
    public void startAnimation() {

        if (googleMap !=null) {

            // Scrolling is turned off so the view stays on the marker. Other gesture settings are
            // left unchanged.
            googleMap.getUiSettings().setScrollGesturesEnabled(false);
            try {
                // The my-location layer is enabled only when fine location permission is granted,
                // and any exception from it is logged.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                   googleMap.setMyLocationEnabled(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (getArguments() != null && getArguments().containsKey("data")) {

                String str = getArguments().getString("data");
                try {

                    JSONObject json = new JSONObject(str);
                    if (json.has("position")) {
                        // getDouble accepts either numbers or numeric strings for the coordinates.
                        JSONObject json2 = new JSONObject(json.getString("position"));
                        final Double latitude = json2.getDouble("latitude");
                        final Double longitude = json2.getDouble("longitude");

                        try {

                            Marker marker = googleMap.addMarker(new MarkerOptions()
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker))
                                    .position(new LatLng(latitude, longitude)));
                            // Zoom level 10 centres the camera on the new marker.
                            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 10));


                            // Resolve the street address shortly after the camera starts moving
                            Handler handler = new Handler();
                            // The Handler uses the calling thread's looper. After 500 ms a new
                            // thread runs the blocking Geocoder call, and the result is posted
                            // back through the same handler for the view update.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                  new Thread(new Runnable() {
                                   @Override
                                   public void run() {

                                    List<Address> addresses = null;
                                    try {
                                        Geocoder geocoder = new Geocoder(getActivity().getApplicationContext(), Locale.getDefault());
                                        // At most one result is requested. An empty or null list
                                        // makes get(0) throw, which is caught, and the address row
                                        // stays hidden.
                                        addresses = geocoder.getFromLocation(latitude, longitude, 1);
                                        Address obj = addresses.get(0);
                                        final String add = obj.getAddressLine(0);

                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The address row becomes visible only here, after a
                                                // successful lookup.
                                                txtAddress.setText(add);
                                                lyoutAddress.setVisibility(View.VISIBLE);
                                            }
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                   }
                                  }).start();
                                }
                            }, 500);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }


        }

    }






}
