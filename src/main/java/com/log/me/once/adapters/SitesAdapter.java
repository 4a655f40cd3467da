/*
 * Shows a list of sites that mixes site rows with section header rows. When the list is empty it
 * shows a single welcome row with catalog and tutorial-video buttons instead. getCount, getItem
 * and getItemViewType all read the rows field, so a list given to setRows takes effect once
 * notifyDataSetChanged runs. Tapping a row stores the site and its position in GlobalApplication
 * and opens the activity's context menu, while tapping the icon runs the site's sso call. Icons
 * come from Picasso, from a JPEG cached in the app-private "lmoDir" directory, or from
 * SitesGridAdapter's background task, which fills that cache.
 */
package com.log.me.once.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.log.me.once.R;
import com.log.me.once.activities.AppCatalogActivity;
import com.log.me.once.activities.PlayTutoralVideoActivity;
import com.log.me.once.extension.Config;
import com.log.me.once.extension.Site;
import com.log.me.once.helpers.GlobalApplication;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class SitesAdapter extends ArrayAdapter<Site> {
	private final Activity context;
	private List<Site> rows;
	
	/**
	 * Replaces only this adapter's own list, not the one handed to the ArrayAdapter base; the
	 * overridden count and lookup methods read this field, so the new rows appear after the
	 * refresh call.
	 */
	public void setRows(List<Site> list){
		rows = list;
		notifyDataSetChanged();
	}

	public SitesAdapter(Activity context,List<Site> rows) {
		super(context, R.layout.row_of_list_of_sites, rows);
		this.context=context;
		this.rows = rows;
	}

	@Override
	public int getCount() {
		// An empty list still reports one row, so getView is called once and draws the welcome
		// layout there.
		if(rows.size()>0)
			return rows.size();
		else
			return 1;
	}

	/**
	 * Keeps a site row's child views in the row's tag, so a recycled row skips the findViewById
	 * lookups.
	 */
	static class ViewHolders {
		TextView textName;
		LinearLayout main_layout;
		TextView textUrl;
		ImageView imageIcon;

		ViewHolders(View rowView) {
			textName = (TextView) rowView.findViewById(R.id.text_name);
			main_layout= rowView.findViewById(R.id.ll_mainlayout);
			textUrl = rowView.findViewById(R.id.text_url);
			imageIcon = rowView.findViewById(R.id.icon_site);

		}

	}

	
	@Override
	public View getView(final int position, View view, ViewGroup parent) {

		ViewHolders holder = null;
		if (rows.size()>0)
		{
			int rowType = getItemViewType(position);

			if (rowType == 0) {
				if (view == null) {
					LayoutInflater inflater = context.getLayoutInflater();
					view = inflater.inflate(R.layout.row_of_list_of_sites,
							null, true);
					holder = new ViewHolders(view);
					view.setTag(holder);
				} else {
					holder = (ViewHolders) view.getTag();

				}
				holder.main_layout.setVisibility(View.VISIBLE);
				// Type 0 rows are cast to Item, so every entry in rows that is not a Section must
				// be an Item.
				Item item = (Item) getItem(position);
				holder.textName.setText(item.getName());
				holder.textUrl.setText(item.login.getUrl());
				// Listeners are set again on every bind, replacing those left from the view's
				// previous position, so the captured position always matches the row shown.
				holder.imageIcon.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						try {
							Site selectedSite = getItem(position);
							selectedSite.sso();

						} catch (Exception e) {
							// Any failure of sso is shown as its own message in a long toast
							// centred on screen.
							Toast toast = Toast.makeText(context,
									e.getMessage(),
									Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						}

					}
				});
				holder.main_layout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try 
						{
							// The selection is stored before the menu opens, so code handling the
							// context menu can tell which site and position were tapped.
							GlobalApplication.selectedsite = getItem(position);
							GlobalApplication.position = position;
							context.registerForContextMenu(v);
							context.openContextMenu(v);
					 } catch (Exception e) {
						 Toast toast = Toast.makeText(context,context.getResources().getString(R.string.error_ocurred),Toast.LENGTH_LONG);
						 toast.setGravity(Gravity.CENTER, 0, 0);
						 toast.show();
						e.printStackTrace();
						 }

					}
				});
				// image
				try {
					// An image value equal to the text "null" means the site has no icon of its
					// own, so the user's default image is shown.
					if (item.getImage().equals("null")) {
						Picasso.get().load(Config.user.getDefaultImage())
								.into(holder.imageIcon);
					} else if (item.getImage().contains(".php")) {
						// check if file exists
						ContextWrapper cw = new ContextWrapper(
								context);

						File directory = cw.getDir(
								"lmoDir",
								Context.MODE_PRIVATE);
						// The cache file is named after the site, e.g. a site named Mail maps to
						// lmoDir/Mail.jpg; SitesGridAdapter uses the same naming, so downloads are
						// shared.
						File tempFile = new File(directory, item.getName() + ".jpg");
						if (tempFile.exists()) {
							Picasso.get().load(tempFile)
									.into(holder.imageIcon);
						} else {
							// This holder gets no transformation, so the downloaded icon is shown
							// without rounded corners.
							SitesGridAdapter.Holder h = new SitesGridAdapter.Holder();
							h.tempFile = tempFile;
							h.imageIcon = holder.imageIcon;
							h.url = item.getImage();
							h.context = context;
							new SitesGridAdapter.getBitmapFromURLTask()
									.execute(h);
						}
					} else {
						Picasso.get().load(item.getImage()).into(holder.imageIcon);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return view;
			} else {
				if (view == null) {
					view = (LinearLayout) ((LayoutInflater) parent.getContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE)).inflate(
							R.layout.row_section, parent, false);
				}
				Section item = (Section) getItem(position);
				((TextView) view.findViewById(R.id.textView1))
						.setText(item.returnLocalText());
				return view;
			}
		} else
		{
			// The welcome layout is inflated on each call and not recycled, in line with the
			// ignored view type of the empty list.
			LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = mInflater.
					inflate(R.layout.add_app_text_button, parent, false);
			ImageView imgWelcome = (ImageView) layout.findViewById(R.id.imgWelcome);
			imgWelcome.setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// LayoutParams margins are in pixels, so the image shifts 5 px left and the text block
			// is indented 50 px.
			params.leftMargin = -5;
			imgWelcome.setLayoutParams(params);
			LinearLayout tvAddAppText = (LinearLayout) layout.findViewById(R.id.tvAddAppText);
			tvAddAppText.setVisibility(View.VISIBLE);
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.leftMargin = 50;
			tvAddAppText.setLayoutParams(params);
			layout.findViewById(R.id.text_name).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent catalogIntent = new Intent(context, AppCatalogActivity.class);
					context.startActivity(catalogIntent);
				}
			});

			LinearLayout btnPlayVideo = (LinearLayout) layout.findViewById(R.id.text_name_play_video);
			btnPlayVideo.setVisibility(View.VISIBLE);
			btnPlayVideo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent playVideoIntent = new Intent(context, PlayTutoralVideoActivity.class);
					context.startActivity(playVideoIntent);
				}
			});
			return layout;
		}

	}

	@Override
	public Site getItem(int position) {
		if (rows.size() > 0)
			return rows.get(position);
		else
			return null;
	}
	
	@Override
	public int getItemViewType(int row) {
		// The welcome view's type is ignored, so it is never recycled into a site row.
		if (rows.size() > 0) {
			if (rows.get(row) instanceof Section) {
				return 1;
			} else {
				return 0;
			}
		} else
			return IGNORE_ITEM_VIEW_TYPE;
	}

	/**
	 * Two recyclable kinds: site rows (0) and section headers (1).
	 */
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * A Site that only carries header text; getItemViewType detects it with instanceof.
	 */
	public static final class Section extends Site {
		public final String text;

		public String returnLocalText() {
			return text;
		}

		public Section(String text) throws Exception {
			super();
			this.text = text;
		}
	}

	public static abstract class Row {
	}

	/**
	 * Builds a new Site from the wrapped site's JSON and keeps the wrapped site in text.
	 */
	public static final class Item extends Site {
		public final Site text;

		public Item(Site text) throws Exception {
			super(text.toJson());
			this.text = text;
		}
	}

}
