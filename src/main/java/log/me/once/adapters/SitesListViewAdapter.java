/*
 * Lists one section per entry of sections, each showing its title above a nested MyGridView filled
 * by a new SitesGridAdapter over that section's sites. The section index is handed to the grid
 * adapter, whose tap handler records it with the tapped position in GlobalApplication; getItem
 * reads those two fields back to return the currently selected site regardless of its argument.
 */
package log.me.once.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import customview.MyGridView;

import java.util.ArrayList;

import log.me.once.R;
import log.me.once.extension.ParentGroup;
import log.me.once.extension.Site;
import log.me.once.extension.SiteList;
import log.me.once.helpers.GlobalApplication;

public class SitesListViewAdapter extends BaseAdapter {
    ArrayList<String> sections;
    ArrayList<SiteList> siteLists;
    Activity context;

    public SitesListViewAdapter(Activity dashboard, ArrayList<String> sections, ArrayList<SiteList> siteLists) {
        this.context = dashboard;
        this.sections = sections;
        this.siteLists = siteLists;

    }

    @Override
    public int getCount() {
        // The row count follows sections, so siteLists must hold an entry at every section index,
        // or siteLists.get(position) below throws.
        return sections.size();
    }

    @Override
    public Site getItem(int position) {
        // Meaningful only after a grid tap has set both static indices.
        return ((Site) siteLists.get(GlobalApplication.main_position).get(GlobalApplication.position));
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    View view;

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.custom_grid_item, parent, false);

        TextView txtSection = (TextView) view.findViewById(R.id.txtSection);
        MyGridView gridView = (MyGridView) view.findViewById(R.id.gvsites);
        // Only the first section's grid is set to 3 columns; the others keep the column count from
        // the layout.
        if (position == 0) {
            gridView.setNumColumns(3);
        }

        txtSection.setText(sections.get(position));
        ArrayList<Site> sites = new ArrayList<Site>();
        if (siteLists != null && siteLists.get(position) != null) {
            for (ParentGroup site : siteLists.get(position)) {
                // Every entry must be a Site, or this cast throws ClassCastException.
                sites.add((Site) site);
            }
        }
        SitesGridAdapter gridAdapter = new SitesGridAdapter(context, sites, position);
        gridView.setAdapter(gridAdapter);

        return view;
    }

}
