/*
 * Shows a help page in a WebView, with a banner ad above it. onCreate configures the view and
 * starts AsyncTaskCookie. On the main thread, that task clears session cookies, then waits about
 * one second on a worker thread. It then sets a secure session cookie built from the stored
 * authentication result for the server URL, and loads the page if a view is still registered. The
 * static webView field is the only link between the activity and the static task.
 */
package com.log.me.once.activities;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.google.android.gms.ads.AdView;
import com.log.me.once.R;
import com.log.me.once.ads.AdBannerControl;
import com.log.me.once.helpers.GlobalApplication;

public class PlayTutoralVideoActivity extends Activity {

    AdBannerControl adBanner;
    private static final String TAG = "PlayTutoralVideoActivit";
    private ImageView btnBack;
    /**
     * Static so the static AsyncTaskCookie can load the page into it. It holds the view of the
     * most recently created instance until that instance is destroyed.
     */
    static WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.play_tutorial_activity);

        adBanner = new AdBannerControl(this);

        AdView adViewGoogle = (AdView) findViewById(R.id.adViewGoogle);
        adBanner.loadBanner(adViewGoogle);

        btnBack = (ImageView) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // The view is cast to the project's WebView subclass and stored in the static field for
        // the task to use.
        webView = (com.log.me.once.extension.WebView) findViewById(R.id.webView1);
        GlobalApplication.setAgentForWebView(webView, this);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setDisplayZoomControls(false);
        // Set before the task starts, so the later page load and every link followed from it go
        // through MyBrowser.
        webView.setWebViewClient(new MyBrowser());

        new AsyncTaskCookie().execute();

    }
    private class MyBrowser extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL into the same view and returning true keeps navigation in this
            // screen instead of handing links to another app.
            view.loadUrl(url);
            return true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // resumeTimers acts on every WebView in the process, not only this one.
        webView.resumeTimers();
    }

    @Override
    protected void onDestroy() {
        // The field is cleared only when it still holds this instance's view; a newer instance
        // that replaced it keeps its own.
        if (webView == findViewById(R.id.webView1)) {
            webView = null;
        }
        super.onDestroy();
    }

    static class AsyncTaskCookie extends AsyncTask<Void, Void, Boolean> {
        /**
         * Assigned in onPreExecute and used in onPostExecute, both of which run on the main
         * thread.
         */
        CookieManager cookieManager;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            // Cookies without an expiry are dropped, so any earlier session cookie is gone before
            // the new one is set.
            cookieManager.removeSessionCookie();
            CookieSyncManager.getInstance().sync();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // The one-second wait separates the removal from the new cookie; the returned false is
            // never read.
            SystemClock.sleep(1000);
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            Log.e("LogMeOnceActivity >> ", TAG+" onPostExecute: ");

            // The value is the raw authentication result, and the secure flag limits sending the
            // cookie to HTTPS requests.
            String cookie = "logmeonce_session=" + GlobalApplication.resultOfAuthenticating + "; domain=.passkeeper.example; secure";
            // setCookie with a callback completes asynchronously; the callback only logs whether
            // it succeeded.
            cookieManager.setCookie(GlobalApplication.SERVER_URL, cookie, new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean aBoolean) {
                    Log.e(TAG, "onReceiveValue: cookie Manager Callback : "+aBoolean);
                }
            });
            CookieSyncManager.getInstance().sync();

            // The field is null if the activity was destroyed during the wait, so the page load is
            // skipped.
            if (webView != null) {
                webView.loadUrl("https://support.passkeeper.example/hc/en-us/sections/206867947-Password-Manager");
            }
        }
    }
}
