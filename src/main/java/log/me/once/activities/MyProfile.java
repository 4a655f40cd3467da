/*
 * Shows the signed-in user's profile screen: photo, name, account edition, profile completeness,
 * password strength, login time, site count, IP address and a live session timer. onCreate finds
 * the views, wires the menu and edit buttons, sets up the ad banner and fills the edition label
 * once. onResume reloads values from Config.user and GlobalApplication each time the screen
 * returns, then starts a timer that re-posts itself every second until onPause clears it. Padding
 * follows orientation in both onResume and onConfigurationChanged, and back switches Starting to
 * tab 0.
 */
package log.me.once.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Calendar;

import log.me.once.R;
import log.me.once.extension.Config;
import log.me.once.helpers.GlobalApplication;
import log.me.once.utils.ApplicationUtils;
import log.me.once.utils.Constants;

public class MyProfile extends FanBaseActivity2 {

    private TextView btn_edit;
    private TextView userName;
    private TextView userId;
    private TextView userPfCompleteness;
    private TextView userPasswordSt;
    ProgressBar pBarProfileCompleteness;
    ProgressBar pBarPasswordStrength;
    /**
     * Percent values from Config.user; both stay 0 until a read succeeds, and a 0 password rating
     * leaves the strength label's text and color unchanged.
     */
    private int profileRating;
    private int passwordRating;
    private String profileCompleteness;
    private String gender, time;
    private TextView userLogTime;
    private TextView purchasedApps;
    private TextView durationTime;
    private TextView last_ip_adress;
    private TextView tvAccountEdition;
    RelativeLayout layoutWithData;
    ScrollView scroll_my_profile;
    LinearLayout overall;
    /**
     * Kept so onPause can cancel the ticking runnable that onResume posts on a local Handler.
     */
    private Handler durationHandler;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initBasecontrols(R.layout.my_profile, R.layout.fan);
        overall = findViewById(R.id.overall);
        AdView adViewGoogle = findViewById(R.id.adViewGoogle);
        // When ads are off the banner is collapsed with GONE, so it takes no layout space and no
        // request is sent.
        if(!GlobalApplication.showAds){
            adViewGoogle.setVisibility(View.GONE);
        }else{
            AdRequest adRequest = new AdRequest.Builder().build();
            adViewGoogle.loadAd(adRequest);
        }
        pBarProfileCompleteness = findViewById(R.id.pBarProfileCompleteness);
        pBarPasswordStrength = findViewById(R.id.pBarPasswordStrength);
        scroll_my_profile = findViewById(R.id.scroll_my_profile);

