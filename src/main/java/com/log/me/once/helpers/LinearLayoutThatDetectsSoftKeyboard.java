package com.log.me.once.helpers;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Root layout of the browsers that tells its listener when the soft keyboard appears or goes.
 * On each measure it compares the visible part of the window with the screen: a keyboard hides
 * more than a quarter of it. The listener hears only changes.
 */
public class LinearLayoutThatDetectsSoftKeyboard extends LinearLayout {

    public interface Listener {
        void onSoftKeyboardShown(boolean isShowing);
    }

    private Listener listener;
    private Boolean keyboardShown;

    public LinearLayoutThatDetectsSoftKeyboard(Context context) {
        super(context);
    }

    public LinearLayoutThatDetectsSoftKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Rect visible = new Rect();
        getWindowVisibleDisplayFrame(visible);
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        boolean shown = screenHeight - visible.bottom > screenHeight / 4;
        if (listener != null && (keyboardShown == null || keyboardShown != shown)) {
            keyboardShown = shown;
            listener.onSoftKeyboardShown(shown);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
