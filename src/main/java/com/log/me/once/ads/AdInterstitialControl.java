package com.log.me.once.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.log.me.once.R;
import com.log.me.once.helpers.GlobalApplication;

/**
 * The full-screen ad shown when the dashboard opens. With ads on it shows an ad in a dialog that
 * a tap closes; the listener runs once it is closed, or at once when no ad is shown.
 */
public class AdInterstitialControl {

    public interface OnCompleteListener {
        void onComplete();
    }

    private static AdInterstitialControl instance;

    private Activity activity;
    private OnCompleteListener listener;

    private AdInterstitialControl(Activity activity) {
        this.activity = activity;
    }

    /**
     * One control per screen: a new activity replaces the one kept from before.
     */
    public static AdInterstitialControl getInstance(Activity activity) {
        if (instance == null || instance.activity != activity)
            instance = new AdInterstitialControl(activity);
        return instance;
    }

    public void setOnCompleteListener(OnCompleteListener listener) {
        this.listener = listener;
    }

    public void show() {
        if (!GlobalApplication.showAds || activity.isFinishing()) {
            complete();
            return;
        }

        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        AdView adView = new AdView(activity);
        adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        adView.setAdUnitId(activity.getString(R.string.banner_ad_unit_id));
        adView.loadAd(new AdRequest.Builder().build());
        adView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(adView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                complete();
            }
        });
        dialog.show();
    }

    private void complete() {
        if (instance == this)
            instance = null;
        if (listener != null)
            listener.onComplete();
    }
}
