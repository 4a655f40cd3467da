/*
 * Shows the about screen inside the fan-menu base activity. It fills in the installed version
 * name, shows or hides the ad banner by GlobalApplication.showAds, wires the menu button to open
 * the drawer, and picks a clouds background for the logo panel by orientation. The background goes
 * through setBackgroundLogoPanel, which unloads the old bitmap before decoding the new one.
 */
package com.log.me.once.activities;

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

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import com.log.me.once.R;
import com.log.me.once.helpers.GlobalApplication;

public class AboutLogmeOnce extends FanBaseActivity2 {
	TextView tv_app_version;
	LinearLayout mainLayout;
	private BitmapDrawable bgLogoPanel;
	private Bitmap backgroundLogoPanel;
	private RelativeLayout logoPanel;

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so returning to this screen also calls Starting.hideTab.
		Starting.hideTab();
	}

	@Override
	public void onBackPressed() {
		// Back does not finish this activity; it asks Starting to switch to tab 0.
		Starting.switchTab(0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before super.onCreate, because window features have to be requested before
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		initBasecontrols(R.layout.about_logmeonce, R.layout.fan);

		AdView adViewGoogle = (AdView) findViewById(R.id.adViewGoogle);
		if (!GlobalApplication.showAds) {
			adViewGoogle.setVisibility(View.GONE);
		} else {
			
			AdRequest adRequest = new AdRequest.Builder().build();
			// Start loading the ad in the background.
			adViewGoogle.loadAd(adRequest);
		}
		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		tv_app_version = (TextView) findViewById(R.id.app_version);
		tv_app_version.setText(getString(R.string.AboutActivity_VersionText) + " " + pInfo.versionName);
		LinearLayout fanmenu = (LinearLayout) findViewById(R.id.fanmenu);
		fanmenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				drawerLayout.openDrawer(drawerView);

			}
		});
		mainLayout = (LinearLayout) findViewById(R.id.main_layout_about_logmeonce);

		logoPanel = (RelativeLayout) findViewById(R.id.top_about_logmeonce);
		
		// Orientations other than landscape and portrait leave the panel with no background.
		if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) {
			setBackgroundLogoPanel(logoPanel, R.drawable.clouds_landscape);
		}else if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){
			setBackgroundLogoPanel(logoPanel, R.drawable.clouds);
		}	
	
	}

	/*Loads the background Image*/
	public void loadBackgroundLogoPanel(int resID) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// ARGB_4444 uses 2 bytes per pixel instead of the 4 of ARGB_8888.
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

	/*Remove the background image */
	public void unloadBackgroundLogoPanel() {
		if(logoPanel != null)
		logoPanel.setBackgroundDrawable(null);
		// A non-null bgLogoPanel marks that backgroundLogoPanel holds a bitmap from an earlier
		// load; on the first call both are null and only the panel background is cleared.
		if (bgLogoPanel != null)
		{
			backgroundLogoPanel.recycle();
		}
		bgLogoPanel = null;
	}

	/*Set the background image */
	public void setBackgroundLogoPanel(RelativeLayout panel, int resID) {
		// Unloading first detaches and recycles the old bitmap, so the view does not draw a
		// recycled bitmap and the old one is freed before the new one is decoded.
		unloadBackgroundLogoPanel();
		logoPanel = panel;
		loadBackgroundLogoPanel(resID);
	}
}
