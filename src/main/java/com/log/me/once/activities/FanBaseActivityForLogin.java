/*
 * Drawer base for the login screens, built on left_menu_login, with the same layout wiring and
 * expand-state preference as FanBaseActivity but a different menu. onCreate wires send-logs and
 * offline-mode items and loads the branding logo. initBasecontrols wires the rest after a subclass
 * inflates its content. In onClick, the browser item opens RegularBrowserActivity directly,
 * mugshot and password manager only close the drawer, and logout sets RESULT_CANCELED before
 * finishAffinity. The offline-mode item asks for confirmation and then flips
 * GlobalApplication.isOfflineMode. Lifecycle callbacks are logged under TAG.
 */
package com.log.me.once.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import com.log.me.once.R;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.models.Branding;
import com.squareup.picasso.Picasso;

public class FanBaseActivityForLogin extends BaseAppPauseActivity implements
        View.OnClickListener {

	private static final String TAG = "FanBaseActivityForLogin";

	/**
	 * All four callbacks are empty, so registering this listener has no visible effect.
	 */
	DrawerLayout.DrawerListener myDrawerListener = new DrawerLayout.DrawerListener() {

		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) {

		}

		@Override
		public void onDrawerOpened(View drawerView) {

		}

		@Override
		public void onDrawerClosed(View drawerView) {

		}

		@Override
		public void onDrawerStateChanged(int newState) {
		}
	};
	public LinearLayout llMainLayout;
	public DrawerLayout drawerLayout;
	public View drawerView;

	SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		GlobalApplication.setLocale(this);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

		getWindow().setStatusBarColor(
				getResources().getColor(R.color.colorPrimaryDark));
		setContentView(R.layout.left_menu_login);
		scroll_left_menu = (ScrollView) findViewById(R.id.scroll_left_menu);
		ll_mugshot = (LinearLayout) findViewById(R.id.ll_mugshot);
		ll_mugshot.setOnClickListener(this);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerView = findViewById(R.id.drawer);

		llMainLayout = (LinearLayout) findViewById(R.id.mainLayout);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		drawerLayout.setDrawerListener(myDrawerListener);
		// Returning true consumes every touch on the drawer panel itself.
		drawerView.setOnTouchListener(new View.OnTouchListener() {

			// Consume touches so they don't reach the views behind the drawer
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		// These two items are wired in onCreate rather than initBasecontrols, so they respond even
		// before a subclass inflates content.
		send_logs = (LinearLayout) findViewById(R.id.send_logs);
		send_logs.setOnClickListener(this);

		ll_OfflineMode = (LinearLayout) findViewById(R.id.ll_OfflineMode);
		ll_OfflineMode.setOnClickListener(this);

		logo = (ImageView) findViewById(R.id.logo);

		Branding objBranding = Branding.getInstance();

		// The if has no braces, so only the Picasso load is conditional. Without a non-empty logo
		// URL the layout's image stays.
		if (objBranding != null && objBranding.getLogo() != null
				&& !objBranding.getLogo().isEmpty())
			Picasso.get().load(objBranding.getLogo()).into(logo);

	}

	/**
	 * Unlike FanBaseActivity's version, this one skips the logo because onCreate already loaded
	 * it. The menu ids must exist in the hierarchy after inflation.
	 */
	public void initBasecontrols(int LayoutID, int pos) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(LayoutID, llMainLayout);

		tv_logout = (TextView) findViewById(R.id.tv_logout);
		tv_logout.setOnClickListener(this);
		img_logmeonce = (ImageView) findViewById(R.id.img_logmeonce);
		logmeonce_expand = (LinearLayout) findViewById(R.id.ll_logmeonce);
		logmeonce_expand.setOnClickListener(this);
		logmeonce = (LinearLayout) findViewById(R.id.logmeonce);

		ll_browsers = (LinearLayout) findViewById(R.id.ll_Browser);
		ll_browsers.setOnClickListener(this);

		ll_pass_mngr = (LinearLayout) findViewById(R.id.ll_pass_mngr);
		ll_pass_mngr.setOnClickListener(this);

		help_center = (LinearLayout) findViewById(R.id.help_center);
		help_center.setOnClickListener(this);

		report = (LinearLayout) findViewById(R.id.report);
		report.setOnClickListener(this);

		llPassGen = (LinearLayout) findViewById(R.id.llPassGen);
		llPassGen.setOnClickListener(this);

	}

	ImageView logo, img_logmeonce;
	LinearLayout logmeonce_expand, ll_mugshot, ll_browsers, ll_pass_mngr;
	LinearLayout help_center, report, llPassGen;
	LinearLayout logmeonce;
	ScrollView scroll_left_menu;
	private TextView tv_logout;
	TextView textSelection;
	LinearLayout send_logs;

	LinearLayout ll_OfflineMode;

	@Override
	public void onClick(View v) {
		if (v == llPassGen) {
			drawerLayout.closeDrawer(drawerView);
			Intent in = new Intent(this,
					PasswordGeneratorActivityForExternal.class);
			startActivity(in);
		} else if (v == ll_browsers) {
			startActivity(new Intent(this, RegularBrowserActivity.class));
		} else if (v == ll_mugshot || v == ll_pass_mngr) {
			drawerLayout.closeDrawer(drawerView);
		} else if (v == logmeonce_expand) {
			SharedPreferences.Editor editor = preferences.edit();
			if (logmeonce.getVisibility() == View.GONE) {
				editor.putString("appLogMeOnceExpandMenu", "close");
				logmeonce.setVisibility(View.VISIBLE);
				img_logmeonce.setImageResource(R.drawable.sectionarrow_down);
			} else if (logmeonce.getVisibility() == View.VISIBLE) {
				editor.putString("appLogMeOnceExpandMenu", "open");
				logmeonce.setVisibility(View.GONE);
				img_logmeonce.setImageResource(R.drawable.sectionarrow_left);
			}
			editor.commit();
		} else if (v == help_center) {

			Intent intent = new Intent(this, HelpLogmeOnce.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
		} else if (v == report) {
			Intent intent = new Intent(Intent.ACTION_SENDTO);

			intent.setData(Uri
					.parse("mailto:"
							+ Uri.encode("support@vendor.example")
							+ "?subject="
							+ Uri.encode("AppSupport")
							+ "&body="
							+ Uri.encode("Sent from "
							+ Build.MODEL)));
			try {
				startActivity(Intent.createChooser(intent, getResources()
						.getString(R.string.send_mail)));
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(this, R.string.err_no_email_client,
						Toast.LENGTH_LONG).show();
			}
		}
		else if (v == tv_logout) {
			// Sets RESULT_CANCELED so a caller that started this screen for a result sees a cancel
			// once finishAffinity closes it.
			setResult(RESULT_CANCELED);
			 finishAffinity();

		} else if (v == send_logs)
			GlobalApplication.oprnIntentForLogs(this);
		else if (v == ll_OfflineMode) {

			// The message reflects the current state. When getIsOfflineMode returns true, the
			// dialog offers to disable offline mode; otherwise it offers to enable it.
			String OfflineMode = GlobalApplication.getIsOfflineMode(this) ? "Disable offline mode"
					: "Enable offline mode";

			new AlertDialog.Builder(this).setTitle("Offline Mode ")
					.setMessage(OfflineMode)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							// Ok re-reads the state at tap time and assigns the opposite to the
							// static isOfflineMode. Cancel has a null listener and only dismisses
							// the dialog.
							if (GlobalApplication.getIsOfflineMode(FanBaseActivityForLogin.this)) {
								GlobalApplication.isOfflineMode = false;
							} else {
								GlobalApplication.isOfflineMode = true;
							}

						}
					}).setNegativeButton("Cancel", null).show();

		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Lifecycle events are logged at error level under TAG.
		Log.e(TAG, "onResume");
		if (drawerLayout.isDrawerOpen(drawerView)) {
			drawerLayout.closeDrawer(drawerView);
		}
		try {
			String menuExpand = preferences.getString(
					"appLogMeOnceExpandMenu", "open");

			// Same mapping as onClick: only a stored "close" shows the section with the down
			// arrow. "open" or no stored value hides it.
			if (!menuExpand.equalsIgnoreCase("close")) {
				logmeonce.setVisibility(View.GONE);
				img_logmeonce.setImageResource(R.drawable.sectionarrow_left);
			} else {
				logmeonce.setVisibility(View.VISIBLE);
				img_logmeonce.setImageResource(R.drawable.sectionarrow_down);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.e(TAG, "onPause");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.e(TAG, "onDestroy");

	}
}
