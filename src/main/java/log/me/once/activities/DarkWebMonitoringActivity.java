/*
 * Lists the email addresses registered for dark-web monitoring and lets the user add more. Loading
 * goes through AsyncMail, which GETs /rest/darkweb/emails and, when the reply has an "emails"
 * array, rebuilds the list and attaches a new DarkWebMonitoringAdapter to the RecyclerView. The
 * add button opens DialogAddEmail, whose callback runs AsyncAddEmail to POST the address as JSON
 * and then reload. The refresh button and refreshList, which this activity implements and hands to
 * the adapter, start the same reload.
 */
package log.me.once.activities;

import android.app.ProgressDialog;
import android.content.Intent;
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

import java.util.ArrayList;
import java.util.List;

import log.me.once.R;
import log.me.once.activities.dark_web_monitoring.DialogAddEmail;
import log.me.once.adapters.DarkWebMonitoringAdapter;
import log.me.once.helpers.GlobalApplication;
import log.me.once.helpers.RequestManager;

import models.DarkWebMonitoringEmails;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * drawerLayout, drawerView, initBasecontrols and the fallback onClick used here are inherited from
 * FanBaseActivity2.
 */
public class DarkWebMonitoringActivity extends FanBaseActivity2 implements RefreshDarkWebMonitoring {
    Button add_email;
    /**
     * Reset to a new list before each reload; AsyncMail.onPostExecute builds its own list anyway,
     * so these resets only drop the old reference.
     */
    List<DarkWebMonitoringEmails> lstEmails;
    DarkWebMonitoringAdapter mAdapter;
    RecyclerView rvDarkWebMonitoring;
    ImageView btnRefresh;
    LinearLayout imgHome, fanmenu;
    ImageView imgBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initBasecontrols(R.layout.activity_dark_web_monitoring, R.layout.fan);

        rvDarkWebMonitoring = findViewById(R.id.rv_dark_web_monitoring);
        addBanner();

        btnRefresh = findViewById(R.id.btnRefresh);
        btnRefresh.setOnClickListener(this);

