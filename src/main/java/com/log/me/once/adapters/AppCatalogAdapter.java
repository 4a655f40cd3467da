/*
 * Backs a searchable list of AppCatalogVC entries. arrayList holds the full set and filteredList
 * holds the rows shown, and getCount, getItem and getView all read filteredList. applyFilter
 * rebuilds filteredList by case-insensitive substring match on the site name, then refreshes the
 * list. appendList replaces the full set and reapplies the current search. When a search matches
 * nothing, a single entry built from the search text is shown.
 */
package com.log.me.once.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.log.me.once.R;
import com.log.me.once.extension.Config;
import com.log.me.once.models.AppCatalogVC;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AppCatalogAdapter extends BaseAdapter {

    ArrayList<AppCatalogVC> arrayList;
    List<AppCatalogVC> filteredList = new ArrayList<AppCatalogVC>();
    ViewHolder viewHolder;
    private final String TAG = "AppCatalogAdapter";
    Context mContext;

    public AppCatalogAdapter(Context mContext, ArrayList<AppCatalogVC> appCatalogVCS) {
        this.mContext = mContext;
        arrayList = appCatalogVCS;
        // Starts as a copy of every entry, so the full list shows before any filter is applied.
        filteredList.addAll(appCatalogVCS);
    }

    @Override
    public int getCount() {
        return filteredList.size();
    }

    @Override
    public AppCatalogVC getItem(int i) {
        return filteredList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.row_app_catalog, null);
            viewHolder = new ViewHolder();
            viewHolder.imageView = view.findViewById(R.id.img_app_Catalog);
            viewHolder.tvSiteName = view.findViewById(R.id.tv_name_app_catalog);
            view.setTag(viewHolder);
        } else
            viewHolder = (ViewHolder) view.getTag();

        try {
            // A null or empty image URL shows the site_image placeholder. This also replaces any
            // image left on a recycled row.
            if (filteredList.get(i).getImgUrl() != null && !filteredList.get(i).getImgUrl().equals("")) {
                Picasso.get().load(filteredList.get(i).getImgUrl()).into(viewHolder.imageView);
            } else
                viewHolder.imageView.setImageResource(R.drawable.site_image);

        } catch (Exception e) {
            e.printStackTrace();
        }
        viewHolder.tvSiteName.setText(filteredList.get(i).getSiteName());
        return view;
    }

    private class ViewHolder {
        ImageView imageView;
        TextView tvSiteName;
    }

    public void applyFilter(String charText) {

        Log.e(TAG, "applyFilter: "+charText );
        charText = charText.toLowerCase(Locale.getDefault());
        // Cleared before rebuilding, so matches keep the order of arrayList.
        filteredList.clear();
        if (charText.length() == 0) {
            filteredList.addAll(arrayList);
        } else {
            for (AppCatalogVC s : arrayList) {
                if (s.getSiteName().toLowerCase(Locale.getDefault()).contains(charText)) {
                    filteredList.add(s);
                }
            }
            if (filteredList.size() == 0) {
                AppCatalogVC formListModels = new AppCatalogVC();
                formListModels.setSiteName(charText.trim());
                formListModels.setSiteUrl("https://www." + charText.replace(" ", "") + ".com");
                formListModels.setUserEmail(Config.user.getName());
                filteredList.add(formListModels);
            }
        }
        notifyDataSetChanged();
    }

    public void appendList(ArrayList<AppCatalogVC> vcArrayList, String searchPattern) {
        // Replaces the full list rather than adding to it. searchPattern must be non-null, since
        // applyFilter lowercases it.
        arrayList = vcArrayList;
        applyFilter(searchPattern);
    }
}
