/*
 * Lists detected app entries with an icon, site name, user email and either an add or a protected
 * label, and filters them by site name. The full list is kept in arrayList while filteredList
 * holds the visible subset, and every count, item and row read goes through filteredList.
 * applyFilter rebuilds that subset from arrayList and redraws. appendList swaps in a new full list
 * and re-applies the current query so the visible rows stay filtered.
 */
package log.me.once.adapters;

import android.content.Context;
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

import models.AppCatalogVC;

public class DetectedAppAdapter extends BaseAdapter {

    Context mContext;
    /**
     * Starts as a copy of all entries so the whole list shows before any filter; being a separate
     * list, clearing it leaves arrayList untouched.
     */
    List<AppCatalogVC> filteredList = new ArrayList<>();
    ArrayList<AppCatalogVC> arrayList;
    private final String TAG = "AppCatalogAdapter";
    ViewHolder viewHolder;


    public DetectedAppAdapter( Context mContext ,  ArrayList<AppCatalogVC> appCatalogVCs){
        this.mContext = mContext;
        this.arrayList = appCatalogVCs;
        this.filteredList.addAll(this.arrayList);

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
            convertView = LayoutInflater.from(mContext).inflate(R.layout.row_detected_app_catalog,null);

            viewHolder = new ViewHolder();
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.img_app_Catalog);
            viewHolder.tvSiteName = (TextView) convertView.findViewById(R.id.tv_name_app_catalog);
            viewHolder.tvUserEmail = (TextView) convertView.findViewById(R.id.tv_email_app_catalog);
            viewHolder.tvAdd = (TextView) convertView.findViewById(R.id.tv_add_app_catalog);
            viewHolder.tvProtected = (TextView) convertView.findViewById(R.id.tv_protected_app_catalog);

            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Cancels any image load still pending for this recycled view and clears it, so an icon
        // meant for the row it showed before cannot land here.
        Picasso.with(mContext).cancelRequest(viewHolder.imageView);
        viewHolder.imageView.setImageDrawable(null);
        try{
            // An empty URL leaves the icon blank; a null URL throws inside the try and is only
            // logged.
            if(!filteredList.get(position).getImgUrl().equals("")) {
                Picasso.with(mContext).load(filteredList.get(position).getImgUrl()).into(viewHolder.imageView);
            }
        }catch ( Exception e ){
            e.printStackTrace();
        }

        viewHolder.tvSiteName.setText(filteredList.get(position).getSiteName());
        viewHolder.tvUserEmail.setText(filteredList.get(position).getUserEmail());
        // Exactly one of the add and protected labels is shown, and both are set each time because
        // the view may be recycled.
        if(filteredList.get(position).isProtected()){
            viewHolder.tvAdd.setVisibility(View.GONE);
            viewHolder.tvProtected.setVisibility(View.VISIBLE);
        }else{
            viewHolder.tvAdd.setVisibility(View.VISIBLE);
            viewHolder.tvProtected.setVisibility(View.GONE);
        }
        return convertView;
    }

    public void applyFilter(String charText) {
        Log.e(TAG,"applyFilter: "+charText);
        // The query and each site name are both lowercased with the default locale, so matching is
        // a case-insensitive substring test, e.g. "mail" matches "Webmail".
        charText = charText.toLowerCase(Locale.getDefault());
        filteredList.clear();
        // An empty query restores every entry.
        if (charText.length() == 0) {
            filteredList.addAll(arrayList);
        } else {
            for (AppCatalogVC wp : arrayList)
            {
                if (wp.getSiteName().toLowerCase(Locale.getDefault()).contains(charText))
                {
                    filteredList.add(wp);
                }
            }
        }
        notifyDataSetChanged();
    }

    public void appendList(ArrayList<AppCatalogVC> vcArrayList, String query) {
        // The new list replaces arrayList by reference; applyFilter then rebuilds filteredList
        // from it and notifies the view.
        arrayList = vcArrayList;
        applyFilter(query);
    }

    private class ViewHolder
    {
        ImageView imageView;
        TextView tvSiteName;
        TextView tvUserEmail;
        TextView tvAdd;
        TextView tvProtected;
    }
}
