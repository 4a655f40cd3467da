/*
 * Base screen with a navigation drawer, a device-admin switch and a license label, with page
 * content inflated into a shared container. onCreate binds activity_main, sets the admin switch
 * from DevicePolicyManager and fills the license text. initBasecontrols then appends a page layout
 * into llMainLayout and wires the drawer items, with this activity as their click listener.
 * onClick routes each item to a tab switch, a new activity or a dialog, often after setting static
 * flags on Starting, Dashboard or Setting. onResume reads the saved expand state from default
 * SharedPreferences, so initBasecontrols must have run by then because onResume uses the views it
 * binds.
 */
package log.me.once.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.drawerlayout.widget.DrawerLayout.DrawerListener;

import com.github.curioustechizen.android.apppause.AbstractAppPauseActivity;
import com.google.android.gms.ads.MobileAds;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.util.Locale;

import log.me.once.R;
import log.me.once.autofill.ui.activity.MainActivityAuttofill;
import log.me.once.extension.Config;
import log.me.once.helpers.GlobalApplication;
import log.me.once.helpers.TopExceptionHandler;
import log.me.once.roundimage.RoundedTransformationBuilder;
import log.me.once.utils.ApplicationUtils;
import log.me.once.utils.Constants;
import log.me.once.utils.FirebaseEvents;

import models.Branding;

/**
 * The lint suppression covers the drawer touch listener set in onCreate, which returns true
 * without calling performClick.
 */
@SuppressLint("ClickableViewAccessibility")
public class FanBaseActivity2 extends AbstractAppPauseActivity implements OnClickListener {

    /**
     * drawerLayout, drawerView and llMainLayout are assigned in onCreate; llMainLayout is the
     * container that changeView and initBasecontrols inflate page layouts into.
     */
    public DrawerLayout drawerLayout;
    public View drawerView;
    public LinearLayout llMainLayout;

    LinearLayout ivHome, profile, browser, certificate, help_center, report, medium_icon, detail_view, group;
    LinearLayout facebook;
    FrameLayout flHome;
    LinearLayout send_logs;
    Switch toggle_admin;
    TextView txtAdmin;
    TextView txtLicense;
    /**
     * mgr and cn are created in onCreate and shared by the admin switch listener, which both
     * requests and removes device-admin rights for the AdminReceiver component.
     */
    DevicePolicyManager mgr;
    ComponentName cn;
    TextView tvPatent_Trademarks;

    private TextView tv_username;
    private TextView tv_score;
    TextView textSelection;

    SharedPreferences preferences;
    LinearLayout llAutoFill, llTouchID, llQuickTraining, llMugshotSettings;
    LinearLayout ll_mugshot;

    /**
     * Request code for the system add-device-admin screen; onActivityResult compares against it to
     * update the switch and label.
     */
    int DEVICE_ADMIN_INTENT = 666;
    int ZBAR_SCANNER_REQUEST = 777;

    private ImageView ivLogo;
    LinearLayout score, views_expand,
            ll_secure_notes,
            ll_secure_wallet, ll_dark_web_monitoring, ll_password_gen, ll_antitheft, view_id_protector;
    private LinearLayout ll_profile_top;
    LinearLayout setting_expand, ll_identity_theft_protector, logmeonce_expand, setting, llyoutMenu;

    ImageView img_views, img_logmeonce, img_setting, img_identify_theft_protector,ivBckSetting;

    private LinearLayout tv_logout;
    @SuppressLint("InflateParams")
    void restartInLocale(Locale locale) {
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        Resources resources = getResources();
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        recreate();
    }

    /**
     * Replaces the container's content: existing children are removed first, so the new layout is
     * the only content, unlike initBasecontrols, which appends. If removeAllViews throws, the
     * trace is printed and inflation still runs.
     */
    protected void changeView(int LayoutID) {
        try {
            llMainLayout.removeAllViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
        LayoutInflater inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflator.inflate(LayoutID, llMainLayout);
    }

    /**
     * All four callbacks are empty, so registering this listener in onCreate adds no behaviour to
     * opening, closing or sliding the drawer.
     */
    DrawerListener myDrawerListener = new DrawerListener() {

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
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The crash handler is installed right after super.onCreate so that failures in the rest
        // of setup reach TopExceptionHandler. Any locale GlobalApplication.setLocale applies is
        // set before setContentView, so the layout inflates with it.
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(FanBaseActivity2.this));
        GlobalApplication.setLocale(this);

        setContentView(R.layout.activity_main);
        MobileAds.initialize(this);

        txtAdmin = (TextView) findViewById(R.id.txtAdmin);
        txtLicense = (TextView) findViewById(R.id.txtLicense);
        // Must come after txtLicense is bound on the line above, because showAccountEdition writes
        // into it.
        showAccountEdition();
        toggle_admin = (Switch) findViewById(R.id.toggle_admin);
        cn = new ComponentName(this, AdminReceiver.class);
        mgr = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);

