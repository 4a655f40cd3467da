/*
 * Shows a help web page, or a download page when the intent carries the goAdFree extra, inside a
 * WebView that keeps all navigation in the app. For help, an AsyncTask clears session cookies,
 * waits one second off the UI thread, then sets a session cookie built from GlobalApplication's
 * authentication result before loading the support page. The corner button steps back through the
 * web history and closes the activity only when there is none left.
 */
package com.log.me.once.activities;

import android.app.Activity;
import android.os.AsyncTask;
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

import com.log.me.once.R;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.utils.FirebaseEvents;

public class HelpLogmeOnce extends Activity
{

	private static final String TAG = "HelpLogmeOnce";
	/**
	 * Web view component
	 */
	private WebView webView;
	TextView txtTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The window feature must be requested before any content is set, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_logmeonce);
		FirebaseEvents.addFirebaseEvent(this, "HELP_CENTER", new Bundle());

		txtTitle = (TextView) findViewById(R.id.txtTitle);

		webView = (WebView) findViewById(R.id.wv_like);
		// Only the help branch sets the session cookie; the download page is loaded without it.
		if (getIntent().hasExtra("goAdFree"))
		{
			webView.loadUrl("https://www.app-vendor.example/download");
			txtTitle.setText(getResources().getString(R.string.go_ad_free));
		}
		else
		{
			txtTitle.setText(getResources().getString(R.string.help));
			new AsyncTaskCookie().execute();
		}
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setDisplayZoomControls(false);

		// initialize web view client
		webView.setWebViewClient(new MyBrowser());


		/**
		 * ButtonAction : back button.
		 */
		((ImageView) this.findViewById(R.id.fanmenu))
			.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Moves back one page while history exists; closes the screen only once the
					// first page is showing.
					if (webView.canGoBack())
						webView.goBack();
					else
						HelpLogmeOnce.this.finish();
				}

			});



	}

	@Override
	protected void onDestroy()
	{
		// Frees the WebView's resources before the activity is torn down.
		if (webView != null)
			webView.destroy();
		super.onDestroy();
	}

	/**
	 * Async Task for cookie
	 *
	 */
	private class AsyncTaskCookie extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Set in onPreExecute on the UI thread and reused in onPostExecute, so both steps work on
		 * the same manager.
		 */
		CookieManager cookieManager;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Clear session cookies from the browser
			cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			// Old session cookies are removed first so the one set in onPostExecute replaces them.
			cookieManager.removeSessionCookie();
			CookieSyncManager.getInstance().sync();

		};
		@Override
		protected Boolean doInBackground(Void... params)
		{
			// Runs on a background thread, leaving a one-second gap between clearing the cookies
			// and setting the new one.
			SystemClock.sleep(1000);

			return false;
		}

		@Override
		protected void onPostExecute(Boolean b)
		{
			super.onPostExecute(b);
			Log.e("HelpLogmeOnce >> ","HelpLogmeOnceonPostExecute: ");


			// The cookie value is the stored authentication result, scoped to the parent domain
			// and marked secure.
			String cookieString = "logmeonce_session=" +
				GlobalApplication.resultOfAuthenticating
				+ "; domain=.app-vendor.example; secure";

			// The callback only logs whether the cookie was stored; the page load below does not
			// wait for it.
			cookieManager.setCookie(GlobalApplication.SERVER_URL,
				cookieString, new ValueCallback<Boolean>()
				{
					@Override
					public void onReceiveValue(Boolean aBoolean)
					{
						Log.e("HelpLogmeOnce >> ","HelpLogmeOnce onReceiveValue: cookie Manager Callback : "+aBoolean);
					}

				});


			CookieSyncManager.getInstance().sync();

			webView.loadUrl("https://support.app-vendor.example/home");
		}

	}

	private class MyBrowser extends WebViewClient
	{

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Loads every link in this same WebView; returning true tells it the app has handled
			// the navigation.
			view.loadUrl(url);
			return true;
		}

	}
}
