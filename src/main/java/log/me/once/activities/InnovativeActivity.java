/*
 * Builds the about screen. After the base class sets up the layout and drawer, it shows the app
 * version name, shows a banner ad or hides it according to GlobalApplication.showAds, and wires
 * the menu icon to open the drawer. The top panel gets a decoded bitmap background chosen by the
 * current orientation. setBackgroundLogoPanel manages that background: it unloads the old bitmap
 * before loadBackgroundLogoPanel decodes the new one. Back switches to tab 0 through Starting
 * instead of finishing.
 */
package log.me.once.activities;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.io.InputStream;

import log.me.once.R;
import log.me.once.helpers.GlobalApplication;
import log.me.once.utils.FirebaseEvents;

/**
 * About screen
 */

public class InnovativeActivity extends FanBaseActivity2 {

    LinearLayout mainLayout;
    private RelativeLayout logoPanel;
    private BitmapDrawable bgLogoPanel;
    private Bitmap backgroundLogoPanel;

    protected void onResume() {
        super.onResume();
    }
    /**
     * Does not call super, so back never finishes this activity; it asks Starting to switch to tab
     * 0 instead.
     */
    public void onBackPressed() {
        Starting.switchTab(0);
    }

    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        FirebaseEvents.addFirebaseEvent(this, "INNOVATIVE_TRADITIONS", new Bundle());
        initBasecontrols(R.layout.innovative, R.layout.fan);
        AdView adViewGoogle = (AdView) findViewById(R.id.adViewGoogle);
        if (!GlobalApplication.showAds) {
            adViewGoogle.setVisibility(View.GONE);
        } else {
            AdRequest adRequest = new AdRequest.Builder().build();
            adViewGoogle.loadAd(adRequest);
        }

        PackageInfo pInfo = null;
        try {
            // Flag 0 requests only the basic package data, which includes versionName.
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextView tv_app_version = (TextView) findViewById(R.id.version);
        tv_app_version.setText(getString(R.string.AboutActivity_VersionText) + pInfo.versionName);
        LinearLayout fanmenu = (LinearLayout) findViewById(R.id.fanmenu);
        fanmenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                drawerLayout.openDrawer(drawerView);
            }
        });


        mainLayout = (LinearLayout) findViewById(R.id.main_layout_innovative);
        logoPanel = (RelativeLayout) findViewById(R.id.top_about_logmeonce);
        // Only landscape and portrait choose an image; any other orientation value leaves the
        // panel without a background.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setBackgroundLogoPanel(logoPanel, R.drawable.clouds_landscape);
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setBackgroundLogoPanel(logoPanel, R.drawable.clouds);
        }
    }

    public void loadBackgroundLogoPanel(int id) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // ARGB_4444 uses 2 bytes per pixel instead of 4 for the default ARGB_8888, so a 1000x500
        // image takes about 1 MB rather than 2 MB. The decoder treats this setting as a preference
        // only.
        options.inPreferredConfig = Bitmap.Config.ARGB_4444;
        InputStream logoStream = getResources().openRawResource(id);
        try {
            backgroundLogoPanel = BitmapFactory.decodeStream(logoStream, null, options);
        } finally {
            try {
                logoStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        bgLogoPanel = new BitmapDrawable(backgroundLogoPanel);

        logoPanel.setBackgroundDrawable(bgLogoPanel);
    }

    public void unloadBackgroundLogoPanel() {
        if (logoPanel != null) {
            // Detaches the drawable before recycling, so the view never draws a recycled bitmap.
            logoPanel.setBackgroundDrawable(null);
        }

        // bgLogoPanel is null before the first load and after each unload. This check therefore
        // skips recycling when nothing is loaded and avoids recycling the same bitmap twice.
        if (bgLogoPanel != null) {
            backgroundLogoPanel.recycle();
        }

        bgLogoPanel = null;
    }

    public void setBackgroundLogoPanel(RelativeLayout panel, int sourceid) {
        // Unloading first frees the previous bitmap before the next one is decoded, so at most one
        // background bitmap is held at a time.
        unloadBackgroundLogoPanel();
        logoPanel = panel;
        loadBackgroundLogoPanel(sourceid);
    }
}