        // The switch's starting state is set here, before its listener is attached below, so these
        // setChecked calls do not trigger the admin request or removal logic.
        try {
            if (mgr.isAdminActive(cn)) {
                toggle_admin.setChecked(true);
                txtAdmin.setText(getResources().getString(R.string.disable_device_admin));
            } else {
                toggle_admin.setChecked(false);
                txtAdmin.setText(getResources().getString(R.string.enable_device_admin));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Turning the switch on is gated by license: a known user with license below 3 (for
        // example 2) gets the switch reverted and an upgrade dialog, while license 3 or higher, or
        // a null Config.user, gets the confirmation dialog. Reverting with setChecked(false) fires
        // this listener again with isChecked false, so the else branch at the end also runs.
        toggle_admin.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {

                if (Config.user != null && Config.user.getLicense() < 3) {
                    toggle_admin.setChecked(false);
                    txtAdmin.setText(getResources().getString(R.string.enable_device_admin));

                    ApplicationUtils.showInfoDialog(FanBaseActivity2.this, "Upgrade to Ultimate Edition to enable this feature.");
                } else {
                    // The dialog is not cancelable, so the user must pick a button. Activate opens
                    // the system add-admin screen for cn with an explanation extra and sets the
                    // label at once; onActivityResult resets it if the user declines. Cancel
                    // unchecks the switch.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getResources().getString(R.string.enhanced_security_text)).setCancelable(false)
                            .setPositiveButton(getResources().getString(R.string.activate), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                                    intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, cn);
                                    intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "For AppVault");
                                    startActivityForResult(intent, DEVICE_ADMIN_INTENT);
                                    txtAdmin.setText(getResources().getString(R.string.disable_device_admin));
                                }
                            }).setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    toggle_admin.setChecked(false);
                                    txtAdmin.setText(getResources().getString(R.string.enable_device_admin));
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }

            } else {
                // Runs on any uncheck, including the reverts done by the license gate, the Cancel
                // button and onActivityResult.
                mgr.removeActiveAdmin(cn);
                txtAdmin.setText(getResources().getString(R.string.enable_device_admin));
            }
        });
        // These rows live in activity_main, so they are bound here rather than in
        // initBasecontrols.
        llMugshotSettings = (LinearLayout) findViewById(R.id.llMugshotSettings);
        llMugshotSettings.setOnClickListener(this);
        llTouchID = (LinearLayout) findViewById(R.id.llTouchId);
        llTouchID.setOnClickListener(this);
        llAutoFill = (LinearLayout) findViewById(R.id.llAutoFill);
        llAutoFill.setOnClickListener(this);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerView = (View) findViewById(R.id.drawer);
        llMainLayout = (LinearLayout) findViewById(R.id.mainLayout);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The drawer view's touch listener returns true so every touch is consumed by the drawer
        // itself.
        drawerLayout.setDrawerListener(myDrawerListener);
        // consume touches so they don't reach the views behind the drawer
        drawerView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == DEVICE_ADMIN_INTENT) {
            if (resultCode == RESULT_OK) {
                txtAdmin.setText(getResources().getString(R.string.disable_device_admin));
            } else {
                txtAdmin.setText(getResources().getString(R.string.enable_device_admin));
                toggle_admin.setChecked(false);
            }
        }
    }

    /**
     * Maps Config.user's license code to a fixed English label: 0 to 3, 10, 100 to 102, 110 and
     * 200 each have a name (101 gives "Corporate"), while any other code such as 5, or a null
     * user, shows "Unknown". The labels are literals, not string resources, so they are not
     * localized.
     */
    private void showAccountEdition() {
        try {
            if(Config.user != null){
                int vc = Config.user.getLicense();
                switch (vc) {
                    case 0:
                        txtLicense.setText("Unknown");
                        break;
                    case 1:
                        txtLicense.setText("Premium(Free)");
                        break;
                    case 2:
                        txtLicense.setText("Professional");
                        break;
                    case 3:
                        txtLicense.setText("Ultimate");
                        break;

                    case 10:
                        txtLicense.setText("Family");
                        break;

                    case 100:
                        txtLicense.setText("Business");
                        break;
                    case 101:
                        txtLicense.setText("Corporate");
                        break;

                    case 102:
                        txtLicense.setText("Enterprise");
                        break;

                    case 110:
                        txtLicense.setText("Identity");
                        break;
                    case 200:
                        txtLicense.setText("Government");
                        break;

                    default:
                        txtLicense.setText("Unknown");
                        break;
                }
            } else {
                txtLicense.setText("Unknown");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @SuppressLint("InflateParams")
    public void initBasecontrols(int LayoutID, int doImage) {
        LayoutInflater inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflator.inflate(LayoutID, llMainLayout);
        llQuickTraining = (LinearLayout) findViewById(R.id.llQuickTraining);
        llQuickTraining.setOnClickListener(this);
        tv_logout = (LinearLayout) findViewById(R.id.tv_logout);
        tv_logout.setOnClickListener(this);
        tv_username = (TextView) findViewById(R.id.tv_username);
        tv_score = (TextView) findViewById(R.id.tv_score);
        img_views = (ImageView) findViewById(R.id.img_views);
        img_logmeonce = (ImageView) findViewById(R.id.img_logmeonce);
        img_setting = (ImageView) findViewById(R.id.img_settings);
        img_identify_theft_protector = (ImageView) findViewById(R.id.img_identify_theft_protector);
        ivBckSetting = (ImageView) findViewById(R.id.ivBckSetting);
        ivHome = (LinearLayout) findViewById(R.id.ivHome);
        view_id_protector = (LinearLayout) findViewById(R.id.view_id_protector);
        setting_expand = (LinearLayout) findViewById(R.id.llyoutOpenSetting);
        llyoutMenu = (LinearLayout) findViewById(R.id.llyoutMenu);


        score = (LinearLayout) findViewById(R.id.your_score);
        score.setOnClickListener(this);
        ll_profile_top = (LinearLayout) findViewById(R.id.ll_profile_top);
        ll_profile_top.setOnClickListener(this);
        facebook = (LinearLayout) findViewById(R.id.facebook);
        facebook.setOnClickListener(this);
        medium_icon = (LinearLayout) findViewById(R.id.medium_icon);
        medium_icon.setOnClickListener(this);
        detail_view = (LinearLayout) findViewById(R.id.detail_view);
        detail_view.setOnClickListener(this);
        group = (LinearLayout) findViewById(R.id.group);
        group.setOnClickListener(this);
        /////////Profile///////////////////
        profile = (LinearLayout) findViewById(R.id.profile);
        profile.setOnClickListener(this);
        /////////////////Browser//////////
        browser = (LinearLayout) findViewById(R.id.browser);
        browser.setOnClickListener(this);
        ////////////Certificate///////////////
        certificate = (LinearLayout) findViewById(R.id.certificate);
        certificate.setOnClickListener(this);
        //////////////Help//////////////////////
        help_center = (LinearLayout) findViewById(R.id.help_center);
        help_center.setOnClickListener(this);

        ////////////////For REporting/////////
        report = (LinearLayout) findViewById(R.id.report);
        report.setOnClickListener(this);
        // The back arrow forwards to the settings row's handler, which collapses the settings
        // section. The setting field is assigned further down, but it is read only when the arrow
        // is clicked. performClick runs the listener even while setting is GONE.
        ivBckSetting.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setting.performClick();
            }
        });
        ivLogo = (ImageView) findViewById(R.id.logo);

        // Branding is stored as JSON under "BrandingInfo"; an empty or missing value skips the
        // block. Gson parses it into Branding, and Picasso loads the logo only when the parsed
        // object and its logo string are non-null and non-empty. Otherwise the layout's own logo
        // stays.
        SharedPreferences pref = getSharedPreferences(GlobalApplication.PREFS_NAME, 0);


        if(!pref.getString("BrandingInfo", "").isEmpty()){


            Gson gson = new Gson();

            Branding obj = gson.fromJson(pref.getString("BrandingInfo", ""), Branding.class);

            if(obj!=null && obj.getLogo() != null && !obj.getLogo().isEmpty())
            Picasso.with(this)
                    .load(obj.getLogo())
                    .into(ivLogo);
        }

        views_expand = (LinearLayout) findViewById(R.id.ll_views);
        views_expand.setOnClickListener(this);
        ll_secure_notes = (LinearLayout) findViewById(R.id.ll_secure_notes);
        ll_secure_notes.setOnClickListener(this);
        ll_secure_wallet = (LinearLayout) findViewById(R.id.ll_secure_wallet);
        ll_secure_wallet.setOnClickListener(this);
        ll_password_gen = (LinearLayout) findViewById(R.id.ll_password_gen);
        ll_password_gen.setOnClickListener(this);
        ll_antitheft = (LinearLayout) findViewById(R.id.ll_antitheft);
        ll_antitheft.setOnClickListener(this);
        ll_dark_web_monitoring = (LinearLayout) findViewById(R.id.ll_dark_web_monitoring);
        ll_dark_web_monitoring.setOnClickListener(this);
        ivHome.setOnClickListener(this);
        logmeonce_expand = (LinearLayout) findViewById(R.id.ll_logmeonce);
        logmeonce_expand.setOnClickListener(this);
        setting = (LinearLayout) findViewById(R.id.ll_settings);
        setting.setOnClickListener(this);
        ll_identity_theft_protector = (LinearLayout) findViewById(R.id.ll_identity_theft_protector);
        ll_identity_theft_protector.setOnClickListener(this);
        tvPatent_Trademarks = (TextView) findViewById(R.id.tv_patent_trademarks_disclaimer);
        tvPatent_Trademarks.setOnClickListener(this);
        flHome = (FrameLayout) findViewById(R.id.fl_home);
        flHome.setOnClickListener(this);

        send_logs = (LinearLayout) findViewById(R.id.send_logs);
        send_logs.setOnClickListener(this);
        // Simulated clicks at the end of setup. The settings click flips setting_expand from the
        // layout's starting visibility and saves "appSettingsExpandMenu"; the logmeonce click has
        // no action. onResume then reapplies the saved settings state.
        setting.performClick();
        logmeonce_expand.performClick();
    }

    /**
     * Dispatches by reference comparison against the bound views, and every click first clears
     * Dashboard.isFolderVisible. In branches that launch Starting, the static flags are written
     * before startActivity, so they are already set when that activity starts.
     */
    public void onClick(View v) {
        Dashboard.isFolderVisible = false;

        if (v == llQuickTraining) {
            Starting.switchTab(18);
        } else if (v == llTouchID) {
            Starting.switchTab(19);
        } else if (v == llAutoFill) {
            Intent i = new Intent(FanBaseActivity2.this, MainActivityAuttofill.class);
            startActivity(i);
        } else if (v == ll_mugshot) {
            Starting.switchTab(20);
        } else if (v == tvPatent_Trademarks) {
            Starting.switchTab(23);
        } else if (v == flHome) {
            Dashboard.isMobileDashboard = true;
            Dashboard.doGrid = false;
            Starting.goToDashBoard = true;
            Intent i = new Intent(this, Starting.class);
            startActivity(i);
        } else if (v == ivHome) {
            Dashboard.isMobileDashboard = true;
            Dashboard.doGrid = false;
            Starting.goToDashBoard = true;
            Intent i = new Intent(this, Starting.class);
            startActivity(i);
        } else if (v == llMugshotSettings) {
            // If tab 21 is already showing, only the drawer is closed; otherwise the tab is
            // switched.
            if (Starting.tabHost.getCurrentTab() == 21) {
                drawerLayout.closeDrawer(drawerView);
            } else {
                Starting.switchTab(21);
            }

        } else if (v == views_expand) {
            FirebaseEvents.addFirebaseEvent(FanBaseActivity2.this,"DASHBOARD_MEDIUM_ICON_VIEW",new Bundle());

            Log.i("click", "medium_icon before");
            Dashboard.isMobileDashboard = false;
            Dashboard.doGrid = true;
            Starting.goToDashBoard = true;
            Intent i = new Intent(this, Starting.class);
            startActivity(i);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else if (v == ll_secure_notes) {

            FirebaseEvents.addFirebaseEvent(FanBaseActivity2.this,"VIEW_SECURE_NOTE",new Bundle());


            Log.i("click", "medium_icon before");
            Starting.switchTab(24);
        } else if (v == ll_secure_wallet) {

            FirebaseEvents.addFirebaseEvent(FanBaseActivity2.this,"LIST_SECURE_WALLETS",new Bundle());

            Log.i("click", "medium_icon before");
            Starting.switchTab(25);
        } else if (v == ll_password_gen) {
            FirebaseEvents.addFirebaseEvent(FanBaseActivity2.this,"PASSWORD_GENERATOR",new Bundle());

            startActivity(new Intent(this, PasswordGeneratorActivity.class));
        } else if (v == ll_antitheft) {
            FirebaseEvents.addFirebaseEvent(FanBaseActivity2.this,"ANTI_THEFT_DEVICE_LIST",new Bundle());
            Log.i("click", "medium_icon before");
            Starting.switchTab(26);
        }
        else if (v == ll_dark_web_monitoring) {

            Log.i("click", "medium_icon before");
            startActivity(new Intent(this,DarkWebMonitoringActivity.class));

        }
        else if (v == ll_identity_theft_protector) {

            // Toggles the protector section and its arrow. The saved value means the opposite of
            // its word: showing the section stores "close" and hiding it stores "open", which is
            // the convention onResume reads back. commit() writes synchronously before the handler
            // returns.
            SharedPreferences.Editor editor = preferences.edit();
            if (view_id_protector.getVisibility() == View.GONE) {
                view_id_protector.setVisibility(View.VISIBLE);
                img_identify_theft_protector.setImageResource(R.drawable.sectionarrow_down);
                editor.putString("appProtectorViewsExpandMenu", "close");
            } else if (view_id_protector.getVisibility() == View.VISIBLE) {
                view_id_protector.setVisibility(View.GONE);
                img_identify_theft_protector.setImageResource(R.drawable.sectionarrow_left);
                editor.putString("appProtectorViewsExpandMenu", "open");
            }

            editor.commit();

        }
        else if (v == logmeonce_expand) {
            // no action
        } else if (v == setting) {
            // Expanding settings replaces the drawer menu: it hides llyoutMenu and the settings
            // row itself and shows the back arrow, whose click collapses it again. As with the
            // protector section, "close" is stored when expanded and "open" when collapsed.
            SharedPreferences.Editor editor = preferences.edit();
            if (setting_expand.getVisibility() == View.GONE) {
                editor.putString("appSettingsExpandMenu", "close");
                setting_expand.setVisibility(View.VISIBLE);
                llyoutMenu.setVisibility(View.GONE);
                ivBckSetting.setVisibility(View.VISIBLE);
                img_setting.setImageResource(R.drawable.sectionarrow_down);
                setting.setVisibility(View.GONE);
            } else if (setting_expand.getVisibility() == View.VISIBLE) {
                editor.putString("appSettingsExpandMenu", "open");
                setting_expand.setVisibility(View.GONE);
                img_setting.setImageResource(R.drawable.sectionarrow_left);
                llyoutMenu.setVisibility(View.VISIBLE);
                ivBckSetting.setVisibility(View.GONE);
                setting.setVisibility(View.VISIBLE);
            }
            editor.commit();
        } else if (v == score) {
            // no action
        } else if (v == facebook) {
            // Starting.goToFbLike is set before startActivity so it is already set when Starting
            // is launched.
            Log.i("click", "like before");
            Intent i = new Intent(this, Starting.class);
            Starting.goToFbLike = true;
            startActivity(i);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            Log.i("click", "like after");
        } else if (v == medium_icon) {
            FirebaseEvents.addFirebaseEvent(FanBaseActivity2.this,"DASHBOARD_MEDIUM_ICON_VIEW",new Bundle());

            Log.i("click", "medium_icon before");
            Dashboard.isMobileDashboard = false;
            Dashboard.doGrid = true;
            Starting.goToDashBoard = true;
            Intent i = new Intent(this, Starting.class);
            startActivity(i);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            Log.i("click", "medium_icon after");
        } else if (v == detail_view) {
            // Differs from medium_icon only in doGrid being false and in the event name logged.
            FirebaseEvents.addFirebaseEvent(FanBaseActivity2.this,"DASHBOARD_DETAIL_VIEW",new Bundle());
            Log.i("click", "detailview before");
            Dashboard.isMobileDashboard = false;
            Dashboard.doGrid = false;
            Starting.goToDashBoard = true;
            Intent i = new Intent(this, Starting.class);
            startActivity(i);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            Log.i("click", "detailview after");
        } else if (v == group) {
            FirebaseEvents.addFirebaseEvent(FanBaseActivity2.this,"DASHBOARD_GROUP_VIEW",new Bundle());

            Log.i("click", "group before");
            Starting.switchTab(13);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            Log.i("click", "group after");
        } else if (v == ll_profile_top) {
            Log.i("click", "profile before");
            Intent i = new Intent(this, Starting.class);
            Starting.goToProfile = true;
            startActivity(i);
            Log.i("click", "profile after");

        } else if (v == certificate) {
            Log.i("click", "cert before");
            Intent i = new Intent(this, Starting.class);
            Starting.goToSettings = true;
            // Three values select the settings page: the goToSettings flag, the Setting.doCert
            // flag and the Settings_cur_tab string, all written before the launch.
            Setting.doCert = true;
            GlobalApplication.Settings_cur_tab = "doCert";
            startActivity(i);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else if (v == help_center) {
            Log.i("click", "help before");
            ScoreCardWebView.help = true;
            // ScoreCardWebView.help is set before either path. If tab 14 is already current, the
            // drawer closes and the page is reloaded through CheckIfHeplAndLoadURL instead of
            // switching tabs.
            if (Starting.tabHost.getCurrentTab() == 14) {
                drawerLayout.closeDrawer(drawerView);
                ScoreCardWebView.CheckIfHeplAndLoadURL();
            } else {
                Starting.switchTab(14);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }

            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            Log.i("click", "help after");
        } else if (v == report) {
            // ACTION_SENDTO with a mailto URI offers only apps that handle mailto links. Address,
            // subject and body are each passed through Uri.encode, so the model name's spaces and
            // symbols survive in the query. If no app can handle it, the ActivityNotFoundException
            // is turned into a toast.
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
            String uriText = "mailto:" + Uri.encode("support@mail.example") + "?subject="
                    + Uri.encode("AppVault") + "&body=" + Uri.encode("Sent from " + android.os.Build.MODEL);
            Uri uri = Uri.parse(uriText);
            emailIntent.setData(uri);
            try {
                startActivity(Intent.createChooser(emailIntent, "Send mail..."));
            } catch (android.content.ActivityNotFoundException ex) {
                Toast.makeText(FanBaseActivity2.this, R.string.err_no_email_client, Toast.LENGTH_LONG).show();
            }

        } else if (v == profile) {
            Log.i("click", "profile edit before");
            Intent i = new Intent(this, Starting.class);
            Starting.goToSettings = true;
            Setting.doProfileSetting = true;
            GlobalApplication.Settings_cur_tab = "doProfileSetting";
            startActivity(i);

            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            Log.i("click", "profile edit after");
        } else if (v == browser) {
            Log.i("click", "profile edit before");
            Intent i = new Intent(this, Starting.class);
            Starting.goToSettings = true;
            Setting.doBrowserSetting = true;
            GlobalApplication.Settings_cur_tab = "doBrowserSetting";
            startActivity(i);

            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            Log.i("click", "profile edit after");
        } else if (v == tv_logout) {
            // Non-cancelable confirmation: Yes hands off to GlobalApplication.logout with this
            // activity, and No only dismisses the dialog.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(getResources().getString(R.string.log_out));
            alertDialogBuilder.setMessage(getResources().getString(R.string.are_u_sure_want_to_logout)).setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            GlobalApplication.logout(FanBaseActivity2.this);
                        }
                    }).setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();

        } else if (v == send_logs) {
            GlobalApplication.oprnIntentForLogs(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ImageView iv2_user = (ImageView) findViewById(R.id.iv2_user);
        Transformation transformation = new RoundedTransformationBuilder()
                .cornerRadiusDp(ApplicationUtils.getCornerSizeForProfilePicTransformation(this))
                .oval(false)
                .build();
        if (GlobalApplication.isSelfieTakenByUser) {
            Picasso.with(this).load(Uri.fromFile(new File(Constants.getSelfieImagePath(this)))).resize((int) getResources().getDimension(R.dimen.medium_icons_size), (int) getResources().getDimension(R.dimen.medium_icons_size)).centerCrop().transform(transformation)
                    .into(iv2_user);

        }else if(GlobalApplication.User_Image !=null){
            Picasso.with(this).load(GlobalApplication.User_Image)
                    .resize((int) getResources().getDimension(R.dimen.medium_icons_size), (int) getResources().getDimension(R.dimen.medium_icons_size)).centerCrop().transform(transformation).into(iv2_user);
        }

        // Set again on each resume, replacing the previous listener; it opens the profile settings
        // page the same way the profile row does.
        iv2_user.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(FanBaseActivity2.this, Starting.class);
                Starting.goToSettings = true;
                Setting.doProfileSetting = true;
                GlobalApplication.Settings_cur_tab = "doProfileSetting";
                startActivity(i);

                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        tv_username.setText(GlobalApplication.User_Name);
           // The score is shown only when non-null and non-empty, as the localized label followed
           // directly by the value; otherwise the view keeps its earlier text.
           if (GlobalApplication.User_Score != null  && !GlobalApplication.User_Score.equals("")) {
            tv_score.setText(getResources().getString(R.string.your_score) + GlobalApplication.User_Score);
        }

        // Any stored value other than "close" (case-insensitive), including the default "open",
        // means collapsed. For example, a saved "close" for settings shows setting_expand and the
        // back arrow and hides llyoutMenu. The Views entry only changes its arrow and hides or
        // shows nothing. Exceptions are logged, not rethrown.
        try {
            String appViewsExpandMenu = preferences.getString("appViewsExpandMenu", "open");
            if (!appViewsExpandMenu.equalsIgnoreCase("close")) {
                Log.e("*********", "setting Views gone");
                img_views.setImageResource(R.drawable.sectionarrow_left);
            } else {
                Log.e("*********", "setting Views visible");
                img_views.setImageResource(R.drawable.sectionarrow_down);
            }

            String appProtectorViewsExpandMenu = preferences.getString("appProtectorViewsExpandMenu", "open");
            if (!appProtectorViewsExpandMenu.equalsIgnoreCase("close")) {
                Log.e("*********", "setting Views gone");
                view_id_protector.setVisibility(View.GONE);
                img_identify_theft_protector.setImageResource(R.drawable.sectionarrow_left);
            } else {
                Log.e("*********", "setting Views visible");
                view_id_protector.setVisibility(View.VISIBLE);
                img_identify_theft_protector.setImageResource(R.drawable.sectionarrow_down);
            }

            String appSettingsExpandMenu = preferences.getString("appSettingsExpandMenu", "open");
            if (!appSettingsExpandMenu.equalsIgnoreCase("close")) {
                Log.e("*********", "setting appvault gone");
                setting_expand.setVisibility(View.GONE);
                llyoutMenu.setVisibility(View.VISIBLE);
                ivBckSetting.setVisibility(View.GONE);
                img_setting.setImageResource(R.drawable.sectionarrow_left);
                setting.setVisibility(View.VISIBLE);
            } else {
                Log.e("*********", "setting appvault visible");
                setting_expand.setVisibility(View.VISIBLE);
                llyoutMenu.setVisibility(View.GONE);
                ivBckSetting.setVisibility(View.VISIBLE);
                img_setting.setImageResource(R.drawable.sectionarrow_down);
                setting.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.e("*********", "error = " + e.getMessage());
        }
    }

    public void askPermission() {
        // Asks for WRITE_EXTERNAL_STORAGE with request code 22 only when it is not already
        // granted; when it is granted, nothing happens.
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    22);
        }
    }

    protected void onPause() {
        // Closes an open drawer when the activity pauses, so it is not still open when the user
        // comes back.
        super.onPause();

        if (drawerLayout.isDrawerOpen(drawerView)) {
            drawerLayout.closeDrawer(drawerView);
        }
    }
}
