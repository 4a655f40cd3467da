package com.log.me.once.ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.log.me.once.R;
import com.log.me.once.helpers.GlobalApplication;

/**
 * Shows the banner of a screen: an AdView from the layout, or a container (the "layad" layouts)
 * that gets a new AdView. Hidden when the user's licence has no ads (GlobalApplication.showAds).
 */
public class AdBannerControl {
    private final Activity activity;
    private AdView adView;

    public AdBannerControl(Activity activity) {
        this.activity = activity;
    }

    public void loadBanner(View view) {
        if (view == null)
            return;

        if (!GlobalApplication.showAds) {
            view.setVisibility(View.GONE);
            return;
        }

        if (view instanceof AdView) {
            adView = (AdView) view;
        } else if (view instanceof ViewGroup) {
            adView = new AdView(activity);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(activity.getString(R.string.banner_ad_unit_id));
            ((ViewGroup) view).removeAllViews();
            ((ViewGroup) view).addView(adView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            return;
        }
        view.setVisibility(View.VISIBLE);
        adView.loadAd(new AdRequest.Builder().build());
    }
}
