/*
 * Runs a tabbed web browser screen in which each tab is a WebView child of one ViewFlipper,
 * mirrored by a thumbnail view in the llBrowserTabs strip and a Tabitem in list_tabs, all three
 * kept at the same index. Text submitted from the URL field is turned into a URL or a search URL
 * and loaded into the displayed WebView. A TextWatcher filters a history cursor, loaded off the
 * main thread, into a dropdown of up to five suggestions. After a page finishes, a delayed
 * runnable captures a screenshot into a database and refreshes that tab's thumbnail. Much state is
 * static (flipper, URL field, popup, current WebView, cursor), so the static helpers work only
 * after onCreate has assigned it; tab URLs are saved to and restored from Starting.webURLs.
 */
package log.me.once.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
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
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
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
import android.webkit.WebView.FindListener;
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

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;

import customview.MyWebView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import log.me.once.R;
import log.me.once.adapters.URLHintAdapter1;
import log.me.once.helpers.GlobalApplication;
import log.me.once.helpers.LinearLayoutThatDetectsSoftKeyboard;
import log.me.once.helpers.SimpleDatabaseHelper;
import log.me.once.helpers.UrlUtils;
import log.me.once.providers.BookmarksProviderWrapper;

import models.Branding;

@SuppressLint("InflateParams")
public class RegularBrowserActivity extends FanBaseActivity implements LinearLayoutThatDetectsSoftKeyboard.Listener,
		OnClickListener {
	/**
	 * Stores tab screenshots keyed by tab index; written by screenshotRunnable and read back by
	 * updateView and addView.
	 */
	static SimpleDatabaseHelper databaseHelper;
	private ImageView session;
	private LinearLayout btn_menu;
	/**
	 * The WebView that find, stop/reload, bookmarks and start-page loads act on; createNewWebView,
	 * setAlreadyOpenedSite and tab taps reassign it, so it matches the displayed flipper child
	 * only as long as those paths keep it in step.
	 */
	private static WebView mainWebView;
	public static EditText browserURL;
	static ViewFlipper mainWebViewFlipper;
	public static FrameLayout layout_mainWebView;
	FrameLayout fl_tabs;
	private FrameLayout customViewContainer;
	private ImageView stopReloadURL;
	private String savedUrl;
	private LinearLayout urlPanel;
	private ProgressBar progressURL;
	/**
	 * Gate for the history TextWatcher: cleared while the field shows a loaded URL so that setText
	 * calls from page events do not open suggestions, and set again once the user edits an empty
	 * field or taps a second time.
	 */
	static boolean ConsiderTextChanged = true;
	private LinearLayoutThatDetectsSoftKeyboard mainLayout;
	private static LinearLayout llBrowserTabs;
	private HorizontalScrollView scrollview1;
	private TextView countElementsCarousel;
	FrameLayout flMain;
	/**
	 * History rows with url and title columns; replaced by UpdateHistoryCursorTask and closed and
	 * nulled in onDestroy.
	 */
	static Cursor cursor_history;
	/**
	 * Tracks the URL-field tap cycle: the first tap on a filled field selects all text, the next
	 * shows the cursor and enables suggestions.
	 */
	static boolean onceClicked = false;
	/**
	 * Text last typed into the URL field; suggestion filtering and getPrioritizedArray both match
	 * against it.
	 */
	public static String current_match = "";
	static SharedPreferences settings;
	HorizontalScrollView hs_shortcuts;
	TextView imgAmazon, imgBaskets, imgFlowers, imgGameStop, imgHotels, imgHotwire, imgPetSmart, imgRakuten;
	ImageView imgBookMark, imgBack, imgForward, imgTop, imgShare, imgLeft, imgRight;
	private TextView tvAddNewTab, tvCloseAllTab;
	static Activity thisContext;
	/**
	 * Set by the shortcut buttons so openURLinBrowser and the page callbacks load and show the URL
	 * even though the field is empty; cleared when the user submits typed text.
	 */
	public static boolean openLink = false;
	/**
	 * Suggestion dropdown built by popupWindowUrls; many methods call isShowing on it without a
	 * null check, so it must be built before any listener can fire.
	 */
	public static PopupWindow popupWindow;
	ListView listViewUrls;
	/**
	 * One Tabitem per tab, at the same index as its flipper child and its thumbnail in
	 * llBrowserTabs.
	 */
	static List<Tabitem> list_tabs = new ArrayList<Tabitem>();
	private View mCustomView;
	private LinearLayout llTabs;
	private WebChromeClient.CustomViewCallback customViewCallback;
	WebChromeClient mWebChromeClient;
	LinearLayout llBottomNavBar;
	/**
	 * One-based position and total of find-in-page matches, shown as "findCount/totFindCounts".
	 */
	int findCount, totFindCounts;
	EditText edSearch;
	LinearLayout llFind;
	ImageView ivNext, ivPrev, ivDone;
	TextView tvSearchCounts;
	/**
	 * Index of the tab being created or loaded; set to the child count before a new tab is
	 * appended.
	 */
	private static int indexOfCurrentWebViewold = -1;
	LinearLayout llBrowserShortcuts;
	/**
	 * Index of the tab that screenshotRunnable captures and that the context menu hit-tests.
	 */
	private static int indexOfSelectedWebView = 0;
	URLHintAdapter1 history_adapter;
	private TextWatcher historyWatcher;
	/**
	 * Set when a screenshot has been scheduled; the stop button schedules one only while this is
	 * false.
	 */
	public boolean isCreateScreenshot;
	private boolean isfullscreen;
	private SharedPreferences prefs;
	/**
	 * Index of an existing tab into which drawBrowser loads loadUrl; -1 means a new tab is created
	 * instead.
	 */
	public int numberOpenedPage;
	/**
	 * Start-page HTML built in onCreate and loaded whenever a tab shows no real URL.
	 */
	static String strHtml;
	/**
	 * The WebView's own default font size, captured from the first WebView while still 0; restored
	 * for real pages because the start page uses a larger dimension.
	 */
	static int webview_default_font_size = 0;
	private AdView adView;
	private String longpressUrl;
	public final String BROADCAST_PAUSE = "log.me.once.activities.RegularBrowserActivity.onPause";
	public final String BROADCAST_RESUME = "log.me.once.activities.RegularBrowserActivity.onResume";
	/**
	 * URL panel height, measured once in onResume while still 0.
	 */
	private int originalheight;
	/**
	 * Request code for the bookmarks/history screen, checked in onActivityResult.
	 */
	private final int OPEN_BOOKMARKS_HISTORY_ACTIVITY = 0;
	/**
	 * Options-menu item ids handled in onMenuItemSelected.
	 */
	private final int MENU_ADD_BOOKMARK = 1;
	private final int MENU_SHOW_BOOKMARKS = 2;
	private final int MENU_EXIT = 3;
	public boolean isnewtabcreated = false;
	public boolean isAnimation = false;
	RegularBrowserActivity activeBrowser = null;
	/**
	 * Collects the tag number given to every WebView created.
	 */
	List<Integer> tags = new ArrayList<Integer>();
	FrameLayout.LayoutParams params;
	/**
	 * Pending URL for drawBrowser to open; set by LoadUrl and reset to null once consumed.
	 */
	String loadUrl = null;
	ArrayList<String> history_url = new ArrayList<String>();
	ArrayList<String> history_title = new ArrayList<String>();
	/**
	 * Upload callback from the WebView, held until onActivityResult delivers the chosen file.
	 */
	ValueCallback<Uri> mUploadMessage;
	int FILECHOOSER_RESULTCODE = 101;
	/**
	 * Counter for WebView tags; it only rises, except for the reset to 0 when all tabs are closed.
	 */
	private int indexOfWebView = 0;

	/**
	 * Loads the URL-field text into the displayed tab. Dismissing the popup and clearing
	 * ConsiderTextChanged first keeps the field updates made by onPageStarted from reopening
	 * suggestions. The displayed child is recorded as both the old and the selected index so the
	 * later screenshot targets this tab, and its thumbnail is marked as loading. Any exception,
	 * such as no Tabitem at that index, is printed and the load may be partly done.
	 */
	public static void ExexuteEnter(String url, Context ctx) {
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
		layout_mainWebView.setForeground(null);
		browserURL.setCursorVisible(false);
		ConsiderTextChanged = false;
		Log.e("", "ExexuteEnter");
		onceClicked = false;
		GlobalApplication.setAgentForWebView(mainWebView, thisContext);
		try {
			indexOfCurrentWebViewold = mainWebViewFlipper.getDisplayedChild();
			indexOfSelectedWebView = indexOfCurrentWebViewold;
			openURLinBrowser(url, indexOfCurrentWebViewold, ctx);
			list_tabs.get(indexOfCurrentWebViewold).setShowProgressbar(true);
			updateView(indexOfCurrentWebViewold, list_tabs.get(indexOfCurrentWebViewold), ctx);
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
	 * Chooses between loading text as a URL and running a search. Text UrlUtils accepts with no
	 * spaces goes through checkUrl. With exactly one space, a trailing one is stripped and checked
	 * ("a.com " becomes "a.com"), and one anywhere else makes it a search. Two or more spaces, or
	 * text that is not a URL, also make a search. Empty or null input does nothing.
	 */
	public static void openURLinBrowser(String url, int indexOfCurrentWebView, Context context) {
		if (url == null || url.length() <= 0)
			return;
		String s = null;
		if (UrlUtils.isUrl(url)) {
			if (url.contains(" ")) {
				String temp = url.replaceFirst(" ", "");
				// temp has the first space removed, so another space in temp means the input had
				// at least two.
				if (temp.contains(" ")) {
					s = UrlUtils.getSearchUrl(context, url);
				} else {
					if (url.endsWith(" ")) {
						if (!temp.contains(" ")) {
							s = UrlUtils.checkUrl(url.replace(" ", ""));
						}
					} else {
						s = UrlUtils.getSearchUrl(context, url);
					}
				}
			} else {
				s = UrlUtils.checkUrl(url);
			}
		} else {
			s = UrlUtils.getSearchUrl(context, url);
		}
		mainWebView.getSettings().setUseWideViewPort(false);
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(browserURL.getWindowToken(), 0);
		// An empty field with no shortcut link shows the start page in mainWebView. Otherwise the
		// computed URL goes to the flipper child at the given index, after about:blank is loaded
		// into it first.
		if (browserURL.getText().toString().isEmpty() && !openLink) {
			mainWebView.getSettings().setDefaultFontSize(
					(int) context.getResources().getDimension(R.dimen.regular_browser_font_size));
			mainWebView.loadDataWithBaseURL("about:blank", strHtml, "text/html", "UTF-8", null);
		} else {
			mainWebView.getSettings().setDefaultFontSize(webview_default_font_size);
			((WebView) mainWebViewFlipper.getChildAt(indexOfCurrentWebView)).loadUrl("about:blank");
			((WebView) mainWebViewFlipper.getChildAt(indexOfCurrentWebView)).loadUrl(s);
		}
	}

	/**
	 * Refreshes the thumbnail at index from tabitem. A str_path of -1 means no screenshot yet and
	 * shows a white placeholder. Any other value is a database key: its bytes are decoded, copied
	 * through an identity Matrix and shown, and the progress bar is hidden because a capture
	 * exists. A missing child or any other exception is printed and the view is left as it was.
	 */
	static void updateView(int index, Tabitem tabitem, Context ctx) {
		try {
			View view = llBrowserTabs.getChildAt(index);
			view.setTag(tabitem);
			ImageView imageViewWeb = (ImageView) view.findViewById(R.id.imageViewWeb);
			ProgressBar progress = (ProgressBar) view.findViewById(R.id.progress);
			if (tabitem.isShowProgressbar()) {
				progress.setVisibility(View.VISIBLE);
			} else {
				progress.setVisibility(View.GONE);
			}
			if (tabitem.getstr_path() != -1) {
				byte[] byteArray = databaseHelper.getScreenshot(tabitem.getstr_path());
				if (byteArray != null) {
					Bitmap bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
					Matrix rotateMatrix = new Matrix();
					Bitmap rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),
							rotateMatrix, false);
					imageViewWeb.setImageBitmap(rotatedBitmap);
				}
				progress.setVisibility(View.GONE);
				tabitem.setShowProgressbar(false);
			} else {
				imageViewWeb.setImageResource(R.drawable.white);
			}
			TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
			tvTitle.setText(tabitem.getStr_title());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Installs the history TextWatcher on the URL field, removing the earlier one first so only
	 * one is attached. No watcher is installed when the cursor is null or empty. The 1000-row cap
	 * is computed here, so UpdateHistoryCursorTask calls this again after each reload.
	 */
	public void SetTextChangedMethod() {
		if (historyWatcher != null) {
			browserURL.removeTextChangedListener(historyWatcher);
			historyWatcher = null;
		}
		if (cursor_history != null && cursor_history.getCount() > 0) {
			final int length = cursor_history.getCount() <= 1000 ? cursor_history.getCount() : 1000;
			historyWatcher = new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Filters only while ConsiderTextChanged is set and text exists; otherwise the
					// match is cleared and the dropdown closed.
					if (ConsiderTextChanged && s.length() > 0) {
						current_match = s.toString();
						history_url = new ArrayList<String>();
						history_title = new ArrayList<String>();
						if (cursor_history.getCount() > 0) {
							cursor_history.moveToFirst();
							try {
								// Visits the first length rows. With 3 history rows 3 are
								// checked; with 5000, 1000. Matching uses String.contains, so it is
								// case-sensitive. It stops once 5 suggestions are collected.
								for (int i = 0; i < length; i++) {
									if (cursor_history.getString(cursor_history.getColumnIndex("url")).contains(
											current_match)
											|| cursor_history.getString(cursor_history.getColumnIndex("title"))
													.contains(current_match)) {
										// Duplicates are detected by title, so of two rows with
										// the same title and different URLs only the first is
										// kept.
										if (!history_title.contains(cursor_history.getString(cursor_history
												.getColumnIndex("title")))) {
											history_url.add(cursor_history.getString(cursor_history
													.getColumnIndex("url")));
											history_title.add(cursor_history.getString(cursor_history
													.getColumnIndex("title")));
										}
									}
									cursor_history.moveToNext();
									if (history_title.size() == 5)
										break;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Moves URLs where the match appears earlier ahead of later ones
							// before the list is shown.
							getPrioritizedArray();
							if (history_title.size() == 0) {
								popupWindow.dismiss();
							} else {
								history_adapter = new URLHintAdapter1(RegularBrowserActivity.this,
										android.R.layout.simple_list_item_2, history_url, history_title);
								listViewUrls.setAdapter(history_adapter);
								// Shows the dropdown only while the cursor is visible, meaning the
								// user is editing. The 100 ms delayed run checks
								// ConsiderTextChanged again, so a page start in the meantime keeps
								// it hidden.
								if (popupWindow != null && browserURL.isCursorVisible())
									new Handler().postDelayed(new Runnable() {
										public void run() {
											if (ConsiderTextChanged) {
												popupWindow.showAsDropDown(browserURL, -5, 15);
												// Dims the page with an overlay while suggestions
												// are shown; the dismiss paths elsewhere clear it
												// with setForeground(null).
												layout_mainWebView.setForeground(getResources().getDrawable(
														R.drawable.transparent_bg));
											}
										}
									}, 100);
							}
						} else {
							popupWindow.dismiss();
						}
					} else {
						current_match = "";
						popupWindow.dismiss();
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					if (s.toString().equals("")) {
						popupWindow.dismiss();
					}
				}

				@Override
				public void afterTextChanged(Editable s) {
					if (s.toString().equals("")) {
						popupWindow.dismiss();
					}
				}
			};
			browserURL.addTextChangedListener(historyWatcher);
		}
	}

	/**
	 * Builds the suggestion dropdown around a ListView. It is not focusable, so the URL field
	 * keeps focus and the keyboard while it is shown, and it spans the full width. onCreate calls
	 * this before any listener that uses popupWindow is registered.
	 */
	public void popupWindowUrls() {

		listViewUrls = new ListView(this);
		listViewUrls.setDivider(null);
		listViewUrls.setBackgroundColor(Color.parseColor("white"));
		popupWindow = new PopupWindow(this);
		popupWindow.setFocusable(false);
		popupWindow.setWidth(LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
		popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popupWindow.setContentView(listViewUrls);
	}

	/**
	 * Collects each tab's current URL into Starting.webURLs and stores the list under "webURLs"
	 * only when it has entries; onCreate reads the same key back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mainWebViewFlipper != null) {
			SaveOpenedURLs();
			if (Starting.webURLs.size() > 0) {
				outState.putStringArrayList("webURLs", Starting.webURLs);
			}
		}
	}

	/**
	 * Sets the static context, restores saved URLs, picks the start-page image, builds the start
	 * HTML, wires every view and listener, starts the history load and recreates the saved tabs.
	 * The order matters: popupWindowUrls runs before any tab is created, because createNewWebView
	 * calls popupWindow.isShowing.
	 */
	@Override
	@SuppressLint({ "SetJavaScriptEnabled", "HandlerLeak" })
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		thisContext = this;
		Log.e("", "on create");
		if (savedInstanceState != null) {
			Starting.webURLs = savedInstanceState.getStringArrayList("webURLs");
		}
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		String pic_path = "file:///android_asset/browser_defaultpage_image.png";
		// The screen_type resource selects the asset: "phone" picks a density folder, the two
		// tablet types use fixed folders, and any other density or type keeps the root asset path.
		String device_type = getResources().getString(R.string.screen_type);
		if (device_type.equalsIgnoreCase("phone")) {
			switch (metrics.densityDpi) {
			case DisplayMetrics.DENSITY_LOW:
				pic_path = "file:///android_asset/ldpi/browser_defaultpage_image.png";
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				pic_path = "file:///android_asset/mdpi/browser_defaultpage_image.png";
				break;
			case DisplayMetrics.DENSITY_HIGH:
				pic_path = "file:///android_asset/hdpi/browser_defaultpage_image.png";
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				pic_path = "file:///android_asset/xhdpi/browser_defaultpage_image.png";
				break;
			case DisplayMetrics.DENSITY_XXHIGH:
				pic_path = "file:///android_asset/xxhdpi/browser_defaultpage_image.png";
				break;

			default:
				break;
			}
		} else if (device_type.equalsIgnoreCase("7-inch-tablet")) {
			pic_path = "file:///android_asset/large-mdpi/browser_defaultpage_image.png";
		} else if (device_type.equalsIgnoreCase("10-inch-tablet")) {
			pic_path = "file:///android_asset/xlarge-mdpi/browser_defaultpage_image.png";
		}
		SharedPreferences preferences = getSharedPreferences(GlobalApplication.PREFS_NAME, Context.MODE_PRIVATE);
		// Saved branding JSON in "BrandingInfo" replaces the density image with the branding logo;
		// the rest of the page is the same in both branches.
		if (!preferences.getString("BrandingInfo", "").isEmpty()) {
			Branding branding = new Gson().fromJson(preferences.getString("BrandingInfo", ""), Branding.class);
			strHtml = "<html> "
					+ "<body style='margin: 0; padding: 0'> "
					+ "<div> "
					+ "<table width='100%'> "
					+ "<tr> "
					+ "<td width='100%' ><img src='"
					+ branding.getLogo()
					+ "' alt='LogMeOnce'/></td> "
					+ "</tr> "
					+ "</table> "
					+ "<br /> <br /> <br /> "
					+ "<table align='center'> "
					+ "<tr> "
					+ "<td width='100%' align='center'><img src='file:///android_asset/regular_browser.png' alt='LogMeOnce' /></td> "
					+ "</tr> "
					+ "</table> "
					+ "<table align='center'> "
					+ "<tr> "
					+ "<td style=' color:#B8B8B8; font-weight: bold;'> Browser </td> "
					+ "</tr> "
					+ "</table> "
					+ "</div> "
					+ "</body> "
					+ "</html>";
		} else {
			strHtml = "<html> "
					+ "<body style='margin: 0; padding: 0'> "
					+ "<div> "
					+ "<table width='100%'> "
					+ "<tr> "
					+ "<td width='100%' ><img src='"
					+ pic_path
					+ "' alt='LogMeOnce'/></td> "
					+ "</tr> "
					+ "</table> "
					+ "<br /> <br /> <br /> "
					+ "<table align='center'> "
					+ "<tr> "
					+ "<td width='100%' align='center'><img src='file:///android_asset/regular_browser.png' alt='LogMeOnce' /></td> "
					+ "</tr> "
					+ "</table> "
					+ "<table align='center'> "
					+ "<tr> "
					+ "<td style=' color:#B8B8B8; font-weight: bold;'> Browser </td> "
					+ "</tr> "
					+ "</table> "
					+ "</div> "
					+ "</body> "
					+ "</html>";
		}
		databaseHelper = new SimpleDatabaseHelper(getApplicationContext());
		settings = getSharedPreferences("LogmeOncePref", 0);

		initBasecontrols(R.layout.browser_new, R.layout.fan);
		adView = (AdView) findViewById(R.id.adViewGoogle);
		// Hides the ad view when ads are off; otherwise requests an ad right away.
		if (!GlobalApplication.showAds) {
			adView.setVisibility(View.GONE);
		} else {
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}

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
		// list_tabs is static, so Tabitems from an earlier instance are cleared to match the new,
		// empty flipper.
		list_tabs.clear();
		params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		LinearLayout fanmenu = (LinearLayout) findViewById(R.id.fanmenu);
		fanmenu.setOnClickListener(new OnClickListener() {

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
		mainWebViewFlipper.setMeasureAllChildren(false);
		countElementsCarousel = (TextView) findViewById(R.id.count_carousel_browser);

		urlPanel = (LinearLayout) findViewById(R.id.url_panel);
		progressURL = (ProgressBar) findViewById(R.id.progress_bar_url);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		browserURL = (EditText) findViewById(R.id.browser_url);

		popupWindowUrls();
		// The cursor is static and is nulled in onDestroy. When it survives, the watcher is
		// attached at once; otherwise the task loads it and attaches the watcher when it finishes.
		if (cursor_history == null) {
			new UpdateHistoryCursorTask().execute();
		} else {
			SetTextChangedMethod();
		}

		session = (ImageView) findViewById(R.id.open_carousel_browser_button);
		btn_menu = (LinearLayout) findViewById(R.id.btn_menu);

		// Recreates one tab per saved URL, each appended at the current child count. A null or
		// about:blank entry becomes a blank tab. Any other entry is titled by its host, or by the
		// whole string when Uri finds no host. numberOpenedPage is then -1, so a later pending URL
		// gets a new tab.
		if (Starting.webURLs != null) {
			for (int i = 0; i < Starting.webURLs.size(); i++) {
				indexOfCurrentWebViewold = llBrowserTabs.getChildCount();
				indexOfSelectedWebView = indexOfCurrentWebViewold;
				layout_mainWebView.setForeground(null);
				ConsiderTextChanged = false;
				if (Starting.webURLs.get(i) == null || Starting.webURLs.get(i).equals("about:blank")) {
					createNewWebView("about:blank", getResources().getString(R.string.blank_tab), false,
							indexOfCurrentWebViewold);
				} else {
					createNewWebView(Starting.webURLs.get(i), Uri.parse(Starting.webURLs.get(i)).getHost() != null
							? Uri.parse(Starting.webURLs.get(i)).getHost() : Starting.webURLs.get(i),
							false, indexOfCurrentWebViewold);
				}
			}
			numberOpenedPage = -1;
		}

		edSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// Runs find-in-page on every edit through findAllAsync, looked up by reflection. If
			// that throws, it falls back to findAll plus setFindIsUp, creating a MyWebView first
			// when none exists. Match counts arrive in the FindListener set in createNewWebView.
			@Override
			public void afterTextChanged(Editable s) {
				try {
					Method m = WebView.class.getMethod("findAllAsync", String.class);
					m.invoke(mainWebView, edSearch.getText().toString());
				} catch (Throwable e) {
					if (mainWebView == null) {
						mainWebView = new MyWebView(RegularBrowserActivity.this);
					}
					mainWebView.findAll(edSearch.getText().toString());
					try {
						Method m = WebView.class.getMethod("setFindIsUp", Boolean.TYPE);
						m.invoke(mainWebView, true);
					} catch (Throwable ignored) {
					}
					mainWebView.findFocus();
				}
			}
		});

		browserURL.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The Enter key or a DONE, NEXT or GO action submits the text; empty text only
				// hides the keyboard. It returns true, so every editor action is consumed.
				if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
						|| (actionId == EditorInfo.IME_ACTION_DONE)
						|| (actionId == EditorInfo.IME_ACTION_NEXT) || (actionId == EditorInfo.IME_ACTION_GO)) {
					if (!v.getText().toString().equals("") && mainWebView != null) {
						openLink = false;
						ExexuteEnter(v.getText().toString(), getApplicationContext());
					} else {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(browserURL.getWindowToken(), 0);
					}
				}
				return true;
			}
		});
		browserURL.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					layout_mainWebView.setForeground(getResources().getDrawable(R.drawable.transparent_bg));
				}
			}
		});

		browserURL.setOnClickListener(new OnClickListener() {

			// An empty field turns suggestions on and shows the keyboard. On a filled field, the
			// first tap selects everything with no cursor and suggestions off, and the second
			// shows the cursor and turns suggestions on. onceClicked is reset by ExexuteEnter and
			// by tab taps.
			@Override
			public void onClick(View v) {
				if (browserURL.getText().toString().length() == 0) {
					ConsiderTextChanged = true;
					browserURL.setCursorVisible(true);
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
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
				layout_mainWebView.setForeground(getResources().getDrawable(R.drawable.transparent_bg));
			}
		});
		browserURL.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Delete on an already empty field re-enables suggestions and shows the cursor;
				// returning false lets the key still reach the field.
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
		stopReloadURL.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				savedUrl = browserURL.getText().toString();
				if (!browserURL.getText().toString().equals("")) {
					if (stopReloadURL.getDrawable().getConstantState() == getResources().getDrawable(
							R.drawable.stop_loading_url).getConstantState()) {
						mainWebView.stopLoading();
						if (!isCreateScreenshot) {
							Handler screenshotHandler = new Handler();
							screenshotHandler.postDelayed(screenshotRunnable, 8000);
							isCreateScreenshot = true;
						}
						stopReloadURL.setImageResource(R.drawable.reload_url);
					} else {
						if (savedUrl != null) {
							mainWebView.getSettings().setDefaultFontSize(webview_default_font_size);
							mainWebView.loadUrl(savedUrl);
						}
						stopReloadURL.setImageResource(R.drawable.stop_loading_url);
					}
				}
			}
		});

		session.setOnClickListener(new OnClickListener() {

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
		btn_menu.setOnClickListener(new OnClickListener() {

			@Override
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
	 * Queries two history cursors off the main thread (flag false and true) and swaps them in on
	 * the main thread, the second into Browser.cursor_history. A previous cursor is closed only
	 * when it is a different object. The watcher is then reinstalled so its row cap follows the
	 * new count.
	 */
	public class UpdateHistoryCursorTask extends AsyncTask<Void, Void, Void> {
		Cursor external_cursor, internal_browser;

		@Override
		protected Void doInBackground(Void... params) {
			external_cursor = (Cursor) BookmarksProviderWrapper.getStockHistory(RegularBrowserActivity.this
					.getContentResolver(), RegularBrowserActivity.this, false);
			internal_browser = (Cursor) BookmarksProviderWrapper.getStockHistory(RegularBrowserActivity.this
					.getContentResolver(), RegularBrowserActivity.this, true);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			Cursor oldInternal = Browser.cursor_history;
			Cursor oldExternal = cursor_history;
			Browser.cursor_history = internal_browser;
			cursor_history = external_cursor;
			if (oldInternal != null && oldInternal != internal_browser)
				oldInternal.close();
			if (oldExternal != null && oldExternal != external_cursor)
				oldExternal.close();
			SetTextChangedMethod();
		}
	}

	public void onLowmemory() {
		Runtime.getRuntime().gc();
	}

	/**
	 * Records the new screen height. A dropdown that was showing is dismissed and shown again
	 * anchored to the URL field, so it is placed for the new layout.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		GlobalApplication.heightOfDevice = dm.heightPixels;
		boolean isDismissed = false;
		if (popupWindow != null) {
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
				layout_mainWebView.setForeground(null);
				isDismissed = true;
			}
			if (isDismissed) {
				popupWindow.showAsDropDown(browserURL, -5, 15);
				layout_mainWebView.setForeground(getResources().getDrawable(R.drawable.transparent_bg));
			}
		}
	}

	/**
	 * Shows the overflow menu for the browser; the listener is set after show, which still works
	 * because item clicks come later. New tabs are refused once more than 9 exist, so 9 tabs may
	 * grow to 10, while 10 shows the limit alert.
	 */
	public void initiatePopupMenu(final Activity activity, View view) {
		PopupMenu popupMenu = new PopupMenu(activity, view);
		popupMenu.getMenuInflater().inflate(R.menu.popup_regular_browser_menu, popupMenu.getMenu());
		popupMenu.show();
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				case R.id.menuLogin:
					ShowAlertForLogin(activity);

					break;
				case R.id.miAddNewTab:
					if (list_tabs.size() > 9) {
						showAlertDialog(activity);
					} else {
						addNewEmptyTab();
					}
					break;
				case R.id.miFindInPage:
					llFind.setVisibility(View.VISIBLE);
					break;
				case R.id.miBookMarks:
					if (llBottomNavBar.getVisibility() == View.GONE) {
						Animation slide_up = AnimationUtils.loadAnimation(RegularBrowserActivity.this,
								R.anim.slide_up_in);
						slide_up.setAnimationListener(new AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								LinearLayout.LayoutParams linear_layoutParams = new LinearLayout.LayoutParams(
										LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
								linear_layoutParams.bottomMargin = 0;
								llBrowserShortcuts.setLayoutParams(linear_layoutParams);
								llBottomNavBar.setVisibility(View.VISIBLE);
							}

						});
						llBottomNavBar.startAnimation(slide_up);
					}
					break;
				// Opens the side drawer, expands the help section when collapsed and saves that
				// state, then posts a scroll to the bottom so it runs after the drawer lays out.
				// drawerLayout, preferences, logmeonce, img_logmeonce and scroll_left_menu come
				// from the base class.
				case R.id.miHelp:
					popupMenu.dismiss();
					drawerLayout.openDrawer(drawerView);
					Editor editor = preferences.edit();
					if (logmeonce.getVisibility() == View.GONE) {
						editor.putString("appLogMeOnceExpandMenu", "close");
						logmeonce.setVisibility(View.VISIBLE);
						img_logmeonce.setImageResource(R.drawable.sectionarrow_down);
					}
					editor.commit();
					scroll_left_menu.post(new Runnable() {

						@Override
						public void run() {
							scroll_left_menu.fullScroll(View.FOCUS_DOWN);
						}
					});
					break;
				case R.id.miRecentTabs:
					drawBrowserWithSession();
					llTabs.setVisibility(View.VISIBLE);
					break;
				}
				return true;
			}
		});
	}

	/**
	 * Asks whether to bring the open tabs to LogMeOnceActivity before switching to it and
	 * finishing this activity. Yes saves the tab URLs first and stores import=true in
	 * "import_tabs"; No stores false. The dialog cannot be cancelled, so one of the two is chosen.
	 */
	public static void ShowAlertForLogin(final Activity activity) {
		final SharedPreferences preferences = activity.getSharedPreferences("import_tabs", 0);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(activity.getResources().getString(R.string.do_you_want_to_bring_over_tabs))
				.setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						SaveOpenedURLs();
						preferences.edit().putBoolean("import", true).commit();
						activity.startActivity(new Intent(activity, LogMeOnceActivity.class));
						activity.finish();
					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						preferences.edit().putBoolean("import", false).commit();
						activity.startActivity(new Intent(activity, LogMeOnceActivity.class));
						activity.finish();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Rebuilds Starting.webURLs from the flipper, one entry per tab in order. An existing list is
	 * cleared in place rather than replaced, so any other holder of it sees the change. An entry
	 * is null for a WebView that has no URL yet.
	 */
	public static void SaveOpenedURLs() {
		if (mainWebViewFlipper != null) {
			if (Starting.webURLs != null)
				Starting.webURLs.clear();
			else
				Starting.webURLs = new ArrayList<String>();
			for (int i = 0; i < mainWebViewFlipper.getChildCount(); i++) {
				WebView webview = (WebView) mainWebViewFlipper.getChildAt(i);
				Starting.webURLs.add(webview.getUrl());
			}
		}
	}

	/**
	 * resumeTimers acts on all WebViews, so a throwaway WebView is used to call it and is then
	 * destroyed. A pending recent-tabs request opens the strip once. Cookies are cleared when
	 * saving them is off, and drawBrowser opens a pending URL or reshows a tab before the
	 * displayed WebView is resumed.
	 */
	@Override
	protected void onResume() {
		WebView webView = new WebView(this);
		webView.resumeTimers();
		webView.destroy();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		GlobalApplication.heightOfDevice = dm.heightPixels;
		if (GlobalApplication.recentTabs) {
			drawBrowserWithSession();
			llTabs.setVisibility(View.VISIBLE);
			GlobalApplication.recentTabs = false;
		}
		sendBroadcast(new Intent(BROADCAST_RESUME));
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		if (!prefs.getBoolean("isSaveCookie", true))
			Setting.clearCookie(getApplicationContext());

		urlPanel.measure(0, 0);
		if (originalheight == 0) {
			originalheight = urlPanel.getMeasuredHeight();
		}

		drawBrowser();
		try {
			WebView webview = (WebView) mainWebViewFlipper.getCurrentView();
			if (webview != null) {
				// Calls onResume on MyWebView by reflection; any failure is printed and the rest
				// of onResume still runs.
				Class.forName("customview.MyWebView").getMethod("onResume", new Class[0]).invoke(webview, new Object[0]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onResume();
	}

	/**
	 * Opens the pending loadUrl or shows an existing tab. A single tab still at about:blank is
	 * reused as tab 0. A set numberOpenedPage reuses that tab. Otherwise a new tab is titled with
	 * the URL's host, or with the whole URL when URI parsing fails. For example, LoadUrl into one
	 * blank tab loads tab 0, while with two open tabs it adds a third. With no pending URL the
	 * last tab is shown, or a blank one is created if none exist.
	 */
	private void drawBrowser() {
		if (loadUrl != null) {
			if (mainWebViewFlipper.getChildCount() == 1
					&& ((WebView) mainWebViewFlipper.getChildAt(0)).getUrl().equals("about:blank")) {
				numberOpenedPage = 0;
				setAlreadyOpenedSite(numberOpenedPage);
				mainWebView.getSettings().setDefaultFontSize(webview_default_font_size);
				mainWebView.loadUrl("about:blank");
				mainWebView.loadUrl(loadUrl);
				numberOpenedPage = -1;
			} else if (numberOpenedPage != -1) {
				setAlreadyOpenedSite(numberOpenedPage);
				mainWebView.getSettings().setDefaultFontSize(webview_default_font_size);
				mainWebView.loadUrl("about:blank");
				mainWebView.loadUrl(loadUrl);
				numberOpenedPage = -1;
			} else {
				isCreateScreenshot = false;
				indexOfCurrentWebViewold = llBrowserTabs.getChildCount();
				indexOfSelectedWebView = indexOfCurrentWebViewold;
				try {
					createNewWebView(loadUrl, new URI(loadUrl).getHost(), true, indexOfCurrentWebViewold);
				} catch (URISyntaxException e) {
					e.printStackTrace();
					createNewWebView(loadUrl, loadUrl, true, indexOfCurrentWebViewold);
				}
			}

			loadUrl = null;
		} else {
			if (mainWebViewFlipper.getChildCount() != 0) {
				setAlreadyOpenedSite(mainWebViewFlipper.getChildCount() - 1);
			} else {
				addNewEmptyTab();
			}
		}
	}

	/**
	 * The new tab will sit at list_tabs.size() once appended, so that index is passed for its
	 * indicator.
	 */
	private void addNewEmptyTab() {
		isCreateScreenshot = false;
		isnewtabcreated = true;
		createNewWebView("about:blank", getResources().getString(R.string.blank_tab), false, list_tabs.size());
	}

	/**
	 * Creates, configures and appends a tab, then shows it. Existing WebViews are paused first.
	 * The new WebView gets its listeners, is added to the flipper and displayed, and the URL field
	 * is synced before the content loads. The Tabitem and thumbnail are appended last, so the
	 * flipper, list_tabs and llBrowserTabs keep the same length and order.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void createNewWebView(String url, String host_name, boolean showProgressBar, int indexSetIndicator) {
		PauseAllWebviews();
		Log.e("", "creating new window for " + url);
		mainWebView = (MyWebView) ((LayoutInflater) getSystemService("layout_inflater")).inflate(
				R.layout.simple_webview, null).findViewById(R.id.webView1);
		if (webview_default_font_size == 0) {
			webview_default_font_size = mainWebView.getSettings().getDefaultFontSize();
		}
		mainWebView.getSettings().setUseWideViewPort(false);
		mainWebView.getSettings().setBuiltInZoomControls(true);
		// Hardware layers from KitKat on, software layers on older versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			mainWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		else
			mainWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		mainWebView.getSettings().setSupportZoom(true);
		mainWebView.getSettings().setDisplayZoomControls(false);
		mainWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mainWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		mainWebView.setFindListener(new FindListener() {

			@Override
			public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
				if (isDoneCounting)
					if (numberOfMatches > 0) {
						if (totFindCounts != numberOfMatches)
							totFindCounts = numberOfMatches;
						if (findCount < 1)
							findCount = 1;
						tvSearchCounts.setText(findCount + "/" + (totFindCounts));
					} else {
						tvSearchCounts.setText("");
					}

			}
		});
		// Closes the find bar and clears its text so the new tab does not keep the earlier search.
		ivDone.callOnClick();
		registerForContextMenu(mainWebView);

		((MyWebView) mainWebView).setOnScrollChangedCallback(new MyWebView.OnScrollChangedCallback() {

			@Override
			public void onScroll(int l, int t, int oldl, int oldt) {
				if (t < oldt) {
					if (llBottomNavBar.getVisibility() == View.GONE) {
						Animation slide_up = AnimationUtils.loadAnimation(RegularBrowserActivity.this,
								R.anim.slide_up_in);
						slide_up.setAnimationListener(new AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								LinearLayout.LayoutParams linear_layoutParams = new LinearLayout.LayoutParams(
										LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
								linear_layoutParams.bottomMargin = 0;
								llBrowserShortcuts.setLayoutParams(linear_layoutParams);
								llBottomNavBar.setVisibility(View.VISIBLE);
							}

						});
						llBottomNavBar.startAnimation(slide_up);
					}
				} else {
					if (llBottomNavBar.getVisibility() == View.VISIBLE) {
						Animation slide_down = AnimationUtils.loadAnimation(RegularBrowserActivity.this,
								R.anim.slide_down_out);
						slide_down.setAnimationListener(new AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								llBottomNavBar.setVisibility(View.GONE);
							}
						});
						llBottomNavBar.startAnimation(slide_down);
					}
				}
			}
		});

		// Handles fullscreen custom views and page events for this tab. Only one custom view is
		// shown at a time; a second request is told at once that it is hidden. While one is shown,
		// the tab strip, bars, flipper and ads are hidden and the view fills customViewContainer.
		mWebChromeClient = new WebChromeClient() {
			private View mVideoProgressView;

			@Override
			public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
				onShowCustomView(view, callback);
			}

			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {
				if (mCustomView != null) {
					callback.onCustomViewHidden();
					return;
				}
				mCustomView = view;
				llTabs.setVisibility(View.GONE);
				llBottomNavBar.setVisibility(View.GONE);
				urlPanel.setVisibility(View.GONE);
				mainWebViewFlipper.setVisibility(View.GONE);
				adView.setVisibility(View.GONE);
				customViewContainer.setVisibility(View.VISIBLE);
				customViewContainer.addView(view);
				customViewCallback = callback;
			}

			@Override
			public View getVideoLoadingProgressView() {

				if (mVideoProgressView == null) {
					LayoutInflater inflater = LayoutInflater.from(RegularBrowserActivity.this);
					mVideoProgressView = inflater.inflate(R.layout.video_progress, null);
				}
				return mVideoProgressView;
			}

			@Override
			public void onHideCustomView() {
				super.onHideCustomView();
				if (mCustomView == null)
					return;
				llBottomNavBar.setVisibility(View.VISIBLE);
				urlPanel.setVisibility(View.VISIBLE);
				mainWebViewFlipper.setVisibility(View.VISIBLE);
				customViewContainer.setVisibility(View.GONE);
				mCustomView.setVisibility(View.GONE);
				adView.setVisibility(View.VISIBLE);
				customViewContainer.removeView(mCustomView);
				customViewCallback.onCustomViewHidden();
				mCustomView = null;
			}

			@JavascriptInterface
			public void onProgressChanged(WebView view, int newProgress) {
				// The bar stays at 0 while the start page shows (empty field, no shortcut link)
				// and resets to 0 at 100 percent.
				if (browserURL.getText().toString().isEmpty() && !openLink) {
					progressURL.setProgress(0);
				} else {
					progressURL.setProgress(newProgress);
				}
				if (newProgress == 100) {
					progressURL.setProgress(0);
				}
				super.onProgressChanged(view, newProgress);
			}

			@JavascriptInterface
			@Override
			public void onConsoleMessage(final String message, final int lineNumber, final String sourceID) {
				Log.d("MyApplication browser", message + " -- From line " + lineNumber + " of " + sourceID);
			}

			@JavascriptInterface
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				Log.i("alert", message);
				return super.onJsAlert(view, url, message, result);
			};

			@Override
			@JavascriptInterface
			public void onReceivedTitle(WebView view, String title) {
				setTitle(String.format(getResources().getString(R.string.ApplicationNameUrl), title));
				startHistoryUpdaterRunnable(title, view.getUrl(), view.getOriginalUrl());
				super.onReceivedTitle(view, title);
			}

			// Forwards to openFileChooser1, which asks for images whatever type the page accepts.
			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
				openFileChooser1(uploadMsg, "");
			}
		};

		mainWebView.setWebChromeClient(mWebChromeClient);

		mainWebView.setOnTouchListener(new View.OnTouchListener() {

			@SuppressLint("ClickableViewAccessibility")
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
				} else
					return false;
			}
		});
		mainWebView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		GlobalApplication.setAgentForWebView(mainWebView, RegularBrowserActivity.this);
		// Tag numbers rise with each WebView and are only reset by close-all, so after a removal
		// they no longer equal flipper indexes.
		mainWebView.setTag(indexOfWebView++);
		tags.add((int) mainWebView.getTag());
		mainWebViewFlipper.addView(mainWebView);
		mainWebViewFlipper.setDisplayedChild(mainWebViewFlipper.getChildCount() - 1);
		countElementsCarousel.setVisibility(View.VISIBLE);
		countElementsCarousel.setText(String.valueOf(mainWebViewFlipper.getChildCount()));
		// For a real URL the field is updated only when it already holds text or a shortcut link
		// is opening; a blank tab clears it.
		if (!url.equals("about:blank")) {
			browserURL.setCursorVisible(true);
			if (!browserURL.getText().toString().isEmpty() || openLink) {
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

			@JavascriptInterface
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			@Override
			@JavascriptInterface
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.e("page started", "Start Page");
				GlobalApplication.setAgentForWebView(mainWebView, RegularBrowserActivity.this);
				if (!url.equals("about:blank")) {
					layout_mainWebView.setForeground(null);
					llBrowserShortcuts.setVisibility(View.GONE);
					llBottomNavBar.setVisibility(View.GONE);
					stopReloadURL.setBackgroundResource(R.drawable.stop_loading_url);
					stopReloadURL.setImageResource(R.drawable.stop_loading_url);
					if (!browserURL.getText().toString().isEmpty() || openLink) {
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

			@Override
			@JavascriptInterface
			public void onPageFinished(WebView view, String url) {
				Log.e("", "on Page finish");
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
					layout_mainWebView.setForeground(null);
				}
				browserURL.setSelected(false);
				stopReloadURL.setBackgroundResource(R.drawable.reload_url);
				stopReloadURL.setImageResource(R.drawable.reload_url);
				if (mainWebView != null)
					savedUrl = mainWebView.getUrl();
				if (!url.equals("about:blank")) {
					llBrowserShortcuts.setVisibility(View.GONE);
					Handler screenshotHandler = new Handler();
					screenshotHandler.postDelayed(screenshotRunnable, 8000);
					isCreateScreenshot = true;
				} else {
					llBrowserShortcuts.setVisibility(View.VISIBLE);
					llBottomNavBar.setVisibility(View.GONE);
				}

				if (!tvAddNewTab.isEnabled()) {
					tvAddNewTab.setEnabled(true);
				}

			}
		});

		// about:blank and the empty string both load the start-page HTML at the larger font, with
		// about:blank as base URL, the same string the rest of the class compares against to
		// recognise the start page. Any other URL loads at the default size after about:blank.
		if (url.equals("about:blank")) {
			mainWebView.getSettings().setDefaultFontSize(
					(int) getResources().getDimension(R.dimen.regular_browser_font_size));
			mainWebView.loadDataWithBaseURL("about:blank", strHtml, "text/html", "UTF-8", null);
			browserURL.setText("");
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
				layout_mainWebView.setForeground(null);
			}
		} else if (url.isEmpty()) {
			mainWebView.getSettings().setDefaultFontSize(
					(int) getResources().getDimension(R.dimen.regular_browser_font_size));
			mainWebView.loadDataWithBaseURL("about:blank", strHtml, "text/html", "UTF-8", null);
		} else if (!url.isEmpty()) {
			mainWebView.getSettings().setDefaultFontSize(webview_default_font_size);
			browserURL.setText(url);
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
				layout_mainWebView.setForeground(null);
			}
			mainWebView.loadUrl("about:blank");
			mainWebView.loadUrl(url);
		}
		// Blank tabs always get the blank-tab title and no progress bar, whatever the caller
		// passed.
		if (url.equals("about:blank")) {
			host_name = getResources().getString(R.string.blank_tab);
			showProgressBar = false;
		}
		// -1 marks a tab with no stored screenshot yet.
		Tabitem tabitem = new Tabitem(-1, host_name, showProgressBar, url, false);
		list_tabs.add(tabitem);
		addView(tabitem);
		setIndicator(indexSetIndicator);
	}

	/**
	 * Keeps the upload callback and opens a chooser for openable images; acceptType is not used.
	 * onActivityResult answers the callback under FILECHOOSER_RESULTCODE.
	 */
	public void openFileChooser1(ValueCallback<Uri> uploadMsg, String acceptType) {
		mUploadMessage = uploadMsg;
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType("image/*");

		startActivityForResult(Intent.createChooser(i, "Image Browser"), FILECHOOSER_RESULTCODE);
	}

	/**
	 * Records a visit and reloads the history cursor. When the URL starts with the fixed prefix,
	 * only the text after it is stored. A null or empty URL records nothing.
	 */
	private void startHistoryUpdaterRunnable(String title, String url, String originalUrl) {
		if (url != null && url.length() > 0) {
			if (url.startsWith("http://www.google.com/gwt/x?u=")) {
				url = url.substring("http://www.google.com/gwt/x?u=".length());
			}
			Log.e("startHistoryUpdaterRunnable", url + "");
			BookmarksProviderWrapper.updateHistory(getContentResolver(), title, url, originalUrl, this, false);
			new UpdateHistoryCursorTask().execute();
		}
	}

	private Runnable screenshotRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				if (indexOfSelectedWebView != -1) {
					int str_path = -1;
					byte[] byteArray;
					WebView webview = (WebView) mainWebViewFlipper.getChildAt(indexOfSelectedWebView);
					try {
						Picture picture = webview.capturePicture();
						if (picture.getHeight() > 0 && picture.getWidth() > 0) {
							Bitmap b = Bitmap.createBitmap(picture.getWidth(), 400, Bitmap.Config.ARGB_4444);
							Canvas c = new Canvas(b);
							picture.draw(c);
							ByteArrayOutputStream stream = new ByteArrayOutputStream();
							b.compress(Bitmap.CompressFormat.PNG, 100, stream);
							byteArray = stream.toByteArray();
							str_path = indexOfSelectedWebView;
							databaseHelper.addPhoto(indexOfSelectedWebView, byteArray);
							b.recycle();
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					URL url = null;
					try {
						url = new URL(webview.getUrl());
					} catch (Exception e) {
						e.printStackTrace();
					}
					Tabitem tabitem;
					// An empty host gives a blank tab with no screenshot. A URL that fails to
					// parse leaves url null, and the outer catch then ends the run with no tab
					// update.
					if (url.getHost().trim().isEmpty()) {
						str_path = -1;
						tabitem = new Tabitem(str_path, getResources().getString(R.string.blank_tab), false, "", false);
					} else {
						tabitem = new Tabitem(str_path, url.getHost(), true, webview.getUrl(), false);
					}
					// Replaces the item at indexOfSelectedWebView when it is
					// within list_tabs. Otherwise it appends a new item and a new tab view.
					if (indexOfSelectedWebView < list_tabs.size()) {
						list_tabs.set(indexOfSelectedWebView, tabitem);
						updateView(indexOfSelectedWebView, tabitem, getApplicationContext());
					} else {
						list_tabs.add(tabitem);
						addView(tabitem);
						setIndicator(indexOfSelectedWebView);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Shows the tab at number and makes it mainWebView. The field shows its URL with the cursor at
	 * the start, or is emptied for about:blank, and the URL is kept for reload. A WebView with no
	 * URL throws, and the exception is printed, leaving the field unchanged.
	 */
	private void setAlreadyOpenedSite(int number) {
		isCreateScreenshot = true;
		mainWebViewFlipper.setDisplayedChild(number); // keep mainWebViewFlipper
														// in sync
		mainWebView = (WebView) mainWebViewFlipper.getChildAt(number);
		try {
			if (!mainWebView.getUrl().equals("about:blank")) {
				browserURL.setText(mainWebView.getUrl());
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
					layout_mainWebView.setForeground(null);
				}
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
	 * Shows the tab strip only when at least one tab exists.
	 */
	private void drawBrowserWithSession() {
		if (mainWebViewFlipper.getChildCount() != 0) {
			llTabs.setVisibility(View.VISIBLE);
		} else {
			llTabs.setVisibility(View.GONE);
		}
	}

	public boolean inCustomView() {
		return (mCustomView != null);
	}

	public void hideCustomView() {
		mWebChromeClient.onHideCustomView();
	}

	@Override
	public void onBackPressed() {
		// A visible cursor is hidden. A custom view, popup or fullscreen is left first; only when
		// none applies and the cursor was hidden is finish() called.
		boolean cursorWasVisible = browserURL.isCursorVisible();
		if (cursorWasVisible)
			browserURL.setCursorVisible(false);
		if (inCustomView()) {
			hideCustomView();
		} else if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		} else if (isfullscreen) {
			isfullscreen = false;
			urlPanel.setVisibility(View.VISIBLE);
		} else if (!cursorWasVisible) {
			finish();
		}
		// The page overlay is cleared on every back press, whichever branch ran.
		layout_mainWebView.setForeground(null);
	}

	/**
	 * Clears cache and cookies when the settings turn saving off. The static cursor is closed and
	 * nulled, so the next onCreate loads history again.
	 */
	@Override
	protected void onDestroy() {
		if (!prefs.getBoolean("isSaveCache", true))
			Setting.clearCache(getApplicationContext());
		if (!prefs.getBoolean("isSaveCookie", true))
			Setting.clearCookie(getApplicationContext());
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
		switch (item.getItemId()) {
		case MENU_SHOW_BOOKMARKS:
			openBookmarksHistoryActivity();
			return true;
		case MENU_ADD_BOOKMARK:
			openAddBookmarkDialog();
			return true;
		case MENU_EXIT:
			closeOptionsMenu();
			return true;
		}

		return super.onMenuItemSelected(featureId, item);
	}

	private void openAddBookmarkDialog() {
		Intent i = new Intent(this, EditBookmarkActivity.class);
		i.putExtra("EXTRA_ID_BOOKMARK_ID", -1L);
		i.putExtra("EXTRA_ID_BOOKMARK_TITLE", mainWebView.getTitle());
		i.putExtra("EXTRA_ID_BOOKMARK_URL", mainWebView.getUrl());
		i.putExtra("isPrivate", false);
		startActivity(i);
	}

	private void openBookmarksHistoryActivity() {
		Intent i = new Intent(this, BookmarksHistoryActivity.class);
		i.putExtra("isPrivate", false);
		startActivityForResult(i, OPEN_BOOKMARKS_HISTORY_ACTIVITY);
	}

	/**
	 * For the file chooser, a cancelled result or missing data passes null, so the page still gets
	 * an answer. The callback is then cleared so it is answered once.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == OPEN_BOOKMARKS_HISTORY_ACTIVITY) {
			if (data != null) {
				Bundle b = data.getExtras();
				if (b != null) {
					b.getBoolean("EXTRA_ID_NEW_TAB");
				}
			}
		} else if (requestCode == FILECHOOSER_RESULTCODE) {
			if (mUploadMessage == null)
				return;
			Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;
		}

	}

	/**
	 * Pauses every tab, signals the pause, forgets the current match and closes the dropdown and
	 * keyboard before the base class pauses.
	 */
	@Override
	protected void onPause() {
		PauseAllWebviews();
		sendBroadcast(new Intent(BROADCAST_PAUSE));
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
	 * Calls MyWebView.onPause on each tab by reflection; the first failure stops the loop and is
	 * printed.
	 */
	void PauseAllWebviews() {
		try {
			if (mainWebViewFlipper != null) {
				for (int i = 0; i < mainWebViewFlipper.getChildCount(); i++) {
					WebView webview = (WebView) mainWebViewFlipper.getChildAt(i);
					Class.forName("customview.MyWebView").getMethod("onPause", new Class[0])
							.invoke(webview, new Object[0]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSoftKeyboardShown(boolean isShowing) {

	}

	/**
	 * Shows the too-many-tabs message with a single OK button that only closes it.
	 */
	public void showAlertDialog(Activity activity) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		alertDialogBuilder.setTitle("LogMeOnce");
		alertDialogBuilder.setMessage(getResources().getString(R.string.you_have_too_many_tabs_opened))
				.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgAmazon:
			openLink = true;
			ExexuteEnter("http://www.amazon.com/?_encoding=UTF8&tag=logmeonce-xp-20", this);
			break;
		case R.id.imgBack:
			if (mainWebViewFlipper.getChildCount() != 0
					&& ((WebView) mainWebViewFlipper.getCurrentView()).canGoBack()) {
				((WebView) mainWebViewFlipper.getCurrentView()).goBack();
				try {
					// goBack runs asynchronously, so the copied list still holds the old position,
					// and the entry before it is the page being returned to. A missing entry
					// clears the field through the catch.
					WebBackForwardList mWebBackForwardList = ((WebView) mainWebViewFlipper.getCurrentView())
							.copyBackForwardList();
					String historyUrl = mWebBackForwardList.getItemAtIndex(
							mWebBackForwardList.getCurrentIndex() - 1).getUrl();
					browserURL.setText(historyUrl);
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
			break;
		case R.id.imgBasket:
			openLink = true;
			ExexuteEnter(
					"http://click.linksynergy.com/fs-bin/click?id=c6CMkDr/H04&subid=&offerid=234050.1&type=10&tmpid=6263&RD_PARM1=http%253A%252F%252Fww32.1800baskets.com%252F",
					this);
			break;
		case R.id.imgBookMark:
			openContextMenu(imgBookMark);
			break;
		case R.id.imgFlowers:
			openLink = true;
			ExexuteEnter(
					"http://click.linksynergy.com/fs-bin/click?id=c6CMkDr/H04&subid=&offerid=216823.1&type=10&tmpid=6269&RD_PARM1=http%253A%252F%252Fww32.1800flowers.com%252F",
					this);
			break;
		case R.id.imgForward:
			if (mainWebViewFlipper.getChildCount() != 0) {
				((WebView) mainWebViewFlipper.getCurrentView()).goForward();
			}
			try {
				WebBackForwardList mWebBackForwardList = ((WebView) mainWebViewFlipper.getCurrentView())
						.copyBackForwardList();
				String historyUrl = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex()).getUrl();
				browserURL.setText(historyUrl);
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
		case R.id.imgGameStop:
			openLink = true;
			ExexuteEnter(
					"http://click.linksynergy.com/fs-bin/click?id=c6CMkDr/H04&offerid=230950.10000435&type=4&subid=0",
					this);
			break;
		case R.id.imgHotWire:
			openLink = true;
			ExexuteEnter(
					"http://click.linksynergy.com/fs-bin/click?id=c6CMkDr/H04&offerid=215953.10000330&subid=0&type=4",
					this);
			break;
		case R.id.imgHotels:
			openLink = true;
			ExexuteEnter(
					"http://www.anrdoezrs.net/click-5702864-10772148",
					this);
			break;
		case R.id.imgLeft:
			hs_shortcuts.scrollTo(0, hs_shortcuts.getScrollY());
			break;
		case R.id.imgPetSmart:
			openLink = true;
			ExexuteEnter(
					"http://click.linksynergy.com/fs-bin/click?id=c6CMkDr/H04&subid=&offerid=170445.1&type=10&tmpid=5690&RD_PARM1=http%3A%2F%2Fwww.petsmart.com%2F",
					this);
			break;
		case R.id.imgRakuten:
			openLink = true;
			ExexuteEnter(
					"http://affiliate.rakuten.com/fs-bin/click?id=c6CMkDr/H04&subid=&offerid=252787.1&type=10&tmpid=6933&RD_PARM1=http://www.rakuten.com",
					this);
			break;
		case R.id.imgRight:
			// Scrolls the shortcut row to its right edge; HorizontalScrollView clamps the x value
			// to its content.
			hs_shortcuts.scrollTo(hs_shortcuts.getRight(), hs_shortcuts.getScrollY());
			break;
		case R.id.imgShare:
			shareTextUrl();
			break;
		case R.id.imgTop:
			if (mainWebViewFlipper.getChildCount() != 0) {
				mainWebViewFlipper.getCurrentView().scrollTo(0, 0);
			}
			break;
		case R.id.ivDone:
			llFind.setVisibility(View.GONE);
			edSearch.setText("");
			tvSearchCounts.setText("");
			break;
		// The position wraps past the end, so with 3 matches, 3 goes to 1; Prev wraps 1 to 3 the
		// same way.
		case R.id.ivNext:
			mainWebView.findNext(true);
			findCount++;
			if (findCount > totFindCounts)
				findCount = 1;
			tvSearchCounts.setText(findCount + "/" + (totFindCounts));
			mainWebView.findFocus();
			break;
		case R.id.ivPrev:
			findCount--;
			if (findCount == 0)
				findCount = totFindCounts;
			tvSearchCounts.setText(findCount + "/" + (totFindCounts));
			mainWebView.findNext(false);
			mainWebView.findFocus();
			break;
		case R.id.tvAddNewTab:
			// Disabled until the new tab's page finishes, so repeated taps cannot add several
			// tabs; it is re-enabled at once when the limit alert shows.
			tvAddNewTab.setEnabled(false);
			if (list_tabs.size() > 9) {
				showAlertDialog(this);
				tvAddNewTab.setEnabled(true);
			} else {
				addNewEmptyTab();
			}
			break;
		case R.id.tvCloseAllTab:
			// Removes tabs from last to first so the remaining indexes stay valid, stopping and
			// destroying each. It then clears the saved URLs, where a null list only prints an
			// exception, resets the tag counter and tab lists, and finishes the activity.
			ConsiderTextChanged = true;
			ivDone.callOnClick();
			for (int i = mainWebViewFlipper.getChildCount() - 1; i >= 0; i--) {
				WebView webView = ((WebView) mainWebViewFlipper.getChildAt(i));
				webView.stopLoading();
				mainWebViewFlipper.removeViewAt(i);
				webView.destroy();
			}
			try {
				Starting.webURLs.clear();
			} catch (Exception e) {
				e.printStackTrace();
			}
			indexOfWebView = 0;
			mainWebViewFlipper.removeAllViews();
			llBrowserTabs.removeAllViews();
			list_tabs = new ArrayList<Tabitem>();
			llTabs.setVisibility(View.GONE);
			finish();
			break;
		default:
			// Other ids go to the base class handler.
			super.onClick(v);
			break;
		}
	}

	/**
	 * Builds and appends the thumbnail for tabitem. Its handlers look up the tab's position with
	 * indexOfChild when clicked, so they stay correct after earlier tabs are removed. Private tabs
	 * get their own background, and a stored screenshot replaces the white placeholder and hides
	 * the progress bar.
	 */
	void addView(Tabitem tabitem) {
		// With no saved URL list, suggestions are turned on for the new tab.
		if (Starting.webURLs == null) {
			ConsiderTextChanged = true;
		}
		try {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.session, null);
			view.setTag(tabitem);
			final ImageView imageViewWeb = (ImageView) view.findViewById(R.id.imageViewWeb);
			LinearLayout llimageViewWeb = (LinearLayout) view.findViewById(R.id.llimageViewWeb);
			if (tabitem.getIsPrivate()) {
				llimageViewWeb.setBackground(getResources().getDrawable(R.drawable.private_tab_background));
			}
			final ProgressBar progress = (ProgressBar) view.findViewById(R.id.progress);
			if (tabitem.isShowProgressbar()) {
				progress.setVisibility(View.VISIBLE);
			} else {
				progress.setVisibility(View.GONE);
			}
			final ImageView removeView = (ImageView) view.findViewById(R.id.close_view);
			TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
			tvTitle.setText(tabitem.getStr_title());

			if (tabitem.getstr_path() != -1) {
				byte[] byteArray = databaseHelper.getScreenshot(tabitem.getstr_path());
				if (byteArray != null) {
					Bitmap bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
					Matrix rotateMatrix = new Matrix();
					Bitmap rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),
							rotateMatrix, false);
					imageViewWeb.setImageBitmap(rotatedBitmap);
				}

				progress.setVisibility(View.GONE);
				tabitem.setShowProgressbar(false);
			} else {
				imageViewWeb.setImageResource(R.drawable.white);
			}
			imageViewWeb.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					onceClicked = false;
					int clickedIndex;
					try {
						ivDone.callOnClick();
						clickedIndex = llBrowserTabs.indexOfChild(view);
						if (((Tabitem) view.getTag()).getUrl().equals("about:blank")) {
							llBrowserShortcuts.setVisibility(View.VISIBLE);
						} else {
							llBrowserShortcuts.setVisibility(View.GONE);
						}
						setIndicator(clickedIndex);
						mainWebViewFlipper.setDisplayedChild(llBrowserTabs.indexOfChild(view));
						mainWebView = (WebView) mainWebViewFlipper.getChildAt(clickedIndex);
						indexOfSelectedWebView = llBrowserTabs.indexOfChild(view);
						if (progress.getVisibility() == View.VISIBLE) {
							Handler screenshotHandler = new Handler();
							screenshotHandler.postDelayed(screenshotRunnable, 8000);
							isCreateScreenshot = true;
						}
						browserURL.setText(((Tabitem) view.getTag()).getUrl());
						if (popupWindow.isShowing()) {
							popupWindow.dismiss();
							layout_mainWebView.setForeground(null);
						}
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}
					// Resume the selected tab and pause the others; stop at the first failure
					try {
						for (int i = 0; i < mainWebViewFlipper.getChildCount(); i++) {
							WebView webview = (WebView) mainWebViewFlipper.getChildAt(i);
							if (i == clickedIndex) {
								Class.forName("customview.MyWebView").getMethod("onResume", new Class[0])
										.invoke(webview, new Object[0]);
							} else {
								Class.forName("customview.MyWebView").getMethod("onPause", new Class[0])
										.invoke(webview, new Object[0]);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			removeView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					int index;
					try {
						ivDone.callOnClick();
						index = llBrowserTabs.indexOfChild(view);
						llBrowserTabs.removeView(view);
						list_tabs.remove(index);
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
							finish();
						} else {
							String url = ((WebView) mainWebViewFlipper.getCurrentView()).getUrl();
							if (url.equalsIgnoreCase("about:blank"))
								browserURL.setText("");
							else
								browserURL.setText(url);
							if (popupWindow.isShowing()) {
								popupWindow.dismiss();
								layout_mainWebView.setForeground(null);
							}

						}
						if (Starting.webURLs.size() > 0)
							Starting.webURLs.remove(index);
						llBrowserShortcuts.setVisibility(View.GONE);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			llBrowserTabs.addView(view);
			scrollview1.post(new Runnable() {
				@Override
				public void run() {
					// Scrolls to the newest thumbnail at about 130 px per tab, so 5 tabs scroll to
					// 650; posting runs it after the new view is laid out.
					scrollview1.scrollTo(llBrowserTabs.getChildCount() * 130, 0);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the indicator only on the thumbnail at index; an index outside the strip, such as -1,
	 * hides all of them.
	 */
	void setIndicator(int index) {
		try {
			for (int i = 0; i < llBrowserTabs.getChildCount(); i++) {
				if (i == index) {
					llBrowserTabs.getChildAt(i).findViewById(R.id.indicator).setVisibility(View.VISIBLE);
				} else {
					llBrowserTabs.getChildAt(i).findViewById(R.id.indicator).setVisibility(View.INVISIBLE);
				}
			}
			llBrowserTabs.requestLayout();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (v == imgBookMark) {
			menu.add(0, 20, 0, getResources().getString(R.string.add_bookmark));
			menu.add(0, 21, 1, getResources().getString(R.string.show_bookmark));
		} else {
			WebView mainWebView = (WebView) mainWebViewFlipper.getChildAt(indexOfSelectedWebView);
			WebView.HitTestResult result = ((MyWebView) mainWebView).getHitTestResult();
			if (null != result
					&& (result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE
							|| result.getType() == WebView.HitTestResult.IMAGE_ANCHOR_TYPE || result.getType() == WebView.HitTestResult.IMAGE_TYPE)) {
				longpressUrl = result.getExtra();
				menu.setHeaderTitle(longpressUrl);
				menu.add(0, 10, 0, getResources().getString(R.string.open_in_new_tab));
				menu.add(0, 11, 1, getResources().getString(R.string.copy_link_address));
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Opening in a new tab goes through LoadUrl, whose exception at the tab limit shows the
		// too-many-tabs alert.
		case 10:
			try {
				LoadUrl(longpressUrl);
			} catch (Exception e) {
				showAlertDialog(this);
				e.printStackTrace();
			}
			break;
		case 11:
			GlobalApplication.copyToClipboard(longpressUrl, RegularBrowserActivity.this);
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
	 * Shares the URL-field text as plain text through a chooser; an empty field only shows a
	 * toast.
	 */
	private void shareTextUrl() {
		String url = browserURL.getText().toString();
		if (url.equals("")) {
			Toast.makeText(this, getResources().getString(R.string.no_link_to_share), Toast.LENGTH_LONG).show();
		} else {
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			share.putExtra(Intent.EXTRA_SUBJECT, "Share Url..");
			share.putExtra(Intent.EXTRA_TEXT, url);

			startActivity(Intent.createChooser(share, getResources().getString(R.string.share_link)));
		}
	}

	/**
	 * Refuses once more than 9 tabs exist, which the context menu catches. Otherwise it sets the
	 * pending URL and calls drawBrowser, which opens it in a new tab, in a reused single blank
	 * tab, or in the tab at numberOpenedPage.
	 */
	public void LoadUrl(String url) throws Exception {
		if (list_tabs.size() > 9) {
			throw new Exception("You have too many tabs open. Close one of them and try again.");
		} else {
			loadUrl = url;
			drawBrowser();
			ConsiderTextChanged = false;
		}
	}

	/**
	 * Bubble-sorts the suggestions by where current_match first appears in the URL, swapping
	 * titles along with URLs. A pair is swapped only when both URLs contain the match, so
	 * title-only matches stay in place. With match "ab", URLs "xxab" (position 2) and "ab"
	 * (position 0) become "ab", "xxab".
	 */
	protected void getPrioritizedArray() {
		for (int x = 0; x < history_url.size(); x++)
			for (int y = 0; y < history_url.size() - 1; y++)
				if (history_url.get(y).indexOf(current_match) >= 0
						&& history_url.get(y + 1).indexOf(current_match) >= 0
						&& history_url.get(y).indexOf(current_match) > history_url.get(y + 1).indexOf(current_match)) {
					String temp = history_url.get(y + 1);
					history_url.set(y + 1, history_url.get(y));
					history_url.set(y, temp);
					temp = history_title.get(y + 1);
					history_title.set(y + 1, history_title.get(y));
					history_title.set(y, temp);
				}
	}
}
