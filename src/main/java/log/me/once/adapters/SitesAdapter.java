/*
 * Shows sites as a list that mixes site rows with section header rows. When the list is empty it
 * shows a single welcome row with two shortcuts instead. getCount, getItem and getItemViewType
 * read the rows field, not the list given to ArrayAdapter, so setRows takes effect. Tapping a site
 * row stores it in GlobalApplication static fields and opens the activity's context menu; tapping
 * its icon calls site.sso(). Icons load through Picasso, or from a per-site cached file when the
 * image URL contains ".php".
 */
package log.me.once.adapters;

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

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

import log.me.once.R;
import log.me.once.activities.AppCatalogActivity;
import log.me.once.activities.PlayTutoralVideoActivity;
import log.me.once.extension.Config;
import log.me.once.extension.Site;
import log.me.once.helpers.GlobalApplication;

public class SitesAdapter extends ArrayAdapter<Site> {
	private final Activity context;
	private List<Site> rows;

	public SitesAdapter(Activity context, List<Site> rows) {
		super(context, R.layout.row_of_list_of_sites, rows);
		this.context = context;
		this.rows = rows;
	}
	
	@Override 
	public int getCount() {
		// An empty list still reports one row, so getView can draw the welcome placeholder.
		if(rows.size() > 0)
		{
			return rows.size();
		}
		else
		{
			return 1;
		}
	}
	
