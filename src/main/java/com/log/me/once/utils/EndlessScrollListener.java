package com.log.me.once.utils;

import android.widget.AbsListView;

/**
 * Pages a list as it scrolls: when the last visible row comes within a few rows of the end,
 * onLoadMore is asked for the next page. Nothing more is asked until the list has grown (or has
 * been emptied and filled again), so the first call comes after the first page has arrived.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {
    /** Rows left below the visible ones when the next page is asked for. */
    private final int visibleThreshold = 5;
    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    private boolean loading = true;

    /**
     * Loads the next page (the first page counts as 1) for a list now holding totalItemsCount rows.
     * Returns true if more rows are on their way; false lets the next scroll ask again.
     */
    public abstract boolean onLoadMore(int page, int totalItemsCount);

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (totalItemCount < previousTotalItemCount) {
            // The list was cleared or refilled: start again from its first page.
            currentPage = 0;
            previousTotalItemCount = totalItemCount;
            loading = totalItemCount == 0;
        }
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
            currentPage++;
        }
        if (!loading && firstVisibleItem + visibleItemCount + visibleThreshold >= totalItemCount) {
            loading = onLoadMore(currentPage + 1, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
