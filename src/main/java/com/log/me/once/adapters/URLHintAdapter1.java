/*
 * Feeds the address-bar suggestion dropdown of RegularBrowserActivity from paired history_title
 * and history_url lists, and the count follows the titles. Each row shows the title, and below it
 * the URL with the part matching RegularBrowserActivity.current_match in bold, regardless of case.
 * A tap on either line fills the address bar with the tapped text and clears
 * RegularBrowserActivity.openLink. It then opens the row's URL through executeEnter, closes the
 * popup and removes the web view's foreground overlay.
 */
package com.log.me.once.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.log.me.once.R;
import com.log.me.once.activities.RegularBrowserActivity;

import java.util.ArrayList;

public class URLHintAdapter1 extends ArrayAdapter<String> {
	Context mContext;
	ArrayList<String> history_title;
	ArrayList<String> history_url;
	

	public URLHintAdapter1(Context context, int textViewResourceId,
			 ArrayList<String> history_url, ArrayList<String> history_title) {
		super(context, textViewResourceId);
		mContext=context;
		this.history_title=history_title;
		this.history_url=history_url;
		
	}

	@Override
	public int getCount() {
		return history_title.size();
	}
	
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused, so all styling, listeners and text are applied again on every
		// call.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(android.R.layout.simple_list_item_2, null);
		}

		final TextView text1=(TextView)convertView.findViewById(android.R.id.text1);
		text1.setMaxLines(1);
		text1.setEllipsize(TextUtils.TruncateAt.END);
		// getDimension returns pixels, so the size is set in COMPLEX_UNIT_PX.
		text1.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.url_suggestion_title));
		text1.setFocusable(false);

		final TextView text2=(TextView)convertView.findViewById(android.R.id.text2);
		text2.setMaxLines(1);
		text2.setEllipsize(TextUtils.TruncateAt.END);
		text2.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.url_suggestion_url));
		text2.setFocusable(false);
		text2.setTextColor(mContext.getResources().getColor(R.color.history_blue_color));

		//  SHOW HISTORIES IN DROPDOWN LIST OF AUTOCOMPLETETEXT

		text1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View autoReleatedClick) {
				// openLink is cleared before executeEnter runs, so that call sees the flag as
				// false; navigation uses the URL line even when the title was tapped.
				text1.setBackgroundColor(Color.parseColor("#ff33b5e5"));
				text2.setBackgroundColor(Color.parseColor("#ff33b5e5"));
				RegularBrowserActivity.browserURL.setText(((TextView)autoReleatedClick).getText().toString());
				RegularBrowserActivity.openLink = false;
				RegularBrowserActivity.executeEnter(text2.getText().toString(),mContext);
				RegularBrowserActivity.popupWindow.dismiss();
				RegularBrowserActivity.layout_mainWebView.setForeground(null);
			}
		});


		text2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View autoReleatedClick) {
				text1.setBackgroundColor(Color.parseColor("#ff33b5e5"));
				text2.setBackgroundColor(Color.parseColor("#ff33b5e5"));
				RegularBrowserActivity.browserURL.setText(((TextView)autoReleatedClick).getText().toString());
				RegularBrowserActivity.openLink = false;
				RegularBrowserActivity.executeEnter(text2.getText().toString(),mContext);
				RegularBrowserActivity.popupWindow.dismiss();
				RegularBrowserActivity.layout_mainWebView.setForeground(null);
			}
		});




		text1.setText(history_title.get(position));



		//  BOLD THE QUERY MATCH IN THE URL

		String url=history_url.get(position);
		String url_temp=history_url.get(position);


		if (url!=null)
		{
			// Any exception while building the bold text falls back to the plain URL.
			try{




				if (RegularBrowserActivity.current_match!=null) 
				{
					int index;
					// An empty query shows the URL with nothing bolded.
					if (RegularBrowserActivity.current_match.equals(""))
					{
						// SET ONLY URLS TO DROPDOWN LIST
						text2.setText(history_url.get(position));

						return convertView;
					}
					else
					{
						// FIND THE POSITION OF TEXT ON URL (history url)
						index=url_temp.toLowerCase().toString().indexOf(RegularBrowserActivity.current_match.toLowerCase());


						if (index==-1) // NO MATCH FOUND
						{
							text2.setText(url);

							return convertView;
						}
						else 
							// BOLD THE QUERY TEXT INSIDE THE URL
							if (index==0) { // MATCH STARTED FROM ZERO AT LEFT SIDE

								text2.setText(Html.fromHtml("<html><b>"+TextUtils.htmlEncode(url.
										substring(index, RegularBrowserActivity.current_match.length()))+"</b></html>"+TextUtils.htmlEncode(url.
										substring(RegularBrowserActivity.current_match.length()))));


								return convertView;

							}
							else
								if(index==url.length()-RegularBrowserActivity.current_match.length()) // MATCH ENDS AT RIGHT SIDE
								{

									text2.setText(Html.fromHtml(TextUtils.htmlEncode(url.
											substring(0, index))+"<html><b>"+TextUtils.htmlEncode(url.
											substring(index, RegularBrowserActivity.current_match.length()+index))+"</b></html>"));

									return convertView;
								}

								else// MATCH STARTED FROM MIDDLE
								{
									// Middle case: the text before the match, the bold match and
									// the rest, each passed through htmlEncode so URL characters
									// such as & are not read as markup.
									text2.setText(Html.fromHtml(TextUtils.htmlEncode(url.
											substring(0, index))+"<html><b>"+TextUtils.htmlEncode(url.substring(index, 
													RegularBrowserActivity.current_match.length()+ index))+"</b></html>"
															+TextUtils.htmlEncode(url.substring(index+RegularBrowserActivity.current_match.length()))));

									return convertView;
								}
					}	
				}
				else
					return convertView;

			}
			catch(Exception ex){ ex.printStackTrace(); text2.setText(url); } 

		}
		return convertView;
	}

}
