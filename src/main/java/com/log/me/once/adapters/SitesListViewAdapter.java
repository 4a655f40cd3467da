/*
 * Shows one row per section name, each holding a title and a MyGridView. Each grid is filled by a
 * new SitesGridAdapter over the SiteList at the same index. sections and siteLists are parallel
 * lists, and the row count follows sections. The section index is passed on as main_position, so
 * grid taps record which section they came from.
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
import com.log.me.once.customview.MyGridView;
import com.log.me.once.extension.Site;
import com.log.me.once.extension.SiteList;
import com.log.me.once.helpers.GlobalApplication;

import java.util.ArrayList;

public class SitesListViewAdapter extends BaseAdapter {
	Activity context;
	ArrayList<String> sections;
	ArrayList<SiteList> siteLists;
	View view;

	public SitesListViewAdapter(Activity context,
			ArrayList<String> sections, ArrayList<SiteList> siteLists) {
		this.context = context;
		this.sections = sections;
		this.siteLists = siteLists;
	}

	public void refresh(ArrayList<String> sections,
			ArrayList<SiteList> siteLists) {
		this.sections = sections;
		this.siteLists = siteLists;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return sections.size();
	}

	@Override
	public Site getItem(int position) {
		// Ignores position and returns the site last tapped in a grid, using the section and
		// position stored in GlobalApplication.
		return siteLists.get(GlobalApplication.main_position).get(GlobalApplication.position) ;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.view = inflater.inflate(R.layout.custom_grid_item, parent, false);
		TextView txtSection = (TextView) this.view
				.findViewById(R.id.txtSection);
		MyGridView gvsites = (MyGridView) this.view.findViewById(R.id.gvsites);
		// Only the first section is set to three columns; the others keep the layout's column
		// count.
		if (position == 0)
			gvsites.setNumColumns(3);
		txtSection.setText(sections.get(position));

		ArrayList<Site> array = new ArrayList<>();

		// A null siteLists or a null entry leaves the copy empty, giving an empty grid for that
		// section.
		if (siteLists!=null && siteLists.get(position)!=null)
			for (Site object : siteLists.get(position)) {
				array.add(object);
			}
		SitesGridAdapter adapter = new SitesGridAdapter(context, array, position);
		gvsites.setAdapter(adapter);
		return this.view;
	}

}
