/*
 * Shows contacts in a ListView grid with a photo, a name and a selection mark, and narrows them by
 * name. arrayList holds every contact and filteredList holds the ones shown. getCount, getItem and
 * getView read only filteredList, which applyFilter rebuilds before notifying the view.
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
import log.me.once.roundimage.CircleImageView;

import models.ContactsVC;

public class ContactListAdapter extends BaseAdapter {

    private final String TAG = "AppCatalogAdapter";

    Context mContext;
    ViewHolder viewHolder;
    ArrayList<ContactsVC> arrayList;


    List<ContactsVC> filteredList = new ArrayList<>();

    public ContactListAdapter(Context mContext, ArrayList<ContactsVC> appCatalogVCs) {
        this.mContext = mContext;
        this.arrayList = appCatalogVCs;
        // Starts unfiltered, showing every contact.
        filteredList.addAll(arrayList);
    }

    @Override
    public int getCount() {
        return filteredList.size();
    }

    @Override
    public ContactsVC getItem(int position) {
        return filteredList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {

            convertView = LayoutInflater.from(mContext).inflate(R.layout.row_contact_grind, null);

            viewHolder = new ViewHolder();

            viewHolder.imageView = (CircleImageView) convertView.findViewById(R.id.img_app_Catalog);
            viewHolder.tvSiteName = (TextView) convertView.findViewById(R.id.tv_name_app_catalog);
            viewHolder.imgSelect = (ImageView) convertView.findViewById(R.id.img_select_contact);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        try {
            if (filteredList.get(position).getImgUrl() != null && !filteredList.get(position).getImgUrl().equals("")) {
                Picasso.with(mContext).load(filteredList.get(position).getImgUrl()).into(viewHolder.imageView);
            } else {
                // Cancelling any pending Picasso load for this recycled view stops an earlier
                // contact's photo from arriving after the blank image is set.
                Picasso.with(mContext).cancelRequest(viewHolder.imageView);
                viewHolder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.blank));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while setting the photo also falls back to the blank image.
            viewHolder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.blank));
        }

        viewHolder.tvSiteName.setText(filteredList.get(position).getName());

        // Selection state is read from each ContactsVC, and the mark is set or cleared on every
        // bind, so a recycled row does not keep a stale mark.
        if (filteredList.get(position).isSelected()) {
            viewHolder.imgSelect.setVisibility(View.VISIBLE);
        } else {
            viewHolder.imgSelect.setVisibility(View.GONE);
        }

        return convertView;
    }

    private class ViewHolder {
        ImageView imageView, imgSelect;
        TextView tvSiteName;
    }

    // Filters contacts by name
    public void applyFilter(String charText) {

        Log.e(TAG, "applyFilter: " + charText);
        // charText must be non-null. Both the query and getName are lowercased with the default
        // locale, so "ann" matches "Anna". Unlike the catalog filter, a query with no match leaves
        // the list empty.
        charText = charText.toLowerCase(Locale.getDefault());
        filteredList.clear();

        if (charText.length() == 0) {
            filteredList.addAll(arrayList);
        } else {
            for (ContactsVC wp : arrayList) {
                if (wp.getName().toLowerCase(Locale.getDefault()).contains(charText)) {
                    filteredList.add(wp);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Swaps in a new full list and reruns the current query on it.
     */
    public void appendList(ArrayList<ContactsVC> vcArrayList, String query) {
        arrayList = vcArrayList;
        applyFilter(query);
    }

}