        imgHome = findViewById(R.id.img_home);
        add_email = findViewById(R.id.add_email);
        imgHome.setOnClickListener(this);
        fanmenu = findViewById(R.id.fanmenu);
        // The fan menu button opens the inherited drawer.
        fanmenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(drawerView);
            }
        });

        lstEmails = new ArrayList<>();

        // Mode 1 loads every monitored email; the second argument matters only in other modes.
        new AsyncMail(1, " ").execute();


        add_email.setOnClickListener(view -> {


            // Each address the dialog returns starts its own AsyncAddEmail.
            DialogAddEmail dialogFragment = new DialogAddEmail(new DialogAddEmail.DialogListenerAddEmail() {
                @Override
                public void addEmail(String inputText) {

                    new AsyncAddEmail(inputText).execute();

                }
            });
            // Removing a previous fragment tagged "dialog" keeps add dialogs from stacking, and
            // addToBackStack lets Back close the dialog.
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);
            dialogFragment.show(ft, "dialog");

        });

    }

    private void addBanner() {
        LinearLayout layad = findViewById(R.id.layad);
        GlobalApplication.showAds(layad);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btnRefresh:
                lstEmails = new ArrayList<>();

                new AsyncMail(1, " ").execute();

                break;
            case R.id.img_home:
                // Pauses all browser web views and sets static flags on Dashboard and Starting,
                // then starts Starting and closes this screen with onBackPressed.
                Browser.PauseAllWebviews();
                Dashboard.isMobileDashboard = true;
                Dashboard.doGrid = false;
                Starting.goToDashBoard = true;
                Intent i = new Intent(this, Starting.class);
                startActivity(i);
                onBackPressed();
                break;
            default:
                break;
        }
        // Every click, whether handled above or not, is also passed on to the base class.
        super.onClick(v);
    }

    /**
     * i selects the request: 1 fetches all monitored emails, and any other value fetches only
     * strEmailID. In both cases onPostExecute expects an "emails" array.
     */
    class AsyncMail extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog;
        int i;
        String strEmailID;

        public AsyncMail(int i, String strEmailID) {
            this.i = i;
            this.strEmailID = strEmailID;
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
            String result = "";
            try {

                if (i == 1) {
                    String url = GlobalApplication.SERVER_URL + "/rest/darkweb/emails";

                    result = RequestManager.excuteRequest(url,
                            GlobalApplication.getAndroidDetail(getApplicationContext()),
                            "",
                            "application/json", "GET", GlobalApplication.getDeviceHeader(DarkWebMonitoringActivity.this));

                } else {

                    String url = GlobalApplication.SERVER_URL + "/rest/darkweb/emails/" + strEmailID;

                    result = RequestManager.excuteRequest(url,
                            GlobalApplication.getAndroidDetail(getApplicationContext()),
                            "",
                            "application/json", "GET", GlobalApplication.getDeviceHeader(DarkWebMonitoringActivity.this));
                }


            } catch (Exception e) {
                // A failed request leaves the result empty; parsing it in onPostExecute then
                // throws and shows "Unable to load emails".
                e.printStackTrace();
            }

            Log.e("DarkWebMonitoring", "doInBackground: " + result);

            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);


            try {

                lstEmails = new ArrayList<>();

                JSONObject jsonObject = new JSONObject(s);

                // A reply without "emails" leaves the previous adapter in place and only closes
                // the dialog.
                if (jsonObject.has("emails")) {

                    JSONArray arrEmails = jsonObject.getJSONArray("emails");


                    for (int i = 0; i < arrEmails.length(); i++) {
                        // Each array element is read back as JSON text and mapped by Gson onto
                        // DarkWebMonitoringEmails through matching field names.
                        DarkWebMonitoringEmails darkWebMonitoringEmails = new Gson().fromJson(
                                arrEmails.getString(i), DarkWebMonitoringEmails.class);
                        lstEmails.add(darkWebMonitoringEmails);
                        Log.e("DarkWebMoni", "onPostExecute: " + lstEmails.size());
                    }

                    // Each load sets a new adapter and layout manager instead of updating the
                    // existing adapter.
                    mAdapter = new DarkWebMonitoringAdapter(lstEmails, DarkWebMonitoringActivity.this, DarkWebMonitoringActivity.this);
                    RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());

                    rvDarkWebMonitoring.setLayoutManager(mLayoutManager);
                    rvDarkWebMonitoring.setItemAnimator(new DefaultItemAnimator());
                    rvDarkWebMonitoring.setAdapter(mAdapter);

                    Log.e("DarkWebMoni", "onPostExecute: " + arrEmails.toString());
                }


                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }


            } catch (Exception e) {
                e.printStackTrace();
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Toast.makeText(DarkWebMonitoringActivity.this, "Unable to load emails", Toast.LENGTH_SHORT).show();
            }

        }


    }

    /**
     * Posts one address and then reloads the list.
     */
    class AsyncAddEmail extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog;
        String strEmailID;

        public AsyncAddEmail(String strEmailID) {
            this.strEmailID = strEmailID;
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
            String result = "";
            // The request body is a JSON object with the single field "address".
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("address", strEmailID);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {

                String url = GlobalApplication.SERVER_URL + "/rest/darkweb/email";

                result = RequestManager.excuteRequestJson(url,
                        GlobalApplication.getAndroidDetail(getApplicationContext()),
                        jsonObject.toString(),
                        "application/json", "POST", GlobalApplication.getDeviceHeader(DarkWebMonitoringActivity.this));


            } catch (Exception e) {
                e.printStackTrace();
            }

            Log.e("DarkWebMonitoring", "doInBackground: " + result);

            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);


            // The server's reply is not checked: the dialog closes and the list reloads whatever
            // the outcome, so a rejected address simply does not appear.
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                lstEmails = new ArrayList<>();

                new AsyncMail(1, " ").execute();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }


    }

    /**
     * True only for a non-empty string that matches Android's EMAIL_ADDRESS pattern.
     */
    private boolean validation(String emailID) {
        if (TextUtils.isEmpty(emailID) || !Patterns.EMAIL_ADDRESS.matcher(emailID).matches()) {
            return false;
        } else {
            return true;
        }
    }


    @Override
    public void refreshList() {
        lstEmails = new ArrayList<>();

        new AsyncMail(1, " ").execute();

    }
}
