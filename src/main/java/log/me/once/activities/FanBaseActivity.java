/*
 * Base screen for activities built around a side navigation drawer. onCreate sets up the drawer
 * shell and the content container, and a subclass then calls initBasecontrols to inflate its own
 * layout into that container and wire the menu rows. All menu clicks go through the one onClick,
 * which matches the clicked view by identity and opens the password generator, the help screen or
 * an email chooser, shows a login prompt, or closes the task. The expanded or collapsed state of
 * one menu section is kept in default SharedPreferences and reapplied in onResume, which needs
 * initBasecontrols to have run first.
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

import com.github.curioustechizen.android.apppause.AbstractAppPauseActivity;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import log.me.once.R;
import log.me.once.helpers.GlobalApplication;
import log.me.once.helpers.TopExceptionHandler;

import models.Branding;

@SuppressLint("ClickableViewAccessibility") public class FanBaseActivity extends AbstractAppPauseActivity implements View.OnClickListener
{
    public DrawerLayout drawerLayout;
    public View drawerView;
    SharedPreferences preferences;
    /**
     * Menu rows and sections found in initBasecontrols, apart from ll_mugshot, which onCreate
     * sets; they stay null until then.
     */
    LinearLayout logmeonce,logmeonce_expand,ll_pass_mngr,ll_browsers, ll_mugshot,help_center, report,llPassGen ;
    ScrollView scroll_left_menu;
    ImageView logo, img_logmeonce;
    public LinearLayout llMainLayout;
    TextView textSelection;
    private TextView tv_logout;

    /**
     * Every callback is empty, so attaching this listener adds no drawer behavior.
     */
    DrawerLayout.DrawerListener myDrawerListener = new DrawerLayout.DrawerListener() {
        @Override
        public void onDrawerClosed(View drawerView) {}

        @Override
        public void onDrawerOpened(View drawerView) {

        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {}

        @Override
        public void onDrawerStateChanged(int newState) {}
    };

    /**
     * Replaces the whole content area: old children are removed, then the layout is inflated with
     * llMainLayout as parent, so it is attached at once.
     */
    protected void changeView(int LayoutID){
        llMainLayout.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) FanBaseActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(LayoutID, llMainLayout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));
        GlobalApplication.setLocale(this);
        // setStatusBarColor exists only from API 21 and needs the system-bar-backgrounds flag to
        // take effect, so both sit under the same guard.
        if(Build.VERSION.SDK_INT >= 21) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            this.getWindow().setStatusBarColor(this.getResources().getColor(R.color.colorPrimaryDark));
        }

        // The lookups below search this layout, so it must be set first.
        setContentView(R.layout.activity_main_1);
        scroll_left_menu = (ScrollView) findViewById(R.id.scroll_left_menu);
        ll_mugshot = (LinearLayout) findViewById(R.id.ll_mugshot);
        ll_mugshot.setOnClickListener(this);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerView = (View) findViewById(R.id.drawer) ;
        llMainLayout = (LinearLayout) findViewById(R.id.mainLayout);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        drawerLayout.setDrawerListener(myDrawerListener);

        // Consume touches on the drawer so they don't reach the content behind it
        drawerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * Call after onCreate, because it inflates into llMainLayout, and before onResume, which uses
     * the section views found here.
     */
    public void initBasecontrols(int LayoutID,int plusIconResource)
    {
        LayoutInflater inflater = (LayoutInflater) FanBaseActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(LayoutID, llMainLayout); // Final view to be inflated

        tv_logout = (TextView) findViewById(R.id.tv_logout);
        tv_logout.setOnClickListener(this);

        logo = (ImageView) findViewById(R.id.logo);
        SharedPreferences pref = this.getSharedPreferences(GlobalApplication.PREFS_NAME, Context.MODE_PRIVATE);
        // The logo changes only when stored branding JSON parses to a Branding with a non-empty
        // logo URL; otherwise the layout's own image stays.
        if(!pref.getString("BrandingInfo","").isEmpty()){
            Branding branding = new Gson().fromJson(pref.getString("BrandingInfo","") ,Branding.class);
            if(branding != null){
                if( branding.getLogo() != null && !branding.getLogo().isEmpty() ){
                    Picasso.with(this).load(branding.getLogo()).into(logo);
                }
            }
        }


        // For Expandable menu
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
        // end for expandable
    }

    @Override
    public void onClick(View v) {

        // Views are compared by reference, so only the exact instances looked up in onCreate and
        // initBasecontrols match.
        if(v == llPassGen)
        {
            drawerLayout.closeDrawer(drawerView);
            startActivity(new Intent(FanBaseActivity.this,PasswordGeneratorActivityForExternal.class));
        }
        else if(v == ll_mugshot || v == ll_pass_mngr || v == ll_browsers) {
            // These three rows all lead to the same login prompt rather than to screens of their
            // own.
            RegularBrowserActivity.ShowAlertForLogin(FanBaseActivity.this);
        }
        else if (v == logmeonce_expand)
        {
            SharedPreferences.Editor editor = preferences.edit();
            // The stored word is inverted relative to the action: "close" is written when the
            // section becomes visible and "open" when it is hidden, and onResume reads it with the
            // same meaning.
            if (logmeonce.getVisibility() == View.GONE)
            {
                editor.putString("appLogMeOnceExpandMenu", "close");
                logmeonce.setVisibility(View.VISIBLE);
                img_logmeonce.setImageResource(R.drawable.sectionarrow_down);
            }
            else if(logmeonce.getVisibility() == View.VISIBLE)
            {
                editor.putString("appLogMeOnceExpandMenu", "open");
                logmeonce.setVisibility(View.GONE);
                img_logmeonce.setImageResource(R.drawable.sectionarrow_left);
            }
            // commit writes synchronously, so the value is persisted before onResume reads it
            // again.
            editor.commit();
        }
        else if(v == help_center){
            Intent i = new Intent(this,HelpLogmeOnce.class);
            startActivity(i);
            overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
        }
        else if(v == report){
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            // Each part is URI-encoded so spaces and symbols, for example in the device model
            // name, survive inside the mailto query.
            String uriText = "mailto:" + Uri.encode("support@vendor.example") +
                    "?subject=" + Uri.encode("ExampleApp") +
                    "&body=" + Uri.encode("Sent from " + android.os.Build.MODEL);
            Uri uri = Uri.parse(uriText);

            emailIntent.setData(uri);

            // If no app handles the mailto intent, a toast explains this instead of the activity
            // crashing.
            try {
                startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.send_mail)));
            } catch (android.content.ActivityNotFoundException ex) {
                Toast.makeText(FanBaseActivity.this, R.string.err_no_email_client,
                        Toast.LENGTH_LONG).show();
            }
        }

        else if(v == tv_logout){
            // Closes this activity and the ones below it in the task that share its affinity.
            finishAffinity();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Coming back to the screen always shows the content with the drawer shut.
        if (drawerLayout.isDrawerOpen(drawerView)) {drawerLayout.closeDrawer(drawerView);}
        try {
            // Any value other than "close", including the "open" default on first run, collapses
            // the section; the catch logs any exception raised here.
            if (!preferences.getString("appLogMeOnceExpandMenu", "open").equalsIgnoreCase("close"))
            {
                logmeonce.setVisibility(View.GONE);
                img_logmeonce.setImageResource(R.drawable.sectionarrow_left);
            }
            else
            {
                logmeonce.setVisibility(View.VISIBLE);
                img_logmeonce.setImageResource(R.drawable.sectionarrow_down);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

}
