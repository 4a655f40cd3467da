package com.log.me.once.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.log.me.once.R;
import com.log.me.once.ads.AdBannerControl;

public class RateUs extends FanBaseActivity2 {

    AdBannerControl adBanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initBasecontrols(R.layout.rate_lmo, R.layout.fan);
        adBanner = new AdBannerControl(this);
        adBanner.loadBanner((AdView) findViewById(R.id.adViewGoogle));
        TextView txtLeaveReview = (TextView) findViewById(R.id.txtLeaveReview);
        txtLeaveReview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
            }
        });
        TextView txtNoThanks = (TextView) findViewById(R.id.txtNoThanks);
        txtNoThanks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Starting.switchTab(3);
            }
        });
        ImageView fanmenu = (ImageView) findViewById(R.id.fanmenu);
        fanmenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Starting.switchTab(3);
            }
        });
    }

    @Override
    protected void onBackAction() {
        // Back leads to the same tab 3 as No thanks and the fan menu, so every way out of this
        // screen ends in one place.
        Starting.switchTab(3);
    }

}