	@Override 
	public View getView(int position, View rowView, ViewGroup parent) {
		if (rows.size()>0)
		{
			// Type 0 is a site row and type 1 is a Section header, as set by getItemViewType.
			if(getItemViewType(position)==0) {
				ViewHolders holder=null;
				
				if(rowView==null)
				{
					LayoutInflater inflater=context.getLayoutInflater();
					rowView=inflater.inflate(R.layout.row_of_list_of_sites, null, true);
					holder=new ViewHolders(rowView);
					rowView.setTag(holder);
				}
				else
				{
					holder=(ViewHolders)rowView.getTag();
				}
				holder.main_layout.setVisibility(View.VISIBLE);
				// Site rows must be Item instances for this cast to succeed.
				final Item item = (Item) getItem(position);
				holder.textName.setText(item.getName());
				holder.textUrl.setText(item.login.getUrl());
		
				holder.imageIcon.setOnClickListener(new View.OnClickListener() {
		
					public void onClick(View v) {
						Site site=getItem(position);
						try
						{
							site.sso();
						}
						catch(Exception ex)
						{
							// A failing sso() shows the exception message in a centred long toast.
							Toast t = Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG);
							t.setGravity(Gravity.CENTER,0,0);
							t.show();
						}
					}
				});
		
				holder.main_layout.setOnClickListener(new View.OnClickListener()
				{
			@Override
					public void onClick(View view) {
		                 try
		                 {
		                     // The static fields are set before the menu opens, so they describe
		                     // this row while it is open. The view is registered before
		                     // openContextMenu is called on it.
		                     GlobalApplication.selectedsite = getItem(position);
		                     GlobalApplication.selectedCloud = GlobalApplication.selectedsite.getGroup();
		                     GlobalApplication.position = position;
		 
		                     context.registerForContextMenu(view);
		                     context.openContextMenu(view);
		                 }
		                 catch(Exception ex)
		                 {
		                     Toast t = Toast.makeText(context, context.getResources().getString(R.string.error_ocurred), Toast.LENGTH_LONG);
		                     t.setGravity(Gravity.CENTER,0,0);
		                     t.show();
		                     ex.printStackTrace();
		                 }
		             }
				});
		
				try
				{
					// Compares against the literal string "null", not a null reference, to choose
					// the user's default image.
					if(item.getImage().equals("null"))
					{
						Picasso.with(context).load(Config.user.getDefaultImage()).into(holder.imageIcon);
					}
					else if (item.getImage().contains(".php"))
		            {
		            	ContextWrapper cw = new ContextWrapper(context);
		        		// Cached icons live in the app-private directory "lmoDir", named after the
		        		// site plus ".jpg". When the file is missing, the file, target view, URL
		        		// and context are handed to SitesGridAdapter's task, which runs
		        		// asynchronously.
		        		File directory = cw.getDir("lmoDir", Context.MODE_PRIVATE); 
		        		
		        		File temp_file = new File(directory, item.getName()+ ".jpg");
		        		if (temp_file.exists())
		        		{
		        			Picasso.with(context).load(temp_file).into(holder.imageIcon);
		        		}
		        		else 
		        		{
		        			SitesGridAdapter.Holder myHolder = new SitesGridAdapter.Holder();
		        			myHolder.tempFile = temp_file;
		        			myHolder.imageIcon = holder.imageIcon;
		        			myHolder.url = item.getImage();
		        			myHolder.context = context;
		        			new SitesGridAdapter.getBitmapFromURLTask().execute(myHolder);
		        		}
					}
					else
					{
						Picasso.with(context).load(item.getImage()).into(holder.imageIcon);
		            }
				}
			
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
				return rowView;
			} else {
				// Section rows reuse convertView. getViewTypeCount of 2 keeps section and site
				// views apart when the list recycles them.
				if (rowView == null) {
					rowView = ((LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
							R.layout.row_section, parent, false);
					rowView = (LinearLayout)rowView;
				}
				Section section = (Section)getItem(position);
				TextView text = (TextView)rowView.findViewById(R.id.textView1);
				text.setText(section.returnLocalText());
				return rowView;
			}
        }
		else
		{
			// The placeholder is inflated fresh on every call, ignoring rowView. Its margins of -5
			// and 50 are set in code.
			rowView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.add_app_text_button, parent, false);
			
			ImageView imgWelcome = (ImageView) rowView.findViewById(R.id.imgWelcome);
			imgWelcome.setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			linearParams.leftMargin = -5;
			imgWelcome.setLayoutParams(linearParams);
			
			LinearLayout tvAddAppText = (LinearLayout) rowView.findViewById(R.id.tvAddAppText);
			tvAddAppText.setVisibility(View.VISIBLE);
			linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			linearParams.leftMargin = 50;
			tvAddAppText.setLayoutParams(linearParams);
			
			
			
			LinearLayout text_name = (LinearLayout) rowView.findViewById(R.id.text_name);
			text_name.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					context.startActivity(new Intent(context,AppCatalogActivity.class));
					
				}
			});
			LinearLayout text_name_play_video = (LinearLayout) rowView.findViewById(R.id.text_name_play_video);
			text_name_play_video.setVisibility(View.VISIBLE);
			text_name_play_video.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					context.startActivity(new Intent(context,PlayTutoralVideoActivity.class));
				}
			});
			return rowView;
		}
	}
	
	
	@Override 
	public Site getItem(int position) {
		
		if(rows.size()>0)
			return rows.get(position);
		else 
			return null;
	}

	@Override 
	public int getItemViewType(int position) {
		
		// Returns -1 for an empty list; getView's empty branch does not consult the view type.
		if(rows.size()>0)
		  return rows.get(position) instanceof Section ? 1 : 0;
		else
		  return -1;
	}

	@Override 
	public int getViewTypeCount() {
	  return 2;
	}

	public abstract static class Row {
	}


	public static final class Section extends Site {
		public final String text;
		
		public String returnLocalText()
		{
			return text;
		}
		
		public Section(String text) throws Exception{

			this.text = text;
		}
	}
 
	public static final class Item extends Site {

		public final Site text;
	
		/**
		 * Rebuilds Site state from text.toJson() through the super constructor, and keeps the
		 * original object in text.
		 */
		public Item(Site text) throws Exception{
			super(text.toJson());
			this.text = text;
		}
		
		
	}
	
	
    static class ViewHolders{
    	TextView textName=null;
        ImageView imageIcon;
        LinearLayout main_layout=null;
        TextView textUrl=null;

        ViewHolders(View v){
        	textName=(TextView)v.findViewById(R.id.text_name);
			main_layout=(LinearLayout)v.findViewById(R.id.ll_mainlayout);
			textUrl=(TextView)v.findViewById(R.id.text_url);
			imageIcon=(ImageView)v.findViewById(R.id.icon_site);
        }
    }

	public void setRows(List<Site> rows) {
		// Replaces the list without copying it, then redraws the list.
		this.rows = rows;
		notifyDataSetChanged();
	}

 };
