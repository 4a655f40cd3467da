/*
 * Grid cells for a fixed list of ten drawable ids. Each position maps to one picture, and the
 * position doubles as the item id. Recycled cells are reused, and only their image is replaced.
 */
package com.log.me.once.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.log.me.once.R;

/**
 * The built-in header pictures as grid cells. Positions match the pages of
 * GallerySlideShowActivity, which opens at the tapped position.
 */
public class LMOGalleryAdapter extends BaseAdapter {
    /**
     * The array order defines the positions, which must match the slideshow's pages.
     */
    private static final int[] PICS = {
            R.drawable.pic_1, R.drawable.pic_2, R.drawable.pic_3, R.drawable.pic_4, R.drawable.pic_5,
            R.drawable.pic_6, R.drawable.pic_7, R.drawable.pic_8, R.drawable.pic_9, R.drawable.pic_10,
    };
    private final Context context;

    public LMOGalleryAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return PICS.length;
    }

    @Override
    public Integer getItem(int position) {
        return PICS[position];
    }

    @Override
    public long getItemId(int position) {
        // Since the array is fixed, the position works as a stable id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell already has its size and scale type set, so only the picture is reset
        // below.
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = new ImageView(context);
            // Cells 100dp high, as wide as a column.
            int size = (int) (100 * context.getResources().getDisplayMetrics().density);
            imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
            // Each picture is scaled to fill the cell and cropped at the edges.
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        imageView.setImageResource(PICS[position]);
        return imageView;
    }
}
