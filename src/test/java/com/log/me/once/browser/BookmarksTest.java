/*
 * Drives the signed-in secure browser through saving a bookmark for the test site's login page and
 * then visiting a second page. It then opens the bookmark and history lists from the bookmark
 * button and reads their rows back through the list adapters' cursors. Clicking a row must load
 * that row's address into the tab again. The list helper starts a fresh lists screen on each call,
 * so each call sees the data as it stands at that moment.
 */
package com.log.me.once.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.log.me.once.R;
import com.log.me.once.activities.BookmarksHistoryActivity;
import com.log.me.once.activities.Browser;
import com.log.me.once.activities.EditBookmarkActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

/** Bookmarks and history of the secure browser. */
@RunWith(BrowserTestRunner.class)
public class BookmarksTest extends BrowserTestSupport {
    @Test
    public void aBookmarkAndTheVisitedPagesAreListedAndReopen() throws Exception {
        site.page("/about", "<html><head><title>About us</title></head><body>Hello</body></html>");
        signIn();
        Browser browser = openBrowser();
        newTab(browser);
        go(browser, site.url("/login"));
        // Rendering the page in the page engine lets its title and finished state reach the
        // browser before the bookmark is added.
        engine.load(tabAt(site.url("/login")));

        browser.onContextItemSelected(new RoboMenuItem(20)); // the bookmark button's "Add bookmark"
        EditBookmarkActivity edit = open(shadowOf(browser).getNextStartedActivity());
        ((EditText) edit.findViewById(R.id.EditBookmarkActivity_TitleValue)).setText("My mail");
        // OK saves the bookmark under the title typed just before.
        edit.findViewById(R.id.EditBookmarkActivity_BtnOk).performClick();
        go(browser, site.url("/about"));
        engine.load(tabAt(site.url("/about")));

        ListView bookmarks = list(browser, 0);
        // Only the bookmarked login page is listed, under the typed name rather than the page's
        // own title, Sign in.
        assertEquals(List.of("My mail " + site.url("/login")), rows(bookmarks));
        shadowOf(bookmarks).performItemClick(0);
        // Clicking a row loads its address in the current tab, and tabAt waits for that load.
        assertEquals(site.url("/login"), shadowOf(tabAt(site.url("/login"))).getLastLoadedUrl());

        ListView history = list(browser, 1);
        // History lists the newest visit first, and the login page appears under the bookmark's
        // name.
        assertEquals(List.of("About us " + site.url("/about"), "My mail " + site.url("/login")), rows(history));
        shadowOf(history).performItemClick(0);
        // This check is looser than the bookmark's: only the end of the address must match.
        assertTrue(shadowOf(tabAt(site.url("/about"))).getLastLoadedUrl().endsWith("/about"));
    }

    /** The bookmark button's "Show bookmarks": the list on one of its tabs (0 bookmarks, 1 history). */
    private ListView list(Browser browser, int tab) {
        browser.onContextItemSelected(new RoboMenuItem(21));
        BookmarksHistoryActivity lists = open(shadowOf(browser).getNextStartedActivity());
        // Switching tab makes the local activity manager run that tab's activity, whose list is
        // read next.
        lists.getTabHost().setCurrentTab(tab);
        Activity screen = lists.getLocalActivityManager().getCurrentActivity();
        ListView list = screen.findViewById(android.R.id.list);
        // A list that was never laid out has no size; measuring it and laying it out at 480 by 800
        // gives it one before its rows are read.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    /**
     * Each adapter item is a Cursor on its row, turned into "title url", such as "My mail"
     * followed by the login address; a missing column throws.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Cursor row = (Cursor) adapter.getItem(i);
            rows.add(row.getString(row.getColumnIndexOrThrow("title")) + " " + row.getString(row.getColumnIndexOrThrow("url")));
        }
        return rows;
    }
}
