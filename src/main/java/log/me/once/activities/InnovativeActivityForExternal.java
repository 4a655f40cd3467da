/*
 * Builds the about screen without ads or analytics. After the base class sets up the layout and
 * drawer, it shows the version name, wires the menu icon to open the drawer and sets an
 * orientation-specific bitmap background on the top panel. onConfigurationChanged swaps that
 * background when the system delivers an orientation change to the running activity. It uses the
 * same unload-then-load sequence in setBackgroundLogoPanel, so the old bitmap is recycled before
 * the new one is decoded. Back finishes the activity instead of switching tabs.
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

import java.io.IOException;
import java.io.InputStream;

import log.me.once.R;

/**
 * About screen variant without ads; finishes on back instead of switching tabs.
 */
public class InnovativeActivityForExternal extends FanBaseActivity {

    LinearLayout mainLayout;
    private RelativeLayout logoPanel;
    private BitmapDrawable bgLogoPanel;
    private Bitmap backgroundLogoPanel;

    protected void onPause() {
        super.onPause();
    }

    protected void onResume() {
        super.onResume();
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public void onBackPressed() {
        // Does not call super; finish closes only this activity.
        finish();
    }

    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        initBasecontrols(R.layout.innovative, R.layout.fan);
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextView tv_app_version = (TextView) findViewById(R.id.version);
        // The label prefix is fixed English text here, not a string resource, so it is not
        // localized like the other about screen.
        tv_app_version.setText("Version: " + pInfo.versionName);
        LinearLayout fanmenu = (LinearLayout) findViewById(R.id.fanmenu);

        fanmenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                drawerLayout.openDrawer(drawerView);
            }
        });
        mainLayout = (LinearLayout) findViewById(R.id.main_layout_innovative);
        logoPanel = (RelativeLayout) findViewById(R.id.top_about_logmeonce);
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setBackgroundLogoPanel(logoPanel, R.drawable.clouds_landscape);
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setBackgroundLogoPanel(logoPanel, R.drawable.clouds);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // Swaps the background before calling super, reusing the current logoPanel; orientations
        // other than landscape and portrait keep whatever background is already set.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setBackgroundLogoPanel(logoPanel, R.drawable.clouds_landscape);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setBackgroundLogoPanel(logoPanel, R.drawable.clouds);
        }
        super.onConfigurationChanged(newConfig);
    }

    public void loadBackgroundLogoPanel(int id) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Two bytes per pixel, half the default ARGB_8888 footprint: an 800x400 image needs about
        // 640 KB instead of 1.28 MB.
        options.inPreferredConfig = Bitmap.Config.ARGB_4444;
        InputStream is = getResources().openRawResource(id);
        try {
            backgroundLogoPanel = BitmapFactory.decodeStream(is, null, options);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        bgLogoPanel = new BitmapDrawable(backgroundLogoPanel);

        logoPanel.setBackgroundDrawable(bgLogoPanel);
    }

    public void unloadBackgroundLogoPanel() {
        if (logoPanel != null) {
            // Clearing the view's drawable before recycle keeps the view from drawing a freed
            // bitmap.
            logoPanel.setBackgroundDrawable(null);
        }
        // bgLogoPanel is set only after a decode and is cleared below. An unload before any load,
        // or a second unload in a row, therefore skips recycle.
        if (bgLogoPanel != null) {
            backgroundLogoPanel.recycle();
        }

        bgLogoPanel = null;
    }

    public void setBackgroundLogoPanel(RelativeLayout panel, int sourceid) {
        // Unload, reassign, then load: the old bitmap is released before the new decode, so
        // orientation changes do not stack bitmaps.
        unloadBackgroundLogoPanel();
        logoPanel = panel;
        loadBackgroundLogoPanel(sourceid);
    }
}
