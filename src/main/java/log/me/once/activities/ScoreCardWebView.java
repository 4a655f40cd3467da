/*
 * Shows either the user's score card page or a help page in a WebView, chosen by the static help
 * flag. On each resume the activity stores itself in a static field and calls
 * CheckIfHeplAndLoadURL. That method sets the header controls for the chosen mode and starts
 * AsyncTaskCookie, which clears session cookies, waits about a second off the main thread, writes
 * an authenticated session cookie for SERVER_URL and then loads the page. Views and the activity
 * are kept in static fields so the static method and static task can reach them, so onCreate must
 * have run before either is used.
 */
package log.me.once.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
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

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import log.me.once.R;
import log.me.once.helpers.GlobalApplication;

public class ScoreCardWebView extends FanBaseActivity2 {


    static WebView webView;
    /**
     * Read on every resume and by the fan menu click. true selects the help layout and the help
     * page.
     */
    public static boolean help;
    private static final String TAG = "ScoreCardWebView";
    static TextView txtTitle;
    static ImageView fanmenu, llMenuBtn;
    static LinearLayout btnDetailView;
    ProgressBar progressBar;
    static Activity activity;

    /**
     * Needs the static views assigned in onCreate and activity set in onResume. The empty loadUrl
     * runs first, then the mode-specific header is applied and the cookie task starts.
     */
    public static void CheckIfHeplAndLoadURL(){

        webView.loadUrl("");

        if(help)
        {
            btnDetailView.setVisibility(View.GONE);
            llMenuBtn.setVisibility(View.GONE);
            fanmenu.setImageResource(R.drawable.arrow_back);
            try {
                // The title lookup is wrapped so that a failure there does not stop the cookie
                // task from starting.
                txtTitle.setText(activity.getResources().getString(R.string.help));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else
        {
            btnDetailView.setVisibility(View.VISIBLE);
            llMenuBtn.setVisibility(View.VISIBLE);
            fanmenu.setImageResource(R.drawable.button_menu);
            try {
                txtTitle.setText(activity.getResources().getString(R.string.my_score_card));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A new task is created on each call, because an AsyncTask instance can be executed only
        // once.
        AsyncTaskCookie asyncTaskCookie = new AsyncTaskCookie();
        asyncTaskCookie.execute();
    }

    @Override
    public void onBackPressed() {

        // Goes back in history unless there is none, or the current page is the blank page or one
        // fixed support address. In those cases tab 0 of Starting is shown instead.
        if (webView.canGoBack() && !webView.getUrl().equals("about:blank") && !webView.getUrl().equals("https://support.vendor.example/forums")) {
            webView.goBack();
        } else {
            Starting.switchTab(0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The page is replaced on pause and reloaded with a fresh cookie on the next resume.
        webView.loadUrl("");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Must be set before CheckIfHeplAndLoadURL, which reads it for the title string.
        activity = this;
        CheckIfHeplAndLoadURL();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initBasecontrols(R.layout.score_card_webview, R.layout.fan);
        // Ads are initialized on every create. The banner is hidden when GlobalApplication.showAds
        // is false; otherwise it loads an ad request.
        MobileAds.initialize(this);

        AdView _ADView = (AdView) findViewById(R.id.adViewGoogle);
        if(!GlobalApplication.showAds){
            _ADView.setVisibility(View.GONE);
        } else {
            AdRequest _AQ = new AdRequest.Builder().build();
            _ADView.loadAd(_AQ);
        }
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        // The layout view is the app's own WebView subclass, stored in the static field as a plain
        // WebView.
        webView = (log.me.once.extension.WebView) findViewById(R.id.webView1);
        GlobalApplication.setAgentForWebView(webView, this);

        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // Enable pinch to zoom without the zoom buttons
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        // Hide the zoom controls
        webView.getSettings().setDisplayZoomControls(false);

        webView.setWebViewClient(new MyBrowser(progressBar));

        // After a fixed 3000 ms the spinner is hidden and the web view shown, whether or not the
        // page has finished loading.
        new Handler().postDelayed(() -> {
                    // This method will be executed once the timer is over
                    progressBar.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                },
                 3000);


        btnDetailView = (LinearLayout) findViewById(R.id.btndetailview);
        // Leaves for the dashboard by setting the same static flags used by other screens and
        // relaunching Starting.
        btnDetailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Browser.PauseAllWebviews();
                Dashboard.isMobileDashboard = true;
                Dashboard.doGrid = false;
                Starting.goToDashBoard = true;

                Intent i = new Intent(ScoreCardWebView.this, Starting.class);
                startActivity(i);
            }
        });

        fanmenu = (ImageView) findViewById(R.id.fanmenu);
        fanmenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In help mode the fan button shows a back arrow and returns to tab 0; otherwise
                // it opens the side drawer.
                if(help){
                    Starting.switchTab(0);
                } else {
                    drawerLayout.openDrawer(drawerView);
                }

            }
        });

        llMenuBtn = (ImageView) findViewById(R.id.ivMenuBtn_dashboar);
        llMenuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
     * Keeps every navigation inside this WebView: each URL is loaded in the same view, and
     * returning true stops the system from handling it.
     */
    private class MyBrowser extends WebViewClient {
        ProgressBar progressBar;
        public MyBrowser(ProgressBar progressBar){
            this.progressBar = progressBar;
        }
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

    /**
     * Static, so it holds no reference to the activity and reaches the page only through the
     * static webView field. The steps run in order. onPreExecute clears session cookies on the
     * main thread, doInBackground sleeps one second on a worker thread, and onPostExecute sets the
     * cookie and loads the page on the main thread.
     */
    static class AsyncTaskCookie extends AsyncTask<Void, Void, Boolean> {

        CookieManager cookieManager;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.removeSessionCookie();
            CookieSyncManager.getInstance().sync();

        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            SystemClock.sleep(1000);
            return false;
        }


        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            Log.e("VendorActivity >> ", "ScoreCardWebView onPostExecute: ");
            // The cookie value is the stored authentication result, scoped with a leading-dot
            // domain so that subdomains receive it.
            String cookie = "logmeonce_session=" + GlobalApplication.resultOfAuthenticating + "; domain=.vendor.example";
            // API 21 and above uses the overload with a completion callback, which logs whether
            // the cookie was set. Older versions use the two-argument form.
            if (Build.VERSION.SDK_INT >= 21) {
                cookieManager.setCookie(GlobalApplication.SERVER_URL, cookie, new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(Boolean value) {
                        Log.e(TAG, "onReceiveValue: cookie Manager Callback : " + value);
                    }
                });
            } else {
                cookieManager.setCookie(GlobalApplication.SERVER_URL, cookie);
            }
            CookieSyncManager.getInstance().sync();
            // When help is true the support home page is loaded; otherwise the score card page on
            // SERVER_URL is loaded with an empty layout query.
            if(help)
                webView.loadUrl("https://support.vendor.example/home");
            else
                webView.loadUrl(GlobalApplication.SERVER_URL + "/scorecard/?layout=empty");
        }
    }
}
