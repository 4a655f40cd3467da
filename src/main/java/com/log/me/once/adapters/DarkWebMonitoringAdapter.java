/*
 * Shows monitored email addresses in a RecyclerView, with each one's breach status and scan time,
 * and links each row to two server calls. Tapping a row runs AyncSingleEmail, which fetches that
 * email's details in the background and shows them in a DialogDetailDarkWeb over the hosting
 * DarkWebMonitoringActivity. The remove icon first asks for confirmation, then runs AsyncMail to
 * delete the entry on the server and calls the RefreshDarkWebMonitoring callback so the owner
 * reloads the list. Both tasks show a progress dialog that cannot be cancelled from onPreExecute
 * until onPostExecute dismisses it.
 */
package com.log.me.once.adapters;

import android.annotation.SuppressLint;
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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.log.me.once.R;
import com.log.me.once.activities.DarkWebMonitoringActivity;
import com.log.me.once.activities.RefreshDarkWebMonitoring;
import com.log.me.once.dark_web_monitoring.DialogDetailDarkWeb;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.helpers.RequestManager;
import com.log.me.once.models.DarkWebMonitoringEmails;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DarkWebMonitoringAdapter extends RecyclerView.Adapter<DarkWebMonitoringAdapter.MyViewHolder> {

    /**
     * Held by reference; binding and getItemCount read it directly, so the owner's changes appear
     * after a notify call.
     */
    private List<DarkWebMonitoringEmails> lstEmails;
    Context context;
    /**
     * Called after a delete finishes so the owner can reload the emails.
     */
    RefreshDarkWebMonitoring refreshDarkWebMonitoring;

    public DarkWebMonitoringAdapter(List<DarkWebMonitoringEmails> lstEmails, Context context, RefreshDarkWebMonitoring refreshDarkWebMonitoring) {
        this.lstEmails = lstEmails;
        this.context = context;
        this.refreshDarkWebMonitoring = refreshDarkWebMonitoring;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent and false takes layout params from the RecyclerView without
        // attaching the view to it here.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_dark_web_monitoring1, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        // Final so the click listeners below can capture this row's email and its id.
        final DarkWebMonitoringEmails emails = lstEmails.get(position);
        holder.txtEmails.setText(emails.getAddress());
        String dateString = "";

        // A non-null scan time means the address has been scanned; only then is the breach count
        // shown.
        if (emails.getScanned() != null) {
            // The text size is set in both branches because a recycled holder may still have the
            // 10sp size from an unscanned row.
            holder.txtBreach.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            if (emails.getBreached().size() == 0) {
                holder.txtBreach.setText("No data breach");
                holder.txtBreach.setTextColor(context.getResources().getColor(R.color.green_risk));
            } else {
                // For example, three breaches give "Found in 3 data breach" in the red risk
                // colour.
                holder.txtBreach.setText("Found in " + emails.getBreached().size() + " data breach");
                holder.txtBreach.setTextColor(context.getResources().getColor(R.color.red_risk));
            }
            @SuppressLint("SimpleDateFormat") SimpleDateFormat formatter = new SimpleDateFormat("MMM dd yyyy, hh:mm a", Locale.ENGLISH);
            // The scan time is in seconds and Date expects milliseconds, so a value of 60 becomes
            // 60000; the 1000L keeps the product in long arithmetic.
            dateString = formatter.format(new Date(emails.getScanned() * 1000L));

        } else {

            holder.txtBreach.setText("Verify email address and scan");
            holder.txtBreach.setTextColor(context.getResources().getColor(R.color.black));
            holder.txtBreach.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            @SuppressLint("SimpleDateFormat") SimpleDateFormat formatter = new SimpleDateFormat("MMM dd yyyy, hh:mm a", Locale.ENGLISH);
            // Without a scan time, the current time is shown instead.
            dateString = formatter.format(new Date());
        }

        holder.txtScan.setText(dateString);
        // Each bind sets a fresh listener, so a recycled row never opens the details of its
        // previous email.
        holder.llNextPage.setOnClickListener(view -> new AyncSingleEmail(emails.getId()).execute());
        // Bit 3 (mask 8) reveals the remove icon and bit 0 (mask 1) reveals the scan time. For
        // example, flags 9 shows both. A missing bit hides the matching view.
        if ((emails.getFlags() & (1 << 3)) == (1 << 3)) {

            holder.ivRemoveEmail.setVisibility(View.VISIBLE);
        } else {
            holder.ivRemoveEmail.setVisibility(View.GONE);
        }
        if ((emails.getFlags() & (1 << 0)) == (1 << 0)) {

            holder.txtScan.setVisibility(View.VISIBLE);
        } else {
            holder.txtScan.setVisibility(View.GONE);
        }
        // Deletion only starts from the dialog's positive button; the negative button just closes
        // the dialog.
        holder.ivRemoveEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                new AlertDialog.Builder(context)
                        .setTitle("Delete entry")
                        .setMessage("Are you sure you want to delete this entry?")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new AsyncMail(emails.getId()).execute();
                            }
                        })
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
     * Looks up the row views once per inflated layout, so binding does not search the view tree
     * each time.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView txtEmails, txtBreach, txtScan;
        LinearLayout llNextPage;
        ImageView ivRemoveEmail, imgLogo;

        public MyViewHolder(View view) {
            super(view);
            txtEmails = (TextView) view.findViewById(R.id.txtEmails);
            txtScan = (TextView) view.findViewById(R.id.txtScan);
            txtBreach = (TextView) view.findViewById(R.id.txtBreach);
            ivRemoveEmail = (ImageView) view.findViewById(R.id.removeFromList);
            llNextPage = (LinearLayout) view.findViewById(R.id.llNextPage);
            imgLogo = (ImageView) view.findViewById(R.id.imgLogo);
        }
    }

    /**
     * Loads one email's details by id; the constructor captures the id because the task ignores
     * its execute arguments.
     */
    class AyncSingleEmail extends AsyncTask<String, String, String> {

        ProgressDialog progressDialog;
        int id;

        AyncSingleEmail(int id) {
            super();
            this.id = id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Loading details...");
            // Cannot be cancelled, so the user cannot tap other rows while the request runs.
            progressDialog.setCancelable(false);
            if (progressDialog != null && !progressDialog.isShowing()) progressDialog.show();
        }

        @Override
        protected String doInBackground(String... arg0) {
            // fetch the details of a single monitored email

            String url = GlobalApplication.SERVER_URL + "/rest/darkweb/emails/" + id;
            String response = "";
            // Any failure leaves the response as an empty string, and onPostExecute still tries to
            // parse it.
            try {
                response = RequestManager.excuteRequestJson(url, GlobalApplication.getAndroidDetail(context.getApplicationContext()), "", "application/json", "GET", GlobalApplication.getDeviceHeader(context));
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.e("DarkWebMonitoring", "doInBackground: " + response);
            return response;
        }


        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            // Dismissed before parsing, so the progress dialog never stays up when parsing fails.
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
            DarkWebMonitoringEmails darkWebMonitoringEmails;

            try {

                Gson gson = new Gson();
                // If parsing yields null, no detail dialog is shown; parse errors are caught below
                // and only logged.
                darkWebMonitoringEmails = gson.fromJson(response, DarkWebMonitoringEmails.class);
                if (darkWebMonitoringEmails != null) {
                    DialogDetailDarkWeb dialogDetailDarkWeb
                            = new DialogDetailDarkWeb(darkWebMonitoringEmails);

                    // The context must be the DarkWebMonitoringActivity; any other context makes
                    // this cast throw, and the catch below logs it.
                    FragmentTransaction trans = ((DarkWebMonitoringActivity) context)
                            .getSupportFragmentManager()
                            .beginTransaction();

                    Fragment prev = ((DarkWebMonitoringActivity) context)
                            .getSupportFragmentManager()
                            .findFragmentByTag("dialog");

                    // Removing an existing fragment tagged "dialog" in the same transaction
                    // replaces an earlier detail dialog rather than stacking a second one.
                    if (prev != null) {
                        trans.remove(prev);

                    }
                    // Adding to the back stack means popping it reverses both the removal and the
                    // new dialog.
                    trans.addToBackStack(null);

                    // Showing with a transaction adds the dialog under the tag and commits that
                    // transaction.
                    dialogDetailDarkWeb.show(trans, "dialog");
                }
                Log.e("TAGgg", "onPostExecute: " + darkWebMonitoringEmails);

            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.e("adapDarkWebMoni", "onPostExecute: " + response);

        }
    }

    /**
     * Deletes one monitored email by id on the server and then triggers a list refresh.
     */
    class AsyncMail extends AsyncTask<String, String, String> {

        ProgressDialog progressDialog;
        int id;

        AsyncMail(int id) {
            super();
            this.id = id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Deleting Email...");
            progressDialog.setCancelable(false);
            if (progressDialog != null && !progressDialog.isShowing()) progressDialog.show();
        }

        @Override
        protected String doInBackground(String... arg0) {
            // delete the monitored email on the server

            String url = GlobalApplication.SERVER_URL + "/rest/darkweb/email/" + id;
            String response = "";
            try {
                // The response from this call is only logged; nothing checks whether the delete
                // succeeded.
                response = RequestManager.excuteRequest(url, GlobalApplication.getAndroidDetail(context.getApplicationContext()), "", "application/json", "DELETE", GlobalApplication.getDeviceHeader(context));
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.e("DarkWebMonitoring", "doInBackground: " + response);
            return response;
        }


        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

            // The refresh runs whatever the response is, including when the request failed and
            // left it empty.
            refreshDarkWebMonitoring.refreshList();

            Log.e("adapDarkWebMoni", "onPostExecute: " + response);

        }
    }


}
