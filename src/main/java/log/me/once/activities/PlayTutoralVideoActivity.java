/*
 * Shows a help page in a web view, with a banner ad when ads are enabled. onCreate sets up zoom
 * and in-view navigation, then starts AsyncTaskCookie. On the main thread the task clears session
 * cookies. It then waits about one second in the background, writes a session cookie built from
 * GlobalApplication.resultOfAuthenticating for SERVER_URL, and loads the page into the static
 * webView. The static field is the only link between the task and the activity, and onDestroy
 * clears it only while it still points to this instance's view.
 */
package log.me.once.activities;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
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

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import log.me.once.R;
import log.me.once.helpers.GlobalApplication;

public class PlayTutoralVideoActivity extends Activity {
    private static final String TAG = "PlayTutoralVideoActivit";
    /**
     * Static so the static AsyncTaskCookie can reach it in onPostExecute. It holds the view of the
     * most recently created instance until that instance is destroyed.
     */
    static WebView webView;
    private ImageView btnBack;


    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.play_tutorial_activity);

        AdView adViewGoogle = (AdView) findViewById(R.id.adViewGoogle);

        // With ads off, the banner is hidden and no ad request is made.
        if (!GlobalApplication.showAds) {
            adViewGoogle.setVisibility(View.GONE);
        } else {
            AdRequest adRequest = new AdRequest.Builder().build();
            adViewGoogle.loadAd(adRequest);
        }
        btnBack = (ImageView)findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Cast to the app's own WebView subclass. Storing it in the static field is what lets the
        // cookie task load the page later.
        webView = (log.me.once.extension.WebView)findViewById(R.id.webView1);
        GlobalApplication.setAgentForWebView(webView, PlayTutoralVideoActivity.this);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setDisplayZoomControls(false);
        // MyBrowser keeps link taps inside this view instead of handing them to another app.
        webView.setWebViewClient(new MyBrowser());

        AsyncTaskCookie asyncTaskCookie = new AsyncTaskCookie();
        // The page is loaded only when this task finishes, so the session cookie is set before the
        // first request.
        asyncTaskCookie.execute();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // resumeTimers applies to every web view in the process, not only this one.
        webView.resumeTimers();
    }

    @Override
    protected void onDestroy() {
        WebView ownView = (WebView) findViewById(R.id.webView1);
        // The static field is cleared only if no newer instance has replaced it, so a later
        // activity's view stays reachable for that activity's own cookie task.
        if (webView == ownView) {
            webView = null;
        }
        if (ownView != null) {
            ownView.destroy();
        }
        super.onDestroy();
    }


    // manages the behaviour when URLs are loaded
    private class MyBrowser extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL here and returning true keeps navigation inside this web view.
            view.loadUrl(url);
            return true;
        }
    }

    /**
     * Static, so it holds no reference to an activity; it reaches the page only through the static
     * webView.
     */
    static class AsyncTaskCookie extends AsyncTask<Void, Void, Boolean> {
        CookieManager cookieManager;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);

            // Drops cookies that have no expiry before the new session cookie is written.
            cookieManager.removeSessionCookie();

            CookieSyncManager.getInstance().sync();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Only this one-second pause runs off the main thread; onPostExecute then continues on
            // it and ignores the returned false.
            SystemClock.sleep(1000);
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            Log.e("LogMeOnceActivity >> ","PlayTutoralVideoActivit onPostExecute: ");

            /* Load WebView.*/

            String cookieString = "logmeonce_session" + "=" + GlobalApplication.resultOfAuthenticating
                    + "; domain="
                    + ".vault-app.example"
                    + "; secure";
            // The callback form of setCookie exists from API 21; lower levels use the two-argument
            // form.
            if (Build.VERSION.SDK_INT >= 21) {
                cookieManager.setCookie(GlobalApplication.SERVER_URL, cookieString , new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(Boolean aBoolean) {
                        Log.e(TAG,"onReceiveValue: cookie Manager Callback : " + aBoolean);
                    }
                });
            } else {
                cookieManager.setCookie(GlobalApplication.SERVER_URL, cookieString);
            }
            CookieSyncManager.getInstance().sync();
            // Null means the instance that set the field was destroyed during the pause, so
            // nothing is loaded.
            if (webView != null) {
                webView.loadUrl("https://support.vault-app.example/hc/en-us/sections/206867947-Password-Manager");
            }

        }
    }

}
