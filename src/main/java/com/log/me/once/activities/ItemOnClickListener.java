package com.log.me.once.activities;

import android.view.View;

/**
 * Callback that reports a tapped item's view and its list position.
 */
public interface ItemOnClickListener
{
	void onItemClick(View v, int position);
}
