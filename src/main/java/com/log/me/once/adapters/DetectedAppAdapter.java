/*
 * Backs a list of detected apps, filtered by site name without regard to case. It keeps the source
 * list it was given and a filtered list that drives every count, item and row. applyFilter
 * rebuilds the filtered list and notifies the view, and appendList swaps in a new source list and
 * re-runs the caller's query. Each row shows the app's icon, site name and user email, plus either
 * the add view or the protected view.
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
import com.log.me.once.models.AppCatalogVC;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/*
 * Adapter to show detected apps with a search filter.
 */

public class DetectedAppAdapter extends BaseAdapter {

    Context mContext;
    private final String TAG = "DetectedAppAdapter";
    ViewHolder viewHolder;
    /**
     * Stored by reference from the constructor or appendList; filtering never modifies it.
     */
    ArrayList<AppCatalogVC> arrayList;
    /**
     * The rows currently shown; applyFilter clears it and refills it from arrayList.
     */
    List<AppCatalogVC> filteredList = new ArrayList<>();


    public DetectedAppAdapter(Context context, ArrayList<AppCatalogVC> arrayListResponse) {
        mContext = context;
        arrayList = arrayListResponse;

        // Every app is visible until the first filter call.
        filteredList.addAll(arrayList);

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

        // Ids are positions in the filtered list and shift when the filter changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {


        if (convertView == null) {

            convertView = LayoutInflater.from(mContext)
                    .inflate(R.layout.row_detected_app_catalog, null);

            viewHolder = new ViewHolder();
            viewHolder.imageView = (ImageView) convertView
                    .findViewById(R.id.img_app_Catalog);
            viewHolder.tvSiteName = (TextView) convertView
                    .findViewById(R.id.tv_name_app_catalog);
            viewHolder.tvUserEmail = (TextView) convertView
                    .findViewById(R.id.tv_email_app_catalog);
            viewHolder.tvAdd = (TextView) convertView
                    .findViewById(R.id.tv_add_app_catalog);
            viewHolder.tvProtected = (TextView) convertView
                    .findViewById(R.id.tv_protected_app_catalog);

            convertView.setTag(viewHolder);


        } else {


            viewHolder = (ViewHolder) convertView.getTag();

        }

        try {
            // A null or empty URL loads nothing, and the ImageView is cleared so a recycled
            // row does not keep the previous icon.
            String imgUrl = filteredList.get(position).getImgUrl();
            if (imgUrl != null && !imgUrl.equals("")) {
                Picasso.get().load(imgUrl).into(viewHolder.imageView);

            } else {
                Picasso.get().cancelRequest(viewHolder.imageView);
                viewHolder.imageView.setImageDrawable(null);
            }
        } catch (Exception e) {
            // A failure is only logged, and the image view keeps whatever it showed before.
            e.printStackTrace();


        }
        viewHolder.tvSiteName.setText(filteredList.get(position).getSiteName());
        viewHolder.tvUserEmail.setText(filteredList.get(position).getUserEmail());

        // Exactly one of the add and protected views is visible; both are set on every bind
        // because rows are recycled.
        if(filteredList.get(position).isProtected()){

            viewHolder.tvAdd.setVisibility(View.GONE);
            viewHolder.tvProtected.setVisibility(View.VISIBLE);
        }else {

            viewHolder.tvAdd.setVisibility(View.VISIBLE);
            viewHolder.tvProtected.setVisibility(View.GONE);


        }


        return convertView;

    }




    private class ViewHolder{

        TextView tvSiteName, tvUserEmail,tvAdd,tvProtected;
        ImageView imageView;
    }


    // Filters the apps by site name, case-insensitively
    public void applyFilter(String charText) {


        Log.e(TAG, "applyFilter: " + charText);

        // The query must not be null; "MAIL" becomes "mail" and then matches a site named
        // "Webmail".
        charText = charText.toLowerCase(Locale.getDefault());

        filteredList.clear();

        // An empty query shows every app; otherwise each app's site name must be non-null.
        if (charText.length() == 0) {

            filteredList.addAll(arrayList);

        } else {
            for (AppCatalogVC wp : arrayList) {

                if (wp.getSiteName().toLowerCase(Locale.getDefault()).contains(charText)) {

                    filteredList.add(wp);
                }
            }

        }

        notifyDataSetChanged();


    }

    public void appendList(ArrayList<AppCatalogVC> arrayList1  , String query){

        // Replaces the source list rather than adding to it, then filters again with the current
        // query so the search carries over to the new data.
        arrayList = arrayList1;

        applyFilter(query);



    }






}
