/*
 * Hosts the app's signed-in screens as tabs of one TabActivity and runs three timers for the
 * session. One timer pings the server to keep the session alive, one logs out after a stretch in
 * the background, and one shows the passcode lock after idle time. The tab strip is hidden, so
 * other screens move between tabs by setting the static goTo flags or calling switchTab, and
 * onResume reads those flags. onSaveInstanceState and onCreate copy the GlobalApplication session
 * fields and the open browser tabs into the Bundle and back, using the same keys.
 */
package log.me.once.activities;

import android.annotation.SuppressLint;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import customview.AnimatedTabHostListener;

import java.io.IOException;
import java.util.ArrayList;

import log.me.once.R;
import log.me.once.extension.Config;
import log.me.once.helpers.GlobalApplication;
import log.me.once.helpers.RequestManager;
import log.me.once.helpers.TopExceptionHandler;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Container activity hosting multiple tabbed activities.
 */

public class Starting extends TabActivity {
	public String data;
	/**
	 * Static so other activities can switch tabs. It stays null until onCreate runs, so hideTab,
	 * showTab, disableTab and enableTab must not be called before then.
	 */
	public static TabHost tabHost = null;
	/**
	 * Kept in the same order as webURLs: entry i holds the private flag, as a string, of the
	 * browser tab whose URL is webURLs entry i.
	 */
	public static ArrayList<String> webURLs_type = new ArrayList<String>();
	public static ArrayList<String> webURLs;
	public Drawable drawableBackground;
	FrameLayout mainFrame;
	public static String appName = "", appUrl = "";
	public boolean useUIThread = true;
	static boolean isConfigChange = false;
	private static final String TAG = "Starting";
	/**
	 * One-shot navigation requests. onResume acts on the first one set in the order it checks
	 * them, clears that one, and leaves any others set for a later resume.
	 */
	public static boolean goToBrowser, goToProfile, goToSettings, goToAboutUs, goToInnovative, goToFbLike,
			goToDashBoard, goTopasscode;
	public static Handler changeConfigHandler;
	/**
	 * Three Runnables: r is the keep-alive ping, r2 the passcode lock and r3 the background
	 * logout. Each is paired with the Handler of the same suffix. All are rebuilt by every
	 * onCreate.
	 */
	static Runnable r, r2, r3;
	static Handler handler;
	static Handler handler2;
	static Handler handler3;
	public static Starting activity;
	SharedPreferences pref;

	public static void stopHandler3() {

		handler3.removeCallbacks(r3);
	}

