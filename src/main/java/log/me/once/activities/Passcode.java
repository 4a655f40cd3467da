/*
 * Sets up the passcode settings screen. It builds the base layout with the fan menu, shows or
 * hides the banner ad according to GlobalApplication.showAds, and wires the menu button to open
 * the navigation drawer.
 */
package log.me.once.activities;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Switch;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import log.me.once.R;
import log.me.once.helpers.GlobalApplication;

public class Passcode extends FanBaseActivity2{

	private CheckBox chk_passcode_enabled, chk_passcode_enabled_on_exit;
	private Switch chk_passcode_enabled_switch, chk_passcode_enabled_on_exit_switch;
	ListView listview;
	LinearLayout llMain; ScrollView scroll_passcode_settings;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initBasecontrols(R.layout.passcode_settings, R.layout.fan);
        MobileAds.initialize(Passcode.this);
        AdView adViewGoogle = (AdView) findViewById(R.id.adViewGoogle);
        if(!GlobalApplication.showAds)
            adViewGoogle.setVisibility(View.GONE);
        else{
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            adViewGoogle.loadAd(adRequest);
        }
		scroll_passcode_settings = (ScrollView)findViewById(R.id.scroll_passcode_settings);
		// Here fanmenu is an ImageView and always opens the drawer, since this screen has no
		// nested level to return from.
		final ImageView fanmenu = (ImageView) findViewById(R.id.fanmenu);
        fanmenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                drawerLayout.openDrawer(drawerView);
            }
        });
		
		// The main layout and the scroll view are looked up after the ad and menu setup.
		llMain=(LinearLayout)findViewById(R.id.main_layout_passcode_settings);
		
		int sdk  = Build.VERSION.SDK_INT;
	}
	
}
