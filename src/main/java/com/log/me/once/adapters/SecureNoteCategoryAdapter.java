/*
 * Lists note category names, each row showing one name with a right arrow. The order of rows comes
 * from the id list and the names come from the id-to-name map. getCount returns the map's size
 * while getItem and getView index the id list. Each position below the map's size must therefore
 * exist in the list and map to a key.
 */
package com.log.me.once.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.log.me.once.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SecureNoteCategoryAdapter extends BaseAdapter {
    private final String TAG = "NoteCategoryAdapter";
    ArrayList<Integer> listCategory;
    HashMap<Integer,String> hashCategory;
    Context mContext;
    ViewHolder viewHolder;

    public SecureNoteCategoryAdapter(Context context, HashMap<Integer, String> hashCategoryList, ArrayList<Integer> listCategoryList)
    {
        this.mContext=context;
        this.hashCategory=hashCategoryList;
        this.listCategory=listCategoryList;
    }

    @Override
    public int getCount() {
        // The count comes from the map, not from the list of ids.
        return hashCategory.size();
    }

    @Override
    public String getItem(int position) {
        // Turns the position into an id through the list, then looks up the name. An id missing
        // from the map yields null.
        return hashCategory.get(listCategory.get(position));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null){
            convertView = LayoutInflater.from(mContext).inflate(R.layout.row_secure_note_category,null);
            viewHolder=new ViewHolder();
            viewHolder.tvSiteName=(TextView)convertView.findViewById(R.id.tv_secure_note_category);
            viewHolder.llCategory = (LinearLayout) convertView.findViewById(R.id.ll_category);
            // The white background and 5 px padding are set only when a row is inflated, because
            // recycled rows already carry them.
            viewHolder.llCategory.setBackgroundColor(mContext.getResources().getColor(R.color.White));
            viewHolder.llCategory.setPadding(5,5,5,5);
            convertView.setTag(viewHolder);
        }
        else
            viewHolder=(ViewHolder)convertView.getTag();

        viewHolder.tvSiteName.setText(hashCategory.get(listCategory.get(position)));
        viewHolder.tvSiteName.setCompoundDrawablesWithIntrinsicBounds(null,null,mContext.getResources().getDrawable(R.drawable.ic_keyboard_arrow_right),null);

        return convertView;

    }

    private class ViewHolder {
        TextView tvSiteName;
        LinearLayout llCategory;
    }

}
