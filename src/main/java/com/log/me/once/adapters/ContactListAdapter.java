/*
 * Backs a list of contacts with a name filter that ignores case. The adapter keeps the source list
 * it was given and a separate filtered list, and every count, item and row lookup reads the
 * filtered list. applyFilter rebuilds the filtered list from the source and notifies the view.
 * appendList swaps in a new source list and then re-runs the filter with the caller's current
 * query.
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
import com.log.me.once.models.ContactsVC;
import com.log.me.once.roundimage.CircleImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/*
 * Adapter to show contact items with a search filter.
 */

public class ContactListAdapter extends BaseAdapter {

    Context mContext;
    private final String TAG = "ContactListAdapter";
    /**
     * Holds the holder of the row bound most recently; getView reassigns it on every call before
     * using it.
     */
    ViewHolder viewHolder;
    /**
     * The unfiltered source; the constructor and appendList store the caller's list reference
     * rather than a copy.
     */
    ArrayList<ContactsVC> arrayList;
    /**
     * The rows currently shown; applyFilter clears it and refills it from arrayList.
     */
    List<ContactsVC> filteredList = new ArrayList<>();


    public ContactListAdapter(Context context, ArrayList<ContactsVC> arrayListResponse) {
        mContext = context;
        arrayList = arrayListResponse;

        // Starts with every contact visible, so the list shows all items until a filter is
        // applied.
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

        // Ids are positions in the filtered list, so the same contact gets a different id after
        // the filter changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {


        if (convertView == null) {

            convertView = LayoutInflater.from(mContext)
                    .inflate(R.layout.row_contact_grind, null);

            viewHolder = new ViewHolder();
            viewHolder.imageView = (CircleImageView) convertView
                    .findViewById(R.id.img_app_Catalog);
            viewHolder.tvSiteName = (TextView) convertView
                    .findViewById(R.id.tv_name_app_catalog);
            viewHolder.imgSelect = (ImageView) convertView
                    .findViewById(R.id.img_select_contact);


            convertView.setTag(viewHolder);


        } else {


            viewHolder = (ViewHolder) convertView.getTag();

        }

        try {
            if (filteredList.get(position).getImgUrl() != null && !filteredList.get(position).getImgUrl().equals("")) {
                Picasso.get().load(filteredList.get(position).getImgUrl()).into(viewHolder.imageView);
            }else {
                // Cancelling first stops an earlier load aimed at this recycled row from replacing
                // the blank image later.
                Picasso.get().cancelRequest(viewHolder.imageView);
                viewHolder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.blank));


            }
        } catch (Exception e) {
            e.printStackTrace();

            // Any failure while loading also falls back to the blank image.
            viewHolder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.blank));


        }

        viewHolder.tvSiteName.setText(filteredList.get(position).getName());




        // Both branches set the visibility because the row may be recycled from a selected
        // contact.
        if (filteredList.get(position).isSelected()){

            viewHolder.imgSelect.setVisibility(View.VISIBLE);
        }else {
            viewHolder.imgSelect.setVisibility(View.GONE);


        }



        return convertView;

    }




    private class ViewHolder{

        TextView tvSiteName;
        ImageView imgSelect;
        ImageView imageView;
    }


    // Filters the contacts by name, case-insensitively
    public void applyFilter(String charText) {


        Log.e(TAG, "applyFilter: " + charText);

        // The query must not be null; for example "ANN" becomes "ann" and then matches a contact
        // named "Joanna".
        charText = charText.toLowerCase(Locale.getDefault());

        filteredList.clear();

        // An empty query restores the whole source list; otherwise each contact's name must be
        // non-null for the loop below.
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

    public void appendList(ArrayList<ContactsVC> arrayList1  , String query){

        // Replaces the source list rather than adding to it; re-applying the query keeps the
        // current search active on the new data.
        arrayList = arrayList1;

        applyFilter(query);



    }






}
