package com.log.me.once.activities;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import com.log.me.once.R;

/**
 * Shows {@link BookmarksListActivity} and {@link HistoryListActivity} as tabs.
 */
public class BookmarksHistoryActivity extends TabActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must come before setContentView, otherwise the framework rejects the feature
        // request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.bookmarks_history_activity);

        // Set the title to BookmarksListActivity_Title, since the first tab is Bookmarks.
        setTitle(R.string.BookmarksListActivity_Title);

        TabHost tabHost = getTabHost();

        // Each tab receives the caller's isPrivate flag, which defaults to false.
        Intent bookmarksIntent = new Intent()
                .putExtra("isPrivate", getIntent().getBooleanExtra("isPrivate", false))
                .setClass(this, BookmarksListActivity.class);
        // The tab tag is the localized string. onTabChanged compares tags with the same localized
        // strings, so a tag that doesn't match any of them sets the application name as the title.
        tabHost.addTab(tabHost.newTabSpec(getResources().getString(R.string.bookmarks))
                .setIndicator(getResources().getString(R.string.bookmarks))
                .setContent(bookmarksIntent));

        Intent historyIntent = new Intent()
                .putExtra("isPrivate", getIntent().getBooleanExtra("isPrivate", false))
                .setClass(this, HistoryListActivity.class);
        tabHost.addTab(tabHost.newTabSpec(getResources().getString(R.string.history))
                .setIndicator(getResources().getString(R.string.history))
                .setContent(historyIntent));


        // Tab 0 is selected before the listener is attached, so its title comes from the explicit
        // setTitle above rather than from the listener.
        tabHost.setCurrentTab(0);

        // Show the correct title whenever a tab is selected.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
                if (tabId.equals(getResources().getString(R.string.bookmarks))) {
                    setTitle(R.string.BookmarksListActivity_Title);
                } else if (tabId.equals(getResources().getString(R.string.history))) {
                    setTitle(R.string.HistoryListActivity_Title);
                } else if (tabId.equals("weave")) {
                    setTitle(R.string.WeaveBookmarksListActivity_Title);
                } else {
                    setTitle(R.string.ApplicationName);
                }
            }

        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
