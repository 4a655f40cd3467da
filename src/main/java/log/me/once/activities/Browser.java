/*
 * Runs a tabbed in-app web browser in which each tab is a WebView held in mainWebViewFlipper,
 * drawn as a thumbnail view in llBrowserTabs and described by a Tabitem in list_tabs. The three
 * lists are kept in the same order, so one index names the same tab in all of them. Most state is
 * static, so static entry points such as LoadUrl, ExexuteEnter, openURLinBrowser and updateView
 * can drive the live instance. That instance is recorded in activeBrowser between onResume and
 * onPause. Typing in the address bar filters a history cursor into a suggestion popup, gated by
 * ConsiderTextChanged. A runnable posted 8 s after a page finishes stores a screenshot in the
 * database and refreshes that tab's thumbnail.
 */
package log.me.once.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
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
import android.view.ViewGroup;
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

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;

import database.SQLiteHelper;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import log.me.once.R;
import log.me.once.adapters.URLHintAdapter;
import log.me.once.helpers.GlobalApplication;
import log.me.once.helpers.LinearLayoutThatDetectsSoftKeyboard;
import log.me.once.helpers.SimpleDatabaseHelper;
import log.me.once.helpers.UrlUtils;
import log.me.once.providers.BookmarksProviderWrapper;
import log.me.once.utils.FirebaseEvents;

@SuppressLint("InflateParams")
public class Browser extends FanBaseActivity2 implements LinearLayoutThatDetectsSoftKeyboard.Listener {
    /**
     * WebView of the selected tab. createNewWebView, setAlreadyOpenedSite and tab clicks reassign
     * it, and the static methods load pages into it, so it must point at a live tab before they
     * run.
     */
    private static WebView mainWebView;
    /**
     * Holds the tab screenshots, keyed by the tab's flipper index at capture time;
     * screenshotRunnable writes them and addView and updateView read them.
     */
    static SimpleDatabaseHelper databaseHelper;
    /**
     * Height of the URL panel, measured only once, in the first onResume that finds it still zero.
     */
    private int originalheight;
    /**
     * Set to true by addNewEmptyTab each time a blank tab is opened.
     */
    public static boolean isnewtabcreated = false;
    private FrameLayout customViewContainer;
    private View mCustomView;
    private boolean isfullscreen;
    /**
     * Container behind the pages whose foreground is set to transparent_bg while the address bar
     * or suggestion popup is active, and cleared to null whenever the popup is dismissed.
     */
    public static FrameLayout layout_mainWebView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    FrameLayout.LayoutParams params;
    FrameLayout fl_tabs;
    private TextView tvAddNewTab, tvCloseAllTab;
    public static LinearLayout llBrowserTabs;
    LinearLayout llBottomNavBar;
    HorizontalScrollView hs_shortcuts;
    FrameLayout flMain;
    /**
     * One Tabitem per open tab, in the same order as the llBrowserTabs children and the flipper
     * children. Every entry point refuses a new tab once the size is above 9, so at most 10 tabs
     * exist.
     */
    public static List<Tabitem> list_tabs = new ArrayList<>();
    public static ViewFlipper mainWebViewFlipper;
    private HorizontalScrollView scrollview1;
    private LinearLayout llTabs;
    public static boolean isAnimation = false;
    private TextView countElementsCarousel;
    private ProgressBar progressURL;
    static Activity thisContext;
    ListView listViewUrls;
    /**
     * Text currently typed in the address bar; the suggestion filter and getPrioritizedArray
     * search history entries for it as a case-sensitive substring.
     */
    public static String current_match = "";
    URLHintAdapter history_adapter;
    ArrayList<String> history_url = new ArrayList<>();
    ArrayList<String> history_title = new ArrayList<>();
    private TextWatcher historyTextWatcher;

    /**
     * Shared history cursor scanned by the suggestion watcher. UpdateHistoryCursorTask swaps in a
     * fresh cursor and closes the one it replaces.
     */
    static Cursor cursor_history;
    /**
     * Suggestion popup built once in popupWindowUrls during onCreate. Many handlers call isShowing
     * on it with no null check, so it must exist before any page or key event arrives.
     */
    public static PopupWindow popupWindow;
    private SharedPreferences prefs;
    ImageView stopReloadURL;
    public static EditText browserURL;
    private ImageView session;
    private LinearLayout btn_menu;
    /**
     * When not -1, drawBrowser loads the pending URL into the existing tab at this index instead
     * of creating a tab, then resets it to -1.
     */
    public static int numberOpenedPage;
    LinearLayout llBrowserShortcuts;
    public static final String BROADCAST_PAUSE = "log.me.once.activities.Browser.onPause";
    public static final String BROADCAST_RESUME = "log.me.once.activities.Browser.onResume";
    private String savedUrl;
    static Activity activity;
    /**
     * Live instance, set in onResume and cleared in onPause. LoadUrl draws straight into it when
     * set, and otherwise switches the host to the browser tab so the next onResume draws.
     */
    static Browser activeBrowser = null;
    /**
     * Pending URL consumed by drawBrowser. It is set to null after use so a later resume does not
     * open it again.
     */
    static String loadUrl = null;

    TextView imgHotels, imgAmazon, imgGameStop, imgRakuten, imgBaskets, imgPetSmart, imgFlowers, imgHotwire;

    /**
     * Private flag used for the next tab created and for the chrome client's history check; tab
     * clicks reset it from the chosen Tabitem.
     */
    static boolean isPrivate = false;
    /**
     * Gate for the suggestion popup. It is false after a real page starts loading or a URL is
     * submitted, so the address text set by code does not open suggestions. It is true for blank
     * pages and after the user clears or clicks the bar.
     */
    static boolean ConsiderTextChanged = true;
    ImageView imgBack, imgForward, imgTop, imgShare, imgLeft, imgRight;
    private LinearLayout urlPanel;
    /**
     * Default font size taken from the first WebView made, restored for real pages; blank start
     * pages use the webview_font_size dimension instead.
     */
    static int webview_default_font_size = 0;

    static SharedPreferences settings;
    private String longpressUrl;
    /**
     * Server URL waiting for AsyncTaskCookie, which loads it only after the session cookie is set.
     */
    private static String homeUrl;
    /**
     * Request code for the bookmarks/history screen, matched in onActivityResult.
     */
    private final int OPEN_BOOKMARKS_HISTORY_ACTIVITY = 0;
    private final int MENU_ADD_BOOKMARK = 1;
    private final int MENU_SHOW_BOOKMARKS = 2;
    private final int MENU_EXIT = 3;
    /**
     * Tracks address-bar clicks: the first click on non-empty text selects it all, the next one
     * shows the cursor. Tab clicks and ExexuteEnter reset it.
     */
    static boolean onceClicked = false;
    /**
     * Index of the tab in use; screenshotRunnable captures indexOfSelectedWebView and the context
     * menu hit-tests it.
     */
    private static int indexOfCurrentWebViewold = -1, indexOfSelectedWebView = 0;
    private LinearLayout btnDetailView;
    /**
     * True once a screenshot is scheduled or not wanted; the stop button schedules a capture only
     * while this is false.
     */
    public boolean isCreateScreenshot;
    LinearLayout llFind;
    EditText edSearch;
    ImageView ivNext, ivPrev, ivDone;
    TextView tvSearchCounts;
    /**
     * One-based position in the find results and their total. Both are 0 while the find bar is
     * closed.
     */
    int findCount, totFindCounts;
    ImageView imgBookMark;
    /**
     * Tags of every WebView created, in creation order.
     */
    List<Integer> tags = new ArrayList<>();
    static String strHtml;
    private LinearLayoutThatDetectsSoftKeyboard mainLayout;
    WebChromeClient mWebChromeClient;
    /**
     * Counter giving each new WebView a distinct tag. Tags are not reused when tabs close, so
     * after closing tab 1 of tags 0,1,2 the tags are 0 and 2. Close-all resets it to 0.
     */
    private int indexOfWebView = 0;

    /**
     * Queues a URL for a new tab. Above 9 tabs it throws an Exception carrying the localized limit
     * message, and callers catch it to show showAlertDialog. Otherwise it stores loadUrl and
     * either draws at once on the UI thread or switches the host to tab 1, so the browser's
     * onResume calls drawBrowser.
     */
    public static void LoadUrl(String url) throws Exception {
        if (list_tabs.size() > 9) {
            throw new Exception(activity.getResources().getString(R.string.you_have_too_many_tabs_opened));
        } else {
            loadUrl = url;
            if (activeBrowser != null) {
                activeBrowser.runOnUiThread(new Runnable() {
                    public void run() {
                        activeBrowser.drawBrowser();
                    }
                });

            } else {
                Starting.switchTab(1);
            }
            // Blank pages keep suggestions on, so typing in a fresh tab shows history. Real URLs
            // turn them off, so the address set during loading does not pop the list.
            if (url.equals("about:blank")) {
                ConsiderTextChanged = true;
            } else {
                Log.d("ConsiderTextChanged", "3");
                ConsiderTextChanged = false;
            }
        }
    }

