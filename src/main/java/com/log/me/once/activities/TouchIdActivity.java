/*
 * Screen for a user's lock and login settings: a PIN switch, a fingerprint switch, a lock-on-exit
 * switch, an auto-lock timeout chosen from a context menu, a paired label and a server ping.
 * onCreate looks up the views and attaches listeners that write the user's SecurePreferences.
 * onResume re-reads the stored PIN and fingerprint entries so the switches match them whenever the
 * screen returns, for example after Change_Passcode closes. PIN and fingerprint data are kept as
 * JSON objects keyed by email and read and written through Storage. The chosen settings are also
 * copied into static fields of LockoutHandler and GlobalApplication.
 */
package com.log.me.once.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import com.log.me.once.R;
import com.log.me.once.content.SecurePreferences;
import com.log.me.once.extension.Config;
import com.log.me.once.extension.Tools;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.helpers.LockoutHandler;
import com.log.me.once.helpers.RequestManager;
import com.log.me.once.utils.FirebaseEvents;
import com.log.me.once.utils.Storage;

import org.json.JSONException;
import org.json.JSONObject;


public class TouchIdActivity extends FanBaseActivity2 implements View.OnClickListener {
    SharedPreferences deviceSharedPreferences;
    public String PREF_PASSCODE = "passcode";
    public String PREF_PASSCODE_LOCK_ON_EXIT = "lockOnExit";
    public String PREF_PASSCODE_LOCK="is_passcode_enabled";
    /**
     * Cached lock-on-exit flag; each change of the exit switch copies it into
     * LockoutHandler.LockOnExit.
     */
    public boolean PREF_PASSCODE_Lock_on_exit;
    ScrollView scroll_finger_print;
    boolean isPinRegistered;
    private static final String TAG = "TouchIdActivity";
    Switch chk_passcode_enabled_on_exit_switch;
    TextView txtTimeLock;
    ImageView fanmenu;
    TextView txtPingServer;
    TextView txtChangePin;
    Switch switchPIN;
    /**
     * A single editor, taken once in onCreate and reused by the fingerprint listener for every
     * write of fingerPrintEnabled.
     */
    SharedPreferences.Editor editor;
    Switch switchTouchId;
    String email;
    SharedPreferences pref;
    TextView tvPaired;

    @Override
    protected void onResume() {
        super.onResume();
        // The null checks cover an email left null when reading the user name threw in onCreate;
        // in that case neither switch is synced.
        if(pref!=null && deviceSharedPreferences!=null && email!=null ) {
            isPinRegistered = LogMeOnceActivity.isPinRegistered(pref, deviceSharedPreferences, email);
            // A change of checked state here also runs the listener set in onCreate. The
            // lock-on-exit switch can be used only while a PIN is registered.
            if (isPinRegistered) {
                switchPIN.setChecked(true);
                switchPIN.setText(getResources().getString(R.string.pin_is_enabled));
                chk_passcode_enabled_on_exit_switch.setEnabled(true);
            } else {
                switchPIN.setChecked(false);
                switchPIN.setText(getResources().getString(R.string.enable_pin));
                chk_passcode_enabled_on_exit_switch.setEnabled(false);

            }
        }
        // Pairing is reported from whether notifications are enabled for the app, and is checked
        // again on each resume because the user can change it in system settings.
        if(NotificationManagerCompat.from(getApplicationContext()).areNotificationsEnabled()) {
            tvPaired.setText("This device is paired");
        }else {
            tvPaired.setText("This device is not paired");
        }


        if(pref!=null && deviceSharedPreferences!=null && email!=null)
        {
            String fingerPrintForLoginKey=LogMeOnceActivity.getKeyForFingerprint(email,pref,deviceSharedPreferences);

            // An empty key means there is no fingerprint entry for this email. Switching to
            // checked runs the fingerprint listener, which checks the sensor again and rewrites
            // the entry through setFingerPrint.
            if(fingerPrintForLoginKey.equals(""))
            {
                switchTouchId.setChecked(false);
            }
            else
            {
                switchTouchId.setChecked(true);

            }

        }




    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both handles open the signed-in user's preferences. Storage calls take the pair together.
        deviceSharedPreferences = SecurePreferences.createByUser(Config.user, this);
        pref = deviceSharedPreferences;
        // initBasecontrols receives both layouts before any of the findViewById calls below.
        initBasecontrols(R.layout.touch_id, R.layout.fan);

        // Any failure while setting up the ad view is only printed, so the rest of the screen
        // still loads.
        try {
            //advertising
            AdView adView = (AdView) findViewById(R.id.adViewGoogle);
            if (!GlobalApplication.showAds) {
                adView.setVisibility(View.GONE);
            } else {
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        txtPingServer = (TextView) findViewById(R.id.txtPingServer);
        txtPingServer.setOnClickListener(this);
        tvPaired = (TextView) findViewById(R.id.tvPaired);

        if(NotificationManagerCompat.from(getApplicationContext()).areNotificationsEnabled()) {
            tvPaired.setText("This device is paired");
        }else {
            tvPaired.setText("This device is not paired");
        }


        txtTimeLock = (TextView) findViewById(R.id.txtTimeLock);

        registerForContextMenu(txtTimeLock);
        txtTimeLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openContextMenu(txtTimeLock);
            }
        });


