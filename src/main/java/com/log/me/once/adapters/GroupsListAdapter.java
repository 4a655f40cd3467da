/*
 * Shows a mixed list in which each ParentGroup item is either a Site or a Group. getView picks the
 * row kind by trying a cast to Site and falls back to the group layout when the cast throws.
 * getItemViewType makes the same split, so ListView only recycles a row for an item of the same
 * kind. Site rows show a rounded icon chosen from the site's image field and the site name; group
 * rows show the group name and the combined count of its sites and child groups.
 */
package com.log.me.once.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.log.me.once.R;
import com.log.me.once.extension.Config;
import com.log.me.once.extension.Group;
import com.log.me.once.extension.ParentGroup;
import com.log.me.once.extension.Site;
import com.log.me.once.roundimage.RoundedTransformationBuilder;
import com.log.me.once.utils.ApplicationUtils;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.util.ArrayList;

public class GroupsListAdapter extends BaseAdapter {

    Context mContext;
    int group_position;
    /**
     * Each item must be a Site or a Group; any other ParentGroup fails the Group cast in getView.
     */
    ArrayList<ParentGroup> arraySort;

    public GroupsListAdapter(Activity activity, int position, ArrayList<ParentGroup> arrayList) {
        mContext = activity;
        group_position = position;
        arraySort = arrayList;
    }

    @Override
    public View getView(int position, View convertview, ViewGroup parent) {


        // Items are either sites or groups; a failed cast to Site means a group row
        try {
            // Throws ClassCastException for a group, which sends control to the group branch
            // below.
            final Site site = (Site) arraySort.get(position);

            if (convertview == null) {
                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertview = inflater.inflate(R.layout.row_of_grid_of_sites, null);
            }


            ImageView imgIconSite = (ImageView) convertview.findViewById(R.id.icon_site);
            // Built on every bind; the corner radius comes from ApplicationUtils for this
            // activity, so mContext must be an Activity.
            Transformation transformation = new RoundedTransformationBuilder()
                    .cornerRadiusDp(ApplicationUtils.getCornerSizeForTransformation((Activity) mContext))
                    .oval(false)
                    .build();

            try {
                // The literal string "null" stands for no image, and the user's default image is
                // shown instead.
                if (site.getImage().equals("null")) {

                    Picasso.get().load(Config.user.getDefaultImage())
                            .memoryPolicy(MemoryPolicy.NO_CACHE).transform(transformation)
                            .into(imgIconSite);

                } else if (site.getImage().contains(".php")) {
                    // An image behind a .php address is read from a stored file named after the
                    // site, such as "Mail.jpg" for a site named "Mail", in the app's private
                    // "lmoDir" directory.
                    ContextWrapper cw = new ContextWrapper(mContext);
                    File directory = cw.getDir("lmoDir", Context.MODE_PRIVATE);
                    String fileName = site.getName() + ".jpg";
                    File file = new File(directory, fileName);
                    if (file.exists()) {
                        Picasso.get().load(file).memoryPolicy(MemoryPolicy.NO_CACHE).transform(transformation).into(imgIconSite);
                    } else {
                        // Without the file, cancelling and clearing stop a recycled row from
                        // showing another site's icon.
                        Picasso.get().cancelRequest(imgIconSite);
                        imgIconSite.setImageDrawable(null);
                    }
                } else {
                    // Plain image URLs load directly; NO_CACHE makes Picasso skip its memory cache
                    // lookup for this request.
                    Picasso.get().load(site.getImage()).memoryPolicy(MemoryPolicy.NO_CACHE).transform(transformation).into(imgIconSite);
                }
            } catch (Exception e) {
                // A null image field ends up here and leaves the icon unchanged.
                e.printStackTrace();
            }

            TextView text_site = (TextView) convertview.findViewById(R.id.text_name);
            try {
                text_site.setText(site.getName());
            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertview;
        } catch (ClassCastException ex) {


            // Reached only for items that are not Sites; this cast assumes every such item is a
            // Group.
            final Group group = (Group) arraySort.get(position);

            if (convertview == null) {
                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertview = inflater.inflate(R.layout.nested_folder_list_item, null);
            }

            try {
                TextView tv_name_grp = (TextView) convertview.findViewById(R.id.txtGroupName);
                tv_name_grp.setText(group.getName());

            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                TextView tv_cnt_grp = (TextView) convertview.findViewById(R.id.tv_num_site_group_grid);
                // For example, 3 sites and 2 child groups show "5".
                tv_cnt_grp.setText(String.valueOf(group.getSitesCount() + group.getChildGroupCount()));
                tv_cnt_grp.setVisibility(View.VISIBLE);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertview;
        }

    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 for sites and 1 for everything else matches the two branches of getView; with a
        // view type count of 2, ListView never gives a site row's view to a group item or the
        // reverse.
        return arraySort.get(position) instanceof Site ? 0 : 1;
    }

    @Override
    public int getCount() {
        return arraySort.size();
    }

    @Override
    public ParentGroup getItem(int position) {
        return arraySort.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0, so ids cannot tell items apart.
        return 0;
    }

}
