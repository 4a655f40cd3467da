package com.log.me.once.customview.swipeDelete;

import android.view.View;

/**
 * A row view built by a BaseSwipeMenuExpandableListAdapter, and whether it is the recycled view
 * it was handed (reUsable), so that the swipe row holding it can be reused too.
 */
public class ContentViewWrapper {
	private final View view;
	private final boolean reUsable;

	public ContentViewWrapper(View view, boolean reUsable) {
		this.view = view;
		this.reUsable = reUsable;
	}

	public View getView() {
		return view;
	}

	public boolean isReUsable() {
		return reUsable;
	}
}
