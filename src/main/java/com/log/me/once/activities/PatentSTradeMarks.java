/*
 * Shows an info screen with the app's version name, built on a drawer-based base activity. The
 * home icon and the back action take the same route to the dashboard: pause the web views, set
 * static flags on Dashboard and Starting, then switch to tab 0.
 */
package com.log.me.once.activities;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.log.me.once.R;

public class PatentSTradeMarks extends FanBaseActivity2 {
    private TextView tv_app_version;
    private ImageView imgHome;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initBasecontrols(R.layout.patent_trademarks, R.layout.fan);

        ((ImageView) findViewById(R.id.fanmenu)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // drawerLayout and drawerView are inherited from the base activity rather than
                // looked up here.
                drawerLayout.openDrawer(drawerView);
            }
        });

        imgHome = (ImageView) findViewById(R.id.img_home);
        // The activity itself is the listener, so taps land in onClick below, which first passes
        // them to the base class.
        imgHome.setOnClickListener(this);

        try {
            // The version comes from the app's own package info; if the lookup throws
            // NameNotFoundException, the version text keeps its layout default.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

            tv_app_version = (TextView) findViewById(R.id.app_version);
            tv_app_version.setText(getString(R.string.AboutActivity_VersionText) + " " + packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.img_home: {

                Browser.PauseAllWebviews();
                Dashboard.isMobileDashboard = true;
                Dashboard.doGrid = false;
                Starting.goToDashBoard = true;
                // The flags are set before switchTab(0) runs, so they are already in place when
                // the tab changes.
                Starting.switchTab(0);
            }
            break;
        }
    }

    @Override
    protected void onBackAction() {
        // Back does not finish this screen; it returns to the dashboard tab exactly as the home
        // icon does.
        Browser.PauseAllWebviews();
        Dashboard.isMobileDashboard = true;
        Dashboard.doGrid = false;
        Starting.goToDashBoard = true;
        Starting.switchTab(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the tab bar is hidden again when the user comes back from
        // another screen.
        Starting.hideTab();
    }
}
