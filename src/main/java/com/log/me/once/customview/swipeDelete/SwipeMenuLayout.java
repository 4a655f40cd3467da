/*
 * Builds one swipe row: a horizontal strip of buttons from a SwipeMenu, pinned to the right edge
 * and hidden, under the adapter's content view, which is added last so it draws on top. The list
 * drives the row with swipeTo while a finger moves and with open or close when it lifts. The
 * content's translationX is the only record of how far the row is slid, while open holds just the
 * last decision. setPositions runs each time the adapter binds the row, so a button tap reports
 * the row's current positions.
 */
package com.log.me.once.customview.swipeDelete;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * One row of a SwipeMenuExpandableListView: the adapter's content view over the menu buttons,
 * which sit at the right edge and show as the content slides left.
 */
class SwipeMenuLayout extends FrameLayout {
	private static final int ANIMATION_MS = 150;
	private final View contentView;
	private final LinearLayout menuView;
	private final SwipeMenu menu;
	private final boolean swipable;
	private final boolean group;
	/**
	 * Sum of the items' widths; an empty menu leaves it 0, which makes canSwipe false.
	 */
	private int menuWidth;
	private int groupPosition;
	private int childPosition;
	private boolean open;

	SwipeMenuLayout(View contentView, SwipeMenu menu, final SwipeMenuExpandableListView listView,
					boolean swipable, boolean group) {
		super(contentView.getContext());
		this.contentView = contentView;
		this.menu = menu;
		this.swipable = swipable;
		this.group = group;
		menuView = new LinearLayout(getContext());
		menuView.setOrientation(LinearLayout.HORIZONTAL);
		List<SwipeMenuItem> items = menu.getMenuItems();
		for (int i = 0; i < items.size(); i++) {
			SwipeMenuItem item = items.get(i);
			menuWidth += item.getWidth();
			LinearLayout button = new LinearLayout(getContext());
			button.setOrientation(LinearLayout.VERTICAL);
			button.setGravity(Gravity.CENTER);
			button.setBackground(item.getBackground());
			if (item.getIcon() != null) {
				ImageView icon = new ImageView(getContext());
				icon.setImageDrawable(item.getIcon());
				button.addView(icon);
			}
			if (item.getTitle() != null) {
				TextView title = new TextView(getContext());
				title.setText(item.getTitle());
				title.setTextColor(item.getTitleColor());
				title.setGravity(Gravity.CENTER);
				button.addView(title);
			}
			// Copied to a final local so each click listener reports its own button's place in the
			// menu.
			final int index = i;
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listView != null) {
						listView.onMenuItemClick(SwipeMenuLayout.this, index);
					}
				}
			});
			menuView.addView(button, new LinearLayout.LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
		}
		// Stays hidden until the content starts to slide, so no part of the menu shows behind a
		// closed row.
		menuView.setVisibility(INVISIBLE);
		addView(menuView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END));
		addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	View getContentView() {
		return contentView;
	}

	SwipeMenu getMenu() {
		return menu;
	}

	boolean isSwipable() {
		return swipable;
	}

	boolean isGroup() {
		return group;
	}

	/**
	 * True when the row swipes and has buttons to show.
	 */
	boolean canSwipe() {
		return swipable && menuWidth > 0;
	}

	int getMenuWidth() {
		return menuWidth;
	}

	int getGroupPosition() {
		return groupPosition;
	}

	int getChildPosition() {
		return childPosition;
	}

	void setPositions(int groupPosition, int childPosition) {
		this.groupPosition = groupPosition;
		this.childPosition = childPosition;
	}

	boolean isOpen() {
		return open;
	}

	/**
	 * How far the content is slid left, from 0 (closed) to the menu width (open).
	 */
	float getOffset() {
		return -contentView.getTranslationX();
	}

	/**
	 * Follows a finger: slides the content left by offset, kept between closed and open.
	 */
	void swipeTo(float offset) {
		// E.g. with a 200 px menu, an offset of 250 is held at 200 and one of -30 at 0. Any
		// running open or close animation is cancelled first so it doesn't fight the finger.
		float clamped = Math.max(0, Math.min(menuWidth, offset));
		contentView.animate().cancel();
		contentView.setTranslationX(-clamped);
		menuView.setVisibility(clamped > 0 ? VISIBLE : INVISIBLE);
	}

	void open() {
		open = true;
		menuView.setVisibility(VISIBLE);
		contentView.animate().translationX(-menuWidth).setDuration(ANIMATION_MS);
	}

	void close() {
		open = false;
		// The menu is hidden only once the slide ends and only if no open call came meanwhile, so
		// a row reopened mid-animation keeps its buttons showing.
		contentView.animate().translationX(0).setDuration(ANIMATION_MS).withEndAction(new Runnable() {
			@Override
			public void run() {
				if (!open) {
					menuView.setVisibility(INVISIBLE);
				}
			}
		});
	}

	void closeNow() {
		open = false;
		// Used when a recycled row is bound again: it jumps straight to closed without animating,
		// so the reused row shows no leftover slide.
		contentView.animate().cancel();
		contentView.setTranslationX(0);
		menuView.setVisibility(INVISIBLE);
	}
}
