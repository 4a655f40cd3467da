package com.log.me.once.ads;

import android.app.Activity;

import com.google.android.gms.ads.MobileAds;
import com.log.me.once.helpers.GlobalApplication;

/**
 * Initialises the ads SDK once ads are allowed (consent gathered), then tells the screen so it can
 * load its banner and interstitial.
 */
public class AdsLoader {

    public interface OnInitializationCompleteListener {
        void onInitializationCompleteListener();
    }

    public static void initialize(final Activity activity, final OnInitializationCompleteListener listener) {
        if (GlobalApplication.showAds)
            MobileAds.initialize(activity);

        if (listener != null)
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onInitializationCompleteListener();
                }
            });
    }
}
