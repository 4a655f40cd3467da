/*
 * Shows the signed-in user's profile screen. onCreate builds the layout through initBasecontrols,
 * loads a banner ad, binds the views, wires the drawer menu and edit button, and fills the account
 * edition label once. onResume reads Config.user again each time the screen comes back, fills the
 * name, photo, IP, completeness, site count and password strength, and starts a once-a-second
 * timer showing time since last login. onPause stops that timer, so each resume's timer lives only
 * until the next pause. The padding of the data layout follows the current orientation, both on
 * resume and on configuration change.
 */
package com.log.me.once.activities;

import android.content.Intent;
import android.content.res.Configuration;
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

import com.google.android.gms.ads.AdView;
import com.log.me.once.R;
import com.log.me.once.ads.AdBannerControl;
import com.log.me.once.extension.Config;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.utils.ApplicationUtils;
import com.log.me.once.utils.Constants;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;

public class MyProfile extends FanBaseActivity2 {
    private TextView userName, userId, userLogTime, userPfCompleteness, userPasswordSt, btn_edit;
    private TextView purchasedApps, tvAccountEdition;
    private TextView last_ip_adress;

    ProgressBar pBarProfileCompleteness, pBarPasswordStrength;
    RelativeLayout layoutWithData;
    AdBannerControl adBanner;
    ScrollView scroll_my_profile;

    // Data
    private TextView durationTime;
    /**
     * Filled in onResume from Config.user; if that read throws, these keep their earlier values,
     * which on the first resume are null.
     */
    private String profileCompleteness, time, gender;
    /**
     * Both feed the progress bars directly, and passwordRating also picks the text and colour
     * bands, which only cover 1 to 100.
     */
    private int profileRating, passwordRating;
    /**
     * Created while the activity object is built, so the timer runnable runs on that same thread
     * and may touch views; onPause clears every post it holds.
     */
    private final Handler durationHandler = new Handler();

    LinearLayout overall;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any findViewById below so the views it sets up can be found; drawerLayout
        // and drawerView, used by the menu button and back handling, come from the base class.
        initBasecontrols(R.layout.my_profile, R.layout.fan);


        overall = (LinearLayout) findViewById(R.id.overall);

        adBanner = new AdBannerControl(this);
        adBanner.loadBanner((AdView) findViewById(R.id.adViewGoogle));

        pBarProfileCompleteness = (ProgressBar) findViewById(R.id.pBarProfileCompleteness);
        pBarPasswordStrength = (ProgressBar) findViewById(R.id.pBarPasswordStrength);
        scroll_my_profile = (ScrollView) findViewById(R.id.scroll_my_profile);

