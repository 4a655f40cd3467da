/*
 * Shows one monitored email address in a full-screen dialog: the address, how many breaches it was
 * found in, when it was last scanned, and a switch for daily monitoring. Every handler and
 * background task reads and updates the one shared emails record and writes into the views bound
 * in onCreateView. The scan button either refreshes the labels and starts a server scan, or first
 * reloads the record and then scans or asks the server to send a verification mail. Turning the
 * switch posts the new choice and puts the switch back if the server refuses. All tasks build
 * their requests and dialogs from the context saved in onAttach.
 */
package com.log.me.once.dark_web_monitoring;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.gson.Gson;
import com.log.me.once.R;
import com.log.me.once.activities.DetailBreachActivity;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.helpers.RequestManager;
import com.log.me.once.models.DarkWebMonitoringEmails;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All view fields are bound in onCreateView and stay null until then, so the listeners and tasks
 * below only work after the view exists.
 */
public class DialogDetailDarkWeb extends DialogFragment {
    Context context;
    /**
     * The one record the dialog works on; AyncSingleEmail overwrites its fields in place, so later
     * clicks and tasks see the reloaded values.
     */
    DarkWebMonitoringEmails emails;
    EditText edtEmailID;
    ImageView img_back;
    Switch chekbox_web_monitoring;
    Button scan_btn;
    TextView txtScanned;
    TextView txtBreach, lastScanTime;
    TextView txtShowDetail;

    /**
     * Used as a mask against the record's flags: a flags value such as 0x11 has both this bit and
     * the verified bit set, so the switch starts checked.
     */
    public static int DarkwebMonitoring = 0x10; //binary 10000

    /** Set while a refused change is put back on the switch, so that no request goes out for it. */
    boolean revertingSwitch;

    public DialogDetailDarkWeb() {
    }

