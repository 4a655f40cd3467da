/*
 * Shows an incoming authentication request screen: the title, user picture, watermark and embedded
 * PIN pad are chosen from the static GCMIntentService.notification_type and emergency flags plus
 * this fragment's arguments. onCreateView wires the child PinPadFragment so that a full PIN or a
 * fingerprint tap goes to the host LoginRequestPushNotification activity. It then parses the
 * "data" JSON, which may start a background picture download or load a saved picture, and may
 * start a once-per-second countdown. The download task saves the bitmap to a private file and
 * loads it into this screen and into Mugshot2FAInfoFragment.imgUser. onDestroy releases the state
 * shared with GCMIntentService, and onPause finishes the activity.
 */
package com.log.me.once.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.log.me.once.R;
import com.log.me.once.activities.LoginRequestPushNotification;
import com.log.me.once.customview.RadarScanView;
import com.log.me.once.extension.HOTP;
import com.log.me.once.fcm.GCMIntentService;
import com.log.me.once.helpers.CircleTransform;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.helpers.RequestManager;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class Mugshot2FAPictureFragment extends Fragment {

    private static final String TAG = "Mugshot2FAPictureFragme";

    RelativeLayout progressLayout;

    LinearLayout pinPadLayout;

    TextView progressBarTimeout, progressText, txtPhoto2FA, txtSubTitle, txtWaterMark;

    CircularProgressIndicator progressBar;

    /**
     * Static, so it is reachable outside this instance; onDestroy sets it to null.
     */
    public static ImageView imgUser;

    /**
     * Private file the download task writes the fetched picture to; onDestroy deletes it if it
     * exists.
     */
    public static File imgFile;

    FragmentActivity mActivity;

    /**
     * Runs ProgressTask every second; it is cancelled and nulled when the countdown ends or the
     * fragment is destroyed.
     */
    Timer progressTimer;

    /**
     * Receives onTimeout when the countdown reaches its maximum; it is set through addCallback and
     * may stay null.
     */
    Callback callback;

    GetBitmapFromURLTask getBitmapTask;

    /**
     * Child fragment declared in this fragment's layout, so it is looked up rather than created.
     */
    PinPadFragment pinPad;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        try {
            view = inflater.inflate(R.layout.fragment_mugshot_2fa_picture_new, null, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        final Bundle arguments = getArguments();

        // Each flag defaults to false when its key is absent from the arguments.
        final boolean isLocalNotification = arguments.getBoolean("isLocalNotification", false);
        final boolean fingerprint = arguments.getBoolean("fingerprint", false);
        boolean verification = arguments.getBoolean("verification", false);
        boolean unlock = arguments.getBoolean("unlock", false);
        boolean qr = arguments.getBoolean("qr", false);

        pinPadLayout = view.findViewById(R.id.pinPadLayout);
        pinPadLayout.setVisibility(View.GONE);

        pinPad = (PinPadFragment) getChildFragmentManager().findFragmentById(R.id.pinPadFragment);
        // If the pad's view does not exist yet, this only stores the flag, and the pad applies it
        // when it builds its view.
        pinPad.setFingerprint(fingerprint);
        pinPad.setPinPadCallback(new PinPadFragment.PinPadCallback() {
            @Override
            public void onPin(String pin) {
                ((LoginRequestPushNotification) getActivity()).verifyPin(pin);
            }
            @Override
            public void onFingerprint() {
                ((LoginRequestPushNotification) getActivity()).showBiometricPrompt(false);
            }
        });

        progressLayout = view.findViewById(R.id.progressLayout);
        progressLayout.setVisibility(View.GONE);

        progressBar = view.findViewById(R.id.progressBar);
        progressText = view.findViewById(R.id.progressText);
        progressBarTimeout = view.findViewById(R.id.progressBarTimeout);
        progressBarTimeout.setVisibility(View.GONE);
        txtPhoto2FA = view.findViewById(R.id.txtPhoto2FA);
        txtSubTitle = view.findViewById(R.id.txtSubTitle);

        if (GCMIntentService.notification_type.equals("login-request")) {  //Login
            pinPadLayout.setAlpha(0.6f);
            txtPhoto2FA.setText(getString(R.string.selfie_login));
        } else if (GCMIntentService.notification_type.equals("fingerprint-request")) {
            txtPhoto2FA.setText(getResources().getString(R.string.fingerprint));
            if(isLocalNotification) {
                txtSubTitle.setText(getResources().getString(R.string.scan_fingerprint_pls));
            }
        } else if (GCMIntentService.notification_type.equals("pin-request")) {
            // A push-delivered PIN request that is not a QR flow hides the fingerprint button that
            // was enabled above.
            if(!isLocalNotification && !qr) {
                pinPad.setFingerprint(false);
            }
            if(unlock) {
                txtPhoto2FA.setText(getResources().getString(R.string.unlock));
            }else if(qr) {
                txtPhoto2FA.setText("QR");
            }else {
                txtPhoto2FA.setText("PIN");
            }
            if(isLocalNotification) {
                txtSubTitle.setText(getResources().getString(R.string.enter_pin_pls));
            }
        } else if (GCMIntentService.notification_type.equals("2fa-request")) {
            txtPhoto2FA.setText(getString(R.string.photo_2fa));
        }

        if(GCMIntentService.emergency){
            txtPhoto2FA.setVisibility(View.GONE);
        }

        txtWaterMark = view.findViewById(R.id.txtWaterMark);
        txtWaterMark.setVisibility(View.GONE);

        imgUser = view.findViewById(R.id.imgUser);

        // The user picture is shown only for login and 2FA requests; the "localImage" branch below
        // can still make it visible for other types.
        if (GCMIntentService.notification_type.equals("login-request") || GCMIntentService.notification_type.equals("2fa-request")) {
            imgUser.setVisibility(View.VISIBLE);
        } else {
            imgUser.setVisibility(View.GONE);
        }

        // For a fingerprint request with verification set but not local, the pad stays hidden
        // because the else-if is never reached.
        if (GCMIntentService.notification_type.equals("fingerprint-request")) {
            if (isLocalNotification) {
                pinPadLayout.setVisibility(View.VISIBLE);
            }
        }else if (GCMIntentService.notification_type.equals("pin-request") || verification) {
            pinPadLayout.setVisibility(View.VISIBLE);
        }

        if (arguments != null && arguments.containsKey("data")) {
            String data = arguments.getString("data");
            try {
                JSONObject json = new JSONObject(data);
                // The watermark appears only for login requests whose JSON carries a "challenge".
                if (GCMIntentService.notification_type.equals("login-request") && json.has("challenge")) {
                    txtWaterMark.setText("Visual OTP: " + HOTP.gen(json.getString("challenge"), 1, 6));
                    txtWaterMark.setVisibility(View.VISIBLE);

                }

                // The picture is downloaded only when the JSON names an "image" and
                // GCMIntentService has no task of its own. Otherwise GCMIntentService.imgFile is
                // loaded if it exists, and failing that the "localImage" path is loaded.
                if (json.has("image") && GCMIntentService.getBitmapTask == null) {
                    getBitmapTask = new GetBitmapFromURLTask();
                    getBitmapTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, json.getString("image"));
                } else {
                    if (GCMIntentService.imgFile != null && GCMIntentService.imgFile.exists()) {
                        Picasso.get()
                                .load(GCMIntentService.imgFile).memoryPolicy(MemoryPolicy.NO_CACHE)
                                .into(imgUser);
                    }else if(json.has("localImage")){
                        imgUser.setVisibility(View.VISIBLE);
                        Picasso.get()
                                .load(new File(json.getString("localImage"))).memoryPolicy(MemoryPolicy.NO_CACHE)
                                .into(imgUser);
                    }
                }

                // optInt gives 0 when "timeout" is missing or not numeric, so no countdown starts.
                // With timeout 30 the bar's max is 30, the text reads "30", and ProgressTask runs
                // at once and then every 1000 ms.
                int timeOut = json.optInt("timeout");
                if (timeOut > 0) {
                    progressLayout.setVisibility(View.VISIBLE);
                    progressBar.setIndeterminate(false);
                    progressBar.setMax(timeOut);
                    progressBar.setProgress(0);
                    progressText.setText("" + timeOut);
                    progressTimer = new Timer();
                    progressTimer.schedule(new ProgressTask(), 0, 1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return view;
    }

    public void addCallback(Callback call) {
        this.callback = call;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The stored activity serves as the Context for the download and as the UI-thread runner
        // for ProgressTask.
        this.mActivity = (FragmentActivity) activity;
    }

    /**
     * onTimeout is a no-op by default, so callers override only what they need.
     */
    public abstract static class Callback  {

        public void onTimeout() {
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen in any way finishes the whole request activity.
        getActivity().finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A running shared task is cancelled; a task in any other state is only dropped from the
        // static field.
        if (GCMIntentService.getBitmapTask != null && GCMIntentService.getBitmapTask.getStatus() == AsyncTask.Status.RUNNING) {
            GCMIntentService.getBitmapTask.cancel(true);
        }else {
            GCMIntentService.getBitmapTask = null;
        }
        if (GCMIntentService.imgFile != null && GCMIntentService.imgFile.exists()) {
            Log.e("onDestroy", "deleted  " + GCMIntentService.imgFile.delete());
        }

        if (GCMIntentService.timer != null) {
            GCMIntentService.timer.cancel();
        }
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        // Resets counters and references shared through static fields, so the next request starts
        // clean.
        GCMIntentService.prog = 0;
        imgUser = null;

        if (imgFile != null && imgFile.exists()) {
            Log.e("onDestroy", "deleted  " + imgFile.delete());
        }

        if (getBitmapTask != null && getBitmapTask.getStatus() == AsyncTask.Status.RUNNING) {
            getBitmapTask.cancel(true);
        }

        if (imgUser != null) {
            imgUser = null;
        }

        Mugshot2FAInfoFragment.address = "";


        // The notification's large icon bitmap is recycled and cleared.
        if (GCMIntentService.largeIconBitmap != null) {
            GCMIntentService.largeIconBitmap.recycle();
            GCMIntentService.largeIconBitmap = null;
        }
    }

    private class GetBitmapFromURLTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.e("onPreExecute", "onPreExecute");
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            try {
                // Fetches the picture with the stored authentication result and the device header.
                // Any exception yields null, which onPostExecute ignores.
                return RequestManager.getBitmapFromURL(params[0], GlobalApplication.resultOfAuthenticating, "application/json", GlobalApplication.getDeviceHeader(mActivity));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            Log.e("onPostExecute", "onPostExecute");
            if (bitmap != null) {
                try {
                    ContextWrapper cw = new ContextWrapper(mActivity);
                    File directory = cw.getDir("lmoDir", Context.MODE_PRIVATE);
                    // Uses a fixed name in the app-private "lmoDir" directory, so each download
                    // replaces the previous picture.
                    imgFile = new File(directory, "mugshot.jpg");
                    if (imgFile.exists()) {
                        Log.e("file", "deleted  " + imgFile.delete());
                    }
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // The picture is written as JPEG at quality 100.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    byte[] bitmapdata = bos.toByteArray();
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(imgFile);
                        fos.write(bitmapdata);
                        fos.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // The bitmap is recycled once written, because Picasso reads the picture back
                    // from the file.
                    bitmap.recycle();

                    //load image to imageview using Picasso
                    if (GCMIntentService.notification_type.equals("login-request")) {
                        Picasso.get().load(imgFile).memoryPolicy(MemoryPolicy.NO_CACHE).into(imgUser);
                    } else {
                        // The dimension is passed through RadarScanView.px2dip and used as both
                        // width and height.
                        int radius = RadarScanView.px2dip(mActivity, getResources().getDimensionPixelSize(R.dimen.prof_pic_radius));
                        Picasso.get().load(imgFile).resize(radius, radius).centerCrop().memoryPolicy(MemoryPolicy.NO_CACHE).transform(new CircleTransform()).into(imgUser);
                    }

                    int radius = RadarScanView.px2dip(mActivity, getResources().getDimensionPixelSize(R.dimen.info_prof_pic_radius));
                    // The same file is also loaded, circle-cropped, into the info fragment's
                    // image, which goes through Picasso's memory cache.
                    Picasso.get().load(imgFile).resize(radius, radius).centerCrop().transform(new CircleTransform()).into(Mugshot2FAInfoFragment.imgUser);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private class ProgressTask extends TimerTask {

        @Override
        public void run() {
            // TimerTask runs on the timer's own thread, so view updates are posted to the UI
            // thread.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        int max = progressBar.getMax();
                        // With max 30, the first tick at 0 s shows 29. The thirtieth tick, at
                        // about 29 s, brings progress to 30 and shows 0.
                        progressBar.incrementProgressBy(1);
                        progressText.setText("" + (max - progressBar.getProgress()));

                        // At the maximum the countdown views give way to the timeout label,
                        // further ticks stop, and onTimeout runs on the UI thread.
                        if (progressBar.getProgress() >= max) {
                            progressBar.setVisibility(View.GONE);
                            progressText.setVisibility(View.GONE);
                            progressBarTimeout.setVisibility(View.VISIBLE);
                            if (progressTimer != null)
                                progressTimer.cancel();
                            progressTimer = null;
                            if (callback != null) {
                                callback.onTimeout();
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Delegates to the child pad and returns 0 to 6 characters.
     */
    public String getPin() {
        return pinPad.getPin();
    }

    public void resetPin() {
        pinPad.resetPin();
    }

}
