/*
 * Feeds Browser's address-bar suggestion dropdown, pairing history_title and history_url by index.
 * The count follows the titles, so the URL list must be at least as long. Each row shows the
 * title, and below it the URL with the part matching Browser.current_match in bold, compared
 * without regard to case. Tapping either line copies the tapped text into Browser.browserURL and
 * opens the row's URL through Browser.executeEnter. It then closes the popup and clears the web
 * view's foreground overlay.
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
import com.log.me.once.activities.Browser;

import java.util.ArrayList;

public class URLHintAdapter extends ArrayAdapter<String> {
	Context mContext;
	ArrayList<String> history_title;
	ArrayList<String> history_url;
	

	public URLHintAdapter(Context context, int textViewResourceId,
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
		// Any row may be a recycled one, so its styling, listeners and text are all set again on
		// every call.
		if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(android.R.layout.simple_list_item_2, null);
        }
		
		  final TextView text1=(TextView)convertView.findViewById(android.R.id.text1);
	        text1.setMaxLines(1);
	        text1.setEllipsize(TextUtils.TruncateAt.END);
	        // getDimension already returns pixels, so the size is set in COMPLEX_UNIT_PX to avoid
	        // scaling it twice.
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
		            // A tap on the title puts the title into the address bar, but navigation
		            // always uses the URL line; toString drops any bold styling there, so
		            // executeEnter gets the plain URL.
		            text1.setBackgroundColor(Color.parseColor("#ff33b5e5"));
		            text2.setBackgroundColor(Color.parseColor("#ff33b5e5"));
		            Browser.browserURL.setText(((TextView)autoReleatedClick).getText().toString());
		            Browser.executeEnter(text2.getText().toString(),mContext);
		            Browser.popupWindow.dismiss();
		            Browser.layout_mainWebView.setForeground(null);
		        }
		    });
	       
	        
	        text2.setOnClickListener(new View.OnClickListener() {
	  		  
		        @Override
		        public void onClick(View autoReleatedClick) {
		            text1.setBackgroundColor(Color.parseColor("#ff33b5e5"));
		            text2.setBackgroundColor(Color.parseColor("#ff33b5e5"));
		            Browser.browserURL.setText(((TextView)autoReleatedClick).getText().toString());
		            Browser.executeEnter(text2.getText().toString(),mContext);
		            Browser.popupWindow.dismiss();
		            Browser.layout_mainWebView.setForeground(null);
		        }
		    });
	        
	        
	       
	       
	      
	        text1.setText(history_title.get(position));
	        
	        
	        
	       //  BOLD THE QUERY MATCH IN THE URL
	       
	        String url=history_url.get(position);
	        String url_temp=history_url.get(position);
	        
	        
	        // A null URL leaves the row showing only its title.
	        if (url!=null)
	        		{
	        // Any exception while building the bold text falls back to showing the plain URL.
	        try{
	        	
	        
	        
	        	
	        	 
	        if (Browser.current_match!=null) 
	        {
	        	int index;
	        	// An empty query shows the URL with nothing bolded.
	        	if (Browser.current_match.equals(""))
	        		{
	        		// SET ONLY URLS TO DROPDOWN LIST
	        		text2.setText(history_url.get(position));
		        
		        return convertView;
	        		}
	        	else
	        	{
	        		// FIND THE POSITION OF TEXT ON URL (history url)
	        			 index=url_temp.toLowerCase().toString().indexOf(Browser.current_match.toLowerCase());
		        
	        	
	        	// The index comes from lower-cased copies, so a query such as EXAM still matches
	        	// example; the bold slice is cut from the original url and keeps its case.
	        	if (index==-1) // NO MATCH FOUND
		        {
		        		text2.setText(url);
		        		
		        		return convertView;
		        }
		        else 
		        	// BOLD THE QUERY TEXT INSIDE THE URL
		        	if (index==0) { // MATCH STARTED FROM ZERO AT LEFT SIDE
		        		
		        		text2.setText(Html.fromHtml("<html><b>"+TextUtils.htmlEncode(url.
		        				substring(index, Browser.current_match.length()))+"</b></html>"+TextUtils.htmlEncode(url.
		        				substring(Browser.current_match.length()))));
		        		
		        		
		        		return convertView;
		        
		        		}
		        else
		        if(index==url.length()-Browser.current_match.length()) // MATCH ENDS AT RIGHT SIDE
		        {
		        	
		        	text2.setText(Html.fromHtml(TextUtils.htmlEncode(url.
			        				substring(0, index))+"<html><b>"+TextUtils.htmlEncode(url.
			        				substring(index, Browser.current_match.length()+index))+"</b></html>"));
		        		
		        	return convertView;
		        	}
	        		
		        else// MATCH STARTED FROM MIDDLE
		        {
		        	text2.setText(Html.fromHtml(TextUtils.htmlEncode(url.
			        				substring(0, index))+"<html><b>"+TextUtils.htmlEncode(url.substring(index, 
			        						Browser.current_match.length()+ index))+"</b></html>"
			        								+TextUtils.htmlEncode(url.substring(index+Browser.current_match.length()))));
			        		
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
