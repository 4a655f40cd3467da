/*
 * Feeds a dashboard grid where each cell shows an image resource and a title taken from two
 * parallel lists at the same index. The row layout is chosen by screen size when a cell is first
 * inflated. The found views are kept in a ViewHolder stored in the view's tag. A tap on the image
 * is forwarded to the caller's DashboardAdapterCallBack with the cell's position.
 */
package com.log.me.once.adapters;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import com.log.me.once.R;
import com.log.me.once.activities.DashboardAdapterCallBack;

public class MobileDashboardAdapter extends BaseAdapter {

    Context mContext;
    ArrayList<String> listTitle;
    ArrayList<Integer> listImgs;
    ViewHolder viewHolder;
    private final String TAG = "MobileDashboardAdapter";
    int width, height;
    DashboardAdapterCallBack callBack;


    public MobileDashboardAdapter(Context mContext, ArrayList<String> listTitle, ArrayList<Integer> listImgs,
                                  int width, int height, DashboardAdapterCallBack callBack) {
        this.mContext = mContext;
        this.listTitle = listTitle;
        this.listImgs = listImgs;
        this.width = width;
        this.height = height;
        this.callBack = callBack;

    }

    @Override
    public int getCount() {
        // The title list sets the count, so the image list must hold at least as many entries or
        // getView fails at the last positions.
        return listTitle.size();
    }

    @Override
    public String getItem(int position) {
        return listTitle.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            //checking screen dp
            Configuration config = mContext.getResources().getConfiguration();

            // A device whose smallest width is 400dp or more, e.g. 411dp, gets the large row
            // layout; a 360dp device gets the normal one.
            if (config.smallestScreenWidthDp >= 400) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.row_mobile_dashboard_large, null);
            } else {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.row_mobile_dashboard, null);
            }
            viewHolder = new ViewHolder();
            viewHolder.imageView = convertView.findViewById(R.id.img_mmobile_dashboard);
            viewHolder.tvSiteName = convertView.findViewById(R.id.tv_name_mobile_dashboard);
            viewHolder.llyoutRow = convertView.findViewById(R.id.llyoutRow);
            convertView.setTag(viewHolder);
        } else {
            // Recycled views carry the holder from their first inflation, so the findViewById
            // lookups happen once per view.
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.imageView.setImageResource(listImgs.get(position));
        viewHolder.tvSiteName.setText(listTitle.get(position));


        // A new listener is set on every bind so a recycled image reports the position it now
        // shows, not the one it was inflated for.
        viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callBack.callback(view, position);
            }
        });

        return convertView;
    }


    /**
     * Caches the views of one cell so binding skips repeated lookups.
     */
    private class ViewHolder {
        ImageView imageView;
        TextView tvSiteName;
        LinearLayout llyoutRow;
    }
}
