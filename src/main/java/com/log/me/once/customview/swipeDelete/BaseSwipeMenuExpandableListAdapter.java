package com.log.me.once.customview.swipeDelete;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

/**
 * Expandable-list adapter whose rows can be swiped left to reveal a menu. Subclasses build the
 * row content (the *AndReUsable methods, handed the recycled content view) and say which rows
 * swipe; this class puts each content view in a swipe row whose menu comes from the list's
 * SwipeMenuExpandableCreator.
 */
public abstract class BaseSwipeMenuExpandableListAdapter extends BaseExpandableListAdapter {

	public abstract ContentViewWrapper getGroupViewAndReUsable(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent);

	public abstract ContentViewWrapper getChildViewAndReUsable(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

	public abstract boolean isGroupSwipable(int groupPosition);

	public abstract boolean isChildSwipable(int groupPosition, int childPosition);

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		SwipeMenuLayout row = convertView instanceof SwipeMenuLayout ? (SwipeMenuLayout) convertView : null;
		ContentViewWrapper wrapper = getGroupViewAndReUsable(groupPosition, isExpanded,
				row != null ? row.getContentView() : null, parent);
		return bindRow(row, wrapper, parent, isGroupSwipable(groupPosition), getGroupType(groupPosition),
				groupPosition, -1);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		SwipeMenuLayout row = convertView instanceof SwipeMenuLayout ? (SwipeMenuLayout) convertView : null;
		ContentViewWrapper wrapper = getChildViewAndReUsable(groupPosition, childPosition, isLastChild,
				row != null ? row.getContentView() : null, parent);
		return bindRow(row, wrapper, parent, isChildSwipable(groupPosition, childPosition),
				getChildType(groupPosition, childPosition), groupPosition, childPosition);
	}

	/**
	 * Reuses the recycled swipe row, closed, when it still holds the returned content and was
	 * built for the same kind of row; otherwise builds a new one with a new menu. childPosition
	 * is -1 for a group row.
	 */
	private View bindRow(SwipeMenuLayout row, ContentViewWrapper wrapper, ViewGroup parent, boolean swipable,
						 int viewType, int groupPosition, int childPosition) {
		boolean group = childPosition == -1;
		if (row == null || !wrapper.isReUsable() || row.getContentView() != wrapper.getView()
				|| row.isSwipable() != swipable || row.isGroup() != group || row.getMenu().getViewType() != viewType) {
			SwipeMenuExpandableListView listView = parent instanceof SwipeMenuExpandableListView
					? (SwipeMenuExpandableListView) parent : null;
			SwipeMenu menu = new SwipeMenu(parent.getContext());
			menu.setViewType(viewType);
			if (swipable && listView != null && listView.getMenuCreator() != null) {
				if (group) {
					listView.getMenuCreator().createGroup(menu);
				} else {
					listView.getMenuCreator().createChild(menu);
				}
			}
			View content = wrapper.getView();
			if (content.getParent() instanceof ViewGroup) {
				((ViewGroup) content.getParent()).removeView(content);
			}
			row = new SwipeMenuLayout(content, menu, listView, swipable, group);
		} else {
			row.closeNow();
		}
		row.setPositions(groupPosition, childPosition);
		return row;
	}
}
