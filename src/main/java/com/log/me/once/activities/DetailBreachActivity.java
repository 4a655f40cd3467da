/*
 * Shows the breach report for one monitored address. onCreate reads the address, its numeric ID
 * and a date from the launching intent, then starts AsyncMail. AsyncMail fetches
 * /rest/darkweb/email/ followed by the ID, maps the reply to BreachDetail with Gson, and fills the
 * header texts and the breach list. Without intent extras nothing is requested and no dialog
 * appears.
 */
package com.log.me.once.activities;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.log.me.once.R;
import com.log.me.once.adapters.BreachDetailsAdapter;
import com.log.me.once.ads.AdBannerControl;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.helpers.RequestManager;
import com.log.me.once.models.BreachDetail;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DetailBreachActivity extends AppCompatActivity implements View.OnClickListener {
    RecyclerView rvDarkWebMonitoring;
    LinearLayout fanmenu;
    BreachDetailsAdapter mAdapter;
    AdBannerControl adBanner;
    TextView txtBreach,txtScanDate,txtEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_breach_activity);
        adBanner = new AdBannerControl(this);
        adBanner.loadBanner((LinearLayout) findViewById(R.id.layad));
        rvDarkWebMonitoring = (RecyclerView) findViewById(R.id.rv_dark_web_monitoring);
        txtBreach = (TextView) findViewById(R.id.txtBreach);
        txtScanDate = (TextView) findViewById(R.id.txtScanDate);
        txtEmail = (TextView) findViewById(R.id.txtEmail);
        fanmenu = (LinearLayout) findViewById(R.id.fanmenu);
        // Here the fanmenu view acts as a back button through onClick.
        fanmenu.setOnClickListener(this);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String strEmail = bundle.getString("emailID");
            // getInt and getLong return 0 for a missing key, so a missing ID requests /email/0.
            // The ID goes into the URL path as text.
            int id = bundle.getInt("ID");
            long dt=bundle.getLong("date");
            new AsyncMail(strEmail,dt,""+id).execute();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fanmenu:
                onBackPressed();
                break;
        }
    }

    /**
     * Holds the intent values. Only Id shapes the request, while strEmailID and date are used only
     * for display.
     */
    class AsyncMail extends AsyncTask<String, String, String> {

        ProgressDialog progressDialog;
        int i;
        String strEmailID="",Id="";
        long date;

        public AsyncMail(String email,long date,String Id) {
            this.i = i;
            this.strEmailID = email;
            this.Id=Id;
            this.date=date;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(DetailBreachActivity.this);
            progressDialog.setMessage("Loading data...");
            progressDialog.setCancelable(false);
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            // A thrown request leaves "", which onPostExecute cannot map, so it ends in the error
            // toast.
            String response = "";
            try {
                response = RequestManager.excuteRequest(GlobalApplication.SERVER_URL
                                + "/rest/darkweb/email/"+Id, GlobalApplication.getAndroidDetail(getApplicationContext())
                        , "", "application/json", "GET", GlobalApplication.getDeviceHeader(DetailBreachActivity.this));

            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.e("DarkWebMonitoring", "doInBackground: " + response);
            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                // Gson returns null for empty input, so the next line then throws and the catch
                // dismisses the dialog and shows the toast.
                BreachDetail breachDetail = new Gson().fromJson(s, BreachDetail.class);
                String scanDate="";
                // When the reply carries a scan value, the shown time is the intent date read as
                // seconds, so 90 becomes 90000 ms after the epoch. Otherwise the current time is
                // shown. The pattern gives 12-hour time with an English AM/PM marker.
                if(breachDetail.getScanned()!=null) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy,hh:mm a", Locale.ENGLISH);
                    scanDate = dateFormat.format(new Date(date * 1000L));
                }else{
                    SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy,hh:mm a", Locale.ENGLISH);
                    scanDate = dateFormat.format(new Date());
                }
                txtScanDate.setText(scanDate);
                txtEmail.setText(strEmailID);
                // Zero breaches shows the green message; otherwise the count is shown in red, so 3
                // gives "Found data in 3 breaches". A null breach list throws into the catch.
                if(breachDetail.getBreaches().size()==0){
                    txtBreach.setText("No data breach");
                    txtBreach.setTextColor(getResources().getColor(R.color.green_risk));
                }else{
                    txtBreach.setText("Found data in "+breachDetail.getBreaches().size()+" breaches");
                    txtBreach.setTextColor(getResources().getColor(R.color.red_risk));
                }
                mAdapter = new BreachDetailsAdapter(breachDetail.getBreaches(), DetailBreachActivity.this);
                RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
                rvDarkWebMonitoring.setLayoutManager(mLayoutManager);
                rvDarkWebMonitoring.setItemAnimator(new DefaultItemAnimator());
                rvDarkWebMonitoring.setAdapter(mAdapter);

                // The dialog is dismissed on both the success and the error path, so the
                // non-cancelable dialog cannot stay up after a reply.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Toast.makeText(DetailBreachActivity.this, "Unable to load breach details", Toast.LENGTH_LONG).show();
            }
        }
    }
}
