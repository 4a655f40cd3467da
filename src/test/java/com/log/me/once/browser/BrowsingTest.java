package com.log.me.once.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.log.me.once.R;
import com.log.me.once.activities.Browser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;

/** The secure browser's tabs and address bar (J73). */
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
        menu(browser, R.id.miSecretBrowsing);
        go(browser, site.url("/about"));
        engine.load(tabAt(site.url("/about")));

        EditText bar = browser.findViewById(R.id.browser_url);
        bar.setText("");
        bar.performClick();
        bar.setText("127.0.0.1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(Browser.popupWindow.isShowing());
        ListView suggestions = (ListView) Browser.popupWindow.getContentView();
        assertEquals(1, suggestions.getAdapter().getCount());
        View row = suggestions.getAdapter().getView(0, null, suggestions);
        assertEquals("Sign in", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        row.findViewById(android.R.id.text2).performClick();
        tabAt(site.url("/login"));
    }

    /** The browser's menu (the menu button's popup), one item chosen. */
    static void menu(Browser browser, int item) {
        browser.findViewById(R.id.btn_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }
}
