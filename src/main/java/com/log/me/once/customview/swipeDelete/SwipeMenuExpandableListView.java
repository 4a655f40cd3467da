package com.log.me.once.customview.swipeDelete;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * ExpandableListView whose rows (from a BaseSwipeMenuExpandableListAdapter) slide left under the
 * finger to reveal their menu. A row let go past half its menu stays open; one row is open at a
 * time, and a touch elsewhere only closes it. A tap on a menu button calls the
 * OnMenuItemClickListenerForExpandable; unless it returns true, the row then closes.
 */
public class SwipeMenuExpandableListView extends ExpandableListView {

	public interface OnMenuItemClickListenerForExpandable {
		/**
		 * childPosition is -1 for a group row; index is the button's place in the menu.
		 * Returns true to keep the menu open.
		 */
		boolean onMenuItemClick(int groupPosition, int childPosition, SwipeMenu menu, int index);
	}

	private final int touchSlop;
	private SwipeMenuExpandableCreator menuCreator;
	private OnMenuItemClickListenerForExpandable onMenuItemClickListener;
	private SwipeMenuLayout touchedRow;
	private SwipeMenuLayout openRow;
	private float downX, downY, startOffset;
	private boolean swiping;
	/** The current touch only closed an open row and goes no further. */
	private boolean closingTouch;

	public SwipeMenuExpandableListView(Context context) {
		this(context, null);
	}

	public SwipeMenuExpandableListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.expandableListViewStyle);
	}

	public SwipeMenuExpandableListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setMenuCreator(SwipeMenuExpandableCreator menuCreator) {
		this.menuCreator = menuCreator;
	}

	SwipeMenuExpandableCreator getMenuCreator() {
		return menuCreator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListenerForExpandable onMenuItemClickListener) {
		this.onMenuItemClickListener = onMenuItemClickListener;
	}

	@Override
	public void setAdapter(ExpandableListAdapter adapter) {
		openRow = null;
		super.setAdapter(adapter);
	}

	void onMenuItemClick(SwipeMenuLayout row, int index) {
		boolean keepOpen = onMenuItemClickListener != null && onMenuItemClickListener.onMenuItemClick(
				row.getGroupPosition(), row.getChildPosition(), row.getMenu(), index);
		if (!keepOpen) {
			row.close();
			if (openRow == row) {
				openRow = null;
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			startTouch(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Finds the swipeable row under the finger. A touch while another row is open, or on the open
	 * row outside its menu, closes that row and is used up.
	 */
	private void startTouch(MotionEvent ev) {
		downX = ev.getX();
		downY = ev.getY();
		swiping = false;
		closingTouch = false;
		int position = pointToPosition((int) downX, (int) downY);
		View row = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
		touchedRow = row instanceof SwipeMenuLayout && ((SwipeMenuLayout) row).canSwipe() ? (SwipeMenuLayout) row : null;
		if (openRow != null && !openRow.isOpen()) {
			openRow = null;
		}
		if (openRow != null && (openRow != touchedRow || downX < openRow.getRight() - openRow.getMenuWidth())) {
			openRow.close();
			openRow = null;
			closingTouch = true;
		}
		startOffset = touchedRow != null ? touchedRow.getOffset() : 0;
	}

	/**
	 * A move mostly sideways past the touch slop on a swipeable row starts a swipe.
	 */
	private boolean startSwipe(MotionEvent ev) {
		if (swiping || touchedRow == null || ev.getActionMasked() != MotionEvent.ACTION_MOVE) {
			return swiping;
		}
		float dx = Math.abs(ev.getX() - downX);
		float dy = Math.abs(ev.getY() - downY);
		if (dx > touchSlop && dx > dy) {
			swiping = true;
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}
		return swiping;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (closingTouch || startSwipe(ev)) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (closingTouch) {
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				closingTouch = false;
			}
			return true;
		}
		if (!swiping && startSwipe(ev)) {
			// The list saw this touch begin: cancel its press and scroll tracking.
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
		}
		if (swiping) {
			if (action == MotionEvent.ACTION_MOVE) {
				touchedRow.swipeTo(startOffset + downX - ev.getX());
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				swiping = false;
				if (touchedRow.getOffset() > touchedRow.getMenuWidth() / 2f) {
					touchedRow.open();
					openRow = touchedRow;
				} else {
					touchedRow.close();
					if (openRow == touchedRow) {
						openRow = null;
					}
				}
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
