/*
 * Runs a screen whose side drawer menu reaches the rest of the app. onCreate sets up the
 * device-admin switch, the license label and the drawer. initBasecontrols must then run before
 * onResume: it inflates the screen's own layout into llMainLayout and routes every menu entry to
 * the shared onClick. onClick dispatches on view identity. It switches tabs through Starting,
 * launches activities, sets static flags on Dashboard, Starting and Setting before starting
 * Starting, or toggles expandable sections. Enabling device admin passes through a confirmation
 * dialog, the system add-admin screen and onActivityResult, which keeps the switch and its label
 * in step.
 */
package com.log.me.once.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.log.me.once.R;
import com.log.me.once.autofill.ui.MainActivityAuttofill;
import com.log.me.once.extension.Config;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.models.Branding;
import com.log.me.once.roundimage.RoundedTransformationBuilder;
import com.log.me.once.utils.ApplicationUtils;
import com.log.me.once.utils.Constants;
import com.log.me.once.utils.FirebaseEvents;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.util.Locale;

public class FanBaseActivity2 extends BaseAppPauseActivity implements View.OnClickListener {
	public LinearLayout llMainLayout;
	//LogMeOnce
	LinearLayout logmeonce_expand;
	LinearLayout llyoutMenu;
	//Settings
	LinearLayout setting;
	/**
	 * Expanded settings panel; onClick on setting swaps it with llyoutMenu, and onResume resets it
	 * to hidden.
	 */
	LinearLayout setting_expand;
	//Device Admin
	int DEVICE_ADMIN_INTENT=666;
	Switch toggle_admin;
	/**
	 * Admin component built from AdminReceiver; the same instance is checked, added and removed so
	 * all three calls refer to one receiver.
	 */
	ComponentName cn;
	DevicePolicyManager mgr;
	TextView txtAdmin, txtLicense;
	//Views
	LinearLayout ll_secure_notes;
	LinearLayout ll_secure_wallet;
	//Anti Theft Protector
	LinearLayout ll_antitheft;
	LinearLayout ll_identity_theft_protector;
	//Views
	LinearLayout ll_dark_web_monitoring;
	LinearLayout ll_ScanQRCode;
	LinearLayout view_id_protector;
	//Password Generator
	LinearLayout ll_password_gen;
	//Home
	LinearLayout ivHome;
	private ImageView ivLogo;
    private LinearLayout tv_logout;
	public DrawerLayout drawerLayout;
	public View drawerView;
	TextView textSelection;
	LinearLayout views;
	LinearLayout views_expand;
	LinearLayout medium_icon;
	