	public static void stopHandler() {
		try {
			handler.removeCallbacks(r);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void stopHandler2() {
		if (handler2 != null && r2 != null)
			handler2.removeCallbacks(r2);

	}

	/**
	 * The delay is auto_lockout_time seconds turned into milliseconds, so 60 gives 60000 ms. The
	 * product is an int, so it wraps for values above about 2147483.
	 */
	public static void startHandler2() {

		if (handler2 != null && r2 != null)
			handler2.postDelayed(r2, GlobalApplication.auto_lockout_time * 1000);
	}

	public static void switchTab(int tab) {
		try {
			if (tabHost != null) {
				tabHost.setCurrentTab(tab);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void hideTab() {
		tabHost.getTabWidget().setVisibility(View.GONE);
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();

		// A stored value of 0 turns off the passcode lock on idle, so any pending lock is
		// cancelled. Otherwise each touch or key press restarts the countdown, so the lock only
		// fires after the full idle period.
		if (pref.getInt("PREF_PASSCODE_LOCK_ON_EXIT_TIME", 0) == 0) {
			stopHandler2();
		} else {
			if (GlobalApplication.auto_lockout_time > 0) {
				stopHandler2();
				startHandler2();
			}
		}
	}

	public void startHandler3() {

		handler3.postDelayed(r3, GlobalApplication.auto_logout_time * 1000);
	}

	/**
	 * The keep-alive runs after auto_logout_time seconds, or after 10 seconds when that is 0 or
	 * less. If its response reports a live session, onPostExecute calls this again, so the ping
	 * keeps repeating.
	 */
	public void startHandler(String calledFrom) {
		Log.e(TAG, "startHandler: " + "calledFrom : " + calledFrom);
		if (GlobalApplication.auto_logout_time > 0) {
			handler.postDelayed(r, GlobalApplication.auto_logout_time * 1000);
		} else {
			handler.postDelayed(r, 10 * 1000);
		}
	}

	public Handler getChangeCon44figHandler() {
		return changeConfigHandler;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.e(TAG, "onSaveInstanceState");
		// Both lists are static and reused across saves, so they are cleared first. Otherwise
		// every save would append another copy of the tabs.
		if (webURLs != null) {
			webURLs.clear();
		} else
			webURLs = new ArrayList<String>();
		if (webURLs_type != null) {
			webURLs_type.clear();
		} else
			webURLs_type = new ArrayList<String>();
		if (Browser.mainWebViewFlipper != null) {
			// Walks the web views and the tab strip by the same index, so llBrowserTabs needs at
			// least as many children as the flipper, each with a Tabitem tag.
			for (int i = 0; i < Browser.mainWebViewFlipper.getChildCount(); i++) {
				WebView webview = ((WebView) Browser.mainWebViewFlipper.getChildAt(i));
				webURLs.add(webview.getUrl());
				Tabitem localTabitem = (Tabitem) Browser.llBrowserTabs.getChildAt(i).getTag();
				webURLs_type.add("" + localTabitem.getIsPrivate());
			}
		}

		// Every key written here is read back by onCreate under the same name. A key renamed in
		// only one place restores as null, 0 or false.
		outState.putStringArrayList("webURLs", webURLs);
		outState.putStringArrayList("webURLs_type", webURLs_type);
		outState.putString("User_Score", GlobalApplication.User_Score);
		outState.putLong("loginTime", GlobalApplication.loginTime);
		outState.putString("validCertificate", GlobalApplication.validCertificate);
		outState.putString("issuedByCertificate", GlobalApplication.issuedByCertificate);
		outState.putString("issuedToCertificate", GlobalApplication.issuedToCertificate);
		outState.putBoolean("isSetX509Certificate", GlobalApplication.isSetX509Certificate);
		outState.putString("externalURL", GlobalApplication.externalURL);
		outState.putString("User_Image", GlobalApplication.User_Image);
		outState.putString("User_Name", GlobalApplication.User_Name);
		outState.putString("user_id", GlobalApplication.user_id);
		outState.putString("User_Referrals_Number", GlobalApplication.User_Referrals_Number);
		outState.putString("User_Sites_Number", GlobalApplication.User_Sites_Number);
		outState.putString("User_Days", GlobalApplication.User_Days);
		outState.putInt("user_licence_count", GlobalApplication.user_licence_count);
		outState.putString("resultOfAuthenticating", GlobalApplication.resultOfAuthenticating);
		outState.putString("userAgent", GlobalApplication.userAgent);
		outState.putBoolean("doGrid", Dashboard.doGrid);

		outState.putBoolean("doBrowserSetting", Setting.doBrowserSetting);
		outState.putBoolean("doCert", Setting.doCert);
		outState.putBoolean("doInvite", Setting.doInvite);
		outState.putBoolean("doProfileSetting", Setting.doProfileSetting);
		outState.putString("Settings_cur_tab", GlobalApplication.Settings_cur_tab);
		outState.putInt("auto_logout_time", GlobalApplication.auto_logout_time);
		outState.putString("AUTHTOKEN", GlobalApplication.AUTHTOKEN);
		outState.putString("key", GlobalApplication.key);
		outState.putString("password", GlobalApplication.password);

		super.onSaveInstanceState(outState);
	}

	@SuppressLint({ "HandlerLeak", "SimpleDateFormat" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before content is set, so this comes before
		// setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Log.e(TAG, "onCreate: ");
		// Passing 0 for both animations shows this container without a transition.
		overridePendingTransition(0, 0);
		super.onCreate(savedInstanceState);
		// Records the newest instance so onDestroy can tell whether the static handlers still
		// belong to it.
		activity = this;
		setContentView(R.layout.tabs);
		pref = Starting.this.getSharedPreferences(GlobalApplication.PREFS_NAME, 0);
		// From here on, uncaught exceptions on any thread that has no handler of its own go to
		// TopExceptionHandler.
		Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(Starting.this));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();

			// let the window draw the system bar backgrounds
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

			// then change the status bar color
			window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));

		}
		handler = new Handler();
		r = new Runnable() {

			@Override
			public void run() {
				// Skips the ping when there is no network. No new post is made, so the keep-alive
				// stays stopped until the next startHandler.
				if (GlobalApplication.checkNetworkConnection(Starting.this)) {
					Log.e(TAG, "run : r");
					new makeSessionAlive().execute();
				}
			}
		};
		handler3 = new Handler();
		r3 = new Runnable() {

			@Override
			public void run() {
				// Logs out only when the app is in the foreground at the moment the timer fires.
				if (GlobalApplication.isAppOnForeground(Starting.this))
					GlobalApplication.logout(Starting.this);
				else {
					Log.e("", "app is in background");
				}
				Log.e("", "user inactive");
			}
		};
		handler2 = new Handler();
		r2 = new Runnable() {

			@Override
			public void run() {
				// With a signed-in user, opens the passcode screen in "get" mode so the user has
				// to re-enter it. NEW_TASK is needed because it starts from the application
				// context. With no user, this activity just closes.
				if (Config.user != null) {

					Change_Passcode.MODE = "get";
					Intent i = new Intent(getApplicationContext(), Change_Passcode.class);
					i.putExtra("getPasscode", true);
					i.putExtra("email", Config.user.getName());
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
				} else
					Starting.this.finish();
			}
		};

		if (GlobalApplication.auto_lockout_time > 0) {
			startHandler2();
		}

		Log.e(TAG, "oncreate");
		// Rebuilds the static session state after the process or activity was recreated, reading
		// the keys that onSaveInstanceState wrote.
		if (savedInstanceState != null) {

			Log.e("savedInstanceState", "is null");
			webURLs = savedInstanceState.getStringArrayList("webURLs");
			webURLs_type = savedInstanceState.getStringArrayList("webURLs_type");
			GlobalApplication.User_Score = savedInstanceState.getString("User_Score");

			GlobalApplication.loginTime = savedInstanceState.getLong("loginTime");
			GlobalApplication.validCertificate = savedInstanceState.getString("validCertificate");
			GlobalApplication.issuedByCertificate = savedInstanceState.getString("issuedByCertificate");
			GlobalApplication.issuedToCertificate = savedInstanceState.getString("issuedToCertificate");
			GlobalApplication.isSetX509Certificate = savedInstanceState.getBoolean("isSetX509Certificate");
			GlobalApplication.externalURL = savedInstanceState.getString("externalURL");
			GlobalApplication.User_Image = savedInstanceState.getString("User_Image");
			GlobalApplication.User_Name = savedInstanceState.getString("User_Name");
			GlobalApplication.user_id = savedInstanceState.getString("user_id");
			GlobalApplication.User_Referrals_Number = savedInstanceState.getString("User_Referrals_Number");
			GlobalApplication.User_Sites_Number = savedInstanceState.getString("User_Sites_Number");
			GlobalApplication.User_Days = savedInstanceState.getString("User_Days");
			GlobalApplication.user_licence_count = savedInstanceState.getInt("user_licence_count");
			GlobalApplication.resultOfAuthenticating = savedInstanceState.getString("resultOfAuthenticating");
			GlobalApplication.userAgent = savedInstanceState.getString("userAgent");
			// Defaults to true when the Bundle has no doGrid entry.
			Dashboard.doGrid = savedInstanceState.getBoolean("doGrid", true);
			Setting.doBrowserSetting = savedInstanceState.getBoolean("doBrowserSetting");
			Setting.doCert = savedInstanceState.getBoolean("doCert");
			Setting.doInvite = savedInstanceState.getBoolean("doInvite");
			Setting.doProfileSetting = savedInstanceState.getBoolean("doProfileSetting");
			GlobalApplication.auto_logout_time = savedInstanceState.getInt("auto_logout_time");
			GlobalApplication.AUTHTOKEN = savedInstanceState.getString("AUTHTOKEN");
			GlobalApplication.key = savedInstanceState.getString("key");
			GlobalApplication.password = savedInstanceState.getString("password");
			GlobalApplication.Settings_cur_tab = savedInstanceState.getString("Settings_cur_tab");
			// Whatever the four Setting flags were restored to, the saved tab name forces its own
			// flag true. For example, "doCert" sets Setting.doCert.
			if (GlobalApplication.Settings_cur_tab.equals("doProfileSetting"))
				Setting.doProfileSetting = true;
			else if (GlobalApplication.Settings_cur_tab.equals("doBrowserSetting"))
				Setting.doBrowserSetting = true;
			else if (GlobalApplication.Settings_cur_tab.equals("doInvite"))
				Setting.doInvite = true;
			else if (GlobalApplication.Settings_cur_tab.equals("doCert"))
				Setting.doCert = true;

		} else {
			Log.e("savedInstanceState", "null");
		}

		fillUserInfo();

		mainFrame = (FrameLayout) findViewById(R.id.mainFrame);

		// The order of the addTab calls below sets each tab's index, and onResume's switchTab
		// numbers depend on it. Dashboard is 0, Browser 1, the first Settings 2, the second
		// Settings 3, About Us 4, Innovative 5, Facebook Like 6 and Passcode 7.
		tabHost = getTabHost();

		Intent intent = new Intent().setClass(this, Dashboard.class);
		TabHost.TabSpec spec = tabHost.newTabSpec("Dashboard").setIndicator(createTabView(this, "Dashboard"))
				.setContent(intent);
		tabHost.addTab(spec);

		// Do the same for the other tabs
		intent = new Intent().setClass(this, Browser.class);
		spec = tabHost.newTabSpec("Browser").setIndicator(createTabView(this, "Browser")).setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, Setting.class);
		spec = tabHost.newTabSpec("Settings").setIndicator(createTabView(this, "Settings")).setContent(intent);
		tabHost.addTab(spec);

		Log.i("click", "profile edit after");
		intent = new Intent().setClass(this, Setting.class);
		spec = tabHost.newTabSpec("Settings").setIndicator(createTabView(this, "Settings")).setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, AboutLogmeOnce.class);
		spec = tabHost.newTabSpec("About Us").setIndicator(createTabView(this, "About Us")).setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, InnovativeActivity.class);
		spec = tabHost.newTabSpec("Innovative Traditions").setIndicator(createTabView(this, "Innovative Traditions"))
				.setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, LikeLogmeOnce.class);
		spec = tabHost.newTabSpec("Facebook Like").setIndicator(createTabView(this, "Facebook Like")).setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, Passcode.class);
		spec = tabHost.newTabSpec("Passcode").setIndicator(createTabView(this, "Passcode")).setContent(intent);
		tabHost.addTab(spec);
		intent = new Intent().setClass(this, PasswordChangeActivity.class);
		spec = tabHost.newTabSpec("Change Password").setIndicator(createTabView(this, "Change Password"))
				.setContent(intent);
		tabHost.addTab(spec);
		intent = new Intent().setClass(this, AddApplication2.class);
		spec = tabHost.newTabSpec("Add Application").setIndicator(createTabView(this, "Add Application"))
				.setContent(intent);
		tabHost.addTab(spec);
		intent = new Intent().setClass(this, SelectCloud.class);
		spec = tabHost.newTabSpec("Select Group").setIndicator(createTabView(this, "Select Group")).setContent(intent);
		tabHost.addTab(spec);
		intent = new Intent().setClass(this, AddCloud2.class);
		spec = tabHost.newTabSpec("Add Group").setIndicator(createTabView(this, "Add Group")).setContent(intent);
		tabHost.addTab(spec);
		intent = new Intent().setClass(this, WeatherInformation.class);
		spec = tabHost.newTabSpec("Weather Info").setIndicator(createTabView(this, "Weather Info")).setContent(intent);
		tabHost.addTab(spec);
		intent = new Intent().setClass(this, NestedFoldersActivity.class);
		spec = tabHost.newTabSpec("Groups").setIndicator(createTabView(this, "Groups")).setContent(intent);
		tabHost.addTab(spec);
		intent = new Intent().setClass(this, ScoreCardWebView.class);
		spec = tabHost.newTabSpec("ScoreCard").setIndicator(createTabView(this, "ScoreCard")).setContent(intent);
		tabHost.addTab(spec);
		intent = new Intent().setClass(this, PasswordGeneratorActivity.class);
		spec = tabHost.newTabSpec("Password Generator")
				.setIndicator(createTabView(this, "Password Generator")).setContent(intent);
		tabHost.addTab(spec);
		intent = new Intent().setClass(this, LogMeOnceGalleryActivity.class);
		spec = tabHost.newTabSpec("LogMeOnceGallery").setIndicator(createTabView(this, "LogMeOnceGallery"))
				.setContent(intent);
		tabHost.addTab(spec);
		intent = new Intent().setClass(this, GallerySlideShowActivity.class);
		spec = tabHost.newTabSpec("GallerySlideShow").setIndicator(createTabView(this, "GallerySlideShow"))
				.setContent(intent);
		tabHost.addTab(spec);
		intent = new Intent().setClass(this, QuickTrainingActivity.class);
		spec = tabHost.newTabSpec("QuickTraining").setIndicator(createTabView(this, "QuickTraining"))
				.setContent(intent);
		tabHost.addTab(spec);
		intent = new Intent().setClass(this, TouchIdActivity.class);
		spec = tabHost.newTabSpec("FingerPrint").setIndicator(createTabView(this, "FingerPrint"))
				.setContent(intent);
		tabHost.addTab(spec);
		intent = new Intent().setClass(this, MugShotActivity.class);
		spec = tabHost.newTabSpec("MugShot").setIndicator(createTabView(this, "MugShot"))
				.setContent(intent);
		tabHost.addTab(spec);
		intent = new Intent().setClass(this, MugShotSettingsActivity.class);
		spec = tabHost.newTabSpec("MugShotSettings").setIndicator(createTabView(this, "MugShotSettings"))
				.setContent(intent);
		tabHost.addTab(spec);
		intent = new Intent().setClass(this, RateUs.class);
		spec = tabHost.newTabSpec("RateUs").setIndicator(createTabView(this, "RateUs"))
				.setContent(intent);
		tabHost.addTab(spec);
		intent = new Intent().setClass(this, PatentSTradeMarks.class);
		spec = tabHost.newTabSpec("Trademarks").setIndicator(createTabView(this, "Trademarks"))
				.setContent(intent);
		tabHost.addTab(spec);
		intent = new Intent().setClass(this, SecureNotesActivity.class);
		// These last five tabs use an empty tag and label, so they can only be reached by index
		// (24 to 28), not by tag.
		spec = tabHost.newTabSpec("").setIndicator(createTabView(this, ""))
				.setContent(intent);
		tabHost.addTab(spec);
		intent = new Intent().setClass(this, SecureWalletGroupActivity.class);
		spec = tabHost.newTabSpec("").setIndicator(createTabView(this, ""))
				.setContent(intent);
		tabHost.addTab(spec);
		intent = new Intent().setClass(this, AntiTheftActivity.class);
		spec = tabHost.newTabSpec("").setIndicator(createTabView(this, ""))
				.setContent(intent);
		tabHost.addTab(spec);
		intent = new Intent().setClass(this, DarkWebMonitoringActivity.class);
		spec = tabHost.newTabSpec("").setIndicator(createTabView(this, ""))
				.setContent(intent);
		tabHost.addTab(spec);
		intent = new Intent().setClass(this, RecentActivity.class);
		spec = tabHost.newTabSpec("").setIndicator(createTabView(this, ""))
				.setContent(intent);
		tabHost.addTab(spec);

		// Animates the change of content whenever the current tab changes.
		tabHost.setOnTabChangedListener(new AnimatedTabHostListener(this, tabHost));
	}

	void fillUserInfo() {
		ArrayList<String> interests = new ArrayList<String>();
		interests.add("mobile");
		interests.add("Android");
		interests.add("apps");
		interests.add("advertising");
	}

	@Override
	protected void onResume() {
		try {
			Log.e("Starting", "onResume: " + "auto_logout_time >> " + GlobalApplication.auto_logout_time);
			// Returning to the foreground cancels the background logout timer that onPause posted.
			stopHandler3();

			// After a pause, refreshes the session at once and, if the passcode is enabled (the
			// default when unset), shows the lock right away rather than waiting for the idle
			// delay.
			if (GlobalApplication.appPaused) {

				if (GlobalApplication.checkNetworkConnection(this)) {

					new makeSessionAlive().execute();

				}
				if (pref.getBoolean("is_passcode_enabled", true)) {
					handler2.post(r2);

				} else {
					handler2.removeCallbacks(r2);
				}

			}
			// Removing before posting makes sure only one keep-alive is queued, even if onResume
			// runs several times.
			stopHandler();
			startHandler("onResume");
			// resumeTimers acts on every WebView in the process, so a new throwaway instance is
			// enough.
			new WebView(this).resumeTimers();
			hideTab();

			// A URL sent from outside is opened in the browser tab once, then cleared whether or
			// not loading throws, so it is not opened again on the next resume.
			if (GlobalApplication.externalURL != null) {
				try {
					Browser.LoadUrl(GlobalApplication.externalURL);
					GlobalApplication.externalURL = null;
				} catch (Exception exception) {
					Toast msg = Toast.makeText(getApplicationContext(), exception.getMessage(), Toast.LENGTH_LONG);
					msg.setGravity(Gravity.CENTER, 0, 0);
					msg.show();
				}
				GlobalApplication.externalURL = null;
			}
			try {
				if (goToBrowser) {
					switchTab(1);
					goToBrowser = false;
				} else if (goToProfile) {
					switchTab(2);
					goToProfile = false;
				} else if (goToSettings) {
					switchTab(3);
					goToSettings = false;
				} else if (goToDashBoard) {
					switchTab(0);
					goToDashBoard = false;
				} else if (goToAboutUs) {
					switchTab(4);
					goToAboutUs = false;
				} else if (goToInnovative) {
					switchTab(5);
					goToInnovative = false;
				} else if (goToFbLike) {
					switchTab(6);
					goToFbLike = false;
				} else if (goTopasscode) {
					switchTab(7);
					goTopasscode = false;
				}
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			super.onResume();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the label view for one tab from the tabs_bg layout at 12 sp. It is inflated without a
	 * parent because TabHost attaches it.
	 */
	private View createTabView(final Context context, final String text) {
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		tv.setTextSize(12);
		return view;
	}

	public void showTab() {
		tabHost.getTabWidget().setVisibility(View.VISIBLE);
	}

	public void disableTab() {
		tabHost.getTabWidget().setEnabled(false);
	}

	public void enableTab() {
		tabHost.getTabWidget().setEnabled(true);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.i(TAG, "onConfigurationChanged");
		Log.i("tabHost.getCurrentTabTag()", tabHost.getCurrentTabTag());
		// Marks that a configuration change happened. Nothing in this class resets the flag.
		isConfigChange = true;
		System.gc();
		Runtime.getRuntime().gc();

	}

	@Override
	protected void onDestroy() {
		// Only the newest instance stops the shared static timers, so an older instance destroyed
		// after a newer one was created cannot cancel the newer one's callbacks.
		if (activity == this) {
			stopHandler();
			stopHandler2();
			stopHandler3();
		}
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		// The keep-alive stops whenever the activity is no longer visible. onResume starts it
		// again.
		stopHandler();
		super.onStop();
	}

	@Override
	protected void onPause() {
		Log.e("starting", "on pause");
		// Pauses JavaScript and layout timers in all WebViews of the process while the app is
		// paused.
		new WebView(this).pauseTimers();
		// When auto-logout is on, the keep-alive ping is swapped for the logout countdown. For
		// example, 300 means logout five minutes after pausing unless onResume cancels it first.
		if (GlobalApplication.auto_logout_time > 0) {
			stopHandler();
			stopHandler3();
			startHandler3();
		}
		super.onPause();
	}

	/**
	 * Asks the server whether the session is still valid, sending the stored cookies, and either
	 * keeps the keep-alive cycle going or logs out.
	 */
	public class makeSessionAlive extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {

			String result = null;
			try {
				result = RequestManager.getrequestWithCookies(GlobalApplication.SERVER_URL + "/rest/authenticate/session?handle=true",
						Starting.this);

			}

			catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Any failure, including network or protocol errors, returns null. onPostExecute then
			// does nothing, so the keep-alive cycle ends.
			return result;
		}

		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);

			if (result != null) {
				Log.e(TAG, " makeSessionAlive" + result);
				JSONObject response;
				try {
					response = new JSONObject(result);

					// A "session" value of true starts the next keep-alive interval. A missing key
					// or a body that is not JSON throws JSONException, which is caught with no
					// further action.
					if (response.getBoolean("session")) {

						stopHandler();
						startHandler("API : onPostExecute");

					} else {
						// A dead session only forces a logout when auto-logout is on. Otherwise
						// the timer is simply not restarted.
						if (GlobalApplication.auto_logout_time > 0) {
							GlobalApplication.logout(Starting.this);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

		}
	}

}
