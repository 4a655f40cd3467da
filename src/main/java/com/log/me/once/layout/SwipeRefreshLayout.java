/*
 * Wraps the AndroidX swipe-to-refresh layout so that a callback supplied by the caller decides
 * whether the pull-down gesture may start. When no callback is set, it falls back to the library's
 * own child-scroll check.
 */
package com.log.me.once.layout;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class SwipeRefreshLayout extends androidx.swiperefreshlayout.widget.SwipeRefreshLayout
{
    private CanRefreshCallback mCanRefreshCallback;

    public SwipeRefreshLayout(@NonNull Context context)
    {
        super(context);
    }

    public SwipeRefreshLayout(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
    }

    public interface CanRefreshCallback
    {
        boolean canSwipeRefresh();
    }

    public void setCanRefreshCallback(CanRefreshCallback callback)
    {
        mCanRefreshCallback = callback;
    }

    /**
     * The library starts a refresh only when this returns false, so the callback's answer is
     * inverted.
     */
    @Override
    public boolean canChildScrollUp()
    {
        if (mCanRefreshCallback != null)
            return !mCanRefreshCallback.canSwipeRefresh();
        else
            return super.canChildScrollUp();
    }
}
