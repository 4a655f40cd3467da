package com.log.me.once.activities;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.log.me.once.R;
import com.log.me.once.providers.BookmarksProviderWrapper;

/**
 * The bookmarks tab of {@link BookmarksHistoryActivity}: the bookmarks of the browser that opened
 * it (isPrivate: the secure browser, else the regular one). A tap opens the address in that
 * browser, a long press edits the bookmark in {@link EditBookmarkActivity}.
 */
public class BookmarksListActivity extends ListActivity {
    private SimpleCursorAdapter adapter;
    private boolean isPrivate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bookmarks_history_list);
        isPrivate = getIntent().getBooleanExtra("isPrivate", false);
        ((TextView) findViewById(android.R.id.empty)).setText(R.string.no_bookmarks);
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[]{BookmarksProviderWrapper.TITLE, BookmarksProviderWrapper.URL},
                new int[]{android.R.id.text1, android.R.id.text2}, 0);
        setListAdapter(adapter);
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = (Cursor) adapter.getItem(position);
                Intent intent = new Intent(BookmarksListActivity.this, EditBookmarkActivity.class);
                intent.putExtra("EXTRA_ID_BOOKMARK_ID", id);
                intent.putExtra("EXTRA_ID_BOOKMARK_TITLE", cursor.getString(cursor.getColumnIndex(BookmarksProviderWrapper.TITLE)));
                intent.putExtra("EXTRA_ID_BOOKMARK_URL", cursor.getString(cursor.getColumnIndex(BookmarksProviderWrapper.URL)));
                intent.putExtra("isPrivate", isPrivate);
                startActivity(intent);
                return true;
            }
        });
    }

    /**
     * Reloaded on every resume, so an edited bookmark shows at once.
     */
    @Override
    protected void onResume() {
        super.onResume();
        adapter.changeCursor(BookmarksProviderWrapper.getBookmarks(this, isPrivate));
    }

    @Override
    protected void onDestroy() {
        adapter.changeCursor(null);
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Cursor cursor = (Cursor) adapter.getItem(position);
        openInBrowser(this, cursor.getString(cursor.getColumnIndex(BookmarksProviderWrapper.URL)), isPrivate);
    }

    /**
     * Opens url in the current tab of the browser that opened the bookmarks screen, the way its
     * address suggestions do, and closes the screen (the tab host when shown as a tab).
     */
    static void openInBrowser(Activity activity, String url, boolean isPrivate) {
        if (isPrivate) {
            Browser.browserURL.setText(url);
            Browser.executeEnter(url, activity.getApplicationContext());
        } else {
            RegularBrowserActivity.browserURL.setText(url);
            RegularBrowserActivity.openLink = false;
            RegularBrowserActivity.executeEnter(url, activity.getApplicationContext());
        }
        Activity host = activity.getParent() != null ? activity.getParent() : activity;
        host.setResult(RESULT_OK, new Intent().putExtra("EXTRA_ID_NEW_TAB", false));
        host.finish();
    }
}
