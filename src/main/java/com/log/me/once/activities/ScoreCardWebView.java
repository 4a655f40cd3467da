/*
 * Hosts a WebView that shows either a server score card page or a help page, depending on the
 * static help flag. The views and the current activity are kept in static fields so that the
 * static CheckIfHeplAndLoadURL and the static AsyncTaskCookie can reach them. onResume calls
 * CheckIfHeplAndLoadURL, which blanks the page, switches the header between help mode and score
 * card mode, and starts AsyncTaskCookie. That task clears session cookies, waits one second off
 * the main thread, sets a session cookie built from GlobalApplication.resultOfAuthenticating, and
 * then loads the matching URL. onPause blanks the page again.
 */
package com.log.me.once.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.log.me.once.R;
import com.log.me.once.ads.AdBannerControl;
import com.log.me.once.helpers.GlobalApplication;

public class ScoreCardWebView extends FanBaseActivity2 {
    private static final String TAG = "ScoreCardWebView";
    /**
     * These statics point at the views of the most recently created instance and are null until
     * onCreate has run.
     */
    static WebView webView;
    static LinearLayout btnDetailView;
    static ImageView fanmenu, llMenuBtn;
    static TextView txtTitle;
    /**
     * Read on every load and by the top-left button. When true, the screen shows help and that
     * button returns to tab 0.
     */
    public static boolean help;
    ProgressBar progressBar;
    AdBannerControl adBanner;
    static Activity activity;

    /**
     * Needs onCreate to have set the static views and onResume to have set activity. The try
     * blocks only cover the image and title updates.
     */
    public static void CheckIfHeplAndLoadURL() {
        // Clears the shown page so it stays blank until the cookie task loads the new one about a
        // second later.
        webView.loadUrl("");
        if (help) {
            btnDetailView.setVisibility(View.GONE);
            llMenuBtn.setVisibility(View.GONE);
            try {
                fanmenu.setImageResource(R.drawable.arrow_back);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                txtTitle.setText(activity.getResources().getString(R.string.help));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            btnDetailView.setVisibility(View.VISIBLE);
            llMenuBtn.setVisibility(View.VISIBLE);
            try {
                fanmenu.setImageResource(R.drawable.button_menu);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                txtTitle.setText(activity.getResources().getString(R.string.my_score_card));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A new task is made on every call, because an AsyncTask instance can only be executed
        // once.
        new AsyncTaskCookie().execute();
    }

    @Override
    protected void onBackAction() {
        // Goes back through the WebView history unless the current page is blank or is the fixed
        // support forums page. In either of those cases it switches to tab 0 instead.
        if (webView.canGoBack() && !(webView.getUrl().equals("about:blank")) &&
                !(webView.getUrl().equals("http://support.vendor.example/forums"))) {
            webView.goBack();
        } else {
            Starting.switchTab(0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Blanks the page while paused; onResume reloads it through the cookie task.
        webView.loadUrl("");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // activity must be set before CheckIfHeplAndLoadURL, which uses it to look up title
        // strings.
        activity = this;
        CheckIfHeplAndLoadURL();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initBasecontrols(R.layout.score_card_webview, R.layout.fan);

        adBanner = new AdBannerControl(ScoreCardWebView.this);
        adBanner.loadBanner((AdView) findViewById(R.id.adViewGoogle));
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        txtTitle = (TextView) findViewById(R.id.txtTitle);

        //This is the WebView ViewControl
        webView = (com.log.me.once.extension.WebView) findViewById(R.id.webView1);
        GlobalApplication.setAgentForWebView(webView, ScoreCardWebView.this);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setDisplayZoomControls(false);
        MyBrowser myBrwsr = new MyBrowser(progressBar);
        webView.setWebViewClient(myBrwsr);

        // The progress bar is hidden and the WebView shown after a fixed 3000 ms, whether or not
        // the page has finished loading. MyBrowser holds the progress bar but never changes it.
        new Handler().postDelayed(() -> {
            progressBar.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
        }, 3000);

        // this is the button
        btnDetailView = (LinearLayout) findViewById(R.id.btndetailview);
        btnDetailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Pauses the browser WebViews and sets static flags on Dashboard and Starting
                // before Starting is launched, so the flags are already in place when it opens.
                Browser.PauseAllWebviews();
                Dashboard.isMobileDashboard = true;
                Dashboard.doGrid = false;
                Starting.goToDashBoard = true;
                Intent intent = new Intent(ScoreCardWebView.this, Starting.class);
                startActivity(intent);
            }
        });
        fanmenu = (ImageView) findViewById(R.id.fanmenu);
        fanmenu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // In help mode this button works as a back arrow to tab 0. Otherwise it opens the
                // drawer provided by FanBaseActivity2.
                if (help) {
                    Starting.switchTab(0);
                } else
                    drawerLayout.openDrawer(drawerView);
            }
        });
        llMenuBtn = (ImageView) findViewById(R.id.ivMenuBtn_dashboar);
        llMenuBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                try {
                    Browser browser = new Browser();
                    browser.initiatePopupMenu(ScoreCardWebView.this, llMenuBtn);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Static nested task that reaches webView and help only through the static fields.
     */
    static class AsyncTaskCookie extends AsyncTask<Void, Void, Boolean> {

        CookieManager cookieManager;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the sleep, so the old session cookies are gone before
            // the new one is set.
            cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.removeSessionCookie();
            CookieSyncManager.getInstance().sync();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Waits one second between clearing and setting the cookie. The returned value is
            // ignored by onPostExecute.
            SystemClock.sleep(1000);
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            Log.e("AppActivity >> ", "ScoreCardWebView onPostExecute: ");
            // The cookie value comes from GlobalApplication.resultOfAuthenticating, is marked
            // Secure and is scoped to the parent domain. The callback only logs whether it was
            // stored.
            cookieManager.setCookie(GlobalApplication.SERVER_URL,
                    ("logmeonce_session=" + GlobalApplication.resultOfAuthenticating ) + "; domain=.vendor.example; Secure", new ValueCallback<Boolean>() {
                        @Override
                        public void onReceiveValue(Boolean value) {
                            Log.e(TAG, "onReceiveValue: cookie Manager Callback : " + value);
                        }
                    });
            CookieSyncManager.getInstance().sync();
            // The page is chosen after the cookie is set, so the score card request carries the
            // new session. The query asks the server for its empty layout.
            if (help) {
                webView.loadUrl("http://support.vendor.example/home");
            } else {
                webView.loadUrl(GlobalApplication.SERVER_URL + "/scorecard/?layout=empty");
            }
        }
    }

    // Keeps link navigation inside this WebView
    private class MyBrowser extends WebViewClient {

        ProgressBar progressBar;

        public MyBrowser(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        /**
         * Loads every link in this same WebView; returning true tells the WebView the app has
         * handled the navigation itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }
}
