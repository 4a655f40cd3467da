/*
 * Shows a web page in a full-screen activity: with the goAdFree extra it loads the download page
 * directly, otherwise it clears session cookies, sets a session cookie built from
 * GlobalApplication.resultOfAuthenticating and then loads the support home page. The cookie work
 * goes through AsyncTaskCookie, whose steps run on the UI thread before and after a one-second
 * background wait. MyBrowser keeps every followed link inside the same WebView. The menu icon
 * walks back through that WebView's history before closing the activity.
 */
package log.me.once.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import log.me.once.R;
import log.me.once.helpers.GlobalApplication;
import log.me.once.helpers.TopExceptionHandler;
import log.me.once.utils.FirebaseEvents;

/**
 * User Manual Loader
 */

public class HelpLogmeOnce extends Activity {
    private static final String TAG = "HelpLogmeOnce";
    TextView txtTitle;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, because requesting a window feature after content has
        // been added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_logmeonce);
        FirebaseEvents.addFirebaseEvent(this, "HELP_CENTER", new Bundle());
        // Replaces the process-wide default handler, so from here on uncaught exceptions on any
        // thread go to TopExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        webView = (WebView) findViewById(R.id.wv_like);
        // onCreate already runs on the UI thread, so runOnUiThread executes this Runnable at once
        // rather than posting it for later.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GlobalApplication.setAgentForWebView(webView, HelpLogmeOnce.this);
            }
        });
        Intent mIntent = getIntent();
        // Only the presence of the extra matters; its value is never read.
        if (mIntent.hasExtra("goAdFree")) {
            webView.loadUrl("https://www.app-vendor.example/download");
            txtTitle.setText(getResources().getString(R.string.go_ad_free));
        } else {
            txtTitle.setText(getResources().getString(R.string.help));
            new AsyncTaskCookie().execute();
        }
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.setWebViewClient(new MyBrowser());
        ImageView fanmenu = (ImageView) findViewById(R.id.fanmenu);
        fanmenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Goes back through page history first; the activity closes only when there is no
                // page to go back to.
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    private class AsyncTaskCookie extends AsyncTask<Void, Void, Boolean> {

        CookieManager cookieManager;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so old session cookies are cleared
            // before onPostExecute sets the new one.
            cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.removeSessionCookie();
            CookieSyncManager.getInstance().sync();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Only waits about one second off the UI thread; the returned value plays no part in
            // what onPostExecute does.
            SystemClock.sleep(1000);
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            Log.e("LogMeOnceActivity >> ", TAG + "onPostExecute: ");
            // Builds a header-style cookie string: with an authentication result of abc the value
            // becomes logmeonce_session=abc, then the domain attribute, then secure, so it covers
            // every subdomain and is sent only over HTTPS.
            String value = "logmeonce_session=" + GlobalApplication.resultOfAuthenticating;
            value += "; domain=.app-vendor.example";
            value += "; secure";

            // API 21 added the overload with a callback, which logs whether the cookie was stored;
            // older releases use the two-argument form.
            if (Build.VERSION.SDK_INT >= 21) {
                cookieManager.setCookie(GlobalApplication.SERVER_URL, value, new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(Boolean aBoolean) {
                        Log.e("LogMeOnceActivity >> ", TAG + " onReceiveValue: cookie Manager Callback : " + aBoolean);
                    }
                });
            } else {
                cookieManager.setCookie(GlobalApplication.SERVER_URL, value);
            }
            // Flushes the cookie store before loading the page that expects the session cookie.
            CookieSyncManager.getInstance().sync();
            webView.loadUrl("https://support.app-vendor.example/home");
        }
    }

    private class MyBrowser extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }
}
