/*
 * Supplies a grid mixing sites and groups from one list of ParentGroup entries. getView first
 * treats an entry as a Site; if that cast fails it renders the entry as a Group, so the catch
 * block is the group path, not an error path. Sites get a rounded icon that Picasso loads from the
 * default image, a locally saved file or the site's image address. Groups show their name and a
 * count of their contents. Each kind has its own layout, and a recycled view is reused only if it
 * holds that layout's key view.
 */
package log.me.once.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.util.ArrayList;

import log.me.once.R;
import log.me.once.extension.Config;
import log.me.once.extension.Group;
import log.me.once.extension.ParentGroup;
import log.me.once.extension.Site;
import log.me.once.roundimage.RoundedTransformationBuilder;
import log.me.once.utils.ApplicationUtils;

public class GroupsListAdapter extends BaseAdapter {
     Context mContext;
    int group_position = 0;
    ArrayList<ParentGroup> arraySort;
    public GroupsListAdapter(Activity cloud, int position, ArrayList<ParentGroup> arraySort ) {

        mContext = cloud;
        this.group_position = position;
        this.arraySort = arraySort;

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
        return 0;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        try {

            Site site = (Site) arraySort.get(position);

            // A recycled view from a group row lacks text_name, so it is replaced by a fresh site
            // layout instead of reused.
            if (convertView == null || convertView.findViewById(R.id.text_name) == null) {
                LayoutInflater mInflater = (LayoutInflater)
                        mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = mInflater.inflate(R.layout.row_of_grid_of_sites, null);
            }
            view = convertView;
            ImageView icon_site = (ImageView) view.findViewById(R.id.icon_site);
            // The cast to Activity holds because the constructor accepts only an Activity; the
            // corner radius is derived from it by ApplicationUtils.
            Transformation transformation = new RoundedTransformationBuilder()
                    .cornerRadiusDp(ApplicationUtils.getCornerSizeForTransformation((Activity) mContext))
                    .oval(false)
                    .build();

            try {
                // An image address that is the literal text "null" selects the user's default
                // image; skipMemoryCache makes Picasso load the image again on every bind rather
                // than take it from its memory cache.
                if (site.getImage().equals("null")) {
                    Picasso.with(mContext).load(Config.user.getDefaultImage()).skipMemoryCache().transform(transformation).into(icon_site);
                }
                else if (site.getImage().contains(".php"))
                {
                    // A ".php" image address is not loaded directly. A "<site name>.jpg" file is
                    // looked up in the private "lmoDir" directory instead, and the icon is cleared
                    // if that file is absent.
                    ContextWrapper cw = new ContextWrapper(mContext);
                    File directory = cw.getDir("lmoDir", Context.MODE_PRIVATE);
                    File temp_file = new File(directory,site.getName()+".jpg");
                    if (temp_file.exists())
                        Picasso.with(mContext).load(temp_file).skipMemoryCache().transform(transformation).into(icon_site);
                    else {
                        // Cancelling the pending load before clearing keeps an earlier request
                        // from filling this recycled icon after it is blanked.
                        Picasso.with(mContext).cancelRequest(icon_site);
                        icon_site.setImageDrawable(null);
                    }
                }
                else {
                    Picasso.with(mContext).load(site.getImage()).skipMemoryCache().transform(transformation).into(icon_site);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            TextView text_viewItem = (TextView) view.findViewById(R.id.text_name);
            text_viewItem.setText(site.getName());

            return view;
        } catch (ClassCastException e){
            // Not a site, so the entry is a group
            Group group = (Group)arraySort.get(position);
            // Mirrors the site check: a recycled site row lacks txtGroupName and is replaced by
            // the group layout.
            if (convertView == null || convertView.findViewById(R.id.txtGroupName) == null) {
                LayoutInflater mInflater = (LayoutInflater)
                        mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = mInflater.inflate(R.layout.nested_folder_list_item, null);
            }

            try {

                TextView tvname = (TextView) convertView.findViewById(R.id.txtGroupName);
                tvname.setText(group.getName());
            }catch ( Exception e1 ){
                e1.printStackTrace();
            }

            try {
                TextView tvSiteCount = (TextView) convertView.findViewById(R.id.tv_num_site_group_grid);
                // Sites plus child groups, e.g. 4 sites and 1 subgroup show 5; the label is made
                // visible on every bind.
                int num = group.getSitesCount()+group.getChildGroupCount();
                tvSiteCount.setText(num+"");
                tvSiteCount.setVisibility(View.VISIBLE);
            }catch ( Exception e2 ){
                e2.printStackTrace();
            }

            return convertView;

        }

    }
}
