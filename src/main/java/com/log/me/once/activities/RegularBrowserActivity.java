/*
 * Runs a multi-tab web browser screen. Each tab is kept in three places that must stay aligned by
 * index: a WebView child of mainWebViewFlipper, a Tabitem in the static list_tabs, and a thumbnail
 * entry in llBrowserTabs. Text typed in the address bar goes through executeEnter and
 * openURLinBrowser, which turn it into a page or search URL and load it into the displayed tab;
 * history suggestions come from a cursor loaded by UpdateHistoryCursorTask and are filtered by a
 * TextWatcher. Eight seconds after a page finishes, screenshotRunnable stores a thumbnail through
 * databaseHelper and refreshes that tab's strip entry. Many views and flags are static, so the
 * static helpers depend on onCreate having run first.
 */
package com.log.me.once.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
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
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.gms.ads.AdView;
import com.log.me.once.R;
import com.log.me.once.adapters.URLHintAdapter1;
import com.log.me.once.ads.AdBannerControl;
import com.log.me.once.extension.Config;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.helpers.LinearLayoutThatDetectsSoftKeyboard;
import com.log.me.once.helpers.SimpleDatabaseHelper;
import com.log.me.once.helpers.UrlUtils;
import com.log.me.once.models.Branding;
import com.log.me.once.providers.BookmarksProviderWrapper;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class RegularBrowserActivity extends FanBaseActivity implements
		LinearLayoutThatDetectsSoftKeyboard.Listener, View.OnClickListener {

	/**
	 * Static address bar. executeEnter, openURLinBrowser and the web clients all read or write it,
	 * so it must be set in onCreate before any of them run.
	 */
	public static EditText browserURL;
	/**
	 * One Tabitem per tab, in the same order as the flipper's WebViews and the strip's views.
	 * Being static, it outlives the activity, which is why onCreate clears it before rebuilding
	 * tabs.
	 */
	static List<Tabitem> list_tabs = new ArrayList<Tabitem>();
	private LinearLayout llTabs;
	/**
	 * Tab strip. Child i here is the entry for flipper child i and list_tabs entry i.
	 */
	private static LinearLayout llBrowserTabs;
	private TextView tvAddNewTab;
	private TextView tvCloseAllTab;
	/**
	 * Holds one WebView per tab; the displayed child is the current tab.
	 */
	static ViewFlipper mainWebViewFlipper;
	/**
	 * WebView of the tab most recently created or selected. createNewWebView, setAlreadyOpenedSite
	 * and the strip's click handler reassign it; the find bar and stop/reload act on it.
	 */
	private static WebView mainWebView;
	public static FrameLayout layout_mainWebView;
	public static PopupWindow popupWindow;
	ListView listViewUrls;
	private TextView countElementsCarousel;
	private ProgressBar progressURL;
	private ImageView session;
	private ImageView stopReloadURL;
	LinearLayout llBottomNavBar;
	ImageView imgBack;
	ImageView imgForward;
	ImageView imgTop;
	ImageView imgShare;
	ImageView imgLeft;
	ImageView imgRight;
	FrameLayout fl_tabs;
	/**
	 * Text that last drove suggestion filtering; getPrioritizedArray orders URLs by where this
	 * text occurs in them.
	 */
	public static String current_match = "";
	/**
	 * True when the load came from a shortcut link rather than typed text. It lets the address bar
	 * and progress bar update even while the field is empty.
	 */
	public static boolean openLink;
	public int numberOpenedPage;
	URLHintAdapter1 history_adapter;
	private boolean isfullscreen;
	public boolean isCreateScreenshot;
	/**
	 * Gate for the suggestion watcher. It is set false around programmatic setText calls and page
	 * starts, so those don't open the popup; clicks, the delete key and blank pages set it back to
	 * true.
	 */
	static boolean ConsiderTextChanged = true;
	/**
	 * First click on a filled address bar selects all with no cursor; the second click shows the
	 * cursor. executeEnter and tab selection reset it.
	 */
	static boolean onceClicked = false;
	/**
	 * Default font size captured from the first WebView created; 0 means not yet captured. Real
	 * pages use it, while the built-in start page uses the larger regular_browser_font_size
	 * dimension.
	 */
	static int webview_default_font_size = 0;
	private static int indexOfCurrentWebViewold = -1;
	/**
	 * Tab index that screenshotRunnable captures and that the long-press context menu hit-tests.
	 */
	private static int indexOfSelectedWebView = 0;
	private LinearLayout urlPanel;
	private String savedUrl;
	private LinearLayout btn_menu;
	TextView imgAmazon;
	TextView imgBaskets;
	TextView imgFlowers;
	TextView imgGameStop;
	TextView imgHotels;
	TextView imgHotwire;
	TextView imgPetSmart;
	TextView imgRakuten;
	HorizontalScrollView hs_shortcuts;
	private HorizontalScrollView scrollview1;
	LinearLayout llBrowserShortcuts;
	LinearLayout llFind;
	FrameLayout flMain;
	ImageView ivNext;
	ImageView ivPrev;
	ImageView ivDone;
	EditText edSearch;
	TextView tvSearchCounts;
	/**
	 * Total matches from the last finished find; findCount is the 1-based position shown as
	 * "findCount/totFindCounts".
	 */
	int totFindCounts;
	int findCount;
	private FrameLayout customViewContainer;
	private WebChromeClient.CustomViewCallback customViewCallback;
	private View mCustomView;
	private LinearLayoutThatDetectsSoftKeyboard mainLayout;
	/**
	 * Natural height of the URL panel, measured once in onResume while still 0.
	 */
	private int originalheight;
	FrameLayout.LayoutParams params;
	ImageView imgBookMark;
	static String strHtml;
	/**
	 * Action strings broadcast from onPause and onResume.
	 */
	public final String BROADCAST_PAUSE = "log.me.once.activities.RegularBrowserActivity.onPause";
	public final String BROADCAST_RESUME = "log.me.once.activities.RegularBrowserActivity.onResume";
	private final int OPEN_BOOKMARKS_HISTORY_ACTIVITY = 0;
	/**
	 * Option menu ids handled in onMenuItemSelected.
	 */
	private final int MENU_ADD_BOOKMARK = Menu.FIRST;
	private final int MENU_SHOW_BOOKMARKS = Menu.FIRST + 1;
	private final int MENU_EXIT = Menu.FIRST + 2;
	public boolean isnewtabcreated = false;
	public boolean isAnimation = false;
	private String longpressUrl;
	/**
	 * Static activity reference that executeEnter passes when reapplying the user agent.
	 */
	static Activity thisContext;
	RegularBrowserActivity activeBrowser = null;
	/**
	 * Keys given to WebViews in creation order, taken from indexOfWebView.
	 */
	List<Integer> tags = new ArrayList<Integer>();
	/**
	 * Pending URL for drawBrowser; it is consumed and reset to null on each run that finds it set.
	 */
	String loadUrl = null;
	/**
	 * Shared history cursor read by the suggestion watcher. UpdateHistoryCursorTask closes and
	 * replaces it; onDestroy closes it and sets it to null so the next onCreate loads a fresh one.
	 */
	static Cursor cursor_history;
	/**
	 * Kept so SetTextChangedMethod can remove the previous watcher before adding a new one;
	 * otherwise every cursor refresh would stack another watcher on the address bar.
	 */
	private TextWatcher historyTextWatcher;
	/**
	 * Store for tab thumbnails: screenshotRunnable writes PNG bytes and addView and updateView
	 * read them back by screenshot id.
	 */
	static SimpleDatabaseHelper databaseHelper;
	/**
	 * Parallel lists of suggestion URLs and titles; entry i of one belongs to entry i of the
	 * other, and getPrioritizedArray swaps both together.
	 */
	ArrayList<String> history_url = new ArrayList<>();
	ArrayList<String> history_title = new ArrayList<>();
	WebChromeClient mWebChromeClient;
	AdBannerControl adBanner;
	/**
	 * Upload callback waiting on the image chooser; onActivityResult delivers the result to it
	 * once and clears it.
	 */
	ValueCallback<Uri> mUploadMessage;
	int FILECHOOSER_RESULTCODE = 101;
	/**
	 * Counter that gives each new WebView its tag; closing all tabs resets it to 0.
	 */
	private int indexOfWebView = 0;

	/**
	 * Asks whether the open tabs should be brought over, then switches to the
	 * login screen.
	 */
	public static void ShowAlertForLogin(final Activity gotoactivity) {
		// Both buttons open LogMeOnceActivity and finish this one; setCancelable(false) forces a
		// choice between them.
		AlertDialog.Builder builder = new AlertDialog.Builder(gotoactivity);
		builder.setMessage(
				gotoactivity.getResources().getString(
						R.string.do_you_want_to_bring_over_tabs))
				.setCancelable(false)
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int id) {

								// Copies the open tabs' URLs into Starting.webURLs first, so the
								// next screen can bring them over.
								SaveOpenedURLs();

								gotoactivity.startActivity(new Intent(
										gotoactivity, LogMeOnceActivity.class));
								gotoactivity.finish();
							}
						})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						gotoactivity.startActivity(new Intent(gotoactivity,
								LogMeOnceActivity.class));
						gotoactivity.finish();
					}
				});

		final AlertDialog alert = builder.create();

		alert.show();

	}

	/**
	 * Stores the URL as loadUrl and lets drawBrowser decide whether to reuse a blank or chosen tab
	 * or to open a new one. The check allows a tab only while list_tabs holds 9 or fewer, so ten
	 * is the limit; beyond that it throws, and onContextItemSelected shows the too-many-tabs
	 * dialog. ConsiderTextChanged is left false afterwards, so later text changes don't show
	 * suggestions until the user clicks the field again.
	 */
	public void LoadUrl(String string) throws Exception {

		if (list_tabs.size() <= 9) {
			loadUrl = string;
			drawBrowser();
			ConsiderTextChanged = false;
		} else
			throw new Exception(
					"You have too many tabs open. Close one of them and try again.");

	}

	/**
	 * Static entry point for submitting address bar text or a shortcut link: it closes the
	 * suggestion popup, clears the overlay and cursor, loads the text into the displayed tab and
	 * marks that tab's strip entry as loading. Any exception is printed and swallowed.
	 */
	public static void executeEnter(String str, Context ctx) {

		if (popupWindow.isShowing())
			popupWindow.dismiss();

		layout_mainWebView.setForeground(null);
		browserURL.setCursorVisible(false);
		ConsiderTextChanged = false;
		Log.e("", "executeEnter");
		onceClicked = false;
		// Reapplies the user agent to the current WebView before the new load.
		GlobalApplication.setAgentForWebView(mainWebView, thisContext);

        try {

            // The displayed child is the target tab. Storing it as the selected index as well
            // makes the next screenshotRunnable capture this tab.
            indexOfCurrentWebViewold = mainWebViewFlipper.getDisplayedChild();
            indexOfSelectedWebView = indexOfCurrentWebViewold;
            RegularBrowserActivity.openURLinBrowser(str,
                    indexOfCurrentWebViewold, ctx);

            // The strip entry shows progress until a thumbnail arrives; updateView hides it once a
            // screenshot id is stored.
            RegularBrowserActivity.list_tabs.get(indexOfCurrentWebViewold)
                    .setShowProgressbar(true);

            RegularBrowserActivity.updateView(
                    RegularBrowserActivity.indexOfCurrentWebViewold,
                    RegularBrowserActivity.list_tabs
                            .get(RegularBrowserActivity.indexOfCurrentWebViewold),
                    ctx);

        } catch (Exception e1) {
            e1.printStackTrace();
        }

    }

	public static String getHost(String path) {
		if (path == null || path.length() == 0)
			return "";

		int doubleSlashIndex = path.indexOf("//");
		if (doubleSlashIndex == -1)
			doubleSlashIndex = 0;
		else
			doubleSlashIndex += 2;
		int end = path.indexOf('/', doubleSlashIndex);
		end = end >= 0 ? end : path.length();
		return path.substring(doubleSlashIndex, end);
	}

	/**
	 * Turns address bar text into a URL and loads it into flipper child tag. UrlUtils.isUrl
	 * decides first; for URL-like text with spaces, one trailing space is dropped, and any other
	 * spaces make it a search. For example "a.com " loads checkUrl("a.com"), while "a .com" and
	 * "a.com x y" become search URLs. An empty address bar with openLink false shows the start
	 * page instead.
	 */
	public static void openURLinBrowser(String str, int tag, Context ctx) {

		if (str != null && str.length() > 0) {
			boolean isUrl = UrlUtils.isUrl(str);
			String url;
			if (isUrl) {

				// Removing just the first space tells apart a single space from several.
				if (str.contains(" ")) {

					String str1 = str.replaceFirst(" ", "");
					if (str1.contains(" ")) {

						url = UrlUtils.getSearchUrl(ctx, str);
					} else if ((str.endsWith(" ")) && !str1.contains(" ")) {
						str = str.replace(" ", "");
						url = UrlUtils.checkUrl(str);

					} else {
						url = UrlUtils.getSearchUrl(ctx, str);
					}

				} else {

					url = UrlUtils.checkUrl(str);

				}

			} else {

				url = UrlUtils.getSearchUrl(ctx, str);
			}

			// Turns off the wide viewport on the current WebView before each load.
			mainWebView.getSettings().setUseWideViewPort(false);
			InputMethodManager imm = (InputMethodManager) ctx
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the keyboard so the page is visible once loading starts.
			imm.hideSoftInputFromWindow(browserURL.getWindowToken(), 0);
			// Empty field and no shortcut link: the built-in start page is shown, and the computed
			// URL isn't loaded.
			if (browserURL.getText().toString().isEmpty() && !openLink) {
				mainWebView.getSettings().setDefaultFontSize(

				(int) ctx.getResources().getDimension(
						R.dimen.regular_browser_font_size));
				mainWebView.loadDataWithBaseURL("about:blank",
						RegularBrowserActivity.strHtml, "text/html", "UTF-8",
						null);

			} else {

				mainWebView.getSettings().setDefaultFontSize(
						webview_default_font_size);

				// The load goes to the child at tag. Requesting about:blank before the target is
				// the same pair used by drawBrowser and createNewWebView.
				WebView wv1 = ((WebView) mainWebViewFlipper.getChildAt(tag));
				wv1.loadUrl("about:blank");
				wv1.loadUrl(url);

			}

		}

	}

	/**
	 * Rebuilds Starting.webURLs from the flipper in tab order, creating the list if needed, with a
	 * "false" type entry for each URL. A null getUrl is stored as-is; onCreate reopens such
	 * entries as blank tabs. Nothing changes when the flipper doesn't exist yet.
	 */
	public static void SaveOpenedURLs() {
		if (mainWebViewFlipper != null) {

			if (Starting.webURLs != null)
				Starting.webURLs.clear();
			else
				Starting.webURLs = new ArrayList<String>();
			Starting.webURLs_type.clear();

			for (int i = 0; i < mainWebViewFlipper.getChildCount(); i++) {
				WebView wb = (WebView) mainWebViewFlipper.getChildAt(i);
				Starting.webURLs.add(wb.getUrl());
				Starting.webURLs_type.add("false");
			}

		}
	}

	/**
	 * Refreshes strip entry index from tabitem. getScreenshotId is the stored screenshot id, with -1
	 * meaning none. Progress is hidden once a thumbnail slot exists.
	 */
	static void updateView(int index, Tabitem tabitem1, Context ctx) {
		try {
			View nLnr = null;

			// Strip child at the same index as the tab. Its tag is replaced so the strip's click
			// handlers read the new Tabitem.
			nLnr = llBrowserTabs.getChildAt(index);
			nLnr.setTag(tabitem1);
			ImageView imageView;
			ProgressBar progressbar1;
			TextView title;

			imageView = (ImageView) nLnr.findViewById(R.id.imageViewWeb);
			progressbar1 = (ProgressBar) nLnr.findViewById(R.id.progress);

			if (tabitem1.isShowProgressbar())
				progressbar1.setVisibility(View.VISIBLE);
			else
				progressbar1.setVisibility(View.GONE);

			if (tabitem1.getScreenshotId() != -1) {

				// Loads the stored PNG bytes. Creating a bitmap from them with an identity matrix
				// gives a same-size copy for the thumbnail.
				byte[] data = databaseHelper.getScreenshot(tabitem1
						.getScreenshotId());

				if (data != null) {
					Bitmap bmp1 = BitmapFactory.decodeByteArray(data, 0,
							data.length);
					Matrix matrix2 = new Matrix();
					Bitmap resizedBitmap = Bitmap.createBitmap(bmp1, 0, 0,
							bmp1.getWidth(), bmp1.getHeight(), matrix2, false);
					imageView.setImageBitmap(resizedBitmap);
				}
				// Once a screenshot id exists, the spinner is hidden even if no bytes came back.
				progressbar1.setVisibility(View.GONE);
				tabitem1.setShowProgressbar(false);

			} else
				imageView.setImageResource(R.drawable.white);
			title = (TextView) nLnr.findViewById(R.id.tvTitle);
			title.setText(tabitem1.getStr_title());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Saves the tab URLs under "webURLs" only when there are any; onCreate reads them back into
	 * Starting.webURLs.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outstate) {
		super.onSaveInstanceState(outstate);
		if (mainWebViewFlipper != null) {
			SaveOpenedURLs();

			if (Starting.webURLs.size() > 0)
				outstate.putStringArrayList("webURLs", Starting.webURLs);

		}
	}

	/**
	 * Builds the start page HTML, binds every view and listener, sets up the suggestion popup and
	 * history cursor, and recreates one tab per saved URL. Tabs opened here are titled but not yet
	 * selected; onResume's drawBrowser picks the tab to show or opens a pending URL.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		thisContext = this;
		String strHtmlLogo = "";
		Log.e("", "on create");

		// A saved state takes priority over whatever Starting.webURLs held.
		if (savedInstanceState != null)
			Starting.webURLs = savedInstanceState
					.getStringArrayList("webURLs");

		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		String prefix = "file:///android_asset/";
		String screenType = this.getResources().getString(
				R.string.screen_type);

		// On phones the logo asset folder is chosen by exact densityDpi match; a density between
		// buckets, say 420, falls through to the asset root. Tablet screen types use fixed
		// folders.
		if (screenType.equalsIgnoreCase("phone")) {
			if (metrics.densityDpi == DisplayMetrics.DENSITY_LOW)
				strHtmlLogo = prefix + "ldpi/"
						+ "browser_defaultpage_image.png";
			else if (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM)
				strHtmlLogo = prefix + "mdpi/"
						+ "browser_defaultpage_image.png";
			else if (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH)
				strHtmlLogo = prefix + "hdpi/"
						+ "browser_defaultpage_image.png";
			else if (metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH)
				strHtmlLogo = prefix + "xhdpi/"
						+ "browser_defaultpage_image.png";
			else if (metrics.densityDpi == DisplayMetrics.DENSITY_XXHIGH)
				strHtmlLogo = prefix + "xxhdpi/"
						+ "browser_defaultpage_image.png";
			else
				strHtmlLogo = prefix + "browser_defaultpage_image.png";
		} else if (screenType.equalsIgnoreCase("7-inch-tablet"))
			strHtmlLogo = prefix + "large-mdpi/"
					+ "browser_defaultpage_image.png";
		else if (screenType.equalsIgnoreCase("10-inch-tablet"))
			strHtmlLogo = prefix + "xlarge-mdpi/"
					+ "browser_defaultpage_image.png";
		else
			strHtmlLogo = prefix + "browser_defaultpage_image.png";

		// A non-empty branding logo replaces the density-based image; the rest of the start page
		// is the same in both cases.
		Branding branding = Branding.getInstance();
		if (branding.getLogo() == null || branding.getLogo().isEmpty())
			strHtml = "<html> "
					+ "<body style='margin: 0; padding: 0'> "
					+ "<div> "
					+ "<table width='100%'> "
					+ "<tr> "
					+ "<td width='100%' ><img src='"
					+ strHtmlLogo
					+ "' alt='ExampleApp'/></td> "
					+ "</tr> "
					+ "</table> "
					+ "<br /> "
					+ "<br /> "
					+ "<br /> "
					+ "<table align='center'> "
					+ "<tr> "
					+ "<td width='100%' align='center'><img src='file:///android_asset/regular_browser.png' alt='ExampleApp' /></td> "
					+ "</tr>"
					+ " </table>"
					+ " <table align='center'> "
					+ "<tr> "
					+ "<td style=' color:#B8B8B8; font-weight: bold;'> Browser </td> "
					+ "</tr> "
					+ "</table> "
					+ "</div> "
					+ "</body> "
					+ "</html>";
		else
			strHtml = "<html> "
					+ "<body style='margin: 0; padding: 0'> "
					+ "<div> "
					+ "<table width='100%'> "
					+ "<tr> "
					+ "<td width='100%' ><img src='"
					+ branding.getLogo()
					+ "' alt='ExampleApp'/></td> "
					+ "</tr> "
					+ "</table> "
					+ "<br /> "
					+ "<br /> "
					+ "<br /> "
					+ "<table align='center'> "
					+ "<tr> "
					+ "<td width='100%' align='center'><img src='file:///android_asset/regular_browser.png' alt='ExampleApp' /></td> "
					+ "</tr>"
					+ " </table>"
					+ " <table align='center'> "
					+ "<tr> "
					+ "<td style=' color:#B8B8B8; font-weight: bold;'> Browser </td> "
					+ "</tr> "
					+ "</table> "
					+ "</div> "
					+ "</body> "
					+ "</html>";
		// Created before any tab is built, since addView and updateView read thumbnails through
		// it.
		databaseHelper = new SimpleDatabaseHelper(getApplicationContext());
		initBasecontrols(R.layout.browser_new, R.layout.fan);

		adBanner = new AdBannerControl(this);
		AdView adViewGoogle = (AdView) this
				.findViewById(R.id.adViewGoogle);
		// Loads the ad banner into the layout's AdView.
		adBanner.loadBanner(adViewGoogle);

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

		// Cleared because the static list survives recreation; the restore loop below refills it.
		list_tabs.clear();

		// Layout params aligned to bottom center, built once here.
		params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.BOTTOM | Gravity.CENTER;
		LinearLayout btn_Fan = (LinearLayout) findViewById(R.id.fanmenu);
		btn_Fan.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				drawerLayout.openDrawer(drawerView);

			}
		});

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
		// Only the displayed WebView is measured, so hidden tabs don't affect the flipper's size.
		mainWebViewFlipper.setMeasureAllChildren(false);

		countElementsCarousel = (TextView) findViewById(R.id.count_carousel_browser);
		urlPanel = (LinearLayout) findViewById(R.id.url_panel);

		progressURL = (ProgressBar) findViewById(R.id.progress_bar_url);
		browserURL = (EditText) findViewById(R.id.browser_url);
		// Must run before the history watcher is installed, because the watcher shows and
		// dismisses popupWindow and fills listViewUrls.
		popupWindowUrls();

		// Without a cursor, the task loads history in the background and installs the watcher from
		// onPostExecute; otherwise the watcher goes in at once.
		if (cursor_history == null) {
			UpdateHistoryCursorTask updateHistoryCursorTask = new UpdateHistoryCursorTask();
			updateHistoryCursorTask.execute();
		} else
			SetTextChangedMethod();

		session = (ImageView) findViewById(R.id.open_carousel_browser_button);
		btn_menu = (LinearLayout) findViewById(R.id.btn_menu);

		// Rebuilds one tab per saved URL, in the saved order. Empty and about:blank entries open as
		// blank tabs; the others are titled with their host, or with the URL when it has none.
		if (Starting.webURLs != null) {

			for (int i = 0; i < Starting.webURLs.size(); i++) {

				// The strip's child count is the index the next tab will get, so each saved URL is
				// appended and selected for screenshots.
				indexOfCurrentWebViewold = llBrowserTabs.getChildCount();
				indexOfSelectedWebView = indexOfCurrentWebViewold;
				layout_mainWebView.setForeground(null);
				ConsiderTextChanged = false;
				if (Starting.webURLs.get(i) == null
						|| Starting.webURLs.get(i).equals("about:blank"))
					createNewWebView("about:blank",
							getResources().getString(R.string.blank_tab),
							false, indexOfCurrentWebViewold);
				else {
					Uri uri = Uri.parse(Starting.webURLs.get(i));

					createNewWebView(Starting.webURLs.get(i),

					uri.getHost() != null ? uri.getHost() : Starting.webURLs.get(i), false,
							indexOfCurrentWebViewold);
				}
			}
			// -1 makes drawBrowser open any pending URL in a new tab instead of overwriting tab 0.
			numberOpenedPage = -1;
		}

		edSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// findAllAsync is looked up by reflection; older WebViews fall back to findAll
				try {
					WebView.class.getMethod("findAllAsync", String.class)
							.invoke(mainWebView,
									RegularBrowserActivity.this.edSearch
											.getText().toString());
				} catch (Throwable ignored) {
					// When there is no current WebView, a detached one is created so the findAll
					// call below still has a target.
					if (mainWebView == null) {
						mainWebView = new com.log.me.once.extension.WebView(RegularBrowserActivity.this);
					}
					mainWebView
							.findAll(RegularBrowserActivity.this.edSearch
									.getText().toString());
					try {
						// setFindIsUp is looked up by reflection too; any failure is ignored.
						WebView.class.getMethod("setFindIsUp", Boolean.TYPE)
								.invoke(mainWebView, true);
					} catch (Throwable ignored2) {
					}
					mainWebView.findFocus();
				}

			}
		});

		browserURL.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Enter, Done, Next and Go all submit. Returning true for every action keeps the
				// IME from moving focus on its own.
				if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
						|| (actionId == EditorInfo.IME_ACTION_DONE)
						|| (actionId == EditorInfo.IME_ACTION_NEXT)
						|| (actionId == EditorInfo.IME_ACTION_GO)
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

					// Non-empty text with a WebView is loaded; otherwise only the keyboard is
					// hidden.
					if (!v.getText().toString().equals("")
							&& mainWebView != null) {

						// Marks the load as typed, so the empty-field start page rule applies to
						// it.
						openLink = false;
						executeEnter(
								v.getText().toString(),

								getApplicationContext());

					} else {

						InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						inputManager.hideSoftInputFromWindow(
								browserURL.getWindowToken(), 0);
					}

				}
				return true;
			}
		});

		browserURL.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// While the field has focus, a transparent overlay is placed over the web content;
				// popup dismissals and page starts remove it.
				if (hasFocus)
					layout_mainWebView
							.setForeground(getResources()
									.getDrawable(
											com.log.me.once.R.drawable.transparent_bg));

			}
		});

		browserURL.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Empty field: cursor and keyboard come up with suggestions on. Filled field: the
				// first click selects all with the cursor hidden and suggestions off, and the next
				// click shows the cursor and turns suggestions on.
				if (browserURL.getText().toString().length() == 0) {
					ConsiderTextChanged = true;
					browserURL.setCursorVisible(true);
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.showSoftInput(browserURL, 0);
				} else {
					if (!onceClicked) {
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
				}
				layout_mainWebView
						.setForeground(getResources()
								.getDrawable(
										com.log.me.once.R.drawable.transparent_bg));

			}
		});

		browserURL.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// Deleting on an already empty field brings back the cursor, closes suggestions
				// and re-enables them. Returning false lets the field still handle the key.
				if ((keyCode == KeyEvent.KEYCODE_DEL)) {

					if (RegularBrowserActivity.browserURL.getText().toString()
							.length() == 0) {
						RegularBrowserActivity.browserURL.setCursorVisible(true);
						popupWindow.dismiss();
						ConsiderTextChanged = true;
					}
				}
				return false;
			}
		});

		stopReloadURL = (ImageView) findViewById(R.id.stop_reload_button);
		stopReloadURL.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// savedUrl is replaced by the field text on every click, so reload loads that raw
				// text directly rather than going through UrlUtils.
				RegularBrowserActivity.this.savedUrl = RegularBrowserActivity.browserURL
						.getText().toString();
				if (!RegularBrowserActivity.browserURL.getText().toString()
						.equals("")) {
					// The current icon decides the mode; drawables are compared by ConstantState
					// because each getDrawable call returns a new object.
					if (stopReloadURL.getDrawable().getConstantState() == getResources()
							.getDrawable(R.drawable.stop_loading_url)
							.getConstantState()) {
						mainWebView.stopLoading();

						// Stopping schedules a thumbnail 8 seconds later unless isCreateScreenshot
						// says one is already pending.
						if (!isCreateScreenshot) {
							new Handler().postDelayed(screenshotRunnable, 8000);
							isCreateScreenshot = true;
						}
						stopReloadURL
								.setImageResource(R.drawable.reload_url);
					} else {

						if (RegularBrowserActivity.this.savedUrl != null) {
							mainWebView.getSettings().setDefaultFontSize(
									webview_default_font_size);
							mainWebView
									.loadUrl(RegularBrowserActivity.this.savedUrl);
						}
						stopReloadURL
								.setImageResource(R.drawable.stop_loading_url);
					}
				}
			}
		});

		session.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The tabs button toggles the tab strip; opening it also rechecks that at least
				// one tab exists.
				if (llTabs.getVisibility() == View.VISIBLE)
					llTabs.setVisibility(View.GONE);
				else {
					drawBrowserWithSession();
					llTabs.setVisibility(View.VISIBLE);
				}
			}
		});

		btn_menu.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {

					initiatePopupMenu(RegularBrowserActivity.this, btn_menu);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * Installs the suggestion watcher on the address bar, replacing any earlier one, but only when
	 * the history cursor has rows. Typing with ConsiderTextChanged true scans up to 1000 rows and
	 * collects at most five entries whose URL or title contains the text. These are ordered by
	 * getPrioritizedArray and shown in the popup after 100 ms.
	 */
	public void SetTextChangedMethod() {

		if ((cursor_history != null) && (cursor_history.getCount() > 0)) {

			// The row cap is fixed when the watcher is installed; a refreshed cursor gets a new
			// watcher from onPostExecute, which computes it again.
			int check_count = cursor_history.getCount() <= 1000 ? cursor_history
					.getCount() : 1000;
			if (historyTextWatcher != null)
				browserURL.removeTextChangedListener(historyTextWatcher);
			browserURL.addTextChangedListener(historyTextWatcher = new TextWatcher() {

				@Override
				public void afterTextChanged(Editable sTextChanged) {

					// Clearing the field closes the popup.
					if (sTextChanged.toString().equals(""))
						popupWindow.dismiss();

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
					if (s.toString().equals(""))
						popupWindow.dismiss();

				}

				@Override
				public void onTextChanged(final CharSequence sequence,
						int start, int before, int count) {
					// Programmatic text changes arrive with the flag false and only reset
					// current_match and close the popup.
					if (ConsiderTextChanged && sequence.length() > 0) {
						current_match = sequence.toString();
						history_url = new ArrayList<>();
						history_title = new ArrayList<>();
						// Fresh lists are built on each keystroke, so the adapter below never sees
						// a half-filled list.
						if (cursor_history.getCount() > 0) {
							cursor_history.moveToFirst();
							try {

								// collect up to five distinct history entries matching the typed text
								for (int i = 0; i < check_count; i++) {
									if (cursor_history
											.getString(
													cursor_history
															.getColumnIndex("url"))
											.contains(current_match)
											|| cursor_history
													.getString(
															cursor_history
																	.getColumnIndex("title"))
													.contains(current_match)) {
										if (!history_title
												.contains(cursor_history
														.getString(cursor_history
																.getColumnIndex("title")))) {
											history_url
													.add(cursor_history
															.getString(cursor_history
																	.getColumnIndex("url")));
											history_title
													.add(cursor_history
															.getString(cursor_history
																	.getColumnIndex("title")));
										}
									}
									cursor_history.moveToNext();
									// Stops at five suggestions even if more rows match.
									if (history_title.size() == 5)
										break;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							getPrioritizedArray();
							if (history_title.size() == 0)
								popupWindow.dismiss();
							else {
								history_adapter = new URLHintAdapter1(
										RegularBrowserActivity.this,
										android.R.layout.simple_list_item_2,
										history_url, history_title);

								listViewUrls.setAdapter(history_adapter);
								// The popup only opens while the field shows its cursor, meaning
								// the user is editing. The delayed run checks ConsiderTextChanged
								// again, so a page start in the meantime keeps it closed.
								if (popupWindow != null
										&& browserURL.isCursorVisible())
									new Handler().postDelayed(
											new Runnable() {
												@Override
												public void run() {
													if (ConsiderTextChanged) {
														popupWindow.showAsDropDown(
																browserURL,
																-5, 15);
														layout_mainWebView.setForeground(getResources().getDrawable(com.log.me.once.R.drawable.transparent_bg));
													}
												}
											}, 100);

							}

						} else
							popupWindow.dismiss();

					} else {
						current_match = "";
						popupWindow.dismiss();
					}

				}
			});
		}

	}

	/**
	 * Creates the suggestion list inside a popup that isn't focusable, so the address bar keeps
	 * focus and the keyboard stays up; INPUT_METHOD_NEEDED lets the popup sit alongside the
	 * keyboard.
	 */
	public void popupWindowUrls() {

		listViewUrls = new ListView(this);
		listViewUrls.setDivider(null);
		listViewUrls.setBackgroundColor(Color.parseColor("white"));
		popupWindow = new PopupWindow(this);
		popupWindow.setFocusable(false);
		popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

		popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		popupWindow.setBackgroundDrawable(new ColorDrawable(
				android.graphics.Color.TRANSPARENT));
		popupWindow.setContentView(listViewUrls);

	}

	public void onLowmemory() {
		Runtime.getRuntime().gc();
	}

	/**
	 * Records the new screen height. An open popup is dismissed and shown again so it re-anchors
	 * under the address bar's new position.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		GlobalApplication.heightOfDevice = dm.heightPixels;
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
			layout_mainWebView.setForeground(null);
			popupWindow.showAsDropDown(browserURL, -5, 15);
			layout_mainWebView.setForeground(getResources().getDrawable(com.log.me.once.R.drawable.transparent_bg));
		}
	}

	public void initiatePopupMenu(final Activity activity, View v) {
		// Creating the instance of PopupMenu
		PopupMenu popup = new PopupMenu(activity, v);
		// Inflating the Popup using xml file
		popup.getMenuInflater().inflate(R.menu.popup_regular_browser_menu,
				popup.getMenu());

		// The listener is attached after show; item clicks only arrive later, so none are missed.
		popup.show();
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				case R.id.miRecentTabs:
					drawBrowserWithSession();
					llTabs.setVisibility(View.VISIBLE);

					break;
				case R.id.miAddNewTab:
					// Same ten-tab limit as LoadUrl and the add-tab button.
					if (list_tabs.size() <= 9)
						addNewEmptyTab();
					else
						RegularBrowserActivity.this.showAlertDialog(activity);
					break;
				case R.id.miFindInPage:
					llFind.setVisibility(View.VISIBLE);
					break;
				case R.id.miBookMarks:
					// Slides the bottom bar in when hidden; when the animation ends the shortcut
					// row's bottom margin is reset to 0 and the bar is made visible.
					if (llBottomNavBar.getVisibility() == View.GONE) {
						Animation bottomUp = AnimationUtils.loadAnimation(
								RegularBrowserActivity.this,
								com.log.me.once.R.anim.slide_up_in);

						bottomUp.setAnimationListener(new Animation.AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {

							}

							@Override
							public void onAnimationEnd(Animation animation) {

								LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.FILL_PARENT,
										LinearLayout.LayoutParams.WRAP_CONTENT);
								params.bottomMargin = 0;

								llBrowserShortcuts.setLayoutParams(params);
								llBottomNavBar.setVisibility(View.VISIBLE);
							}

							@Override
							public void onAnimationRepeat(
									Animation animation) {

							}

						});

						llBottomNavBar.startAnimation(bottomUp);

					}
					break;
				case R.id.menuLogin:
					ShowAlertForLogin(activity);
					break;
				case R.id.miHelp:

					// Help opens the drawer, expands the section behind logmeonce if collapsed,
					// saving "close" under appLogMeOnceExpandMenu, then scrolls the drawer to the
					// bottom. The scroll is posted so it runs after the expanded section is laid
					// out.
					popup.dismiss();
					drawerLayout.openDrawer(drawerView);
					SharedPreferences.Editor e = preferences.edit();
					if (logmeonce.getVisibility() == View.GONE) {
						e.putString("appLogMeOnceExpandMenu", "close");
						logmeonce.setVisibility(View.VISIBLE);

						img_logmeonce
								.setImageResource(com.log.me.once.R.drawable.sectionarrow_down);
					}
					e.commit();
					scroll_left_menu.post(new Runnable() {
						@Override
						public void run() {
							scroll_left_menu.fullScroll(View.FOCUS_DOWN);
						}
					});

					break;
				}
				// Every item is reported as handled.
				return true;
			}
		});
	}

	/**
	 * Resumes WebView timers and the current tab, refreshes the screen height, honours a one-shot
	 * request to show recent tabs, clears cookies when the user turned cookie saving off, and runs
	 * drawBrowser to apply any pending URL.
	 */
	protected void onResume() {
		// WebView timers are process-wide, so a throwaway WebView can resume them for every tab;
		// it is destroyed right away.
		WebView wv = new WebView(this);
		wv.resumeTimers();
		wv.destroy();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		GlobalApplication.heightOfDevice = dm.heightPixels;

		if (GlobalApplication.recentTabs) {
			drawBrowserWithSession();
			llTabs.setVisibility(View.VISIBLE);
			GlobalApplication.recentTabs = false;
		}
		sendBroadcast(new Intent(BROADCAST_RESUME));
		SharedPreferences saved_user_data = getUserPreferences(Config.user);
		if (!saved_user_data.getBoolean("browserSaveCookie", true)) {
			Setting.clearCookie(getApplicationContext());
		}
		// Measuring with unspecified specs gives the panel's natural height; it is stored only the
		// first time.
		urlPanel.measure(0, 0);
		if (originalheight == 0)
			originalheight = urlPanel.getMeasuredHeight();

		drawBrowser();
		try {
			// The extension WebView's onResume is invoked by reflection on the displayed tab only;
			// the others stay paused.
			WebView currentWebView = (WebView) mainWebViewFlipper
					.getCurrentView();
			if (currentWebView != null)
				Class.forName("com.log.me.once.extension.WebView")
						.getMethod("onResume").invoke(currentWebView);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onResume();
	}

	/**
	 * Applies loadUrl, if set, in one of three ways: reuse a single blank tab, load into tab
	 * numberOpenedPage when that isn't -1, or open a new tab titled with the URL's host. Without a
	 * pending URL it shows the last tab, or creates a blank one when there are none. loadUrl is
	 * cleared after use, so a second call only reselects.
	 */
	private void drawBrowser() {

		if (loadUrl != null) {
			// Exactly one tab whose page is about:blank: the URL goes into it instead of a second
			// tab.
			if (mainWebViewFlipper.getChildCount() == 1
					&& ((WebView) mainWebViewFlipper.getChildAt(0)).getUrl()
							.equals("about:blank")) {
				numberOpenedPage = 0;
				setAlreadyOpenedSite(numberOpenedPage);
				mainWebView.getSettings().setDefaultFontSize(
						webview_default_font_size);
				mainWebView.loadUrl("about:blank");
				mainWebView.loadUrl(loadUrl);
				numberOpenedPage = -1;
			} else if (numberOpenedPage != -1) {
				setAlreadyOpenedSite(numberOpenedPage);
				mainWebView.getSettings().setDefaultFontSize(
						webview_default_font_size);
				mainWebView.loadUrl("about:blank");
				mainWebView.loadUrl(loadUrl);
				numberOpenedPage = -1;
			} else {
				isCreateScreenshot = false;
				indexOfCurrentWebViewold = llBrowserTabs.getChildCount();
				indexOfSelectedWebView = indexOfCurrentWebViewold;
				try {
					createNewWebView(loadUrl, new URI(loadUrl).getHost(), true,
							indexOfCurrentWebViewold);
				} catch (URISyntaxException e) {
					e.printStackTrace();
					createNewWebView(loadUrl, loadUrl, true,
							indexOfCurrentWebViewold);
				}
			}
			loadUrl = null;
		} else {
			if (mainWebViewFlipper.getChildCount() != 0) {
				// No pending URL: the last tab becomes current, which also resets the address bar
				// to its URL.
				setAlreadyOpenedSite(mainWebViewFlipper.getChildCount() - 1);
			} else {
				addNewEmptyTab();
			}
		}
	}

	/**
	 * Stores a thumbnail of the selected page and refreshes its tab entry.
	 */
	private Runnable screenshotRunnable = new Runnable() {
		@Override
		public void run() {
			WebView wb = null;
			int sliderIndex = -1;
			try {
				// The thumbnail belongs to whichever tab is selected when the runnable fires 8
				// seconds after scheduling, which may differ from the tab that scheduled it.
				if (indexOfSelectedWebView != -1) {
					wb = (WebView) mainWebViewFlipper
							.getChildAt(indexOfSelectedWebView);

					try {
						Picture picture = wb.capturePicture();
						// An empty picture skips storing, so sliderIndex stays -1 and the new
						// Tabitem keeps its progress spinner.
						if (picture.getHeight() > 0 && picture.getWidth() > 0) {
							// The bitmap is the page width and a fixed 400 px tall; drawing starts
							// at the top, so only the top 400 px of the page are kept.
							Bitmap bitmap = Bitmap.createBitmap(
									picture.getWidth(), 400, Bitmap.Config.ARGB_4444);
							Canvas canvas = new Canvas(bitmap);
							picture.draw(canvas);
							ByteArrayOutputStream stream = new ByteArrayOutputStream();
							bitmap.compress(Bitmap.CompressFormat.PNG, 100,
									stream);
							byte[] byteArray = stream.toByteArray();
							sliderIndex = indexOfSelectedWebView;
							// The photo is stored under the tab's index, and that same index
							// becomes the Tabitem's screenshot id below.
							databaseHelper.addPhoto(indexOfSelectedWebView,
									byteArray);
							// Recycled after compression; only the PNG bytes are kept.
							bitmap.recycle();
						}
					} catch (Exception e2) {
						e2.printStackTrace();
					}
					URL url = null;
					try {
						url = new URL(wb.getUrl());
					} catch (Exception muf) {
						muf.printStackTrace();
					}

					Tabitem tabitem;
					// An empty host gives a blank-tab item with no screenshot; otherwise the item
					// is titled by host and carries the screenshot id and full URL.
					if (url.getHost().trim().isEmpty())
						tabitem = new Tabitem(
								-1,

								getResources().getString(R.string.blank_tab),
								false, "", false);
					else
						tabitem = new Tabitem(sliderIndex, url.getHost(), true,
								wb.getUrl(), false);
					// When indexOfSelectedWebView is within list_tabs, the entry at the selected
					// index is replaced in place. Otherwise a new entry and strip view are
					// appended.
					if (indexOfSelectedWebView < list_tabs.size()) {

						list_tabs.set(indexOfSelectedWebView, tabitem);
						RegularBrowserActivity.updateView(indexOfSelectedWebView,
								tabitem, getApplicationContext());
					} else {
						list_tabs.add(tabitem);
						addView(tabitem);
						setIndicator(indexOfSelectedWebView);
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

	};

	/**
	 * Opens a blank start-page tab at the end of the list; sliderCount is list_tabs.size(), the
	 * index the new strip entry will get.
	 */
	private void addNewEmptyTab() {
		isCreateScreenshot = false;
		isnewtabcreated = true;
		createNewWebView("about:blank", getResources().getString(R.string.blank_tab), false, list_tabs.size());
	}

    /**
     * Creates a tab: pauses the others, inflates and configures a WebView, wires find, scroll,
     * chrome, touch and page listeners, appends and displays it, sets the address bar, loads the
     * URL or start page, then appends its Tabitem and strip entry and moves the indicator to
     * sliderCount. The flipper, list_tabs and the strip each get one new last element, keeping
     * their indexes aligned.
     */
    @SuppressWarnings("deprecation")
	private void createNewWebView(String url, String title2,
			boolean isProgress, int sliderCount) {
		// Pausing every existing WebView leaves only the new tab running.
		PauseAllWebviews();
		Log.e("", "creating new window for " + url);
		// The inflated view is detached from its layout root and added to the flipper below.
		mainWebView = (com.log.me.once.extension.WebView) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.simple_webview, null).findViewById(
						R.id.webView1);

		// The first WebView's default size is recorded once and reused whenever a tab switches
		// from the start page to a real page.
		if (webview_default_font_size == 0)
			webview_default_font_size = mainWebView.getSettings()
					.getDefaultFontSize();

		mainWebView.getSettings().setUseWideViewPort(false);
		mainWebView.getSettings().setBuiltInZoomControls(true);
		mainWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		mainWebView.getSettings().setSupportZoom(true);
		mainWebView.getSettings().setDisplayZoomControls(false);
		// Pages are always fetched without the cache.
		mainWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mainWebView.getSettings().setRenderPriority(
				WebSettings.RenderPriority.HIGH);

		mainWebView.setFindListener(new WebView.FindListener() {
			@Override
			public void onFindResultReceived(int activeMatchOrdinal,
					int numberOfMatches, boolean isDoneCounting) {
				// Only the final count is shown. The position starts at 1, so 7 matches first read
				// "1/7"; no matches clears the label.
				if (isDoneCounting) {
					if (numberOfMatches > 0) {
						if (totFindCounts != numberOfMatches)
							totFindCounts = numberOfMatches;
						if (findCount < 1)
							findCount = 1;
						tvSearchCounts.setText(findCount + "/" + totFindCounts);

					} else
						tvSearchCounts.setText("");
				}

			}
		});

		// Clicking the done button closes the find bar and clears its text, so find state doesn't
		// carry into the new tab.
		this.ivDone.callOnClick();
		// Enables the long-press menu built in onCreateContextMenu for links and images.
		registerForContextMenu(mainWebView);

		((com.log.me.once.extension.WebView) mainWebView)
				.setOnScrollChangedCallback(new com.log.me.once.extension.WebView.OnScrollChangedCallback() {
					@Override
					public void onScroll(int l, int t, int oldl, int oldt) {

						// A smaller new top offset means scrolling toward the page top, which
						// slides the bottom bar in; any other scroll, including no vertical
						// change, slides it out.
						if (t < oldt) {
							if (llBottomNavBar.getVisibility() == View.GONE) {
								Animation bottomUp = AnimationUtils
										.loadAnimation(
												RegularBrowserActivity.this,
												com.log.me.once.R.anim.slide_up_in);

								bottomUp.setAnimationListener(new Animation.AnimationListener() {

									@Override
									public void onAnimationStart(
											Animation animation) {

									}

									@Override
									public void onAnimationEnd(
											Animation animation) {

										LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
												LinearLayout.LayoutParams.FILL_PARENT,
												LinearLayout.LayoutParams.WRAP_CONTENT);
										params.bottomMargin = 0;

										llBrowserShortcuts
												.setLayoutParams(params);
										llBottomNavBar
												.setVisibility(View.VISIBLE);
									}

									@Override
									public void onAnimationRepeat(
											Animation animation) {

									}

								});

								llBottomNavBar.startAnimation(bottomUp);

							}
						} else {
							if (llBottomNavBar.getVisibility() == View.VISIBLE) {

								Animation bottomDown = AnimationUtils
										.loadAnimation(
												RegularBrowserActivity.this,
												com.log.me.once.R.anim.slide_down_out);

								bottomDown
										.setAnimationListener(new Animation.AnimationListener() {

											@Override
											public void onAnimationStart(
													Animation animation) {

											}

											@Override
											public void onAnimationEnd(
													Animation animation) {

												llBottomNavBar
														.setVisibility(View.GONE);
											}

											@Override
											public void onAnimationRepeat(
													Animation animation) {

											}

										});

								llBottomNavBar.startAnimation(bottomDown);

							}
						}
					}

				});

		mWebChromeClient = new WebChromeClient() {

			@Override
			public void onShowCustomView(View view, int requestedOrientation,
					CustomViewCallback callback) {
				// The orientation variant delegates to the two-argument version.
				onShowCustomView(view, callback);
			}

			private View mVideoProgressView;

			@Override
			public View getVideoLoadingProgressView() {
				// The loading view is inflated once per chrome client and reused.
				if (mVideoProgressView == null) {
					LayoutInflater inflater = LayoutInflater
							.from(RegularBrowserActivity.this);
					mVideoProgressView = inflater.inflate(
							com.log.me.once.R.layout.video_progress, null);
				}
				return mVideoProgressView;
			}

			@Override
			public void onHideCustomView() {
				super.onHideCustomView();
				// Restores the browser UI, removes the full-screen view, then tells the WebView
				// through the saved callback that it is hidden.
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

			@Override
			public void onShowCustomView(View view,
					CustomViewCallback callback) {
				// A second full-screen request while one is showing is refused by reporting it
				// hidden at once.
				if (mCustomView != null) {

					callback.onCustomViewHidden();
					return;
				}

				// Full screen hides the strip, bars and flipper and shows the page's view in
				// customViewContainer; the callback is kept for onHideCustomView.
				mCustomView = view;

				llTabs.setVisibility(View.GONE);
				llBottomNavBar.setVisibility(View.GONE);
				urlPanel.setVisibility(View.GONE);
				mainWebViewFlipper.setVisibility(View.GONE);
				customViewContainer.setVisibility(View.VISIBLE);
				customViewContainer.addView(view);
				customViewCallback = callback;

			}

			@JavascriptInterface
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The start page, an empty field with no shortcut link, shows no progress; at 100
				// the bar resets to 0 so it is empty when idle.
				if (browserURL.getText().toString().isEmpty() && !openLink)
					progressURL.setProgress(0);
				else {
					progressURL.setProgress(newProgress);

				}
				if (newProgress == 100)
					progressURL.setProgress(0);

				super.onProgressChanged(view, newProgress);
			}

			@JavascriptInterface
			@Override
			public void onConsoleMessage(String message, int lineNumber,
					String sourceID) {
				Log.d("MyApplication browser", message + " -- From line "
						+ lineNumber + " of " + sourceID);
			}

			@JavascriptInterface
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				Log.i("alert", message);
				return super.onJsAlert(view, url, message, result);
			}

			@JavascriptInterface
			@Override
			public void onReceivedTitle(WebView view, String title) {
				// Each received title updates the activity title and records the visit in history.
				setTitle(String.format(getResources().getString(
						R.string.ApplicationNameUrl), title));
				startHistoryUpdaterRunnable(title,
						view.getUrl(), view.getOriginalUrl());
				super.onReceivedTitle(view, title);
			}

			// Not part of the public WebChromeClient API; WebView versions that call it by name
			// get an image picker through openFileChooser1.
			@SuppressWarnings("unused")
			public void openFileChooser(ValueCallback<Uri> uploadMsg,
					String acceptType, String capture) {
				openFileChooser1(uploadMsg, "");
			}

		};

		mainWebView.setWebChromeClient(mWebChromeClient);

		mainWebView.setOnTouchListener(new OnTouchListener() {
			@JavascriptInterface
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A touch while the strip is open only closes it; a touch while suggestions are
				// open closes them and the keyboard. Both are consumed, and otherwise the page
				// gets the touch.
				if (llTabs.getVisibility() == View.VISIBLE) {
					llTabs.setVisibility(View.GONE);
					return true;
				} else if (RegularBrowserActivity.popupWindow.isShowing()) {
					RegularBrowserActivity.popupWindow.dismiss();
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(
							RegularBrowserActivity.browserURL.getWindowToken(),
							0);
					layout_mainWebView.setForeground(null);
					return true;
				} else
					return false;

			}
		});

		mainWebView.setLayoutParams(new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		GlobalApplication.setAgentForWebView(mainWebView, this);

		// Post-increment: the first tab gets key 0 and the counter moves to 1.
		int key = indexOfWebView++;
		mainWebView.setTag(key);
		tags.add(key);

		mainWebViewFlipper.addView(mainWebView);

		// The new tab becomes the displayed child and the count badge shows the total.
		mainWebViewFlipper.setDisplayedChild(mainWebViewFlipper
				.getChildCount() - 1);

		countElementsCarousel.setVisibility(View.VISIBLE);
		countElementsCarousel.setText(String.valueOf(mainWebViewFlipper
				.getChildCount()));

		// A real URL is written to the field only when it already has text or the load is a
		// shortcut link; a blank tab clears the field.
		if (!url.equals("about:blank")) {
			RegularBrowserActivity.browserURL.setCursorVisible(true);
			if (!RegularBrowserActivity.browserURL.getText().toString()
					.isEmpty() || openLink) {
				RegularBrowserActivity.browserURL.setText(url);
				if (RegularBrowserActivity.popupWindow.isShowing())
					RegularBrowserActivity.popupWindow.dismiss();
			}
		} else {
			RegularBrowserActivity.browserURL.setText("");
			if (RegularBrowserActivity.popupWindow.isShowing())
				RegularBrowserActivity.popupWindow.dismiss();

		}

		mainWebView.setWebViewClient(new WebViewClient() {

			@JavascriptInterface
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link loads inside the same WebView; returning true keeps other apps from
				// handling it.
				view.loadUrl(url);
				return true;
			}

			@JavascriptInterface
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.e("page started", "Start Page");
				GlobalApplication.setAgentForWebView(
						RegularBrowserActivity.mainWebView, RegularBrowserActivity.this);
				// Real pages hide the overlay, shortcut row and bottom bar, show the stop icon,
				// and turn suggestions off so the URL written to the field doesn't open the popup.
				// Blank pages turn suggestions on.
				if (!url.equals("about:blank")) {
					layout_mainWebView.setForeground(null);
					llBrowserShortcuts.setVisibility(View.GONE);
					llBottomNavBar.setVisibility(View.GONE);
					stopReloadURL.setImageResource(R.drawable.stop_loading_url);
					if (!RegularBrowserActivity.browserURL.getText().toString()
							.isEmpty() || openLink) {
						RegularBrowserActivity.browserURL.setText(url);
						if (RegularBrowserActivity.popupWindow.isShowing())
							RegularBrowserActivity.popupWindow.dismiss();

					}
					RegularBrowserActivity.browserURL.setSelected(false);
					ConsiderTextChanged = false;
				} else {
					ConsiderTextChanged = true;
				}
				super.onPageStarted(view, url, favicon);
			}

			@JavascriptInterface
			@Override
			public void onPageFinished(WebView view, String url) {
				Log.e("", "on Page finish");
				// Finishing a load closes suggestions and switches the button to reload. savedUrl
				// comes from mainWebView, the current tab, which may not be the one that finished.
				if (RegularBrowserActivity.popupWindow.isShowing()) {
					RegularBrowserActivity.popupWindow.dismiss();
					layout_mainWebView.setForeground(null);
				}
				RegularBrowserActivity.browserURL.setSelected(false);
				stopReloadURL.setImageResource(R.drawable.reload_url);
				if (RegularBrowserActivity.mainWebView != null)
					savedUrl = RegularBrowserActivity.mainWebView.getUrl();

				// Real pages get a thumbnail 8 seconds later; blank pages show the shortcut row
				// instead.
				if (!url.equals("about:blank")) {

					llBrowserShortcuts.setVisibility(View.GONE);

					new Handler().postDelayed(screenshotRunnable, 8000);
					isCreateScreenshot = true;
				} else {

					llBrowserShortcuts.setVisibility(View.VISIBLE);
					llBottomNavBar.setVisibility(View.GONE);
				}

				// Re-enables the add-tab button that onClick disabled, so a new tab can't be
				// requested until a page finishes loading.
				if (!tvAddNewTab.isEnabled())
					tvAddNewTab.setEnabled(true);
			}

		});

		// about:blank and an empty URL both show the start page at the larger font; anything else
		// is loaded with the default size after an about:blank request.
		if (url.equals("about:blank")) {
			mainWebView.getSettings().setDefaultFontSize(
					(int) getResources().getDimension(
							R.dimen.regular_browser_font_size));

			mainWebView.loadDataWithBaseURL("about:blank", strHtml,
					"text/html", "UTF-8", null);

			RegularBrowserActivity.browserURL.setText("");
			if (RegularBrowserActivity.popupWindow.isShowing()) {
				RegularBrowserActivity.popupWindow.dismiss();
				layout_mainWebView.setForeground(null);
			}

		} else {
			if (url.isEmpty()) {
				mainWebView.getSettings().setDefaultFontSize(
						(int) getResources().getDimension(
								R.dimen.regular_browser_font_size));

				mainWebView.loadDataWithBaseURL("about:blank", strHtml,
						"text/html", "UTF-8", null);
			} else if (!url.isEmpty()) {

				mainWebView.getSettings().setDefaultFontSize(
						webview_default_font_size);
				RegularBrowserActivity.browserURL.setText(url);
				if (RegularBrowserActivity.popupWindow.isShowing()) {
					RegularBrowserActivity.popupWindow.dismiss();
					layout_mainWebView.setForeground(null);
				}
				mainWebView.loadUrl("about:blank");
				mainWebView.loadUrl(url);
			}
		}

		// Blank tabs are always titled from blank_tab and start without progress.
		if (url.equals("about:blank")) {
			title2 = getResources().getString(R.string.blank_tab);
			isProgress = false;
		}

		// A new tab has no screenshot yet (-1); screenshotRunnable replaces this item once a
		// thumbnail exists.
		Tabitem tabitem = new Tabitem(-1, title2, isProgress, url, false);

		list_tabs.add(tabitem);
		addView(tabitem);
		// sliderCount is the caller's index for the new tab, matching the strip entry just
		// appended.
		setIndicator(sliderCount);

	}

	/**
	 * Keeps the upload callback and opens a chooser for images; onActivityResult answers it under
	 * FILECHOOSER_RESULTCODE.
	 */
	public void openFileChooser1(ValueCallback<Uri> uploadMsg,
			String acceptType) {
		mUploadMessage = uploadMsg;
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType("image/*");
		startActivityForResult(Intent.createChooser(i, "Image Browser"),
				FILECHOOSER_RESULTCODE);
	}

	/**
	 * Writes a visit to history and then reloads the suggestion cursor, whose task reinstalls the
	 * watcher. Null or empty URLs are ignored.
	 */
	private void startHistoryUpdaterRunnable(String title, String rawUrl,
			String originalUrl) {

		if (rawUrl == null || rawUrl.length() <= 0)
			return;
		String url = rawUrl.startsWith("http://www.google.com/gwt/x?u=") ? rawUrl
				.substring("http://www.google.com/gwt/x?u=".length()) : rawUrl;
		Log.e("startHistoryUpdaterRunnable", "" + url);
		BookmarksProviderWrapper.updateHistory(getContentResolver(), title,
				url, originalUrl, this, false);
		UpdateHistoryCursorTask updateHistoryCursorTask = new UpdateHistoryCursorTask();
		updateHistoryCursorTask.execute();
	}

	/**
	 * Shows tab i, makes it the current WebView and sets the address bar to its URL with the
	 * cursor at the start, also saving it as savedUrl for reload. A blank page clears the field
	 * instead; a failure such as a null URL is caught and printed.
	 */
	private void setAlreadyOpenedSite(int i) {
		// Marks a screenshot as pending, so stopping this tab's load doesn't schedule another.
		isCreateScreenshot = true;
		mainWebViewFlipper.setDisplayedChild(i);
		mainWebView = (WebView) mainWebViewFlipper.getChildAt(i);
		try {
			if (!mainWebView.getUrl().equals("about:blank")) {
				RegularBrowserActivity.browserURL.setText(mainWebView.getUrl());
				if (RegularBrowserActivity.popupWindow.isShowing()) {
					RegularBrowserActivity.popupWindow.dismiss();
					layout_mainWebView.setForeground(null);
				}
				RegularBrowserActivity.browserURL.setSelection(0);
				savedUrl = RegularBrowserActivity.browserURL.getText()
						.toString();

			} else {
				RegularBrowserActivity.browserURL.setText("");
				if (RegularBrowserActivity.popupWindow.isShowing()) {
					RegularBrowserActivity.popupWindow.dismiss();
					layout_mainWebView.setForeground(null);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the tab strip only when there are tabs; with none it stays hidden.
	 */
	private void drawBrowserWithSession() {
		if (mainWebViewFlipper.getChildCount() != 0) {
			llTabs.setVisibility(View.VISIBLE);
		} else
			llTabs.setVisibility(View.GONE);
	}

	public boolean inCustomView() {
		return (mCustomView != null);
	}

	public void hideCustomView() {
		mWebChromeClient.onHideCustomView();
	}

	/**
	 * Back hides the address-bar cursor, then leaves a custom view, the popup or full screen; only
	 * when none of these applies and the cursor was already hidden does it finish.
	 */
	@Override
	protected void onBackAction() {
		// Read before hiding the cursor, so the first back press on an active address bar only
		// hides the cursor. For example: cursor showing, no popup, not full screen: first press
		// hides it, second press finishes.
		boolean cursorWasVisible = RegularBrowserActivity.browserURL.isCursorVisible();
		if (cursorWasVisible)
			RegularBrowserActivity.browserURL.setCursorVisible(false);
		if (inCustomView()) {
			hideCustomView();
		} else if (RegularBrowserActivity.popupWindow.isShowing()) {

			RegularBrowserActivity.popupWindow.dismiss();

		} else if (isfullscreen) {
			isfullscreen = false;
			urlPanel.setVisibility(View.VISIBLE);
		} else if (!cursorWasVisible) {
			finish();
		}
		layout_mainWebView.setForeground(null);

	}

	/**
	 * Applies the user's cache and cookie settings, which both default to keeping data. The shared
	 * cursor is closed and nulled so the next onCreate starts a new history task.
	 */
	protected void onDestroy() {
		SharedPreferences saved_user_data = this.getUserPreferences(Config.user);
		if (!saved_user_data.getBoolean("browserSaveCache", true))
			Setting.clearCache(this.getApplicationContext());
		if (!saved_user_data.getBoolean("browserSaveCookie", true))
			Setting.clearCookie(this.getApplicationContext());
		if (cursor_history != null)
			cursor_history.close();
		cursor_history = null;
		super.onDestroy();
		Runtime.getRuntime().gc();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Option ids map to add bookmark, open bookmarks and history, or closing the menu;
		// anything else goes to the base class.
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
		}
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * Opens the bookmark editor with id -1 and the current tab's title and URL.
	 */
	private void openAddBookmarkDialog() {
		Intent intent = new Intent(this, EditBookmarkActivity.class);
		intent.putExtra("EXTRA_ID_BOOKMARK_ID", -1L);
		intent.putExtra("EXTRA_ID_BOOKMARK_TITLE",
				mainWebView.getTitle());

		String urlStr = mainWebView.getUrl();

		intent.putExtra("EXTRA_ID_BOOKMARK_URL", urlStr);
		intent.putExtra("isPrivate", false);
		startActivity(intent);
	}

	/**
	 * Opens bookmarks and history with request code 0, which onActivityResult matches.
	 */
	private void openBookmarksHistoryActivity() {
		Intent intent = new Intent(this, BookmarksHistoryActivity.class);
		intent.putExtra("isPrivate", false);
		startActivityForResult(intent, OPEN_BOOKMARKS_HISTORY_ACTIVITY);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case OPEN_BOOKMARKS_HISTORY_ACTIVITY: {
			if (data != null) {
				final Bundle bundle = data.getExtras();
				if (bundle != null) {
					bundle.getBoolean("EXTRA_ID_NEW_TAB");
				}
			}
			break;
		}
		default: {
			// With no pending callback there is nothing to answer. A cancelled pick or missing
			// data sends null, so the page's upload request still gets a reply; the callback is
			// then cleared so it is answered once.
			if (requestCode == FILECHOOSER_RESULTCODE) {
				if (requestCode == FILECHOOSER_RESULTCODE) {
					if (null == this.mUploadMessage) {
						return;
					}
					Uri result = data == null || resultCode != RESULT_OK ? null
							: data.getData();
					mUploadMessage.onReceiveValue(result);
					mUploadMessage = null;

				}
			}
		}
		}

	}

	/**
	 * Pauses all tabs, broadcasts the pause action, clears the match text and closes the
	 * suggestion popup and keyboard before the base pause.
	 */
	@Override
	protected void onPause() {
		PauseAllWebviews();
		sendBroadcast(new Intent(BROADCAST_PAUSE));

		RegularBrowserActivity.current_match = "";
		if (RegularBrowserActivity.popupWindow.isShowing()) {

			RegularBrowserActivity.popupWindow.dismiss();
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(
					RegularBrowserActivity.browserURL.getWindowToken(), 0);

		}
		layout_mainWebView.setForeground(null);

		super.onPause();

	}

	/**
	 * Calls the extension WebView's onPause on each tab by reflection. An exception stops the
	 * loop, so tabs after the failing one keep running.
	 */
	void PauseAllWebviews() {
		try {
			if (mainWebViewFlipper != null) {
				for (int i = 0; i < mainWebViewFlipper.getChildCount(); i++) {
					WebView wb = (WebView) mainWebViewFlipper.getChildAt(i);
					Class.forName("com.log.me.once.extension.WebView")
							.getMethod("onPause").invoke(wb);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Tells the user the tab limit is reached; the OK button only closes the dialog.
	 */
	public void showAlertDialog(final Activity gotoactivity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(gotoactivity);
		builder.setTitle("ExampleApp");

		builder.setMessage(
				 getResources().getString(
						R.string.you_have_too_many_tabs_opened))
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							final int id) {

					}
				});

		AlertDialog alert = builder.create();

		alert.show();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvAddNewTab:
			// The button stays disabled until a page finishes loading or the limit dialog is
			// shown.
			tvAddNewTab.setEnabled(false);
			if (list_tabs.size() <= 9)
				addNewEmptyTab();
			else {
				showAlertDialog(this);
				tvAddNewTab.setEnabled(true);
			}
			break;

		case R.id.tvCloseAllTab:
			ConsiderTextChanged = true;
			this.ivDone.callOnClick();
			// Removing from the last child down keeps the lower indexes valid while views are
			// taken out; each WebView is stopped, removed, then destroyed.
			for (int i = mainWebViewFlipper.getChildCount() - 1; i >= 0; i--) {
				WebView a = (WebView) mainWebViewFlipper.getChildAt(i);
				a.stopLoading();
				mainWebViewFlipper.removeViewAt(i);
				a.destroy();
			}
			// Starting.webURLs may be null here; the catch absorbs that.
			try {
				Starting.webURLs.clear();
			} catch (Exception e) {
				e.printStackTrace();
			}
			indexOfWebView = 0;
			mainWebViewFlipper.removeAllViews();
			list_tabs = new ArrayList<Tabitem>();
			llBrowserTabs.removeAllViews();
			llTabs.setVisibility(View.GONE);

			// Closing all tabs also closes the browser screen.
			finish();
			break;

		case R.id.imgBookMark:

			openContextMenu(imgBookMark);
			break;
		case R.id.imgTop:
			if (mainWebViewFlipper.getChildCount() != 0) {
				View view = mainWebViewFlipper.getCurrentView();
				view.scrollTo(0, 0);
			}

			break;
		case R.id.imgBack:

			if (mainWebViewFlipper.getChildCount() != 0) {

				// After going back, the field shows the entry one before the copied list's current
				// index; a missing entry clears the field in the catch.
				if (((WebView) mainWebViewFlipper.getCurrentView()).canGoBack()) {

					((WebView) mainWebViewFlipper.getCurrentView()).goBack();

					try {
						WebBackForwardList webBackForwardList = ((WebView) mainWebViewFlipper
								.getCurrentView()).copyBackForwardList();
						String stringURL = webBackForwardList
								.getItemAtIndex(
										webBackForwardList.getCurrentIndex() - 1)
								.getUrl();
						RegularBrowserActivity.browserURL.setText(stringURL);
						if (RegularBrowserActivity.popupWindow.isShowing()) {
							RegularBrowserActivity.popupWindow.dismiss();
							layout_mainWebView.setForeground(null);

						}
					} catch (Exception e) {
						e.printStackTrace();
						RegularBrowserActivity.browserURL.setText("");
						if (RegularBrowserActivity.popupWindow.isShowing()) {
							RegularBrowserActivity.popupWindow.dismiss();
							layout_mainWebView.setForeground(null);

						}
					}

				}
			}

			break;
		case R.id.imgForward:

			// Forward then shows the entry at the list's current index, with the same fallback to
			// an empty field.
			if (mainWebViewFlipper.getChildCount() != 0) {
				((WebView) mainWebViewFlipper.getCurrentView()).goForward();

			}

			try {
				WebBackForwardList webBackForwardList = ((WebView) mainWebViewFlipper
						.getCurrentView()).copyBackForwardList();
				String stringURL = webBackForwardList.getItemAtIndex(
						webBackForwardList.getCurrentIndex()).getUrl();
				RegularBrowserActivity.browserURL.setText(stringURL);
				if (RegularBrowserActivity.popupWindow.isShowing()) {
					RegularBrowserActivity.popupWindow.dismiss();
					layout_mainWebView.setForeground(null);
				}
			} catch (Exception e) {
				e.printStackTrace();
				RegularBrowserActivity.browserURL.setText("");
				if (RegularBrowserActivity.popupWindow.isShowing()) {
					RegularBrowserActivity.popupWindow.dismiss();
					layout_mainWebView.setForeground(null);
				}
			}
			break;
		case R.id.imgShare:
			shareTextUrl();
			break;
		case R.id.imgGameStop:
			// Shortcut buttons set openLink so the field and progress update even from the start
			// page, then load a fixed link in the displayed tab.
			openLink = true;

			executeEnter(
					"http://click.linksynergy.com/fs-bin/click?id=AFFILIATE_ID&offerid=230950.10000435&type=4&subid=0",
					RegularBrowserActivity.this);

			break;
		case R.id.imgAmazon:
			openLink = true;

			executeEnter("http://www.amazon.com/?_encoding=UTF8&tag=AFFILIATE_TAG",
					RegularBrowserActivity.this);
			break;
		case R.id.imgRakuten:
			openLink = true;

			executeEnter(
					"http://affiliate.rakuten.com/fs-bin/click?id=AFFILIATE_ID&subid=&offerid=252787.1&type=10&tmpid=6933&RD_PARM1=http://www.rakuten.com",
					RegularBrowserActivity.this);
			break;
		case R.id.imgBasket:
			openLink = true;

			executeEnter(
					"http://click.linksynergy.com/fs-bin/click?id=AFFILIATE_ID&subid=&offerid=234050.1&type=10&tmpid=6263&RD_PARM1=http%253A%252F%252Fww32.1800baskets.com%252F",
					RegularBrowserActivity.this);
			break;
		case R.id.imgFlowers:
			openLink = true;

			executeEnter(
					"http://click.linksynergy.com/fs-bin/click?id=AFFILIATE_ID&subid=&offerid=216823.1&type=10&tmpid=6269&RD_PARM1=http%253A%252F%252Fww32.1800flowers.com%252F",
					RegularBrowserActivity.this);

			break;
		case R.id.imgPetSmart:
			openLink = true;

			executeEnter(
					"http://click.linksynergy.com/fs-bin/click?id=AFFILIATE_ID&subid=&offerid=170445.1&type=10&tmpid=5690&RD_PARM1=http%3A%2F%2Fwww.petsmart.com%2F",
					RegularBrowserActivity.this);
			break;
		case R.id.imgHotWire:
			openLink = true;

			executeEnter(
					"http://click.linksynergy.com/fs-bin/click?id=AFFILIATE_ID&offerid=215953.10000330&subid=0&type=4",
					RegularBrowserActivity.this);
			break;
		case R.id.imgHotels:
			openLink = true;

			executeEnter(
					"http://www.anrdoezrs.net/click-PUBLISHER_ID-AD_ID",
					RegularBrowserActivity.this);
			break;
		case R.id.imgLeft:

			// Scrolls the shortcut row to its start, or for the right button to the row's right
			// edge coordinate.
			hs_shortcuts.scrollTo(0, hs_shortcuts.getScrollY());

			break;
		case R.id.imgRight:

			hs_shortcuts.scrollTo(hs_shortcuts.getRight(),
					hs_shortcuts.getScrollY());

			break;
		case R.id.ivNext:
			// Moves to the next match. The counter wraps from the total back to 1, so with 3
			// matches it goes 3 to 1.
			mainWebView.findNext(true);

			this.findCount++;
			if (this.findCount > this.totFindCounts)
				this.findCount = 1;
			this.tvSearchCounts.setText(this.findCount + "/"
					+ this.totFindCounts);
			mainWebView.findFocus();

			break;
		case R.id.ivPrev:
			// Steps back; 1 becomes 0, which wraps to the total, so with 3 matches it goes 1 to 3.
			this.findCount--;
			if (this.findCount == 0)
				this.findCount = this.totFindCounts;
			this.tvSearchCounts.setText(this.findCount + "/"
					+ this.totFindCounts);
			mainWebView.findNext(false);
			mainWebView.findFocus();

			break;
		case R.id.ivDone:
			// Hides the find bar and clears the query and count; createNewWebView and the strip
			// handlers also trigger it.
			this.llFind.setVisibility(View.GONE);
			this.edSearch.setText("");
			this.tvSearchCounts.setText("");

			break;
		default:
			super.onClick(v);
		}
	}

	@Override
	public void onSoftKeyboardShown(boolean isShowing) {

	}

	/**
	 * Inflates a strip entry for tabitem, fills thumbnail, title, spinner and private background,
	 * wires select and close, appends it and scrolls toward it. Both click handlers look up the
	 * entry's current position in the strip, so earlier removals don't make them act on the wrong
	 * tab.
	 */
	void addView(Tabitem tabitem) {
		// Without saved URLs, suggestions are turned on for the new tab.
		if (Starting.webURLs == null)
			ConsiderTextChanged = true;
		try {
			View nLnr = null;
			LayoutInflater l1 = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View viewyt = l1.inflate(R.layout.session, null);
			nLnr = viewyt;

			viewyt.setTag(tabitem);

			ImageView imageView;
			LinearLayout ll;
			ProgressBar progressbar1;
			TextView title;
			imageView = (ImageView) nLnr.findViewById(R.id.imageViewWeb);
			ll = (LinearLayout) nLnr.findViewById(R.id.llimageViewWeb);
			if (tabitem.getIsPrivate())
				ll.setBackground(getResources().getDrawable(
						R.drawable.private_tab_background));

			progressbar1 = (ProgressBar) nLnr.findViewById(R.id.progress);

			if (tabitem.isShowProgressbar())
				progressbar1.setVisibility(View.VISIBLE);
			else
				progressbar1.setVisibility(View.GONE);

			ImageView close_view = (ImageView) nLnr.findViewById(R.id.close_view);
			title = (TextView) nLnr.findViewById(R.id.tvTitle);
			title.setText(tabitem.getStr_title());

			// Same thumbnail rule as updateView: a stored id hides the spinner, no id shows a
			// white placeholder.
			if (tabitem.getScreenshotId() != -1) {

				byte[] data = databaseHelper.getScreenshot(tabitem
						.getScreenshotId());

				if (data != null) {
					Bitmap bmp1 = BitmapFactory.decodeByteArray(data, 0,
							data.length);
					Matrix matrix2 = new Matrix();
					Bitmap resizedBitmap = Bitmap.createBitmap(bmp1, 0, 0,
							bmp1.getWidth(), bmp1.getHeight(), matrix2, false);
					imageView.setImageBitmap(resizedBitmap);
				}
				progressbar1.setVisibility(View.GONE);
				tabitem.setShowProgressbar(false);

			} else
				imageView.setImageResource(R.drawable.white);

			final ImageView finalFavicon = imageView;
			final ImageView close_view_final = close_view;

			final ProgressBar progress = progressbar1;
			final View finalNLnr = nLnr;
			finalFavicon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					onceClicked = false;

					try {
						ivDone.callOnClick();

						// The entry's position is the tab index: it selects the flipper child, the
						// indicator and the tab used for screenshots and long-press.
						int index = llBrowserTabs.indexOfChild(finalNLnr);
						Tabitem tabitem = (Tabitem) finalNLnr.getTag();
						if (tabitem.getUrl().equals("about:blank"))
							llBrowserShortcuts.setVisibility(View.VISIBLE);
						else
							llBrowserShortcuts.setVisibility(View.GONE);

						setIndicator(index);

						mainWebViewFlipper.setDisplayedChild(llBrowserTabs
								.indexOfChild(finalNLnr));
						mainWebView = (WebView) mainWebViewFlipper.getCurrentView();
						RegularBrowserActivity.indexOfSelectedWebView = llBrowserTabs
								.indexOfChild(finalNLnr);

						// A tab still showing its spinner gets a thumbnail scheduled 8 seconds
						// later.
						if (progress.getVisibility() == View.VISIBLE) {
							new Handler().postDelayed(screenshotRunnable,
									8000);
							isCreateScreenshot = true;
						}
						RegularBrowserActivity.browserURL.setText(tabitem
								.getUrl());
						if (RegularBrowserActivity.popupWindow.isShowing()) {
							RegularBrowserActivity.popupWindow.dismiss();
							layout_mainWebView.setForeground(null);

						}

						// resume the selected tab's page and pause all others
						for (int i = 0; i < mainWebViewFlipper.getChildCount(); i++) {
							WebView wb = (WebView) mainWebViewFlipper
									.getChildAt(i);
							if (i == index)
								Class.forName(
										"com.log.me.once.extension.WebView")
										.getMethod("onResume").invoke(wb);
							else
								Class.forName(
										"com.log.me.once.extension.WebView")
										.getMethod("onPause").invoke(wb);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			});
			close_view_final.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						ivDone.callOnClick();

						// The strip view, list entry and WebView at the same index are removed
						// together, keeping the three aligned.
						int index = llBrowserTabs
								.indexOfChild(finalNLnr);

						llBrowserTabs.removeView(finalNLnr);
						list_tabs.remove(index);
						// The indicator moves to the tab before the closed one; closing tab 0
						// passes -1, which leaves no indicator shown.
						setIndicator(index - 1);
						WebView wb;
						try {
							wb = (WebView) mainWebViewFlipper
									.getChildAt(index);
							mainWebViewFlipper.removeViewAt(index);
							wb.stopLoading();

							wb.destroy();

						} catch (Exception e) {
							e.printStackTrace();
						}

						RegularBrowserActivity.this.countElementsCarousel.setText(String
								.valueOf(mainWebViewFlipper.getChildCount()));

						// Closing the last tab finishes the screen; otherwise the field shows the
						// now-current tab's URL, or stays empty for a blank page.
						if (llBrowserTabs.getChildCount() == 0)
							finish();
						else {

							String txtString = ((WebView) mainWebViewFlipper
									.getCurrentView()).getUrl();
							if (txtString
									.equalsIgnoreCase("about:blank"))
								RegularBrowserActivity.browserURL.setText("");
							else
								RegularBrowserActivity.browserURL
										.setText(txtString);
							if (RegularBrowserActivity.popupWindow.isShowing()) {
								RegularBrowserActivity.popupWindow.dismiss();
								layout_mainWebView.setForeground(null);

							}
						}

						// Keeps the saved URL list in step when it has entries; a null list ends
						// in the catch below.
						if (Starting.webURLs.size() > 0)
							Starting.webURLs.remove(index);

						llBrowserShortcuts.setVisibility(View.GONE);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			llBrowserTabs.addView(nLnr);

			// Posted so it runs after the new entry is laid out; the offset is 130 px per entry,
			// and scrollTo limits it to the content width.
			scrollview1.post(new Runnable() {
				@Override
				public void run() {
					scrollview1.scrollTo(llBrowserTabs.getChildCount() * 130,
							0);
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Shows the indicator only on the entry at index; INVISIBLE keeps the other entries' size. An
	 * out-of-range index such as -1 hides all of them.
	 */
	void setIndicator(int index) {
		try {
			for (int i = 0; i < llBrowserTabs.getChildCount(); i++) {

				if (i == index)
					llBrowserTabs.getChildAt(i)
							.findViewById(R.id.indicator)
							.setVisibility(View.VISIBLE);
				else
					llBrowserTabs.getChildAt(i)
							.findViewById(R.id.indicator)
							.setVisibility(View.INVISIBLE);
			}
			llBrowserTabs.requestLayout();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The bookmark button offers ids 20 and 21. Long-presses on the page use the selected
		// tab's hit test; links and images offer ids 10 and 11 with the URL as header, kept in
		// longpressUrl for onContextItemSelected.
		if (v == imgBookMark) {
			menu.add(0, 20, 0,
					this.getResources().getString(R.string.add_bookmark));
			menu.add(
					0,
					21,
					1,
					this.getResources().getString(R.string.show_bookmark));
		} else {
			com.log.me.once.extension.WebView wv = (com.log.me.once.extension.WebView) (mainWebViewFlipper
					.getChildAt(indexOfSelectedWebView));
			WebView.HitTestResult result = wv.getHitTestResult();
			if (result != null) {
				if (result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE
						|| result.getType() == WebView.HitTestResult.IMAGE_TYPE
						|| result.getType() == WebView.HitTestResult.IMAGE_ANCHOR_TYPE) {
					longpressUrl = result.getExtra();
					menu.setHeaderTitle(longpressUrl);
					menu.add(
							0,
							10,
							0,
							this.getResources().getString(
									R.string.open_in_new_tab));
					menu.add(
							0,
							11,
							1,
							this.getResources().getString(
									R.string.copy_link_address));

				}
			}
		}

	}

	public boolean onContextItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case 10:
			try {
				// LoadUrl throws at the tab limit, which is reported with the limit dialog.
				LoadUrl(longpressUrl);
			} catch (Exception e) {
				showAlertDialog(this);
				e.printStackTrace();
			}

			break;
		case 11:
			GlobalApplication.copyToClipboard(longpressUrl, this);
			break;
		case 20:
			openAddBookmarkDialog();
			break;
		case 21:
			openBookmarksHistoryActivity();
			break;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Shares the address bar text through a chooser; an empty field gets a toast instead.
	 */
	private void shareTextUrl() {
		String messagetxt = browserURL.getText().toString();
		if (messagetxt.equals("")) {
			Toast.makeText(this,
					getResources().getString(R.string.no_link_to_share),
					Toast.LENGTH_LONG).show();
		} else {
			Intent share = new Intent(Intent.ACTION_SEND);

			share.setType("text/plain");
			share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

			share.putExtra(Intent.EXTRA_SUBJECT, "Share Url..");

			share.putExtra(Intent.EXTRA_TEXT, messagetxt);

			startActivity(Intent.createChooser(
					share,
					getResources().getString(R.string.share_link)));
		}
	}

    /**
     * Bubble-sorts the suggestions so that URLs with an earlier match of the
     * typed text come first.
     */
    protected void getPrioritizedArray() {

        // Repeats adjacent swaps once per entry, like a bubble sort, over at most five
        // suggestions. URLs are compared only when both contain current_match, and titles are
        // swapped with them so pairs stay aligned. Example: typed "ab" with ["x.com/ab", "ab.com"]
        // has positions 6 and 0, so the two entries swap.
        for (int j = 0; j < history_url.size(); j++)
            for (int i = 0; i < history_url.size() - 1; i++) {
                {
                    if (history_url.get(i).indexOf(current_match) >= 0) {
                        if (history_url.get(i + 1).indexOf(current_match) >= 0) {
                            if (history_url.get(i).indexOf(current_match) > history_url
                                    .get(i + 1).indexOf(current_match)) {
                                String tempt1 = history_url.get(i + 1);

                                history_url
                                        .set(i + 1, history_url.get(i));
                                history_url.set(i, tempt1);

                                String tempt2 = history_title
                                        .get(i + 1);
                                history_title.set(i + 1,
                                        history_title
                                                .get(i));
                                history_title.set(i, tempt2);
                            }
                        }

                    }
                }

            }

    }

    /**
     * Loads history in the background and swaps the shared cursors on the main thread. The first
     * getStockHistory result (false) becomes this activity's cursor_history; the second (true)
     * becomes Browser.cursor_history. Each old cursor is closed before replacement, and the
     * suggestion watcher is reinstalled for the new cursor.
     */
    public class UpdateHistoryCursorTask extends AsyncTask<Void, Void, Void> {
        Cursor external_cursor, internal_browser;

        @Override
        protected Void doInBackground(Void... params) {

            external_cursor = BookmarksProviderWrapper.getStockHistory(
                    getContentResolver(), RegularBrowserActivity.this, false);
            internal_browser = BookmarksProviderWrapper.getStockHistory(
                    getContentResolver(), RegularBrowserActivity.this, true);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);
            // Runs on the main thread, so the watcher never reads a cursor while it is being
            // swapped.
            if (Browser.cursor_history != null)
                Browser.cursor_history.close();
            Browser.cursor_history = internal_browser;

            if (cursor_history != null)
                cursor_history.close();
            cursor_history = external_cursor;
            SetTextChangedMethod();
        }

    }
}
