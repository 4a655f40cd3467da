/*
 * Shows the about screen on the fan base activity with no ads and no tab calls; back just finishes
 * it, and it reloads the clouds background itself when the orientation changes. Load, unload and
 * set work as a trio: unload detaches and recycles the previous bitmap, then the new image is
 * decoded as ARGB_4444 and attached to the logo panel.
 */
package com.log.me.once.activities;

import android.annotation.SuppressLint;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import com.log.me.once.R;

@SuppressLint("HandlerLeak")
public class AboutLogmeOnceForExternal extends FanBaseActivity {
	TextView tv_app_version;
	LinearLayout mainLayout;
	private BitmapDrawable bgLogoPanel;
	private Bitmap backgroundLogoPanel;
	private RelativeLayout logoPanel;

	/**
	 * onPause, onResume and onDestroy only call through to super.
	 */
	protected void onPause() {
		super.onPause();
	}

	
	@Override
	protected void onResume() {
		super.onResume();
	}

	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		initBasecontrols(R.layout.about_logmeonce, R.layout.fan);

		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		tv_app_version = (TextView) findViewById(R.id.app_version);
		// The label prefix is a fixed string here rather than a string resource.
		tv_app_version.setText("Version: " + pInfo.versionName);
		
		View fanmenu = findViewById(R.id.fanmenu);
		fanmenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				drawerLayout.openDrawer(drawerView);

			}
		});
		mainLayout = (LinearLayout) findViewById(R.id.main_layout_about_logmeonce);

		logoPanel = (RelativeLayout) findViewById(R.id.top_about_logmeonce);

		if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) {
			setBackgroundLogoPanel(logoPanel, R.drawable.clouds_landscape);
		}else if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){
			setBackgroundLogoPanel(logoPanel, R.drawable.clouds);
		}	
	}
	
	/**
	 * Called only when the activity declares that it handles configuration changes itself;
	 * otherwise the activity is recreated and onCreate picks the background.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		 // Reads the orientation from newConfig, which carries the configuration being switched
		 // to.
		 if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			 setBackgroundLogoPanel(logoPanel, R.drawable.clouds_landscape);
		    } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
		    	 setBackgroundLogoPanel(logoPanel, R.drawable.clouds);
		    }
	}

	public void loadBackgroundLogoPanel(int resID) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_4444;
		InputStream is = getResources().openRawResource(resID);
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

	/**
	 * Recycling is keyed on bgLogoPanel; once loaded, both fields are set together, so the check
	 * stands for backgroundLogoPanel too.
	 */
	public void unloadBackgroundLogoPanel() {
		if(logoPanel != null)
			logoPanel.setBackgroundDrawable(null);
		if (bgLogoPanel != null) {
			backgroundLogoPanel.recycle();
		}
		bgLogoPanel = null;
	}

	/**
	 * Order matters: the old panel's background is cleared and its bitmap recycled before
	 * logoPanel is replaced and the new image loaded.
	 */
	public void setBackgroundLogoPanel(RelativeLayout panel, int resID) {
		unloadBackgroundLogoPanel();
		logoPanel = panel;
		loadBackgroundLogoPanel(resID);
	}
}
