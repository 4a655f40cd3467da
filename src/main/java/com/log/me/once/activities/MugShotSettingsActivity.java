/*
 * Lets the user pick which captures (front camera, rear camera, audio, video) to take in the
 * "wrong" and in the "correct" case, keeping each choice as a boolean in the user's
 * SharedPreferences under the DetectWrong and DetectCorrect keys. onResume copies stored values
 * into the eight check boxes, and a click on one box saves just that key and asks for the runtime
 * permission the capture needs. Save writes all eight keys and folds them into one Mugshot bit
 * mask. When a network is up, it posts the mask to the server through UpdateMugshotSettings, which
 * blocks the screen with a progress dialog and reports the outcome in a toast.
 */
package com.log.me.once.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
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

import com.google.android.gms.ads.AdView;
import com.log.me.once.R;
import com.log.me.once.ads.AdBannerControl;
import com.log.me.once.extension.Config;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.helpers.RequestManager;
import com.log.me.once.utils.Mugshot;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class MugShotSettingsActivity extends FanBaseActivity2 implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    CheckBox radioCamera1ForCorrect, radioCamera2ForCorrect, radioAudioForCorrect, radioVideoForCorrect, radioCamera1ForWrong, radioCamera2ForWrong, radioAudioForWrong, radioVideoForWrong;
    LinearLayout fanmenu;
    Button tvSave;
    /**
     * Request codes for the permission dialogs; since requests are made through Starting.activity,
     * the results come back to that activity with these codes, not to this one.
     */
    int CAMERA_REQUEST = 90, CAMERA_AUDIO_REQUEST = 91, AUDIO_REQUEST = 92;
    AdBannerControl adBanner;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initBasecontrols(R.layout.mugshot_settings_new, R.layout.fan);

        // The banner is loaded into the layout's AdView once initBasecontrols has put the layout
        // in place.
        adBanner = new AdBannerControl(this);
        adBanner.loadBanner((AdView) findViewById(R.id.adViewGoogle));

        TextView txtMugshotSettings = (TextView) findViewById(R.id.txtMugshotSettings);
        fanmenu = (LinearLayout) findViewById(R.id.fanmenu);
        fanmenu.setOnClickListener(this);
        tvSave = (Button) findViewById(R.id.tvSave);
        tvSave.setOnClickListener(this);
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

        // Clicks, not check changes, drive saving: onCheckedChanged is empty, and a click on a
        // CompoundButton toggles it before onClick runs, so isChecked() there already gives the
        // new state.
        radioCamera1ForCorrect.setOnClickListener(this);
        radioCamera2ForCorrect.setOnClickListener(this);
        radioAudioForCorrect.setOnClickListener(this);
        radioVideoForCorrect.setOnClickListener(this);
        radioCamera1ForWrong.setOnClickListener(this);
        radioCamera2ForWrong.setOnClickListener(this);
        radioAudioForWrong.setOnClickListener(this);
        radioVideoForWrong.setOnClickListener(this);


    }

    @Override
    protected void onBackAction() {
        // Back leaves for tab 0 without a Save; only choices already stored by single box clicks
        // persist.
        Starting.switchTab(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // getGlobalPreferences runs before the user's preferences are fetched, the same order
        // onClick keeps.
        getGlobalPreferences();
        SharedPreferences userPreferences = getUserPreferences(Config.user);
        // A box is only set when its key has been stored; otherwise it keeps its state from the
        // layout. setChecked fires the check-change listener but not onClick, so restoring neither
        // writes the values back nor asks for permissions.
        if (userPreferences.contains("DetectWrongCamera1")) {
            radioCamera1ForWrong.setChecked(userPreferences.getBoolean("DetectWrongCamera1", false));
        }
        if (userPreferences.contains("DetectWrongCamera2")) {
            radioCamera2ForWrong.setChecked(userPreferences.getBoolean("DetectWrongCamera2", false));
        }
        if (userPreferences.contains("DetectWrongAudio")) {
            radioAudioForWrong.setChecked(userPreferences.getBoolean("DetectWrongAudio", false));
        }
        if (userPreferences.contains("DetectWrongVideo")) {
            radioVideoForWrong.setChecked(userPreferences.getBoolean("DetectWrongVideo", false));
        }


        if (userPreferences.contains("DetectCorrectCamera1")) {
            radioCamera1ForCorrect.setChecked(userPreferences.getBoolean("DetectCorrectCamera1", false));
        }
        if (userPreferences.contains("DetectCorrectCamera2")) {
            radioCamera2ForCorrect.setChecked(userPreferences.getBoolean("DetectCorrectCamera2", false));
        }
        if (userPreferences.contains("DetectCorrectAudio")) {
            radioAudioForCorrect.setChecked(userPreferences.getBoolean("DetectCorrectAudio", false));
        }
        if (userPreferences.contains("DetectCorrectVideo")) {
            radioVideoForCorrect.setChecked(userPreferences.getBoolean("DetectCorrectVideo", false));
        }
    }

    @Override
    public void onClick(View v) {
        getGlobalPreferences();
        SharedPreferences userPreferences = getUserPreferences(Config.user);

        // Views are told apart by identity against the fields; anything not matched falls through
        // to the base class's onClick.
        if (v == fanmenu) {
            drawerLayout.openDrawer(drawerView);

        } else if (v == tvSave) {
            // All eight keys are stored on every Save, whether or not the upload below happens.
            userPreferences.edit().putBoolean("DetectWrongAudio", radioAudioForWrong.isChecked())
                    .putBoolean("DetectWrongVideo", radioVideoForWrong.isChecked())
                    .putBoolean("DetectWrongCamera1", radioCamera1ForWrong.isChecked())
                    .putBoolean("DetectWrongCamera2", radioCamera2ForWrong.isChecked()).commit();

            userPreferences.edit().putBoolean("DetectCorrectAudio", radioAudioForCorrect.isChecked())
                    .putBoolean("DetectCorrectVideo", radioVideoForCorrect.isChecked())
                    .putBoolean("DetectCorrectCamera1", radioCamera1ForCorrect.isChecked())
                    .putBoolean("DetectCorrectCamera2", radioCamera2ForCorrect.isChecked()).commit();

            // This collects both failed and success flags into one mask. With
            // audio-wrong and Camera2-correct checked it is Mugshot.FailedAudio |
            // Mugshot.SuccessRearImage; with nothing checked it is 0.
            int mugshotFlags = 0;
            // Failed bits come from the Wrong boxes and Success bits from the Correct boxes; the
            // front image is Camera1 and the rear image is Camera2.
            if (radioAudioForWrong.isChecked()) {
                mugshotFlags |= Mugshot.FailedAudio;
            }
            if (radioCamera1ForWrong.isChecked()) {
                mugshotFlags |= Mugshot.FailedFrontImage;
            }
            if (radioCamera2ForWrong.isChecked()) {
                mugshotFlags |= Mugshot.FailedRearImage;
            }
            if (radioVideoForWrong.isChecked()) {
                mugshotFlags |= Mugshot.FailedVideo;
            }

            if (radioAudioForCorrect.isChecked()) {
                mugshotFlags |= Mugshot.SuccessAudio;
            }
            if (radioCamera1ForCorrect.isChecked()) {
                mugshotFlags |= Mugshot.SuccessFrontImage;
            }
            if (radioCamera2ForCorrect.isChecked()) {
                mugshotFlags |= Mugshot.SuccessRearImage;
            }
            if (radioVideoForCorrect.isChecked()) {
                mugshotFlags |= Mugshot.SuccessVideo;
            }

            // Without a connection the choices stay saved locally only; nothing is sent and no
            // message is shown.
            if (GlobalApplication.checkNetworkConnection(this)) {
                new UpdateMugshotSettings().execute(mugshotFlags);
            }

        } else if (v == radioAudioForCorrect) {
            // A single box click stores only its own key right away, and the permission request
            // comes after. A denied permission neither unchecks the box nor changes the stored
            // value.
            userPreferences.edit().putBoolean("DetectCorrectAudio", radioAudioForCorrect.isChecked()).commit();
            audioPermission(radioAudioForCorrect, "DetectCorrectAudio", radioAudioForCorrect.isChecked());
        } else if (v == radioAudioForWrong) {
            userPreferences.edit().putBoolean("DetectWrongAudio", radioAudioForWrong.isChecked()).commit();
            audioPermission(radioAudioForWrong, "DetectWrongAudio", radioAudioForWrong.isChecked());
        } else if (v == radioCamera1ForCorrect) {
            userPreferences.edit().putBoolean("DetectCorrectCamera1", radioCamera1ForCorrect.isChecked()).commit();
            cameraPermission(radioCamera1ForCorrect, "DetectCorrectCamera1", radioCamera1ForCorrect.isChecked());
        } else if (v == radioCamera1ForWrong) {
            userPreferences.edit().putBoolean("DetectWrongCamera1", radioCamera1ForWrong.isChecked()).commit();
            cameraPermission(radioCamera1ForWrong, "DetectWrongCamera1", radioCamera1ForWrong.isChecked());
        } else if (v == radioCamera2ForCorrect) {
            userPreferences.edit().putBoolean("DetectCorrectCamera2", radioCamera2ForCorrect.isChecked()).commit();
            cameraPermission(radioCamera2ForCorrect, "DetectCorrectCamera2", radioCamera2ForCorrect.isChecked());
        } else if (v == radioCamera2ForWrong) {
            userPreferences.edit().putBoolean("DetectWrongCamera2", radioCamera2ForWrong.isChecked()).commit();
            cameraPermission(radioCamera2ForWrong, "DetectWrongCamera2", radioCamera2ForWrong.isChecked());
        } else if (v == radioVideoForCorrect) {
            userPreferences.edit().putBoolean("DetectCorrectVideo", radioVideoForCorrect.isChecked()).commit();
            cameraVideoPermission(radioVideoForCorrect, "DetectCorrectVideo", radioVideoForCorrect.isChecked());
        } else if (v == radioVideoForWrong) {
            userPreferences.edit().putBoolean("DetectWrongVideo", radioVideoForWrong.isChecked()).commit();
            cameraVideoPermission(radioVideoForWrong, "DetectWrongVideo", radioVideoForWrong.isChecked());
        } else {
            super.onClick(v);
        }
    }


    /**
     * The request is made only when the box is being checked and the permission is not yet
     * granted. It goes through Starting.activity, so the result arrives there, not here,
     * and nothing happens while that is null.
     */
    public void cameraVideoPermission(final CheckBox radioBtn, final String key, final boolean checked) {
        // Video needs both permissions; the request is made when either one is missing, and it
        // asks for both together.
        if (checked && (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)) {
            if (Starting.activity != null)
                try {
                    ActivityCompat.requestPermissions(Starting.activity, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, CAMERA_AUDIO_REQUEST);
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Same pattern as cameraVideoPermission for RECORD_AUDIO alone, with request code
     * AUDIO_REQUEST; unchecking a box never asks for anything.
     */
    public void audioPermission(final CheckBox radioBtn, final String key, final boolean checked) {
        if (checked && ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            if(Starting.activity != null)
            try {
                ActivityCompat.requestPermissions(Starting.activity, new String[]{Manifest.permission.RECORD_AUDIO}, AUDIO_REQUEST);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same pattern for CAMERA alone, with CAMERA_REQUEST; the same call serves both the first and
     * the second camera boxes, as each needs only this permission.
     */
    public void cameraPermission(final CheckBox radioBtn, final String key, final boolean checked) {
        if (checked && ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if(Starting.activity != null)
            try {
                ActivityCompat.requestPermissions(Starting.activity, new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
    }

    /**
     * Posts the mask built on Save to the user's profile endpoint. As an inner class it uses the
     * activity for the dialog, the resources and the request's cookies; only args[0] is read.
     */
    public class UpdateMugshotSettings extends AsyncTask<Integer, String, String> {
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(MugShotSettingsActivity.this);
            pd.setMessage(getResources().getString(R.string.plz_wait));
            // Not cancelable, so the user cannot dismiss the dialog and act on the screen until
            // onPostExecute runs.
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(Integer... args) {
            // The endpoint is SERVER_URL followed by /rest/user/ and the current user's id, so
            // Config.user must be set before Save.
            String URL = GlobalApplication.SERVER_URL + "/rest/user/" + Config.user.getId();
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            // The mask goes as its decimal text, e.g. "0" when no box is checked, both as a
            // multipart text body and as a key/value entry passed alongside it.
            builder.addTextBody("mugshot", String.valueOf(args[0]));
            ArrayList<RequestManager.CustomeEntity> keyValuePairs = new ArrayList<>();
            RequestManager.CustomeEntity customeEntity = new RequestManager.CustomeEntity();
            customeEntity.setKey("mugshot");
            customeEntity.setValue(String.valueOf(args[0]));
            keyValuePairs.add(customeEntity);
            // send to profile

            String response = "";
            // Protocol and I/O failures are only printed, leaving response empty so that
            // onPostExecute reports an error.
            try {
                response  = RequestManager.postrequestWithCookies(URL, builder.build(), keyValuePairs, MugShotSettingsActivity.this);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                // Logs the raw server answer, which is empty when the request failed.
                Log.i("Res_mugshot_settings", response);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }


        @Override
        protected void onPostExecute(String args) {
            super.onPostExecute(args);
            // The saved toast is shown only for an answer without an error; an empty answer means
            // the request failed.
            pd.dismiss();
            // Any answer containing the lowercase word exception also counts as an error; the
            // check is case sensitive.
            if (args.isEmpty() || args.contains("exception"))
                Toast.makeText(MugShotSettingsActivity.this, getResources().getString(R.string.error_ocurred), Toast.LENGTH_LONG).show();
            else
                Toast.makeText(MugShotSettingsActivity.this, getResources().getString(R.string.mugshot_settings_saved), Toast.LENGTH_LONG).show();
        }
    }

}
