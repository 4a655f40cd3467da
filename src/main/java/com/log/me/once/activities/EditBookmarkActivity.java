/*
 * A dialog-style screen for adding or editing one bookmark. onCreate fills the title and URL
 * fields from the launching intent's extras. OK hands the edited text, the row id and the private
 * flag to BookmarksProviderWrapper, then finishes with RESULT_OK. Cancel finishes with
 * RESULT_CANCELED and writes nothing. It also saves and restores static state owned by Starting,
 * GlobalApplication, Dashboard and Setting, which covers open tab URLs and their private flags,
 * the external URL, the authentication result, the user agent, grid mode and the settings-tab
 * flags, so that state comes back when the activity is recreated.
 */
package com.log.me.once.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.log.me.once.R;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.providers.BookmarksProviderWrapper;

import java.util.ArrayList;

public class EditBookmarkActivity extends Activity {
	/**
	 * Row id of the bookmark being edited. The constructor sets it to -1, and onCreate shows the
	 * "add" title while it is still -1.
	 */
	private long mRowId;
	private EditText mTitleEditText;
	private EditText mUrlEditText;
	private Button mOkButton;
	private Button mCancelButton;
	/**
	 * Boxed flag that is passed unchanged to the provider. It is assigned only from the intent
	 * extras.
	 */
	private Boolean isPrivate;
    
	public EditBookmarkActivity() {
		super();
		mRowId = -1;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the static fields from the same keys onSaveInstanceState writes, because those
        // statics may be empty after the activity is recreated.
        if (savedInstanceState != null) {
			Starting.webURLs = savedInstanceState.getStringArrayList("webURLs");
			Starting.webURLs_type = savedInstanceState.getStringArrayList("webURLs_type");
			GlobalApplication.externalURL = savedInstanceState.getString("externalURL");
			GlobalApplication.resultOfAuthenticating = savedInstanceState.getString("resultOfAuthenticating");
			GlobalApplication.userAgent = savedInstanceState.getString("userAgent");
			// doGrid defaults to true when the key is absent, while every other restored flag
			// defaults to false.
			Dashboard.doGrid = savedInstanceState.getBoolean("doGrid", true);
			Setting.doBrowserSetting = savedInstanceState.getBoolean("doBrowserSetting");
			Setting.doCert = savedInstanceState.getBoolean("doCert");
			Setting.doInvite = savedInstanceState.getBoolean("doInvite");
			Setting.doProfileSetting = savedInstanceState.getBoolean("doProfileSetting");
			// The saved tab name switches its matching flag back on even if that flag's own
			// boolean was saved as false. For example, "doCert" sets Setting.doCert to true.
			GlobalApplication.Settings_cur_tab = savedInstanceState.getString("Settings_cur_tab");
			if(GlobalApplication.Settings_cur_tab.equals("doProfileSetting")) {
				Setting.doProfileSetting = true;
			} else if(GlobalApplication.Settings_cur_tab.equals("doBrowserSetting")) {
				Setting.doBrowserSetting = true;
			} else if(GlobalApplication.Settings_cur_tab.equals("doInvite")) {
				Setting.doInvite = true;
			} else if(GlobalApplication.Settings_cur_tab.equals("doCert")) {
				Setting.doCert = true;
			}
		}
        Window window = getWindow();
		// requestFeature must run before setContentView, because the window rejects feature
		// requests once content has been added.
		window.requestFeature(Window.FEATURE_LEFT_ICON);

		setContentView(R.layout.edit_bookmark_activity);
		// The left icon can be set only after FEATURE_LEFT_ICON was requested and the content view
		// installed.
		window.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_input_add);
		// Full width with wrap-content height, so the dialog spans the screen but is only as tall
		// as its fields.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.width = WindowManager.LayoutParams.FILL_PARENT;
		getWindow().setAttributes(params);

