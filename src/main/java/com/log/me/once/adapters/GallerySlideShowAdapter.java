/*
 * Pages of a ViewPager, one per drawable id in the array, each shown whole in an ImageView. A new
 * view is built for every page that is instantiated, and removed again when the pager drops it.
 */
package com.log.me.once.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

/**
 * One page per drawable id, each showing that picture whole.
 */
public class GallerySlideShowAdapter extends PagerAdapter {
    private final Context context;
    private final int[] pics;

    public GallerySlideShowAdapter(Context context, int[] pics) {
        this.context = context;
        this.pics = pics;
    }

    @Override
    public int getCount() {
        return pics.length;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // Views are not recycled; each instantiation builds a new ImageView that fills the pager.
        ImageView page = new ImageView(context);
        page.setScaleType(ImageView.ScaleType.FIT_CENTER);
        page.setImageResource(pics[position]);
        container.addView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // This removes the same view that instantiateItem returned.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // The page view itself serves as the pager's key object, so identity comparison is enough.
        return view == object;
    }
}
