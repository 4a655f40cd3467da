/*
 * Callback with separate hooks for filling a SwipeMenu for child and group items.
 */
package com.log.me.once.customview.swipeDelete;

public interface SwipeMenuExpandableCreator {
	
	void createChild(SwipeMenu menu);
	
	void createGroup(SwipeMenu menu);
}
