/*
 * Builds one child per adapter item inside onMeasure whenever the data has changed, then lays the
 * children side by side, shifted left by scrollOffset instead of using View scrolling. The gesture
 * detector drives that offset: drags set it at once, while flings run the OverScroller, which
 * computeScroll advances frame by frame. Both paths go through scrollTo, which clamps to the range
 * [0, maxScrollOffset] that onLayout computes. Since every touch is intercepted, taps are
 * hit-tested here against the children.
 */
package com.log.me.once.customview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A list laid out in one row that scrolls sideways (drag or fling); a tap on an item goes to the
 * OnItemClickListener. Every item has a view, rebound from the adapter when its data changes,
 * which suits the short lists it shows (the wallet colours).
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
    private ListAdapter adapter;
    /**
     * Set by setAdapter and the observer; the next onMeasure rebuilds the children and clears it.
     */
    private boolean dataChanged;
    /**
     * Pixels the row is shifted left; 0 puts the first item at the left padding.
     */
    private int scrollOffset;
    /**
     * Total item width minus the inner width, never below 0; five 100px items in a 300px inner
     * width give 200.
     */
    private int maxScrollOffset;
    private final OverScroller scroller;
    private final GestureDetector gestureDetector;

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged = true;
            // The rebuild happens in onMeasure, so a layout pass must be requested.
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            // An invalidated adapter is handled like a change: the children are rebuilt from
            // whatever it now reports.
            onChanged();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new OverScroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A new touch stops a running fling, so a drag starts from where the row is.
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (getParent() != null) {
                    // Stops a parent, such as a vertical scroller, from taking the gesture once a
                    // sideways drag begins.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // distanceX is positive when the finger moves left, so the offset grows and the
                // items move left.
                scrollTo(scrollOffset + (int) distanceX);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Velocity is negated because a leftward fling (negative velocity) must raise the
                // offset; x is bounded by 0 and maxScrollOffset, and y stays 0.
                scroller.fling(scrollOffset, 0, (int) -velocityX, 0, 0, maxScrollOffset, 0, 0);
                postInvalidateOnAnimation();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Hit rects are in this view's coordinates and already include the scroll shift,
                // as do the event's x and y.
                Rect hit = new Rect();
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    child.getHitRect(hit);
                    if (hit.contains((int) e.getX(), (int) e.getY())) {
                        // The child index equals the adapter position, because children are built
                        // one per item in order.
                        performItemClick(child, i, adapter.getItemId(i));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            // Unhooks the old adapter so its changes no longer rebuild this list.
            this.adapter.unregisterDataSetObserver(dataObserver);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
        // New data starts at the left; onLayout clamps the offset again in any case.
        scrollOffset = 0;
        dataChanged = true;
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /**
     * Scrolls the item at position to the left edge, as far as the row allows.
     */
    @Override
    public void setSelection(int position) {
        // Only positions that already have a child; straight after a data change those are still
        // the old views.
        if (position >= 0 && position < getChildCount()) {
            // Left already includes -scrollOffset, so adding it back gives the unshifted position:
            // with preceding widths 140, padding 10 and offset 40, left is 110 and the target is
            // 40 + 110 - 10 = 140.
            scrollTo(scrollOffset + getChildAt(position).getLeft() - getPaddingLeft());
        }
    }

    /**
     * Builds (or rebinds, reusing each old view as convertView) one view per item after a data
     * change, and measures them; the row is as high as its highest item unless its height is set.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (dataChanged) {
            // Old views are handed back as convertView at the same position; any beyond the new
            // count are dropped.
            List<View> old = new ArrayList<>();
            for (int i = 0; i < getChildCount(); i++) {
                old.add(getChildAt(i));
            }
            // The InLayout variants change the children without requesting another layout while
            // measuring.
            removeAllViewsInLayout();
            int count = adapter != null ? adapter.getCount() : 0;
            for (int i = 0; i < count; i++) {
                View child = adapter.getView(i, i < old.size() ? old.get(i) : null, this);
                ViewGroup.LayoutParams params = child.getLayoutParams();
                if (params == null) {
                    params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                addViewInLayout(child, -1, params, true);
            }
            dataChanged = false;
        }
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int available = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        // Items may be as tall as the inner height, or unbounded when the parent sets no limit.
        int childHeightSpec = heightMode == MeasureSpec.UNSPECIFIED
                ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                : MeasureSpec.makeMeasureSpec(Math.max(0, available), MeasureSpec.AT_MOST);
        // An unspecified width lets each item take its natural width, however wide the row is.
        int childWidthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int tallest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(childWidthSpec, childHeightSpec);
            tallest = Math.max(tallest, child.getMeasuredHeight());
        }
        int height = heightMode == MeasureSpec.EXACTLY ? MeasureSpec.getSize(heightMeasureSpec)
                : resolveSize(tallest + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        // The width comes from the parent, not from the sum of the items.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int total = 0;
        for (int i = 0; i < getChildCount(); i++) {
            total += getChildAt(i).getMeasuredWidth();
        }
        // The row's width is already set when onLayout runs, so getWidth is valid here.
        maxScrollOffset = Math.max(0, total - (getWidth() - getPaddingLeft() - getPaddingRight()));
        // Keeps the offset in range after the data shrank or the view grew wider.
        scrollOffset = Math.min(scrollOffset, maxScrollOffset);
        positionChildren();
    }

    private void positionChildren() {
        int x = getPaddingLeft() - scrollOffset;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int width = child.getMeasuredWidth();
            // Every child is laid out again on each scroll step, which suits the short lists this
            // shows.
            child.layout(x, getPaddingTop(), x + width, getPaddingTop() + child.getMeasuredHeight());
            x += width;
        }
    }

    private void scrollTo(int offset) {
        // With max 200, an offset of 250 becomes 200 and one of -30 becomes 0.
        int clamped = Math.max(0, Math.min(maxScrollOffset, offset));
        // At an edge nothing changes, so no relayout or redraw is done.
        if (clamped != scrollOffset) {
            scrollOffset = clamped;
            positionChildren();
            invalidate();
        }
    }

    @Override
    public void computeScroll() {
        // True while a fling is running; each frame moves to the current x and asks for another
        // frame.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX());
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Items never keep a touch for themselves: the list scrolls and handles taps.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Falls back to the AdapterView handling when the detector does not consume the event.
        return gestureDetector.onTouchEvent(ev) || super.onTouchEvent(ev);
    }
}
