/*
 * Lists the current user's virtual groups from Config.user.groups and shows a check icon on the
 * group whose id matches the one given to the constructor. Every call reads through
 * Config.user.groups instead of a stored list, so rows reflect whatever Config.user holds when
 * they are drawn.
 */
package com.log.me.once.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.log.me.once.R;
import com.log.me.once.extension.Config;

public class GroupSelectAdapter extends BaseAdapter {

    Activity activity;

    public GroupSelectAdapter(Activity activity, int selectedGroupId) {
        this.activity = activity;
        this.selectedGroupId = selectedGroupId;
    }

    int selectedGroupId;

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {

        try {
            // Any exception, such as Config.user being null, yields an empty list instead of a
            // crash.
            return Config.user.groups.virtuals().size();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }

    }

    @Override
    public Object getItem(int i) {
        // No item or id is provided; callers must look up the group by position in virtuals().
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.nested_folder_list_item, null);
        }
        ImageView imgCheck = (ImageView) convertView.findViewById(R.id.imgCheckCloud);
        TextView txt = (TextView) convertView.findViewById(R.id.txtGroupName);
        // Sets 35 pixels of bottom padding on every bind.
        txt.setPadding(0,0,0,35);
        txt.setText(Config.user.groups.virtuals().get(position).getName());

        // Only the group with the matching id gets the check; the else branch clears it from
        // recycled rows.
        if(Config.user.groups.virtuals().get(position).getId() == selectedGroupId){
            imgCheck.setVisibility(View.VISIBLE);
        }else{
            imgCheck.setVisibility(View.GONE);
        }
        return convertView;
    }
}