    /**
     * Sets the watcher that fills the suggestion popup from cursor_history, in place of the one
     * set before. Nothing is registered while the cursor is null or empty. UpdateHistoryCursorTask
     * calls this again after every history refresh.
     */
    public void SetTextChangedMethod() {
        if (cursor_history != null && cursor_history.getCount() > 0) {
            // Limits each scan to 1000 rows: 2500 rows give 1000, 40 rows give 40. The count is
            // taken when the watcher is registered, so a new cursor needs a new call to this
            // method.
            int iteration_size = (cursor_history.getCount() <= 1000) ? cursor_history
                    .getCount() : 1000;
            // Drops the earlier watcher so only one scan runs per keystroke.
            if (historyTextWatcher != null)
                browserURL.removeTextChangedListener(historyTextWatcher);
            browserURL.addTextChangedListener(historyTextWatcher = new TextWatcher() {

                @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                    // Only filters while suggestions are enabled and the bar holds text; otherwise
                    // the match is cleared and the popup closed.
                    if (ConsiderTextChanged && s.length() > 0) {

                        current_match = s.toString();
                        // Fresh lists on each keystroke, so the adapter built for the previous
                        // keystroke keeps its own data.
                        history_url = new ArrayList<String>();
                        history_title = new ArrayList<String>();
                        if (cursor_history.getCount() > 0) {

                            String[] columns = cursor_history
                                    .getColumnNames();

                            // Logs every column name of the cursor on each keystroke.
                            for (int i = 0; i < columns.length; i++) {
                                Log.e("column " + i, columns[i]);
                            }

                            // The cursor is shared and left part-way by the previous scan, so it
                            // is rewound before every pass.
                            cursor_history.moveToFirst();

                            for (int i = 0; i < iteration_size; i++) {

                                // Rows with no url column are skipped. A row matches when the
                                // typed text occurs, case-sensitively, in its url or its title.
                                if (cursor_history.getColumnIndex("url") != -1) {
                                    if (cursor_history
                                            .getString(
                                                    cursor_history.getColumnIndex("url"))
                                            .contains(current_match)
                                            || cursor_history
                                            .getString(
                                                    cursor_history.getColumnIndex("title"))
                                            .contains(current_match)) {

                                        // Deduplicates by title: of two rows with the same title
                                        // and different URLs, only the first one met is kept.
                                        if (!history_title.contains(cursor_history
                                                .getString(cursor_history
                                                        .getColumnIndex("title")))) {
                                            history_url.add(cursor_history
                                                    .getString(cursor_history
                                                            .getColumnIndex("url")));

                                            history_title.add(cursor_history.getString(cursor_history
                                                    .getColumnIndex("title")));
                                        }
                                    }
                                }
                                cursor_history.moveToNext();
                                // Stops at 5 suggestions; if the fifth match is row 30, the
                                // remaining rows up to the 1000 cap are not read.
                                if (history_title.size() == 5)
                                    break;
                            }
                            // Reorders the matches so that URLs containing the text nearer their
                            // start come first, before the adapter is built.
                            getPrioritizedArray();
                            if (history_title.size() == 0) {
                                popupWindow.dismiss();
                            } else {
                                history_adapter = new URLHintAdapter(
                                        Browser.this,
                                        android.R.layout.simple_list_item_2,
                                        history_url, history_title);
                                listViewUrls.setAdapter(history_adapter);

                                // show the suggestions after a short delay
                                if (popupWindow != null && browserURL.isCursorVisible()) {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (ConsiderTextChanged) {
                                                popupWindow.showAsDropDown(browserURL, -5, 15);
                                                // Dims the page behind the suggestion list; dismiss
                                                // paths reset the foreground to null.
                                                layout_mainWebView.setForeground(getResources().getDrawable(R.drawable.transparent_bg));
                                            }
                                        }
                                    }, 100);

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

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {

                    // Deleting the last character closes the popup from either side of the edit.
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
            });
        }
    }

    /**
     * Builds the suggestion popup once. It is not focusable, so typing stays in the address bar,
     * and INPUT_METHOD_NEEDED lets it share the screen with the keyboard. It must run before
     * SetTextChangedMethod and any handler that checks popupWindow.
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

    /**
     * Asks the runtime to run a garbage collection.
     */
    public void onLowmemory() {
        Runtime.getRuntime().gc();
    }

    /**
     * Stores the new screen height in GlobalApplication. If suggestions were showing, it closes
     * and reopens the popup so it is anchored again to the bar in the new layout.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        GlobalApplication.heightOfDevice = displayMetrics.heightPixels;
        boolean flag = false;
        if (popupWindow != null) {
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
                layout_mainWebView.setForeground(null);
                flag = true;
            }

            if (flag) {
                popupWindow.showAsDropDown(browserURL, -5, 15);
                layout_mainWebView.setForeground(getResources().getDrawable(R.drawable.transparent_bg));
            }
        }
    }

    /**
     * Builds the overflow menu for this screen or the other listed screens. For those screens it
     * records the caller in the static activity field, which onBackPressed reads to pick the
     * screen to return to, and inflates the dashboard menu. RecentActivity gets the dashboard
     * menu, but the item handlers below treat it like the browser.
     */
    public void initiatePopupMenu(final Activity activity, View anchor) {
        PopupMenu popupMenu = new PopupMenu(activity, anchor);

        if (activity instanceof Dashboard
                || activity instanceof MugShotActivity
                || activity instanceof NestedFoldersActivity
                || activity instanceof ScoreCardWebView
                || activity instanceof PasswordGeneratorActivity
                || activity instanceof RecentActivity) {

            Browser.activity = activity;
            popupMenu.getMenuInflater().inflate(R.menu.popup_dashboard_menu,
                    popupMenu.getMenu());

        } else {
            popupMenu.getMenuInflater().inflate(R.menu.popup_browser_menu,
                    popupMenu.getMenu());
        }

        popupMenu.show();
        popupMenu
                .setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        switch (item.getItemId()) {
                            case R.id.miRecentTabs:
                                // From the other screens, the recentTabs flag makes the browser's
                                // next onResume open the tab strip; inside the browser the strip
                                // is shown at once.
                                if (activity instanceof Dashboard
                                        || activity instanceof NestedFoldersActivity
                                        || activity instanceof ScoreCardWebView
                                        || activity instanceof PasswordGeneratorActivity) {
                                    GlobalApplication.recentTabs = true;
                                    Starting.switchTab(1);

                                } else {
                                    drawBrowserWithSession();
                                    try {
                                        llTabs.setVisibility(View.VISIBLE);
                                    } catch (Exception e3) {
                                        e3.printStackTrace();
                                    }
                                }
                                break;

                            case R.id.miNewTab:
                                isPrivate = false;
                                // Ten tabs already open: the limit dialog is shown and the host
                                // moves to the browser tab.
                                if (list_tabs.size() > 9) {
                                    new Browser().showAlertDialog(activity);
                                    Starting.switchTab(1);
                                } else {

                                    // From another screen, a blank page is queued through LoadUrl,
                                    // which switches to the browser. Inside the browser, the tab
                                    // is created directly.
                                    if (activity instanceof Dashboard
                                            || activity instanceof NestedFoldersActivity
                                            || activity instanceof ScoreCardWebView
                                            || activity instanceof PasswordGeneratorActivity) {
                                        try {
                                            isPrivate = false;
                                            LoadUrl("about:blank");
                                        } catch (Exception e1) {
                                            e1.printStackTrace();
                                            // The new Browser only supplies the dialog method; the
                                            // dialog is built on the Context passed to it.
                                            new Browser().showAlertDialog(Browser.this);
                                            Starting.switchTab(1);
                                        }

                                    } else {
                                        addNewEmptyTab();
                                    }
                                }
                                // New blank tabs accept typing at once, so suggestions are
                                // enabled.
                                ConsiderTextChanged = true;
                                break;

                            case R.id.miSecretBrowsing:
                                // Same flow as a new tab, but private: addView gives the tab the
                                // private background and the chrome client does not record its
                                // titles.
                                isPrivate = true;
                                if (list_tabs.size() > 9) {
                                    new Browser().showAlertDialog(activity);
                                    Starting.switchTab(1);
                                } else {

                                    if (activity instanceof Dashboard
                                            || activity instanceof NestedFoldersActivity
                                            || activity instanceof ScoreCardWebView
                                            || activity instanceof PasswordGeneratorActivity) {
                                        try {
                                            isPrivate = true;
                                            LoadUrl("about:blank");
                                        } catch (Exception e2) {
                                            new Browser().showAlertDialog(Browser.this);
                                            Starting.switchTab(1);
                                            e2.printStackTrace();
                                        }

                                    } else {
                                        addNewEmptyTab();
                                    }
                                }
                                ConsiderTextChanged = true;
                                break;

                            case R.id.miProfilesIDs:

                                Intent iProfile = new Intent(activity, Starting.class);
                                // Flag read by Starting to open the profile page when it starts.
                                Starting.goToProfile = true;
                                activity.startActivity(iProfile);
                                activity.overridePendingTransition(
                                        R.anim.slide_in_right, R.anim.slide_out_left);

                                break;

                            case R.id.miAddSite:

                                // Tabs are paused before leaving, since the site editor is shown
                                // in another host tab.
                                PauseAllWebviews();
                                AddApplication2.activity = activity;
                                AddApplication2.isInEditMode = false;

                                Starting.switchTab(9);

                                break;
                            case R.id.miHelp:
                                PauseAllWebviews();
                                ScoreCardWebView.help = true;
                                // If host tab 14 is already current, the drawer is closed and the
                                // help URL is reloaded in place instead of switching.
                                if (Starting.tabHost.getCurrentTab() == 14) {

                                    if (drawerLayout != null) {
                                        drawerLayout.closeDrawer(drawerView);
                                    }
                                    ScoreCardWebView.CheckIfHeplAndLoadURL();

                                } else {

                                    Starting.switchTab(14);
                                }
                                activity.overridePendingTransition(
                                        R.anim.slide_in_right, R.anim.slide_out_left);

                                break;
                            // Full screen hides the URL panel and the tab strip. Back restores
                            // only the URL panel.
                            case R.id.miFullScreen:
                                try {
                                    if (isfullscreen == false) {
                                        if (!(mainWebView == null)) {
                                            isfullscreen = true;
                                            urlPanel.setVisibility(View.GONE);

                                            try {
                                                llTabs.setVisibility(View.GONE);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;

                            // Shows the find bar; the edSearch watcher set in onCreate runs the
                            // search.
                            case R.id.miFindInPage:
                                if (!(llFind == null)) {
                                    llFind.setVisibility(View.VISIBLE);
                                }
                                break;

                        }

                        return true;

                    }
                });
    }

    /**
     * Order matters: activeBrowser is set first, so LoadUrl calls made while resuming draw
     * directly. The recentTabs request is then honored and cookies are cleared if the user has
     * turned cookie saving off. Next the URL panel is measured, the host tabs hidden and
     * drawBrowser run when needed, and last the current WebView is resumed.
     */
    @Override
    protected void onResume() {

        activeBrowser = this;

        if (GlobalApplication.recentTabs) {

            drawBrowserWithSession();
            llTabs.setVisibility(View.VISIBLE);

            GlobalApplication.recentTabs = false;

        }

        sendBroadcast(new Intent(Browser.BROADCAST_RESUME));
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The isSaveCookie preference defaults to true; when it is false, cookies are wiped on
        // every resume.
        if (prefs.getBoolean("isSaveCookie", true) == false)
            Setting.clearCookie(getApplicationContext());

        urlPanel.measure(0, 0);

        if (originalheight == 0) originalheight = urlPanel.getMeasuredHeight();

        Starting.hideTab();

        // drawBrowser runs when the restored list is empty, when tabs already exist, or when
        // nothing was restored and a URL is pending. Example: webURLs null with loadUrl
        // "about:blank" from onCreate creates the first blank tab.
        if (Starting.webURLs != null && Starting.webURLs.size() == 0) {
            drawBrowser();
        } else {
            if (mainWebViewFlipper != null && mainWebViewFlipper.getChildCount() > 0) {

                drawBrowser();

            } else {
                if (Starting.webURLs == null) {
                    if (loadUrl != null && !loadUrl.equals("")) {
                        drawBrowser();

                    }
                }

            }
        }

        // The WebView subclass's onResume is called by reflection. Any failure, such as a flipper
        // with no current view, is only logged.
        try {
            WebView webView = (WebView) mainWebViewFlipper.getCurrentView();
            if (webView != null) {
                Class.forName("log.me.once.extension.WebView")
                        .getMethod("onResume", new Class[0])
                        .invoke(webView, new Object[0]);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onResume();
    }

    /**
     * Shows a pending URL or a tab. With loadUrl set, it either loads it into the tab picked by
     * numberOpenedPage or creates a tab at the end, unless 10 are open. With nothing pending, it
     * shows the last tab, or opens a blank one if there are none.
     */
    private void drawBrowser() {
        if (loadUrl != null) {
            if (numberOpenedPage != -1) {
                setAlreadyOpenedSite(numberOpenedPage);

                mainWebView.getSettings().setDefaultFontSize(
                        webview_default_font_size);
                // Loading about:blank first clears the old page before the requested URL starts.
                mainWebView.loadUrl("about:blank");
                mainWebView.loadUrl(loadUrl);
                numberOpenedPage = -1;
            } else {

                isCreateScreenshot = false;
                // A new tab's index equals the current tab count: with 3 tabs it lands at index 3.
                indexOfCurrentWebViewold = llBrowserTabs.getChildCount();
                indexOfSelectedWebView = indexOfCurrentWebViewold;
                try {
                    if (list_tabs.size() > 9) {
                        new Browser().showAlertDialog(this);

                    } else {
                        // The URL's host becomes the tab title. A malformed URL only logs, no tab
                        // is made, and loadUrl is still cleared below.
                        createNewWebView(loadUrl, new URI(loadUrl).getHost(),
                                true, indexOfCurrentWebViewold, isPrivate);
                    }

                } catch (URISyntaxException e) {
                    e.printStackTrace();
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
     * Opens a blank start-page tab at the end of the list, private or not according to isPrivate;
     * errors are logged.
     */
    private void addNewEmptyTab() {
        try {

            isCreateScreenshot = false;
            isnewtabcreated = true;
            createNewWebView("about:blank",
                    getResources().getString(R.string.blank_tab), false,
                    list_tabs.size(), isPrivate);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates one tab. It pauses the others, inflates and configures a WebView, adds it as the
     * last and displayed flipper child, and sets the address bar. It then loads the URL or a start
     * page, appends a Tabitem and thumbnail view, and highlights indexSetIndicator, which callers
     * pass as the new tab's position.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void createNewWebView(String url, String host_name,
                                  boolean showProgressBar, int indexSetIndicator, boolean isPrivate) {

        // Pauses every existing tab so only the new one runs.
        PauseAllWebviews();

        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.webview, null);

        mainWebView = (log.me.once.extension.WebView) view
                .findViewById(R.id.webView1);

        // The first WebView's default font size becomes the size restored for real pages in every
        // tab.
        if (webview_default_font_size == 0) {
            webview_default_font_size = mainWebView.getSettings()
                    .getDefaultFontSize();
        }

        mainWebView.getSettings().setUseWideViewPort(false);

        mainWebView.getSettings().setBuiltInZoomControls(true);

        // Hardware layers on API 19 and above, software layers below.
        if (Build.VERSION.SDK_INT >= 19) {
            mainWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        } else {
            mainWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        }

        mainWebView.getSettings().setSupportZoom(true);
        mainWebView.getSettings().setDisplayZoomControls(false);
        mainWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mainWebView.getSettings().setRenderPriority(
                WebSettings.RenderPriority.HIGH);
        // When counting finishes, the total is updated and a fresh search starts at 1; for example
        // 7 matches show "1/7". No match clears the counter.
        mainWebView.setFindListener(new WebView.FindListener() {
            @Override
            public void onFindResultReceived(int activeMatchOrdinal,
                                             int numberOfMatches, boolean isDoneCounting) {

                if (isDoneCounting) {
                    if (numberOfMatches > 0) {

                        if (totFindCounts != numberOfMatches) {
                            totFindCounts = numberOfMatches;
                        }
                        if (findCount < 1) {
                            findCount = 1;

                        }
                        tvSearchCounts.setText(findCount + "/" + totFindCounts);
                    } else {
                        tvSearchCounts.setText("");
                    }
                }

            }
        });
        // Runs the find bar's Done handler so the new tab starts with the find bar closed and
        // counts at zero.
        ivDone.callOnClick();

        // Long presses on the page open onCreateContextMenu.
        registerForContextMenu(mainWebView);

        ((log.me.once.extension.WebView) mainWebView)
                .setOnScrollChangedCallback(new log.me.once.extension.WebView.OnScrollChangedCallback() {

                    // Scrolling up (t below oldt) slides the bottom bar in, and any other scroll
                    // slides it out. Visibility changes only when the animation ends.
                    public void onScroll(int l, int t, int oldl, int oldt) {

                        if (t < oldt) {
                            // up
                            if (llBottomNavBar.getVisibility() == View.GONE) {
                                Animation slide_up = AnimationUtils
                                        .loadAnimation(Browser.this,
                                                R.anim.slide_up_in);
                                slide_up.setAnimationListener(new Animation.AnimationListener() {

                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        llBottomNavBar.setVisibility(View.VISIBLE);
                                    }
                                });

                                llBottomNavBar.startAnimation(slide_up);
                            }
                        } else {
                            // down
                            if (llBottomNavBar.getVisibility() == View.VISIBLE) {
                                Animation slide_up = AnimationUtils
                                        .loadAnimation(Browser.this,
                                                R.anim.slide_down_out);
                                slide_up.setAnimationListener(new Animation.AnimationListener() {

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

                                llBottomNavBar.startAnimation(slide_up);
                            }

                        }
                    }
                });

        // Chrome client shared by this tab. It handles full-screen video, the URL progress bar,
        // titles for history and the file-chooser hook.
        mWebChromeClient = new WebChromeClient() {

            private View mVideoProgressView;

            @Override
            public void onShowCustomView(View view, int requestedOrientation,
                                         CustomViewCallback callback) {
                // The older overload ignores the orientation and uses the two-argument version.
                onShowCustomView(view, callback);
            }

            @Override
            public void onShowCustomView(View view,
                                         CustomViewCallback callback) {
                // if a view already exists then immediately terminate the new
                // one
                if (mCustomView != null) {
                    callback.onCustomViewHidden();
                    return;
                }

                // Hides the browser chrome and pages, shows the video container and keeps the
                // callback for onHideCustomView.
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
                // The loading view is inflated once per client and reused.
                if (mVideoProgressView == null) {
                    LayoutInflater inflater = LayoutInflater
                            .from(Browser.this);
                    mVideoProgressView = inflater.inflate(
                            R.layout.video_progress, null);
                }

                return mVideoProgressView;
            }

            @Override
            public void onHideCustomView() {
                super.onHideCustomView();
                // Restores the nav bar, URL panel and pages, then removes the video view. The tab
                // strip stays hidden.
                if (mCustomView == null)
                    return;

                llBottomNavBar.setVisibility(View.VISIBLE);
                urlPanel.setVisibility(View.VISIBLE);
                mainWebViewFlipper.setVisibility(View.VISIBLE);

                customViewContainer.setVisibility(View.GONE);
                // Hide the custom view.
                mCustomView.setVisibility(View.GONE);
                // Remove the custom view from its container.
                customViewContainer.removeView(mCustomView);
                customViewCallback.onCustomViewHidden();
                mCustomView = null;

            }

            @Override
            @JavascriptInterface
            public void onProgressChanged(WebView webView, int newProgress) {
                // Progress shows only while the bar holds text and drops to 0 at 100, so a
                // finished page leaves an empty bar.
                if (!(browserURL.getText().toString().isEmpty())) {

                    progressURL.setProgress(newProgress);
                } else {
                    progressURL.setProgress(0);
                }
                if (newProgress == 100) {
                    progressURL.setProgress(0);
                }
                super.onProgressChanged(webView, newProgress);
            }

            @Override
            @JavascriptInterface
            public void onConsoleMessage(String message, int lineNumber,
                                         String sourceID) {
                Log.d("MyApplication browser", message + " -- From line "
                        + lineNumber + " of " + sourceID);
            }

            @Override
            @JavascriptInterface
            public boolean onJsAlert(WebView view, String url, String message,
                                     JsResult result) {
                Log.i("alert", message);
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            @JavascriptInterface
            public void onReceivedTitle(WebView view, String title) {

                // Puts the page title in the activity title. For non-private tabs it records the
                // page in history, passing true as the last argument.
                setTitle(String.format(
                        getResources().getString(R.string.ApplicationNameUrl),
                        title));
                if (!isPrivate)
                    startHistoryUpdaterRunnable(title, view.getUrl(),
                            view.getOriginalUrl(), true);
                super.onReceivedTitle(view, title);
            }


            @Override
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String a, String v) {
                openFileChooser1(uploadMsg, "");
            }
        };

        mainWebView.setWebChromeClient(mWebChromeClient);
        // A tap on the page first closes the tab strip, or else the suggestion popup and keyboard,
        // and consumes the touch. Only when neither is open does the WebView get it.
        mainWebView.setOnTouchListener(new View.OnTouchListener() {
            @JavascriptInterface
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                if (llTabs.getVisibility() == View.VISIBLE) {
                    llTabs.setVisibility(View.GONE);
                    return true;
                } else {
                    if (popupWindow.isShowing()) {
                        popupWindow.dismiss();

                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(browserURL.getWindowToken(),
                                0);
                        layout_mainWebView.setForeground(null);
                        return true;
                    }
                }
                return false;
            }
        });

        mainWebView.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Sets the user agent; onPageStarted applies it again to mainWebView.
        GlobalApplication.setAgentForWebView(mainWebView, this);

        // The tag is the running counter, not the flipper index, so it no longer matches the
        // position after tabs close.
        mainWebView.setTag(indexOfWebView++);
        tags.add((Integer) mainWebView.getTag());
        mainWebViewFlipper.addView(mainWebView);
        mainWebViewFlipper
                .setDisplayedChild(mainWebViewFlipper.getChildCount() - 1);

        countElementsCarousel.setVisibility(View.VISIBLE);

        countElementsCarousel.setText(String.valueOf(mainWebViewFlipper
                .getChildCount()));

        // For a real URL the bar is updated only if it already holds text. A blank tab clears it.
        if (url.equals("about:blank") == false) {
            browserURL.setCursorVisible(true);
            if (!browserURL.getText().toString().isEmpty()) {

                browserURL.setText(url);
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();

                }

            }

        } else {
            browserURL.setText("");
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();

            }
        }
        mainWebView.setWebViewClient(new WebViewClient() {
            @Override
            @JavascriptInterface
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }


            @Override
            @JavascriptInterface
            public void onPageStarted(WebView view, String address,
                                      Bitmap Favicon) {
                Log.e("page started", "Start Page");

                GlobalApplication.setAgentForWebView(mainWebView, Browser.this);

                // A real page hides the shortcuts and bottom bar, shows the stop icon, updates the
                // bar and disables suggestions. A blank page enables them again.
                if (address.equals("about:blank") == false) {
                    layout_mainWebView.setForeground(null);
                    llBrowserShortcuts.setVisibility(View.GONE);
                    llBottomNavBar.setVisibility(View.GONE);
                    try {
                        stopReloadURL.setBackgroundResource(R.drawable.stop_loading_url);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (!browserURL.getText().toString().isEmpty()) {

                        browserURL.setText(address);
                        if (popupWindow.isShowing()) {
                            popupWindow.dismiss();

                        }
                    }
                    browserURL.setSelected(false);
                    ConsiderTextChanged = false;
                } else {
                    ConsiderTextChanged = true;
                }

                super.onPageStarted(view, address, Favicon);
            }

            @Override
            @JavascriptInterface
            public void onPageFinished(WebView view, String url) {
                Log.e(url, "on Page finish");

                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();

                    layout_mainWebView.setForeground(null);
                }
                browserURL.setSelected(false);

                if (stopReloadURL != null) {
                    stopReloadURL.setBackgroundResource(R.drawable.reload_url);
                }

                if (mainWebView != null) {
                    savedUrl = mainWebView.getUrl();
                }

                // Each finished real page posts a capture 8 s later. The capture uses whatever tab
                // is selected when it runs.
                if (url.equals("about:blank") == false) {
                    llBrowserShortcuts.setVisibility(View.GONE);

                    final Handler h = new Handler();

                    final int delay = 8000; // 1000 milliseconds == 1 second

                    h.postDelayed(screenshotRunnable, delay);
                    isCreateScreenshot = true;

                } else {
                    llBrowserShortcuts.setVisibility(View.GONE);
                    llBottomNavBar.setVisibility(View.GONE);
                }

                // Re-enables the add-tab button that the tvAddNewTab click disabled, so a second
                // tab cannot be requested before the first page finishes.
                if (!tvAddNewTab.isEnabled()) {
                    tvAddNewTab.setEnabled(true);
                }

            }
        });

        // Blank tabs get the built-in start page at the dimension font size. Private tabs use a
        // page with an image and two lines of text, others a single line, loaded under the
        // about:blank base.
        if (url.equals("about:blank") == true) {
            mainWebView.getSettings().setDefaultFontSize(
                    (int) getResources().getDimension(R.dimen.webview_font_size));
            if (isPrivate) {
                strHtml = "<html> <body style='margin: 0; padding: 0'> <div> <table width='100%'> <tr> <td width='100%' ></td> </tr> </table> <br /> <br /> <br /> <table align='center'> <tr> <td width='100%' align='center'><br /> <br /> <br /><img src='file:///android_asset/007.png' width='80%' height='80%' alt='PassVault' /></td> </tr> </table> <table align='center'> <tr> <td style=' color:#B8B8B8; font-weight: bold;'> Secure & Private Browsing </td> </tr> </table> <br /> <br /><table align='center'> <tr> <td style=' color:#B8B8B8; font-weight: bold;'> Browse the Internet with Confidence </td> </tr> </table> </div> </body> </html>";
            } else {
                strHtml = "<html> <body style='margin: 0; padding: 0'> <div> <table width='100%'> <tr> <td width='100%' ></td> </tr> </table> <br /> <br /> <br /> <br /> <br /> <br /> <br /> <br /> <table width='100%'> <tr width='100%' align='center'> <td style=' color:#B8B8B8; font-weight: bold;' > Secure Browsing </td> </tr> </table> </div> </body> </html>";
            }
            mainWebView.loadDataWithBaseURL("about:blank", strHtml,
                    "text/html", "UTF-8", null);

            browserURL.setText("");
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();

                layout_mainWebView.setForeground(null);
            }
        } else if (url.isEmpty()) {
            mainWebView.getSettings().setDefaultFontSize(
                    (int) getResources().getDimension(R.dimen.webview_font_size));
            if (isPrivate) {
                strHtml = "<html> <body style='margin: 0; padding: 0'> <div> <table width='100%'> <tr> <td width='100%' ></td> </tr> </table> <br /> <br /> <br /> <table align='center'> <tr> <td width='100%' align='center'><br /> <br /> <br /><img src='file:///android_asset/007.png' width='80%' height='80%' alt='PassVault' /></td> </tr> </table> <table align='center'> <tr> <td style=' color:#B8B8B8; font-weight: bold;'> Secure & Private Browsing </td> </tr> </table> <br />  <br /><table align='center'> <tr> <td style=' color:#B8B8B8; font-weight: bold;'> Browse the Internet with Confidence </td> </tr> </table> </div> </body> </html>";
            } else {
                strHtml = "<html> <body style='margin: 0; padding: 0'> <div> <table width='100%'> <tr> <td width='100%' ></td> </tr> </table> <br /> <br /> <br /> <br /> <br /> <br /> <br /> <br /> <table width='100%'> <tr width='100%' align='center'> <td style=' color:#B8B8B8; font-weight: bold;' > Secure Browsing </td> </tr> </table> </div> </body> </html>";

            }
            mainWebView.loadDataWithBaseURL("about:blank", strHtml,
                    "text/html", "UTF-8", null);

        } else {

            mainWebView.getSettings().setDefaultFontSize(
                    webview_default_font_size);
            // Clearing with about:blank first, then loading the real URL, keeps the previous page
            // from showing while the new one loads.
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

        // Blank tabs are titled blank_tab and show no spinner whatever the caller passed.
        if (url.equals("about:blank") == true) {
            host_name = getResources().getString(R.string.blank_tab);
            showProgressBar = false;
        }
        // -1 means no screenshot yet, so addView shows the white placeholder and keeps the spinner
        // flag.
        Tabitem tabitem = new Tabitem(-1, host_name, showProgressBar, url,
                isPrivate);
        Log.e("", "adding tab item for url " + url + " with  private "
                + isPrivate);
        list_tabs.add(tabitem);
        addView(tabitem);

        setIndicator(indexSetIndicator);

    }

    /**
     * Records a visited page, but only for a non-empty URL. A URL starting with the fixed proxy
     * prefix is cut to the rest, so the prefix followed by "a.example" stores "a.example". After
     * writing history it refreshes the cursors in the background, which re-registers the
     * suggestion watcher.
     */
    private void startHistoryUpdaterRunnable(String title, String url,
                                             String orig_url, boolean isPrivate) {

        if (url != null && url.length() > 0) {
            if (url.startsWith("http://www.google.com/gwt/x?u=")) {
                url = url.substring("http://www.google.com/gwt/x?u="
                        .length());
            }
            BookmarksProviderWrapper.updateHistory(
                    this.getContentResolver(), title, url, orig_url,
                    this, isPrivate);
            new UpdateHistoryCursorTask().execute();
        }
    }

    /**
     * Switches to an existing tab by index and makes it mainWebView and the selected index. The
     * bar shows its URL from the start, or is cleared for a blank page. If getUrl returns null the
     * exception is logged and the bar keeps its old text.
     */
    private void setAlreadyOpenedSite(int number) {
        isCreateScreenshot = true;
        mainWebViewFlipper.setDisplayedChild(number);
        mainWebView = (WebView) mainWebViewFlipper.getChildAt(number);
        indexOfSelectedWebView = number;

        try {
            if (mainWebView.getUrl().equals("about:blank") == false) {
                browserURL.setText(mainWebView.getUrl());
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();

                    layout_mainWebView.setForeground(null);
                }
                // Moves the cursor to the start so a long URL shows its beginning.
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
     * Shows the tab strip only when at least one tab exists, and hides it otherwise or when the
     * flipper is missing.
     */
    private void drawBrowserWithSession() {

        try {
            if (mainWebViewFlipper != null) {
                if (mainWebViewFlipper.getChildCount() != 0) {

                    llTabs.setVisibility(View.VISIBLE);

                } else {

                    llTabs.setVisibility(View.GONE);
                }
            } else {

                llTabs.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * True while a full-screen video view is shown; onBackPressed uses it to close the video
     * first.
     */
    public boolean inCustomView() {
        return (mCustomView != null);
    }

    public void hideCustomView() {
        mWebChromeClient.onHideCustomView();
    }

    /**
     * Sets the session cookie before a server page loads. onPreExecute, on the UI thread, enables
     * cookies and drops session cookies. The background step only waits 1 s. onPostExecute sets
     * the cookie for SERVER_URL from the authentication result, hides the keyboard and loads
     * homeUrl. ctx and homeUrl must be set before execute.
     */
    static class AsyncTaskCookie extends AsyncTask<Void, Void, Boolean> {
        Context ctx;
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
        protected Boolean doInBackground(Void... params) {
            SystemClock.sleep(1000);
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            String cookieString = "logmeonce_session="
                    + GlobalApplication.resultOfAuthenticating
                    + "; domain=.passvault.example";

            // API 21 and above use the callback form, which logs whether the cookie was stored.
            if (Build.VERSION.SDK_INT >= 21) {
                cookieManager.setCookie(GlobalApplication.SERVER_URL,
                        cookieString, new ValueCallback<Boolean>() {
                            @Override
                            public void onReceiveValue(Boolean aBoolean) {
                                Log.e("Browser", "onReceiveValue: cookie Manager Callback : " + aBoolean);
                            }
                        });
            } else {
                cookieManager.setCookie(GlobalApplication.SERVER_URL,
                        cookieString);
            }
            CookieSyncManager.getInstance().sync();

            InputMethodManager imm = (InputMethodManager) ctx
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(browserURL.getWindowToken(), 0);

            mainWebView.getSettings().setDefaultFontSize(
                    webview_default_font_size);
            mainWebView.loadUrl("about:blank");
            mainWebView.loadUrl(homeUrl);

        }

    }

    /**
     * Back closes the first open layer: the video, then suggestions, then full screen. With none
     * open, it returns to the host tab matching the screen recorded in the static activity field,
     * or tab 0. The page dimming is always cleared.
     */
    @Override
    public void onBackPressed() {

        if (browserURL.isCursorVisible()) {
            browserURL.setCursorVisible(false);
        }

        if (inCustomView()) {
            hideCustomView();
        } else if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else if (isfullscreen) {
            isfullscreen = false;
            urlPanel.setVisibility(View.VISIBLE);
        } else {

            if (activity instanceof NestedFoldersActivity) {

                Starting.switchTab(13);

            } else if (activity instanceof ScoreCardWebView) {

                Starting.switchTab(14);

            } else if (activity instanceof PasswordGeneratorActivity) {

                Starting.switchTab(15);

            } else if (activity instanceof RecentActivity) {

                Starting.switchTab(28);

            } else {

                Starting.switchTab(0);
            }
        }
        layout_mainWebView.setForeground(null);

    }

    /**
     * Stops and destroys every WebView, then clears the cache and cookies if the user turned
     * saving them off.
     */
    @Override
    protected void onDestroy() {

        ViewFlipper flipper = (ViewFlipper) findViewById(R.id.mainWebViewFlipperBrowser);
        // Goes from the last child down, so removeViewAt does not shift children not yet visited.
        for (int index = flipper.getChildCount() - 1; index >= 0; index--) {
            WebView webView = (WebView) flipper.getChildAt(index);
            webView.stopLoading();
            flipper.removeViewAt(index);
            webView.destroy();
        }

        if (prefs.getBoolean("isSaveCache", true) == false)
            Setting.clearCache(getApplicationContext());

        if (prefs.getBoolean("isSaveCookie", true) == false)
            Setting.clearCookie(getApplicationContext());
        super.onDestroy();
        Runtime.getRuntime().gc();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * Handles options items by the MENU_ ids; any other id goes to the superclass.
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
     * Opens the bookmark editor with id -1 and the current tab's title and URL; the isPrivate
     * extra is always true.
     */
    private void openAddBookmarkDialog() {
        Intent i = new Intent(this, EditBookmarkActivity.class);
        i.putExtra("EXTRA_ID_BOOKMARK_ID", (long) -1);
        i.putExtra("EXTRA_ID_BOOKMARK_TITLE",
                mainWebView.getTitle());
        i.putExtra("EXTRA_ID_BOOKMARK_URL",
                mainWebView.getUrl());
        i.putExtra("isPrivate", true);
        startActivity(i);
    }

    /**
     * Opens bookmarks and history for a result, with the isPrivate extra always true.
     */
    private void openBookmarksHistoryActivity() {
        Intent i = new Intent(this, BookmarksHistoryActivity.class);
        i.putExtra("isPrivate", true);
        startActivityForResult(i, OPEN_BOOKMARKS_HISTORY_ACTIVITY);
    }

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
            if (requestCode == FILECHOOSER_RESULTCODE) {
                if (null == mUploadMessage) {
                    return;
                }
                // A cancel or missing data gives null, so the page's file input learns nothing was
                // picked. The callback is then cleared so it is answered only once.
                Uri result = data == null || resultCode != RESULT_OK ? null
                        : data.getData();
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }

        }
    }

    /**
     * Pending file-input callback from the page, answered in onActivityResult.
     */
    ValueCallback<Uri> mUploadMessage;

    /**
     * Keeps the callback and opens a system chooser for any openable image; the accept type
     * argument is not read.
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
     * Request code for the file chooser, checked in onActivityResult.
     */
    int FILECHOOSER_RESULTCODE = 101;

    /**
     * Mirror of onResume. Clearing activeBrowser makes LoadUrl switch tabs instead of drawing into
     * a hidden screen. Tabs are paused and the suggestion state reset.
     */
    @Override
    protected void onPause() {
        sendBroadcast(new Intent(Browser.BROADCAST_PAUSE));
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
     * Pauses every tab through the WebView subclass's onPause by reflection. A single try covers
     * the loop, so a failure on one tab skips the rest.
     */
    static void PauseAllWebviews() {
        WebView localWebView;
        try {
            if (mainWebViewFlipper != null) {

                for (int i = 0; i < mainWebViewFlipper.getChildCount(); i++) {

                    localWebView = (WebView) mainWebViewFlipper.getChildAt(i);
                    Class
                            .forName("log.me.once.extension.WebView")
                            .getMethod("onPause", new Class[0])
                            .invoke(localWebView, new Object[0]);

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
     * Shows a non-cancelable tab-limit dialog on the given activity, whose OK button only closes
     * it. Since it uses only that activity, it also works when called on a new Browser.
     */
    public void showAlertDialog(Activity activity) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                activity);
        alertDialogBuilder.setTitle("PassVault");

        alertDialogBuilder
                .setMessage(
                        activity.getResources().getString(
                                R.string.you_have_too_many_tabs_opened))
                .setCancelable(false)
                .setPositiveButton(
                        activity.getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }


    /**
     * Click dispatcher for every control registered in onCreate; the superclass handles its own
     * ids first.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.imgBack:

                // After goBack, the bar shows the entry at currentIndex - 1: with history A, B, C
                // at index 2 it shows B. At index 0 the entry is null, the exception is caught and
                // the bar is cleared.
                if (mainWebViewFlipper.getChildCount() != 0) {
                    if (((WebView) mainWebViewFlipper.getCurrentView())
                            .canGoBack()) {
                        ((WebView) mainWebViewFlipper.getCurrentView()).goBack();
                        try {
                            WebBackForwardList mWebBackForwardList = ((WebView) mainWebViewFlipper
                                    .getCurrentView()).copyBackForwardList();
                            String historyUrl = mWebBackForwardList
                                    .getItemAtIndex(
                                            mWebBackForwardList
                                                    .getCurrentIndex() - 1)
                                    .getUrl();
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
                }
                break;

            // Shows the entry at min(index + 1, size - 1); with 3 entries at index 2 it stays at
            // 2. With no tabs the current view is null, so the bar is cleared.
            case R.id.imgForward:
                if (mainWebViewFlipper.getChildCount() != 0) {
                    ((WebView) mainWebViewFlipper.getCurrentView()).goForward();
                }
                try {
                    WebBackForwardList mWebBackForwardList = ((WebView) mainWebViewFlipper
                            .getCurrentView()).copyBackForwardList();
                    String historyUrl = mWebBackForwardList
                            .getItemAtIndex(
                                    Math.min(mWebBackForwardList.getCurrentIndex() + 1,
                                            mWebBackForwardList.getSize() - 1))
                            .getUrl();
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

            case R.id.imgTop:
                if (mainWebViewFlipper.getChildCount() != 0) {
                    mainWebViewFlipper.getCurrentView().scrollTo(0, 0);
                }
                break;
            case R.id.imgShare:
                shareTextUrl();
                break;

            case R.id.imgLeft:
                // Left scrolls the shortcut row to its start. Right scrolls to x equal to its
                // right edge, which HorizontalScrollView clamps to the end.
                hs_shortcuts.scrollTo(0, hs_shortcuts.getScrollY());
                break;

            case R.id.imgRight:
                hs_shortcuts.scrollTo(hs_shortcuts.getRight(),
                        hs_shortcuts.getScrollY());
                break;

            // Each shortcut queues a fixed link as a new tab through LoadUrl. At the tab limit the
            // exception is only logged, with no dialog.
            case R.id.imgAmazon:

                try {
                    LoadUrl("http://www.amazon.com/?_encoding=UTF8&tag=AFFILIATE_TAG");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case R.id.imgBasket:
                try {
                    LoadUrl("http://click.linksynergy.com/fs-bin/click?id=AFFILIATE_ID&subid=&offerid=234050.1&type=10&tmpid=6263&RD_PARM1=http%253A%252F%252Fww32.1800baskets.com%252F");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case R.id.imgFlowers:
                try {
                    LoadUrl("http://click.linksynergy.com/fs-bin/click?id=AFFILIATE_ID&subid=&offerid=216823.1&type=10&tmpid=6269&RD_PARM1=http%253A%252F%252Fww32.1800flowers.com%252F");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case R.id.imgGameStop:
                try {
                    LoadUrl("http://click.linksynergy.com/fs-bin/click?id=AFFILIATE_ID&offerid=230950.10000435&type=4&subid=0");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case R.id.imgHotWire:
                try {
                    LoadUrl("http://click.linksynergy.com/fs-bin/click?id=AFFILIATE_ID&offerid=215953.10000330&subid=0&type=4");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case R.id.imgHotels:
                try {
                    LoadUrl("http://www.anrdoezrs.net/click-PUBLISHER_ID-10772148");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case R.id.imgPetSmart:
                try {
                    LoadUrl("http://click.linksynergy.com/fs-bin/click?id=AFFILIATE_ID&subid=&offerid=170445.1&type=10&tmpid=5690&RD_PARM1=http%3A%2F%2Fwww.petsmart.com%2F");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case R.id.imgRakuten:
                try {
                    LoadUrl("http://affiliate.rakuten.com/fs-bin/click?id=AFFILIATE_ID&subid=&offerid=252787.1&type=10&tmpid=6933&RD_PARM1=http://www.rakuten.com");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.imgBookMark:

                openContextMenu(imgBookMark);
                break;

            // Next wraps the count: with 4 matches, moving on from 4 shows "1/4".
            case R.id.ivNext:
                mainWebView.findNext(true);
                findCount++;
                if (findCount > totFindCounts) {
                    findCount = 1;
                }
                tvSearchCounts.setText(findCount + "/" + totFindCounts);
                mainWebView.findFocus();
                break;
            case R.id.ivPrev:

                // Previous wraps the other way: from 1 it goes to the total, so "1/4" becomes
                // "4/4".
                findCount--;
                if (findCount == 0) {
                    findCount = totFindCounts;
                }
                tvSearchCounts.setText(findCount + "/" + totFindCounts);
                mainWebView.findNext(false);
                mainWebView.findFocus();

                break;

            // Resets the find bar. createNewWebView, tab clicks, tab closing and close-all run it
            // through callOnClick.
            case R.id.ivDone:
                llFind.setVisibility(View.GONE);
                findCount = 0;
                totFindCounts = 0;
                edSearch.setText("");
                tvSearchCounts.setText("");
                break;

            // The button stays disabled until the new tab's page finishes or the limit dialog
            // appears, so double taps make one tab.
            case R.id.tvAddNewTab:
                tvAddNewTab.setEnabled(false);
                if (list_tabs.size() > 9) {
                    showAlertDialog(this);
                    tvAddNewTab.setEnabled(true);

                } else {

                    addNewEmptyTab();
                }
                break;
            // Closes every tab. It destroys the WebViews from the end and clears the URL lists
            // kept by Starting. It then resets the tag counter, replaces list_tabs with a new
            // list, empties the strip and bar, and returns to host tab 0.
            case R.id.tvCloseAllTab:
                ConsiderTextChanged = true;
                ivDone.callOnClick();
                WebView webView = null;
                for (int index = mainWebViewFlipper.getChildCount() - 1; index >= 0; index--) {
                    webView = (WebView) mainWebViewFlipper.getChildAt(index);
                    webView.stopLoading();
                    mainWebViewFlipper.removeViewAt(index);
                    webView.destroy();

                }

                try {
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
                countElementsCarousel.setText(String
                        .valueOf(mainWebViewFlipper.getChildCount()));

                Starting.switchTab(0);
                break;

        }
    }

    /**
     * Builds a thumbnail view for a Tabitem and appends it to the strip, with the Tabitem as its
     * tag. Clicking the image selects the tab at the view's position. The close icon removes that
     * same position from the strip, list_tabs, the flipper and Starting's lists, relying on all of
     * them sharing one order.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    void addView(final Tabitem data) {

        // With no restored URL list, new tabs accept typing, so suggestions are enabled.
        if (Starting.webURLs == null) {

            ConsiderTextChanged = true;
        }

        try {
            LayoutInflater inflator = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            final View view = inflator.inflate(R.layout.session, null);
            view.setTag(data);

            final ImageView imageViewWeb = (ImageView) view
                    .findViewById(R.id.imageViewWeb);
            LinearLayout llimageViewWeb = (LinearLayout) view.findViewById(R.id.llimageViewWeb);

            if (data.getIsPrivate()) {
                llimageViewWeb.setBackground(getResources().getDrawable(R.drawable.private_tab_background));
            }

            final ProgressBar progress = (ProgressBar) view
                    .findViewById(R.id.progress);

            if (data.isShowProgressbar()) {
                progress.setVisibility(View.VISIBLE);

            } else {
                progress.setVisibility(View.GONE);

            }

            final ImageView removeView = (ImageView) view
                    .findViewById(R.id.close_view);

            TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            tvTitle.setText(data.getStr_title());

            // A stored id other than -1 means a screenshot exists; the thumbnail shows it and the
            // spinner is dropped. Otherwise a white placeholder shows.
            int imgId = data.getstr_path();
            if (imgId != -1) {

                byte[] photo = databaseHelper.getScreenshot(imgId);
                if (photo != null) {
                    Bitmap bmp = BitmapFactory.decodeByteArray(photo, 0,
                            photo.length);
                    // Identity matrix, so createBitmap copies the bitmap unchanged.
                    Matrix rotateMatrix = new Matrix();

                    Bitmap rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), rotateMatrix, false);

                    imageViewWeb.setImageBitmap(rotatedBitmap);
                }

                progress.setVisibility(View.GONE);
                data.setShowProgressbar(false);

            } else {
                imageViewWeb.setImageResource(R.drawable.white);
            }

            imageViewWeb.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    onceClicked = false;

                    try {
                        ivDone.callOnClick();

                        // The view's position in the strip is the tab index used for the flipper
                        // and list_tabs.
                        int clickedIndex = llBrowserTabs.indexOfChild(view);

                        if (((Tabitem) view.getTag()).getUrl().equals(
                                "about:blank") == false) {
                            llBrowserShortcuts.setVisibility(View.GONE);
                        } else {
                            llBrowserShortcuts.setVisibility(View.GONE);
                        }

                        // Switching tabs brings in that tab's private flag, so later actions
                        // follow the chosen tab.
                        isPrivate = ((Tabitem) view.getTag()).getIsPrivate();
                        setIndicator(clickedIndex);

                        mainWebViewFlipper.setDisplayedChild(llBrowserTabs
                                .indexOfChild(view));
                        mainWebView = (WebView) mainWebViewFlipper.getCurrentView();
                        indexOfSelectedWebView = llBrowserTabs.indexOfChild(view);

                        // A visible spinner means this tab has no thumbnail yet, so a capture is
                        // scheduled 8 s later.
                        if (progress.getVisibility() == View.VISIBLE) {

                            final Handler h2 = new Handler();

                            final int delay2 = 8000; // milliseconds

                            h2.postDelayed(screenshotRunnable, delay2);
                            isCreateScreenshot = true;
                        }

                        browserURL.setText(((Tabitem) view.getTag()).getUrl());
                        if (popupWindow.isShowing()) {
                            popupWindow.dismiss();

                            layout_mainWebView.setForeground(null);
                        }

                        // Only the chosen tab is resumed; every other tab is paused by reflection.
                        for (int i = 0; i < mainWebViewFlipper.getChildCount(); i++) {

                            WebView localWebView = (WebView) mainWebViewFlipper
                                    .getChildAt(i);
                            if (i == clickedIndex) {

                                Class
                                        .forName(
                                                "log.me.once.extension.WebView")
                                        .getMethod("onResume",
                                                new Class[0])
                                        .invoke(localWebView,
                                                new Object[0]);
                            } else {

                                Class.forName(
                                        "log.me.once.extension.WebView")
                                        .getMethod("onPause",
                                                new Class[0])
                                        .invoke(localWebView, new Object[0]);
                            }
                        }

                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                }

            });
            removeView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        ivDone.callOnClick();

                        // Removes the same index from the strip and list, then highlights the
                        // previous tab. Closing index 0 calls setIndicator(-1), which highlights
                        // none.
                        int indexOfChild = llBrowserTabs.indexOfChild(view);
                        llBrowserTabs.removeView(view);
                        list_tabs.remove(indexOfChild);
                        setIndicator(indexOfChild - 1);
                        try {

                            WebView webView = (WebView) mainWebViewFlipper
                                    .getChildAt(indexOfChild);
                            mainWebViewFlipper.removeViewAt(indexOfChild);
                            webView.stopLoading();
                            webView.destroy();
                        } catch (Exception e) {


                            e.printStackTrace();
                        }

                        countElementsCarousel.setText(String
                                .valueOf(mainWebViewFlipper.getChildCount()));

                        // With no tabs left, the host returns to tab 0. Otherwise the bar shows
                        // the now-current tab's URL, with about:blank shown as empty.
                        if (llBrowserTabs.getChildCount() == 0) {

                            Starting.switchTab(0);

                        } else {

                            String url = ((WebView) mainWebViewFlipper
                                    .getCurrentView()).getUrl();
                            if (url.equalsIgnoreCase("about:blank")) {
                                browserURL.setText("");
                            } else {
                                browserURL.setText(url);
                            }
                            if (popupWindow.isShowing()) {
                                popupWindow.dismiss();

                                layout_mainWebView.setForeground(null);
                            }
                        }

                        try {

                            // Keeps Starting's restored URL and type lists in step with the tabs.
                            // If they are shorter, the exception is only logged.
                            if (Starting.webURLs.size() > 0) {
                                Starting.webURLs.remove(indexOfChild);
                                Starting.webURLs_type.remove(indexOfChild);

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

            llBrowserTabs.addView(view);

            // Posted so the scroll runs after layout. It uses 130 px per tab, so 4 tabs scroll to
            // 520, and the view clamps values past the end.
            scrollview1.post(new Runnable() {
                @Override
                public void run() {

                    scrollview1.scrollTo(
                            (130 * llBrowserTabs.getChildCount()), 0);

                }
            });

        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    /**
     * Shows the indicator on the tab at index and hides it on all others. An index outside the
     * range, such as -1, leaves every indicator hidden.
     */
    void setIndicator(int index) {
        try {
            for (int i = 0; i < llBrowserTabs.getChildCount(); i++) {
                if (i == index) {
                    llBrowserTabs.getChildAt(i).findViewById(R.id.indicator)
                            .setVisibility(View.VISIBLE);
                } else {
                    llBrowserTabs.getChildAt(i).findViewById(R.id.indicator)
                            .setVisibility(View.INVISIBLE);
                }
            }
            llBrowserTabs.requestLayout();
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Reloads two history cursors off the UI thread, with the flag false and true. On the UI
     * thread it closes each cursor being replaced, unless it is the same object. It keeps the
     * internal one here and gives the external one to RegularBrowserActivity. Then it rebuilds the
     * watcher so the new row count is used.
     */
    public class UpdateHistoryCursorTask extends AsyncTask<Void, Void, Void> {
        Cursor external_cursor;
        Cursor internal_browser;

        @Override
        protected Void doInBackground(Void... params) {
            external_cursor = BookmarksProviderWrapper.getStockHistory(
                    getContentResolver(), Browser.this, false);
            internal_browser = BookmarksProviderWrapper.getStockHistory(
                    getContentResolver(), Browser.this, true);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (cursor_history != null && cursor_history != internal_browser) {
                cursor_history.close();
            }
            cursor_history = internal_browser;
            if (RegularBrowserActivity.cursor_history != null
                    && RegularBrowserActivity.cursor_history != external_cursor) {
                RegularBrowserActivity.cursor_history.close();
            }
            RegularBrowserActivity.cursor_history = external_cursor;
            SetTextChangedMethod();

        }

    }

    /**
     * Order matters. Views are bound and list_tabs cleared, then the popup is built before the
     * watcher that dismisses it. Tabs are restored from Starting.webURLs, else from saved JSON,
     * else a blank page is queued for onResume. Listeners are wired last.
     */
    @Override
    @SuppressLint("HandlerLeak")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        thisContext = this;

        FirebaseEvents.addFirebaseEvent(thisContext, "SECURE_BROWSING", new Bundle());

        databaseHelper = new SimpleDatabaseHelper(getApplicationContext());

        settings = getSharedPreferences("LogmeOncePref", MODE_PRIVATE);

        initBasecontrols(R.layout.browser_new, R.layout.fan);

        GlobalApplication.addToRecent(new SQLiteHelper(this), 5);

        AdView adViewGoogle = (AdView) findViewById(R.id.adViewGoogle);
        if (!GlobalApplication.showAds) {
            adViewGoogle.setVisibility(View.GONE);
        } else {
            AdRequest adRequest = new AdRequest.Builder().build();

            adViewGoogle.loadAd(adRequest);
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

        // list_tabs is static, so tabs left by a previous instance are dropped before restoring,
        // keeping indexes aligned with the new flipper.
        list_tabs.clear();
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER;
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
        countElementsCarousel = (TextView) findViewById(R.id.count_carousel_browser);

        urlPanel = (LinearLayout) findViewById(R.id.url_panel);

        progressURL = (ProgressBar) findViewById(R.id.progress_bar_url);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        browserURL = (EditText) findViewById(R.id.browser_url);

        // The popup must exist before the watcher is registered, because the watcher dismisses it.
        popupWindowUrls();

        // cursor_history may still be null here, and then no watcher is set until
        // UpdateHistoryCursorTask runs.
        SetTextChangedMethod();

        session = (ImageView) findViewById(R.id.open_carousel_browser_button);
        btn_menu = (LinearLayout) findViewById(R.id.btn_menu);

        // Restores tabs kept in memory by Starting. Each type string goes through Boolean.valueOf,
        // so only "true" in any case marks a tab private. A URL with no host, such as a bare word,
        // is skipped.
        if (Starting.webURLs != null) {
            Log.e("", "web urls not null");
            for (int i = 0; i < Starting.webURLs.size(); i++) {
                indexOfCurrentWebViewold = llBrowserTabs.getChildCount();
                indexOfSelectedWebView = indexOfCurrentWebViewold;
                layout_mainWebView.setForeground(null);


                // Suggestions stay off while restored URLs are written into the bar.
                ConsiderTextChanged = false;
                isPrivate = Boolean.valueOf(Starting.webURLs_type.get(i));

                if (Starting.webURLs.get(i) != null) {
                    if (Starting.webURLs.get(i).equals("about:blank") == true) {
                        createNewWebView(Starting.webURLs.get(i),
                                getResources().getString(R.string.blank_tab),
                                false, indexOfCurrentWebViewold, isPrivate);
                    } else {
                        if (Starting.webURLs.get(i) != null) {
                            if (Uri.parse(Starting.webURLs.get(i)).getHost()
                                    != null) {
                                if (!Uri.parse(Starting.webURLs.get(i)).getHost()
                                        .toString().isEmpty()) {
                                    createNewWebView(
                                            Starting.webURLs.get(i),
                                            Uri.parse(Starting.webURLs.get(i))
                                                    .getHost().toString(), true,
                                            indexOfCurrentWebViewold, isPrivate);
                                }
                            }
                        }
                    }
                }
            }
            // With tabs restored, onResume's drawBrowser, having no pending URL, shows the last
            // tab.
            numberOpenedPage = -1;
        } else {
            Log.e("", "web urls null");

            // Saved tabs come from a preferences file chosen by the user_business flag. They are
            // two parallel JSON arrays read with Gson, and a missing key gives null arrays.
            SharedPreferences settings = getSharedPreferences(GlobalApplication.PREFS_NAME, 0);

            SharedPreferences history;

            Gson gson = new Gson();

            String urlsJSON;
            String[] urls = null;

            String urlsTypeJSON;
            Boolean[] urls_type = null;

            if (settings.getBoolean("user_business", false)) {

                history = getSharedPreferences("business_browser_opened_urls", MODE_PRIVATE);

                urlsJSON = history.getString("URLs", null);
                urls = gson.fromJson(urlsJSON, String[].class);

                urlsTypeJSON = history.getString("URLsType", null);
                urls_type = gson.fromJson(urlsTypeJSON, Boolean[].class);

            } else {
                history = getSharedPreferences("browser_opened_urls", MODE_PRIVATE);

                urlsJSON = history.getString("business_URLs", null);
                urls = gson.fromJson(urlsJSON, String[].class);

                urlsTypeJSON = history.getString("business_URLsType", null);
                urls_type = gson.fromJson(urlsTypeJSON, Boolean[].class);
            }

            if (urls != null) {

                Log.e("", "web urls not null and size= " + urls.length);

                for (int i = 0; i < urls.length; i++) {
                    indexOfCurrentWebViewold = llBrowserTabs.getChildCount();
                    indexOfSelectedWebView = indexOfCurrentWebViewold;
                    layout_mainWebView.setForeground(null);

                    ConsiderTextChanged = false;

                    String url = (String) urls[i];
                    // The type array is read at the same index as the URL array, so it must be at
                    // least as long.
                    Boolean url_type = (Boolean) urls_type[i];

                    Log.e(url, "" + url_type);

                    Log.e("", "calling create new window for " + i);

                    if (url != null) {
                        if (url.equals("about:blank") == true) {
                            createNewWebView(url,
                                    getResources().getString(R.string.blank_tab),
                                    false, indexOfCurrentWebViewold, url_type);
                        } else {
                            // The host of the URL becomes the tab title.
                            createNewWebView(url,
                                    Uri.parse(url).getHost().toString(), true,
                                    indexOfCurrentWebViewold, url_type);
                        }
                    }
                }
                numberOpenedPage = -1;
            } else {
                // Nothing saved, so a blank page is queued; onResume sees webURLs null with
                // loadUrl set and creates the first tab.
                if (loadUrl == null) {

                    loadUrl = "about:blank";
                }
            }
        }

        btnDetailView = (LinearLayout) findViewById(R.id.btndetailview);
        btnDetailView.setVisibility(View.VISIBLE);
        // Pauses all tabs, sets Dashboard to mobile list mode and restarts Starting, which opens
        // the dashboard because goToDashBoard is set.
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

        // Each edit searches the current tab with findAllAsync by reflection, and the find
        // listener reports the counts. If that call fails it uses findAll and the setFindIsUp
        // method, which is also called by reflection.
        edSearch.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void afterTextChanged(Editable s) {

                try {
                    Method m = WebView.class.getMethod("findAllAsync",
                            String.class);
                    m.invoke(mainWebView, edSearch.getText().toString());
                } catch (Throwable ignore) {
                    // With no selected tab, a detached WebView is created so findAll has a target.
                    if (mainWebView == null) {
                        mainWebView = new log.me.once.extension.WebView(Browser.this);
                    }
                    mainWebView.findAll(edSearch.getText().toString());
                    try {
                        Method m = WebView.class.getMethod("setFindIsUp",
                                Boolean.TYPE);
                        m.invoke(mainWebView, Boolean.TRUE);
                    } catch (Throwable ignored) {
                    }
                    mainWebView.findFocus();
                }

            }
        });

        // Opening the drawer pauses every tab and closes suggestions. Closing it resumes only the
        // current tab.
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerStateChanged(int arg0) {

            }

            @Override
            public void onDrawerSlide(View arg0, float arg1) {

            }

            @Override
            public void onDrawerOpened(View arg0) {

                PauseAllWebviews();
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();

                    layout_mainWebView.setForeground(null);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(browserURL.getWindowToken(), 0);
                }

            }

            @Override
            public void onDrawerClosed(View arg0) {

                WebView localWebView;
                try {

                    localWebView = (WebView) mainWebViewFlipper
                            .getCurrentView();
                    Class
                            .forName("log.me.once.extension.WebView")
                            .getMethod("onResume", new Class[0])
                            .invoke(localWebView, new Object[0]);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        fanmenu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                drawerLayout.openDrawer(drawerView);
            }
        });

        browserURL.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {

                // Enter, Go, Done and Next all submit. Non-empty text with a tab present goes to
                // ExexuteEnter; anything else just hides the keyboard. Returning true consumes the
                // action.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                        || actionId == EditorInfo.IME_ACTION_GO
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_NEXT
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

                    if (v.getText().toString().equals("") == false
                            && mainWebView != null) {
                        ExexuteEnter(v.getText().toString(),
                                getApplicationContext());
                    } else {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(browserURL.getWindowToken(),
                                0);
                    }

                }

                return true;

            }

        });

        browserURL.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus shows the cursor and dims the page.
                if (hasFocus) {
                    browserURL.setCursorVisible(true);
                    layout_mainWebView.setForeground(getResources().getDrawable(R.drawable.transparent_bg));


                }
            }
        });

        browserURL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // On an empty bar, a click enables suggestions and shows the keyboard. On a
                // non-empty bar, the first click selects everything with the cursor hidden and
                // suggestions off, and a second click shows the cursor and turns suggestions on.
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

        browserURL.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Delete on an already empty bar closes suggestions and enables them for the next
                // text typed.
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

        stopReloadURL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // savedUrl takes the bar text, so a reload uses what the bar shows.
                savedUrl = browserURL.getText().toString();
                if (browserURL.getText().toString().equals("") == false) {
                    // The button's mode is read from its background: the stop drawable means a
                    // page is loading.
                    if (stopReloadURL.getBackground() != null
                            && stopReloadURL.getBackground().getConstantState() == getResources()
                            .getDrawable(R.drawable.stop_loading_url)
                            .getConstantState()) {
                        // Stopping schedules a screenshot if none is pending, since onPageFinished
                        // may not run for a stopped load, and switches to the reload icon.
                        mainWebView.stopLoading();
                        if (isCreateScreenshot == false) {

                            final Handler h2 = new Handler();

                            final int delay2 = 8000; // milliseconds

                            h2.postDelayed(screenshotRunnable, delay2);
                            isCreateScreenshot = true;
                        }
                        stopReloadURL.setBackgroundResource(R.drawable.reload_url);

                    } else {

                        // Reload loads the bar's URL at the default font size and shows the stop
                        // icon.
                        if (savedUrl != null) {

                            mainWebView.getSettings().setDefaultFontSize(
                                    webview_default_font_size);
                            mainWebView.loadUrl(savedUrl);
                        }
                        stopReloadURL.setBackgroundResource(R.drawable.stop_loading_url);

                    }

                }

            }

        });

        // Toggles the tab strip, refreshing its visibility from the tab count before showing it.
        session.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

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
            public void onClick(View arg0) {
                try {

                    initiatePopupMenu(Browser.this, btn_menu);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * The bookmark icon offers items 20 and 21. A long press on an image or link in the selected
     * tab offers items 10 (open in new tab) and 11 (copy), with the link as the header and kept in
     * longpressUrl.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (v == imgBookMark) {
            menu.add(0, 20, 0,
                    getResources().getString(R.string.add_bookmark));
            menu.add(0, 21, 1,
                    getResources().getString(R.string.show_bookmark));
        } else {

            WebView.HitTestResult result = ((log.me.once.extension.WebView) mainWebViewFlipper
                    .getChildAt(indexOfSelectedWebView)).getHitTestResult();
            if (result != null) {
                switch (result.getType()) {
                    case WebView.HitTestResult.IMAGE_TYPE:
                    case WebView.HitTestResult.SRC_ANCHOR_TYPE:
                    case WebView.HitTestResult.IMAGE_ANCHOR_TYPE:

                        longpressUrl = result.getExtra();
                        menu.setHeaderTitle(longpressUrl);
                        // Add Action Menu to Open in new Tab
                        menu.add(0, 10, 0,
                                getResources().getString(
                                        R.string.open_in_new_tab));
                        menu.add(0, 11, 1,
                                getResources().getString(
                                        R.string.copy_link_address));

                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Item 10 opens the long-pressed link as a new tab, showing the limit dialog if 10 tabs
        // are open. Item 11 copies it.
        switch (item.getItemId()) {
            case 20:
                openAddBookmarkDialog();
                break;

            case 21:
                openBookmarksHistoryActivity();
                break;

            case 10:
                try {
                    LoadUrl(longpressUrl);
                } catch (Exception e) {
                    showAlertDialog(this);
                    e.printStackTrace();
                }
                break;

            case 11:
                GlobalApplication.copyToClipboard(longpressUrl, this);
                break;

        }

        return super.onContextItemSelected(item);
    }

    /**
     * Shares the address bar text as plain text through a chooser, or shows a toast when the bar
     * is empty.
     */
    private void shareTextUrl() {
        String url = browserURL.getText().toString();
        if (url.equals("")) {
            Toast.makeText(
                    this,
                    getResources()
                            .getString(R.string.no_link_to_share), Toast.LENGTH_LONG).show();
        } else {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

            share.putExtra(Intent.EXTRA_SUBJECT, "Share Url..");
            share.putExtra(Intent.EXTRA_TEXT, url);
            startActivity(Intent.createChooser(share, "Share link!"));
        }
    }

    static public String getHost(String url) {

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
     * Turns typed text into a URL or a search and loads it into the tab at indexOfCurrentWebView.
     * Text that passes UrlUtils.isUrl becomes a search if it has a space inside or two or more
     * spaces; a single trailing space is stripped first. So "a.example " loads a.example, while "a
     * b" searches.
     */
    static public void openURLinBrowser(String newUrl, int indexOfCurrentWebView, Context context) {

        if (newUrl != null) {
            if (newUrl.length() > 0) {
                String url = newUrl;

                if (UrlUtils.isUrl(newUrl)) {
                    if (newUrl.contains(" ")) {
                        String temp = newUrl.replaceFirst(" ", "");
                        if (temp.contains(" ")) {
                            url = UrlUtils.getSearchUrl(context, newUrl);
                        } else if (newUrl.endsWith(" ")) {
                            if (!temp.contains(" ")) {
                                url = UrlUtils.checkUrl(newUrl
                                        .replace(" ", ""));
                            } else {
                                url = UrlUtils.getSearchUrl(context, newUrl);
                            }
                        } else {
                            url = UrlUtils.getSearchUrl(context, newUrl);
                        }
                    } else {
                        url = UrlUtils.checkUrl(newUrl);
                    }
                } else {
                    url = UrlUtils.getSearchUrl(context, newUrl);
                }

                // A server URL is stored in homeUrl and loaded by AsyncTaskCookie after the
                // session cookie is set, with the wide viewport on. Other URLs turn the wide
                // viewport off.
                if (url.startsWith(GlobalApplication.SERVER_URL)) {

                    homeUrl = url;

                    // do async task call to load after authentication
                    AsyncTaskCookie asyncTaskCookie = new AsyncTaskCookie();
                    asyncTaskCookie.ctx = context;
                    asyncTaskCookie.execute();

                    mainWebView.getSettings().setUseWideViewPort(true);
                } else {
                    mainWebView.getSettings().setUseWideViewPort(false);

                    InputMethodManager imm = (InputMethodManager) context
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(browserURL.getWindowToken(), 0);

                    // An empty bar shows the start page for the current private mode; otherwise
                    // the target tab is cleared with about:blank and then loads the URL.
                    if (browserURL.getText().toString().isEmpty() == true) {

                        mainWebView.getSettings().setDefaultFontSize(
                                (int) context.getResources().getDimension(R.dimen.webview_font_size));
                        if (isPrivate) {
                            strHtml = "<html> <body style='margin: 0; padding: 0'> <div> <table width='100%'> <tr> <td width='100%' ></td> </tr> </table> <br /> <br /> <br /> <table align='center'> <tr> <td width='100%' align='center'><img src='file:///android_asset/007.png' width='80%' height='80%' alt='PassVault' /></td> </tr> </table> <table align='center'> <tr> <td style=' color:#B8B8B8; font-weight: bold;'> Secure & Private Browsing </td> </tr> </table> <br /> <br /><table align='center'> <tr> <td style=' color:#B8B8B8; font-weight: bold;'> Browse the Internet with Confidence </td> </tr> </table> </div> </body> </html>";

                        } else {

                            strHtml = "<html> <body style='margin: 0; padding: 0'> <div> <table width='100%'> <tr> <td width='100%' ></td> </tr> </table> <br /> <br /> <br /> <br /> <br /> <br /> <br /> <br /> <table width='100%'> <tr width='100%' align='center'> <td style=' color:#B8B8B8; font-weight: bold;' > Secure Browsing </td> </tr> </table> </div> </body> </html>";

                        }
                        mainWebView.loadDataWithBaseURL("about:blank", strHtml,
                                "text/html", "UTF-8", null);
                    } else {

                        mainWebView.getSettings().setDefaultFontSize(
                                webview_default_font_size);
                        ((WebView) mainWebViewFlipper
                                .getChildAt(indexOfCurrentWebView))
                                .loadUrl("about:blank");
                        ((WebView) mainWebViewFlipper
                                .getChildAt(indexOfCurrentWebView))
                                .loadUrl(url);
                    }
                }
            }
        }
    }

    /**
     * Submits the address bar into the displayed tab. It closes suggestions, hides the cursor,
     * disables suggestions and resets the click state. After loading it turns the tab's spinner on
     * and redraws its thumbnail. Errors, such as no tab at that index, are only logged.
     */
    static public void ExexuteEnter(String newUrl, Context ctx) {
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
            openURLinBrowser(newUrl, indexOfCurrentWebViewold, ctx);

            // Turns the spinner on so the thumbnail shows loading until screenshotRunnable
            // replaces it.
            list_tabs.get(indexOfCurrentWebViewold).setShowProgressbar(true);

            updateView(indexOfCurrentWebViewold,
                    list_tabs.get(indexOfCurrentWebViewold), ctx);

        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return;
    }

    /**
     * Refreshes the existing thumbnail view at index from data: tag, spinner, screenshot or white
     * placeholder, and title. Any failure, such as no view at that index, is logged.
     */
    static void updateView(final int index, final Tabitem data, final Context ctx) {

        try {
            final View view = llBrowserTabs.getChildAt(index);
            view.setTag(data);

            final ImageView imageViewWeb = (ImageView) view
                    .findViewById(R.id.imageViewWeb);

            final ProgressBar progress = (ProgressBar) view
                    .findViewById(R.id.progress);

            if (data.isShowProgressbar()) {
                progress.setVisibility(View.VISIBLE);
            } else {
                progress.setVisibility(View.GONE);
            }

            int imgId = data.getstr_path();
            if (imgId != -1) {

                byte[] photo = databaseHelper.getScreenshot(imgId);
                if (photo != null) {
                    Bitmap bmp = BitmapFactory.decodeByteArray(photo, 0,
                            photo.length);
                    Matrix rotateMatrix = new Matrix();

                    Bitmap rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0,
                            bmp.getWidth(), bmp.getHeight(), rotateMatrix,
                            false);

                    imageViewWeb.setImageBitmap(rotatedBitmap);
                }
                progress.setVisibility(View.GONE);
                data.setShowProgressbar(false);

            } else {
                imageViewWeb.setImageResource(R.drawable.white);
            }

            TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            tvTitle.setText(data.getStr_title());

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Captures the selected tab 8 s after it is scheduled. It draws the page into a bitmap as wide
     * as the page and 400 px tall, keeping only the top, then stores it as PNG in the database
     * keyed by the tab index. Then it builds a new Tabitem and either replaces that index in
     * list_tabs or appends it.
     */
    private Runnable screenshotRunnable = new Runnable() {

        @Override
        public void run() {

            try {
                int str_path = -1;
                // The index is read when the runnable runs, so a tab switch within the 8 s
                // captures the newly selected tab.
                if (indexOfSelectedWebView != -1) {
                    WebView view = (WebView) mainWebViewFlipper
                            .getChildAt(indexOfSelectedWebView);

                    try {
                        Picture picture = view.capturePicture();
                        // An empty picture stores nothing and leaves str_path at -1, so the
                        // thumbnail keeps its placeholder.
                        if (picture.getHeight() > 0 && picture.getWidth() > 0) {
                            Bitmap b = Bitmap.createBitmap(picture.getWidth(),
                                    400, Bitmap.Config.ARGB_4444);
                            Canvas c = new Canvas(b);
                            picture.draw(c);

                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            b.compress(Bitmap.CompressFormat.PNG, 100, stream);

                            byte[] byteArray = stream.toByteArray();

                            str_path = indexOfSelectedWebView;

                            databaseHelper.addPhoto(indexOfSelectedWebView,
                                    byteArray);

                            b.recycle();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Tabitem td = null;
                    URL netaddress = null;
                    try {
                        netaddress = new URL(view.getUrl());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (netaddress.getHost().trim().isEmpty() == true) {
                        str_path = -1;
                        td = new Tabitem(str_path,
                                getResources().getString(R.string.blank_tab),
                                false, "", isPrivate);

                    } else {
                        td = new Tabitem(str_path, netaddress.getHost(), true,
                                view.getUrl(), isPrivate);
                    }

                    // An existing index is replaced and redrawn. An index past the end appends a
                    // new Tabitem and thumbnail and highlights it.
                    if (indexOfSelectedWebView < list_tabs.size()) {

                        list_tabs.set(indexOfSelectedWebView, td);
                        updateView(indexOfSelectedWebView, td, getApplicationContext());

                    } else {
                        list_tabs.add((Tabitem) td);
                        addView(td);
                        setIndicator(indexOfSelectedWebView);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    protected void getPrioritizedArray() {
        for (int x = 0; x < history_url.size(); x++) {
            for (int y = 0; y < history_url.size() - 1; y++) {
                if (history_url.get(y).indexOf(current_match) >= 0
                        && history_url.get(y + 1).indexOf(current_match) >= 0) {

                    if ((history_url.get(y).indexOf(current_match) > history_url
                            .get(y + 1).indexOf(current_match))) {
                        String temp = history_url.get(y + 1);
                        history_url.set(y + 1, history_url.get(y));
                        history_url.set(y, temp);

                        temp = history_title.get(y + 1);
                        history_title.set(y + 1, history_title.get(y));
                        history_title.set(y, temp);
                    }
                }
            }
        }
    }

}
