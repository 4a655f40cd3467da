/*
 * Shows the vendor's social page in a WebView with JavaScript enabled, and keeps navigation inside
 * that view. The layout and drawer come from FanBaseActivity2. A banner ad loads only when
 * GlobalApplication.showAds is set; otherwise the ad view is hidden. Each resume asks Starting to
 * hide its tab, and back asks Starting to switch to tab 0 rather than finishing this activity.
 */
package log.me.once.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import log.me.once.R;
import log.me.once.helpers.GlobalApplication;

/**
 *
 * Facebook page activity
 */

public class LikeLogmeOnce extends FanBaseActivity2 {

    WebView likeWebView;
    LinearLayout llMain;

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including a return from another screen, not only on first display.
        Starting.hideTab();
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        initBasecontrols(R.layout.like_logmeonce, R.layout.fan);
        AdView adViewGoogle = (AdView) findViewById(R.id.adViewGoogle);
        if (!GlobalApplication.showAds) {
            adViewGoogle.setVisibility(View.GONE);
        } else {
            AdRequest adRequest = new AdRequest.Builder().build();
            adViewGoogle.loadAd(adRequest);
        }
        llMain = (LinearLayout) findViewById(R.id.main_layout_like_logmeonce);
        likeWebView = (WebView) findViewById(R.id.wv_like);
        // Scripts are enabled for every page this WebView loads, including pages reached by links.
        likeWebView.getSettings().setJavaScriptEnabled(true);
        likeWebView.loadUrl("http://www.facebook.com/AppVendor");
        likeWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });

        ImageView fanmenu = (ImageView) findViewById(R.id.fanmenu);
        fanmenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // drawerLayout and drawerView are inherited from the base class and set up by
                // initBasecontrols above.
                drawerLayout.openDrawer(drawerView);
            }
        });
    }

    public void onBackPressed() {
        // No super call, so the system back action never finishes this activity.
        Starting.switchTab(0);
    }
}
