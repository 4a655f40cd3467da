/*
 * Shows a list of monitored email addresses, each with its breach status, a scan time and an
 * optional remove control, and runs the network calls its rows start. Tapping a row's llNextPage
 * view starts AyncSingleEmail, which GETs the email's details on a worker thread and opens them in
 * a DialogDetailDarkWeb. Confirming a deletion starts AsyncMail, which sends a DELETE and then
 * asks the RefreshDarkWebMonitoring callback to reload the list. Both tasks show a non-cancelable
 * progress dialog from onPreExecute until onPostExecute. They reach the UI through the
 * constructor's context, which must be a DarkWebMonitoringActivity for the detail dialog to
 * appear.
 */
package log.me.once.adapters;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import log.me.once.R;
import log.me.once.activities.DarkWebMonitoringActivity;
import log.me.once.activities.RefreshDarkWebMonitoring;
import log.me.once.activities.dark_web_monitoring.DialogDetailDarkWeb;
import log.me.once.helpers.GlobalApplication;
import log.me.once.helpers.RequestManager;

import models.DarkWebMonitoringEmails;

public class DarkWebMonitoringAdapter extends RecyclerView.Adapter<DarkWebMonitoringAdapter.MyViewHolder> {

    private List<DarkWebMonitoringEmails> lstEmails;
    Context context;
    RefreshDarkWebMonitoring refreshDarkWebMonitoring;