	LinearLayout detail_view;
	FrameLayout flHome;
	LinearLayout group;
	ImageView img_views;
	ImageView img_logmeonce,img_setting,img_identify_theft_protector;
	//Your Score
	LinearLayout score;
	ImageView ivBckSetting;
	private TextView tv_username;
	private TextView tv_score;
	private LinearLayout ll_profile_top;
	LinearLayout facebook;
	LinearLayout certificate;
	LinearLayout privacy;
    LinearLayout llQuickTraining;
	LinearLayout browser;
	LinearLayout help_center,ll_mugshot;
	LinearLayout profile;
	LinearLayout report,send_logs;
	LinearLayout llMugshotSettings;
    TextView tvPatent_Trademarks;
    LinearLayout llTouchID;
    LinearLayout llAutoFill;
	/**
	 * Stays null unless GlobalApplication.showAds was true when initBasecontrols ran, so
	 * isPrivacyOptionsRequired is false in that case.
	 */
	protected ConsentInformation consentInformation;
	/**
	 * Sets the JVM default locale and the resources' locale, then recreates the activity so every
	 * view is inflated again with strings for the new locale.
	 */
	void restartInLocale(Locale locale) 
	{
	    Locale.setDefault(locale);
	    Configuration configuration = new Configuration();
	    configuration.locale = locale;
	    Resources resources = getResources();
	    resources.updateConfiguration(configuration, resources.getDisplayMetrics());
	    recreate();
	}
	
	
	/**
	 * Replaces the content area: existing children of llMainLayout are removed, then LayoutID is
	 * inflated and attached to it.
	 */
	protected void changeView(int LayoutID)
	{
		try
		{
			// A failure here is only printed, so inflation still runs and appends to whatever was
			// left in the container.
			llMainLayout.removeAllViews();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	    inflater.inflate(LayoutID, llMainLayout);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Applied before setContentView so the layout inflates with the app's chosen locale
		// strings.
		GlobalApplication.setLocale(this);
		setContentView(R.layout.activity_main);
		txtAdmin=(TextView) findViewById(R.id.txtAdmin);
		txtLicense=(TextView) findViewById(R.id.txtLicense);
		// Must follow the txtLicense lookup, since it writes the edition name into that view.
		showAccountEdition();
		toggle_admin= (Switch) findViewById(R.id.toggle_admin);
		cn=new ComponentName(this, AdminReceiver.class);
		mgr=(DevicePolicyManager)getSystemService(DEVICE_POLICY_SERVICE);
		try
		{
			// The initial checked state is set before the listener is attached below, so restoring
			// it neither removes the admin nor opens the activation dialog.
			if (mgr.isAdminActive(cn))
			{
				toggle_admin.setChecked(true);
				txtAdmin.setText(getResources().getString(R.string.disable_device_admin));
				}
				else
				{
					toggle_admin.setChecked(false);
					txtAdmin.setText(getResources().getString(R.string.enable_device_admin));
				}
			}
		catch(Exception e){
			e.printStackTrace();
		}
	
		toggle_admin.setOnCheckedChangeListener((buttonView,isChecked) ->
		{
			 // Unchecking removes the admin component at once and resets the label; any failure
			 // from the policy manager is printed and swallowed.
			 if (!isChecked)
			 {

			 	  try {
			 		  mgr.removeActiveAdmin(cn);
				  }catch (Exception e){
			 	  	e.printStackTrace();
				  }
			 	  txtAdmin.setText(getResources().getString(R.string.enable_device_admin));
			 }
			else
		  {
			  // License codes below 3 are refused; from showAccountEdition, 1 (Premium free) and 2
			  // (Professional) fall here while 3, 10, 100 and higher pass. Calling
			  // setChecked(false) here re-enters this listener through the unchecked branch, which
			  // calls removeActiveAdmin inside its own try.
			  if(Config.user != null && Config.user.getLicense() < 3){
				  toggle_admin.setChecked(false);
				  txtAdmin.setText(getResources().getString(R.string.enable_device_admin));
				  ApplicationUtils.showInfoDialog(FanBaseActivity2.this,"Upgrade to Ultimate Edition to enable this feature.");
				  return;
			  }
			// The dialog is not cancelable, so the user must pick one button and the switch never
			// stays checked without a decision.
			AlertDialog.Builder builder = new AlertDialog.Builder(FanBaseActivity2.this);
			builder.setMessage(getResources().getString(R.string.enhanced_security_text))
					.setCancelable(false)
					.setPositiveButton(getResources().getString(R.string.activate), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							dialog.cancel();
							// Opens the system screen that asks the user to grant admin rights to
							// cn; the outcome comes back through onActivityResult with
							// DEVICE_ADMIN_INTENT.
							Intent addAdminIntent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
							addAdminIntent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, cn);
							addAdminIntent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "For LogMeOnce");
							startActivityForResult(addAdminIntent, DEVICE_ADMIN_INTENT);
							// The label switches optimistically before the user answers;
							// onActivityResult puts it back if the grant is declined.
							txtAdmin.setText(getResources().getString(R.string.disable_device_admin));
						}
					})
					.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
						// Cancelling unchecks the switch, which again runs the unchecked branch of
						// the listener.
						public void onClick(final DialogInterface dialog, final int id) {
							dialog.cancel();
							toggle_admin.setChecked(false);
							txtAdmin.setText(getResources().getString(R.string.enable_device_admin));
						}
					});
			builder.create().show();
		}
	});
		llMugshotSettings=(LinearLayout) findViewById(R.id.llMugshotSettings);
		llMugshotSettings.setOnClickListener(this);
		ll_mugshot=(LinearLayout) findViewById(R.id.ll_mugshot);
		ll_mugshot.setOnClickListener(this);
		llTouchID=(LinearLayout) findViewById(R.id.llTouchId);
		llTouchID.setOnClickListener(this);
		llAutoFill=(LinearLayout) findViewById(R.id.llAutoFill);
		llAutoFill.setOnClickListener(this);
		drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
		drawerView = findViewById(R.id.drawer);
		llMainLayout=(LinearLayout)findViewById(R.id.mainLayout);
	

		// The listener's callbacks have empty bodies, so opening and closing the drawer trigger no
		// extra work here.
		drawerLayout.setDrawerListener(myDrawerListener);
		drawerView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				return true; // consume touches so they don't pass through the drawer
			}
		});
	
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only the add-admin request is handled; RESULT_OK keeps the switch on, while any other
		// result code, including back navigation, resets the label and unchecks it.
		if (requestCode==DEVICE_ADMIN_INTENT) {
			if (resultCode==Activity.RESULT_OK) {

				txtAdmin.setText(getResources().getString(R.string.disable_device_admin));
			}
			else {
				txtAdmin.setText(getResources().getString(R.string.enable_device_admin));
				toggle_admin.setChecked(false);
			}
		}
	}
	/**
	 * Maps the numeric license of Config.user to an edition name for txtLicense; for example 100
	 * gives "Business" and 5 falls to the default "Unknown". Exceptions, such as a missing view,
	 * are printed and leave the text unchanged.
	 */
	private void showAccountEdition() {
		try {
			String licence = "Premium(Free)";

			if (Config.user != null) {
				switch (Config.user.getLicense()) {
					case 1:
						licence = "Premium(Free)";
						txtLicense.setText(licence);
						break;
					case 10:
						licence = "Family";
						txtLicense.setText(licence);
						break;
					case 3:
						licence = "Ultimate";
						txtLicense.setText(licence);
						break;
					case 100:
						licence = "Business";
						txtLicense.setText(licence);
						break;
					case 101:
						licence = "Corporate";
						txtLicense.setText(licence);
						break;
					case 102:
						licence = "Enterprise";
						txtLicense.setText(licence);
						break;
					case 110:
						licence = "Identity";
						txtLicense.setText(licence);
						break;
					case 2:
						licence = "Professional";
						txtLicense.setText(licence);
						break;
					case 200:
						licence = "Government";
						txtLicense.setText(licence);
						break;
					default:
						licence = "Unknown";
						txtLicense.setText(licence);
						break;
				}
			} else {
				// Without a logged-in user the label reads "Unknown" instead of the initial
				// "Premium(Free)".
				txtLicense.setText("Unknown");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inflates LayoutID into llMainLayout without clearing it first, then looks up the drawer and
	 * menu views and makes this activity their click listener. selectedMenuItem is not read here.
	 * onResume and onClick need the fields assigned here, so this must run during creation.
	 */
	public void initBasecontrols(int LayoutID, int selectedMenuItem)
	{
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	    inflater.inflate(LayoutID, llMainLayout);
	    llQuickTraining =(LinearLayout)findViewById(R.id.llQuickTraining);
		llQuickTraining.setOnClickListener(this);
		tv_logout=(LinearLayout)findViewById(R.id.tv_logout);
		tv_logout.setOnClickListener(this);
		tv_username=(TextView) findViewById(R.id.tv_username);
		tv_score=(TextView) findViewById(R.id.tv_score);
		img_views = (ImageView)findViewById(R.id.img_views);
		img_logmeonce = (ImageView)findViewById(R.id.img_logmeonce);
		img_setting = (ImageView)findViewById(R.id.img_settings);
		img_identify_theft_protector = (ImageView)findViewById(R.id.img_identify_theft_protector);
		ivBckSetting = (ImageView)findViewById(R.id.ivBckSetting);
		//Home
			ivHome = (LinearLayout)findViewById(R.id.ivHome);
			 view_id_protector= (LinearLayout)findViewById(R.id.view_id_protector);
			setting_expand= (LinearLayout)findViewById(R.id.llyoutOpenSetting);
			llyoutMenu = (LinearLayout)findViewById(R.id.llyoutMenu);
		score =(LinearLayout) findViewById(R.id.your_score);
		score.setOnClickListener(this);
		ll_profile_top =(LinearLayout) findViewById(R.id.ll_profile_top);
		ll_profile_top.setOnClickListener(this);
		facebook =(LinearLayout) findViewById(R.id.facebook);
		facebook.setOnClickListener(this);
		
		
		medium_icon = (LinearLayout)findViewById(R.id.medium_icon);
		medium_icon.setOnClickListener(this);
		detail_view = (LinearLayout)findViewById(R.id.detail_view);
		detail_view.setOnClickListener(this);

		group = (LinearLayout)findViewById(R.id.group);
		group.setOnClickListener(this);
		profile = (LinearLayout)findViewById(R.id.profile);
		profile.setOnClickListener(this);

		browser = (LinearLayout)findViewById(R.id.browser);
		browser.setOnClickListener(this);
		certificate = (LinearLayout)findViewById(R.id.certificate);
		certificate.setOnClickListener(this);
        privacy = (LinearLayout)findViewById(R.id.privacy);
        privacy.setOnClickListener(this);
		help_center = (LinearLayout)findViewById(R.id.help_center);
		help_center.setOnClickListener(this);
		report = (LinearLayout)findViewById(R.id.report);
		report.setOnClickListener(this);
		// The back arrow inside the expanded settings panel reuses the setting toggle to collapse
		// it.
		ivBckSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setting.performClick();
			}
		});
	
		ivLogo = findViewById(R.id.logo);
	
		Branding branding = Branding.getInstance();
		// Picasso loads the branding logo only when a non-empty URL exists; otherwise ivLogo keeps
		// its layout image.
		if (branding != null && branding.getLogo() != null && !branding.getLogo().isEmpty()) {
			Picasso.get().load(branding.getLogo()).into(ivLogo);
		}
		
		views_expand = (LinearLayout)findViewById(R.id.ll_views);
		views_expand.setOnClickListener(this);
		ll_secure_notes = (LinearLayout)findViewById(R.id.ll_secure_notes);
		ll_secure_notes.setOnClickListener(this);
		ll_secure_wallet = (LinearLayout)findViewById(R.id.ll_secure_wallet);
		ll_secure_wallet.setOnClickListener(this);
		
		ll_password_gen = (LinearLayout)findViewById(R.id.ll_password_gen);
		ll_password_gen.setOnClickListener(this);
		
		ll_antitheft =(LinearLayout) findViewById(R.id.ll_antitheft);
		ll_antitheft.setOnClickListener(this);
		ll_dark_web_monitoring = (LinearLayout)findViewById(R.id.ll_dark_web_monitoring);
		ll_dark_web_monitoring.setOnClickListener(this);
		ivHome.setOnClickListener(this);
	
		ll_ScanQRCode =(LinearLayout) findViewById(R.id.ll_ScanQRCode);
		ll_ScanQRCode.setOnClickListener(this);
	
		logmeonce_expand = (LinearLayout)findViewById(R.id.ll_logmeonce);
		logmeonce_expand.setOnClickListener(this);
		setting =(LinearLayout) findViewById(R.id.ll_settings);
		setting.setOnClickListener(this);
		ll_identity_theft_protector =(LinearLayout) findViewById(R.id.ll_identity_theft_protector);
		ll_identity_theft_protector.setOnClickListener(this);
		tvPatent_Trademarks=(TextView) findViewById(R.id.tv_patent_trademarks_disclaimer);
		tvPatent_Trademarks.setOnClickListener(this);
		flHome=(FrameLayout) findViewById(R.id.fl_home);
		flHome.setOnClickListener(this);
		send_logs=(LinearLayout) findViewById(R.id.send_logs);
		send_logs.setOnClickListener(this);
		// Clicking setting flips its panel, and clicking logmeonce_expand matches no branch but
		// still runs onClick's shared steps; onResume later resets the settings panel to collapsed
		// in any case.
		setting.performClick();
		logmeonce_expand.performClick();

		// The consent object is fetched only when ads are shown, and the privacy entry appears
		// only if that consent reports privacy options as REQUIRED.
		if (GlobalApplication.showAds) {
			consentInformation = UserMessagingPlatform.getConsentInformation(this);
			privacy.setVisibility(isPrivacyOptionsRequired() ? View.VISIBLE : View.GONE);
		}else{
			privacy.setVisibility(View.GONE);
		}

	}

	/**
	 * Rechecks the consent status and shows or hides the privacy entry; it needs initBasecontrols
	 * to have set privacy first.
	 */
	protected void onPrivacyOptionsChanged() {
		privacy.setVisibility(isPrivacyOptionsRequired() ? View.VISIBLE : View.GONE);
	}
	/**
	 * Null-safe: with no consent object, as when ads are off, the result is false and the privacy
	 * entry stays hidden.
	 */
	protected boolean isPrivacyOptionsRequired() {
		return consentInformation != null
				&& consentInformation.getPrivacyOptionsRequirementStatus()
				== ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
	}
	@Override
	public void onClick(View v)
	{
	
		// The setting toggle is exempt so the drawer stays open while its panel expands or
		// collapses.
		if(drawerLayout.isDrawerOpen(drawerView) && v!=setting)
			drawerLayout.closeDrawer(drawerView);
		
		// Every click except setting finishes the dark web monitoring screen recorded on Dashboard
		// and clears the reference, so it is not finished twice.
		if(Dashboard.darkWebMonitoringActivity != null && v!= setting) {
			Dashboard.darkWebMonitoringActivity.finish();
			Dashboard.darkWebMonitoringActivity = null;
		}
		
		// Runs for every click, including the setting toggle, before the specific branch is
		// chosen.
		Dashboard.isFolderVisible=false;
		if (v==llQuickTraining) {
            Starting.switchTab(18);
		}
		else if (v==llTouchID) {
            Starting.switchTab(19);
		}
		else if (v==llAutoFill) {
            startActivity(new Intent(this, MainActivityAuttofill.class));
		}
		else if (v==ll_mugshot) {
            Starting.switchTab(20);
		}
		else if (v==tvPatent_Trademarks) {
			Starting.switchTab(23);
		}
		else if (v==flHome) {
			// flHome and ivHome set the same flags: mobile dashboard on, grid off, goToDashBoard
			// on. All are set before startActivity so they already hold when Starting is started.
			Dashboard.isMobileDashboard = true;
			Dashboard.doGrid = false;
			Starting.goToDashBoard = true;
			Intent fsDesc = new Intent(FanBaseActivity2.this,Starting.class);
			startActivity(fsDesc);
		}
		else if (v==ivHome) {
			Dashboard.isMobileDashboard = true;
			Dashboard.doGrid = false;
			Starting.goToDashBoard = true;
			Intent fsDesc = new Intent(FanBaseActivity2.this,Starting.class);
			startActivity(fsDesc);
		}else if (v==llMugshotSettings) {
			
			// When tab 21 is already showing, the drawer just closes instead of switching to the
			// same tab.
			if(Starting.tabHost.getCurrentTab()==21) {
				drawerLayout.closeDrawer(drawerView);
			}else {
				Starting.switchTab(21);
			}
		}
		
		else if (v==views_expand) 
		{
			// Same action as medium_icon below: grid dashboard with mobile mode off.
			FirebaseEvents.addFirebaseEvent(FanBaseActivity2.this, "DASHBOARD_MEDIUM_ICON_VIEW", new Bundle());
			
			Log.i("click", "medium_icon before");
			Dashboard.isMobileDashboard = false;
			Dashboard.doGrid = true;
			Starting.goToDashBoard = true;
			Intent fsDesc = new Intent(FanBaseActivity2.this,Starting.class);
			startActivity(fsDesc);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
		
		else if (v==ll_secure_notes) 
		{
			FirebaseEvents.addFirebaseEvent(FanBaseActivity2.this, "VIEW_SECURE_NOTE", new Bundle());
			
			Log.i("click", "medium_icon before");
			Starting.switchTab(24);
		}
		else if (v==ll_secure_wallet) 
		{
			FirebaseEvents.addFirebaseEvent(FanBaseActivity2.this, "LIST_SECURE_WALLETS", new Bundle());
			Log.i("click", "medium_icon before");
			Starting.switchTab(25);
		}
		else if (v==ll_password_gen) 
		{
			FirebaseEvents.addFirebaseEvent(FanBaseActivity2.this, "PASSWORD_GENERATOR", new Bundle());
			Intent fsGeneratePassword = new Intent(this, PasswordGeneratorActivity.class);
	        startActivity(fsGeneratePassword);
		}
		else if (v==ll_antitheft) 
		{
			FirebaseEvents.addFirebaseEvent(FanBaseActivity2.this, "ANTI_THEFT_DEVICE_LIST", new Bundle());
			
			Log.i("click", "medium_icon before");
			Starting.switchTab(26);
		}
		else if (v==ll_dark_web_monitoring) 
		{
			Log.i("click", "medium_icon before");
			Intent darkWebMonitoringIntent = new Intent(this, DarkWebMonitoringActivity.class);
	        startActivity(darkWebMonitoringIntent);
		}

		else if (v==ll_ScanQRCode)
		{
			checkForCameraPermissions();
		}
		
		else if (v==ll_identity_theft_protector) 
		{
			// Toggles the identity theft section; the arrow points down when open and left when
			// closed. A visibility of INVISIBLE matches neither case and is left as is.
			if (view_id_protector.getVisibility() == View.GONE)
			{
				view_id_protector.setVisibility(View.VISIBLE);
				img_identify_theft_protector.setImageResource(R.drawable.sectionarrow_down);
			}
			else if (view_id_protector.getVisibility() == View.VISIBLE)
			{
				view_id_protector.setVisibility(View.GONE);
				img_identify_theft_protector.setImageResource(R.drawable.sectionarrow_left);
			}
		}
		
		else if (v==setting) 
		{
			// Expanding settings hides both the main menu and the setting row itself and shows the
			// back arrow; collapsing reverses all four changes.
			if (setting_expand.getVisibility() == View.GONE)
			{
				setting_expand.setVisibility(View.VISIBLE);
				llyoutMenu.setVisibility(View.GONE);
				ivBckSetting.setVisibility(View.VISIBLE);
				
				img_setting.setImageResource(R.drawable.sectionarrow_down);
				setting.setVisibility(View.GONE);
			}
			else if (setting_expand.getVisibility() == View.VISIBLE)
			{
				setting_expand.setVisibility(View.GONE);
				img_setting.setImageResource(R.drawable.sectionarrow_left);
				llyoutMenu.setVisibility(View.VISIBLE);
				ivBckSetting.setVisibility(View.GONE);
				setting.setVisibility(View.VISIBLE);
			}
		}
		
		else if (v==score)
		{
			// no action for the score entry
		}
		else if (v==facebook) 
		{
			Log.i("click", "like before");
			Intent fsLike = new Intent(this, Starting.class);
			Starting.goToFbLike = true;
			startActivity(fsLike);
			
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			Log.i("click", "like after");
		}
		else if (v==medium_icon) 
		{
			FirebaseEvents.addFirebaseEvent(FanBaseActivity2.this, "DASHBOARD_MEDIUM_ICON_VIEW", new Bundle());
			
			Log.i("click", "medium_icon before");
			// Of the three dashboard entries, medium_icon and views_expand pick the grid layout,
			// detail_view turns grid off, and flHome/ivHome pick the mobile dashboard.
			Dashboard.isMobileDashboard = false;
			Dashboard.doGrid = true;
			Starting.goToDashBoard = true;
			Intent fsDesc = new Intent(FanBaseActivity2.this,Starting.class);
			startActivity(fsDesc);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			Log.i("click", "medium_icon after");
		}
		else if (v==detail_view) 
		{
			FirebaseEvents.addFirebaseEvent(FanBaseActivity2.this, "DASHBOARD_DETAIL_VIEW", new Bundle());
			
			Log.i("click", "detailview before");
			Dashboard.isMobileDashboard = false;
			Dashboard.doGrid = false;
			Starting.goToDashBoard = true;
			Intent fsDesc = new Intent(FanBaseActivity2.this,Starting.class);
			startActivity(fsDesc);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			Log.i("click", "detailview after");
		}
		else if (v==group) 
		{
			FirebaseEvents.addFirebaseEvent(FanBaseActivity2.this, "DASHBOARD_GROUP_VIEW", new Bundle());
			
			Log.i("click", "group before");
			Starting.switchTab(13);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			Log.i("click", "group after");
		}
		else if (v==ll_profile_top) 
		{
			Log.i("click", "profile before");
			Intent fsProfile = new Intent(this, Starting.class);
			Starting.goToProfile = true;
			startActivity(fsProfile);
			
			
			Log.i("click", "profile after");
		}
		else if (v==certificate)
		{
			Log.i("click", "cert before");
			Intent fsPreference = new Intent(this, Starting.class);	
			Starting.goToSettings = true;
			// Settings entries set goToSettings, one Setting flag and the matching
			// Settings_cur_tab name before starting Starting, so the chosen settings page is named
			// in two places.
			Setting.doCert=true;
			GlobalApplication.Settings_cur_tab="doCert";
	        startActivity(fsPreference);
	        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
        else if (v==privacy)
        {
			// Shows the consent library's privacy options form; on dismissal only an error is
			// logged with its code and message, and the entry's visibility is not recomputed here.
			UserMessagingPlatform.showPrivacyOptionsForm(
					this,
					new ConsentForm.OnConsentFormDismissedListener() {
						@Override
						public void onConsentFormDismissed(FormError formError) {
							if(formError!=null){
								Log.w("Ads", String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
							}
						}
					});
		}
		else if (v==browser)
		{
			Log.i("click", "profile edit before");
			Intent fsPreference = new Intent(this, Starting.class);
			Starting.goToSettings = true;
			Setting.doBrowserSetting =true;
			GlobalApplication.Settings_cur_tab="doBrowserSetting";
			startActivity(fsPreference);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			Log.i("click", "profile edit after");
		}else if (v==help_center)
        {
			Log.i("click", "help before");
			ScoreCardWebView.help=true;
            // If the help tab (14) is already current, the drawer closes and the help page is
            // reloaded in place; otherwise the tab is switched. ScoreCardWebView.help is set first
            // in both cases.
            if(Starting.tabHost.getCurrentTab()==14) {
                drawerLayout.closeDrawer(drawerView);
                ScoreCardWebView.CheckIfHeplAndLoadURL();
            }else {
                Starting.switchTab(14);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			Log.i("click", "help after");
		}else if (v==report)
        {
			Intent fsReport = new Intent(Intent.ACTION_SENDTO);
			// Builds a mailto URI with encoded subject and body; the body names the device model,
			// so a model with spaces has them encoded as %20.
			fsReport.setData(Uri.parse("mailto:" + Uri.encode("support@vendor.example")+"?subject="+Uri.encode("LogMeOnce")+"&body="+Uri.encode("Sent from "+ Build.MODEL)));
			// The chooser lets the user pick an email app; with none installed the
			// ActivityNotFoundException is turned into a long toast.
			try {
				startActivity(Intent.createChooser(fsReport,
						"Send mail..."));
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(this, R.string.err_no_email_client,
						Toast.LENGTH_LONG).show();
			}


        }
		else if (v==profile)
		{
			Log.i("click", "profile edit before");
			Intent fsPreference = new Intent(this, Starting.class);
			Starting.goToSettings = true;
			Setting.doProfileSetting =true;
			GlobalApplication.Settings_cur_tab="doProfileSetting";
			startActivity(fsPreference);
			
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			Log.i("click", "profile edit after");
		}
		else if (v==tv_logout) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.log_out));
			builder.setMessage(getResources().getString(R.string.are_u_sure_want_to_logout))
					.setCancelable(false)
					.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Confirming logout hands the work to GlobalApplication.logout; the
							// dialog is not cancelable, so only Yes or No closes it.
							GlobalApplication.logout(FanBaseActivity2.this);
						}
					})
					.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			builder.create().show();
		}
		else if (v==send_logs)
        {
			GlobalApplication.oprnIntentForLogs(FanBaseActivity2.this);
        }
	}
	/**
	 * Request code used both when asking for camera permission and when matching the result in
	 * onRequestPermissionsResult.
	 */
	private int CAMERA_REQUEST = 100;

	private void checkForCameraPermissions() {
		// When the camera permission is already granted the QR scanner opens at once; otherwise
		// permission is requested first.
		if (checkSelfPermission(Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED) {
			// The request is issued through Starting.activity rather than this activity, with
			// CAMERA_REQUEST as its code.
			ActivityCompat.requestPermissions(
					Starting.activity, new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST);
		} else {
			Intent fsScanQR = new Intent(this, QRScannerActivity.class);
			startActivity(fsScanQR);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			  int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == CAMERA_REQUEST) {
			try {
				// Only the first entry is checked; the scanner opens if it is CAMERA and granted.
				// An empty result, such as an interrupted request, goes to the retry dialog.
				if (permissions.length > 0
						&& permissions[0].equals(Manifest.permission.CAMERA)
						&& grantResults[0] == getPackageManager().PERMISSION_GRANTED) {


					Intent fsScanQR = new Intent(this, QRScannerActivity.class);
					startActivity(fsScanQR);

				} else {
					// Retry calls checkForCameraPermissions again, so the user can loop until the
					// permission is granted or they cancel.
					androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
					builder.setMessage(getString(R.string.camera_permission));
					builder.setPositiveButton(getString(R.string.retry),new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
								checkForCameraPermissions();
								}
							});

					builder.setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									dialog.dismiss();
							  }
							});
					builder.show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	DrawerLayout.DrawerListener myDrawerListener = new DrawerLayout.DrawerListener() {

		@Override
		public void onDrawerClosed(View drawerView) {
			
		}

		@Override
		public void onDrawerOpened(View drawerView) {
			
		}

		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) {
			
		}

		@Override
		public void onDrawerStateChanged(int newState) {
			
		}};

		/**
		 * Runs on every return to the screen: reloads the profile picture, name and score, and
		 * collapses the identity and settings sections. It needs the views looked up by
		 * initBasecontrols.
		 */
		@Override
		protected void onResume() {
			super.onResume();
			ImageView ivUserImage = (ImageView) findViewById(R.id.iv2_user);
	
			Transformation transformation = new RoundedTransformationBuilder()
					.cornerRadiusDp( ApplicationUtils.getCornerSizeForProfilePicTransformation(FanBaseActivity2.this) )
					.oval(false)
					.build();

			// A selfie taken by the user wins over the account's picture URL. Both are resized to
			// a medium_icons_size square, centre-cropped and given rounded, non-oval corners.
			if(GlobalApplication.isSelfieTakenByUser) {
				Picasso.get()
						.load(Uri.fromFile(new File(Constants.getSelfieImagePath(this))))
						.resize((int) getResources().getDimension(R.dimen.medium_icons_size), (int) getResources().getDimension(R.dimen.medium_icons_size))
						.centerCrop()
						.transform(transformation)
						.into(ivUserImage);
			}

			else if(Config.user != null && !Config.user.getPictureUrl().isEmpty()) {
				// Assumes getPictureUrl is non-null whenever a user exists; an empty URL leaves
				// the image view unchanged.
				Picasso.get()
						.load(Config.user.getPictureUrl())
						.resize((int) getResources().getDimension(R.dimen.medium_icons_size), (int) getResources().getDimension(R.dimen.medium_icons_size))
						.centerCrop()
						.transform(transformation)
						.into(ivUserImage);
			}

			// The listener is replaced on each resume; tapping the picture opens the profile
			// settings page the same way the profile entry does.
			ivUserImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent fsPreference = new Intent(FanBaseActivity2.this, Starting.class);
					Starting.goToSettings = true;
					Setting.doProfileSetting =true;
					GlobalApplication.Settings_cur_tab="doProfileSetting";
					startActivity(fsPreference);

					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
			});
			tv_username.setText(Config.user !=null ?Config.user.getDisplayName():"");
			// The score line stays empty when there is no user or the rewards string is empty;
			// otherwise the your_score text is followed by the raw score string.
			tv_score.setText(Config.user == null || (Config.user !=null && Config.user.getRewardsSore().length() <=0  )?"": getResources().getString(R.string.your_score) + Config.user.getRewardsSore());
			img_views.setImageResource(R.drawable.sectionarrow_down);
			view_id_protector.setVisibility(View.GONE);
			img_identify_theft_protector.setImageResource(R.drawable.sectionarrow_left);
			setting_expand.setVisibility(View.GONE);
			llyoutMenu.setVisibility(View.VISIBLE);
			ivBckSetting.setVisibility(View.GONE);
			
			img_setting.setImageResource(R.drawable.sectionarrow_left);
			setting.setVisibility(View.VISIBLE);
		}
		@Override
		protected void onPause() {
			super.onPause();
			// Closes the drawer when leaving, so the screen never comes back with the menu still
			// open.
			if(drawerLayout.isDrawerOpen(drawerView))
				drawerLayout.closeDrawer(drawerView);
		}
	

	}
