/*
 * ViewPager that, while wrapping is on, sets its own height from its first child instead of
 * filling the height it is offered. The width stays as the standard pager measured it.
 */
package com.log.me.once.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class WrapContentHeightViewPager extends ViewPager
{

    private boolean wrapping = true;

    public void setMeasurementWrap(boolean isWrap){
        wrapping = isWrap;
    }

    public WrapContentHeightViewPager(Context context) {
        super(context);
    }

    public WrapContentHeightViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // With wrapping off, the standard pager measurement stands unchanged.
        if (wrapping)
        {
            // Only the child at index 0 sets the height; other children are not consulted.
            View view = getChildAt(0);
            if (view != null)
                view.measure(widthMeasureSpec, heightMeasureSpec);
            setMeasuredDimension(getMeasuredWidth(),measureHeight(heightMeasureSpec,view));
        }
    }

    private int measureHeight(int measureSpec, View view)
    {
        int result = 0;
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);

        if (mode == MeasureSpec.EXACTLY){
            result = size;
        }else{

            int h = 0;
            if(view!=null){
                h = view.getMeasuredHeight();
            }

            // For example, AT_MOST 800 with a 500-pixel child gives 500. With no child, h stays 0,
            // so the pager collapses unless the spec is EXACTLY.
            if (mode == MeasureSpec.AT_MOST){
                result = Math.min(h, size);
            }else{
                result = h;
            }
        }
        return result;
    }


}