    public DarkWebMonitoringAdapter(List<DarkWebMonitoringEmails> lstEmails, Context context, RefreshDarkWebMonitoring refreshDarkWebMonitoring) {
        this.lstEmails = lstEmails;
        this.context = context;
        this.refreshDarkWebMonitoring = refreshDarkWebMonitoring;

    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates against the parent without attaching, so the RecyclerView gets proper layout
        // params and does the attaching itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dark_web_monitoring1, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, int position) {

        final DarkWebMonitoringEmails emails = lstEmails.get(position);

        holder.txtEmails.setText(emails.getAddress());

        String dateFormat;
        // A null scan time marks an address not yet scanned; then the breach line becomes a
        // smaller black prompt, and the current time is shown in place of a scan time.
        if (emails.getScanned() != null) {
            // Text size and color are set in every branch because holders are reused and would
            // otherwise keep the style of an earlier row.
            holder.txtBreach.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            // An empty breached list means the scan found nothing; otherwise the count is shown,
            // e.g. three entries give "Found in 3 data breach".
            if (emails.getBreached().size() == 0) {
                holder.txtBreach.setText("No data breach");
                holder.txtBreach.setTextColor(context.getResources().getColor(R.color.green_risk));
            } else {
                holder.txtBreach.setText("Found in " + emails.getBreached().size() + " data breach");
                holder.txtBreach.setTextColor(context.getResources().getColor(R.color.red_risk));
            }
            // The scan time is in seconds and is multiplied by 1000L to get the milliseconds Date
            // expects, e.g. 1500 becomes 1500000; the long literal keeps the product in long
            // arithmetic.
            dateFormat = new SimpleDateFormat("MMM dd yyyy, hh:mm a",
                    Locale.ENGLISH).format(new Date(emails.getScanned() * 1000L));
        } else {
            holder.txtBreach.setText("Verify email address and scan");
            holder.txtBreach.setTextColor(context.getResources().getColor(R.color.black));
            holder.txtBreach.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            dateFormat = new SimpleDateFormat("MMM dd yyyy, hh:mm a", Locale.ENGLISH).
                    format(new Date());
        }

        holder.txtScan.setText(dateFormat);

        // Each bind captures this row's email id, so a recycled holder opens the details of the
        // email it now shows.
        holder.llNextPage.setOnClickListener(view -> {
            new AyncSingleEmail(emails.getId()).execute();
        });

        // Bitmask tests: bit value 8 shows the remove icon and bit value 1 shows the scan time.
        // When a bit is clear, the view gets back the visibility it had in the inflated layout.
        if ((emails.getFlags() & 8) == 8) {
            holder.ivRemoveEmail.setVisibility(View.VISIBLE);
        } else {
            // Restoring the captured visibility keeps a reused row from still showing an icon made
            // visible for an earlier flagged email.
            holder.ivRemoveEmail.setVisibility(holder.removeInitialVisibility);
        }
        if (((emails.getFlags() & 1) == 1)) {
            holder.txtScan.setVisibility(View.VISIBLE);
        } else {
            holder.txtScan.setVisibility(holder.scanInitialVisibility);
        }

        holder.ivRemoveEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The confirmation dialog is built on the adapter's context, which has to be an
                // Activity for the dialog window to show.
                new AlertDialog.Builder(context)
                        .setTitle("Delete entry")
                        .setMessage("Are you sure you want to delete this entry?")

                        // Specifying a listener allows you to take an action before dismissing the dialog.
                        // The dialog is automatically dismissed when a dialog button is clicked.
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                new AsyncMail(emails.getId()).execute();
                            }
                        })

                        // A null listener allows the button to dismiss the dialog and take no further action.
                        .setNegativeButton(android.R.string.no, null)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();


            }
        });
    }

    @Override
    public int getItemCount() {
        return lstEmails.size();
    }

    /**
     * Holds a row's views; the two visibilities are read right after inflation, before any bind
     * changes them, so they record the layout's defaults.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView txtEmails, txtScan, txtBreach;
        ImageView imgLogo, ivRemoveEmail;
        LinearLayout llNextPage;
        int removeInitialVisibility, scanInitialVisibility;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);

            txtEmails = itemView.findViewById(R.id.txtEmails);
            txtScan = itemView.findViewById(R.id.txtScan);
            txtBreach = itemView.findViewById(R.id.txtBreach);
            ivRemoveEmail = itemView.findViewById(R.id.removeFromList);
            llNextPage = itemView.findViewById(R.id.llNextPage);
            imgLogo = itemView.findViewById(R.id.imgLogo);
            removeInitialVisibility = ivRemoveEmail.getVisibility();
            scanInitialVisibility = txtScan.getVisibility();

        }
    }

    /**
     * Loads one email's full record and opens it as a dialog; a new instance is made per tap
     * because an AsyncTask can execute only once.
     */
    class AyncSingleEmail extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog;
        int id;

        AyncSingleEmail(int id) {
            this.id = id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Loading details...");
            progressDialog.setCancelable(false);

            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            // Starts empty so a failed request still returns a string, and onPostExecute then
            // receives an empty body.
            String result = "";

            // The email id is the last path segment, e.g. id 42 requests /rest/darkweb/emails/42
            // on the configured server.
            String url = GlobalApplication.SERVER_URL + "/rest/darkweb/emails/" + id;
            try {
                result = RequestManager.excuteRequestJson(url, GlobalApplication.getAndroidDetail(context.getApplicationContext()), "",
                        "application/json", "GET", GlobalApplication.getDeviceHeader(context));
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.e("DarkWebMonitoring", "doInBackground: " + result);
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            try {
                // Gson returns null for an empty body, so this check turns a failed request into
                // an exception that the catch below logs, and no dialog opens.
                DarkWebMonitoringEmails darkWebMonitoringEmails = new Gson().fromJson(s, DarkWebMonitoringEmails.class);
                if (darkWebMonitoringEmails == null) {
                    throw new IllegalStateException("Empty detail response");
                }
                DialogDetailDarkWeb pd = new DialogDetailDarkWeb(darkWebMonitoringEmails);

                // The cast requires the adapter's context to be a DarkWebMonitoringActivity; any
                // other context throws ClassCastException here, which the catch logs.
                FragmentTransaction ft = ((DarkWebMonitoringActivity) context).getSupportFragmentManager().beginTransaction();
                // A dialog already shown under the tag "dialog" is removed in the same transaction
                // so only one detail dialog is on screen; addToBackStack lets Back undo the whole
                // transaction.
                Fragment prev = ((DarkWebMonitoringActivity) context).getSupportFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                pd.show(ft, "dialog");

                Log.e("TAGgg", "onPostExecute: " + darkWebMonitoringEmails);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.e("adapDarkWebMoni", "onPostExecute: " + s);
        }
    }

    /**
     * Deletes one monitored email by id and then triggers a reload of the list.
     */
    class AsyncMail extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog;
        int id;

        AsyncMail(int id) {
            this.id = id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Deleting Email...");
            progressDialog.setCancelable(false);

            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... strings) {

            String result = "";

            // The delete path uses the singular email segment, unlike the detail path, with the id
            // as its last segment.
            String url = GlobalApplication.SERVER_URL + "/rest/darkweb/email/" + id;
            try {
                result = RequestManager.excuteRequest(url, GlobalApplication.getAndroidDetail(context.getApplicationContext()), "",
                        "application/json", "DELETE", GlobalApplication.getDeviceHeader(context));
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.e("DarkWebMonitoring", "doInBackground: " + result);
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // The reload runs whatever the server answered, including an empty result after a
            // caught exception, so the list refreshes even when the delete did not succeed.
            refreshDarkWebMonitoring.refreshList();
            Log.e("adapDarkWebMoni", "onPostExecute: " + s);
        }
    }

}
