/*
 * Shows app catalog entries in a ListView and narrows them by a search query. arrayList is the
 * full source and filteredList is what getCount, getItem and getView read; applyFilter rebuilds
 * filteredList and then notifies the view. When a query matches nothing, a single entry built from
 * that query is shown instead.
 */
package log.me.once.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import log.me.once.R;
import log.me.once.helpers.GlobalApplication;

import models.AppCatalogVC;

public class AppCatalogAdapter extends BaseAdapter {

    private final String TAG = "AppCatalogAdapter";

    Context mContext;
    ViewHolder viewHolder;
    ArrayList<AppCatalogVC> arrayList;


    List<AppCatalogVC> filteredList = new ArrayList<>();

    SharedPreferences pref;

    public AppCatalogAdapter(Context mContext, ArrayList<AppCatalogVC> appCatalogVCs) {
        this.mContext = mContext;
        this.arrayList = appCatalogVCs;
        // Starts unfiltered, so every entry is shown until applyFilter is called.
        filteredList.addAll(arrayList);

        pref = mContext.getSharedPreferences(GlobalApplication.PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public int getCount() {
        return filteredList.size();
    }

    @Override
    public AppCatalogVC getItem(int position) {
        return filteredList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {

            convertView = LayoutInflater.from(mContext).inflate(R.layout.row_app_catalog, null);

            viewHolder = new ViewHolder();

            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.img_app_Catalog);
            viewHolder.tvSiteName = (TextView) convertView.findViewById(R.id.tv_name_app_catalog);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        try {
            // A null or empty image URL shows the placeholder drawable; otherwise Picasso loads
            // the URL into the recycled ImageView.
            if (filteredList.get(position).getImgUrl() != null && !filteredList.get(position).getImgUrl().equals("")) {
                Picasso.with(mContext).load(filteredList.get(position).getImgUrl()).into(viewHolder.imageView);
            } else {
                viewHolder.imageView.setImageResource(R.drawable.site_image);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        viewHolder.tvSiteName.setText(filteredList.get(position).getSiteName());


        return convertView;
    }

    private class ViewHolder {
        ImageView imageView;
        TextView tvSiteName;
    }

    // Filters by site name; with no match, offers a new entry built from the query
    public void applyFilter(String charText) {

        Log.e(TAG, "applyFilter: " + charText);
        // charText must be non-null. The query and each site name are lowercased with the default
        // locale, so matching is a case-insensitive substring test, and getSiteName must not
        // return null.
        charText = charText.toLowerCase(Locale.getDefault());
        filteredList.clear();

        if (charText.length() == 0) {
            filteredList.addAll(arrayList);
        } else {
            for (AppCatalogVC wp : arrayList) {
                if (wp.getSiteName().toLowerCase(Locale.getDefault()).contains(charText)) {
                    filteredList.add(wp);
                }
            }

            if (filteredList.size() == 0) {
                AppCatalogVC appCatalogVC = new AppCatalogVC();

                appCatalogVC.setSiteName(charText.trim());
                appCatalogVC.setSiteUrl("https://www." + charText.replace(" ", "") + ".com");
                appCatalogVC.setUserEmail(pref.getString("username", ""));
                filteredList.add(appCatalogVC);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Replaces the source list and reruns the query on it, so the shown rows stay filtered.
     */
    public void appendList(ArrayList<AppCatalogVC> vcArrayList, String query) {
        arrayList = vcArrayList;
        applyFilter(query);
    }


}
