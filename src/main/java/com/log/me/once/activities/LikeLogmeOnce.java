/*
 * Shows an external page in a JavaScript-enabled WebView under an ad banner, inside the layouts
 * set up by FanBaseActivity2. Resuming hides the tab bar through Starting, the menu image opens
 * the inherited side drawer, and going back switches to tab 0.
 */
package com.log.me.once.activities;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.log.me.once.R;
import com.log.me.once.ads.AdBannerControl;

public class LikeLogmeOnce extends FanBaseActivity2 {

    WebView likeWebView;
    LinearLayout llMain;
    AdBannerControl adBanner;


    @Override
    protected void onResume() {
        super.onResume();
        Starting.hideTab();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before any content view is set, so it comes
        // ahead of super.onCreate and initBasecontrols.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        try {
            initBasecontrols(R.layout.like_logmeonce, R.layout.fan);
        } catch (Exception e1) {
            e1.printStackTrace();
            // If the layouts cannot be set up, this falls back to tab 0 through onBackAction.
            onBackAction();
        }
        adBanner = new AdBannerControl(this);
        adBanner.loadBanner((AdView) findViewById(R.id.adViewGoogle));
        llMain = (LinearLayout) findViewById(R.id.main_layout_like_logmeonce);
        likeWebView = (WebView) findViewById(R.id.wv_like);


        likeWebView.getSettings().setJavaScriptEnabled(true);
        likeWebView.loadUrl("http://www.facebook.com/ExamplePage");
        likeWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(
                    WebView view,
                    String url) {
                // Returning false keeps every clicked link loading inside this WebView instead of
                // handing it to another app.
                return false;
            }


            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

        });

        ImageView fanmenu = (ImageView) findViewById(R.id.fanmenu);
        fanmenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(drawerView);
            }
        });
    }

    @Override
    protected void onBackAction() {
        Starting.switchTab(0);
    }
}
