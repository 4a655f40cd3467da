/*
 * Hosts two tabs, a bookmarks list and a history list, each run as its own activity. Each tab is
 * handed the incoming isPrivate flag, which is false when absent. Tab ids are the same localized
 * strings used as the tab labels, and the tab-change listener maps them back to window titles.
 */
package log.me.once.activities;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import log.me.once.R;
import log.me.once.helpers.TopExceptionHandler;

public class BookmarksHistoryActivity extends TabActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Installs TopExceptionHandler as the default handler for uncaught exceptions on every
		// thread of the process, not just for this screen.
		Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bookmarks_history_activity);
		// The initial title is set here because the change listener is registered only after the
		// first tab is selected.
		setTitle(R.string.BookmarksListActivity_Title);
		
		TabHost tabHost = getTabHost();

		Intent intentBookmarks = new Intent().putExtra("isPrivate", getIntent().getBooleanExtra("isPrivate", false)).setClass(this, BookmarksListActivity.class);
		TabHost.TabSpec tabSpecBookmarks = tabHost.newTabSpec(getResources().getString(R.string.bookmarks)).setIndicator(getResources().getString(R.string.bookmarks)).setContent(intentBookmarks);		
		tabHost.addTab(tabSpecBookmarks);		
		
		Intent intentHistory = new Intent().putExtra("isPrivate", getIntent().getBooleanExtra("isPrivate", false)).setClass(this, HistoryListActivity.class);
		TabHost.TabSpec tabSpecHistory = tabHost.newTabSpec(getResources().getString(R.string.history)).setIndicator(getResources().getString(R.string.history)).setContent(intentHistory);		
		tabHost.addTab(tabSpecHistory);
		
		tabHost.setCurrentTab(0);	
		
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
		{			
			@Override
			public void onTabChanged(String tabId)
			{
				// Tab ids come from the bookmarks/history string resources and are compared against
				// those same strings; otherwise ApplicationName is shown. No
				// "weave" tab is added here.
				if( tabId.equals(getResources().getString(R.string.bookmarks)) )
				{ 
					BookmarksHistoryActivity.this.setTitle(R.string.BookmarksListActivity_Title);
				}
				else if( tabId.equals(getResources().getString(R.string.history)) )
				{ 
					BookmarksHistoryActivity.this.setTitle(R.string.HistoryListActivity_Title);
				}
				else if( tabId.equals("weave") )
				{ 
					BookmarksHistoryActivity.this.setTitle(R.string.WeaveBookmarksListActivity_Title);
				}
				else
					BookmarksHistoryActivity.this.setTitle(R.string.ApplicationName);
			}
		});
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig) 
	{
	    // Only forwards to the superclass; the tabs are not rebuilt here.
	    super.onConfigurationChanged(newConfig);
	}

}
