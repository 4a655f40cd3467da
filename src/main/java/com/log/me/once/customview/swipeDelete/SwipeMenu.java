package com.log.me.once.customview.swipeDelete;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The buttons a swiped row reveals, in order from left to right. viewType is the adapter's view
 * type of the row (getGroupType or getChildType), so a creator can build one menu per type.
 */
public class SwipeMenu {
	private final Context context;
	private final List<SwipeMenuItem> menuItems = new ArrayList<>();
	private int viewType;

	public SwipeMenu(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	public void addMenuItem(SwipeMenuItem item) {
		menuItems.add(item);
	}

	public List<SwipeMenuItem> getMenuItems() {
		return menuItems;
	}

	public int getViewType() {
		return viewType;
	}

	void setViewType(int viewType) {
		this.viewType = viewType;
	}
}
