/*
 * Shows a rating prompt inside the FanBaseActivity2 layout, with a banner ad when ads are enabled.
 * Leave Review opens this app's store listing through a market: URI. No Thanks, the menu icon and
 * the back key all switch the host Starting to tab 3.
 */
package log.me.once.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import log.me.once.R;
import log.me.once.helpers.GlobalApplication;

public class RateUs extends FanBaseActivity2 {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initBasecontrols(R.layout.rate_lmo, R.layout.fan);

        AdView adViewGoogle = (AdView) findViewById(R.id.adViewGoogle);

        if (!GlobalApplication.showAds) {
            adViewGoogle.setVisibility(View.GONE);
        } else {
            AdRequest adRequest = new AdRequest.Builder().build();
            adViewGoogle.loadAd(adRequest);
        }

        TextView txtLeaveReview = (TextView) findViewById(R.id.txtLeaveReview);
        txtLeaveReview.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Builds the link from the installed package name, so it follows the application
                // id. startActivity throws ActivityNotFoundException when no installed app handles
                // market: URIs.
                startActivity(new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id="
                                + getPackageName())));
            }
        });
        TextView txtNoThanks = (TextView) findViewById(R.id.txtNoThanks);
        txtNoThanks.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Starting.switchTab(3);

            }
        });

        ImageView fanmenu = (ImageView) findViewById(R.id.fanmenu);
        fanmenu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Here the menu icon switches tabs rather than opening the drawer.
                Starting.switchTab(3);

            }
        });

    }
    @Override
    public void onBackPressed() {
        // Back leaves this activity in place and only asks the host to show tab 3.
        Starting.switchTab(3);
    }
}
