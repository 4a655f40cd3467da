/*
 * Supplies a list widget with one row per entry of a GroupList, showing each group's name and the
 * sum of its child groups and sites. The list can be swapped through refresh, which triggers a
 * redraw, and getCount treats a null list as empty. Each field of a row is filled inside its own
 * try block, so a failure in one is logged and the other still gets set.
 */
package com.log.me.once.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.log.me.once.R;
import com.log.me.once.extension.GroupList;

public class GroupsAdapter extends BaseAdapter {

    GroupList groups;
    Context mContext;
    public GroupsAdapter(Activity activity, GroupList groups)
    {
        mContext = activity;
        this.groups = groups;
    }

    /**
     * Replaces the backing list and calls notifyDataSetChanged so the list view asks getCount and
     * getView again; passing null gives an empty list.
     */
    public void refresh(GroupList groups) {
        this.groups = groups;
        notifyDataSetChanged();
    }



    @Override
    public int getCount()
    {
        if (groups!=null)
        {
            return groups.size();
        }
        else return 0;
    }

    @Override
    public Object getItem(int position)
    {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position itself is the id, so an id does not stay with a group when the list is
        // replaced.
        return position;
    }

     @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater)
                    mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A row is inflated only when no recycled view is passed; a recycled row keeps its
            // layout and only has its texts rewritten below.
            convertView = mInflater.inflate(R.layout.nested_folder_list_item_new, null);
        }

        try {

            TextView tvname = (TextView) convertView.findViewById(R.id.txtGroupName);
            tvname.setText(groups.get(position).getName());
        }catch ( Exception e ){
            e.printStackTrace();
        }

        try {
            TextView tvSiteCount = (TextView) convertView.findViewById(R.id.tv_num_site_group_grid);
            // The count is child groups plus sites, e.g. 2 subgroups and 5 sites show 7.
            int num = groups.get(position).getChildGroupCount()+ groups.get(position).getSitesCount();
            tvSiteCount.setText(num+"");
            tvSiteCount.setVisibility(View.VISIBLE);
        }catch ( Exception e ){
            e.printStackTrace();
        }

        return convertView;
    }
}