		mTitleEditText = (EditText)findViewById(R.id.EditBookmarkActivity_TitleValue);
		mUrlEditText = (EditText)findViewById(R.id.EditBookmarkActivity_UrlValue);
		
		mOkButton = (Button)findViewById(R.id.EditBookmarkActivity_BtnOk);
		mCancelButton = (Button)findViewById(R.id.EditBookmarkActivity_BtnCancel);
		
		mOkButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The bookmark is written before setResult and finish, so the caller is resumed
				// only after the save call has been issued.
				setAsBookmark();

				setResult(RESULT_OK);
				finish();
			}
		});

		mCancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
        		finish();
			}
		});
        
		Bundle extras = getIntent().getExtras();
		
		if (extras != null) {
			String s = extras.getString("EXTRA_ID_BOOKMARK_TITLE");
			// A missing or empty title leaves the field as the layout defines it.
			if (s != null && s.length() > 0) {
				mTitleEditText.setText(s);
			}
			s = extras.getString("EXTRA_ID_BOOKMARK_URL");
			if (s != null && s.length() > 0) {
				mUrlEditText.setText(s);
			} else {
				// The hint shows only when no URL was passed.
				mUrlEditText.setHint("http://");
			}
			// If extras exist but lack this key, Bundle.getLong returns 0, not -1.
			mRowId = extras.getLong("EXTRA_ID_BOOKMARK_ID");
			isPrivate = extras.getBoolean("isPrivate", false);
		}
		
        if (mRowId == -1) {
        	setTitle(R.string.EditBookmarkActivity_TitleAdd);
        }
    }

	/**
	 * Reads the field text at click time, so the user's edits are what get stored. mRowId tells
	 * the wrapper which row to target.
	 */
	private void setAsBookmark() {
		BookmarksProviderWrapper.setAsBookmark(
				getContentResolver(),
				mRowId,
				mTitleEditText.getText().toString(),
				mUrlEditText.getText().toString(), 
				true,
                isPrivate, this);
	}

	/**
	 * Rebuilds the tab snapshot from Browser's live views. Both lists are cleared first so
	 * repeated saves do not accumulate entries.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (Starting.webURLs != null)
			Starting.webURLs.clear();
		else
			Starting.webURLs = new ArrayList<String>();

		if (Starting.webURLs_type != null)
			Starting.webURLs_type.clear();
		else
			Starting.webURLs_type = new ArrayList<String>();

		if (Browser.mainWebViewFlipper != null) {
			// Index cur is used for both the WebView flipper and the tab strip, so their children
			// must match in count and order.
			for (int cur = 0; cur < Browser.mainWebViewFlipper.getChildCount(); cur++) {
				WebView wvTemp = (WebView) Browser.mainWebViewFlipper.getChildAt(cur);
				Starting.webURLs.add(wvTemp.getUrl());
				View view = Browser.llBrowserTabs.getChildAt(cur);
				Tabitem item = (Tabitem) view.getTag();
				// Concatenating the boolean with "" stores it as "true" or "false".
				Starting.webURLs_type.add(item.getIsPrivate() + "");
			}
		}
		outState.putStringArrayList("webURLs", Starting.webURLs);
		outState.putStringArrayList("webURLs_type", Starting.webURLs_type);
		outState.putString("externalURL", GlobalApplication.externalURL);
		outState.putString("resultOfAuthenticating", GlobalApplication.resultOfAuthenticating);
		outState.putString("userAgent", GlobalApplication.userAgent);
		outState.putBoolean("doGrid", Dashboard.doGrid);
		outState.putBoolean("doBrowserSetting", Setting.doBrowserSetting);
		outState.putBoolean("doCert", Setting.doCert);
		outState.putBoolean("doInvite", Setting.doInvite);
		outState.putBoolean("doProfileSetting", Setting.doProfileSetting);
		outState.putString("Settings_cur_tab", GlobalApplication.Settings_cur_tab);
		// super is called last, after all custom keys are in outState.
		super.onSaveInstanceState(outState);
	}
}
