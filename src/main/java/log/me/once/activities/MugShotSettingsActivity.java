/*
 * Lets the user choose which mugshot captures (front image, rear image, audio, video) are wanted
 * in the success and failure cases, keeping eight boolean flags in the shared preferences file
 * GlobalApplication.PREFS_NAME. onCreate binds eight checkboxes and onResume copies any stored
 * flags into them. Each checkbox tap commits its flag at once and may ask for the matching runtime
 * permission. The save button commits all eight flags and folds them into one integer bitmask of
 * Mugshot constants; when a network connection exists, UpdateMugshotSettings posts that bitmask
 * behind a blocking progress dialog and reports the outcome in a toast.
 */
package log.me.once.activities;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.util.ArrayList;

import log.me.once.R;
import log.me.once.helpers.GlobalApplication;
import log.me.once.helpers.RequestManager;
import log.me.once.utils.Mugshot;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * Builds on FanBaseActivity2, whose drawerLayout and drawerView open the side menu and whose
 * onClick handles any view not matched here.
 */
public class MugShotSettingsActivity extends FanBaseActivity2 implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    LinearLayout fanmenu;
    Button tvSave;
    CheckBox radioCamera1ForCorrect, radioCamera2ForCorrect, radioAudioForCorrect, radioVideoForCorrect, radioCamera1ForWrong, radioCamera2ForWrong, radioAudioForWrong, radioVideoForWrong;
    /**
     * Request codes sent with the permission requests below: 90 for the camera checkboxes, 91 for
     * the video checkboxes and 92 for audio, so a result callback must match on these values.
     */
    int CAMERA_REQUEST = 90, CAMERA_AUDIO_REQUEST = 91, AUDIO_REQUEST = 92;
    SharedPreferences mSharePreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initBasecontrols(R.layout.mugshot_settings_new, R.layout.fan);

        AdView adviewGoogle = (AdView) this.findViewById(R.id.adViewGoogle);
        // The ad is loaded only when GlobalApplication.showAds is true; otherwise the view is set
        // to GONE and takes no layout space.
        if (!GlobalApplication.showAds)
            adviewGoogle.setVisibility(View.GONE);
        else {
            AdRequest adRequest = new AdRequest.Builder().build();
            adviewGoogle.loadAd(adRequest);
        }

        TextView tv = (TextView) findViewById(R.id.txtMugshotSettings);

        fanmenu = (LinearLayout) findViewById(R.id.fanmenu);
        fanmenu.setOnClickListener(this);

        tvSave = (Button) findViewById(R.id.tvSave);
        tvSave.setOnClickListener(this);

        // Taps are handled by the click listeners set further down. The setChecked calls in
        // onResume raise only the checked-change callback, so restoring state never triggers saves
        // or permission requests.
        radioCamera1ForCorrect = (CheckBox) findViewById(R.id.radioCamera1ForCorrect);
        radioCamera1ForCorrect.setOnCheckedChangeListener(this);

        radioCamera2ForCorrect = (CheckBox) findViewById(R.id.radioCamera2ForCorrect);
        radioCamera2ForCorrect.setOnCheckedChangeListener(this);

        radioAudioForCorrect = (CheckBox) findViewById(R.id.radioAudioForCorrect);
        radioAudioForCorrect.setOnCheckedChangeListener(this);

        radioVideoForCorrect = (CheckBox) findViewById(R.id.radioVideoForCorrect);
        radioVideoForCorrect.setOnCheckedChangeListener(this);

        radioCamera1ForWrong = (CheckBox) findViewById(R.id.radioCamera1ForWrong);
        radioCamera1ForWrong.setOnCheckedChangeListener(this);

        radioCamera2ForWrong = (CheckBox) findViewById(R.id.radioCamera2ForWrong);
        radioCamera2ForWrong.setOnCheckedChangeListener(this);

        radioAudioForWrong = (CheckBox) findViewById(R.id.radioAudioForWrong);
        radioAudioForWrong.setOnCheckedChangeListener(this);

        radioVideoForWrong = (CheckBox) findViewById(R.id.radioVideoForWrong);
        radioVideoForWrong.setOnCheckedChangeListener(this);

        radioCamera1ForCorrect.setOnClickListener(this);
        radioCamera2ForCorrect.setOnClickListener(this);
        radioAudioForCorrect.setOnClickListener(this);
        radioVideoForCorrect.setOnClickListener(this);
        radioCamera1ForWrong.setOnClickListener(this);
        radioCamera2ForWrong.setOnClickListener(this);
        radioAudioForWrong.setOnClickListener(this);
        radioVideoForWrong.setOnClickListener(this);

        // Mode 0 is MODE_PRIVATE. This field must be set here because onResume, which runs after
        // onCreate, reads it straight away.
        mSharePreferences = getSharedPreferences(GlobalApplication.PREFS_NAME, 0);

    }

    @Override
    public void onBackPressed() {
        // super is not called, so the activity is not finished. Back navigation is handed to
        // Starting.switchTab(0) instead.
        Starting.switchTab(0);
    }

    @Override
    protected void onResume() {
        super.onResume();


        // Each flag is restored only if its key exists, so on a first run every checkbox keeps the
        // state given by the layout.
        if (mSharePreferences.contains("DetectWrongCamera1")) {
            radioCamera1ForWrong.setChecked(mSharePreferences.getBoolean("DetectWrongCamera1", false));
        }

        if (mSharePreferences.contains("DetectWrongCamera2")) {
            radioCamera2ForWrong.setChecked(mSharePreferences.getBoolean("DetectWrongCamera2", false));
        }

        if (mSharePreferences.contains("DetectWrongAudio")) {
            radioAudioForWrong.setChecked(mSharePreferences.getBoolean("DetectWrongAudio", false));
        }

        if (mSharePreferences.contains("DetectWrongVideo")) {
            radioVideoForWrong.setChecked(mSharePreferences.getBoolean("DetectWrongVideo", false));
        }


        if (mSharePreferences.contains("DetectCorrectCamera1")) {
            radioCamera1ForCorrect.setChecked(mSharePreferences.getBoolean("DetectCorrectCamera1", false));
        }

        if (mSharePreferences.contains("DetectCorrectCamera2")) {
            radioCamera2ForCorrect.setChecked(mSharePreferences.getBoolean("DetectCorrectCamera2", false));
        }

        if (mSharePreferences.contains("DetectCorrectAudio")) {
            radioAudioForCorrect.setChecked(mSharePreferences.getBoolean("DetectCorrectAudio", false));
        }

        if (mSharePreferences.contains("DetectCorrectVideo")) {
            radioVideoForCorrect.setChecked(mSharePreferences.getBoolean("DetectCorrectVideo", false));
        }

    }


    @Override
    public void onClick(View v) {
        if (v == fanmenu) {
            drawerLayout.openDrawer(drawerView);
        } else if (v == tvSave) {

            // Each flag gets its own editor and a synchronous commit on the UI thread. All eight
            // are written before the bitmask is built, so the local settings persist even when the
            // upload below is skipped or fails.
            mSharePreferences.edit().putBoolean("DetectCorrectAudio", radioAudioForCorrect.isChecked()).commit();
            mSharePreferences.edit().putBoolean("DetectWrongAudio", radioAudioForWrong.isChecked()).commit();
            mSharePreferences.edit().putBoolean("DetectCorrectCamera1", radioCamera1ForCorrect.isChecked()).commit();
            mSharePreferences.edit().putBoolean("DetectWrongCamera1", radioCamera1ForWrong.isChecked()).commit();
            mSharePreferences.edit().putBoolean("DetectCorrectCamera2", radioCamera2ForCorrect.isChecked()).commit();
            mSharePreferences.edit().putBoolean("DetectWrongCamera2", radioCamera2ForWrong.isChecked()).commit();
            mSharePreferences.edit().putBoolean("DetectCorrectVideo", radioVideoForCorrect.isChecked()).commit();
            mSharePreferences.edit().putBoolean("DetectWrongVideo", radioVideoForWrong.isChecked()).commit();


            // Each checked box ORs in one Mugshot constant. With only radioAudioForWrong and
            // radioVideoForCorrect checked, the result is Mugshot.FailedAudio |
            // Mugshot.SuccessVideo; with none checked it stays 0 and 0 is still sent.
            int mugshot_prefrence = 0;

            if (radioAudioForWrong.isChecked())
                mugshot_prefrence = mugshot_prefrence | Mugshot.FailedAudio;

            if (radioCamera1ForWrong.isChecked())
                mugshot_prefrence = mugshot_prefrence | Mugshot.FailedFrontImage;

            if (radioCamera2ForWrong.isChecked())
                mugshot_prefrence = mugshot_prefrence | Mugshot.FailedRearImage;

            if (radioVideoForWrong.isChecked())
                mugshot_prefrence = mugshot_prefrence | Mugshot.FailedVideo;

            if (radioAudioForCorrect.isChecked())
                mugshot_prefrence = mugshot_prefrence | Mugshot.SuccessAudio;

            if (radioCamera1ForCorrect.isChecked())
                mugshot_prefrence = mugshot_prefrence | Mugshot.SuccessFrontImage;

            if (radioCamera2ForCorrect.isChecked())
                mugshot_prefrence = mugshot_prefrence | Mugshot.SuccessRearImage;

            if (radioVideoForCorrect.isChecked())
                mugshot_prefrence = mugshot_prefrence | Mugshot.SuccessVideo;

            // Without a connection, nothing is sent to the server and this class shows no toast.
            if (GlobalApplication.checkNetworkConnection(this)) {
                new UpdateMugshotSettings().execute(mugshot_prefrence);
            }

        } else if (v == radioAudioForCorrect) {
            // onClick runs after the CheckBox has toggled, so isChecked gives the new state. The
            // flag is committed before the permission call, so it stays stored even if the
            // permission is refused.
            mSharePreferences.edit().putBoolean("DetectCorrectAudio", radioAudioForCorrect.isChecked()).commit();
            audioPermission(radioAudioForCorrect, "DetectCorrectAudio", radioAudioForCorrect.isChecked());
        } else if (v == radioAudioForWrong) {
            mSharePreferences.edit().putBoolean("DetectWrongAudio", radioAudioForWrong.isChecked()).commit();
            audioPermission(radioAudioForWrong, "DetectWrongAudio", radioAudioForWrong.isChecked());
        } else if (v == radioCamera1ForCorrect) {
            mSharePreferences.edit().putBoolean("DetectCorrectCamera1", radioCamera1ForCorrect.isChecked()).commit();
            cameraPermission(radioCamera1ForCorrect, "DetectCorrectCamera1", radioCamera1ForCorrect.isChecked());
        } else if (v == radioCamera1ForWrong) {
            mSharePreferences.edit().putBoolean("DetectWrongCamera1", radioCamera1ForWrong.isChecked()).commit();
            cameraPermission(radioCamera1ForWrong, "DetectWrongCamera1", radioCamera1ForWrong.isChecked());
        } else if (v == radioCamera2ForCorrect) {
            mSharePreferences.edit().putBoolean("DetectCorrectCamera2", radioCamera2ForCorrect.isChecked()).commit();
            cameraPermission(radioCamera2ForCorrect, "DetectCorrectCamera2", radioCamera2ForCorrect.isChecked());
        } else if (v == radioCamera2ForWrong) {
            mSharePreferences.edit().putBoolean("DetectWrongCamera2", radioCamera2ForWrong.isChecked()).commit();
            cameraPermission(radioCamera2ForWrong, "DetectWrongCamera2", radioCamera2ForWrong.isChecked());
        } else if (v == radioVideoForCorrect) {
            mSharePreferences.edit().putBoolean("DetectCorrectVideo", radioVideoForCorrect.isChecked()).commit();
            cameraVideoPermission(radioVideoForCorrect, "DetectCorrectVideo", radioVideoForCorrect.isChecked());
        } else if (v == radioVideoForWrong) {
            mSharePreferences.edit().putBoolean("DetectWrongVideo", radioVideoForWrong.isChecked()).commit();
            cameraVideoPermission(radioVideoForWrong, "DetectWrongVideo", radioVideoForWrong.isChecked());
        } else
            super.onClick(v);

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {


    }

    /**
     * On API 23 and later, asks for CAMERA with code 91. It does so only when value is true and
     * shouldShowRequestPermissionRationale returns true for CAMERA. The request is made on
     * Starting.activity, so that activity's result callback receives it rather than this one.
     */
    public void cameraVideoPermission(CheckBox cb, String pref, boolean value) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (value
                    && ActivityCompat.shouldShowRequestPermissionRationale(MugShotSettingsActivity.this,
                    "android.permission.CAMERA")) {
                // When Starting.activity is null no request is made. Any exception from the
                // request is printed and swallowed, so the checkbox flag stays as committed.
                if (Starting.activity != null) {

                    try {

                        ActivityCompat.requestPermissions(Starting.activity,
                                new String[]{"android.permission.CAMERA"},
                                CAMERA_AUDIO_REQUEST);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Same flow as cameraVideoPermission, but for RECORD_AUDIO with request code 92, again routed
     * through Starting.activity.
     */
    public void audioPermission(CheckBox cb, String pref, boolean value) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (value
                    && ActivityCompat.shouldShowRequestPermissionRationale(MugShotSettingsActivity.this,
                    "android.permission.RECORD_AUDIO")) {
                if (Starting.activity != null) {

                    try {

                        ActivityCompat.requestPermissions(Starting.activity,
                                new String[]{"android.permission.RECORD_AUDIO"},
                                AUDIO_REQUEST);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Same flow for the still-image checkboxes. It asks for CAMERA like the video path and differs
     * only in using request code 90.
     */
    public void cameraPermission(CheckBox cb, String pref, boolean value) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (value
                    && ActivityCompat.shouldShowRequestPermissionRationale(MugShotSettingsActivity.this,
                    "android.permission.CAMERA")) {
                if (Starting.activity != null) {
                    try {

                        ActivityCompat.requestPermissions(Starting.activity,
                                new String[]{"android.permission.CAMERA"},
                                CAMERA_REQUEST);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    /************
     * Sends the mugshot settings to the server in the background
     ************/
    public class UpdateMugshotSettings extends AsyncTask<Integer, String, String> {

        /**
         * The dialog is created in onPreExecute and dismissed in onPostExecute, both of which run
         * on the UI thread. Because it is not cancelable, the screen stays blocked until the
         * request returns or fails.
         */
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(MugShotSettingsActivity.this);
            progressDialog.setMessage(getResources().getString(R.string.plz_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Integer... params) {
            String updateResponce = null;
            // The target is GlobalApplication.SERVER_URL plus "/rest/user/" plus the current
            // user_id. params[0] is the bitmask built in onClick.
            String url = GlobalApplication.SERVER_URL + "/rest/user/" + GlobalApplication.user_id;
            MultipartEntityBuilder multipartEntity = null;
            multipartEntity = MultipartEntityBuilder.create();
            multipartEntity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            multipartEntity.addTextBody("mugshot", String.valueOf(params[0]));


            // The same "mugshot" value is also handed to RequestManager.postrequestWithCookies as
            // a key/value list, alongside the multipart body and this activity.
            ArrayList<RequestManager.CustomeEntity> customeEntity = new ArrayList<RequestManager.CustomeEntity>();
            RequestManager.CustomeEntity obj = new RequestManager.CustomeEntity();
            obj.setKey("mugshot");
            obj.setValue(String.valueOf(params[0]));
            customeEntity.add(obj);

            try {

                // On ClientProtocolException or IOException, updateResponce stays null, which
                // onPostExecute reports as an error toast.
                updateResponce = RequestManager.postrequestWithCookies(url, multipartEntity.build(), customeEntity, MugShotSettingsActivity.this);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Appending "" lets a null response be logged as the text "null".
            Log.i("updateResponce fro mugshot settings", updateResponce + "");

            return updateResponce;
        }

        @Override
        protected void onPostExecute(String result) {
            // The dialog is dismissed. The saved toast is shown only when a response arrived; a
            // null result means the request failed.
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (result != null)
                Toast.makeText(MugShotSettingsActivity.this, getResources().getString(R.string.mugshot_settings_saved), Toast.LENGTH_LONG).show();
            else
                Toast.makeText(MugShotSettingsActivity.this, getResources().getString(R.string.error_ocurred), Toast.LENGTH_LONG).show();
        }
    }


}
