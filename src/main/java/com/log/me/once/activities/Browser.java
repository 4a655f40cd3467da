/*
 * Runs a multi-tab in-app browser in which each tab is a WebView child of the static ViewFlipper
 * mainWebViewFlipper, a Tabitem in list_tabs and a thumbnail view in llBrowserTabs, all three kept
 * at the same index. onCreate restores tabs from Starting.webURLs or from the saved preference
 * set. Other screens open pages through LoadUrl, which parks the address in the static loadUrl
 * until drawBrowser consumes it. Typing in the URL bar filters a history cursor into a popup of up
 * to five suggestions, and the flag ConsiderTextChanged decides whether edits, including
 * programmatic setText calls, may open that popup. Submitting goes through executeEnter to
 * openURLinBrowser, which either loads the address or search URL, or first sets a session cookie
 * for the server URL.
 */
package com.log.me.once.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Picture;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.ads.AdView;
import com.log.me.once.R;
import com.log.me.once.adapters.URLHintAdapter;
import com.log.me.once.ads.AdBannerControl;
import com.log.me.once.database.SQLiteHelper;
import com.log.me.once.extension.Config;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.helpers.LinearLayoutThatDetectsSoftKeyboard;
import com.log.me.once.helpers.SimpleDatabaseHelper;
import com.log.me.once.helpers.UrlUtils;
import com.log.me.once.providers.BookmarksProviderWrapper;
import com.log.me.once.utils.FirebaseEvents;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Much of the state is static so that other activities and static helpers (LoadUrl, executeEnter,
 * updateView) can drive the browser without an instance reference; a second Browser instance
 * shares these fields. The keyboard listener callback, onSoftKeyboardShown, does nothing.
 */
public class Browser extends FanBaseActivity2 implements LinearLayoutThatDetectsSoftKeyboard.Listener {
	AdBannerControl adBanner;
	/**
	 * Suggestion dropdown built in popupWindowUrls during onCreate. Many paths call isShowing() on
	 * it without a null check, so it must exist before the URL bar, touches or lifecycle callbacks
	 * use it.
	 */
	public static PopupWindow popupWindow;
	/**
	 * Strip of tab thumbnail views; child i describes flipper child i and list_tabs entry i, and
	 * the tab click and close handlers rely on that alignment.
	 */
	public static LinearLayout llBrowserTabs;
	private LinearLayout btnDetailView;
	private ImageView session;
	private TextView countElementsCarousel;
	private LinearLayout llTabs;
	FrameLayout.LayoutParams params;
	LinearLayout llBottomNavBar;
	/**
	 * Holds one WebView per tab; the displayed child is the current tab, and its index is what
	 * executeEnter treats as the tab being navigated.
	 */
	public static ViewFlipper mainWebViewFlipper;
	private HorizontalScrollView scrollview1;
	/**
	 * One Tabitem per tab, in tab order. onCreate clears it because the static list outlives the
	 * activity, and close-all replaces it with a new list.
	 */
	public static List<Tabitem> list_tabs = new ArrayList<Tabitem>();
	public static boolean isAnimation = false;
	ListView listViewUrls;
	private TextView tvAddNewTab, tvCloseAllTab;
	private LinearLayoutThatDetectsSoftKeyboard mainLayout;
	static Activity thisContext;
	/**
	 * Gate for the suggestion popup: while false, text changes in browserURL do not search
	 * history. It is set false when a real page starts or an address is submitted, so writing the
	 * page URL into the bar does not pop suggestions, and true for blank pages or an emptied bar.
	 */
	static boolean ConsiderTextChanged = true;
	/**
	 * Text last typed into the URL bar; used both to filter history rows and to rank them in
	 * getPrioritizedArray.
	 */
	public static String current_match = "";
	public static EditText browserURL;
	URLHintAdapter history_adapter;
	/**
	 * History cursor for suggestions; UpdateHistoryCursorTask swaps in a new one and closes the
	 * old one.
	 */
	static Cursor cursor_history;
	static SimpleDatabaseHelper databaseHelper;
	public static FrameLayout layout_mainWebView;

	private ProgressBar progressURL;
	ImageView stopReloadURL;
	/**
	 * Non-null only between onResume and onPause; LoadUrl uses it to decide between drawing
	 * directly on this instance or switching to the browser tab first.
	 */
	static Browser activeBrowser = null;

	private LinearLayout btn_menu;
	private LinearLayout urlPanel;

	/**
	 * Address that AsyncTaskCookie loads once the session cookie is in place.
	 */
	private static String homeUrl;

	/**
	 * Font size read from the first WebView ever created; 0 means not yet captured. Real pages are
	 * restored to this size while placeholder pages use the webview_font_size dimension.
	 */
	static int webview_default_font_size = 0;
	/**
	 * Tracks URL-bar taps: the first tap on a filled bar selects all, the next one starts editing.
	 * executeEnter and tab selection reset it.
	 */
	static boolean onceClicked = false;
	/**
	 * True while the URL panel and tab strip are hidden by the full-screen menu item; the back
	 * action clears it.
	 */
	private boolean isfullscreen;

