/*
 * Shows the intruder captures in a sticky-header list. The list is re-fetched from the server on a
 * background task each time the screen resumes. The JSON array from the answer goes to
 * MugshotAdapter and is also kept in the mugshots field, so that a tap can find its entry by list
 * position. The fan menu opens the navigation drawer, and back switches the tab host to tab 0.
 * Coordinates can be formatted in degrees through the static helper.
 */
package com.log.me.once.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.log.me.once.R;
import com.log.me.once.adapters.MugshotAdapter;
import com.log.me.once.ads.AdBannerControl;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.helpers.RequestManager;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The intruder mugshots (tab 20): what was captured at failed logins and unlocks, newest first, as
 * GET /rest/mugshots lists them ({"mugshots": [{time, ip, browser|device, images: [{url,
 * thumbnail}], video}]}). Tapping a thumbnail shows the picture; tapping an entry with a video
 * plays it.
 */
public class MugShotActivity extends FanBaseActivity2 implements View.OnClickListener, AdapterView.OnItemClickListener {

    AdBannerControl adBanner;
    LinearLayout fanmenu;
    StickyListHeadersListView lvMugshots;
    ProgressBar progressBar;
    TextView txtNoMugshots;
    /**
     * The entries the adapter shows; onItemClick indexes it by list position.
     */
    JSONArray mugshots = new JSONArray();

    /**
     * Degrees, minutes and seconds with the hemisphere, e.g. 48°8'15.2"N 11°34'31.6"E.
     */
    public static String getFormattedLocationInDegree(double latitude, double longitude) {
        // The hemisphere is chosen by sign, so exactly 0 counts as N or E. toDegrees then works on
        // the magnitude only.
        return toDegrees(latitude, latitude >= 0 ? "N" : "S") + " " + toDegrees(longitude, longitude >= 0 ? "E" : "W");
    }

    private static String toDegrees(double value, String hemisphere) {
        // The sign is dropped because the hemisphere letter carries it. For example, -33.5 with
        // "S" gives 33°30'0.0"S.
        value = Math.abs(value);
        // Since value is no longer negative, the cast truncates down to whole degrees.
        int degrees = (int) value;
        // Worked example for 48.1375: degrees is 48, minutesExact is 0.1375 × 60 = 8.25, minutes
        // is 8, and seconds is 0.25 × 60 = 15.0, giving 48°8'15.0".
        double minutesExact = (value - degrees) * 60;
        int minutes = (int) minutesExact;
        double seconds = (minutesExact - minutes) * 60;
        // Locale.ENGLISH keeps the seconds' decimal separator a dot whatever the device locale is.
        return String.format(Locale.ENGLISH, "%d°%d'%.1f\"%s", degrees, minutes, seconds, hemisphere);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initBasecontrols(R.layout.activity_mugshot, R.layout.fan);

        adBanner = new AdBannerControl(this);
        // The banner is placed in the layad container of the activity_mugshot layout.
        adBanner.loadBanner((LinearLayout) findViewById(R.id.layad));

        fanmenu = (LinearLayout) findViewById(R.id.fanmenu);
        fanmenu.setOnClickListener(this);
        progressBar = (ProgressBar) findViewById(R.id.progressMugshots);
        txtNoMugshots = (TextView) findViewById(R.id.txtNoMugshots);
        lvMugshots = (StickyListHeadersListView) findViewById(R.id.lvMugshots);
        // Row taps go to onItemClick below, which reads the mugshots field.
        lvMugshots.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new task starts on every resume, so captures made while the user was away show up when
        // they return.
        new LoadMugshots().execute();
    }

    @Override
    protected void onBackAction() {
        // Back does not finish the activity; it switches the tab host to tab 0.
        Starting.switchTab(0);
    }

    @Override
    public void onClick(View v) {
        // Only the fan menu view is handled here; other clicks fall through to the base activity.
        if (v == fanmenu)
            drawerLayout.openDrawer(drawerView);
        else
            super.onClick(v);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // optJSONObject returns null for a position outside the array or for a non-object entry,
        // so such taps do nothing instead of throwing.
        JSONObject mugshot = mugshots.optJSONObject(position);
        // Only an entry whose video string is non-empty starts the player, and the string is
        // passed on as given.
        if (mugshot != null && mugshot.optString("video", "").length() > 0) {
            Intent intent = new Intent(this, MugshotVideoPlayer.class);
            intent.putExtra("video", mugshot.optString("video"));
            startActivity(intent);
        }
    }

    /**
     * Fetches the list. An expired session logs out; other errors leave the list as it was.
     */
    class LoadMugshots extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            // This is a GET with an empty body and a JSON content type, sent with the device
            // header.
            return RequestManager.excuteRequest(GlobalApplication.SERVER_URL + "/rest/mugshots",
                    GlobalApplication.getAndroidDetail(getApplicationContext()), "", "application/json", "GET",
                    GlobalApplication.getDeviceHeader(MugShotActivity.this));
        }

        @Override
        protected void onPostExecute(String result) {
            // Once the activity is finishing, its views are not touched any more.
            if (isFinishing())
                return;
            // The spinner is hidden before parsing, so it also disappears when parsing fails.
            progressBar.setVisibility(View.GONE);
            try {
                // An answer that is not a JSON object throws here and lands in the catch below,
                // leaving the previous list on screen.
                JSONObject json = new JSONObject(result);
                if (json.has("exception")) {
                    // Only an exception of type "session" logs out. Any other exception type
                    // returns without changing the list.
                    if (json.getJSONObject("exception").optString("type").equals("session"))
                        GlobalApplication.logout(MugShotActivity.this);
                    return;
                }
                // The field is replaced before the adapter is built, so onItemClick indexes the
                // same array the list shows.
                mugshots = json.getJSONArray("mugshots");
                lvMugshots.setAdapter(new MugshotAdapter(MugShotActivity.this, mugshots));
                txtNoMugshots.setVisibility(mugshots.length() == 0 ? View.VISIBLE : View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
