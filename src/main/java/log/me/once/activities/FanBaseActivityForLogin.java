/*
 * Base activity for the login-stage screens: it builds a side drawer menu around a content area
 * into which subclasses inflate their own layout. onCreate installs a crash handler and applies
 * the locale. It also tints the status bar, sets up the drawer and shows a branding logo from
 * cached JSON. Subclasses then call initBasecontrols, which inflates their layout and wires the
 * menu items. onClick routes taps by view identity, and onResume restores the drawer's expandable
 * section from the default preferences. The edition switches write "user_business" to the domain
 * preferences and reset static views owned by the login activity.
 */
package log.me.once.activities;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;

import com.github.curioustechizen.android.apppause.AbstractAppPauseActivity;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import log.me.once.R;
import log.me.once.helpers.GlobalApplication;
import log.me.once.helpers.TopExceptionHandler;

import models.Branding;

/**
 * The lint suppression covers the drawer's touch listener, which consumes events without calling
 * performClick.
 */
@SuppressLint("ClickableViewAccessibility")
public class FanBaseActivityForLogin extends AbstractAppPauseActivity implements View.OnClickListener {

    private static final String TAG = "FanBaseActivityForLogin";
    public DrawerLayout drawerLayout;
    public View drawerView;
    public LinearLayout llMainLayout;
    ScrollView scroll_left_menu;
    /**
     * Apart from ll_mugshot and send_logs, these views are only assigned in initBasecontrols, so
     * they stay null until a subclass calls it.
     */
    LinearLayout llPassGen, logmeonce, logmeonce_expand, ll_browsers, ll_pass_mngr, report, help_center, send_logs, ll_mugshot;
    SharedPreferences preferences;
    LinearLayout llGoToPersonalEdition, llGoToBusinessEdition;
    TextView textSelection;
    ImageView logo, img_logmeonce;
    SharedPreferences domainPreferences;
    private TextView tv_logout;
    DrawerLayout.DrawerListener myDrawerListener = new DrawerLayout.DrawerListener() {
        @Override
        public void onDrawerSlide(@NonNull View drawerView, final float v) {

        }

        @Override
        public void onDrawerOpened(@NonNull View view) {
        }

        @Override
        public void onDrawerClosed(@NonNull View view) {
        }

        @Override
        public void onDrawerStateChanged(final int i) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This replaces the default handler for every thread in the process, and it runs again
        // each time any subclass is created.
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(FanBaseActivityForLogin.this));
        // The locale is applied before setContentView, so the layout is inflated after it takes
        // effect.
        GlobalApplication.setLocale(this);
        // setStatusBarColor exists from API 21 and only takes effect when the window draws the
        // system bar backgrounds, hence the flag.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }
        setContentView(R.layout.left_menu_login);
        // Mode 0 is MODE_PRIVATE. This store holds the branding and edition flag, while the
        // default preferences below hold the menu state.
        domainPreferences = getSharedPreferences(GlobalApplication.PREFS_NAME, 0);

        scroll_left_menu = (ScrollView) findViewById(R.id.scroll_left_menu);

        ll_mugshot = findViewById(R.id.ll_mugshot);
        ll_mugshot.setOnClickListener(this);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerView = findViewById(R.id.drawer);
        llMainLayout = findViewById(R.id.mainLayout);


        llGoToPersonalEdition = findViewById(R.id.llGoToPersonalEdition);
        llGoToPersonalEdition.setOnClickListener(this);

