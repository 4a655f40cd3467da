/*
 * Background task that reports to the server, for the stored device id, a bit mask of the unlock
 * methods set up in preferences. The constructor takes a snapshot of the preferences;
 * doInBackground builds the form body and sends it, printing and swallowing any error.
 */
package com.log.me.once.http.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.helpers.RequestManager;

import java.net.URLEncoder;

public class DeviceVerificationUpdate extends AsyncTask<String, Void, Void> {

    protected Context context;
    protected int deviceId;
    protected String deviceToken;
    protected int verifications;

    /**
     * Bit flags combined with OR, so PIN and Fingerprint together give 1 | 2 = 3.
     */
    public static class DeviceVerification {
        public static int PIN = 1 << 0;
        public static int Fingerprint = 1 << 1;
        public static int Face = 1 << 2;
    }

    public DeviceVerificationUpdate(Context context, SharedPreferences preferences) {
        this.context = context;
        this.deviceId = preferences.getInt("deviceId", 0);
        this.deviceToken = preferences.getString("deviceToken", null);
        this.verifications = 0;

        if (preferences.contains("pin"))
            verifications |= DeviceVerification.PIN;
        if (preferences.contains("biometrics") || preferences.getBoolean("fingerprint", false))
            verifications |= DeviceVerification.Fingerprint;
    }

    @Override
    protected Void doInBackground(String... params) {
        // 0 is the default when no deviceId is stored, and then nothing is sent.
        if (deviceId == 0)
            return null;
        String url = GlobalApplication.SERVER_URL + "/rest/devices/" + deviceId;
        try {
            // Example body: "verifications=3&token=" followed by the URL-encoded token; the token
            // part is left out when none is stored.
            String content = "verifications=" + verifications;
            if (deviceToken != null)
                content += "&token=" + URLEncoder.encode(deviceToken, "UTF-8");
            RequestManager.excuteRequest(url, GlobalApplication.userAgent, content, "application/json", "POST", GlobalApplication.getDeviceHeader(context));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
