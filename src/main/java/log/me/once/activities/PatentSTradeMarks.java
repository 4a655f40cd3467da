/*
 * Displays a patents and trademarks page inside the drawer layout that FanBaseActivity2 sets up,
 * with the app's version name appended to a label. The menu icon opens the drawer. The home icon
 * and the back key both pause all Browser web views, set Dashboard.isMobileDashboard to true and
 * Dashboard.doGrid to false, flag Starting.goToDashBoard, and switch Starting to tab 0.
 */
package log.me.once.activities;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import log.me.once.R;

public class PatentSTradeMarks extends FanBaseActivity2 {
    private ImageView imgHome;
    private  TextView tv_app_version;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflates the page and drawer layouts; the findViewById calls below rely on this running
        // first.
        initBasecontrols(R.layout.patent_trademarks,R.layout.fan);

        ImageView fanmenu = (ImageView) findViewById(R.id.fanmenu);
        fanmenu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(drawerView);

            }
        });

        imgHome = (ImageView) findViewById(R.id.img_home);
        // Sends home-icon taps to this class's onClick override, which calls the base handler
        // first.
        imgHome.setOnClickListener(this);


        try {
            // Reads versionName from the installed package. A NameNotFoundException is only
            // logged, and the version label keeps its layout text.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            tv_app_version = (TextView)findViewById(R.id.app_version);
            tv_app_version.setText(getString(R.string.AboutActivity_VersionText) + " " + pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        if (v.getId() == R.id.img_home) {
            Browser.PauseAllWebviews();
            Dashboard.isMobileDashboard = true;
            Dashboard.doGrid = false;
            Starting.goToDashBoard = true;
            Starting.switchTab(0);
        }

    }

    @Override
    public void onBackPressed() {
        // Back does not finish this activity; it runs the same steps as the home icon.
        Browser.PauseAllWebviews();
        Dashboard.isMobileDashboard = true;
        Dashboard.doGrid = false;
        Starting.goToDashBoard = true;
        Starting.switchTab(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides the host's tab bar each time this page comes to the front.
        Starting.hideTab();
    }
}