        // Seconds stored under lockOnTime by UpdateAutoLockoutTime, or 0 when never set.
        int autoLockTime=pref.getInt("lockOnTime",0);

        // Labels match the menu entries: 30 gives "30 seconds", 60 gives "1 minute" and 0 gives
        // "Disabled". Any other value uses whole minutes by integer division, so 300 gives "5
        // minutes" and 600 gives "10 minutes".
        if (autoLockTime == 15 || autoLockTime == 30) {
            txtTimeLock.setText(autoLockTime + " seconds");
        } else if (autoLockTime == 60) {
            txtTimeLock.setText((autoLockTime / 60) + " minute");
        } else if (autoLockTime == 0) {
            txtTimeLock.setText("Disabled");
        } else {
            txtTimeLock.setText((autoLockTime / 60) + " minutes");
        }


        chk_passcode_enabled_on_exit_switch = (Switch) findViewById(R.id.chekbox_passcode_lock_on_exit);
       // The listener is attached before the initial setChecked below, so restoring a true state
       // also runs it and pushes the flag into LockoutHandler.
       chk_passcode_enabled_on_exit_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    // Both keys are written with the same value; the initial state below is read
                    // from is_passcode_enabled, not from lockOnExit.
                    pref.edit().putBoolean(PREF_PASSCODE_LOCK_ON_EXIT, true).commit();
                    pref.edit().putBoolean(PREF_PASSCODE_LOCK, true).commit();
                    chk_passcode_enabled_on_exit_switch.setTextColor(getResources().getColor(R.color.colorAccent));

                } else {
                    pref.edit().putBoolean(PREF_PASSCODE_LOCK_ON_EXIT, false).commit();
                    pref.edit().putBoolean(PREF_PASSCODE_LOCK, false).commit();
                    chk_passcode_enabled_on_exit_switch.setTextColor(getResources().getColor(R.color.Grey));


               }
                PREF_PASSCODE_Lock_on_exit = pref.getBoolean(PREF_PASSCODE_LOCK_ON_EXIT, false);
                LockoutHandler.LockOnExit = PREF_PASSCODE_Lock_on_exit;

            }
        });

        // Defaults to true, so a user with no stored value starts with lock on exit checked, and
        // the listener then saves it.
        PREF_PASSCODE_Lock_on_exit = pref.getBoolean(PREF_PASSCODE_LOCK, true);

        if (PREF_PASSCODE_Lock_on_exit)
        {
            chk_passcode_enabled_on_exit_switch.setChecked(true);
        } else {
            chk_passcode_enabled_on_exit_switch.setChecked(false);
        }


        txtChangePin = (TextView) findViewById(R.id.txtChangePin);
        txtChangePin.setOnClickListener(this);

        scroll_finger_print = (ScrollView) findViewById(R.id.scroll_finger_print);
        switchPIN=(Switch)findViewById(R.id.switchPIN) ;

        try
        {
            // If this throws, email stays null and onResume skips the PIN and fingerprint sync.
            email=Config.user.getName();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

     // With no password in GlobalApplication, the PIN switch cannot be turned on from this screen.
     if (GlobalApplication.password.equals(""))
      {
          switchPIN.setEnabled(false);
      }


        switchPIN.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean pinChecked) {
                txtChangePin.setEnabled(pinChecked);
                // Registration is read again on every toggle, because onResume's setChecked also
                // lands here. Only a check without a stored PIN opens the set flow.
                isPinRegistered = LogMeOnceActivity.isPinRegistered(pref, deviceSharedPreferences, email);

                if(pinChecked && !isPinRegistered){
                    Change_Passcode.MODE="set";
                    Intent intent=new Intent(TouchIdActivity.this,Change_Passcode.class);
                    intent.putExtra("setLoginPin",true);
                    intent.putExtra("email",email);
                    try {
                        // The key extra is the Base64 of Tools.decryptBytes applied to
                        // GlobalApplication.key and the password; if that throws, Change_Passcode
                        // starts without this extra.
                        intent.putExtra("key", Base64.encodeToString(Tools.decryptBytes(GlobalApplication.key,GlobalApplication.password),Base64.DEFAULT));
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    startActivity(intent);
                    txtChangePin.setTextColor(getResources().getColor(R.color.colorAccent));
                    switchPIN.setTextColor(getResources().getColor(R.color.colorAccent));

                }
                else if(!pinChecked){
                    // Turning the PIN off deletes the stored PIN. It then unchecks lock on exit,
                    // whose listener writes false to both lock keys, and disables that switch
                    // until a PIN exists again.
                    removePin();
                    txtChangePin.setTextColor(getResources().getColor(R.color.Grey));
                    switchPIN.setTextColor(getResources().getColor(R.color.Grey));
                    chk_passcode_enabled_on_exit_switch.setChecked(false);
                    chk_passcode_enabled_on_exit_switch.setEnabled(false);
                }
            }
        });







        editor = pref.edit();
        switchTouchId=(Switch)findViewById(R.id.switchTouchId) ;


        switchTouchId.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean fingerChecked) {

                if(fingerChecked)
                {
                    // The switch is reset to the result of the sensor check. A false result
                    // unchecks it, which re-enters this listener with fingerChecked false and
                    // removes the stored fingerprint before this call goes on.
                    switchTouchId.setChecked(GlobalApplication.checkForFingerprintSensorWithMessage(TouchIdActivity.this));
                    // The switch state is stored after the sensor check, so a failed check saves
                    // false.
                    editor.putBoolean("fingerPrintEnabled", switchTouchId.isChecked());
                    editor.commit();

                    if(switchTouchId.isChecked()) {
                        setFingerPrint();

                        switchTouchId.setText(getResources().getString(R.string.fingerprint_is_enabled));
                        switchTouchId.setTextColor(getResources().getColor(R.color.colorAccent));


                    }
                }
                else {
                    editor.putBoolean("fingerPrintEnabled", false);
                    editor.commit();
                    // Only this email's key is dropped from fingerPrintForLoginArray; entries for
                    // other emails stay.
                    removeFingerPrint(pref,deviceSharedPreferences,email);


                    switchTouchId.setText(getResources().getString(R.string.enable_fingerprint));
                    switchTouchId.setTextColor(getResources().getColor(R.color.Grey));




                }

            }
        });



        fanmenu=(ImageView)findViewById(R.id.fanmenu);
        fanmenu.setOnClickListener(this);
    }

    /**
     * Deletes this user's entry from pinForLoginArray under both the email key and the user id
     * key, then writes the object back. If the stored text does not parse, a JSONException stops
     * the method before any write.
     */
    protected void removePin() {
        try {

            JSONObject jsonObject = new JSONObject(Storage.getString("pinForLoginArray", pref, deviceSharedPreferences));

            if (jsonObject.has(email)) {
                jsonObject.remove(email);
            }


             // Reading the user id sits in its own try: if it throws, the write below is skipped,
             // so the email removal is not saved either.
             try {
                 if (jsonObject.has(Config.user.getUserId())) {
                     jsonObject.remove(Config.user.getUserId());
                 }
                 Storage.putString("pinForLoginArray", jsonObject.toString(), pref, deviceSharedPreferences);


             } catch (Exception e) {
                 e.printStackTrace();
             }


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * Static, so it can be called without an instance of this activity, given the two preference
     * handles and the email. An entry stored under the user id is not touched.
     */
    public static void removeFingerPrint( SharedPreferences pref,  SharedPreferences deviceSharedPreferences, String email) {
        try
        {
            JSONObject jsonObject=new JSONObject(Storage.getString("fingerPrintForLoginArray",pref,deviceSharedPreferences));
            if(jsonObject.has(email))
            {
                jsonObject.remove(email);
            }

            Storage.putString("fingerPrintForLoginArray",jsonObject.toString(),pref,deviceSharedPreferences);



        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Adds or replaces this email's entry in fingerPrintForLoginArray. A new entry is built from
     * the stored password, or, when there is no password, from the session pin if one exists.
     */
    protected void setFingerPrint()
    {
        Log.e("set","fingerprint");
        try
        {

            JSONObject fingerPrintForLoginArrayObj = new JSONObject();
            // A missing key starts from an empty object. Otherwise the entries for other emails
            // are kept and only this email's entry is replaced.
            if (pref.contains("fingerPrintForLoginArray")) {


                fingerPrintForLoginArrayObj = new JSONObject(Storage.getString("fingerPrintForLoginArray", pref, deviceSharedPreferences));


            }

            JSONObject PinObject = new JSONObject();


            String base64 = GlobalApplication.password;


            try {

                // With a password, the entry holds the Base64 of Tools.decryptBytes applied to
                // GlobalApplication.key and the password, the same value the PIN switch sends as
                // key to Change_Passcode.
                if (base64 != null && !base64.equals("")) {
                    base64 = Base64.encodeToString(Tools.decryptBytes(GlobalApplication.key, GlobalApplication.password), Base64.DEFAULT);
                    PinObject.put("fingerprint", base64);
                    fingerPrintForLoginArrayObj.put(email, PinObject);
                }

                else {

                    String pin="";
                    // With neither a password nor a session pin, no entry is added, but the object
                    // is still written back below unchanged.
                    if (GlobalApplication.pin!=null && !GlobalApplication.pin.equals("")) {
                        if (pref.contains("pinForLoginArray")) {
                            // a failed pin lookup still stores an empty fingerprint entry
                            try {
                                JSONObject jsonObject = new JSONObject(Storage.getString("pinForLoginArray", pref, deviceSharedPreferences));
                                // The lookup tries the email first and then the stored userId; the
                                // stored pin is decrypted through Tools.decrypt with the session
                                // pin.
                                if (jsonObject.has(email)) {
                                    pin = Tools.decrypt( jsonObject.getJSONObject(email).getString("pin"),GlobalApplication.pin);

                                } else if (jsonObject.has(Storage.getString("userId", pref, deviceSharedPreferences))) {
                                    pin = Tools.decrypt(jsonObject.getJSONObject(Storage.getString("userId", pref, deviceSharedPreferences)).getString("pin"),GlobalApplication.pin);

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        PinObject.put("fingerprint", pin);
                        fingerPrintForLoginArrayObj.put(email, PinObject);
                    }
                }


            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }



            try {

                // This write runs even when an inner step failed, so the object as built so far is
                // saved.
                Storage.putString("fingerPrintForLoginArray", fingerPrintForLoginArrayObj.toString(), pref, deviceSharedPreferences);


            } catch (Exception e) {
                e.printStackTrace();
            }


        }catch (JSONException e)
        {
            e.printStackTrace();
        }

    }


    @Override
    public void onClick(View view) {

        // The base class handles its own views first; this method then checks the three views of
        // this screen.
        super.onClick(view);

        if (view == fanmenu) {
            drawerLayout.openDrawer(drawerView);
        }
        else if(view==txtChangePin)
        {
            // MODE is a static field of Change_Passcode; it is set to "edit" here and to "set" by
            // the PIN switch.
            Change_Passcode.MODE="edit";
            Intent intent = new Intent(TouchIdActivity.this, Change_Passcode.class);
            intent.putExtra("email",email);
            intent.putExtra("editLoginPin", true);

            startActivity(intent);
        }
        else if(view==txtPingServer)
        {
            // The ping uses the deviceId stored in preferences, or 0 when none is saved.
            new makePingPongTask().execute(String.valueOf(pref.getInt("deviceId", 0)));
        }
    }
    @Override
    public void onBackPressed() {
        // Back switches Starting to its first tab instead of closing this activity.
        Starting.switchTab(0);
    }



    /**
     * Sends one POST to the device ping endpoint off the main thread and shows a non-cancelable
     * dialog until the reply arrives.
     */
    class  makePingPongTask  extends  AsyncTask<String,Void,String>{

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(TouchIdActivity.this);
            progressDialog.setMessage("Sending Ping...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            String deviceId=strings[0];
            // For example, deviceId 42 gives SERVER_URL + "/rest/devices/42/ping". The body is the
            // app's Android detail and the headers come from getDeviceHeader.
            String url=GlobalApplication.SERVER_URL + "/rest/devices/" + deviceId + "/ping";
            return RequestManager.excuteRequest(
                    url,
                    GlobalApplication.getAndroidDetail(TouchIdActivity.this.getApplicationContext()), "", "application/json", "POST",
                    GlobalApplication.getDeviceHeader(TouchIdActivity.this));
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Returns before touching the dialog or resources when the activity is closing or
            // already destroyed, so in that case the dialog is not dismissed here.
            if (isFinishing())
                return;
            if (isDestroyed())
                return;

            if (progressDialog != null)
                progressDialog.dismiss();
            // An empty response is treated as a failure and shows an error toast; any other text
            // is ignored.
            if (s.equals("")){
                Toast.makeText(TouchIdActivity.this,getResources().getString(R.string.error_ocurred),Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Item ids 0 to 6 stand for Disable, 15, 30, 60, 120, 300 and 600 seconds, and are matched in
     * onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(getResources().getString(R.string.lock_timeout));
        menu.add(0, 0, 0, "Disable");
        menu.add(0, 1, 1, "15 seconds");
        menu.add(0, 2, 2, "30 seconds");
        menu.add(0, 3, 3, "1 minute");
        menu.add(0, 4, 4, "2 minutes");
        menu.add(0, 5, 5, "5 minutes");
        menu.add(0, 6, 6, "10 minutes");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Each case saves the time in seconds and sets the same label that the onCreate formatter
        // would produce for it.
        switch (item.getItemId()) {
            case 0:
                UpdateAutoLockoutTime(0);
                txtTimeLock.setText("Disabled");
                break;
            case 1:
                UpdateAutoLockoutTime(15);
                txtTimeLock.setText("15 seconds");
                break;
            case 2:
                UpdateAutoLockoutTime(30);
                txtTimeLock.setText("30 seconds");
                break;
            case 3:
                UpdateAutoLockoutTime(60);
                txtTimeLock.setText("1 minute");
                break;
            case 4:
                UpdateAutoLockoutTime(120);
                txtTimeLock.setText("2 minutes");
                break;
            case 5:
                UpdateAutoLockoutTime(300);
                txtTimeLock.setText("5 minutes");
                break;
            case 6:
                UpdateAutoLockoutTime(600);
                txtTimeLock.setText("10 minutes");
                break;
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }
    /**
     * Updates LockoutHandler.LockOnTime, logs a Firebase event, saves the seconds under lockOnTime
     * and stops Starting's handler. A non-zero time is also copied to
     * GlobalApplication.auto_lockout_time, and the handler is started again after the stop. Zero
     * leaves GlobalApplication.auto_lockout_time unchanged.
     */
    public void UpdateAutoLockoutTime(int auto_lockout_time) {
        LockoutHandler.LockOnTime = auto_lockout_time;
        if (auto_lockout_time==0){
            FirebaseEvents.addFirebaseEvent(TouchIdActivity.this,"DISABLE_AUTO_LOCK",new Bundle());
            pref.edit().putInt("lockOnTime",auto_lockout_time).commit();
            Starting.stopHandler2();
        } else {
            FirebaseEvents.addFirebaseEvent(TouchIdActivity.this,"ENABLE_AUTO_LOCK",new Bundle());
            pref.edit().putInt("lockOnTime",auto_lockout_time).commit();
            GlobalApplication.auto_lockout_time=auto_lockout_time;
            Starting.stopHandler2();
            Starting.startHandler2();
        }



    }
}
