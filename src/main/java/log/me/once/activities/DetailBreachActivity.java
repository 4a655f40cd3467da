/*
 * Shows the result of a dark-web breach scan for one email address. onCreate reads the email, ID
 * and date extras from the launching intent and starts AsyncMail, which fetches the record by ID
 * on a worker thread. Back on the UI thread, the JSON is parsed into BreachDetail and fills the
 * scan date, the email, a summary line and a RecyclerView of breaches. A blocking progress dialog
 * covers the fetch and is dismissed on both the success path and the failure path.
 */
package log.me.once.activities;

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

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import log.me.once.R;
import log.me.once.adapters.BreachDetailsAdapter;
import log.me.once.helpers.GlobalApplication;
import log.me.once.helpers.RequestManager;

import models.BreachDetail;

/**
 * The activity is its own click listener; only fanmenu is registered, and clicking it closes the
 * screen.
 */
public class DetailBreachActivity extends AppCompatActivity implements View.OnClickListener {

    RecyclerView rvDarkWebMonitoring;
    TextView txtBreach, txtScanDate, txtEmail;
    LinearLayout fanmenu;
    BreachDetailsAdapter mAdapter;

    private void addBanner() {
        LinearLayout layad = findViewById(R.id.layad);
        GlobalApplication.showAds(layad);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_breach_activity);


        addBanner();
        rvDarkWebMonitoring = findViewById(R.id.rv_dark_web_monitoring);

        txtBreach = findViewById(R.id.txtBreach);
        txtScanDate = findViewById(R.id.txtScanDate);
        txtEmail = findViewById(R.id.txtEmail);
        fanmenu = findViewById(R.id.fanmenu);
        fanmenu.setOnClickListener(this);
        // Without extras no request starts and the views keep their layout defaults.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String emailID = bundle.getString("emailID");
            // Missing keys give 0 for the ID and 0L for the date; the ID is turned into a string
            // because it only becomes part of the URL.
            int id = bundle.getInt("ID");
            long date = bundle.getLong("date");
            new AsyncMail(emailID, date, id + "").execute();
        }

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fanmenu) {
            onBackPressed();
        }
    }

    /**
     * AsyncTask params are unused; all inputs come through the constructor, while onPreExecute and
     * onPostExecute run on the UI thread around doInBackground.
     */
    class AsyncMail extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog;
        String strEmailID, Id;
        int i;
        long date;


        public AsyncMail(String strEmailID, long date, String Id) {
            this.i = i;
            this.strEmailID = strEmailID;
            this.Id = Id;
            this.date = date;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(DetailBreachActivity.this);
            progressDialog.setMessage("Loading data...");
            // Non-cancelable so the user cannot touch the screen until onPostExecute dismisses the
            // dialog.
            progressDialog.setCancelable(false);
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            // Stays empty if the request throws, so onPostExecute then receives an empty string.
            String result = "";
            try {
                // For example, ID 42 requests SERVER_URL + "/rest/darkweb/email/42".
                String url = GlobalApplication.SERVER_URL + "/rest/darkweb/email/" + Id;
                result = RequestManager.excuteRequest(url, GlobalApplication.getAndroidDetail(getApplicationContext()), "", "application/json", "GET", GlobalApplication.getDeviceHeader(DetailBreachActivity.this));

            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.e("DarkWebMonitoring", "doInBackground: " + result);
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                // An empty response makes fromJson return null, so the next call throws and the
                // catch shows a toast instead.
                BreachDetail breachDetail = new Gson().fromJson(s, BreachDetail.class);
                String dateinString;
                // When scanned is present, the shown time comes from the intent's date extra,
                // which is in seconds; 86400 becomes 86,400,000 ms. Otherwise the current time is
                // shown.
                if (breachDetail.getScanned() != null) {
                    // date is in seconds
                    DateFormat formatter = new SimpleDateFormat("MMM dd yyyy,hh:mm a", Locale.ENGLISH);
                    dateinString = formatter.format(new Date(date * 1000));
                } else {
                    DateFormat formatter = new SimpleDateFormat("MMM dd yyyy,hh:mm a", Locale.ENGLISH);
                    dateinString = formatter.format(new Date());
                }
                txtScanDate.setText(dateinString);
                txtEmail.setText(strEmailID);

                // A null breach list also throws here and is handled by the catch; three breaches
                // show "Found data in 3 breaches" in red.
                if (breachDetail.getBreaches().size() == 0) {
                    txtBreach.setText("No data breach");
                    txtBreach.setTextColor(getResources().getColor(R.color.green_risk));
                } else {
                    txtBreach.setText("Found data in " + breachDetail.getBreaches().size() + " breaches");
                    txtBreach.setTextColor(getResources().getColor(R.color.red_risk));
                }


                // A new adapter is built on each load and the layout manager is set before the
                // adapter is attached.
                mAdapter = new BreachDetailsAdapter(breachDetail.getBreaches(), DetailBreachActivity.this);
                RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
                rvDarkWebMonitoring.setLayoutManager(mLayoutManager);
                rvDarkWebMonitoring.setItemAnimator(new DefaultItemAnimator());
                rvDarkWebMonitoring.setAdapter(mAdapter);
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure in parsing or view setup shows this toast and still dismisses the
                // dialog.
                Toast.makeText(DetailBreachActivity.this, "Could not load breach details", Toast.LENGTH_SHORT).show();
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

        }
    }
}
