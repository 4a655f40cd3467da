/*
 * Hosts the signed-in app's screens as child activities of one TabActivity whose tab strip is kept
 * hidden. Navigation happens by index through switchTab. Other screens set the static goTo flags
 * or GlobalApplication.externalURL, and onResume acts on them. Browser tab URLs, their private
 * flags and several static settings flags are written to the saved-state bundle and restored in
 * onCreate, which also reloads the user from SecurePreferences when Config.user is gone. Back, on
 * any API level, shows a logout confirmation.
 */
package com.log.me.once.activities;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import com.log.me.once.R;
import com.log.me.once.content.SecurePreferences;
import com.log.me.once.customview.AnimatedTabHostListener;
import com.log.me.once.extension.Config;
import com.log.me.once.extension.Site;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.helpers.LockoutHandler;

import java.util.ArrayList;

public class Starting extends TabActivity {
    private static final String TAG = "Starting";
    /**
     * onResume checks these flags in declaration order. It switches to the tab for the first one
     * that is true, clears only that flag and returns, so any other flags that are set stay
     * pending until the next resume.
     */
    public static boolean goToBrowser = false;
    public static boolean goToProfile = false;
    public static boolean goToSettings = false;
    public static boolean goToDashBoard = false;
    public static boolean goToAboutUs = false;
    public static boolean goToInnovative = false;
    public static boolean goToFbLike = false;
    public static boolean goTopasscode = false;
    /**
     * Assigned from getTabHost() in onCreate and null before that. switchTab checks it for null,
     * while hideTab relies on its try/catch.
     */
    public static TabHost tabHost;
    /**
     * Set at the start of onCreate so that static callers can reach the live instance.
     */
    public static Starting activity;
    /**
     * Refilled in onSaveInstanceState with one URL per browser WebView, and reassigned from the
     * bundle in onCreate.
     */
    public static ArrayList < String > webURLs;
    /**
     * Parallel to webURLs: entry i is "true" or "false", the string form of browser tab i's
     * private flag.
     */
    public static ArrayList < String > webURLs_type = new ArrayList < String > ();

