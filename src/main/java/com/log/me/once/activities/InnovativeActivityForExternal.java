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

import com.log.me.once.R;

/**
 * Same background handling as InnovativeActivity, but it also swaps the background when the
 * orientation changes in place.
 */
public class InnovativeActivityForExternal extends FanBaseActivity
{

	LinearLayout mainLayout;

	private BitmapDrawable bgLogoPanel;
	private Bitmap backgroundLogoPanel;
	private RelativeLayout logoPanel;

	@Override
	protected void onPause()
	{
		super.onPause();
	}



	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();


	}

	@Override
	protected void onBackAction()
	{
		// Closes the screen instead of switching tabs.
		finish();

	}



	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		initBasecontrols(R.layout.innovative, R.layout.fan);

		PackageInfo pinfo = null;
		try
		{
			pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.version))
			.setText("Version: " + pinfo.versionName);
		// access the menu in the corner for fan mode
		((LinearLayout) findViewById(R.id.fanmenu))
			.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{

					drawerLayout.openDrawer(drawerView);

				}
			});

		mainLayout = (LinearLayout) findViewById(R.id.main_layout_innovative);
		logoPanel = (RelativeLayout) findViewById(R.id.top_about_logmeonce);

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			setBackgroundLogoPanel(logoPanel, R.drawable.clouds_landscape);

		}
		else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			setBackgroundLogoPanel(logoPanel, R.drawable.clouds);
		}

	}


	/**
	 * Overrided method onConfigurationChanged to set the respective background
	 * images according to the device orientation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Called only for configuration changes this activity handles itself; the bitmap is
		// swapped without recreating the activity, and other orientations keep the current one.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			setBackgroundLogoPanel(logoPanel, R.drawable.clouds_landscape);

		}
		else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			setBackgroundLogoPanel(logoPanel, R.drawable.clouds);
		}
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Load a bitmap for the background.
	 * 
	 * @param resourceId the source resource id for the image
	 */
	public void loadBackgroundLogoPanel(int resourceId)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		// ARGB_4444 takes 2 bytes per pixel instead of 4, so a 1000×500 image needs about 1 MB
		// rather than 2 MB.
		options.inPreferredConfig = Bitmap.Config.ARGB_4444;

		InputStream inputStream = getResources().openRawResource(resourceId);
		try
		{
			backgroundLogoPanel = BitmapFactory
				.decodeStream(inputStream, null, options);
		}
		finally
		{
			try
			{
				inputStream.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		bgLogoPanel = new BitmapDrawable(backgroundLogoPanel);
		logoPanel.setBackgroundDrawable(bgLogoPanel);
	}

	/**
	 * Unload a bitmap of the background.
	 */
	public void unloadBackgroundLogoPanel()
	{
		if (logoPanel != null)
		{
			// Detached before recycling so the view never draws a recycled bitmap.
			logoPanel.setBackgroundDrawable(null);
		}
		// Both bitmap fields are assigned together on load, so this check also guards the recycle
		// call.
		if (bgLogoPanel != null)
		{
			backgroundLogoPanel.recycle();
		}

		bgLogoPanel = null;
	}

	/**
	 * Releases current background and replaces it with a new one. <br/>
	 * We need several calls in a specific order.
	 * 
	 * @param view the RelativeLayout to be background.
	 * @param sourceResource the source for the background.
	 */
	public void setBackgroundLogoPanel(RelativeLayout view, int sourceResource)
	{
		// Unload acts on the previous panel before the field is replaced; the new bitmap is then
		// bound to the given view.
		this.unloadBackgroundLogoPanel();
		logoPanel = view;
		this.loadBackgroundLogoPanel(sourceResource);

	}

}
