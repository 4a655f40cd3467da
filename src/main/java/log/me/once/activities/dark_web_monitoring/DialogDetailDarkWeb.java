/*
 * Shows one monitored email address in a full-screen dialog: its breach count, its last scan time,
 * a switch for daily monitoring, a scan button and a link to breach details. The record comes from
 * the constructor or, after the system recreates the dialog, from JSON kept in the arguments. The
 * click handlers and four AsyncTask subclasses all read and write that one shared record and the
 * same views. Scanning a verified address shows the stored results and posts a scan request. For
 * an unverified address the record is first fetched again, which leads either to a scan or to a
 * request for a verification mail. Toggling the switch posts the new monitoring state, and a
 * failed reply puts the switch back and shows the server's message.
 */
package log.me.once.activities.dark_web_monitoring;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import log.me.once.R;
import log.me.once.activities.DetailBreachActivity;
import log.me.once.helpers.GlobalApplication;
import log.me.once.helpers.RequestManager;

import models.DarkWebMonitoringEmails;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogDetailDarkWeb extends DialogFragment {
    /**
     * Set in onAttach, then used by the result views, every task and every dialog or toast built
     * after a background call, so this code only works while the fragment is attached.
     */
    Context context;
    SharedPreferences pref, deviceSharedPreferences;
    Switch chekbox_web_monitoring;
    TextView txtScanned, txtBreach, lastScanTime,txtShowDetail;
    EditText edtEmailID;
    DarkWebMonitoringEmails emails;
    /**
     * Equal to 0x10, the value that the monitoring-bit tests below compare against.
     */
    public static int DarkwebMonitoring = 16;
    /** Set while a refused change is put back on the switch, so that no request goes out for it. */
    boolean revertingSwitch;
    ImageView img_back;
    Button scan_btn;

    public DialogDetailDarkWeb() {
    }

    /**
     * The address record arrives through this constructor, and every handler below dereferences
     * it. It is kept in the arguments too, so that a dialog the system recreates through the
     * constructor above shows the same address.
     */
    @SuppressLint("ValidFragment")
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

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A title feature can only be requested before the dialog's content is set, so this comes
        // first. The transparent window background lets the inflated layout draw its own shape.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touches outside the dialog do not close it, but the back key still can, because the
        // fragment stays cancelable.
        getDialog().setCanceledOnTouchOutside(false);
        setCancelable(true);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final View v = inflater.inflate(R.layout.detail_dark_web_monitoring, null);
        // Null only when the system rebuilt the dialog through the no-argument constructor; the
        // record is then read back from the JSON that the other constructor stored.
        if (emails == null)
            emails = new Gson().fromJson(getArguments().getString("emails"), DarkWebMonitoringEmails.class);
        LinearLayout layad = v.findViewById(R.id.layad);
        GlobalApplication.showAds(layad);
        edtEmailID = v.findViewById(R.id.edtEmailID);
        img_back = v.findViewById(R.id.img_back);
        chekbox_web_monitoring = v.findViewById(R.id.chekbox_web_monitoring);
        scan_btn = v.findViewById(R.id.scan_btn);
        txtScanned = v.findViewById(R.id.txtScanned);
        lastScanTime = v.findViewById(R.id.lastScanTime);
        txtBreach = v.findViewById(R.id.txtBreach);
        txtShowDetail=v.findViewById(R.id.txtShowDetail);
        // flag bit 0x1: the address is verified; bit 0x10: daily monitoring is enabled
        scan_btn.setOnClickListener(view -> {
            if ((this.emails.getFlags() & 1) == 1) {
                // The same breach-label rules are repeated below and in AyncSingleEmail, so a
                // change to their wording or colours has to be made in all three places.
                if (this.emails.getBreached().size() == 0) {
                    txtBreach.setText("No data breach");
                    txtBreach.setTextColor(context.getResources().getColor(R.color.green_risk));
                    txtShowDetail.setVisibility(View.GONE);
                } else {
                    // Example: three stored breaches give "Found in 3 data breach" in red, and the
                    // link to the breach list appears.
                    txtBreach.setText("Found in " + this.emails.getBreached().size() + " data breach");
                    txtBreach.setTextColor(context.getResources().getColor(R.color.red_risk));
                    txtShowDetail.setVisibility(View.VISIBLE);

                }
                String dateString;
                if (this.emails.getScanned() != null) {
                    SimpleDateFormat formatter = new SimpleDateFormat("MMM dd yyyy, hh:mm a", Locale.ENGLISH);
                    // The scanned value is in seconds, so it is multiplied by 1000 to get the
                    // milliseconds that Date expects. When no scan is recorded, the current time
                    // is shown instead.
                    Date date = new Date(this.emails.getScanned() * 1000);
                    dateString = formatter.format(date);
                } else {
                    SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy, hh:mm a", Locale.ENGLISH);
                    Date date = new Date();
                    dateString = sdf.format(date);
                }
                lastScanTime.setVisibility(View.VISIBLE);
                txtScanned.setText(dateString);
                new AsyncScan(this.emails.getId()).execute();
            } else {
                new AyncSingleEmail(this.emails.getId()).execute();
            }
        });
        txtShowDetail.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                // Hands the address, id and scan time to DetailBreachActivity under the keys
                // emailID, ID and date.
                Intent intent=new Intent(getActivity(), DetailBreachActivity.class);
                intent.putExtra("emailID",emails.getAddress());
                intent.putExtra("ID",emails.getId());
                intent.putExtra("date",emails.getScanned());
                startActivity(intent);
            }
        });
        edtEmailID.setText(this.emails.getAddress());
        // Sets the switch from the monitoring bit while no listener is attached yet.
        if ((this.emails.getFlags() & 0x10) == 16) {
            chekbox_web_monitoring.setChecked(true);
        } else {
            chekbox_web_monitoring.setChecked(false);
        }
        // Placeholders appear only for an unverified address with no stored breaches. A verified
        // address, or an unverified one that still carries breaches, falls through to the full
        // results below.
        if (((this.emails.getFlags() & 1) != 1)&&(this.emails.getBreached().size() == 0)) {
            lastScanTime.setVisibility(View.GONE);
            txtScanned.setText("-");
            txtBreach.setText("-");
            txtBreach.setTextColor(context.getResources().getColor(R.color.black));
        }
        else {
            if (this.emails.getBreached().size() == 0) {
                txtBreach.setText("No data breach");
                txtBreach.setTextColor(context.getResources().getColor(R.color.green_risk));
                txtShowDetail.setVisibility(View.GONE);
            } else {
                txtBreach.setText("Found in " + this.emails.getBreached().size() + " data breach");
                txtBreach.setTextColor(context.getResources().getColor(R.color.red_risk));
                txtShowDetail.setVisibility(View.VISIBLE);

            }
            String dateString;
            if (this.emails.getScanned() != null) {
                SimpleDateFormat formatter = new SimpleDateFormat("MMM dd yyyy, hh:mm a", Locale.ENGLISH);
                Date date = new Date(this.emails.getScanned() * 1000);
                dateString = formatter.format(date);
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy, hh:mm a", Locale.ENGLISH);
                Date date = new Date();
                dateString = sdf.format(date);
            }
            txtScanned.setText(dateString);
            lastScanTime.setVisibility(View.VISIBLE);
            // Repeats the switch setup done above. Both run before the listener exists, so neither
            // sends a request.
            if ((this.emails.getFlags() & 0x10) == 16) {
                chekbox_web_monitoring.setChecked(true);
            } else {
                chekbox_web_monitoring.setChecked(false);
            }
        }
        // The listener is attached only after the switch has been set from the stored flags, so
        // showing the saved state sends no request. Any later setChecked call, such as the one in
        // AyncSingleEmail, does reach this listener; AsyncChecked's putting back a refused change
        // does not.
        chekbox_web_monitoring.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (revertingSwitch)
                    return;
                // Only a verified address may change monitoring. For an unverified one the switch
                // is forced off, and that call re-enters this listener with b false and reaches
                // this branch again. The second setChecked(false) on a switch that is already off
                // fires no further change, so the loop stops there.
                if ((emails.getFlags() & 1) == 1) {
                    if (b) {
                        // The new state is sent as 1 or 0, and onPostExecute reads it back to
                        // decide which way to revert on failure.
                        new AsyncChecked(1).execute();
                    } else {
                        new AsyncChecked(0).execute();
                    }
                } else {
                    chekbox_web_monitoring.setChecked(false);
                }
            }
        });
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        return v;
    }

    /**
     * Builds the base-2 digits by putting each remainder in front of the digits found so far: for
     * 6 the remainders are 0, then 1, then 1, which read as "110". Input of zero or less skips the
     * loop.
     */
    private String convertToBinary(int num) {
        String binary = "";
        while (num > 0) {
            binary = (num % 2 == 0 ? "0" : "1") + binary;
            num /= 2;
        }
        return binary;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Called in onStart, once the dialog's window exists, so that the dialog fills the screen
        // instead of wrapping its content.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
/**
 * Rescales a percentage so that 40 maps to 0 and 100 maps to 1. Example: 70 becomes 0.7, and (0.7
 * - 0.4) / 0.6 = 0.5. Math.max holds anything at or below 40 at 0. There is no upper bound, so 130
 * gives 1.5.
 */
public double range (double percentage)
{
    double percent=percentage/100;
    double OldMin=0.4;
    double x=1;
    double  NewMin=0.0;
    double NewMax= 1;
    double OldRange = x-OldMin;
    double NewRange = NewMax - NewMin;
    double NewValue = Math.max(NewMin, (((percent - OldMin) * NewRange) / OldRange));
 return NewValue;
}


    /**
     * Asks the server to start verification of one address by posting {"darkweb":"verify"} to the
     * singular /rest/darkweb/email/{id} path, the same path AsyncChecked posts the monitoring
     * state to. The progress dialog cannot be cancelled and stays up until onPostExecute.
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
            String result = "";
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("darkweb", "verify");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String url = GlobalApplication.SERVER_URL + "/rest/darkweb/email/" + id;
            try {
                // If the request throws, result stays empty, and onPostExecute treats that as a
                // failure.
                result = RequestManager.excuteRequestJson(url, GlobalApplication.getAndroidDetail(context.getApplicationContext()), jsonObject.toString(), "application/json", "POST", GlobalApplication.getDeviceHeader(context));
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
                // This is a plain substring test on the raw body. An empty body is a failed
                // request; any other response without the text "exception" shows the inbox prompt.
                if (s.isEmpty() || s.contains("exception")) {
                    try {
                        // An empty body fails to parse here and ends in the error toast. A body
                        // that mentions "exception" but has no such object, or no message in it,
                        // ends there too.
                        JSONObject jobj = new JSONObject(s);
                        JSONObject jobj1 = jobj.getJSONObject("exception");
                        String message = jobj1.getString("message");
                        new AlertDialog.Builder(context)
                                .setTitle("")
                                .setMessage(message)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(context, context.getResources().getString(R.string.error_ocurred), Toast.LENGTH_LONG).show();
                    }
                } else {
                    new AlertDialog.Builder(context)
                            .setTitle("Verified Email")
                            .setMessage("Please check your inbox to verify your email address")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();

                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert).show();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.e("adapDarkWebMoni", "onPostExecute: " + s);
        }
    }

    /**
     * Reloads one address record with a GET on the plural /rest/darkweb/emails/{id} path.
     * Depending on the refreshed verified bit, it then chains either a scan or a verification
     * request.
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
            String result = "";
            String url = GlobalApplication.SERVER_URL + "/rest/darkweb/emails/" + id;
            try {
                result = RequestManager.excuteRequestJson(url, GlobalApplication.getAndroidDetail(context.getApplicationContext()), "", "application/json", "GET", GlobalApplication.getDeviceHeader(context));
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
                // Every field is copied into the shared emails object, so later handlers and tasks
                // see the refreshed values. An empty or malformed body gives no usable model, and
                // the code ends in the catch with the view unchanged.
                DarkWebMonitoringEmails models = new Gson().fromJson(s, DarkWebMonitoringEmails.class);
                emails.setBreached(models.getBreached());
                emails.setScanned(models.getScanned());
                emails.setId(models.getId());
                emails.setFlags(models.getFlags());
                emails.setAddress(models.getAddress());
                emails.setRisk(models.getRisk());
                emails.setLogins(models.getLogins());
                // Branches on the refreshed flags, not on the ones the button saw, so an address
                // verified since the dialog opened goes straight to scanning.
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
                    String dateString;
                    if (emails.getScanned() != null) {
                        // This refresh uses a pattern without the year, unlike the yyyy pattern
                        // used when the view is first built.
                        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd,hh:mm a", Locale.ENGLISH);
                        Date date = new Date(emails.getScanned() * 1000);
                        dateString = formatter.format(date);
                    } else {
                        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,hh:mm a", Locale.ENGLISH);
                        Date date = new Date();
                        dateString = sdf.format(date);
                    }
                    lastScanTime.setVisibility(View.VISIBLE);
                    txtScanned.setText(dateString);
                    // When the refreshed bit differs from the switch, this setChecked changes the
                    // switch, and the listener then posts that state to the server.
                    if ((emails.getFlags() & 0x10) == 16) {
                        chekbox_web_monitoring.setChecked(true);
                    } else {
                        chekbox_web_monitoring.setChecked(false);
                    }
                    // The scan only starts once the record shows the address as verified;
                    // otherwise the server is asked to send the verification mail.
                    new AsyncScan(emails.getId()).execute();

                } else {
                    new AsyncVerified(emails.getId()).execute();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.e("adapDarkWebMoni", "onPostExecute: " + s);
        }
    }

    /**
     * Posts the address id, as a string under the key email, to /rest/darkweb/scan. Only a reply
     * containing "exception" has a visible effect: an alert with the server's message. Any other
     * reply, an empty one included, just closes the progress dialog.
     */
    class AsyncScan extends AsyncTask<String, String, String> {
        int emailid;
        ProgressDialog progressDialog;

        public AsyncScan(int email) {
            this.emailid = email;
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
            String result = "";
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("email", "" + emailid);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                String url = GlobalApplication.SERVER_URL + "/rest/darkweb/scan";
                result = RequestManager.excuteRequestJson(url, GlobalApplication.getAndroidDetail(context), jsonObject.toString(), "application/json", "POST", GlobalApplication.getDeviceHeader(context));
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
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // The same plain substring test as in the other tasks. A reply that contains the
                // text but cannot be parsed only prints a stack trace.
                if (s.contains("exception")) {
                    try {
                        JSONObject jobj = new JSONObject(s);
                        JSONObject jobj1 = jobj.getJSONObject("exception");
                        String message = jobj1.getString("message");
                        new AlertDialog.Builder(context)
                                .setTitle("")
                                .setMessage(message)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert).show();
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
     * Sends the switch's new monitoring state, 1 or 0 as a string under darkweb, to the address's
     * /rest/darkweb/email/{id} path. The id is read from the shared emails record when the
     * background work runs, not when the task is created.
     */
    class AsyncChecked extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog;
        int isChecked;

        public AsyncChecked(int isChecked) {
            this.isChecked = isChecked;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            // Any value other than 1 or 0 would leave the progress dialog with no message; the
            // listener only passes those two.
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
            String result = "";
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("darkweb", "" + isChecked);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                String url = GlobalApplication.SERVER_URL + "/rest/darkweb/email/" + emails.getId();
                result = RequestManager.excuteRequestJson(url, GlobalApplication.getAndroidDetail(context), jsonObject.toString(), "application/json", "POST", GlobalApplication.getDeviceHeader(context));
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
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // On failure the switch goes back to its state before the tap: a refused enable
                // (1) turns it off again, and a refused disable turns it back on.
                if (s.isEmpty() || s.contains("exception")) {
                    revertingSwitch = true;
                    if (isChecked == 1) {
                        chekbox_web_monitoring.setChecked(false);
                    } else {
                        chekbox_web_monitoring.setChecked(true);
                    }
                    revertingSwitch = false;
                    try {
                        // Empty bodies reach this parse too and fail it, so they show the generic
                        // error toast after the switch has been reverted.
                        JSONObject jobj = new JSONObject(s);
                        JSONObject jobj1 = jobj.getJSONObject("exception");
                        String message = jobj1.getString("message");
                        new AlertDialog.Builder(context)
                                .setTitle("")
                                .setMessage(message)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(context, context.getResources().getString(R.string.error_ocurred), Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
