/*
 * Fills the login-request info panel from the JSON string in the "data" argument. It shows the
 * username, the platform name and icon with the device, the date and time from an epoch-seconds
 * "time" value, the coordinates in degrees, a street address and the IP. The address comes from
 * GetAddressFromLatLong, an AsyncTask that queries the Google geocoding web API. Its result is
 * cached in the static address/addressPlace pair so that later instances showing the same place
 * reuse it. The static imgUser is filled with the profile picture from app-private storage on
 * every resume. A Personal license, or a missing argument, hides the whole panel.
 */
package com.log.me.once.fragments;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.log.me.once.R;
import com.log.me.once.activities.LoginRequestPushNotification;
import com.log.me.once.activities.MugShotActivity;
import com.log.me.once.customview.RadarScanView;
import com.log.me.once.helpers.CircleTransform;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.utils.UserLicense;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.DateFormatSymbols;
import java.util.Calendar;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class Mugshot2FAInfoFragment extends Fragment {


    FrameLayout frameStaticImg;
    ImageView imgStaticInfo;
    TextView txtTime, txtDate, txtBrowser, txtPlace, txtLocation, txtEmail, txtIp;
    ImageView imgBrowser;
    LinearLayout llInfo;
    /**
     * Static, so other classes can reach the current image view. onDestroyView clears it only
     * while it still points into this fragment's view.
     */
    public static ImageView imgUser;
    /**
     * Empty means not yet resolved. A non-empty value is shown by every instance for the same place
     * (addressPlace) without a new lookup.
     */
    public static String address="";
    /**
     * The "lat,lng" key for which address is valid.
     */
    private static String addressPlace = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_mugshot_2fa_info, container, false);

        Log.e("Mugshot2FAInfoFragment","onCreateView");

        frameStaticImg = view.findViewById(R.id.frameStaticImg);
        imgStaticInfo = view.findViewById(R.id.imgStaticInfo);
        llInfo = view.findViewById(R.id.llInfo);
        txtTime = view.findViewById(R.id.txtTime);
        txtDate = view.findViewById(R.id.txtDate);
        txtBrowser = view.findViewById(R.id.txtBrowser);
        txtPlace = view.findViewById(R.id.txtPlace);
        txtLocation = view.findViewById(R.id.txtLocation);
        txtEmail = view.findViewById(R.id.txtEmail);
        txtIp = view.findViewById(R.id.txtIp);

        imgUser = view.findViewById(R.id.imgUser);
        imgBrowser = view.findViewById(R.id.imgBrowser);

        // The license is read from a static field on LoginRequestPushNotification, not from the
        // data itself.
        if (LoginRequestPushNotification.license == UserLicense.Personal) {
            llInfo.setVisibility(View.GONE);

        } else {
            if (getArguments() != null && getArguments().containsKey("data")) {
                // The static placeholder frame is hidden only when real request data is present.
                frameStaticImg.setVisibility(View.GONE);

                String strResult = getArguments().getString("data");


                try {
                    JSONObject json = new JSONObject(strResult);


                    txtEmail.setText(json.getString("username"));

                    // The platform type selects the displayed name and the icon.
                    int platformType = json.getJSONObject("client").getJSONObject("browser").getInt("type");
                    String device = json.getJSONObject("client").getString("device");

                    txtBrowser.setText(GlobalApplication.GetPlatformName(platformType) + ", " + device);

                    imgBrowser.setImageResource(GlobalApplication.GetPlatformImage(platformType));

                    Calendar calendar = Calendar.getInstance();
                    // "time" holds epoch seconds as a string, so it is multiplied by 1000 for
                    // Calendar's milliseconds.
                    calendar.setTimeInMillis(Long.parseLong(json.getString("time")) * 1000);
                    // Calendar.MONTH is zero-based, which matches the index getMonthForInt
                    // expects.
                    String month = getMonthForInt(calendar.get(Calendar.MONTH));

                    txtDate.setText(getResources().getString(R.string.date) + month + " " + String.format("%02d", calendar.get(Calendar.DATE)) + ", " + calendar.get(Calendar.YEAR));
                    // Calendar.HOUR runs 0–11, and 0 is shown as 12. For example, 00:15:09 becomes
                    // "12:15:09 AM" and 13:05:00 becomes "01:05:00 PM".
                    txtTime.setText(getResources().getString(R.string.date) + String.format("%02d", (calendar.get(Calendar.HOUR) == 0 ? 12 : calendar.get(Calendar.HOUR))) + ":" + String.format("%02d", (calendar.get(Calendar.MINUTE))) + ":" + String.format("%02d", (calendar.get(Calendar.SECOND))) + " " + (calendar.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM"));

                    if (json.has("position")) {
                        Double latitude = Double.valueOf(json.getJSONObject("position").getString("latitude"));
                        Double longitude = Double.valueOf(json.getJSONObject("position").getString("longitude"));

                        // The resolved address is cached in a static field after the first lookup
                        // for a place
                        String place = latitude + "," + longitude;
                        // A different place invalidates the cached address before it is checked
                        // below.
                        if (!place.equals(addressPlace)) {
                            address = "";
                            addressPlace = place;
                        }
                        // An empty cache starts the lookup, and txtPlace is filled later in
                        // onPostExecute. Otherwise the cached text is shown at once.
                        if(address.equals(""))
                        {
                            GetAddressFromLatLong getAddressFromLatLong = new GetAddressFromLatLong();
                            getAddressFromLatLong.lat=latitude;
                            getAddressFromLatLong.lng=longitude;
                            getAddressFromLatLong.execute();

                        }else
                        {
                            txtPlace.setText(address);

                        }

                        txtLocation.setText(MugShotActivity.getFormattedLocationInDegree(latitude, longitude));

                    }

                    if (json.has("ip")) {

                        txtIp.setText(json.getString("ip"));

                    } else {

                        txtIp.setVisibility(View.GONE);

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }


            } else {
                llInfo.setVisibility(View.GONE);

            }
        }


        return view;
    }

    /**
     * The caller sets lat and lng before execute(). doInBackground downloads and parses the
     * response off the UI thread, and onPostExecute reads jsonObj on the UI thread.
     */
    public class GetAddressFromLatLong extends AsyncTask<Void, Void, Void> {

        JSONObject jsonObj = null;
        Double lat,lng;

        @Override
        protected Void doInBackground(Void... params) {
            HttpGet httpGet = new HttpGet("https://maps.google.com/maps/api/geocode/"
                    + "json?latlng="+lat+","+lng+"&sensor=false");
            HttpClient client = new DefaultHttpClient();
            HttpResponse response;
            StringBuilder stringBuilder = new StringBuilder();
            InputStream stream = null;

            // Network and protocol errors are swallowed here. The builder then holds only what was
            // read, possibly nothing, and the JSON parse below fails.
            try {
                response = client.execute(httpGet);
                HttpEntity entity = response.getEntity();
                stream = entity.getContent();
                Reader reader = new InputStreamReader(stream, "UTF-8");

                int b;

                // The body is read one character at a time until the reader returns -1 at end of
                // stream.
                while ((b = reader.read()) != -1)
                {
                    stringBuilder.append((char) b);
                }
            } catch (ClientProtocolException e) {
            } catch (IOException e) {
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                }
                // Runs on every path, so the client's connections are released even after an
                // error.
                client.getConnectionManager().shutdown();
            }

            // Set to an empty object first, so onPostExecute always has a non-null object. On an
            // empty object getString("status") throws a JSONException, which is caught there.
            jsonObj = new JSONObject();
            try {
                jsonObj = new JSONObject(stringBuilder.toString());
                stringBuilder.setLength(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            try
            {
                if (jsonObj.getString("status")
                        .equalsIgnoreCase("OK") || jsonObj.has(""))
                {
                    // This takes the entry at index 1, the second result. With fewer than two
                    // results a JSONException is caught, and neither the cache nor the text
                    // changes.
                    address=  jsonObj.getJSONArray("results")
                            .getJSONObject(1)
                            .getString("formatted_address");

                    txtPlace.setText(address);

                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The identity check keeps a newer instance's static imgUser from being cleared when this
        // older view is destroyed.
        if (getView() != null && imgUser == getView().findViewById(R.id.imgUser)) {
            imgUser = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();


        Log.e("Mugshot2FAInfoFragment","onResume");


        if(imgUser!=null) {
            ContextWrapper cw = new ContextWrapper(getActivity());
            // getDir returns the app-private directory with this name, creating it when needed,
            // and the profile picture is expected there as "mugshot.jpg".
            File directory = cw.getDir("lmoDir", Context.MODE_PRIVATE);
            File profileFile = new File(directory, "mugshot.jpg");
            int sizeOfImage = getResources().getDimensionPixelSize(R.dimen.info_prof_pic_radius);
            // The pixel dimension is converted with px2dip, and the result is used as both the
            // width and the height for Picasso's resize.
            int finalSize = RadarScanView.px2dip(getActivity(), sizeOfImage);
            if (profileFile.exists()) {
                Log.e("file", "exists");
                Picasso.get().load(profileFile)
                        .resize(finalSize, finalSize)
                        .transform(new CircleTransform())
                        .placeholder(R.drawable.blank)
                        .into(imgUser);
            } else {
                Log.e("file", "not exists");
                // Without a stored picture, the blank drawable goes through the same resize and
                // circle crop, so the image keeps the same size and shape.
                Picasso.get().load(R.drawable.blank)
                        .resize(finalSize, finalSize)
                        .transform(new CircleTransform())
                        .placeholder(R.drawable.blank)
                        .into(imgUser);
            }
        }

    }



    /**
     * The index must be 0–11, as in Calendar.MONTH. For example, 0 gives the default locale's
     * first month name, and 12 or -1 give "wrong".
     */
    public static String getMonthForInt(int num) {
        String month = "wrong";
        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] months = dfs.getMonths();
        if (num >= 0 && num <= 11) {
            month = months[num];
        }
        return month;
    }


}
