package com.log.me.once.activities;

import android.app.ListActivity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.log.me.once.R;
import com.log.me.once.providers.BookmarksProviderWrapper;

/**
 * The history tab of {@link BookmarksHistoryActivity}: the addresses visited in the browser that
 * opened it, most recent first. A tap opens the address in that browser.
 */
public class HistoryListActivity extends ListActivity {
    private SimpleCursorAdapter adapter;
    private boolean isPrivate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bookmarks_history_list);
        isPrivate = getIntent().getBooleanExtra("isPrivate", false);
        ((TextView) findViewById(android.R.id.empty)).setText(R.string.no_history);
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[]{BookmarksProviderWrapper.TITLE, BookmarksProviderWrapper.URL},
                new int[]{android.R.id.text1, android.R.id.text2}, 0);
        setListAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        adapter.changeCursor(BookmarksProviderWrapper.getStockHistory(getContentResolver(), this, isPrivate));
    }

    @Override
    protected void onDestroy() {
        adapter.changeCursor(null);
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Cursor cursor = (Cursor) adapter.getItem(position);
        BookmarksListActivity.openInBrowser(this, cursor.getString(cursor.getColumnIndex(BookmarksProviderWrapper.URL)), isPrivate);
    }
}