        ImageView menu = (ImageView) findViewById(R.id.fanmenu);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawerLayout.openDrawer(drawerView);

            }
        });

        btn_edit = (TextView) findViewById(R.id.btn_edit);
        // Edit opens Starting rather than a settings screen directly: the static flags on
        // Starting, Setting and GlobalApplication are set first, before startActivity, so they are
        // already in place when the new screen starts.
        btn_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("click", "profile edit before");
                Intent intent;
                intent = new Intent(MyProfile.this, Starting.class);
                com.log.me.once.activities.Starting.goToSettings = true;
                Setting.doProfileSetting = true;
                GlobalApplication.Settings_cur_tab = "doProfileSetting";
                startActivity(intent);
                Log.i("click", "profile edit after");
            }
        });

        layoutWithData = (RelativeLayout) findViewById(R.id.rel_lay_my_profile);

        // Data
        durationTime = (TextView) findViewById(R.id.duration_time);
        userName = (TextView) findViewById(R.id.profile_name);
        userId = (TextView) findViewById(R.id.email_id);

        userPfCompleteness = (TextView) findViewById(R.id.profile_completeness_percent);
        userPasswordSt = (TextView) findViewById(R.id.password_strength_string);
        userLogTime = (TextView) findViewById(R.id.log_time);
        purchasedApps = (TextView) findViewById(R.id.count_of_sites);

        last_ip_adress = (TextView) findViewById(R.id.last_ip_adress);
        tvAccountEdition = (TextView) findViewById(R.id.tv_license);

        // Edition is read only here, not in onResume, so a license change while this screen is
        // alive shows only after it is recreated.
        showAccountEdition();
    }

    /**
     * Maps the numeric license to a label, e.g. 3 gives Ultimate and 10 gives Family; 0 and any
     * unlisted value give Unknown, and so does any exception thrown while reading Config.user.
     */
    private void showAccountEdition() {
        try {
            switch (Config.user.getLicense()) {
                case 0: {
                    tvAccountEdition.setText("Unknown");
                    break;
                }
                case 1: {
                    tvAccountEdition.setText("Premium(Free)");
                    break;
                }
                case 3: {
                    tvAccountEdition.setText("Ultimate");
                    break;
                }
                case 2: {
                    tvAccountEdition.setText("Professional");
                    break;
                }
                case 10: {
                    tvAccountEdition.setText("Family");
                    break;
                }
                case 100: {
                    tvAccountEdition.setText("Business");
                    break;
                }
                case 101: {
                    tvAccountEdition.setText("Corporate");
                    break;
                }
                case 102: {
                    tvAccountEdition.setText("Enterprise");
                    break;
                }
                case 110: {
                    tvAccountEdition.setText("Identity");
                    break;
                }
                case 200: {
                    tvAccountEdition.setText("Government");
                    break;
                }
                default: {
                    tvAccountEdition.setText("Unknown");
                    break;
                }

            }
        } catch (Exception e) {
            tvAccountEdition.setText("Unknown");
        }
    }

    @Override
    protected void onResume() {
        try {
            // Gender is read once per activity instance; later resumes keep the first value.
            if (gender == null) {
                gender = Config.user.getGender().toUpperCase();
            }

            profileRating = Config.user.getProfileCompleteness();

            profileCompleteness = profileRating + "%";


            // parseInt throws on a non-numeric string, and the catch then also skips the
            // last-login formatting below, leaving time as it was.
            passwordRating = Integer.parseInt(Config.user.getAveragePasswordStrength());

            Long lastLoginDate = Config.user.getLastLogin();

            // A last login of 0 or less counts as none and shows an empty string; otherwise the
            // millisecond timestamp is formatted in the device's default time zone.
            if (lastLoginDate > 0) {
                time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(lastLoginDate);
            } else
                time = "";
        } catch (Exception s) {
            s.printStackTrace();
        }

        ImageView userImageView = (ImageView) findViewById(R.id.photo_profile);

        // A selfie taken in the app wins over the account picture; with no user the URL is null.
        if (GlobalApplication.isSelfieTakenByUser == true) {
            Picasso.get().load(new File(Constants.getSelfieImagePath(this))).into(userImageView);
        } else {
            String imageURL = Config.user != null ? Config.user.getPictureUrl() : null;
            Picasso.get().load(imageURL).into(userImageView);
        }
        userName.setText(Config.user != null ? Config.user.getDisplayName() : "");
        userId.setText(Config.user != null ? Config.user.getName() : "");

        last_ip_adress.setText(ApplicationUtils.getIPAddress(true));

        userId.setSelected(true);


        // Profile Completeness
        userPfCompleteness.setText(profileCompleteness);

        // Last Login
        userLogTime.setText(time);

        // Counts the sites held by the user object at resume time, or 0 with no user.
        int totalSite = Config.user != null ? Config.user.sites.size() : 0;
        // Count of Sites
        purchasedApps.setText(String.valueOf(totalSite));

        pBarProfileCompleteness.setProgress(profileRating);


        //Password Rating
        if (passwordRating > 0 && passwordRating <= 20)
            userPasswordSt.setText("Very Weak");
        else if (passwordRating > 20 && passwordRating <= 40)
            userPasswordSt.setText("Weak");
        else if (passwordRating > 40 && passwordRating <= 60)
            userPasswordSt.setText("Good");
        else if (passwordRating > 60 && passwordRating <= 80)
            userPasswordSt.setText("Strong");
        else if (passwordRating > 80 && passwordRating <= 100)
            userPasswordSt.setText("Very Strong");

        // The colour bands are quarters while the text bands above are fifths, so they don't line
        // up: a rating of 45 reads Good but is drawn orange, and 55 reads Good in yellow. A rating
        // of 0 or above 100 sets neither text nor colour and leaves whatever the view showed
        // before.
        if (passwordRating > 0 && passwordRating <= 25)
            userPasswordSt.setTextColor(0xFFff0000); // red
        else if (passwordRating > 25 && passwordRating <= 50)
            userPasswordSt.setTextColor(0xFFff7f00); // orange
        else if (passwordRating > 50 && passwordRating <= 75)
            userPasswordSt.setTextColor(0xFFffff2a); // yellow
        else if (passwordRating > 75 && passwordRating <= 100)
            userPasswordSt.setTextColor(0xFF00ff00); // green

        pBarPasswordStrength.setProgress(passwordRating);


        // Live Duration Time
        final long lastLogin = Config.user != null ? Config.user.getLastLogin() : 0;
        // Reposts itself every 1000 ms, so the elapsed-time label updates once a second until
        // onPause removes it.
        durationHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // lastLogin was captured when onResume ran, so the label counts from that value
                // even if Config.user changes later.
                long diff = 0;

                if (lastLogin > 0 )
                    diff = (System.currentTimeMillis() - lastLogin) / 1000;
                else
                    diff = 0 ;

                // Splits whole seconds into clock parts, e.g. diff 3725 gives 1 hours 2 mins 5
                // secs; under an hour the hours part is dropped, and under a minute the minutes
                // part is dropped too.
                int hours = (int) (diff / 3600);
                int minutes = (int) ((diff % 3600) / 60);
                int seconds = (int) (diff % 60);

                if (hours == 0) {
                    if (minutes == 0)
                        durationTime.setText(String.valueOf(seconds) + " secs ");
                    else
                        durationTime.setText(String.valueOf(minutes) + " mins " + String.valueOf(seconds) + " secs ");
                } else {
                    durationTime.setText(String.valueOf(hours) + " hours " + String.valueOf(minutes) + " mins " + String.valueOf(seconds) + " secs ");
                }
                // Reposting with this keeps the same runnable alive; removeCallbacksAndMessages in
                // onPause is what ends the loop.
                durationHandler.postDelayed(this, 1000);
            }
        }, 1000);

        /**
         * Orientation Change
         */
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape gets wider side padding than portrait; any other orientation value leaves
            // the padding unchanged.
            layoutWithData.setPadding(100, 20, 100, 20);

        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutWithData.setPadding(20, 20, 20, 20);


        }
        // Called after the views are filled, so the base class's resume work runs on a screen that
        // already shows current data.
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Removing every callback stops the ticking runnable, so a later onResume starts exactly
        // one new loop instead of stacking them.
        durationHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    protected void onBackAction() {
        // Closing the drawer first keeps it from staying open when the tab switch happens.
        if (drawerLayout.isDrawerOpen(drawerView)){
            drawerLayout.closeDrawer(drawerView);
        }
        // Back always closes the drawer if it is open, then switches Starting to tab 0 and closes
        // this screen, which Setting opens over the tab host.
        Starting.switchTab(0);
        finish();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        /**
         * Orientation Change
         */
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Mirrors the padding rule in onResume so a rotation handled without recreating the
            // activity gets the same layout; it reads the orientation from the resources rather
            // than from newConfig.
            layoutWithData.setPadding(100, 20, 100, 20);

        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutWithData.setPadding(20, 20, 20, 20);
        }
        super.onConfigurationChanged(newConfig);
    }


}