    /**
     * Sets emails, which every handler and task below reads. It is kept in the arguments too, so
     * that a dialog the system recreates through the constructor above shows the same address.
     */
    public DialogDetailDarkWeb(DarkWebMonitoringEmails emails) {
        this.emails = emails;
        Bundle arguments = new Bundle();
        arguments.putString("emails", new Gson().toJson(emails));
        setArguments(arguments);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // No title bar. A touch outside the window does not close the dialog, but the back key
        // still does because the dialog stays cancelable.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        setCancelable(true);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Inflated without a parent; the full-screen size comes from the window layout set in
        // onStart.
        View view = inflater.inflate(R.layout.detail_dark_web_monitoring, null);
        // The field is null only when the system recreated the dialog through the empty
        // constructor, so the record is rebuilt from the JSON kept in the arguments.
        if (emails == null)
            emails = new Gson().fromJson(getArguments().getString("emails"), DarkWebMonitoringEmails.class);

        edtEmailID = view.findViewById(R.id.edtEmailID);
        img_back = view.findViewById(R.id.img_back);
        chekbox_web_monitoring = view.findViewById(R.id.chekbox_web_monitoring);
        scan_btn = view.findViewById(R.id.scan_btn);
        txtScanned = view.findViewById(R.id.txtScanned);
        lastScanTime = view.findViewById(R.id.lastScanTime);
        txtBreach = view.findViewById(R.id.txtBreach);
        txtShowDetail = view.findViewById(R.id.txtShowDetail);

        // A verified address is scanned at once. An unverified one is first reloaded, because it
        // may have been verified since the dialog opened. Any exception, for example from a null
        // breach list, is only logged and nothing runs.
        scan_btn.setOnClickListener(v -> {
            try {
                // bit 1: email address is verified
                if ((emails.getFlags() & 1) == 1) {
                    if (emails.getBreached().size() == 0) {
                        txtBreach.setText("No data breach");
                        txtBreach.setTextColor(context.getResources().getColor(R.color.green_risk));
                        txtShowDetail.setVisibility(View.GONE);
                    } else {
                        txtBreach.setText("Found in " + emails.getBreached().size() + " data breach");
                        txtBreach.setTextColor(context.getResources().getColor(R.color.red_risk));
                        txtShowDetail.setVisibility(View.VISIBLE);
                    }

                    String date;
                    // The scanned value is in seconds and is multiplied by 1000 for Date. With no
                    // scan time on record, the current time is shown instead.
                    if (emails.getScanned() != null) {
                        date = new SimpleDateFormat("MMM dd yyyy, hh:mm a", Locale.ENGLISH).format(new Date(emails.getScanned() * 1000));
                    } else {
                        date = new SimpleDateFormat("MMM dd yyyy, hh:mm a", Locale.ENGLISH).format(new Date());
                    }
                    lastScanTime.setVisibility(View.VISIBLE);
                    txtScanned.setText(date);
                    // The labels above are set from the record before the scan starts; the scan's
                    // response is only read for an error message.
                    new AsyncScan(emails.getId()).execute();
                } else {
                    // Starts a chain of requests: reload, then scan if the reloaded record is
                    // verified, otherwise a verification request.
                    new AyncSingleEmail(emails.getId()).execute();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        });

        // Opens the breach list screen with the address, its id and the scan time in seconds,
        // which may be null.
        txtShowDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent(getActivity(), DetailBreachActivity.class);
                    intent.putExtra("emailID", emails.getAddress());
                    intent.putExtra("ID", emails.getId());
                    intent.putExtra("date", emails.getScanned());
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        try {
            edtEmailID.setText(emails.getAddress());
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Set here while no listener is attached, so the initial state sends no request.
            if ((emails.getFlags() & DarkwebMonitoring) == DarkwebMonitoring) {
                chekbox_web_monitoring.setChecked(true);
            } else {
                chekbox_web_monitoring.setChecked(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Shows dashes only for an address that is unverified and has no breaches. An unverified
        // address that already has breaches shows its count and date like a verified one.
        try {
            if ((emails.getFlags() & 1) != 1 && emails.getBreached().size() == 0) {
                lastScanTime.setVisibility(View.GONE);
                txtScanned.setText("-");
                txtBreach.setText("-");
                txtBreach.setTextColor(context.getResources().getColor(R.color.black));
            } else {
                if (emails.getBreached().size() == 0) {
                    txtBreach.setText("No data breach");
                    txtBreach.setTextColor(context.getResources().getColor(R.color.green_risk));
                    txtShowDetail.setVisibility(View.GONE);
                } else {
                    txtBreach.setText("Found in " + emails.getBreached().size() + " data breach");
                    txtBreach.setTextColor(context.getResources().getColor(R.color.red_risk));
                    txtShowDetail.setVisibility(View.VISIBLE);
                }

                String date;
                if (emails.getScanned() != null) {
                    date = new SimpleDateFormat("MMM dd yyyy, hh:mm a", Locale.ENGLISH).format(new Date(emails.getScanned() * 1000));
                } else {
                    date = new SimpleDateFormat("MMM dd yyyy, hh:mm a", Locale.ENGLISH).format(new Date());
                }

                txtScanned.setText(date);
                lastScanTime.setVisibility(View.VISIBLE);
                if ((emails.getFlags() & DarkwebMonitoring) == DarkwebMonitoring) {
                    chekbox_web_monitoring.setChecked(true);
                } else {
                    chekbox_web_monitoring.setChecked(false);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Registered last so the setChecked calls above stay silent. Any later setChecked that
        // changes the state, including the one in AyncSingleEmail, runs this listener and sends a
        // request, except the one in AsyncChecked that puts back a refused change.
        chekbox_web_monitoring.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Set by AsyncChecked while it puts the switch back, so that the undo does not
                // post a second request.
                if (revertingSwitch)
                    return;
                try {
                    // Only a verified address may change monitoring. For an unverified one,
                    // turning the switch on is undone at once. The nested setChecked(false) fires
                    // this listener again with false, but that call changes nothing, so the chain
                    // stops and no request is sent.
                    if ((emails.getFlags() & 1) == 1) {
                        if (b) {
                            new AsyncChecked(1).execute();
                        } else {
                            new AsyncChecked(0).execute();
                        }
                    } else {
                        chekbox_web_monitoring.setChecked(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return view;
    }

    /**
     * Builds the digits by taking the remainder of division by 2 and putting it in front. For
     * example, 16 gives 0,0,0,0,1 and so "10000", the same as the mask above. Zero or a negative
     * input gives an empty string.
     */
    private String convertToBinary(int decimal) {
        String binary = "";
        while (decimal > 0) {
            binary = (decimal % 2 == 0 ? "0" : "1") + binary;
            decimal = decimal / 2;
        }
        return binary;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Makes the dialog window fill the screen. With the transparent background set in
        // onCreateView, only the inflated layout is visible.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Sends the monitoring choice for the address: 1 enables and 0 disables. On an error response
     * or a failed request the switch is set back to the other state and the server message, or
     * the general error, is shown.
     */
    class AsyncChecked extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog;
        /**
         * Only 1 and 0 choose a progress message; any other value shows the dialog with no text,
         * and it is still sent.
         */
        int isChecked;

        public AsyncChecked(int isChecked) {
            this.isChecked = isChecked;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(context);

            if (isChecked == 1) {
                progressDialog.setMessage("Enabling daily darkweb monitoring for email");
            } else if (isChecked == 0) {
                progressDialog.setMessage("Disabling daily darkweb monitoring for email");
            }
            progressDialog.setCancelable(false);
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            String respon = "";
            JSONObject object = new JSONObject();
            try {
                // The choice is sent as a string, giving a body such as {"darkweb":"1"}.
                object.put("darkweb", "" + isChecked);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // A thrown request leaves respon empty, and onPostExecute treats an empty response
                // as a refusal.
                respon = RequestManager.excuteRequestJson(GlobalApplication.SERVER_URL + "/rest/darkweb/email/" + emails.getId(), GlobalApplication.getAndroidDetail(context), object.toString(), "application/json", "POST", GlobalApplication.getDeviceHeader(context));
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.e("DarkWebMonitoring", "doInBackground: " + respon);
            return respon;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            try {
                // Dismissed before the response is checked, so an error alert never appears under
                // the progress dialog.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Errors are recognised by the substring "exception" anywhere in the body, or by
                // the empty body of a request that failed.
                if (s.isEmpty() || s.contains("exception")) {
                    revertingSwitch = true;
                    // Restores the state from before the user's change: a refused enable turns the
                    // switch off, and a refused disable turns it back on.
                    if (isChecked==1){
                        chekbox_web_monitoring.setChecked(false);
                    }else {
                        chekbox_web_monitoring.setChecked(true);
                    }
                    revertingSwitch = false;
                    try {
                        // A body that isn't JSON with exception.message lands in the catch below,
                        // which shows the general error instead.
                        JSONObject object = new JSONObject(s);
                        JSONObject exceptionObject = object.getJSONObject("exception");
                        String message = exceptionObject.getString("message");
                        new AlertDialog.Builder(context)
                                .setTitle("")
                                .setMessage(message)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(context, R.string.error_ocurred, Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Asks the server to scan the address by its numeric id. When the scan succeeds nothing on
     * screen changes. An error body is shown as an alert.
     */
    class AsyncScan extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog;
        int emailid;

        public AsyncScan(int id) {
            emailid = id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Scanning...");
            progressDialog.setCancelable(false);
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }

        }

        @Override
        protected String doInBackground(String... strings) {
            String respon = "";
            JSONObject object = new JSONObject();
            try {
                // The id goes into a field named email as a string, for example {"email":"42"}.
                object.put( "email", ""+emailid);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                // Failures are only logged and leave the response empty.
                respon = RequestManager.excuteRequestJson(GlobalApplication.SERVER_URL + "/rest/darkweb/scan", GlobalApplication.getAndroidDetail(context), object.toString(), "application/json", "POST", GlobalApplication.getDeviceHeader(context));
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.e("DarkWebMonitoring", "doInBackground: " + respon);
            return respon;
        }


        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Unlike the other tasks, an empty response does not count as an error here, so a
                // failed scan request shows nothing. A body that holds "exception" but isn't JSON
                // of that shape is only logged.
                if (s.contains("exception")) {
                    try {
                        JSONObject object = new JSONObject(s);
                        JSONObject exceptionObject = object.getJSONObject("exception");
                        String message = exceptionObject.getString("message");
                        new AlertDialog.Builder(context)
                                .setTitle("")
                                .setMessage(message)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reloads the record from the server and then continues the scan button's flow. The progress
     * message says it is verifying, although this step only fetches the record.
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
            progressDialog.setMessage("Verifying Email...");
            progressDialog.setCancelable(false);
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }

        }

        @Override
        protected String doInBackground(String... strings) {
            String respon = "";
            String url;

            url = GlobalApplication.SERVER_URL + "/rest/darkweb/emails/" + id;
            try {
                // A GET with an empty body. The application context is passed for the device
                // details, while the headers use the fragment's context.
                respon = RequestManager.excuteRequestJson(url, GlobalApplication.getAndroidDetail(context.getApplicationContext()), "", "application/json", "GET", GlobalApplication.getDeviceHeader(context));
            } catch (Exception e) {
                e.printStackTrace();
            }

            Log.e("DarkWebMonitoring", "doInBackground: " + respon);
            return respon;
        }
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            try {

                Gson gson = new Gson();
                // Gson turns an empty response into null, and then reading its fields throws. The
                // outer catch ends the handler: the record keeps its old values and no follow-up
                // task starts.
                DarkWebMonitoringEmails reloaded = gson.fromJson(s, DarkWebMonitoringEmails.class);
                emails.setBreached(reloaded.getBreached());
                emails.setScanned(reloaded.getScanned());
                emails.setId(reloaded.getId());
                emails.setFlags(reloaded.getFlags());
                emails.setAddress(reloaded.getAddress());
                emails.setRisk(reloaded.getRisk());
                emails.setLogins(reloaded.getLogins());

                // The verified bit is checked on the reloaded flags, so an address verified since
                // the dialog opened now goes straight to a scan.
                if ((emails.getFlags() & 1) == 1) {
                    if (emails.getBreached().size() == 0) {
                        txtBreach.setText("No data breach");
                        txtBreach.setTextColor(context.getResources().getColor(R.color.green_risk));
                        txtShowDetail.setVisibility(View.GONE);
                    } else {
                        txtBreach.setText("Found in " + emails.getBreached().size() + " data breach");
                        txtBreach.setTextColor(context.getResources().getColor(R.color.red_risk));
                        txtShowDetail.setVisibility(View.VISIBLE);
                    }

                    String date;
                    if (emails.getScanned() != null) {
                        // This pattern drops the year and the space after the comma, so after a
                        // reload the date reads shorter than the one onCreateView or the scan
                        // button set.
                        date = new SimpleDateFormat("MMM dd,hh:mm a", Locale.ENGLISH).format(new Date(emails.getScanned() * 1000));
                    } else {
                        date = new SimpleDateFormat("MMM dd,hh:mm a", Locale.ENGLISH).format(new Date());
                    }
                    lastScanTime.setVisibility(View.VISIBLE);
                    txtScanned.setText(date);

                    if ((emails.getFlags() & DarkwebMonitoring) == DarkwebMonitoring) {
                        chekbox_web_monitoring.setChecked(true);
                    } else {
                        chekbox_web_monitoring.setChecked(false);
                    }
                    // Runs only after the labels and switch reflect the reloaded record.
                    new AsyncScan(emails.getId()).execute();
                } else {
                    // An address that is still unverified is not scanned. Instead the server is
                    // asked to send a verification mail.
                    new AsyncVerified(emails.getId()).execute();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.e("adapDarkWebMoni", "onPostExecute: " + s);
        }
    }

    /**
     * Asks the server to verify the address. On success the user is told to check their inbox, and
     * the server message or a general error is shown on failure.
     */
    class AsyncVerified extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog;
        int id;

        AsyncVerified(int id) {
            this.id = id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Verifying Email...");
            progressDialog.setCancelable(false);
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }

        }

        @Override
        protected String doInBackground(String... strings) {
            String respon = "";
            String url;
            JSONObject object = new JSONObject();
            try {
                // Uses the same endpoint as AsyncChecked, with "verify" in place of "1" or "0".
                object.put("darkweb", "verify");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            url = GlobalApplication.SERVER_URL + "/rest/darkweb/email/" + id;
            try {
                respon = RequestManager.excuteRequestJson(url, GlobalApplication.getAndroidDetail(context.getApplicationContext()), object.toString(), "application/json", "POST", GlobalApplication.getDeviceHeader(context));
            } catch (Exception e) {
                e.printStackTrace();
            }

            Log.e("DarkWebMonitoring", "doInBackground: " + respon);
            return respon;
        }
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            try {
                // An empty body fails JSON parsing and shows the general error toast. A JSON error
                // body shows its exception.message.
                if (s.isEmpty() || s.contains("exception")) {
                    try {
                        JSONObject object = new JSONObject(s);
                        JSONObject exceptionObject = object.getJSONObject("exception");
                        String message = exceptionObject.getString("message");

                        new AlertDialog.Builder(context)
                                .setTitle("")
                                .setMessage(message)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(context, R.string.error_ocurred, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Any other non-empty response counts as success; its content is not read.
                    new AlertDialog.Builder(context)
                            .setTitle("Verified Email")
                            .setMessage("Please check your inbox to verify your email address")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.e("adapDarkWebMoni", "onPostExecute: " + s);
        }
    }

    /**
     * Maps 40 to 100 onto 0 to 1, since multiplying by 1.6666666666666667 is the same as dividing
     * by 0.6. For example, 70 gives (0.7 - 0.4) × 1.6667 = 0.5. Anything below 40 gives 0. There
     * is no upper clamp, so 130 gives 1.5.
     */
    public double range(double pass) {
        return Math.max(0, (pass / 100 - 0.4) * 1.6666666666666667);
    }
}
