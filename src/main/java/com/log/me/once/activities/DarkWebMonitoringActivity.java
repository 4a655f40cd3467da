/*
 * Shows the signed-in user's monitored email addresses in a list. The list comes from the server's
 * dark-web endpoint or, in offline mode, from a cache in the user's SecurePreferences store.
 * AsyncMail fetches the list, saveDarkWebData caches it, and loadList parses it and installs the
 * adapter. Adding an address goes from DialogAddEmail into AsyncAddEmail, which posts it and then
 * always starts a fresh AsyncMail. The running instance is stored in a static Dashboard field in
 * onCreate and set back to null on destroy, back and home.
 */
package com.log.me.once.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.log.me.once.R;
import com.log.me.once.adapters.DarkWebMonitoringAdapter;
import com.log.me.once.ads.AdBannerControl;
import com.log.me.once.content.SecurePreferences;
import com.log.me.once.dark_web_monitoring.DialogAddEmail;
import com.log.me.once.extension.Config;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.helpers.RequestManager;
import com.log.me.once.models.DarkWebMonitoringEmails;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own RefreshDarkWebMonitoring callback, and its onClick handles the refresh and home
 * views.
 */
public class DarkWebMonitoringActivity extends FanBaseActivity2 implements RefreshDarkWebMonitoring {
    /**
     * Replaced with a new list before each reload and rebuilt by loadList; the adapter is handed
     * this list object, so a later replacement does not change rows already on screen.
     */
    List<DarkWebMonitoringEmails> lstEmails;
    LinearLayout fanmenu;
    DarkWebMonitoringAdapter mAdapter;
    RecyclerView rvDarkWebMonitoring;
    ImageView btnRefresh, imgBack;
    LinearLayout imgHome;
    Button add_email;
    AdBannerControl adBanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initBasecontrols(R.layout.activity_dark_web_monitoring, R.layout.fan);
        rvDarkWebMonitoring = (RecyclerView) findViewById(R.id.rv_dark_web_monitoring);
        // Every exit path below sets this back to null, so the static field does not keep a
        // finished activity.
        Dashboard.darkWebMonitoringActivity = DarkWebMonitoringActivity.this;
        adBanner = new AdBannerControl(this);
        adBanner.loadBanner((LinearLayout) findViewById(R.id.layad));
        btnRefresh = (ImageView) findViewById(R.id.btnRefresh);
        // Refresh and home go through the activity's onClick switch, while the fan menu gets its
        // own listener that opens the base class's drawer.
        btnRefresh.setOnClickListener(this);
        imgHome = (LinearLayout) findViewById(R.id.img_home);
        add_email = findViewById(R.id.add_email);
        imgHome.setOnClickListener(this);
        fanmenu = (LinearLayout) findViewById(R.id.fanmenu);
        fanmenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(drawerView);
            }
        });
        lstEmails = new ArrayList<>();
        // Online, this fetches the full list; mode 1 ignores the email argument. Offline, the
        // empty response saves nothing and saveDarkWebData returns the cached JSON, or "" if
        // nothing was cached, which loadList then fails to parse. No dialog is passed because none
        // is shown.
        if (!GlobalApplication.getIsOfflineMode(this)) {
            new AsyncMail(1, " ").execute();
        } else {
            loadList(saveDarkWebData("", this), null);
        }
        // Each tap builds a new dialog whose callback posts the entered address. Any fragment
        // still tagged "dialog" is removed first so only one is shown, and the transaction joins
        // the back stack so Back closes it.
        add_email.setOnClickListener(view -> {
            DialogAddEmail addEmailDialog = new DialogAddEmail(new DialogAddEmail.DialogListenerAddEmail() {
                @Override
                public void addEmail(String inputEmail) {
                    new AsyncAddEmail(inputEmail).execute();
                }
            });
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);
            addEmailDialog.show(ft, "dialog");
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Dashboard.darkWebMonitoringActivity = null;
    }

    @Override
    protected void onBackAction() {
        super.onBackAction();
        Dashboard.darkWebMonitoringActivity = null;
    }

    /**
     * Refresh does nothing in offline mode, so the cached list stays. Home pauses all browser web
     * views, sets the Dashboard and Starting flags, opens Starting and then runs onBackAction to
     * leave this screen.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnRefresh:
                if (!GlobalApplication.getIsOfflineMode(this)) {
                    lstEmails = new ArrayList<>();
                    new AsyncMail(1, " ").execute();
                }
                break;
            case R.id.img_home:
                Browser.PauseAllWebviews();
                Dashboard.darkWebMonitoringActivity = null;
                Dashboard.isMobileDashboard = true;
                Dashboard.doGrid = false;
                Starting.goToDashBoard = true;
                Intent i = new Intent(this, Starting.class);
                startActivity(i);
                onBackAction();
                break;

        }
    }


    private boolean validation(String email) {
        boolean isValid = true;
        if (TextUtils.isEmpty(email)) {
            isValid = false;
        } else {
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                isValid = false;
            }
        }
        return isValid;
    }

    /**
     * Reloads from the server with no offline-mode check, unlike the refresh button.
     */
    @Override
    public void refreshList() {
        lstEmails = new ArrayList<>();
        new AsyncMail(1, " ").execute();
    }

    // Caches a non-empty response; in offline mode returns the cached list instead.
    public static String saveDarkWebData(String response, Context context) {
        // The store is chosen by Config.user, so each user has a separate cache. Online, the
        // argument is returned unchanged, and commit writes synchronously on whichever thread
        // calls it.
        SharedPreferences pref = SecurePreferences.createByUser(Config.user, context);
        if (!response.equalsIgnoreCase("")) {
            pref.edit().putString("offline_darkweb_list", response).commit();
        }
        if (GlobalApplication.getIsOfflineMode(context)) {
            response = pref.getString("offline_darkweb_list", "");
        }
        return response;
    }


    /**
     * Mode i == 1 requests every monitored address, and any other value requests /emails/ followed
     * by strEmailID. The non-cancelable dialog shown here is dismissed by loadList.
     */
    class AsyncMail extends AsyncTask<String, String, String> {

        ProgressDialog progressDialog;
        int i;
        String strEmailID = "";

        public AsyncMail(int i, String emaiID) {
            this.i = i;
            this.strEmailID = emaiID;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(DarkWebMonitoringActivity.this);
            progressDialog.setMessage("Loading data...");
            progressDialog.setCancelable(false);
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            // A thrown request leaves "", so onPostExecute skips the cache write and shows the
            // no-connection toast.
            String response = "";
            try {
                if (i == 1) {
                    response = RequestManager.excuteRequest(GlobalApplication.SERVER_URL
                                    + "/rest/darkweb/emails", GlobalApplication.getAndroidDetail(getApplicationContext())
                            , "", "application/json", "GET", GlobalApplication.getDeviceHeader(DarkWebMonitoringActivity.this));
                } else {
                    response = RequestManager.excuteRequest(GlobalApplication.SERVER_URL
                                    + "/rest/darkweb/emails/" + strEmailID, GlobalApplication.getAndroidDetail(getApplicationContext())
                            , "", "application/json", "GET", GlobalApplication.getDeviceHeader(DarkWebMonitoringActivity.this));
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.e("DarkWebMonitoring", "doInBackground: response length " + response.length());
            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The return value is unused; the list is drawn from s itself. An empty s leaves the
            // cache untouched, and loadList then fails to parse it and keeps whatever adapter is
            // already set.
            saveDarkWebData(s, DarkWebMonitoringActivity.this);
            loadList(s, progressDialog);
            if (s.isEmpty()) {
                Toast.makeText(DarkWebMonitoringActivity.this, R.string.setting_no_connection, Toast.LENGTH_SHORT).show();
            }
        }
    }



    /**
     * Posts one address and records the outcome in failed, which onPostExecute reads. failed is
     * set on an empty reply, a reply with an "exception" key, or any thrown error, including a
     * reply that is not JSON.
     */
    class AsyncAddEmail extends AsyncTask<String, String, String> {

        ProgressDialog progressDialog;
        String strEmailID = "";
        boolean failed = false;

        public AsyncAddEmail(String emaiID) {
            this.strEmailID = emaiID;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(DarkWebMonitoringActivity.this);
            progressDialog.setMessage("Add Email...");
            progressDialog.setCancelable(false);
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            String response = "";
            // The request body is a single "address" field holding the entered text.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("address", strEmailID);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {

                response = RequestManager.excuteRequestJson(GlobalApplication.SERVER_URL
                        + "/rest/darkweb/email", GlobalApplication.getAndroidDetail(getApplicationContext())
                        , jsonObject.toString(), "application/json", "POST", GlobalApplication.getDeviceHeader(DarkWebMonitoringActivity.this));
                // RequestManager does not throw: "" is a failed request, an "exception" object a refusal.
                failed = response.isEmpty() || new JSONObject(response).has("exception");


            } catch (Exception e) {
                e.printStackTrace();
                failed = true;
            }
            Log.e("DarkWebMonitoring", "doInBackground: " + response);
            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Failure only adds a toast; the list is reloaded either way so the screen matches
                // the server.
                if (failed) {
                    Toast.makeText(DarkWebMonitoringActivity.this, "Email could not be added", Toast.LENGTH_LONG).show();
                }
                lstEmails = new ArrayList<>();
                new AsyncMail(1, " ").execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds the list from JSON shaped {"emails":[...]}, with a new adapter and layout manager
     * on every call. Without an "emails" key the old adapter stays: {"emails":[]} shows an empty
     * list, while {} leaves the previous rows. Parse errors, "" included, are caught, and the
     * given dialog, if any, is dismissed on each path.
     */
    public void loadList(String response, ProgressDialog progressDialog) {
        try {
            lstEmails = new ArrayList<>();
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.has("emails")) {
                JSONArray jsonArray = jsonObject.getJSONArray("emails");
                for (int j = 0; j < jsonArray.length(); j++) {
                    // getString on an object element returns its JSON text, which Gson maps onto
                    // the model.
                    DarkWebMonitoringEmails emails = new Gson().fromJson(jsonArray.getString(j), DarkWebMonitoringEmails.class);
                    lstEmails.add(emails);
                    Log.e("DarkWebMoni", "onPostExecute: " + lstEmails.size());
                }
                // The activity is passed for both remaining constructor arguments.
                mAdapter = new DarkWebMonitoringAdapter(lstEmails, DarkWebMonitoringActivity.this, DarkWebMonitoringActivity.this);
                RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
                rvDarkWebMonitoring.setLayoutManager(mLayoutManager);
                rvDarkWebMonitoring.setItemAnimator(new DefaultItemAnimator());
                rvDarkWebMonitoring.setAdapter(mAdapter);
                Log.e("DarkWebMoni", "onPostExecute: " + jsonArray.length());

            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }
}
