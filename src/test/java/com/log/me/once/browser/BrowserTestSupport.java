package com.log.me.once.browser;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import com.log.me.once.AppTestSupport;
import com.log.me.once.R;
import com.log.me.once.activities.Browser;
import com.log.me.once.extension.Config;
import com.log.me.once.extension.Site;
import com.log.me.once.extension.Tools;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.helpers.RequestManager;
import com.log.me.once.http.tasks.ExtensionLoad;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/** Signing in, vault sites, the browser tab and the pages of a test site, for the browser tests. */
abstract class BrowserTestSupport extends AppTestSupport {
    static final String LOGIN_PAGE = "<html><head><title>Sign in</title></head><body>"
            + "<form action=\"/session\" method=\"post\"><input type=\"email\" name=\"login\">"
            + "<input type=\"password\" name=\"secret\"><button>Sign in</button></form></body></html>";

    TestSite site;
    PageEngine engine;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void startSiteAndEngine() throws Exception {
        site = new TestSite().page("/login", LOGIN_PAGE);
        // The browser keeps its history cursor in a static field; an earlier test's belongs to another database.
        ReflectionHelpers.setStaticField(Browser.class, "cursor_history", null);
        engine = new PageEngine();
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> screen : screens)
            screen.pause().stop().destroy();
        engine.close();
        site.close();
    }

    /** A new account, signed in on the login screen: the vault is loaded. */
    Account signIn() throws Exception {
        Account account = createAccount(newEmail("browser"), "246810");
        assertNotNull(login(account));
        return account;
    }

    /** A login stored on the server (as the site editor sends it), then the vault refreshed. */
    Site addSite(String name, String url, String username, String password) throws Exception {
        return addSite(name, url, username, password, 1);
    }

    /** The same with the site's flags (1: single sign-on, the page's form is sent once filled). */
    Site addSite(String name, String url, String username, String password, int flags) throws Exception {
        String body = "name=" + URLEncoder.encode(name, "UTF-8") + "&url=" + URLEncoder.encode(url, "UTF-8") + "&flags=" + flags
                + "&inputs[0][flags]=3&inputs[0][type]=text&inputs[0][name]=login&inputs[0][value]="
                + URLEncoder.encode(Tools.encrypt(username, Config.key), "UTF-8")
                + "&inputs[1][flags]=5&inputs[1][type]=password&inputs[1][name]=secret&inputs[1][value]="
                + URLEncoder.encode(Tools.encrypt(password, Config.key), "UTF-8")
                + "&username=" + URLEncoder.encode(username, "UTF-8");
        int id = new JSONObject(RequestManager.excuteRequest(GlobalApplication.SERVER_URL + "/rest/sites", "test", body,
                "application/json", "POST", "test")).getInt("id");
        boolean[] done = new boolean[1];
        new ExtensionLoad(context(), () -> done[0] = true).execute();
        waitUntil("the vault refreshed", () -> done[0]);
        return Config.user.sites.getById(id);
    }

    /** The secure browser, opened with the intent the tab host Starting builds for its tab 1. */
    Browser openBrowser() {
        ActivityController<Browser> controller = Robolectric.buildActivity(Browser.class,
                new Intent().setClass(context(), Browser.class)).setup();
        screens.add(controller);
        return controller.get();
    }

    /** The user opens a new tab with the tab strip's "+". */
    static void newTab(Browser browser) {
        browser.findViewById(R.id.tvAddNewTab).performClick();
    }

    /** The user types an address into the browser's bar and goes. */
    static void go(Browser browser, String address) {
        EditText bar = browser.findViewById(R.id.browser_url);
        bar.setText(address);
        bar.onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    /** The tab the browser shows, once it has loaded url. */
    static WebView tabAt(String url) {
        WebView[] tab = new WebView[1];
        waitUntil("a tab with " + url, () -> (tab[0] = (WebView) Browser.mainWebViewFlipper.getCurrentView()) != null
                && url.equals(org.robolectric.Shadows.shadowOf(tab[0]).getLastLoadedUrl()));
        return tab[0];
    }
}
