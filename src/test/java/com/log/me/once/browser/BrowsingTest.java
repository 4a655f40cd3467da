/*
 * Exercises the secure browser and the regular browser opened from the login screen through what a
 * user does: tabs, address-bar suggestions, private browsing, sharing, find in page, full screen,
 * shop shortcuts, the ten-tab limit, certificate errors and closing the last tab. Pages come from
 * the test site and are rendered by the page engine. Robolectric's main looper is idled wherever
 * the browser posts or delays work. Each browser keeps its tab WebViews in a ViewFlipper, and the
 * secure one's sits in a static field that the assertions read.
 */
package com.log.me.once.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.log.me.once.R;
import com.log.me.once.activities.Browser;
import com.log.me.once.activities.LogMeOnceActivity;
import com.log.me.once.activities.RegularBrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The secure browser's tabs and address bar. */
@RunWith(BrowserTestRunner.class)
public class BrowsingTest extends BrowserTestSupport {
    @Test
    public void aPrivateTabLeavesNoHistoryWhileAVisitedPageIsSuggested() throws Exception {
        site.page("/about", "<html><head><title>About us</title></head><body>Hello</body></html>");
        signIn();
        Browser browser = openBrowser();
        newTab(browser);
        go(browser, site.url("/login"));
        engine.load(tabAt(site.url("/login")));
        // From here the tab is private, so the about page must not enter history.
        menu(browser, R.id.miSecretBrowsing);
        go(browser, site.url("/about"));
        engine.load(tabAt(site.url("/about")));

        EditText bar = browser.findViewById(R.id.browser_url);
        // The bar is cleared and clicked before typing, so the typed text starts a new suggestion
        // lookup; it is part of the test site's address.
        bar.setText("");
        bar.performClick();
        bar.setText("127.0.0.1");
        // Idling 200 ms of the main looper lets the delayed suggestion lookup show its popup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(Browser.popupWindow.isShowing());
        ListView suggestions = (ListView) Browser.popupWindow.getContentView();
        // Exactly one match remains: the login page visited before private mode, while the about
        // page visited privately is absent.
        assertEquals(1, suggestions.getAdapter().getCount());
        View row = suggestions.getAdapter().getView(0, null, suggestions);
        assertEquals("Sign in", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        // Clicking the row's second line opens that page, which tabAt then waits for.
        row.findViewById(android.R.id.text2).performClick();
        tabAt(site.url("/login"));
    }

    @Test
    public void tabsOpenedBeforeLoginCarryIntoTheVault() throws Exception {
        // The account exists but nobody is signed in, so the regular browser is reached from the
        // login screen.
        Account account = createAccount(newEmail("regular"), "246810");
        LogMeOnceActivity login = Robolectric.buildActivity(LogMeOnceActivity.class).setup().get();
        login.findViewById(R.id.ll_Browser).performClick();
        RegularBrowserActivity regular = open(shadowOf(login).getNextStartedActivity());
        regular.findViewById(R.id.tvAddNewTab).performClick();
        EditText bar = regular.findViewById(R.id.browser_url);
        bar.setText(site.url("/login"));
        bar.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals(site.url("/login"), shadowOf((WebView) ((ViewFlipper) regular.findViewById(R.id.mainWebViewFlipperBrowser)).getCurrentView()).getLastLoadedUrl());

        // Going to the vault from the regular browser asks first; the positive button accepts, and
        // the looper then runs what that posted.
        regular.findViewById(R.id.ll_Browser).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        LogMeOnceActivity vaultLogin = open(shadowOf(regular).getNextStartedActivity());
        ((EditText) vaultLogin.findViewById(R.id.login_screen_pin)).setText(account.pin);
        vaultLogin.findViewById(R.id.login_screen_login).performClick();
        waitForNextActivity(vaultLogin);
        openBrowser();

        // The secure browser opened after login holds exactly one tab, the one carried over, still
        // on the login page.
        assertEquals(1, Browser.mainWebViewFlipper.getChildCount());
        tabAt(site.url("/login"));
    }

    @Test
    public void theOpenPageIsSharedFoundShownFullScreenAndNamedOnItsTab() throws Exception {
        site.page("/about", "<html><head><title>About us</title></head><body>Hello</body></html>");
        signIn();
        Browser browser = openBrowser();
        newTab(browser);
        go(browser, site.url("/about"));
        engine.load(tabAt(site.url("/about")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9)); // the tab's chip is renewed 8 s after the page
        assertEquals("127.0.0.1", ((TextView) browser.findViewById(R.id.lloutTabs).findViewById(R.id.tvTitle)).getText().toString());

        browser.findViewById(R.id.imgShare).performClick();
        // Sharing starts a chooser whose EXTRA_INTENT is the send intent carrying the page
        // address.
        Intent share = shadowOf(browser).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(site.url("/about"), share.getStringExtra(Intent.EXTRA_TEXT));

        View find = browser.findViewById(R.id.llFind);
        menu(browser, R.id.miFindInPage);
        assertEquals(View.VISIBLE, find.getVisibility());
        ((EditText) browser.findViewById(R.id.edSearch)).setText("Hello");
        // Done hides the find bar and empties the search field.
        browser.findViewById(R.id.ivDone).performClick();
        assertEquals(View.GONE, find.getVisibility());
        assertEquals("", ((EditText) browser.findViewById(R.id.edSearch)).getText().toString());

        View addressBar = browser.findViewById(R.id.url_panel);
        menu(browser, R.id.miFullScreen);
        assertEquals(View.GONE, addressBar.getVisibility());
        // Back first leaves full screen, which brings the address bar back.
        browser.onBackPressed();
        assertEquals(View.VISIBLE, addressBar.getVisibility());
    }

    @Test
    public void aShortcutOpensItsShopInANewTabUntilTenTabsAreOpen() throws Exception {
        signIn();
        Browser browser = openBrowser();
        // The shortcut opens its shop page in a tab even though no tab was open before.
        browser.findViewById(R.id.imgAmazon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Browser.mainWebViewFlipper.getChildCount());
        assertTrue(shadowOf((WebView) Browser.mainWebViewFlipper.getCurrentView()).getLastLoadedUrl().startsWith("http://www.amazon.com/"));

        // Starting from one tab, rounds one to nine each add a tab until there are ten; the tenth
        // request is refused and shows the too-many-tabs dialog.
        for (int tabs = 1; tabs <= 10; tabs++) {
            WebView tab = (WebView) Browser.mainWebViewFlipper.getCurrentView();
            String page = shadowOf(tab).getLastLoadedUrl(); // a blank tab shows its placeholder at about:blank
            // Each tab's client is told its page finished, because the page engine is not used for
            // these tabs.
            shadowOf(tab).getWebViewClient().onPageFinished(tab, page == null ? "about:blank" : page);
            newTab(browser);
        }
        assertEquals(10, Browser.mainWebViewFlipper.getChildCount());
        assertEquals(browser.getString(R.string.you_have_too_many_tabs_opened),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // At the limit the shortcut adds no eleventh tab.
        browser.findViewById(R.id.imgAmazon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10, Browser.mainWebViewFlipper.getChildCount());
    }

    @Test
    public void theRegularBrowsersMenuRefusesAnEleventhTab() {
        LogMeOnceActivity login = Robolectric.buildActivity(LogMeOnceActivity.class).setup().get();
        login.findViewById(R.id.ll_Browser).performClick();
        RegularBrowserActivity regular = open(shadowOf(login).getNextStartedActivity());
        ViewFlipper tabs = regular.findViewById(R.id.mainWebViewFlipperBrowser);
        // Counting from the tabs already open up to ten asks once more than reaching ten needs, so
        // the last request meets the limit.
        for (int asked = tabs.getChildCount(); asked <= 10; asked++) {
            regular.findViewById(R.id.btn_menu).performClick();
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            // The popup's listener is fired directly for the add-tab item, as a tap would do.
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.miAddNewTab));
        }
        assertEquals(10, tabs.getChildCount());
        assertEquals(regular.getString(R.string.you_have_too_many_tabs_opened),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aPageWithACertificateErrorGoesOnOnlyWhenTheUserSaysSo() {
        LogMeOnceActivity login = Robolectric.buildActivity(LogMeOnceActivity.class).setup().get();
        login.findViewById(R.id.ll_Browser).performClick();
        RegularBrowserActivity regular = open(shadowOf(login).getNextStartedActivity());
        WebView tab = (WebView) ((ViewFlipper) regular.findViewById(R.id.mainWebViewFlipperBrowser)).getCurrentView();
        List<String> answers = new ArrayList<>();
        // Records each answer the browser gives the certificate error.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
        // An untrusted-certificate error for an https address is handed straight to the tab's
        // client, which must ask the user.
        shadowOf(tab).getWebViewClient().onReceivedSslError(tab, handler,
                new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://self-signed.example/"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only proceed was called, never cancel, once the user accepted.
        assertEquals(List.of("proceed"), answers);
    }

    @Test
    public void aTabIsLongPressedAfterTheSelectedLastTabWasClosed() throws Exception {
        signIn();
        Browser browser = openBrowser();
        // Two tabs are opened, each loaded with the login page.
        for (int opened = 1; opened <= 2; opened++) {
            newTab(browser);
            go(browser, site.url("/login"));
            engine.load(tabAt(site.url("/login")));
        }
        ViewGroup chips = browser.findViewById(R.id.lloutTabs);
        int tabs = chips.getChildCount();
        // Closes the tab of the last chip, which is the selected one because it was opened last.
        chips.getChildAt(tabs - 1).findViewById(R.id.close_view).performClick();
        assertEquals(tabs - 1, Browser.mainWebViewFlipper.getChildCount());
        // Opening a context menu on the first remaining tab must not throw once the selected tab
        // is gone; there is no other assertion.
        Browser.mainWebViewFlipper.getChildAt(0).showContextMenu(); // what a long press on the page opens
    }

    /** The browser's menu (the menu button's popup), one item chosen. */
    static void menu(Browser browser, int item) {
        // The popup is taken from the shadow registry and its listener called for the chosen item.
        browser.findViewById(R.id.btn_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }
}