	/**
	 * Back handling, first match wins: close a full-screen video view, else close the suggestion
	 * popup, else leave full-screen, else switch the Starting tab according to the static activity
	 * last recorded by initiatePopupMenu.
	 */
	@Override
	protected void onBackAction() {
		if (browserURL.isCursorVisible()) {
			browserURL.setCursorVisible(false);
		}
		if (this.inCustomView()) {
			hideCustomView();
		} else if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		} else if (isfullscreen) {
			isfullscreen = false;
			urlPanel.setVisibility(View.VISIBLE);
		} else {
			// activity is the static field set by initiatePopupMenu, not necessarily this
			// instance; each listed type maps to its own Starting tab index and any other value,
			// null included, falls through to tab 0.
			if (activity instanceof NestedFoldersActivity) {
				Starting.switchTab(13);
			} else if (activity instanceof ScoreCardWebView) {
				Starting.switchTab(14);
			} else if (activity instanceof PasswordGeneratorActivity) {
				Starting.switchTab(15);
			} else if (activity instanceof RecentActivity) {
				Starting.switchTab(28);
			}

			else {
				Starting.switchTab(0);
			}

		}
		// Removes the dimming foreground that the URL bar and popup put over the page, whichever
		// branch ran.
		layout_mainWebView.setForeground(null);
	}

	private View mCustomView;
	private WebChromeClient.CustomViewCallback customViewCallback;
	private FrameLayout customViewContainer;

	WebChromeClient mWebChromeClient;

	public void onLowmemory() {
		java.lang.Runtime.getRuntime().gc();
	}

	static boolean isPrivate = false;

	/**
	 * Destroys every tab's WebView, then clears cache and cookies if the user's preferences say
	 * not to keep them.
	 */
	@Override
	protected void onDestroy() {
		ViewFlipper flipper = (ViewFlipper) findViewById(R.id.mainWebViewFlipperBrowser);
		// Walks children from the last index down so removeViewAt never shifts a child that has
		// not been visited yet.
		for (int i = flipper.getChildCount() - 1; i >= 0; i--) {
			WebView webView = (WebView) flipper.getChildAt(i);
			webView.stopLoading();
			flipper.removeViewAt(i);
			webView.destroy();
		}
		// saveCache and saveCookie are reloaded from preferences in onCreate and onResume, so the
		// latest setting applies at destroy time.
		if (!saveCache) {
			Setting.clearCache(getApplicationContext());
		}
		if (!saveCookie) {
			Setting.clearCookie(getApplicationContext());
		}
		super.onDestroy();
		java.lang.Runtime.getRuntime().gc();
	}

	static Activity activity;
	private int originalheight;

	/**
	 * Shared popup menu for this browser and several other activities. Dashboard-family callers
	 * get the dashboard menu and are recorded in the static activity field that onBackAction later
	 * reads; any other caller gets the browser menu.
	 */
	public void initiatePopupMenu(final Activity activity, View view) {

		PopupMenu popup = new PopupMenu(activity, view);

		if (activity instanceof Dashboard || activity instanceof MugShotActivity || activity instanceof NestedFoldersActivity
				|| activity instanceof ScoreCardWebView || activity instanceof PasswordGeneratorActivity || activity instanceof RecentActivity) {
			Browser.activity = activity;
			popup.getMenuInflater().inflate(R.menu.popup_dashboard_menu, popup.getMenu());
		} else {
			popup.getMenuInflater().inflate(R.menu.popup_browser_menu, popup.getMenu());
		}
		popup.show();
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			// Menu actions behave differently by caller: from other screens they go through
			// Starting tab switches or LoadUrl, from inside the browser they act on this
			// instance's tab views directly.
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// A PasswordGeneratorActivity caller is finished before any item is handled,
				// whichever item was chosen.
				if (activity instanceof PasswordGeneratorActivity) {
					activity.finish();
				}
				switch (item.getItemId()) {
				case R.id.miAddSite:
					PauseAllWebviews();
					Intent intent = new Intent(activity, AddApplication2.class);
					activity.startActivity(intent);
					break;
				// From another screen, GlobalApplication.recentTabs is set so that
				// Browser.onResume shows the tab strip after switching to the browser tab; inside
				// the browser the strip is shown at once.
				case R.id.miRecentTabs:
					if (activity instanceof Dashboard || activity instanceof NestedFoldersActivity || activity instanceof ScoreCardWebView
							|| activity instanceof PasswordGeneratorActivity) {
						if (!WebviewInstalled(activity)) {
							Starting.switchTab(0); // Show dashboard
							break;
						}
						GlobalApplication.recentTabs = true;
						Starting.switchTab(1); // Show Browser
					} else {
						drawBrowserWithSession();
						try {
							llTabs.setVisibility(View.VISIBLE);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				case R.id.miProfilesIDs:
					Intent intent4 = new Intent(activity, Starting.class);
					Starting.goToProfile = true;
					activity.startActivity(intent4);
					activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					break;
				// New tab: when the limit is reached the browser is shown instead. From other
				// screens LoadUrl with about:blank queues a blank page for drawBrowser; inside the
				// browser a blank tab is added directly.
				case R.id.miNewTab:
					isPrivate = false;
					if (TabsLimitReached(activity)) {
						Starting.switchTab(1); // Show Browser
					} else if (activity instanceof Dashboard || activity instanceof NestedFoldersActivity || activity instanceof ScoreCardWebView
							|| activity instanceof PasswordGeneratorActivity) {
						LoadUrl("about:blank", activity);
					} else {
						addNewEmptyTab();
					}

					ConsiderTextChanged = true;
					break;

				// Same flow as a new tab, but isPrivate is set first so the created WebView and
				// Tabitem are marked private and its titles skip history.
				case R.id.miSecretBrowsing:
					isPrivate = true;
					if (TabsLimitReached(activity)) {
						Starting.switchTab(1); // Show Browser
					} else if (activity instanceof Dashboard || activity instanceof NestedFoldersActivity || activity instanceof ScoreCardWebView
							|| activity instanceof PasswordGeneratorActivity) {
						isPrivate = true;
						LoadUrl("about:blank", activity);
					} else {
						addNewEmptyTab();
					}

					ConsiderTextChanged = true;
					break;

				case R.id.miFindInPage:
					if (llFind != null)
						llFind.setVisibility(View.VISIBLE);
					break;
				// Hides the URL panel and tab strip only when a WebView exists; onBackAction
				// restores the URL panel.
				case R.id.miFullScreen:
					try {
						if (!isfullscreen && mainWebView != null) {
							isfullscreen = true;
							urlPanel.setVisibility(View.GONE);
							try {
								llTabs.setVisibility(View.GONE);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				// Help content lives in the score card screen: if it is already the current
				// Starting tab its drawer is closed and the help URL is loaded, otherwise that tab
				// is switched to.
				case R.id.miHelp:
					PauseAllWebviews();
					ScoreCardWebView.help = true;

					if (Starting.tabHost.getCurrentTab() == 14) {
						if (Browser.this.drawerLayout != null) {
							Browser.this.drawerLayout.closeDrawer(drawerView);
						}
						ScoreCardWebView.CheckIfHeplAndLoadURL();
					} else {
						Starting.switchTab(14); // Show score card
					}
					activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					break;
				}

				return true;
			}
		});
	}

	/**
	 * Convenience overload with no context, so neither the missing-WebView nor the tab-limit
	 * dialog can be shown.
	 */
	public static void LoadUrl(String url) {
		LoadUrl(url, null);
	}

	/**
	 * Queues url in the static loadUrl, then either redraws the resumed Browser on its UI thread
	 * or switches to the browser tab so its onResume calls drawBrowser, which consumes loadUrl.
	 * loadUrl has to be set before either path runs. Missing WebView support sends the user to the
	 * dashboard and a full tab list to the browser, both without queueing.
	 */
	public static void LoadUrl(String url, Context contect) {
		if (!WebviewInstalled(contect)) {
			Starting.switchTab(0); // Show Dashboard
			return;
		}
		if (TabsLimitReached(contect)) {
			Starting.switchTab(1); // Show Browser
			return;
		}
		loadUrl = url;
		if (activeBrowser != null) {
			activeBrowser.runOnUiThread(new Runnable() {
				public void run() {
					activeBrowser.drawBrowser();
				}

			});
		} else
			Starting.switchTab(1);

		// A blank page leaves the URL bar empty, so suggestions stay enabled; any other address
		// disables them so that writing it into the bar does not open the popup.
		if (url.equals("about:blank")) {
			ConsiderTextChanged = true;
		} else {
			Log.d("ConsiderTextChanged", "3");
			ConsiderTextChanged = false;
		}
	}

	/**
	 * The limit is more than nine entries: with 10 tabs, size 10 > 9 returns true, with 9 it
	 * returns false. The warning dialog is shown only when a context is given.
	 */
	private static boolean TabsLimitReached(Context contect) {
		boolean tabLimitReached;
		if (list_tabs.size() > 9)
			tabLimitReached = true;
		else {
			tabLimitReached = false;
		}

		if (tabLimitReached && contect != null) {
			new AlertDialog.Builder(contect).setTitle("SecureApp").setMessage(R.string.you_have_too_many_tabs_opened)
					.setPositiveButton(R.string.ok, null).show();
		}
		return tabLimitReached;
	}

	/**
	 * Probes for the system WebView by asking for the CookieManager singleton; any exception
	 * counts as missing, and a dialog is shown only when a context is given.
	 */
	private static boolean WebviewInstalled(Context contect) {
		boolean webviewInstalled = false;
		try {
			android.webkit.CookieManager.getInstance();
			webviewInstalled = true;
		} catch (Exception e) {
		}

		if (!webviewInstalled && contect != null) {
			new AlertDialog.Builder(contect).setTitle(R.string.missing_component).setMessage(R.string.webview_error)
					.setPositiveButton(R.string.ok, null).show();
		}

		return webviewInstalled;
	}

	/**
	 * Handles a submitted URL bar: hides the popup and dimming, disables suggestions, treats the
	 * flipper's displayed child as the tab to navigate, loads the address there, then marks that
	 * tab's progress bar and refreshes its thumbnail. Any failure, such as list_tabs lacking that
	 * index, is logged and leaves the rest undone.
	 */
	public static void executeEnter(String url, Context contect) {
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
		layout_mainWebView.setForeground(null);
		browserURL.setCursorVisible(false);
		ConsiderTextChanged = false;
		Log.e("", "executeEnter");
		onceClicked = false;
		// The user agent is applied to the current WebView before the load starts.
		GlobalApplication.setAgentForWebView(mainWebView, thisContext);
		try {
			indexOfCurrentWebViewold = mainWebViewFlipper.getDisplayedChild();
			indexOfSelectedWebView = indexOfCurrentWebViewold;

			openURLinBrowser(url, indexOfCurrentWebViewold, contect);

			list_tabs.get(indexOfCurrentWebViewold).setShowProgressbar(true);
			updateView(indexOfCurrentWebViewold, list_tabs.get(indexOfCurrentWebViewold), contect);

		} catch (Exception e) {
			e.printStackTrace();

		}

	}

	public static String getHost(String url) {
		if (url == null || url.length() == 0) {
			return "";
		}

		int doubleslash = url.indexOf("//");
		if (doubleslash == -1) {
			doubleslash = 0;
		} else {
			doubleslash += 2;
		}
		int end = url.indexOf('/', doubleslash);
		end = end >= 0 ? end : url.length();

		return url.substring(doubleslash, end);
	}

	/**
	 * Turns typed text into an address: text rejected by UrlUtils.isUrl becomes a search URL.
	 * Among accepted text, more than one space means search; exactly one space is stripped and the
	 * text treated as an address only if it is trailing, otherwise it is a search. Example "a.com
	 * " drops its only space and becomes "a.com"; "a b c" still has a space after the first
	 * removal, so it is searched.
	 */
	public static void openURLinBrowser(String url, int indexOfCurrentWebView, Context contect) {

		if (url != null && url.length() > 0) {

			String host;

			if (UrlUtils.isUrl(url)) {
				if (url.contains(" ")) {
					String withoutSpace = url.replaceFirst(" ", "");

					if (withoutSpace.contains(" ")) {
						host = UrlUtils.getSearchUrl(contect, url);
					} else {

						if (url.endsWith(" ") && !withoutSpace.contains(" ")) {
							url = url.replace(" ", "");
							host = UrlUtils.checkUrl(url);

						} else
							host = UrlUtils.getSearchUrl(contect, url);
					}

				} else
					host = UrlUtils.checkUrl(url);
			} else
				host = UrlUtils.getSearchUrl(contect, url);

			// Any address other than the app's own server is loaded directly with a normal
			// viewport; server addresses take the cookie path below.
			if (!host.startsWith(GlobalApplication.SERVER_URL)) {
				mainWebView.getSettings().setUseWideViewPort(false);
				InputMethodManager imm = (InputMethodManager) contect.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(browserURL.getWindowToken(), 0);

				// With an empty URL bar the computed address is not loaded; a built-in placeholder
				// page is shown instead, with the private or regular variant chosen by isPrivate
				// and the font set from the dimension resource.
				if (browserURL.getText().toString().isEmpty()) {
					mainWebView.getSettings().setDefaultFontSize((int) contect.getResources().getDimension(R.dimen.webview_font_size));
					if (isPrivate) {
						strHtml = "<html>" + " <body style='margin: 0; padding: 0'> <div> <table width='100%'> <tr> <td width='100%' >" + "</td> </tr> </table> <br /> <br /> <br />"
								+ " <table align='center'> <tr> <td width='100%' align='center'><img src='file:///android_asset/007.png' width='80%' height='80%' alt='SecureApp' /></td> </tr> </table>"
								+ " <table align='center'> <tr> <td style=' color:#B8B8B8; font-weight: bold;'> Secure & Private Browsing </td> </tr> </table> <br /> <br />"
								+ "<table align='center'> <tr> <td style=' color:#B8B8B8; font-weight: bold;'> Browse the Internet with Confidence </td> </tr> </table> </div> </body> </html>";

					} else {
						strHtml = "<html>" + " <body style='margin: 0; padding: 0'> <div> <table width='100%'> <tr> <td width='100%' >" + "</td> </tr> </table> <br /> <br /> <br />"
								+ " <br /> <br /> <br /> <br /> <br /> <table width='100%'> <tr width='100%' align='center'> <td style=' color:#B8B8B8; font-weight: bold;' >" + " Secure Browsing </td> </tr> </table> </div> </body> </html>";
					}					
					mainWebView.loadDataWithBaseURL("about:blank", strHtml, "text/html", "UTF-8", null);
				} else {
					// Here the tab at the given flipper index is navigated, with about:blank
					// requested just before the target, the same pair of loads used wherever a tab
					// is navigated from code.
					mainWebView.getSettings().setDefaultFontSize(webview_default_font_size);
					((WebView) mainWebViewFlipper.getChildAt(indexOfCurrentWebView)).loadUrl("about:blank");
					((WebView) mainWebViewFlipper.getChildAt(indexOfCurrentWebView)).loadUrl(host);
				}
			} else {
				// The server address is stored in homeUrl; the anonymous subclass's instance
				// initializer sets ctx before execute(), and onPostExecute later loads homeUrl
				// into mainWebView rather than into the indexed child.
				homeUrl = host;
				new AsyncTaskCookie() {
				 {
					ctx = contect;
				}
				}.execute();
				mainWebView.getSettings().setUseWideViewPort(true);
			}
		}
	}

	/**
	 * Sets the server session cookie, then loads homeUrl. onPreExecute enables cookies and removes
	 * session cookies on the UI thread, doInBackground only waits one second, and onPostExecute
	 * writes the new cookie and navigates. The Boolean result carries no meaning, and ctx must be
	 * assigned before execute().
	 */
	static class AsyncTaskCookie extends AsyncTask<Void, Void, Boolean> {
		CookieManager cookieManager;
		Context ctx;

		protected void onPreExecute() {
			super.onPreExecute();
			cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			cookieManager.removeSessionCookie();
			CookieSyncManager.getInstance().sync();
		};

		@Override
		protected Boolean doInBackground(Void... params) {

			SystemClock.sleep(1000);

			return false;
		}

		@Override
		protected void onPostExecute(Boolean addAppCookiesSuccessful) {

			super.onPostExecute(addAppCookiesSuccessful);

			// Cookie string of the form "name=value; domain=…", built from
			// GlobalApplication.resultOfAuthenticating and set for GlobalApplication.SERVER_URL.
			String fannCookieValue = "logmeonce_session=" + GlobalApplication.resultOfAuthenticating + "; domain=.securevault.example";

			cookieManager.setCookie(GlobalApplication.SERVER_URL, fannCookieValue, new ValueCallback<Boolean>() {
				@Override
				public void onReceiveValue(Boolean value) {

					Log.e("Browser", "onReceiveValue: cookie Manager Callback : " + value);

				}
			});

			// The sync and keyboard hiding happen before navigation so the page request goes out
			// with the new cookie and the keyboard closed.
			CookieSyncManager.getInstance().sync();
			InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(browserURL.getWindowToken(), 0);
				

			mainWebView.getSettings().setDefaultFontSize(webview_default_font_size);
			mainWebView.loadUrl("about:blank");
			mainWebView.loadUrl(homeUrl);

		}
	}

	/**
	 * Installs the history watcher only when cursor_history exists and has rows; otherwise any
	 * previous watcher stays. The scan limit is fixed at install time, capped at 1000 rows (2500
	 * rows give 1000, 40 give 40), which is why a refreshed cursor reinstalls the watcher through
	 * UpdateHistoryCursorTask.
	 */
	public void SetTextChangedMethod() {
		if (cursor_history != null && cursor_history.getCount() > 0) {
			final int total_numb_records_db = cursor_history.getCount() > 1000 ? 1000 : cursor_history.getCount();

			// Each call replaces the previous watcher on browserURL. This method runs from onCreate
			// and after every history refresh.
			if (historyTextWatcher != null)
				browserURL.removeTextChangedListener(historyTextWatcher);
			browserURL.addTextChangedListener(historyTextWatcher = new TextWatcher() {

				// On each edit while suggestions are enabled and the text is non-empty, rebuilds
				// the suggestion lists from the cursor, ranks them and shows or hides the popup.
				public void onTextChanged(CharSequence s, int start, int before, int count) {

					if (ConsiderTextChanged && s.length() > 0) {
						current_match = s.toString();

						history_url = new ArrayList<String>();
						history_title = new ArrayList<String>();

						if (cursor_history.getCount() > 0) {

							String[] columns = cursor_history.getColumnNames();

							for (int i = 0; i < columns.length; i++) {
								Log.e("column " + i, columns[i]);
							}

							// Rewinds the shared cursor on every keystroke so each scan starts at
							// the first row.
							cursor_history.moveToFirst();

							// collect at most five distinct history entries matching the typed text
							for (int i = 0; i < total_numb_records_db; i++) {

								// A row matches when its url or title contains the typed text
								// (case-sensitive). A title already collected is skipped, so two
								// URLs sharing a title yield one suggestion; rows are only
								// considered when the cursor has a "url" column.
								if (cursor_history.getColumnIndex("url") != -1
										&& (cursor_history.getString(cursor_history.getColumnIndex("url")).contains(current_match)
												|| cursor_history.getString(cursor_history.getColumnIndex("title")).contains(current_match))) {
									if (!history_title.contains(cursor_history.getString(cursor_history.getColumnIndex("title")))) {
										history_url.add(cursor_history.getString(cursor_history.getColumnIndex("url")));
										history_title.add(cursor_history.getString(cursor_history.getColumnIndex("title")));
									}

								}

								// The cursor advances before the size check, so the loop stops
								// right after the fifth suggestion is added.
								cursor_history.moveToNext();
								if (history_title.size() == 5) {
									break;
								}
							}

							// Ranking runs on both parallel lists before they are handed to the
							// adapter.
							getPrioritizedArray();

							if (history_title.size() == 0) {
								popupWindow.dismiss();
							} else {

								history_adapter = new URLHintAdapter(Browser.this, android.R.layout.simple_list_item_2, history_url, history_title);
								listViewUrls.setAdapter(history_adapter);

								if (popupWindow != null) {
									if (browserURL.isCursorVisible()) {
										// Shown after 100 ms and only if suggestions are still
										// enabled then, so a navigation that started in between
										// (setting ConsiderTextChanged false) suppresses the
										// popup; the page is dimmed together with it.
										new Handler().postDelayed(new Runnable() {
											public void run() {
												if (ConsiderTextChanged) {
													popupWindow.showAsDropDown(browserURL, -5, 15);
													layout_mainWebView.setForeground(getResources().getDrawable(R.drawable.transparent_bg));
												}
											}
										}, 100);

									}
								}
							}

						} else {
							popupWindow.dismiss();
						}
					} else {
						current_match = "";
						popupWindow.dismiss();
					}

				}

				// An empty field before or after an edit always closes the popup, even while
				// suggestions are disabled.
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					if (s.toString().equals("")) {
						popupWindow.dismiss();
					}
				}

				public void afterTextChanged(Editable s) {
					if (s.toString().equals("")) {
						popupWindow.dismiss();
					}
				}
			});
		}
	}

	/**
	 * Builds the suggestion popup around a white list view. It is not focusable so the URL bar
	 * keeps focus and keystrokes, and INPUT_METHOD_NEEDED lets it sit alongside the soft keyboard.
	 * It must run before SetTextChangedMethod and before anything calls popupWindow.isShowing().
	 */
	public void popupWindowUrls() {
		listViewUrls = new ListView(Browser.this);
		listViewUrls.setDivider(null);
		listViewUrls.setBackgroundColor(Color.parseColor("white"));

		popupWindow = new PopupWindow(Browser.this);

		popupWindow.setFocusable(false);
		popupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popupWindow.setContentView(listViewUrls);
	}

	// Stores a thumbnail of the selected tab and refreshes its tab entry
	private Runnable screenshotRunnable = new Runnable() {

		// Captures the selected tab as a thumbnail and rebuilds its Tabitem from the page's
		// current URL. Scheduled 8 seconds after a page finishes, after a tab with a running
		// progress bar is selected, or after loading is stopped.
		@Override
		public void run() {

			try {
				if (indexOfSelectedWebView != -1) {
					byte[] byteimage = null;
					int photoRowId = -1;

					WebView webPageToConvert = (WebView) mainWebViewFlipper.getChildAt(indexOfSelectedWebView);
					try {
						Picture capture = webPageToConvert.capturePicture();
						if (capture.getHeight() > 0 && capture.getWidth() > 0) {
							// Only the top 400 pixels at full page width are drawn; anything below
							// is cut off, and ARGB_4444 keeps the bitmap small before PNG
							// encoding.
							Bitmap b = Bitmap.createBitmap(capture.getWidth(), 400, Bitmap.Config.ARGB_4444);

							Canvas c = new Canvas(b);
							capture.draw(c);

							ByteArrayOutputStream stream = new ByteArrayOutputStream();
							b.compress(Bitmap.CompressFormat.PNG, 100, stream);
							byteimage = stream.toByteArray();
							// The screenshot row id is the tab index itself; it stays -1 when
							// capture fails or the picture is empty, and the thumbnail then shows
							// a white placeholder.
							photoRowId = indexOfSelectedWebView;
							databaseHelper.addPhoto(indexOfSelectedWebView, byteimage);

							b.recycle();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					// If the page URL cannot be parsed, url stays null, getHost below throws and
					// the outer catch ends the run without touching the tab list.
					URL url = null;
					try {
						url = new URL(webPageToConvert.getUrl());
					} catch (Exception e) {
						e.printStackTrace();
					}

					Tabitem item;
					// An empty host (for example about:blank) yields a blank-tab entry without
					// screenshot or progress; otherwise the title is the host and the progress
					// flag is true.
					if (url.getHost().trim().isEmpty())
						item = new Tabitem(-1, Browser.this.getResources().getString(R.string.blank_tab), false, "", isPrivate);
					else
						item = new Tabitem(photoRowId, url.getHost(), true, webPageToConvert.getUrl(), isPrivate);

					// An index inside the list replaces and redraws that tab; an index past the
					// end appends a new entry and thumbnail and moves the indicator to it.
					if (indexOfSelectedWebView < list_tabs.size()) {
						list_tabs.set(indexOfSelectedWebView, item);
						updateView(indexOfSelectedWebView, item, getApplicationContext());
					} else {
						list_tabs.add(item);
						addView(item);
						setIndicator(indexOfSelectedWebView);
					}

				}
			} catch (Exception e) {
				e.printStackTrace();

			}
		}
	};
	TextView tvSearchCounts;
	ImageView ivNext;
	ImageView ivDone;
	ImageView ivPrev;
	LinearLayout llFind;
	HorizontalScrollView hs_shortcuts;

	/**
	 * When not -1, drawBrowser shows that existing tab and loads loadUrl into it instead of
	 * creating a tab; drawBrowser and onCreate reset it to -1.
	 */
	public static int numberOpenedPage;

	LinearLayout llBrowserShortcuts;
	FrameLayout flMain;

	/**
	 * Registers as the active browser, shows the tab strip if another screen asked for recent
	 * tabs, broadcasts the resume, reloads the cookie and cache preferences, decides whether to
	 * call drawBrowser, and resumes the current WebView.
	 */
	protected void onResume() {
		activeBrowser = this;
		if (GlobalApplication.recentTabs) {

			drawBrowserWithSession();
			llTabs.setVisibility(View.VISIBLE);
			GlobalApplication.recentTabs = false;

		}
		sendBroadcast(new Intent(BROADCAST_RESUME));

		SharedPreferences pref = getUserPreferences(Config.user);
		saveCookie = pref.getBoolean("browserSaveCookie", true);
		saveCache = pref.getBoolean("browserSaveCache", true);

		if (!saveCookie) {
			Setting.clearCookie(getApplicationContext());
		}

		// measure(0, 0) uses unspecified size specs, giving the panel's natural height; only the
		// first value is kept.
		urlPanel.measure(0, 0);
		if (originalheight == 0)
			originalheight = urlPanel.getMeasuredHeight();

		Starting.hideTab();
		// Draw rules: with an empty Starting.webURLs list drawBrowser always runs; otherwise it
		// runs when tabs exist, or when webURLs is null and a non-empty loadUrl is pending.
		// Example: webURLs null, no tabs, loadUrl null draws nothing.
		if (Starting.webURLs == null || Starting.webURLs.size() != 0) {
			if (mainWebViewFlipper != null && mainWebViewFlipper.getChildCount() > 0)
				drawBrowser();
			else if (Starting.webURLs == null)
				if (loadUrl != null && !loadUrl.equals(""))
					drawBrowser();
		} else
			drawBrowser();

		try {
			final WebView currentWebView = (WebView) mainWebViewFlipper.getCurrentView();
			if (currentWebView != null) {
				// The call is made by reflection on the app's WebView subclass; if the current
				// view is not that class, invoke throws and the error is only logged.
				Class<?> clazz = Class.forName("com.log.me.once.extension.WebView");
				Method method = clazz.getMethod("onResume", new Class[] {});
				method.invoke(currentWebView, new Object[] {});

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onResume();

	}

	/**
	 * Records the new screen height and, if the suggestion popup is open, closes and reopens it
	 * under the URL bar so its placement follows the new layout.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		GlobalApplication.heightOfDevice = metrics.heightPixels;
		if (popupWindow != null) {
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
				layout_mainWebView.setForeground(null);
				popupWindow.showAsDropDown(browserURL, -5, 15);
				layout_mainWebView.setForeground(getResources().getDrawable(R.drawable.transparent_bg));
			}
		}

	}

	/**
	 * Three cases. A pending loadUrl with numberOpenedPage set reuses that tab; a pending loadUrl
	 * otherwise opens a new tab at the end (unless the limit is hit) titled with the URI host.
	 * With nothing pending, the last tab is shown, or a blank tab is created when there are none.
	 */
	private void drawBrowser() {

		if (loadUrl != null) {

			if (numberOpenedPage != -1) {
				setAlreadyOpenedSite(numberOpenedPage);
				mainWebView.getSettings().setDefaultFontSize(webview_default_font_size);
				mainWebView.loadUrl("about:blank");
				mainWebView.loadUrl(loadUrl);
				numberOpenedPage = -1;
			} else {
				isCreateScreenshot = false;
				// A new tab's index equals the current number of thumbnails, which is where
				// createNewWebView will append it.
				indexOfSelectedWebView = indexOfCurrentWebViewold = llBrowserTabs.getChildCount();
				try {
					if (!TabsLimitReached(this))
						createNewWebView(loadUrl, new URI(loadUrl).getHost(), true, indexOfCurrentWebViewold, isPrivate);
				} catch (URISyntaxException e) {
					// An address that java.net.URI rejects still opens, with the whole address as
					// the tab title.
					e.printStackTrace();
					createNewWebView(loadUrl, loadUrl, true, indexOfCurrentWebViewold, isPrivate);
				}
			}

			// Clearing the pending address keeps later resumes from opening it again.
			loadUrl = null;
		} else if (mainWebViewFlipper.getChildCount() != 0) {
			setAlreadyOpenedSite(mainWebViewFlipper.getChildCount() - 1);
		} else
			addNewEmptyTab();

	}

	/**
	 * Opens a blank tab whose indicator index is list_tabs.size(), the index the new Tabitem will
	 * get once createNewWebView appends it.
	 */
	private void addNewEmptyTab() {
		try {
			isCreateScreenshot = false;
			isnewtabcreated = true;

			createNewWebView("about:blank", getResources().getString(R.string.blank_tab), false, list_tabs.size(), isPrivate);
		} catch (Exception e) {
			e.printStackTrace();

		}

	}

	/**
	 * Creates a tab: pauses existing WebViews, inflates and configures a new WebView, wires find,
	 * scroll, chrome, touch and navigation callbacks, appends it to the flipper and shows it,
	 * updates the URL bar, loads the page or a placeholder, and finally appends the Tabitem and
	 * thumbnail and moves the indicator. The isPrivate parameter shadows the static field inside
	 * the callbacks, so each tab keeps the mode it was created with.
	 */
	private void createNewWebView(String url, String host_name, boolean showProgressBar, int indexSetIndicator, final boolean isPrivate) {

		PauseAllWebviews();
		LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View factoryView = factory.inflate(R.layout.webview, null);
		mainWebView = (WebView) factoryView.findViewById(R.id.webView1);

		// The first WebView ever created defines the default font size that real pages are
		// restored to.
		if (webview_default_font_size == 0)
			webview_default_font_size = mainWebView.getSettings().getDefaultFontSize();

		mainWebView.getSettings().setUseWideViewPort(false);
		mainWebView.getSettings().setBuiltInZoomControls(true);
		mainWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		mainWebView.getSettings().setSupportZoom(true);
		mainWebView.getSettings().setDisplayZoomControls(false);
		// Pages are always fetched without the HTTP cache.
		mainWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mainWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

		// Once counting finishes, shows "current/total" and keeps the current ordinal at least 1;
		// for example 3 matches with findCount 0 show "1/3". Zero matches clear the label.
		mainWebView.setFindListener(new WebView.FindListener() {

			@Override
			public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
				if (isDoneCounting) {
					if (numberOfMatches > 0) {
						if (totFindCounts != numberOfMatches) {
							totFindCounts = numberOfMatches;
						}
						if (findCount < 1)
							findCount = 1;
						tvSearchCounts.setText(findCount + "/" + totFindCounts);
					} else
						tvSearchCounts.setText("");
				}
			}
		});

		// Closes the find bar and resets its counters so a new tab starts without a stale search.
		ivDone.callOnClick();

		registerForContextMenu(mainWebView);

		((com.log.me.once.extension.WebView) mainWebView).setOnScrollChangedCallback(new com.log.me.once.extension.WebView.OnScrollChangedCallback() {

			// The cast above requires the inflated view to be the app's WebView subclass.
			// Scrolling up (t < oldt) slides the bottom bar in, scrolling down slides it out;
			// visibility changes only when the animation ends.
			public void onScroll(int l, int t, int oldl, int oldt) {
				if (t < oldt) {
					if (llBottomNavBar.getVisibility() == View.GONE) {
						Animation a = AnimationUtils.loadAnimation(Browser.this, R.anim.slide_up_in);

						a.setAnimationListener(new Animation.AnimationListener() {
							public void onAnimationStart(Animation animation) {
							}

							public void onAnimationRepeat(Animation animation) {
							}

							public void onAnimationEnd(Animation animation) {
								llBottomNavBar.setVisibility(View.VISIBLE);
							}
						});

						llBottomNavBar.startAnimation(a);
					}
				} else {
					if (llBottomNavBar.getVisibility() == View.VISIBLE) {
						Animation a = AnimationUtils.loadAnimation(Browser.this, R.anim.slide_down_out);

						a.setAnimationListener(new Animation.AnimationListener() {
							public void onAnimationStart(Animation animation) {
							}

							public void onAnimationRepeat(Animation animation) {
							}

							public void onAnimationEnd(Animation animation) {
								llBottomNavBar.setVisibility(View.GONE);
							}
						});

						llBottomNavBar.startAnimation(a);
					}
				}
			}
		});

		mWebChromeClient = new WebChromeClient() {
			private View mVideoProgressView;

			// Older three-argument overload; forwards to the two-argument version and ignores the
			// orientation.
			public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
				onShowCustomView(view, callback);
			}

			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {
				// Only one full-screen view at a time: a second request is told at once that its
				// view is hidden.
				if (mCustomView != null) {
					callback.onCustomViewHidden();
					return;
				}
				// Full-screen video hides the tab strip, bottom bar, URL panel and flipper, and
				// shows the given view in customViewContainer.
				mCustomView = view;
				llTabs.setVisibility(View.GONE);
				llBottomNavBar.setVisibility(View.GONE);
				urlPanel.setVisibility(View.GONE);
				mainWebViewFlipper.setVisibility(View.GONE);
				customViewContainer.setVisibility(View.VISIBLE);
				customViewContainer.addView(view);
				customViewCallback = callback;
			}

			@Override
			public View getVideoLoadingProgressView() {

				if (mVideoProgressView == null) {
					LayoutInflater inflater = LayoutInflater.from(Browser.this);
					mVideoProgressView = inflater.inflate(R.layout.video_progress, null);
				}
				return mVideoProgressView;
			}

			// Reverses onShowCustomView except for the tab strip, which stays hidden; clearing
			// mCustomView makes inCustomView() false again.
			public void onHideCustomView() {
				super.onHideCustomView();
				if (mCustomView == null)
					return;
				llBottomNavBar.setVisibility(View.VISIBLE);
				urlPanel.setVisibility(View.VISIBLE);
				mainWebViewFlipper.setVisibility(View.VISIBLE);
				customViewContainer.setVisibility(View.GONE);
				mCustomView.setVisibility(View.GONE);
				customViewContainer.removeView(mCustomView);
				customViewCallback.onCustomViewHidden();
				mCustomView = null;
			}

			// The URL progress bar moves only while the URL bar has text; reaching 100 resets it
			// to 0 so the bar empties when loading ends.
			@JavascriptInterface
			public void onProgressChanged(WebView view, int newProgress) {
				if (!browserURL.getText().toString().isEmpty())
					progressURL.setProgress(newProgress);
				else
					progressURL.setProgress(0);
				if (newProgress == 100) {
					progressURL.setProgress(0);
				}
				super.onProgressChanged(view, newProgress);

			}

			@JavascriptInterface
			public void onConsoleMessage(String message, int lineNumber, String sourceID) {
				Log.d("MyApplication browser", message + " -- From line " + lineNumber + " of " + sourceID);
			}

			@JavascriptInterface
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				Log.i("alert", message);
				return super.onJsAlert(view, url, message, result);
			}

			// Sets the window title from the page title and records history only for non-private
			// tabs (the creation-time flag), which also refreshes the suggestion cursor.
			@JavascriptInterface
			public void onReceivedTitle(WebView view, String title) {
				setTitle(String.format(getResources().getString(R.string.ApplicationNameUrl), title));
				if (!isPrivate)
					startHistoryUpdaterRunnable(title, view.getUrl(), view.getOriginalUrl(), true);
				super.onReceivedTitle(view, title);
			}

			// Legacy file-chooser hook; the accept type is dropped and the chooser only offers
			// images.
			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
				openFileChooser1(uploadMsg, "");
			}

		};

		mainWebView.setWebChromeClient(mWebChromeClient);

		mainWebView.setOnTouchListener(new View.OnTouchListener() {

			// While the tab strip or suggestion popup is open, the first touch on the page only
			// closes it (and the keyboard for the popup) and is consumed, so the page never
			// receives it.
			@JavascriptInterface
			public boolean onTouch(View v, MotionEvent event) {
				if (llTabs.getVisibility() == View.VISIBLE) {
					llTabs.setVisibility(View.GONE);
					return true;
				} else if (popupWindow.isShowing()) {
					popupWindow.dismiss();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(browserURL.getWindowToken(), 0);
					layout_mainWebView.setForeground(null);
					return true;
				}
				return false;
			}
		});

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		mainWebView.setLayoutParams(params);
		GlobalApplication.setAgentForWebView(mainWebView, this);
		// Each WebView gets a tag from a counter that only close-all resets, so tags keep growing
		// as tabs are closed and reopened; tags records them.
		mainWebView.setTag(indexOfWebView++);
		tags.add((Integer) mainWebView.getTag());
		mainWebViewFlipper.addView(mainWebView);
		// The new WebView is always the last child and becomes the visible tab.
		mainWebViewFlipper.setDisplayedChild(mainWebViewFlipper.getChildCount() - 1);

		countElementsCarousel.setVisibility(View.VISIBLE);
		countElementsCarousel.setText(String.valueOf(mainWebViewFlipper.getChildCount()));

		// For a real address the bar is overwritten only if it already holds text; for about:blank
		// it is cleared. The popup is closed either way.
		if (!url.equals("about:blank")) {
			browserURL.setCursorVisible(true);
			if (!browserURL.getText().toString().isEmpty()) {
				browserURL.setText(url);
				if (popupWindow.isShowing())
					popupWindow.dismiss();
			}

		} else {
			browserURL.setText("");
			if (popupWindow.isShowing())
				popupWindow.dismiss();

		}

		mainWebView.setWebViewClient(new WebViewClient() {

			// Every link is loaded in the same WebView, so navigation never leaves the app.
			@Override
			@JavascriptInterface
			public boolean shouldOverrideUrlLoading(WebView view, final String url) {
				view.loadUrl(url);
				return true;
			}

			// When a real page starts, the dimming, shortcuts and bottom bar are hidden, the
			// button shows stop, the bar shows the URL if it already had text, and suggestions are
			// disabled so that text does not open the popup. about:blank re-enables suggestions
			// instead.
			@Override
			@JavascriptInterface
			public void onPageStarted(WebView view, final String url, Bitmap favicon) {

				Log.e("page started", "Start Page");
				// The user agent is applied to mainWebView (the current tab), which is not
				// necessarily the WebView that started loading.
				GlobalApplication.setAgentForWebView(mainWebView, Browser.this);
				if (!url.equals("about:blank")) {
					layout_mainWebView.setForeground(null);
					llBrowserShortcuts.setVisibility(View.GONE);
					llBottomNavBar.setVisibility(View.GONE);
					try {
						stopReloadURL.setImageResource(R.drawable.stop_loading_url);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (!browserURL.getText().toString().isEmpty()) {
						browserURL.setText(url);
						if (popupWindow.isShowing())
							popupWindow.dismiss();
					}
					browserURL.setSelected(false);
					ConsiderTextChanged = false;
				} else {
					ConsiderTextChanged = true;
				}

				super.onPageStarted(view, url, favicon);
			}

			// When any page finishes, the popup closes, the button returns to reload, savedUrl
			// follows the current tab, and for real pages a thumbnail capture is scheduled 8
			// seconds later.
			@Override
			@JavascriptInterface
			public void onPageFinished(WebView view, final String url) {

				Log.e(url, "on Page finish");
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
					layout_mainWebView.setForeground(null);
				}
				browserURL.setSelected(false);
				if (stopReloadURL != null)
					stopReloadURL.setImageResource(R.drawable.reload_url);
				if (mainWebView != null)
					savedUrl = mainWebView.getUrl();

				if (!url.equals("about:blank")) {
					llBrowserShortcuts.setVisibility(View.GONE);
					new Handler().postDelayed(screenshotRunnable, 8 * 1000);
					isCreateScreenshot = true;
				} else {
					llBrowserShortcuts.setVisibility(View.GONE);
					llBottomNavBar.setVisibility(View.GONE);

				}
				// Re-enables the add-tab button that a tab-button click disabled until some page
				// finished.
				if (!tvAddNewTab.isEnabled()) {
					tvAddNewTab.setEnabled(true);
				}

			}
		});

		// about:blank shows the placeholder page and clears the bar; an empty address shows the
		// placeholder without touching the bar; anything else is loaded with the default font
		// size.
		if (url.equals("about:blank")) {

			mainWebView.getSettings().setDefaultFontSize((int) getResources().getDimension(R.dimen.webview_font_size));
			if (isPrivate) {
				strHtml = "<html>" + " <body style='margin: 0; padding: 0'> <div> <table width='100%'> <tr> <td width='100%' >" + "</td> </tr> </table> <br /> <br /> <br />"
						+ " <table align='center'> <tr> <td width='100%' align='center'><br /> <br /> <br /><img src='file:///android_asset/007.png' width='80%' height='80%' alt='SecureApp' /></td> </tr> </table>"
						+ " <table align='center'> <tr> <td style=' color:#B8B8B8; font-weight: bold;'> Secure & Private Browsing </td> </tr> </table> <br /> <br />"
						+ "<table align='center'> <tr> <td style=' color:#B8B8B8; font-weight: bold;'> Browse the Internet with Confidence </td> </tr> </table> </div> </body> </html>";

			} else {
				strHtml = "<html>" + " <body style='margin: 0; padding: 0'> <div> <table width='100%'> <tr> <td width='100%' >" + "</td> </tr> </table> <br /> <br /> <br />"
						+ " <br /> <br /> <br /> <br /> <br /> <table width='100%'> <tr width='100%' align='center'> <td style=' color:#B8B8B8; font-weight: bold;' >" + " Secure Browsing </td> </tr> </table> </div> </body> </html>";
			}
			
			mainWebView.loadDataWithBaseURL("about:blank", strHtml, "text/html", "UTF-8", null);
			browserURL.setText("");
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
				layout_mainWebView.setForeground(null);
			}
		} else if (url.isEmpty()) {
			// The empty-address case builds the same placeholder pages as the blank case.
			mainWebView.getSettings().setDefaultFontSize((int) getResources().getDimension(R.dimen.webview_font_size));

			if (isPrivate) {
				strHtml = "<html>" + " <body style='margin: 0; padding: 0'> <div> <table width='100%'> <tr> <td width='100%' >" + "</td> </tr> </table> <br /> <br /> <br />"
						+ " <table align='center'> <tr> <td width='100%' align='center'><br /> <br /> <br /><img src='file:///android_asset/007.png' width='80%' height='80%' alt='SecureApp' /></td> </tr> </table>"
						+ " <table align='center'> <tr> <td style=' color:#B8B8B8; font-weight: bold;'> Secure & Private Browsing </td> </tr> </table> <br />"
						+ "  <br /><table align='center'> <tr> <td style=' color:#B8B8B8; font-weight: bold;'> Browse the Internet with Confidence </td> </tr> </table> </div> </body> </html>";

			} else {
				strHtml = "<html>" + " <body style='margin: 0; padding: 0'> <div> <table width='100%'> <tr> <td width='100%' >" + "</td> </tr> </table> <br /> <br /> <br />"
						+ " <br /> <br /> <br /> <br /> <br /> <table width='100%'> <tr width='100%' align='center'> <td style=' color:#B8B8B8; font-weight: bold;' >" + " Secure Browsing </td> </tr> </table> </div> </body> </html>";
			}
			mainWebView.loadDataWithBaseURL("about:blank", strHtml, "text/html", "UTF-8", null);

		} else {

			mainWebView.getSettings().setDefaultFontSize(webview_default_font_size);
			if (!url.isEmpty()) {
				browserURL.setText(url);
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
					layout_mainWebView.setForeground(null);
				}
				mainWebView.loadUrl("about:blank");
				mainWebView.loadUrl(url);
			}
		}

		// Blank tabs are always titled as blank and never show a progress bar, whatever the caller
		// passed.
		if (url.equals("about:blank")) {
			host_name = getResources().getString(R.string.blank_tab);
			showProgressBar = false;
		}
		// The Tabitem starts with screenshot id -1; screenshotRunnable later replaces it with one
		// that points at a stored thumbnail.
		Tabitem tabItem = new Tabitem(-1, host_name, showProgressBar, url, isPrivate);
		Log.e("", "adding tab item for url " + url + " with  private " + isPrivate);
		list_tabs.add(tabItem);
		addView(tabItem);
		setIndicator(indexSetIndicator);

	}

	/**
	 * Records a visited page in history, then refreshes the suggestion cursors in the background.
	 * URLs that are null or empty are ignored.
	 */
	private void startHistoryUpdaterRunnable(String title, final String url, String originalUrl, boolean isPrivate) {
		if (url == null || url.length() <= 0)
			return;
		// A URL that starts with this fixed prefix is stored as the part after it, so prefix +
		// "a.com" is recorded as "a.com".
		String gwtPrefix = "http://www.google.com/gwt/x?u=";

		String copyUrl = url.startsWith(gwtPrefix) ? url.substring(gwtPrefix.length()) : url;

		BookmarksProviderWrapper.updateHistory(getContentResolver(), title, copyUrl, originalUrl, this, isPrivate);

		(new UpdateHistoryCursorTask()).execute();

	}

	/**
	 * Queries both history cursors off the UI thread, then swaps them in on the UI thread and
	 * reinstalls the URL-bar watcher so it uses the new cursor's row count.
	 */
	public class UpdateHistoryCursorTask extends AsyncTask<Void, Void, Void> {
		Cursor external_cursor;
		Cursor internal_browser;

		@Override
		protected Void doInBackground(Void... params) {
			external_cursor = BookmarksProviderWrapper.getStockHistory(getContentResolver(), Browser.this, false);
			internal_browser = BookmarksProviderWrapper.getStockHistory(getContentResolver(), Browser.this, true);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// The old cursor is closed unless the query returned the same object, which would
			// otherwise close the cursor just stored.
			if (cursor_history != null && cursor_history != internal_browser)
				cursor_history.close();
			cursor_history = internal_browser;

			if (RegularBrowserActivity.cursor_history != null)
				RegularBrowserActivity.cursor_history.close();
			RegularBrowserActivity.cursor_history = external_cursor;

			SetTextChangedMethod();

		}
	}

	/**
	 * Makes an existing tab current: shows that flipper child, points mainWebView and
	 * indexOfSelectedWebView at it, and shows its URL in the bar (empty for about:blank). If
	 * getUrl() returns null the exception is logged and the bar keeps its old text.
	 */
	private void setAlreadyOpenedSite(int childIndex) {
		isCreateScreenshot = true;

		mainWebViewFlipper.setDisplayedChild(childIndex);
		mainWebView = (WebView) mainWebViewFlipper.getChildAt(childIndex);
		indexOfSelectedWebView = childIndex;

		try {

			if (!mainWebView.getUrl().equals("about:blank")) {
				browserURL.setText(mainWebView.getUrl());
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
					layout_mainWebView.setForeground(null);
				}
				// Cursor placed at the start so the beginning of a long URL is visible; savedUrl
				// is what the reload button loads.
				browserURL.setSelection(0);
				savedUrl = browserURL.getText().toString();

			} else {
				browserURL.setText("");
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
					layout_mainWebView.setForeground(null);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The tab strip is shown only when at least one tab exists; with no flipper or no children it
	 * is hidden.
	 */
	private void drawBrowserWithSession() {
		try {
			if (mainWebViewFlipper == null || mainWebViewFlipper.getChildCount() == 0) {
				llTabs.setVisibility(View.GONE);
			} else {
				llTabs.setVisibility(View.VISIBLE);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * @return True if the browser is displaying a video in full screen mode.
	 */
	public boolean inCustomView() {
		return (mCustomView != null);
	}

	/**
	 * Hides the custom video or app view
	 */

	public void hideCustomView() {
		// Uses the chrome client of the most recently created tab, which works for any tab because
		// the hide logic only uses the activity's mCustomView fields.
		mWebChromeClient.onHideCustomView();
	}

	/**
	 * Handles options menu ids; onCreateOptionsMenu adds no items of its own here.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ADD_BOOKMARK:
			openAddBookmarkDialog();
			return true;

		case MENU_SHOW_BOOKMARKS:
			openBookmarksHistoryActivity();
			return true;

		case MENU_EXIT:
			closeOptionsMenu();
			return true;

		default:
			return super.onMenuItemSelected(featureId, item);
		}
	}

	/**
	 * Request code for the bookmarks screen; the file chooser uses FILECHOOSER_RESULTCODE, so the
	 * two results never collide.
	 */
	private static final int OPEN_BOOKMARKS_HISTORY_ACTIVITY = 0;

	private static final int MENU_ADD_BOOKMARK = Menu.FIRST;
	private static final int MENU_SHOW_BOOKMARKS = Menu.FIRST + 1;
	private static final int MENU_EXIT = Menu.FIRST + 2;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	/**
	 * Opens the bookmark editor for a new bookmark (id -1) prefilled with the current tab's title
	 * and URL.
	 */
	private void openAddBookmarkDialog() {
		Intent i = new Intent(this, EditBookmarkActivity.class);
		i.putExtra("EXTRA_ID_BOOKMARK_ID", -1L);
		i.putExtra("EXTRA_ID_BOOKMARK_TITLE", mainWebView.getTitle());
		i.putExtra("EXTRA_ID_BOOKMARK_URL", mainWebView.getUrl());
		i.putExtra("isPrivate", true);
		startActivity(i);
	}

	private void openBookmarksHistoryActivity() {
		Intent i = new Intent(this, BookmarksHistoryActivity.class);
		i.putExtra("isPrivate", true);
		startActivityForResult(i, OPEN_BOOKMARKS_HISTORY_ACTIVITY);
	}

	/**
	 * Bookmark results are read but not acted on here. A file-chooser result hands the chosen Uri,
	 * or null when cancelled or without data, to the pending callback once and then drops it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		if (requestCode == OPEN_BOOKMARKS_HISTORY_ACTIVITY) {
			if (intent != null) {

				final Bundle bundle = intent.getExtras();
				if (bundle != null) {

					bundle.getBoolean("EXTRA_ID_NEW_TAB");

				}
			}
		}
		else if (requestCode == FILECHOOSER_RESULTCODE) {
			if (requestCode == FILECHOOSER_RESULTCODE) {
				if (null == mUploadMessage)
					return;
				Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
				mUploadMessage.onReceiveValue(result);
				mUploadMessage = null;
			}

		}

	}

	int FILECHOOSER_RESULTCODE = 101;
	ValueCallback<Uri> mUploadMessage;

	/**
	 * Keeps the WebView's callback until onActivityResult answers it; only image content is
	 * offered.
	 */
	public void openFileChooser1(ValueCallback<Uri> uploadMsg, String acceptType) {
		mUploadMessage = uploadMsg;
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType("image/*");
		startActivityForResult(Intent.createChooser(i, "Image Browser"), FILECHOOSER_RESULTCODE);
	}

	/**
	 * Both preferences default to true, so cookies and cache are kept unless the user turned them
	 * off.
	 */
	private boolean saveCookie = true;
	private boolean saveCache = true;

	/**
	 * Broadcasts the pause, clears activeBrowser so LoadUrl switches tabs instead of drawing here,
	 * pauses every WebView, and closes the suggestion popup and keyboard.
	 */
	@Override
	protected void onPause() {
		sendBroadcast(new Intent(BROADCAST_PAUSE));

		activeBrowser = null;

		PauseAllWebviews();

		current_match = "";
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(browserURL.getWindowToken(), 0);
		}
		layout_mainWebView.setForeground(null);
		super.onPause();
	}

	/**
	 * Calls onPause on every tab through reflection on the app's WebView subclass. The try wraps
	 * the whole loop, so the first failure leaves the remaining tabs unpaused.
	 */
	static void PauseAllWebviews() {
		try {
			if (mainWebViewFlipper != null) {
				for (int i = 0; i < mainWebViewFlipper.getChildCount(); i++) {
					final WebView currentWebView = (WebView) mainWebViewFlipper.getChildAt(i);

					Class<?> clazz = Class.forName("com.log.me.once.extension.WebView");
					Method method = clazz.getMethod("onPause", new Class[] {});
					method.invoke(currentWebView, new Object[] {});

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Dispatches taps for the navigation bar, shortcut links, find bar and tab-strip buttons.
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {

		case R.id.imgBack:
			if (mainWebViewFlipper.getChildCount() != 0) {
				// After goBack the bar shows the history entry one before the list's current
				// index, the page being returned to; a missing entry lands in the catch, which
				// clears the bar.
				if (((WebView) mainWebViewFlipper.getCurrentView()).canGoBack()) {
					((WebView) mainWebViewFlipper.getCurrentView()).goBack();
					try {
						WebBackForwardList mWebBackForwardList = ((WebView) mainWebViewFlipper.getCurrentView()).copyBackForwardList();
						String url = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex() - 1).getUrl();

						browserURL.setText(url);

						if (popupWindow.isShowing()) {
							popupWindow.dismiss();
							layout_mainWebView.setForeground(null);
						}
					} catch (Exception e) {
						e.printStackTrace();
						browserURL.setText("");
						if (popupWindow.isShowing()) {
							popupWindow.dismiss();
							layout_mainWebView.setForeground(null);
						}
					}
				}
			}
			break;

		case R.id.imgForward:
			if (mainWebViewFlipper.getChildCount() != 0) {
				((WebView) mainWebViewFlipper.getCurrentView()).goForward();
			}
			try {
				WebBackForwardList mWebBackForwardList = ((WebView) mainWebViewFlipper.getCurrentView()).copyBackForwardList();
				// The entry shown is the one after the current index, clamped to the last entry:
				// with 3 entries and current index 2 the bar keeps the page at index 2. With no
				// tab, the lookup throws and the bar is cleared.
				String url = mWebBackForwardList.getItemAtIndex(Math.min(mWebBackForwardList.getCurrentIndex() + 1, mWebBackForwardList.getSize() - 1)).getUrl();

				browserURL.setText(url);
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
					layout_mainWebView.setForeground(null);
				}
			} catch (Exception e) {
				e.printStackTrace();
				browserURL.setText("");
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
					layout_mainWebView.setForeground(null);
				}
			}

			break;
		case R.id.imgTop:
			if (mainWebViewFlipper.getChildCount() != 0)
				mainWebViewFlipper.getCurrentView().scrollTo(0, 0);
			break;

		case R.id.imgBasket:
			try {
				// Each shortcut opens its fixed link in a new tab through LoadUrl, which enforces
				// the tab limit without showing dialogs.
				LoadUrl("http://click.linksynergy.com/fs-bin/click?id=YOUR_AFFILIATE_ID&subid=&offerid=234050.1&type=10&tmpid=6263&RD_PARM1=http%253A%252F%252Fww32.1800baskets.com%252F");
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		case R.id.imgShare:
			shareTextUrl();
			break;

		case R.id.imgBookMark:
			// The bookmark button opens the context menu registered for it in onCreate, whose two
			// items are built in onCreateContextMenu.
			openContextMenu(imgBookMark);

			break;
		case R.id.imgLeft:
			// Left scrolls the shortcut strip to its start; right scrolls by the strip's right
			// edge coordinate.
			hs_shortcuts.scrollTo(0, hs_shortcuts.getScrollY());
			break;

		case R.id.imgRight:
			hs_shortcuts.scrollTo(hs_shortcuts.getRight(), hs_shortcuts.getScrollY());
			break;
		case R.id.imgAmazon:
			try {
				LoadUrl("http://www.amazon.com/?_encoding=UTF8&tag=YOUR_AFFILIATE_TAG");
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		case R.id.imgFlowers:
			try {
				LoadUrl("http://click.linksynergy.com/fs-bin/click?id=YOUR_AFFILIATE_ID&subid=&offerid=216823.1&type=10&tmpid=6269&RD_PARM1=http%253A%252F%252Fww32.1800flowers.com%252F");
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.imgHotels:
			try {
				LoadUrl("http://www.anrdoezrs.net/click-YOUR_PUBLISHER_ID-10772148");
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		case R.id.imgRakuten:
			try {
				LoadUrl("http://affiliate.rakuten.com/fs-bin/click?id=YOUR_AFFILIATE_ID&subid=&offerid=252787.1&type=10&tmpid=6933&RD_PARM1=http://www.rakuten.com");
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		case R.id.imgHotWire:
			try {
				LoadUrl("http://click.linksynergy.com/fs-bin/click?id=YOUR_AFFILIATE_ID&offerid=215953.10000330&subid=0&type=4");
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		case R.id.imgPetSmart:
			try {
				LoadUrl("http://click.linksynergy.com/fs-bin/click?id=YOUR_AFFILIATE_ID&subid=&offerid=170445.1&type=10&tmpid=5690&RD_PARM1=http%3A%2F%2Fwww.petsmart.com%2F");
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.imgGameStop:
			try {
				LoadUrl("http://click.linksynergy.com/fs-bin/click?id=YOUR_AFFILIATE_ID&offerid=230950.10000435&type=4&subid=0");
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		// Find in Page Controls
		case R.id.ivNext:
			// Moves forward and wraps the ordinal: with 3 matches, 3 becomes 4 and wraps to 1.
			mainWebView.findNext(true);
			findCount++;
			if (findCount > totFindCounts)
				findCount = 1;
			tvSearchCounts.setText(findCount + "/" + totFindCounts);
			mainWebView.findFocus();
			break;

		case R.id.ivPrev:
			// Moves backward and wraps: with 3 matches, 1 becomes 0 and wraps to 3.
			findCount--;
			if (findCount == 0) {
				findCount = totFindCounts;
			}
			tvSearchCounts.setText(findCount + "/" + totFindCounts);
			mainWebView.findNext(false);
			mainWebView.findFocus();
			break;
		// Hides the find bar and resets both counters, the search field and the label;
		// createNewWebView and tab clicks call it to clear any search.
		case R.id.ivDone:
			llFind.setVisibility(View.GONE);
			findCount = 0;
			totFindCounts = 0;
			edSearch.setText("");
			tvSearchCounts.setText("");
			break;
		case R.id.tvAddNewTab:
			// The button stays disabled until some page's onPageFinished re-enables it; when the
			// tab limit blocks the new tab it is re-enabled at once.
			tvAddNewTab.setEnabled(false);
			if (TabsLimitReached(this)) {
				tvAddNewTab.setEnabled(true);
				break;
			}
			addNewEmptyTab();

			break;

		case R.id.tvCloseAllTab:
			// Closes every tab: resets the find bar, destroys each WebView from the end, clears
			// the Starting URL lists, resets the tag counter, replaces list_tabs, empties the
			// strip and bar, and returns to the dashboard.
			ConsiderTextChanged = true;
			ivDone.callOnClick();
			for (int i = mainWebViewFlipper.getChildCount() - 1; i >= 0; i--) {
				WebView webView = (WebView) mainWebViewFlipper.getChildAt(i);
				webView.stopLoading();
				mainWebViewFlipper.removeViewAt(i);
				webView.destroy();
			}
			try {
				// Failures here, such as a null list, are only logged so the tabs still close.
				Starting.webURLs.clear();
				Starting.webURLs_type.clear();
			} catch (Exception e) {
				e.printStackTrace();
			}
			indexOfWebView = 0;
			mainWebViewFlipper.removeAllViews();
			list_tabs = new ArrayList<Tabitem>();
			llBrowserTabs.removeAllViews();
			llTabs.setVisibility(View.GONE);
			progressURL.setProgress(0);
			browserURL.setText("");
			countElementsCarousel.setText(String.valueOf(mainWebViewFlipper.getChildCount()));
			Starting.switchTab(0); // Show Dashboard

			break;
		}

	}

	/**
	 * Builds the thumbnail for one tab and appends it to the strip. The view carries its Tabitem
	 * as tag; clicking the image selects the tab, and the close icon removes the tab at the same
	 * index from the strip, list_tabs, the flipper and Starting's lists.
	 */
	void addView(final Tabitem tagItem) {
		// With no URLs from Starting, suggestions are enabled.
		if (Starting.webURLs == null)
			ConsiderTextChanged = true;
		try {
			LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View factoryView = factory.inflate(R.layout.session, null);
			factoryView.setTag(tagItem);
			ImageView thumb = (ImageView) (factoryView.findViewById(R.id.imageViewWeb));
			LinearLayout llimageView = (LinearLayout) factoryView.findViewById(R.id.llimageViewWeb);
			// Private tabs get their own thumbnail background.
			if (tagItem.getIsPrivate())
				llimageView.setBackground(getResources().getDrawable(R.drawable.private_tab_background));

			final ProgressBar progress = ((ProgressBar) (factoryView.findViewById(R.id.progress)));
			if (tagItem.isShowProgressbar())
				progress.setVisibility(View.VISIBLE);
			else
				progress.setVisibility(View.GONE);
			ImageView close = ((ImageView) (factoryView.findViewById(R.id.close_view)));

			TextView title_at_index = ((TextView) (factoryView.findViewById(R.id.tvTitle)));
			title_at_index.setText(tagItem.getStr_title());

			// A stored screenshot replaces the white placeholder; once it is shown the tab's
			// progress bar is hidden and the Tabitem flag cleared.
			if (tagItem.getScreenshotId() != -1) {

				byte[] byteimage = databaseHelper.getScreenshot(tagItem.getScreenshotId());

				if (byteimage != null) {
					Bitmap img = BitmapFactory.decodeByteArray(byteimage, 0, byteimage.length);
					Matrix matrix = new Matrix();
					img = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, false);
					thumb.setImageBitmap(img);
				}
				progress.setVisibility(View.GONE);
				tagItem.setShowProgressbar(false);
			} else
				thumb.setImageResource(R.drawable.white);

			thumb.setOnClickListener(new View.OnClickListener()

			{
				// Selects the tab whose thumbnail was tapped. The index is looked up at click
				// time, so it stays right after other tabs close. isPrivate follows the tab, the
				// flipper shows the matching child, a tab still showing progress gets a capture
				// scheduled, and the bar shows the stored URL.
				public void onClick(View v) {
					onceClicked = false;
					int childIndex = 0;
					try {
						ivDone.callOnClick();

						childIndex = llBrowserTabs.indexOfChild(factoryView);
						if (((Tabitem) factoryView.getTag()).getUrl().equals("about:blank")) {
							llBrowserShortcuts.setVisibility(View.GONE);

						} else {

							llBrowserShortcuts.setVisibility(View.GONE);

						}
						isPrivate = ((Tabitem) factoryView.getTag()).getIsPrivate();
						
						setIndicator(childIndex);
						mainWebViewFlipper.setDisplayedChild(llBrowserTabs.indexOfChild(factoryView));
						mainWebView = (WebView) mainWebViewFlipper.getChildAt(childIndex);
						indexOfSelectedWebView = llBrowserTabs.indexOfChild(factoryView);
						if (progress.getVisibility() == View.VISIBLE) {
							new Handler().postDelayed(screenshotRunnable, 8 * 1000);
							isCreateScreenshot = true;
						}
						browserURL.setText(((Tabitem) factoryView.getTag()).getUrl());
						if (popupWindow.isShowing()) {
							popupWindow.dismiss();
							layout_mainWebView.setForeground(null);
						}
					} catch (Exception e) {
						e.printStackTrace();
						// On failure the method returns before the resume/pause loop, leaving
						// every tab's paused state unchanged.
						return;
					}

					// resume the selected tab, pause all others
					try {
						for (int i = 0; i < mainWebViewFlipper.getChildCount(); i++) {
							final WebView currentWebView = (WebView) mainWebViewFlipper.getChildAt(i);
							if (i == childIndex) {
								Class<?> clazz = Class.forName("com.log.me.once.extension.WebView");
								Method method = clazz.getMethod("onResume", new Class[] {});
								method.invoke(currentWebView, new Object[] {});
							} else {
								Class<?> clazz = Class.forName("com.log.me.once.extension.WebView");
								Method method = clazz.getMethod("onPause", new Class[] {});
								method.invoke(currentWebView, new Object[] {});
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			});

			close.setOnClickListener(new View.OnClickListener()

			{
				// Removes this tab from the strip, list_tabs and flipper at the same index, then
				// shows the URL of whatever tab the flipper displays next, or returns to the
				// dashboard when none remain.
				public void onClick(View v) {
					try {
						ivDone.callOnClick();
						int index = llBrowserTabs.indexOfChild(factoryView);
						llBrowserTabs.removeView(factoryView);
						list_tabs.remove(index);
						// The indicator moves to the previous tab; closing tab 0 passes -1, which
						// highlights no tab.
						setIndicator(index - 1);

						try {
							WebView webView = (WebView) mainWebViewFlipper.getChildAt(index);
							mainWebViewFlipper.removeViewAt(index);
							webView.stopLoading();
							webView.destroy();

						} catch (Exception e) {
							e.printStackTrace();
						}

						countElementsCarousel.setText(String.valueOf(mainWebViewFlipper.getChildCount()));

						if (llBrowserTabs.getChildCount() == 0) {
							Starting.switchTab(0); // Show Dashboard
						} else {
							WebView currentWebView = (WebView) mainWebViewFlipper.getCurrentView();
							String url = currentWebView.getUrl();
							if (url.equalsIgnoreCase("about:blank"))
								browserURL.setText("");
							else
								browserURL.setText(url);
							if (popupWindow.isShowing()) {
								popupWindow.dismiss();
								layout_mainWebView.setForeground(null);
							}
						}

						try {
							// Starting's lists are trimmed at the same index only when they hold
							// entries; a null list is caught and logged.
							if (Starting.webURLs.size() > 0) {
								Starting.webURLs.remove(index);
								Starting.webURLs_type.remove(index);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						llBrowserShortcuts.setVisibility(View.GONE);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			llBrowserTabs.addView(factoryView);
			// Posted so the scroll runs after the new thumbnail is added, leaving the strip at its
			// right end.
			scrollview1.post(new Runnable()

			{
				public void run() {
					scrollview1.scrollTo(llBrowserTabs.getChildCount() * 130, 0);
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the indicator on exactly the given child and hides the others; an index outside the
	 * strip, such as -1, hides all of them.
	 */
	void setIndicator(int child) {
		try {
			for (int i = 0; i < llBrowserTabs.getChildCount(); i++) {
				if (i == child)
					llBrowserTabs.getChildAt(i).findViewById(R.id.indicator).setVisibility(View.VISIBLE);
				else
					llBrowserTabs.getChildAt(i).findViewById(R.id.indicator).setVisibility(View.INVISIBLE);
			}
			llBrowserTabs.requestLayout();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Redraws an existing thumbnail from a Tabitem: tag, progress bar, stored screenshot or white
	 * placeholder, and title. An index with no thumbnail throws and is only logged.
	 */
	static void updateView(int indexSetIndicator, Tabitem tagItem, Context contect) {
		try {
			View child = llBrowserTabs.getChildAt(indexSetIndicator);
			child.setTag(tagItem);

			ImageView thumb = (ImageView) (child.findViewById(R.id.imageViewWeb));
			ProgressBar progress = ((ProgressBar) (child.findViewById(R.id.progress)));
			if (tagItem.isShowProgressbar())
				progress.setVisibility(View.VISIBLE);
			else
				progress.setVisibility(View.GONE);

			if (tagItem.getScreenshotId() != -1) {

				byte[] byteimage = databaseHelper.getScreenshot(tagItem.getScreenshotId());
				if (byteimage != null) {
					Bitmap img = BitmapFactory.decodeByteArray(byteimage, 0, byteimage.length);
					Matrix matrix = new Matrix();
					img = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, false);

					thumb.setImageBitmap(img);
				}
				progress.setVisibility(View.GONE);
				tagItem.setShowProgressbar(false);
			} else
				thumb.setImageResource(R.drawable.white);

			TextView title_at_index = ((TextView) (child.findViewById(R.id.tvTitle)));
			title_at_index.setText(tagItem.getStr_title());

		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * The bookmark button gets add and show bookmark items; a long press on a page gets
	 * open-in-new-tab and copy-link items when a link or image URL can be found under the press.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (v == imgBookMark) {
			menu.add(0, MENU_CONTEXT_ADD_BOOKMARK, 0, getResources().getString(R.string.add_bookmark));
			menu.add(0, MENU_CONTEXT_SHOW_BOOKMARKS, 1, getResources().getString(R.string.show_bookmark));
		} else {
			// The hit test uses the tab that indexOfSelectedWebView points to, not necessarily the
			// view that was pressed.
			WebView currentWebView = (WebView) mainWebViewFlipper.getChildAt(indexOfSelectedWebView);
			WebView.HitTestResult result;
			if (currentWebView != null)
				result = currentWebView.getHitTestResult();
			else
				result = null;
			longpressUrl = null;

			int type = result != null ? result.getType() : WebView.HitTestResult.UNKNOWN_TYPE;
			switch (type) {
			case WebView.HitTestResult.IMAGE_TYPE:
			case WebView.HitTestResult.SRC_ANCHOR_TYPE:
				longpressUrl = result.getExtra();
				break;

			case WebView.HitTestResult.UNKNOWN_TYPE:
			case WebView.HitTestResult.EMAIL_TYPE:
			case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
				if (currentWebView == null)
					break;
				// For other hit types the link is asked for through requestFocusNodeHref, and the
				// "url" entry of the message's data is read right after the call.
				Handler handler = new Handler();
				Message message = handler.obtainMessage();
				currentWebView.requestFocusNodeHref(message);
				longpressUrl = message.getData().getString("url");
				break;
			}

			// Without a URL no items are added, so no menu items are offered for the press.
			if (longpressUrl != null && longpressUrl.length() > 0) {
				menu.setHeaderTitle(longpressUrl);
				menu.add(0, MENU_CONTEXT_OPEN_IN_NEW_TAB, 0, getResources().getString(R.string.open_in_new_tab));
				menu.add(0, MENU_CONTEXT_COPY_LINK_ADDRESS, 1, getResources().getString(R.string.copy_link_address));
			}

		}

	}

	/**
	 * Context menu ids stay apart from the options menu ids, which start at Menu.FIRST.
	 */
	static final int MENU_CONTEXT_ADD_BOOKMARK = 20;
	static final int MENU_CONTEXT_SHOW_BOOKMARKS = 21;

	static final int MENU_CONTEXT_OPEN_IN_NEW_TAB = 10;
	static final int MENU_CONTEXT_COPY_LINK_ADDRESS = 11;

	private String longpressUrl;

	/**
	 * Opens the long-pressed URL through LoadUrl with this as context, so the limit and WebView
	 * dialogs can appear, or copies it; bookmark items reuse the options handlers. The superclass
	 * result is always returned.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case MENU_CONTEXT_OPEN_IN_NEW_TAB:
			LoadUrl(longpressUrl, this);
			break;
		case MENU_CONTEXT_COPY_LINK_ADDRESS:

			GlobalApplication.copyToClipboard(longpressUrl, this);

			break;

		case MENU_CONTEXT_ADD_BOOKMARK:
			openAddBookmarkDialog();
			break;

		case MENU_CONTEXT_SHOW_BOOKMARKS:
			openBookmarksHistoryActivity();
			break;

		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Shares the URL bar text as plain text, or shows a toast when the bar is empty.
	 */
	private void shareTextUrl() {
		String url = browserURL.getText().toString();
		if (url.equals("")) {
			Toast.makeText(this, getResources().getString(R.string.no_link_to_share), Toast.LENGTH_LONG).show();
		} else {
			Intent share = new Intent(android.content.Intent.ACTION_SEND);
			share.setType("text/plain");
			share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			share.putExtra(Intent.EXTRA_SUBJECT, "Share Url..");
			share.putExtra(Intent.EXTRA_TEXT, url);
			startActivity(Intent.createChooser(share, "Share link!"));
		}
	}

	@Override
	public void onSoftKeyboardShown(final boolean isShowing) {

	}

	/**
	 * Broadcast actions sent from onPause and onResume.
	 */
	public static final String BROADCAST_PAUSE = "log.me.once.activities.Browser.onPause";
	public static final String BROADCAST_RESUME = "log.me.once.activities.Browser.onResume";

	/**
	 * Sets up views and listeners, then restores tabs. Order matters: the popup must exist before
	 * SetTextChangedMethod and the listeners that call isShowing(), and list_tabs is cleared
	 * before any tab is recreated.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		thisContext = this;

		Bundle params = new Bundle();
		FirebaseEvents.addFirebaseEvent(this, "SECURE_BROWSING", params);

		// The thumbnail database helper is static, so the static updateView can read screenshots
		// too.
		databaseHelper = new SimpleDatabaseHelper(getApplicationContext());
		initBasecontrols(R.layout.browser_new, R.layout.fan);

		SQLiteHelper sqliteDB = new SQLiteHelper(this);

		GlobalApplication.addToRecent(sqliteDB, SQLiteHelper.SECURE_BROWSING_ACTIVITY);

		adBanner = new AdBannerControl(this);
		adBanner.loadBanner((AdView) findViewById(R.id.adViewGoogle));

		customViewContainer = (FrameLayout) findViewById(R.id.customViewContainer);
		layout_mainWebView = (FrameLayout) findViewById(R.id.layout_mainWebView);
		fl_tabs = (FrameLayout) findViewById(R.id.fl_tabs);
		imgBookMark = (ImageView) findViewById(R.id.imgBookMark);
		imgBookMark.setOnClickListener(this);
		registerForContextMenu(imgBookMark);
		imgBack = (ImageView) findViewById(R.id.imgBack);
		imgBack.setOnClickListener(this);
		imgForward = (ImageView) findViewById(R.id.imgForward);
		imgForward.setOnClickListener(this);
		imgTop = (ImageView) findViewById(R.id.imgTop);
		imgTop.setOnClickListener(this);
		imgShare = (ImageView) findViewById(R.id.imgShare);
		imgShare.setOnClickListener(this);

		imgLeft = (ImageView) findViewById(R.id.imgLeft);
		imgLeft.setOnClickListener(this);
		imgRight = (ImageView) findViewById(R.id.imgRight);
		imgRight.setOnClickListener(this);

		imgAmazon = (TextView) findViewById(R.id.imgAmazon);
		imgAmazon.setOnClickListener(this);
		imgBaskets = (TextView) findViewById(R.id.imgBasket);
		imgBaskets.setOnClickListener(this);

		imgFlowers = (TextView) findViewById(R.id.imgFlowers);
		imgFlowers.setOnClickListener(this);

		imgGameStop = (TextView) findViewById(R.id.imgGameStop);
		imgGameStop.setOnClickListener(this);

		imgHotels = (TextView) findViewById(R.id.imgHotels);
		imgHotels.setOnClickListener(this);

		imgHotwire = (TextView) findViewById(R.id.imgHotWire);
		imgHotwire.setOnClickListener(this);

		imgPetSmart = (TextView) findViewById(R.id.imgPetSmart);
		imgPetSmart.setOnClickListener(this);

		imgRakuten = (TextView) findViewById(R.id.imgRakuten);
		imgRakuten.setOnClickListener(this);

		hs_shortcuts = (HorizontalScrollView) findViewById(R.id.hs_shortcuts);
		llBrowserShortcuts = (LinearLayout) findViewById(R.id.llBrowserShortcuts);

		flMain = (FrameLayout) findViewById(R.id.flMain);

		scrollview1 = (HorizontalScrollView) findViewById(R.id.horizontalScrollView1);

		llFind = (LinearLayout) findViewById(R.id.llFind);
		ivNext = (ImageView) findViewById(R.id.ivNext);
		ivNext.setOnClickListener(this);
		ivPrev = (ImageView) findViewById(R.id.ivPrev);
		ivPrev.setOnClickListener(this);
		ivDone = (ImageView) findViewById(R.id.ivDone);
		ivDone.setOnClickListener(this);

		tvSearchCounts = (TextView) findViewById(R.id.tvSearchCounts);
		edSearch = (EditText) findViewById(R.id.edSearch);

		// list_tabs is static and outlives the activity, so stale tabs are dropped before
		// restoring.
		list_tabs.clear();

		this.params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		this.params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		LinearLayout fanmenu = (LinearLayout) findViewById(R.id.fanmenu);
		mainLayout = (LinearLayoutThatDetectsSoftKeyboard) findViewById(R.id.main_browser_layout_detect_keyboard);
		mainLayout.setListener(this);
		llBrowserTabs = (LinearLayout) findViewById(R.id.lloutTabs);
		llTabs = (LinearLayout) findViewById(R.id.llTabs);
		llBottomNavBar = (LinearLayout) findViewById(R.id.llBottomNavBar);
		tvAddNewTab = (TextView) findViewById(R.id.tvAddNewTab);
		tvAddNewTab.setOnClickListener(this);
		tvCloseAllTab = (TextView) findViewById(R.id.tvCloseAllTab);
		tvCloseAllTab.setOnClickListener(this);

		mainWebViewFlipper = (ViewFlipper) findViewById(R.id.mainWebViewFlipperBrowser);
		mainWebViewFlipper.setMeasureAllChildren(false);

		countElementsCarousel = ((TextView) findViewById(R.id.count_carousel_browser));
		urlPanel = (LinearLayout) findViewById(R.id.url_panel);
		progressURL = (ProgressBar) findViewById(R.id.progress_bar_url);
		browserURL = (EditText) findViewById(R.id.browser_url);
		popupWindowUrls();
		// cursor_history is static and may still be null on a first start; the watcher is then
		// installed only once the history task has run.
		SetTextChangedMethod();

		session = (ImageView) findViewById(R.id.open_carousel_browser_button);

		btn_menu = (LinearLayout) findViewById(R.id.btn_menu);

		SharedPreferences pref = getUserPreferences(Config.user);
		saveCookie = pref.getBoolean("browserSaveCookie", true);
		saveCache = pref.getBoolean("browserSaveCache", true);

		// Tabs handed over by Starting: webURLs and webURLs_type are parallel lists, and each
		// entry becomes a tab appended at the current thumbnail count.
		if (Starting.webURLs != null) {
			Log.e("", "web urls not null");
			for (int i = 0; i < Starting.webURLs.size(); i++) {
				indexOfSelectedWebView = indexOfCurrentWebViewold = llBrowserTabs.getChildCount();
				layout_mainWebView.setForeground(null);
				ConsiderTextChanged = false;

				// Boolean.valueOf(String) is true only for "true" in any case; anything else, null
				// included, opens a regular tab.
				isPrivate = Boolean.valueOf(Starting.webURLs_type.get(i));

				if (Starting.webURLs.get(i) != null)

				{
					if (Starting.webURLs.get(i).equals("about:blank"))
						createNewWebView(Starting.webURLs.get(i), getResources().getString(R.string.blank_tab), false, indexOfCurrentWebViewold, isPrivate);
					else
						try {
							// Non-blank addresses are restored only when Uri.parse yields a
							// non-empty host; a null host throws, the exception is logged, and
							// that entry is skipped.
							if (Starting.webURLs.get(i) != null)
								if (Uri.parse(Starting.webURLs.get(i)).getHost().toString() != null)
									if (!Uri.parse(Starting.webURLs.get(i)).getHost().toString().isEmpty())
										createNewWebView(Starting.webURLs.get(i), Uri.parse(Starting.webURLs.get(i)).getHost().toString(), true, indexOfCurrentWebViewold, isPrivate);
						} catch (Exception e) {
							e.printStackTrace();
						}
				}
			}
			// Reset so drawBrowser creates new tabs rather than reusing one.
			numberOpenedPage = -1;
		} else {
			Log.e("", "web urls null");
			// Tabs saved in preferences; with none saved the default empty set yields no tabs. Tab
			// order follows the set's iteration, not the order they were saved in.
			Set<String> savedBrowserURLs = new HashSet<String>();
			savedBrowserURLs = pref.getStringSet("browserURLs", savedBrowserURLs);
			Log.e("", "web urls not null and size= " + savedBrowserURLs.size());
			// each entry is "<private flag>,<url>"
			for (String urlWithType : savedBrowserURLs) {
				indexOfSelectedWebView = indexOfCurrentWebViewold = llBrowserTabs.getChildCount();
				layout_mainWebView.setForeground(null);
				ConsiderTextChanged = false;
				String savedUrl = urlWithType.substring(urlWithType.indexOf(",") + 1);

				// The flag is the first character, so "1,…" opens a private tab and any other
				// first character a regular one.
				boolean isPrivateTab = urlWithType.charAt(0) == '1';

				if (savedUrl != null)
					if (savedUrl.equals("about:blank"))
						createNewWebView(savedUrl, getResources().getString(R.string.blank_tab), false, indexOfCurrentWebViewold, isPrivateTab);
					else
						createNewWebView(savedUrl, Uri.parse(savedUrl).getHost().toString(), true, indexOfCurrentWebViewold, isPrivateTab);

			}
			numberOpenedPage = -1;
		}

		btnDetailView = (LinearLayout) findViewById(R.id.btndetailview);
		btnDetailView.setVisibility(View.VISIBLE);

		// Pauses all tabs and opens Starting in mobile-dashboard, non-grid mode.
		btnDetailView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PauseAllWebviews();
				Dashboard.isMobileDashboard = true;
				Dashboard.doGrid = false;
				Starting.goToDashBoard = true;
				Intent i = new Intent(Browser.this, Starting.class);
				startActivity(i);
			}
		});

		edSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			// Searches the page on every edit. findAllAsync is tried by reflection; on any
			// Throwable the older findAll is used instead, setFindIsUp is tried, and focus returns
			// to the WebView.
			@Override
			public void afterTextChanged(Editable s) {

				try {
					Class<?> clazz = Class.forName(WebView.class.getName());
					Method method = clazz.getMethod("findAllAsync", new Class[] { String.class });
					method.invoke(mainWebView, new Object[] { edSearch.getText().toString() });
				} catch (Throwable ex) {
					// When no tab exists yet, a detached WebView is created so the fallback search
					// has a target.
					if (mainWebView == null)
						mainWebView = new com.log.me.once.extension.WebView(Browser.this);
					mainWebView.findAll(edSearch.getText().toString());
					try {
						Class<?> clazz = Class.forName(WebView.class.getName());
						Method method = clazz.getMethod("setFindIsUp", new Class[] { boolean.class });
						method.invoke(mainWebView, new Object[] { true });
					} catch (Throwable ex1) {
					}
					mainWebView.findFocus();
				}

			}
		});

		// Opening the drawer pauses all tabs and closes the suggestion popup and keyboard; closing
		// it resumes only the displayed tab.
		drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {

			}

			@Override
			public void onDrawerOpened(View drawerView) {
				PauseAllWebviews();

				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
					layout_mainWebView.setForeground(null);
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(browserURL.getWindowToken(), 0);
				}
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				try {
					final WebView currentWebView = (WebView) mainWebViewFlipper.getCurrentView();
					Class<?> clazz = Class.forName("com.log.me.once.extension.WebView");
					Method method = clazz.getMethod("onResume", new Class[] {});
					method.invoke(currentWebView, new Object[] {});

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onDrawerStateChanged(int newState) {

			}
		});

		fanmenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				drawerLayout.openDrawer(drawerView);
			}
		});

		// Enter or the Done, Next and Go actions submit the bar. Empty text, or no tab to load
		// into, only hides the keyboard.
		browserURL.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT)
						|| (actionId == EditorInfo.IME_ACTION_GO) || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

					if (!v.getText().toString().equals("") && mainWebView != null) {

						executeEnter(v.getText().toString(), getApplicationContext());

					} else {

						InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						inputManager.hideSoftInputFromWindow(browserURL.getWindowToken(), 0);

					}

				}
				// Returning true consumes every editor action, so the keyboard's default handling
				// never runs.
				return true;
			}
		});

		// Gaining focus shows the cursor and dims the page; losing focus changes neither.
		browserURL.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					browserURL.setCursorVisible(true);
					layout_mainWebView.setForeground(getResources().getDrawable(R.drawable.transparent_bg));
				}
			}
		});

		// Tapping an empty bar enables suggestions and opens the keyboard. The first tap on a
		// filled bar selects all without a cursor and disables suggestions; the next tap shows the
		// cursor and enables suggestions for editing.
		browserURL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				if (browserURL.getText().toString().length() == 0) {
					ConsiderTextChanged = true;
					browserURL.setCursorVisible(true);

					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(browserURL, 0);

				} else if (!onceClicked) {
					browserURL.setSelected(true);
					browserURL.selectAll();
					browserURL.setCursorVisible(false);
					onceClicked = true;
					ConsiderTextChanged = false;
				} else {
					browserURL.setCursorVisible(true);
					browserURL.setSelected(true);
					ConsiderTextChanged = true;
				}
				layout_mainWebView.setForeground(getResources().getDrawable(R.drawable.transparent_bg));

			}
		});

		// Delete on an already empty bar closes the popup and re-enables suggestions; returning
		// false lets the field handle the key as usual.
		browserURL.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				if (keyCode == KeyEvent.KEYCODE_DEL) {
					if (browserURL.getText().toString().length() == 0) {

						browserURL.setCursorVisible(true);
						popupWindow.dismiss();
						ConsiderTextChanged = true;
					}

				}
				return false;
			}
		});

		stopReloadURL = (ImageView) findViewById(R.id.stop_reload_button);
		// One button for stop and reload, chosen by comparing the current icon with the stop icon;
		// with an empty URL bar it does nothing.
		stopReloadURL.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				savedUrl = browserURL.getText().toString();

				if (!browserURL.getText().toString().equals("")) {
					// Stop halts loading and schedules a thumbnail capture unless one is already
					// marked as scheduled.
					if (stopReloadURL.getDrawable().getConstantState() == getResources().getDrawable(R.drawable.stop_loading_url).getConstantState()) {
						mainWebView.stopLoading();
						if (!isCreateScreenshot) {
							new Handler().postDelayed(screenshotRunnable, 8 * 1000);
							isCreateScreenshot = true;
						}
						stopReloadURL.setImageResource(R.drawable.reload_url);

					} else {
						// Reload loads the URL bar text, saved at the top of the click, with the
						// default font size, and switches the icon to stop.
						if (savedUrl != null) {
							mainWebView.getSettings().setDefaultFontSize(webview_default_font_size);
							mainWebView.loadUrl(savedUrl);
						}
						stopReloadURL.setImageResource(R.drawable.stop_loading_url);
					}

				}
			}
		});

		// Toggles the tab strip, showing it only when tabs exist.
		session.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (llTabs.getVisibility() == View.VISIBLE) {
					llTabs.setVisibility(View.GONE);
				} else {
					drawBrowserWithSession();
					llTabs.setVisibility(View.VISIBLE);
				}
			}
		});

		btn_menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					initiatePopupMenu(Browser.this, btn_menu);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	// Moves entries whose URL contains the typed text earlier towards the front
	protected void getPrioritizedArray() {
		// Ranks suggestions by where the typed text appears in the URL: adjacent pairs that both
		// contain it are swapped when the first has it later, moving titles in step. Entries
		// without a URL match stay put. Example for "ab": ["xab.com", "ab.com"] has positions 1
		// and 0, so the two swap.
		for (int i = 0; i < history_url.size(); i++) {
			for (int j = 0; j < history_url.size() - 1; j++) {
				if (history_url.get(j).indexOf(current_match) >= 0) {
					if (history_url.get(j + 1).indexOf(current_match) >= 0) {

						if (history_url.get(j).indexOf(current_match) > history_url.get(j + 1).indexOf(current_match)) {

							String temp = history_url.get(j + 1);
							history_url.set(j + 1, history_url.get(j));
							history_url.set(j, temp);

							temp = history_title.get(j + 1);
							history_title.set(j + 1, history_title.get(j));
							history_title.set(j, temp);

						}
					}
				}

			}
		}

	}

	/**
	 * Parallel suggestion lists: the title at index i belongs to the URL at index i.
	 */
	ArrayList<String> history_url = new ArrayList<String>();
	ArrayList<String> history_title = new ArrayList<String>();
	/**
	 * Current history watcher, kept so a reinstall can remove it first.
	 */
	private TextWatcher historyTextWatcher;
	private String savedUrl;

	/**
	 * Index of the tab being navigated or created; -1 before any tab exists.
	 */
	private static int indexOfCurrentWebViewold = -1;
	/**
	 * Tab that screenshotRunnable captures and the context menu hit-tests.
	 */
	private static int indexOfSelectedWebView = 0;
	/**
	 * Source of WebView tags; only close-all sets it back to 0.
	 */
	private int indexOfWebView = 0;

	ImageView imgBookMark;
	ImageView imgBack;
	ImageView imgForward;
	ImageView imgTop;
	ImageView imgShare;

	ImageView imgLeft;
	ImageView imgRight;

	TextView imgAmazon;
	TextView imgBaskets;
	TextView imgFlowers;
	TextView imgPetSmart;
	TextView imgRakuten;
	TextView imgHotwire;
	TextView imgGameStop;
	TextView imgHotels;

	/**
	 * WebView of the current tab; reassigned whenever a tab is created or selected, and used by
	 * find, reload and bookmarks.
	 */
	private static WebView mainWebView;
	/**
	 * Address queued by LoadUrl for drawBrowser; null when nothing is pending.
	 */
	static String loadUrl = null;

	List<Integer> tags = new ArrayList<Integer>();
	FrameLayout fl_tabs;

	public static boolean isnewtabcreated;
	/**
	 * Set when a thumbnail capture is scheduled or a tab is shown; the stop button schedules a
	 * capture only while it is false.
	 */
	public boolean isCreateScreenshot;

	EditText edSearch;
	/**
	 * Find-bar position and match count; findCount is 1-based once a search has results.
	 */
	int findCount;
	int totFindCounts;

	/**
	 * Placeholder page markup shared by both places that build it.
	 */
	static String strHtml;

}
