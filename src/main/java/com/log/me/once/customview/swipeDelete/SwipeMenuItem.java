/*
 * Holds how one swipe-menu button looks. SwipeMenuLayout reads these values once, when it builds a
 * row, so later changes don't reach buttons already built.
 */
package com.log.me.once.customview.swipeDelete;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One button of a swipe menu: its width in pixels, background, optional icon and title.
 */
public class SwipeMenuItem {
	private final Context context;
	private String title;
	private Drawable icon;
	private Drawable background;
	private int titleColor;
	/**
	 * In pixels; summed over a menu's items to give the row's menu width, and 0 until set.
	 */
	private int width;

	public SwipeMenuItem(Context context) {
		this.context = context;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Drawable getIcon() {
		return icon;
	}

	/**
	 * Loads the drawable right away from the context's resources, so resId must name a drawable.
	 */
	public void setIcon(int resId) {
		this.icon = context.getResources().getDrawable(resId);
	}

	public Drawable getBackground() {
		return background;
	}

	public void setBackground(Drawable background) {
		this.background = background;
	}

	public int getTitleColor() {
		return titleColor;
	}

	public void setTitleColor(int titleColor) {
		this.titleColor = titleColor;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}
}
