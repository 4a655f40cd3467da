/*
 * Builds the passcode settings screen on FanBaseActivity2. It inflates the settings layout
 * together with the fan layout, loads a Google banner ad into its view, and lets the menu icon
 * open the drawer.
 */
package com.log.me.once.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;

import com.google.android.gms.ads.AdView;
import com.log.me.once.R;
import com.log.me.once.ads.AdBannerControl;

public class Passcode extends FanBaseActivity2 {

    AdBannerControl adBanner;
    private CheckBox chk_passcode_enabled;
    private CheckBox chk_passcode_enabled_on_exit;
    private Switch chk_passcode_enabled_switch;
    private Switch chk_passcode_enabled_on_exit_switch;
    ScrollView scroll_passcode_settings;
    LinearLayout llMain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Views are looked up only after this call, which receives both layouts.
        initBasecontrols(R.layout.passcode_settings, R.layout.fan);
        adBanner = new AdBannerControl(this);
        AdView mAdView = (AdView) findViewById(R.id.adViewGoogle);
        adBanner.loadBanner(mAdView);
        scroll_passcode_settings = (ScrollView) findViewById(R.id.scroll_passcode_settings);

        ImageView fanmenu = findViewById(R.id.fanmenu);
        fanmenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // drawerLayout and drawerView are used without being declared here; they belong to
                // the base activity.
                drawerLayout.openDrawer(drawerView);
            }
        });

        llMain = (LinearLayout) findViewById(R.id.main_layout_passcode_settings);
    }

}
