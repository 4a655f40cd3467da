/*
 * Tracks whether this app is an active device administrator and reports it to the server.
 * onEnabled and onDisabled save the state in the global secure preferences, keep the context, and
 * call updateAllDevices. updateAllDevices reads the camera policy and starts one background upload
 * per stored account that has a device id. Each upload reads the receiver's fields
 * isDeviceAdminActive, isCameraDisabled and mContext, so updateAllDevices only works after one of
 * those two callbacks has set them. A failed unlock attempt can also open the camera screen.
 */
package com.log.me.once.activities;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;

import com.log.me.once.content.SecurePreferences;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.helpers.RequestManager;
import com.log.me.once.utils.DeviceFlags;


import org.json.JSONObject;

public class AdminReceiver extends DeviceAdminReceiver {

    SharedPreferences deviceSharedPreferences;
    Context mContext;
    boolean isDeviceAdminActive;
    public boolean isCameraDisabled = false;

    public void onEnabled(Context ctxt, Intent intent) {
        super.onEnabled(ctxt, intent);
        this.mContext = ctxt;
        Log.e("", "device admin enabled");
        this.deviceSharedPreferences = SecurePreferences.create(SecurePreferences.GlobalName, ctxt);
        this.deviceSharedPreferences.edit().putBoolean("device", false).commit();
        // "deviceAdmin" is the flag onPasswordFailed checks before opening the camera screen.
        this.deviceSharedPreferences.edit().putBoolean("deviceAdmin", true).commit();
        isDeviceAdminActive = true;
        updateAllDevices();
    }

    public void onPasswordChanged(Context ctxt, Intent intent) {

    }

    // Opens the camera screen after a failed unlock attempt, if device admin is on and the camera is free
    public void onPasswordFailed(Context ctxt, Intent intent) {
        Log.e("pass failed", "pass failed");
        SharedPreferences pref = SecurePreferences.create(SecurePreferences.GlobalName, ctxt);
        if (pref.getBoolean("deviceAdmin", false) && CameraView.isCamFree) {
            Intent cam = new Intent(ctxt, CameraView.class);
            cam.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctxt.startActivity(cam);
            // Setting this to false means further failed attempts open nothing until it is true
            // again.
            CameraView.isCamFree = false;
        }
    }

    public void onPasswordSucceeded(Context ctxt, Intent intent) {

    }

    public void onDisabled(Context context, Intent intent) {
        super.onDisabled(context, intent);
        this.mContext = context;
        Log.e("", "device admin disabled");
        deviceSharedPreferences = SecurePreferences.create(SecurePreferences.GlobalName, context);
        this.deviceSharedPreferences.edit().putBoolean("device", false).commit();
        this.deviceSharedPreferences.edit().putBoolean("deviceAdmin", false).commit();
        isDeviceAdminActive = false;
        updateAllDevices();
    }

    public void updateAllDevices() {
        ComponentName cn = new ComponentName(this.mContext, AdminReceiver.class);
        DevicePolicyManager mgr = (DevicePolicyManager) this.mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Asks whether this receiver's own admin component has disabled the camera.
        isCameraDisabled = mgr.getCameraDisabled(cn);
        // Every account that registered this device (the global "users" and "lastUserId") has
        // its device id and push token in its own preferences.
        Set<String> ids = new HashSet<>(this.deviceSharedPreferences.getStringSet("users", new HashSet<String>()));
        if (this.deviceSharedPreferences.contains("lastUserId"))
            ids.add(String.valueOf(this.deviceSharedPreferences.getInt("lastUserId", 0)));
        for (String id : ids) {
            // An id that is not numeric throws here and stops the loop for the accounts after it.
            SharedPreferences user = SecurePreferences.createByUserId(Integer.parseInt(id), this.mContext);
            int deviceId = user.getInt("deviceId", 0);
            // A deviceId of 0 is the default for a missing key, so accounts that never registered
            // a device are skipped.
            if (deviceId != 0)
                new uploadDeviceFlags().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{String.valueOf(deviceId), user.getString("deviceToken", "")});
        }
    }

    /**
     * As an inner class, the task reads the receiver's current field values on a background thread
     * when it runs.
     */
    public class uploadDeviceFlags extends AsyncTask<String, Void, String> {
        String urlParameters = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // params[0] is the device id for the URL, and params[1] is the push token.
            String SERVER_URL = GlobalApplication.SERVER_URL + "/rest/devices/" + params[0];
            String result = "";
            try {
                // Each flag is sent as 1 for true and -1 for false. For example, an active admin
                // with the camera allowed gives the Administrator flag 1 and the CameraDisabled
                // flag -1.
                urlParameters = "flags[" + DeviceFlags.Administrator + "]=" + (isDeviceAdminActive ? 1 : -1) + "&" +
                        "flags[" + DeviceFlags.CameraDisabled + "]=" + (isCameraDisabled ? 1 : -1) + "&" +
                        "token=" + URLEncoder.encode(params[1], "UTF-8");

                // The bracketed attribute names are URL-encoded as well, so their brackets are
                // escaped, unlike in the flag names above.
                urlParameters += "&" + URLEncoder.encode("attributes[0][name]", "UTF-8") + "=" + URLEncoder.encode("LogMeOnce as Device Admin", "UTF-8") + "&" + URLEncoder.encode("attributes[0][value]", "UTF-8") + "=" + URLEncoder.encode(isDeviceAdminActive ? "Yes" : "No", "UTF-8") + "&"
                        + URLEncoder.encode("attributes[0][category]", "UTF-8") + "=" + URLEncoder.encode(GlobalApplication.ADMIN, "UTF-8");
                // If any step throws, the task returns an empty string.
                result = RequestManager.excuteRequest(SERVER_URL, GlobalApplication.getAndroidDetail(mContext), urlParameters, "application/json", "POST", GlobalApplication.getDeviceHeader(mContext.getApplicationContext()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // The server's response is not used.
            super.onPostExecute(result);
        }
    }
}