    /**
     * The index is the tab's position in the order onCreate adds tabs (0 Dashboard, 1 Browser, 2
     * and 3 Settings, 4 About Us, 5 Innovative, 6 Facebook Like, 7 Passcode). Exceptions from
     * setCurrentTab are printed, not thrown.
     */
    public static void switchTab(int index) {
        try {

            if (tabHost != null) {
                tabHost.setCurrentTab(index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * onResume calls this on every resume, so the strip stays hidden unless showTab runs later.
     */
    public static void hideTab() {
        try {
            tabHost.getTabWidget().setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The auto-lock timer (LockoutHandler) as the older settings screens stop and restart it.
     */
    public static void stopHandler2() {
        // Stopping resets the timer with 0 and starting resets it with the configured LockOnTime.
        // What each value does is decided inside LockoutHandler.
        LockoutHandler.getInstance().resetLockOnTime(0);
    }

    public static void startHandler2() {
        LockoutHandler.getInstance().resetLockOnTime(LockoutHandler.LockOnTime);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.e("Starting", "onSaveInstanceState");

        //Browser Data
        if (webURLs != null)
            webURLs.clear();
        else
            webURLs = new ArrayList < String > ();

        if (webURLs_type != null)
            webURLs_type.clear();
        else
            webURLs_type = new ArrayList < String > ();


        // Both lists are cleared and rebuilt on each save, so entries from an earlier save never
        // linger.
        if (Browser.mainWebViewFlipper != null) {
            for (int i = 0; i < Browser.mainWebViewFlipper.getChildCount(); i++) {
                // Each child of the flipper is cast to WebView, and llBrowserTabs must have a
                // child at the same index tagged with a Tabitem. Walking both in step keeps the
                // two lists index-aligned. For example, two tabs with the second private give
                // [url0, url1] and ["false", "true"].
                WebView localWeb = (WebView) Browser.mainWebViewFlipper.getChildAt(i);
                webURLs.add(localWeb.getUrl());

                //type
                View llObj = Browser.llBrowserTabs.getChildAt(i);
                Tabitem tabitemdata = (Tabitem) llObj.getTag();
                webURLs_type.add(tabitemdata.getIsPrivate() + "");
            }

        }

        // These keys must match the ones read back in onCreate.
        outState.putStringArrayList("webURLs", webURLs);
        outState.putStringArrayList("webURLs_type", webURLs_type);

        //Save static data as well
        outState.putString("externalURL", GlobalApplication.externalURL);
        outState.putString("resultOfAuthenticating", GlobalApplication.resultOfAuthenticating);
        outState.putString("userAgent", GlobalApplication.userAgent);
        outState.putBoolean("doGrid", Dashboard.doGrid);
        outState.putBoolean("doBrowserSetting", Setting.doBrowserSetting);
        outState.putBoolean("doCert", Setting.doCert);
        outState.putBoolean("doInvite", Setting.doInvite);
        outState.putBoolean("doProfileSetting", Setting.doProfileSetting);
        outState.putString("Settings_cur_tab", GlobalApplication.Settings_cur_tab);

        // Only the id is stored. onCreate uses it to rebuild the user when Config.user is null on
        // restore.
        if (Config.user != null) {
            outState.putInt("lastUserId", Config.user.getId());
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        // overridePendingTransition(0, 0) removes the enter animation.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Log.e(TAG, "onCreate: ");
        overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);
        // Assigned before any tab is built, so tab activities started by addTab can already reach
        // Starting.activity.
        activity = this;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 this stops the recents screen from showing a snapshot of this window.
            setRecentsScreenshotEnabled(false);
        }

        setContentView(R.layout.tabs);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        // The auto-lock timer starts here only when a positive lock time is configured.
        if (LockoutHandler.LockOnTime > 0) {
            LockoutHandler.getInstance().startLockOnTime(LockoutHandler.LockOnTime);
        }

        Log.e("Starting", "oncreate");
        if (savedInstanceState != null) {

            Log.e("savedInstanceState", "is null");
            webURLs = savedInstanceState.getStringArrayList("webURLs");
            webURLs_type = savedInstanceState.getStringArrayList("webURLs_type");

            //Restore static data as well
            GlobalApplication.externalURL = savedInstanceState.getString("externalURL");
            GlobalApplication.resultOfAuthenticating = savedInstanceState.getString("resultOfAuthenticating");
            GlobalApplication.userAgent = savedInstanceState.getString("userAgent");
            // doGrid defaults to true when its key is missing, and the other settings booleans
            // default to false.
            Dashboard.doGrid = savedInstanceState.getBoolean("doGrid", true);
            Setting.doBrowserSetting = savedInstanceState.getBoolean("doBrowserSetting");
            Setting.doCert = savedInstanceState.getBoolean("doCert");
            Setting.doInvite = savedInstanceState.getBoolean("doInvite");
            Setting.doProfileSetting = savedInstanceState.getBoolean("doProfileSetting");
            GlobalApplication.Settings_cur_tab = savedInstanceState.getString("Settings_cur_tab");
           
            // Settings_cur_tab names the settings page that was open. Its matching flag is forced
            // true whatever that flag's own saved value was.
            if (GlobalApplication.Settings_cur_tab.equals("doProfileSetting")) {
                Setting.doProfileSetting = true;
            } else if (GlobalApplication.Settings_cur_tab.equals("doBrowserSetting")) {
                Setting.doBrowserSetting = true;
            } else if (GlobalApplication.Settings_cur_tab.equals("doInvite")) {
                Setting.doInvite = true;
            } else if (GlobalApplication.Settings_cur_tab.equals("doCert")) {
                Setting.doCert = true;
            }

            // Load User Object if not loaded yet
            if (Config.user == null) {
                // containsKey is needed because getInt returns 0 for a missing key, which would be
                // indistinguishable from a real id.
                if (savedInstanceState.containsKey("lastUserId")) {
                    try {
                        Log.e("savedInstanceState", "loading user object");
                        int userId = savedInstanceState.getInt("lastUserId");
                        // Order matters: the per-user preferences are opened first, the user is
                        // loaded, and then LockoutHandler reads its settings from those
                        // preferences before the timer is started.
                        SharedPreferences sp = SecurePreferences.createByUserId(userId, Starting.this);
                        Config.loadUser(userId, Starting.this);
                        LockoutHandler.load(sp);
                        if(LockoutHandler.LockOnTime > 0 || LockoutHandler.LockOnExit){
                            LockoutHandler.getInstance().startLockOnTime(0);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    
                }
            }
            
        }else{
            Log.e("savedInstanceState", "null");
        }

        fillUserInfo();
        // The order of the addTab calls below fixes the indices used by switchTab and onResume.
        // Inserting or removing a tab before index 7 changes what the goTo flags open.
        tabHost = getTabHost();

        // Tab for Dashboard
        Intent intent = new Intent().setClass(this, Dashboard.class);
        TabSpec spec = tabHost.newTabSpec("Dashboard")
            .setIndicator(createTabView(this, "Dashboard"))
            .setContent(intent);
        tabHost.addTab(spec);

        // Tab for Browser
        intent = new Intent().setClass(this, Browser.class);
        spec = tabHost.newTabSpec("Browser")
            .setIndicator(createTabView(this, "Browser"))
            .setContent(intent);
        tabHost.addTab(spec);

        // Tab for Settings
        intent = new Intent().setClass(this, Setting.class);
        spec = tabHost.newTabSpec("Settings")
            .setIndicator(createTabView(this, "Settings"))
            .setContent(intent);
        tabHost.addTab(spec);

        Log.i("click", "profile edit after");
        // Tab for Settings
        intent = new Intent().setClass(this, Setting.class);
        // This is a second Setting tab with the same tag, at index 3. goToSettings targets it,
        // while goToProfile targets index 2.
        spec = tabHost.newTabSpec("Settings")
            .setIndicator(createTabView(this, "Settings"))
            .setContent(intent);
        tabHost.addTab(spec);
        
        // Tab for About Us
        intent = new Intent().setClass(this, AboutLogmeOnce.class);
        spec = tabHost.newTabSpec("About Us")
            .setIndicator(createTabView(this, "About Us"))
            .setContent(intent);
        tabHost.addTab(spec);

        // Tab for Logme Innovative
        intent = new Intent().setClass(this, InnovativeActivity.class);
        spec = tabHost.newTabSpec("Innovative Traditions")
            .setIndicator(createTabView(this, "Innovative Traditions"))
            .setContent(intent);
        tabHost.addTab(spec);

        // Tab for facebook like
        intent = new Intent().setClass(this, LikeLogmeOnce.class);
        spec = tabHost.newTabSpec("Facebook Like")
            .setIndicator(createTabView(this, "Facebook Like"))
            .setContent(intent);
        tabHost.addTab(spec);

        // Tab for passcode
        intent = new Intent().setClass(this, Passcode.class);
        spec = tabHost.newTabSpec("Passcode")
            .setIndicator(createTabView(this, "Passcode"))
            .setContent(intent);
        tabHost.addTab(spec);

        // Tab for ChangePassword
        intent = new Intent().setClass(this, PasswordChangeActivity.class);
        spec = tabHost.newTabSpec("Change Password")
            .setIndicator(createTabView(this, "Change Password"))
            .setContent(intent);
        tabHost.addTab(spec);

        // Tab Empty
        intent = new Intent();
        // Index 9. Its Intent names no activity class.
        spec = tabHost.newTabSpec("Empty").setIndicator(createTabView(this, "Empty")).setContent(intent);
        tabHost.addTab(spec);

        // Tab for SelectCloud for customizable groups
        intent = new Intent().setClass(this, SelectCloud.class);
        spec = tabHost.newTabSpec("Select Group")
            .setIndicator(createTabView(this, "Select Group"))
            .setContent(intent);
        tabHost.addTab(spec);

        // Tab for AddCloud for customizable groups
        intent = new Intent().setClass(this, AddCloud2.class);
        spec = tabHost.newTabSpec("Add Group")
            .setIndicator(createTabView(this, "Add Group"))
            .setContent(intent);
        tabHost.addTab(spec);

        // Tab for Weather Info, which the dashboard's weather header opens (the dashboard keeps that header hidden)
        intent = new Intent().setClass(this, WeatherInformation.class);
        spec = tabHost.newTabSpec("Weather Info").setIndicator(createTabView(this, "Weather Info")).setContent(intent);
        tabHost.addTab(spec);

        // Tab for NestedFolders
        intent = new Intent().setClass(this, NestedFoldersActivity.class);
        spec = tabHost.newTabSpec("Groups")
            .setIndicator(createTabView(this, "Groups"))
            .setContent(intent);
        tabHost.addTab(spec);

        // Tab for ScoreCard
        intent = new Intent().setClass(this, ScoreCardWebView.class);
        spec = tabHost.newTabSpec("ScoreCard")
            .setIndicator(createTabView(this, "ScoreCard"))
            .setContent(intent);
        tabHost.addTab(spec);

        // Tab for Password Genrator
        intent = new Intent().setClass(this, PasswordGeneratorActivity.class);
        spec = tabHost.newTabSpec("Password Generator")
            .setIndicator(createTabView(this, "Password Generator"))
            .setContent(intent);
        tabHost.addTab(spec);

        // Tab Gallery
        intent = new Intent().setClass(this, LogMeOnceGalleryActivity.class);
        spec = tabHost.newTabSpec("LogMeOnceGallery")
            .setIndicator(createTabView(this, "LogMeOnceGallery"))
            .setContent(intent);
        tabHost.addTab(spec);
        // Tab GallerySlideShow
        intent = new Intent().setClass(this, GallerySlideShowActivity.class);
        spec = tabHost.newTabSpec("GallerySlideShow")
            .setIndicator(createTabView(this, "GallerySlideShow"))
            .setContent(intent);
        tabHost.addTab(spec);
            
        // Tab for QuickTraining
        intent = new Intent().setClass(this, QuickTrainingActivity.class);
        spec = tabHost.newTabSpec("QuickTraining")
            .setIndicator(createTabView(this, "QuickTraining"))
            .setContent(intent);
        tabHost.addTab(spec);
        
        // Tab for FingerPrint
        intent = new Intent().setClass(this, TouchIdActivity.class);
        spec = tabHost.newTabSpec("FingerPrint")
            .setIndicator(createTabView(this, "FingerPrint"))
            .setContent(intent);
        tabHost.addTab(spec);

            	// Tab for MugShot
        intent = new Intent().setClass(this, MugShotActivity.class);
        spec = tabHost.newTabSpec("MugShot")
            .setIndicator(createTabView(this, "MugShot"))
            .setContent(intent);
        tabHost.addTab(spec);

        // Tab for MugShot Settings
        intent = new Intent().setClass(this, MugShotSettingsActivity.class);
        spec = tabHost.newTabSpec("MugShotSettings")
            .setIndicator(createTabView(this, "MugShotSettings"))
            .setContent(intent);
        tabHost.addTab(spec);

        // Tab for Rate Us
        intent = new Intent().setClass(this, RateUs.class);
        spec = tabHost.newTabSpec("RateUs")
            .setIndicator(createTabView(this, "RateUs"))
            .setContent(intent);
        tabHost.addTab(spec);
        
        // Tab for Patent Trademarks
        intent = new Intent().setClass(this, PatentSTradeMarks.class);
        spec = tabHost.newTabSpec("Trademarks")
            .setIndicator(createTabView(this, "Trademarks"))
            .setContent(intent);
        tabHost.addTab(spec);
        
        // Tab for Secure Notes

        intent = new Intent().setClass(this, SecureNotesActivity.class);
        // The last five tabs (indices 24 to 28) all use the empty tag, so a lookup by tag cannot
        // tell them apart and they must be selected by index.
        spec = tabHost.newTabSpec("")
            .setIndicator(createTabView(this, ""))
            .setContent(intent);
        tabHost.addTab(spec);

        // Tab for Wallet Group
        intent = new Intent().setClass(this, SecureWalletGroupActivity.class);
        spec = tabHost.newTabSpec("")
            .setIndicator(createTabView(this, ""))
            .setContent(intent);
        tabHost.addTab(spec);

        // Tab Anti Theft

        intent = new Intent().setClass(this, AntiTheftActivity.class);
        spec = tabHost.newTabSpec("")
            .setIndicator(createTabView(this, ""))
            .setContent(intent);
        tabHost.addTab(spec);
 
         // Tab Dark Web Monitoring
        intent = new Intent().setClass(this, DarkWebMonitoringActivity.class);
        spec = tabHost.newTabSpec("")
        .setIndicator(createTabView(this, ""))
        .setContent(intent);
        tabHost.addTab(spec);

         // RecentActivity
        intent = new Intent().setClass(this, RecentActivity.class);
        spec = tabHost.newTabSpec("")
        .setIndicator(createTabView(this, ""))
        .setContent(intent);
        tabHost.addTab(spec);

        // The listener is attached after all tabs are added, so the initial tab selection made by
        // the first addTab does not trigger it.
        tabHost.setOnTabChangedListener(new AnimatedTabHostListener(this, tabHost));

        // When launched for autofill with a Site parcel, both extras are forwarded to
        // AddApplication2, which opens on top of the tabs. The typed getParcelableExtra is used
        // from API 33, where the untyped form is deprecated.
        if (getIntent().getStringExtra("autofill") != null) {
            Site site = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                site = getIntent().getParcelableExtra("site", Site.class);
            } else {
                site = getIntent().getParcelableExtra("site");
            }
            if (site != null) {
                Intent intentNewSite = new Intent(this, AddApplication2.class);
                intentNewSite.putExtra("autofill", getIntent().getStringExtra("autofill"));
                intentNewSite.putExtra("site", site);
                startActivity(intentNewSite);
            }
        }

        // From API 33 back is delivered here when the app opts in to back callbacks; otherwise it
        // reaches onBackPressed. Either way the logout prompt appears once per press.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    new OnBackInvokedCallback() {
                        @Override
                        public void onBackInvoked() {
                            onBackAction();
                        }
                    });
        }
    }

    void fillUserInfo() {
        
        ArrayList < String > ss = new ArrayList < String > ();
        ss.add("mobile");
        ss.add("Android");
        ss.add("apps");
        ss.add("advertising");
    }

    @Override
    public void onBackPressed() {
        onBackAction();
    }

    /**
     * Both back paths end here. Yes calls GlobalApplication.logout with this activity, and No only
     * dismisses the dialog. setCancelable(false) keeps a touch outside or a back press from
     * closing it.
     */
    protected void onBackAction() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.log_out))
            .setMessage(getResources().getString(R.string.are_u_sure_want_to_logout))
            .setCancelable(false)
            .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    GlobalApplication.logout(Starting.this);
                }

            })
            .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    dialog.cancel();
                }
            });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If a lock was skipped and its deadline is already in the past (for example,
        // LockTimeMiliseconds 5000 ms before now), LockoutHandler.startActivity runs before any
        // tab routing.
        if(LockoutHandler.LockWasSkipped && LockoutHandler.LockTimeMiliseconds < System.currentTimeMillis()){
            LockoutHandler.getInstance().startActivity(this);
        }
        try {
            hideTab();
            // The external URL is loaded once and then cleared so a later resume does not reload
            // it. This by itself does not switch tabs.
            if (GlobalApplication.externalURL != null) {
                Browser.LoadUrl(GlobalApplication.externalURL, getApplicationContext());
                GlobalApplication.externalURL = null;
            }
            if (goToBrowser) {
                switchTab(1);
                goToBrowser = false;
                return;
            }
            if (goToProfile) {
                switchTab(2);
                goToProfile = false;
                return;
            }
            if (goToSettings) {
                switchTab(3);
                goToSettings = false;
                return;
            }
            if (goToDashBoard) {
                switchTab(0);
                goToDashBoard = false;
                return;
            }
            if (goToAboutUs) {
                switchTab(4);
                goToAboutUs = false;
                return;
            }
            if (goToInnovative) {
                switchTab(5);
                goToInnovative = false;
                return;
            }
            if (goToFbLike) {
                switchTab(6);
                goToFbLike = false;
                return;
            }
            if (goTopasscode) {
                switchTab(7);
                goTopasscode = false;
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The indicator is inflated without a parent. setTextSize(12) uses the default unit, scaled
     * pixels.
     */
    private View createTabView(final Context context, final String text) {
        View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
        ((TextView) view.findViewById(R.id.tabsText)).setText(text);
        ((TextView) view.findViewById(R.id.tabsText)).setTextSize(12);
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
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i("Starting", "onConfigurationChanged");
        Log.i("tabHost.getCurrentTabTag()", tabHost.getCurrentTabTag());

        // Garbage collection is requested twice after each configuration change, and the runtime
        // may ignore either request.
        System.gc();
        final Runtime exgen = Runtime.getRuntime();
        exgen.gc();

    }

}
