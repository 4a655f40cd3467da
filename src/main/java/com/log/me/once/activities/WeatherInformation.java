/*
 * Shows current weather and a multi-day forecast parsed from a JSON string held in a static field,
 * and lets the user refresh location data. onCreate wires the ad banner and the refresh and back
 * buttons, looks up the views, then calls FillInfo, which renders the current conditions and hands
 * the forecast array to AddForcast to build one inflated row per day. The refresh button, once
 * location is allowed, calls UpdateWeatherInfo. That method registers a connection listener on the
 * shared Google API helper and starts a GetAddressFromLatLong task, which reverse-geocodes the
 * stored coordinates in the background and picks a city name on the main thread. Coordinates are
 * shared through GlobalApplication fields, written both by that listener and by onLocationChanged.
 */
package com.log.me.once.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.io.InputStream;

import com.log.me.once.R;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.utils.GoogleApiHelper;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity built on FanBaseActivity2 that also receives fused location updates through
 * LocationListener; onCreate passes its two layouts to initBasecontrols before looking up any
 * view.
 */
public class WeatherInformation extends FanBaseActivity2
        implements LocationListener {

    /**
     * Static, so one value is shared by every instance of this screen; the back button and
     * onBackPressed both decide how to leave by testing its runtime type.
     */
    public static Activity activity;
    /**
     * Cached weather JSON shared across instances. FillInfo renders nothing while it is the empty
     * string, and any value it holds must follow the query.results.channel shape read there.
     */
    static String weatherResult = "";
    ImageView imgRefreshWeather;
    /**
     * Current-condition fields filled by FillInfo; a field keeps its previous text when parsing
     * stops before reaching it.
     */
    TextView txtWeather, txtCity, txtChill, txtHumidity, txtPressure,
            txtRising, txtVisibility, txtSunrise, txtSunset, txtWind, txtTemp;
    ImageView imgWeather, imgDegree;
    /**
     * Container of forecast rows; AddForcast clears it before adding new ones.
     */
    LinearLayout llForecast;
    ScrollView scroll_weather;

    /**
     * Sets up ads, buttons and views, then renders any cached weather. FillInfo runs last because
     * it writes into the views looked up here; run earlier, it would touch null fields and its
     * catch would only print the error.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MobileAds.initialize(this);
        initBasecontrols(R.layout.weather_info, R.layout.fan);
        AdView adViewGoogle = (AdView) findViewById(R.id.adViewGoogle);
        // When GlobalApplication.showAds is false the banner is hidden and no ad request is made;
        // otherwise a default request is loaded into it.
        if (!GlobalApplication.showAds) {
            adViewGoogle.setVisibility(View.GONE);
        } else {
            AdRequest adRequest = new AdRequest.Builder().build();
            adViewGoogle.loadAd(adRequest);
        }
        imgRefreshWeather = (ImageView) findViewById(R.id.imgRefreshWeather);
        imgRefreshWeather.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The saved AllowGPS preference defaults to false when it was never stored. Either
                // it or a granted fine-location permission is enough to let the refresh proceed.
                SharedPreferences settingGPS = getSharedPreferences(GlobalApplication.PREFS_NAME, MODE_PRIVATE);
                boolean isChecked = settingGPS.getBoolean("AllowGPS", false);

                if (isChecked ||
                        ActivityCompat.checkSelfPermission(WeatherInformation.this,
                                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                    UpdateWeatherInfo();
                } else {
                    // Without permission on Android 6.0 (API 23) and later, a runtime request with
                    // request code 1 is sent through the activity returned by getParent(). Older
                    // versions show the no-GPS alert instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        ActivityCompat.requestPermissions(
                                getParent(),
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                    } else {
                        GlobalApplication.buildAlertMessageNoGps(WeatherInformation.this);
                    }
                }

            }
        });


        txtWeather = (TextView) findViewById(R.id.txtWeather);
        imgWeather = (ImageView) findViewById(R.id.imgWeather);
        txtCity = (TextView) findViewById(R.id.txtCity);
        txtSunrise = (TextView) findViewById(R.id.txtSunrise);
        txtSunset = (TextView) findViewById(R.id.txtSunset);
        txtHumidity = (TextView) findViewById(R.id.txtHumidity);
        txtPressure = (TextView) findViewById(R.id.txtPressure);
        txtVisibility = (TextView) findViewById(R.id.txtVisibility);
        txtRising = (TextView) findViewById(R.id.txtRising);
        txtWind = (TextView) findViewById(R.id.txtWind);
        txtChill = (TextView) findViewById(R.id.txtChill);
        txtTemp = (TextView) findViewById(R.id.txtTemp);
        imgDegree = (ImageView) findViewById(R.id.imgDegree);

        // The top forecast container gets black at alpha 0x50 (80 of 255, about 31%). The view
        // alpha of 0.5 then halves that again, together with the opacity of everything inside the
        // container.
        final LinearLayout llForecast1 = (LinearLayout) findViewById(R.id.llForecast1);
        llForecast1.setBackgroundColor(Color.parseColor("#50000000"));
        llForecast1.setAlpha((float) 0.5);

        ImageView imgBack = (ImageView) findViewById(R.id.imgBack);
        imgBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same rule as onBackPressed: finish only when the static activity field holds a
                // LogMeOnceActivity, otherwise stay open and have Starting switch to tab 0.
                if (activity instanceof LogMeOnceActivity) {
                    finish();
                } else {
                    Starting.switchTab(0);
                }
            }
        });

        llForecast = (LinearLayout) findViewById(R.id.llForecast);
        scroll_weather = (ScrollView) findViewById(R.id.scroll_weather);


        FillInfo();
    }

    /**
     * Renders the cached JSON into the views. Each value is read by walking from the root through
     * query, results and channel. A missing key or wrong type throws JSONException, which the
     * catch below only prints, so fields set before the failing one show new text and later ones
     * keep their old text. Example: if channel has no atmosphere object, condition text, city and
     * chill are updated, but humidity and everything after are not, and no forecast rows are
     * built.
     */
    private void FillInfo() {
        try {
            if (!weatherResult.equals("")) {
                JSONObject jsonObject = new JSONObject(weatherResult);
                txtWeather.setText(jsonObject.getJSONObject("query").getJSONObject("results").getJSONObject("channel").getJSONObject("item").getJSONObject("condition").getString("text"));
                txtCity.setText(jsonObject.getJSONObject("query").getJSONObject("results").getJSONObject("channel").getJSONObject("location").getString("city"));
                // Measures get the matching unit string from channel.units appended after a space;
                // for example, a chill of 57 with units.temperature "F" shows "57 F".
                txtChill.setText(jsonObject.getJSONObject("query").getJSONObject("results").getJSONObject("channel").getJSONObject("wind").getString("chill") + " " + jsonObject.getJSONObject("query").getJSONObject("results").getJSONObject("channel").getJSONObject("units").getString("temperature"));
                // Humidity has a literal percent sign appended instead of a unit read from the
                // JSON.
                txtHumidity.setText(jsonObject.getJSONObject("query").getJSONObject("results").getJSONObject("channel").getJSONObject("atmosphere").getString("humidity") + " %");
                txtPressure.setText(jsonObject.getJSONObject("query").getJSONObject("results").getJSONObject("channel").getJSONObject("atmosphere").getString("pressure") + " " + jsonObject.getJSONObject("query").getJSONObject("results").getJSONObject("channel").getJSONObject("units").getString("pressure"));
                txtRising.setText(jsonObject.getJSONObject("query").getJSONObject("results").getJSONObject("channel").getJSONObject("atmosphere").getString("rising"));
                txtVisibility.setText(jsonObject.getJSONObject("query").getJSONObject("results").getJSONObject("channel").getJSONObject("atmosphere").getString("visibility") + " " + jsonObject.getJSONObject("query").getJSONObject("results").getJSONObject("channel").getJSONObject("units").getString("distance"));
                txtSunrise.setText(jsonObject.getJSONObject("query").getJSONObject("results").getJSONObject("channel").getJSONObject("astronomy").getString("sunrise"));
                txtSunset.setText(jsonObject.getJSONObject("query").getJSONObject("results").getJSONObject("channel").getJSONObject("astronomy").getString("sunset"));
                txtWind.setText(jsonObject.getJSONObject("query").getJSONObject("results").getJSONObject("channel").getJSONObject("wind").getString("speed") + " " + jsonObject.getJSONObject("query").getJSONObject("results").getJSONObject("channel").getJSONObject("units").getString("speed"));
                txtTemp.setText(jsonObject.getJSONObject("query").getJSONObject("results").getJSONObject("channel").getJSONObject("item").getJSONObject("condition").getString("temp"));
                // Only an exact, case-sensitive "F" selects the Fahrenheit icon; any other unit
                // string, including a lowercase f, shows the Celsius icon.
                if (jsonObject.getJSONObject("query").getJSONObject("results").getJSONObject("channel").getJSONObject("units").getString("temperature").equals("F")) {
                    imgDegree.setImageResource(R.drawable.f_icon);
                } else {
                    imgDegree.setImageResource(R.drawable.c_icon);
                }

                // Codes are compared as strings. Codes with no branch here (1, 7, 22, 33, 34, 36
                // and any unexpected value) leave imgWeather showing whatever image it had before.
                // Some codes share one drawable: 11 and 12, 38 and 39, and 41 and 43.
                String condition_code = jsonObject.getJSONObject("query").getJSONObject("results").getJSONObject("channel").getJSONObject("item").getJSONObject("condition").getString("code");

                if (condition_code.equals("0")) {
                    imgWeather.setImageResource(R.drawable.tornado);
                } else if (condition_code.equals("2")) {
                    imgWeather.setImageResource(R.drawable.hurricane);
                } else if (condition_code.equals("3")) {
                    imgWeather.setImageResource(R.drawable.severe_thunderstorms);
                } else if (condition_code.equals("4")) {
                    imgWeather.setImageResource(R.drawable.thunderstorms);
                } else if (condition_code.equals("5")) {
                    imgWeather.setImageResource(R.drawable.mixed_rain_and_snow);
                } else if (condition_code.equals("6")) {
                    imgWeather.setImageResource(R.drawable.mixed_rain_sleet);
                } else if (condition_code.equals("8")) {
                    imgWeather.setImageResource(R.drawable.freezing_drizzle);
                } else if (condition_code.equals("9")) {
                    imgWeather.setImageResource(R.drawable.drizzle);
                } else if (condition_code.equals("10")) {
                    imgWeather.setImageResource(R.drawable.freezing_rain);
                } else if (condition_code.equals("11") || condition_code.equals("12")) {
                    imgWeather.setImageResource(R.drawable.showers);
                } else if (condition_code.equals("13")) {
                    imgWeather.setImageResource(R.drawable.snow_flurries);
                } else if (condition_code.equals("14")) {
                    imgWeather.setImageResource(R.drawable.light_snow_showers);
                } else if (condition_code.equals("15")) {
                    imgWeather.setImageResource(R.drawable.blowing_snow);
                } else if (condition_code.equals("16")) {
                    imgWeather.setImageResource(R.drawable.snow);
                } else if (condition_code.equals("17")) {
                    imgWeather.setImageResource(R.drawable.hail);
                } else if (condition_code.equals("18")) {
                    imgWeather.setImageResource(R.drawable.sleet);
                } else if (condition_code.equals("19")) {
                    imgWeather.setImageResource(R.drawable.dust);
                } else if (condition_code.equals("20")) {
                    imgWeather.setImageResource(R.drawable.foggy);
                } else if (condition_code.equals("21")) {
                    imgWeather.setImageResource(R.drawable.haze);
                } else if (condition_code.equals("23")) {
                    imgWeather.setImageResource(R.drawable.blustery);
                } else if (condition_code.equals("24")) {
                    imgWeather.setImageResource(R.drawable.windy);
                } else if (condition_code.equals("25")) {
                    imgWeather.setImageResource(R.drawable.cold);
                } else if (condition_code.equals("26")) {
                    imgWeather.setImageResource(R.drawable.cloudy);
                } else if (condition_code.equals("27")) {
                    imgWeather.setImageResource(R.drawable.mostly_cloudy_night);
                } else if (condition_code.equals("28")) {
                    imgWeather.setImageResource(R.drawable.mostly_cloudy_day);
                } else if (condition_code.equals("29")) {
                    imgWeather.setImageResource(R.drawable.partly_cloudy_night);
                } else if (condition_code.equals("30")) {
                    imgWeather.setImageResource(R.drawable.partly_cloudy_day);
                } else if (condition_code.equals("31")) {
                    imgWeather.setImageResource(R.drawable.clear_night);
                } else if (condition_code.equals("32")) {
                    imgWeather.setImageResource(R.drawable.sunny);
                } else if (condition_code.equals("35")) {
                    imgWeather.setImageResource(R.drawable.mixed_rain_hail);
                } else if (condition_code.equals("37")) {
                    imgWeather.setImageResource(R.drawable.isolated_thunderstorms);
                } else if (condition_code.equals("38") || condition_code.equals("39")) {
                    imgWeather.setImageResource(R.drawable.scattered_thunderstorms);
                } else if (condition_code.equals("40")) {
                    imgWeather.setImageResource(R.drawable.scattered_showers);
                } else if (condition_code.equals("41")) {
                    imgWeather.setImageResource(R.drawable.heavy_snow);
                } else if (condition_code.equals("42")) {
                    imgWeather.setImageResource(R.drawable.scattered_snow_showers);
                } else if (condition_code.equals("43")) {
                    imgWeather.setImageResource(R.drawable.heavy_snow);
                } else if (condition_code.equals("44")) {
                    imgWeather.setImageResource(R.drawable.partly_cloudy);
                } else if (condition_code.equals("45")) {
                    imgWeather.setImageResource(R.drawable.thundershowers);
                } else if (condition_code.equals("46")) {
                    imgWeather.setImageResource(R.drawable.snow_showers);
                } else if (condition_code.equals("47")) {
                    imgWeather.setImageResource(R.drawable.isolated_thundershowers);
                }

                // The forecast array is read last, so any earlier parse failure skips building the
                // forecast rows entirely.
                JSONArray jsonArrayForcast = jsonObject.getJSONObject("query").getJSONObject("results").getJSONObject("channel").getJSONObject("item").getJSONArray("forecast");

                AddForcast(jsonArrayForcast);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds one inflated row per forecast element, in array order. Clearing the container first
     * keeps repeated calls from stacking new rows under old ones.
     */
    private void AddForcast(JSONArray jsonArrayForcast) {
        llForecast.removeAllViews();

        for (int i = 0; i < jsonArrayForcast.length(); i++) {
            // Inflated with a null parent, so layout_ attributes on the row layout's root are
            // ignored, and addView later gives the row the container's default layout params.
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.forcast, null, false);

            LinearLayout llforecast = (LinearLayout) view.findViewById(R.id.llforecast);
            // Each row gets the same black background at alpha 0x50 as the top container, but
            // without the extra view alpha.
            llforecast.setBackgroundColor(Color.parseColor("#50000000"));

            TextView txtLow = (TextView) view.findViewById(R.id.txtLow);
            TextView txtHigh = (TextView) view.findViewById(R.id.txtHigh);
            TextView txtDay = (TextView) view.findViewById(R.id.txtDay);
            ImageView imgWeather = (ImageView) view.findViewById(R.id.imgWeather);

            // Errors are caught per row: the row is still added below with whatever fields were
            // set before the failure, and the loop goes on to the next element.
            try {
                // Low and high get a degree sign appended but no unit letter; for example, a low
                // of 48 shows as 48°.
                txtLow.setText(jsonArrayForcast.getJSONObject(i).getString("low") + "\u00B0");
                txtHigh.setText(jsonArrayForcast.getJSONObject(i).getString("high") + "\u00B0");
                txtDay.setText(jsonArrayForcast.getJSONObject(i).getString("day"));

                // Same code-to-drawable chain as in FillInfo, so a new or changed mapping has to
                // be made in both places to keep the current icon and the forecast icons
                // consistent.
                String condition_code = jsonArrayForcast.getJSONObject(i).getString("code");

                if (condition_code.equals("0")) {
                    imgWeather.setImageResource(R.drawable.tornado);
                } else if (condition_code.equals("2")) {
                    imgWeather.setImageResource(R.drawable.hurricane);
                } else if (condition_code.equals("3")) {
                    imgWeather.setImageResource(R.drawable.severe_thunderstorms);
                } else if (condition_code.equals("4")) {
                    imgWeather.setImageResource(R.drawable.thunderstorms);
                } else if (condition_code.equals("5")) {
                    imgWeather.setImageResource(R.drawable.mixed_rain_and_snow);
                } else if (condition_code.equals("6")) {
                    imgWeather.setImageResource(R.drawable.mixed_rain_sleet);
                } else if (condition_code.equals("8")) {
                    imgWeather.setImageResource(R.drawable.freezing_drizzle);
                } else if (condition_code.equals("9")) {
                    imgWeather.setImageResource(R.drawable.drizzle);
                } else if (condition_code.equals("10")) {
                    imgWeather.setImageResource(R.drawable.freezing_rain);
                } else if (condition_code.equals("11") || condition_code.equals("12")) {
                    imgWeather.setImageResource(R.drawable.showers);
                } else if (condition_code.equals("13")) {
                    imgWeather.setImageResource(R.drawable.snow_flurries);
                } else if (condition_code.equals("14")) {
                    imgWeather.setImageResource(R.drawable.light_snow_showers);
                } else if (condition_code.equals("15")) {
                    imgWeather.setImageResource(R.drawable.blowing_snow);
                } else if (condition_code.equals("16")) {
                    imgWeather.setImageResource(R.drawable.snow);
                } else if (condition_code.equals("17")) {
                    imgWeather.setImageResource(R.drawable.hail);
                } else if (condition_code.equals("18")) {
                    imgWeather.setImageResource(R.drawable.sleet);
                } else if (condition_code.equals("19")) {
                    imgWeather.setImageResource(R.drawable.dust);
                } else if (condition_code.equals("20")) {
                    imgWeather.setImageResource(R.drawable.foggy);
                } else if (condition_code.equals("21")) {
                    imgWeather.setImageResource(R.drawable.haze);
                } else if (condition_code.equals("23")) {
                    imgWeather.setImageResource(R.drawable.blustery);
                } else if (condition_code.equals("24")) {
                    imgWeather.setImageResource(R.drawable.windy);
                } else if (condition_code.equals("25")) {
                    imgWeather.setImageResource(R.drawable.cold);
                } else if (condition_code.equals("26")) {
                    imgWeather.setImageResource(R.drawable.cloudy);
                } else if (condition_code.equals("27")) {
                    imgWeather.setImageResource(R.drawable.mostly_cloudy_night);
                } else if (condition_code.equals("28")) {
                    imgWeather.setImageResource(R.drawable.mostly_cloudy_day);
                } else if (condition_code.equals("29")) {
                    imgWeather.setImageResource(R.drawable.partly_cloudy_night);
                } else if (condition_code.equals("30")) {
                    imgWeather.setImageResource(R.drawable.partly_cloudy_day);
                } else if (condition_code.equals("31")) {
                    imgWeather.setImageResource(R.drawable.clear_night);
                } else if (condition_code.equals("32")) {
                    imgWeather.setImageResource(R.drawable.sunny);
                } else if (condition_code.equals("35")) {
                    imgWeather.setImageResource(R.drawable.mixed_rain_hail);
                } else if (condition_code.equals("37")) {
                    imgWeather.setImageResource(R.drawable.isolated_thunderstorms);
                } else if (condition_code.equals("38") || condition_code.equals("39")) {
                    imgWeather.setImageResource(R.drawable.scattered_thunderstorms);
                } else if (condition_code.equals("40")) {
                    imgWeather.setImageResource(R.drawable.scattered_showers);
                } else if (condition_code.equals("41")) {
                    imgWeather.setImageResource(R.drawable.heavy_snow);
                } else if (condition_code.equals("42")) {
                    imgWeather.setImageResource(R.drawable.scattered_snow_showers);
                } else if (condition_code.equals("43")) {
                    imgWeather.setImageResource(R.drawable.heavy_snow);
                } else if (condition_code.equals("44")) {
                    imgWeather.setImageResource(R.drawable.partly_cloudy);
                } else if (condition_code.equals("45")) {
                    imgWeather.setImageResource(R.drawable.thundershowers);
                } else if (condition_code.equals("46")) {
                    imgWeather.setImageResource(R.drawable.snow_showers);
                } else if (condition_code.equals("47")) {
                    imgWeather.setImageResource(R.drawable.isolated_thundershowers);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            llForecast.addView(view);
        }
    }

    /**
     * Overrides the default back handling. The screen only finishes itself when the static
     * activity field holds a LogMeOnceActivity; otherwise it stays alive and Starting switches to
     * its first tab.
     */
    @Override
    public void onBackPressed() {
        if (activity instanceof LogMeOnceActivity) {
            finish();
        } else {
            Starting.switchTab(0);
        }
    }

    /**
     * Only delegates to the superclass; nothing is re-rendered on resume, so the cached weather is
     * drawn once, in onCreate.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Registers a connection listener that stores the fused provider's last known location, then
     * starts a reverse-geocoding task. The task copies GlobalApplication's coordinates at the
     * moment it is created, so it uses whatever those fields hold then, whether they came from an
     * earlier connection, from onLocationChanged or are the initial values.
     */
    private void UpdateWeatherInfo() {

        GlobalApplication.getGoogleApiHelper().setConnectionListener(new GoogleApiHelper.ConnectionListener() {
            @Override
            public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
            }

            @Override
            public void onConnectionSuspended(int cause) {
            }

            @Override
            public void onConnected(Bundle bundle, GoogleApiClient googleApiClient) {
                Location mLastLocation = LocationServices.FusedLocationApi
                        .getLastLocation(googleApiClient);

                // getLastLocation can return null when no fix is cached; in that case the previous
                // coordinates are kept.
                if (mLastLocation != null) {
                    GlobalApplication.latitude = mLastLocation.getLatitude();
                    GlobalApplication.longitude = mLastLocation.getLongitude();
                }
            }
        });

        try {
            // A new task is built on every call because an AsyncTask instance can be executed only
            // once; calling execute again on the same instance throws IllegalStateException.
            GetAddressFromLatLong getAddressFromLatLong = new
                    GetAddressFromLatLong();
            getAddressFromLatLong.lat = GlobalApplication.latitude;
            getAddressFromLatLong.lng = GlobalApplication.longitude;
            // execute runs doInBackground off the main thread and then onPostExecute on the main
            // thread.
            getAddressFromLatLong.execute();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Keeps the shared coordinates current. A null location is ignored so the last known values
     * survive.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            GlobalApplication.latitude = location.getLatitude();
            GlobalApplication.longitude = location.getLongitude();
        }
    }

    /**
     * Reverse-geocodes lat and lng: the request and parsing run in doInBackground, and the address
     * is read in onPostExecute. The jsonObj field carries the parsed reply between the two. lat
     * and lng must be set before execute, because they are read only when the URL is built.
     */
    public class GetAddressFromLatLong extends AsyncTask<Void, Void, Void> {

        JSONObject jsonObj;
        Double lat, lng;

        /**
         * Builds the geocode URL from lat and lng (for example, 38.9 and -77.2 give
         * latlng=38.9,-77.2), fetches it with the Apache client and parses the body. A network
         * error leaves the builder empty or partial. Parsing then fails, jsonObj stays the empty
         * object set below, and onPostExecute's read of status throws and is caught there.
         */
        @SuppressWarnings("deprecation")
        @Override
        protected Void doInBackground(Void... params) {
            String urlString = "https://maps.google.com/maps/api/geocode/json?" +
                    "latlng=" + lat + "," + lng + "&sensor=true";

            HttpGet httpGet = new HttpGet(urlString);
            HttpClient client = new DefaultHttpClient();
            HttpResponse response;
            StringBuilder stringBuilder = new StringBuilder();

            try {
                response = client.execute(httpGet);
                HttpEntity entity = response.getEntity();
                InputStream stream = entity.getContent();
                int b;
                // Reads one byte at a time until read returns -1, appending each byte as a single
                // char with no charset decoding.
                while ((b = stream.read()) != -1) {
                    stringBuilder.append((char) b);
                }
            } catch (ClientProtocolException e) {
            } catch (IOException e) {
            } finally {
                // Runs in finally so the client's connections are released whether the request
                // succeeded or threw.
                client.getConnectionManager().shutdown();
            }

            // Set to an empty object first so onPostExecute never sees null, even when the body is
            // not valid JSON.
            jsonObj = new JSONObject();
            try {
                jsonObj = new JSONObject(stringBuilder.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Fetching the Address information from the json object
            try {
                // Starts from a fixed default name, which stays when the status is not OK or no
                // component matches.
                String cityName = "McLean";
                // Only a status of OK, in any letter case, is read. Only the first result's
                // address components are examined, and an empty results array throws and is caught
                // below.
                if (jsonObj.getString("status").equalsIgnoreCase("OK")) {
                    JSONArray results = jsonObj.getJSONArray("results");
                    JSONObject zero = results.getJSONObject(0);
                    JSONArray address_components = zero
                            .getJSONArray("address_components");

                    for (int i = 0; i < address_components.length(); i++) {
                        JSONObject component = address_components.getJSONObject(i);
                        String long_name = component.getString("long_name");
                        JSONArray mtypes = component.getJSONArray("types");
                        // A component's kind is taken from the first entry of its types array
                        // only; later entries are not checked.
                        String Type = mtypes.getString(0);

                        if (!TextUtils.isEmpty(long_name) || !long_name.equals(null) || long_name.length() > 0 || long_name != "") {
                            // A locality always replaces the name, even one already set. The
                            // second-level area, first-level area and country apply only while the
                            // name is the empty string. Example: components [locality A, country
                            // B] end with A.
                            if (Type.equalsIgnoreCase("locality")) {
                                cityName = long_name;
                            } else if (cityName.equals("") && Type.equalsIgnoreCase("administrative_area_level_2")) {
                                cityName = long_name;
                            } else if (cityName.equals("") && Type
                                    .equalsIgnoreCase("administrative_area_level_1")) {
                                cityName = long_name;
                            } else if (cityName.equals("") && Type.equalsIgnoreCase("country")) {
                                cityName = long_name;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