        ImageView fanmenu = (ImageView) findViewById(R.id.fanmenu);
        fanmenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(drawerView);
            }
        });

        btn_edit = (TextView) findViewById(R.id.btn_edit);
        btn_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("click", "profile edit before");
                Intent i1 = new Intent(MyProfile.this, Starting.class);
                // The static flags are set before startActivity so they are already in place when
                // Starting is launched with the plain Intent.
                Starting.goToSettings = true;
                Setting.doProfileSetting = true;
                GlobalApplication.Settings_cur_tab = "doProfileSetting";
                startActivity(i1);
                Log.i("click", "profile edit after");
            }
        });

        layoutWithData = findViewById(R.id.rel_lay_my_profile);


        durationTime = findViewById(R.id.duration_time);
        userName = (TextView) findViewById(R.id.profile_name);
        userId = (TextView) findViewById(R.id.email_id);
        userPfCompleteness = (TextView) findViewById(R.id.profile_completeness_percent);
        userPasswordSt = (TextView) findViewById(R.id.password_strength_string);
        userLogTime = (TextView) findViewById(R.id.log_time);
        purchasedApps = (TextView) findViewById(R.id.count_of_sites);
        last_ip_adress = (TextView) findViewById(R.id.last_ip_adress);
        tvAccountEdition = (TextView) findViewById(R.id.tv_license);

        // The edition is filled only here, not in onResume, so a license change shows only after
        // the activity is created again.
        showAccountEdition();


    }

    /**
     * Maps the numeric license code to a label; codes not listed fall to "Unknown", and so does
     * any exception from reading Config.user.
     */
    private void showAccountEdition() {
        try {
            int licence = Config.user.getLicense();
            switch (licence) {
                case 1:
                    tvAccountEdition.setText("Premium(Free)");
                    break;
                case 2:
                    tvAccountEdition.setText("Professional");
                    break;
                case 3:
                    tvAccountEdition.setText("Ultimate");
                    break;
                case 10:
                    tvAccountEdition.setText("Family");
                    break;
                case 100:
                    tvAccountEdition.setText("Business");
                    break;
                case 101:
                    tvAccountEdition.setText("Corporate");
                    break;
                case 102:
                    tvAccountEdition.setText("Enterprise");
                    break;
                case 110:
                    tvAccountEdition.setText("Identity");
                    break;
                case 200:
                    tvAccountEdition.setText("Government");
                    break;
                case 0:
                    tvAccountEdition.setText("Unknown");
                    break;
                default:tvAccountEdition.setText("Unknown");
                    break;
            }

        }
        catch (Exception e){
            tvAccountEdition.setText("Unknown");
        }
    }

    @Override
    @SuppressLint("DefaultLocale")
    protected void onResume() {
        // All reads share one try, so a failure stops the rest: a non-numeric password strength
        // makes parseInt throw, leaving time and passwordRating at their previous values.
        try {
            // Gender is read only on the first resume; later resumes keep the cached upper-cased
            // value.
            if (gender == null) {
                gender = Config.user.getGender().toUpperCase();
            }
            profileRating = Config.user.getProfileCompleteness();
            profileCompleteness = profileRating + "%";
            passwordRating = Integer.parseInt(Config.user.getAveragePasswordStrength());
            time = Config.user.getUserLoginTime();
        } catch (Exception e) {
            e.printStackTrace();
        }


        ImageView target = (ImageView) findViewById(R.id.photo_profile);
        if (GlobalApplication.isSelfieTakenByUser) {
            // A selfie taken by the user takes priority over the stored image from
            // GlobalApplication.User_Image.
            Picasso.with(this).load(new File(Constants.getSelfieImagePath(this))).into(target);
        } else {
            Picasso.with(this).load(GlobalApplication.User_Image).into(target);
        }
        userName.setText(GlobalApplication.User_Name);
        userId.setText(Config.user.getName());

        last_ip_adress.setText(ApplicationUtils.getIPAddress(true));
        // Selecting the view lets a marquee-style TextView scroll long text.
        userId.setSelected(true);

        userPfCompleteness.setText(profileCompleteness);
        userLogTime.setText(time);
        purchasedApps.setText(String.valueOf(GlobalApplication.countOfSites));

        pBarProfileCompleteness.setProgress(profileRating);

        // Labels use 20-point bands, e.g. 45 falls in 40 to 60 and shows "Good"; values of 0 or
        // below, or over 100, match no branch.
        if (passwordRating > 0 && passwordRating <= 20) {
            userPasswordSt.setText("Very Weak");
        } else if (passwordRating > 20 && passwordRating <= 40) {
            userPasswordSt.setText("Weak");
        } else if (passwordRating > 40 && passwordRating <= 60) {
            userPasswordSt.setText("Good");
        } else if (passwordRating > 60 && passwordRating <= 80) {
            userPasswordSt.setText("Strong");
        } else if (passwordRating > 80 && passwordRating <= 100) {
            userPasswordSt.setText("Very Strong");
        }


        // Colors use 25-point bands, separate from the label bands, so 45 shows "Good" in the 25
        // to 50 band's color.
        if (passwordRating > 0 && passwordRating <= 25) {
            userPasswordSt.setTextColor(Color.RED);
        } else if (passwordRating > 25 && passwordRating <= 50) {
            userPasswordSt.setTextColor(0xFFFF7F00);
        } else if (passwordRating > 50 && passwordRating <= 75) {
            userPasswordSt.setTextColor(0xFFFFFF2A);
        } else if (passwordRating > 75 && passwordRating <= 100) {
            userPasswordSt.setTextColor(Color.GREEN);
        }
        pBarPasswordStrength.setProgress(passwordRating);

        // Refreshes the session duration once per second
        final Handler handler_duration = new Handler();
        durationHandler = handler_duration;
        handler_duration.postDelayed(new Runnable() {
            @Override
            public void run() {
                Calendar calend = Calendar.getInstance();
                // Current time as seconds since midnight, e.g. 13:05:20 gives 20 + 300 + 46800 =
                // 47120, which is compared with GlobalApplication.loginTime.
                long curTime = calend.get(Calendar.SECOND) + calend.get(Calendar.MINUTE) * 60 + calend.get(Calendar.HOUR_OF_DAY) * 60 * 60;
                long durTime = curTime - GlobalApplication.loginTime;
                // A negative difference means midnight passed since login: login at 86390
                // (23:59:50) and now 10 gives -86380, plus 86400 is 20 seconds. Sessions of a day
                // or more can't be shown this way.
                if (durTime < 0) {
                    durTime += 24 * 60 * 60;
                }
                // Splits seconds into parts, e.g. 3725 gives 1 hour, 2 mins, 5 secs; zero hours
                // and minutes are left out of the text.
                int hr = (int) (durTime / 3600);
                int min = (int) (durTime % 3600) / 60;
                int sec = (int) (durTime % 3600) % 60;
                if (hr == 0) {
                    if (min == 0) {
                        durationTime.setText(String.valueOf(sec) + " secs ");
                    } else
                        durationTime.setText(String.valueOf(min) + " mins " + String.valueOf(sec) + " secs ");
                } else {
                    durationTime.setText(String.valueOf(hr) + " hours " + String.valueOf(min) + " mins " + String.valueOf(sec) + " secs ");
                }
                // Re-posts itself so the text updates about once per second until the callbacks
                // are removed.
                handler_duration.postDelayed(this, 1000);
            }
        }, 1000);

        // setPadding takes pixels, so the padding is the same in pixels whatever the screen
        // density; wider side padding is used in landscape.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutWithData.setPadding(100, 20, 100, 20);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutWithData.setPadding(20, 20, 20, 20);
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        // Removing every callback and message stops the timer while the screen is hidden; onResume
        // starts a new one.
        if (durationHandler != null) {
            durationHandler.removeCallbacksAndMessages(null);
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so back does not finish this activity; it closes an
        // open drawer and always asks Starting to switch to tab 0.
        if (drawerLayout.isDrawerOpen(drawerView)) {
            drawerLayout.closeDrawer(drawerView);
        }
        Starting.switchTab(0);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reads orientation from the current resources rather than from newConfig, and uses the
        // same padding values as onResume.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutWithData.setPadding(100, 20, 100, 20);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutWithData.setPadding(20, 20, 20, 20);
        }
        super.onConfigurationChanged(newConfig);
    }


}