        llGoToBusinessEdition = findViewById(R.id.llGoToBusinessEdition);
        llGoToBusinessEdition.setOnClickListener(this);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        drawerLayout.setDrawerListener(myDrawerListener);
        // Consume touches so they don't reach the content behind the drawer
        drawerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, final MotionEvent motionEvent) {
                return true;
            }
        });
        send_logs = findViewById(R.id.send_logs);
        send_logs.setOnClickListener(this);

        logo = findViewById(R.id.logo);
        // The branding logo URL is loaded only when cached JSON exists and gives a non-empty URL;
        // otherwise the layout's own logo stays.
        if (!domainPreferences.getString("BrandingInfo", "").isEmpty()) {
            Branding branding = new Gson().fromJson(domainPreferences.getString("BrandingInfo", ""), Branding.class);
            if (branding != null) {
                if (branding.getLogo() != null && !branding.getLogo().isEmpty()) {
                    Picasso.with(FanBaseActivityForLogin.this).load(branding.getLogo()).into(logo);
                }
            }
        }
    }

    /**
     * Inflates the given layout as children of mainLayout, then looks up the menu views. It must
     * be called after this class's onCreate, because llMainLayout is set there.
     */
    public void initBasecontrols(int LayoutID, int dummy) {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(LayoutID, llMainLayout);
        tv_logout = findViewById(R.id.tv_logout);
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


    @Override
    public void onClick(View v) {


        // Views are matched by reference, so a field that initBasecontrols has not yet assigned is
        // null and never matches.
        if (v == llPassGen) {
            drawerLayout.closeDrawer(drawerView);
            Intent intent = new Intent(this, PasswordGeneratorActivityForExternal.class);
            startActivity(intent);

        } else if (v == ll_mugshot || v == ll_pass_mngr || v == ll_browsers) {
            drawerLayout.closeDrawer(drawerView);
        } else if (v == logmeonce_expand) {
            SharedPreferences.Editor editor = preferences.edit();
            // Tapping the header toggles the section: hidden becomes visible with a down arrow,
            // and visible becomes hidden with a left arrow. The result is saved for onResume.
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
            Intent i = new Intent(this, HelpLogmeOnce.class);
            startActivity(i);
            // The slide transition is set right after startActivity so it applies to this launch.
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else if (v == report) {

            // ACTION_SENDTO with a mailto URI limits the chooser to email apps. The subject and
            // body are URI-encoded, and the body names the device model.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            String uriText = "mailto:" + Uri.encode("support@helpdesk.example") +
                    "?subject=" + Uri.encode("Vaultline") +
                    "&body=" + Uri.encode("Sent from " + Build.MODEL);
            Uri uri = Uri.parse(uriText);

            emailIntent.setData(uri);

            try {
                startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.send_mail)));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(this, R.string.err_no_email_client, Toast.LENGTH_LONG).show();
            }

        }

        //logout
        else if (v == tv_logout) {
            // The caller receives RESULT_CANCELED, and finishAffinity closes this activity and
            // those below it in the task that share its affinity.
            setResult(RESULT_CANCELED);
            finishAffinity();
        } else if (v == llGoToPersonalEdition) {
            // Each edition switch saves the business flag, shows or hides the login activity's
            // static domain row and clears its login name. Those static views must already be set
            // by that activity.
            domainPreferences.edit().putBoolean("user_business", false).commit();
            LogMeOnceActivity.llLoginDomain.setVisibility(View.GONE);
            final SharedPreferences pref = getSharedPreferences(GlobalApplication.PREFS_NAME, 0);
            pref.getString(LogMeOnceActivity.PREF_USERNAME, null);
            LogMeOnceActivity.loginName.setText("");
            drawerLayout.closeDrawer(drawerView);
        } else if (v == llGoToBusinessEdition) {
            domainPreferences.edit().putBoolean("user_business", true).commit();
            LogMeOnceActivity.llLoginDomain.setVisibility(View.VISIBLE);
            final SharedPreferences pref = getSharedPreferences(GlobalApplication.PREFS_NAME, 0);
            pref.getString(LogMeOnceActivity.PREF_BUSINESS_USERNAME, null);
            LogMeOnceActivity.loginName.setText("");
            drawerLayout.closeDrawer(drawerView);
        } else if (v == send_logs) {
            // Building and sending the logs is left to the application helper.
            GlobalApplication.oprnIntentForLogs(FanBaseActivityForLogin.this);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume");
        // The drawer is closed on every resume, so a returning user sees the content.
        if (drawerLayout.isDrawerOpen(drawerView)) {
            drawerLayout.closeDrawer(drawerView);
        }
        try {

            // "close" is stored when the section was expanded
            if (!preferences.getString("appLogMeOnceExpandMenu", "open").equalsIgnoreCase("close")) {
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
