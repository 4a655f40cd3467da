/*
 * Shows a dialog-sized form for adding or editing one bookmark's title and URL, prefilled from
 * intent extras. On OK it hands the field values to BookmarksProviderWrapper.setAsBookmark and
 * finishes with RESULT_OK, while Cancel finishes with RESULT_CANCELED. Besides this, it carries a
 * large block of process-wide static state through instance-state save and restore: open browser
 * tab URLs, user session fields and settings flags held in Starting, GlobalApplication, Dashboard
 * and Setting. onSaveInstanceState writes each value under a fixed key and onCreate reads the same
 * keys back, so the two key lists must stay in step.
 */
package log.me.once.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;

import log.me.once.R;
import log.me.once.helpers.GlobalApplication;
import log.me.once.helpers.TopExceptionHandler;
import log.me.once.providers.BookmarksProviderWrapper;

public class EditBookmarkActivity extends Activity
{
	private Button		mCancelButton;
	private Button		mOkButton;
	private EditText	mTitleEditText;
	private EditText	mUrlEditText;
	/**
	 * Bookmark row to update, passed unchanged to setAsBookmark; -1 is the no-row marker that
	 * makes onCreate show the add title.
	 */
	private long		mRowId	= -1;
	/**
	 * Stays null when the activity starts without extras; otherwise it defaults to false when the
	 * extra is absent.
	 */
	private Boolean		isPrivate;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Installs the handler for every thread in the process, not just this screen, replacing
		// whatever handler was set before.
		Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));
		// A non-null bundle means the system is recreating the activity, so the static fields
		// saved in onSaveInstanceState are restored before any view work.
		if (savedInstanceState != null)
		{
			Starting.webURLs = savedInstanceState.getStringArrayList("webURLs");
			Starting.webURLs_type = savedInstanceState.getStringArrayList("webURLs_type");

			GlobalApplication.User_Score = savedInstanceState.getString("User_Score");
			GlobalApplication.loginTime = savedInstanceState.getLong("loginTime");
			GlobalApplication.validCertificate = savedInstanceState.getString("validCertificate");
			GlobalApplication.issuedByCertificate = savedInstanceState.getString("issuedByCertificate");
			GlobalApplication.issuedToCertificate = savedInstanceState.getString("issuedToCertificate");
			GlobalApplication.isSetX509Certificate = savedInstanceState.getBoolean("isSetX509Certificate");
			GlobalApplication.externalURL = savedInstanceState.getString("externalURL");
			GlobalApplication.User_Image = savedInstanceState.getString("User_Image");
			GlobalApplication.User_Name = savedInstanceState.getString("User_Name");
			GlobalApplication.user_id = savedInstanceState.getString("user_id");

			GlobalApplication.User_Referrals_Number = savedInstanceState.getString("User_Referrals_Number");
			GlobalApplication.User_Sites_Number = savedInstanceState.getString("User_Sites_Number");
			GlobalApplication.User_Days = savedInstanceState.getString("User_Days");
			GlobalApplication.user_licence_count = savedInstanceState.getInt("user_licence_count");
			GlobalApplication.resultOfAuthenticating = savedInstanceState.getString("resultOfAuthenticating");

			GlobalApplication.userAgent = savedInstanceState.getString("userAgent");

			// Defaults to true when the key is missing, unlike the other booleans here, which fall
			// back to false.
			Dashboard.doGrid = savedInstanceState.getBoolean("doGrid", true);
			Setting.doBrowserSetting = savedInstanceState.getBoolean("doBrowserSetting");
			Setting.doCert = savedInstanceState.getBoolean("doCert");
			Setting.doInvite = savedInstanceState.getBoolean("doInvite");
			Setting.doProfileSetting = savedInstanceState.getBoolean("doProfileSetting");
			GlobalApplication.auto_logout_time = savedInstanceState.getInt("auto_logout_time");

			GlobalApplication.AUTHTOKEN = savedInstanceState.getString("AUTHTOKEN");
			GlobalApplication.key = savedInstanceState.getString("key");
			GlobalApplication.password = savedInstanceState.getString("password");

			// The saved tab name then forces its matching flag on; for example a saved "doCert"
			// sets Setting.doCert true even if the restored doCert was false. A name matching none
			// of the four leaves the flags as restored.
			GlobalApplication.Settings_cur_tab = savedInstanceState.getString("Settings_cur_tab");
			if (GlobalApplication.Settings_cur_tab.equals("doProfileSetting"))
			{
				Setting.doProfileSetting = true;
			}
			else if (GlobalApplication.Settings_cur_tab.equals("doBrowserSetting"))
			{
				Setting.doBrowserSetting = true;
			}
			else if (GlobalApplication.Settings_cur_tab.equals("doInvite"))
			{
				Setting.doInvite = true;
			}
			else if (GlobalApplication.Settings_cur_tab.equals("doCert"))
			{
				Setting.doCert = true;
			}
		}
		// requestFeature must run before setContentView, and the left icon drawable is set only
		// after the content exists, hence this order.
		Window w = getWindow();
		int feat = Window.FEATURE_LEFT_ICON;
		w.requestFeature(feat);
		setContentView(R.layout.edit_bookmark_activity);
		w.setFeatureDrawableResource(feat, android.R.drawable.ic_input_add);

		// Width fills the screen while height wraps the form, so the window takes the height of
		// its content.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		this.getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);

		mTitleEditText = (EditText) findViewById(R.id.EditBookmarkActivity_TitleValue);
		mUrlEditText = (EditText) findViewById(R.id.EditBookmarkActivity_UrlValue);

		mOkButton = (Button) findViewById(R.id.EditBookmarkActivity_BtnOk);
		mCancelButton = (Button) findViewById(R.id.EditBookmarkActivity_BtnCancel);

		mOkButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Saving comes before setResult and finish, so the caller gets RESULT_OK only
				// after the write call has returned.
				setAsBookmark();
				setResult(RESULT_OK);
				finish();
			}
		});

		mCancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			String title = extras.getString("EXTRA_ID_BOOKMARK_TITLE");
			if (title != null && title.length() > 0)
			{
				mTitleEditText.setText(title);
			}

			String url = extras.getString("EXTRA_ID_BOOKMARK_URL");

			if (url != null && url.length() > 0)
			{
				mUrlEditText.setText(url);
			}
			else
			{
				
				mUrlEditText.setHint("http://");
			}

			// Bundle.getLong yields 0 when the key is absent, so mRowId stays -1 only when no
			// extras bundle arrived at all.
			mRowId = (long) extras.getLong("EXTRA_ID_BOOKMARK_ID");
			isPrivate = extras.getBoolean("isPrivate", false);
		}

		if (mRowId == -1)
		{
			setTitle(R.string.EditBookmarkActivity_TitleAdd);
		}
	}

	private void setAsBookmark()
	{
		// Reads the fields at click time, so the user's edits are what get passed to the provider
		// wrapper along with the row id and private flag.
		BookmarksProviderWrapper.setAsBookmark(getContentResolver(), mRowId, mTitleEditText.getText().toString(), mUrlEditText.getText().toString(), true,isPrivate, this);
	}
	  @Override
		 protected void onSaveInstanceState(Bundle outState)
		 {

			// The shared Starting lists are reused in place: emptied if present, created if null,
			// then refilled from the live browser state.
			if (	Starting.webURLs != null )	
			{
				Starting.webURLs.clear();
			}
			else
			{
				Starting.webURLs = new ArrayList<String>();
			}
			if (	Starting.webURLs_type != null )	
			{
				Starting.webURLs_type.clear();
			
			}
			else
			{
				Starting.webURLs_type = new ArrayList<String>();
			}
			if(Browser.mainWebViewFlipper!=null)
			{
			// Each WebView's index in the flipper is paired with the tab view at the same index in
			// llBrowserTabs, and the tab's private flag is stored as the string "true" or "false".
			// Three open tabs, for example, yield three URLs and three type strings in matching
			// order.
			for (int i = 0; i < Browser.mainWebViewFlipper.getChildCount(); i++)	
			{
				final WebView webview = (WebView) Browser.mainWebViewFlipper.getChildAt(i);
				Starting.webURLs.add(webview.getUrl());
				
				final Tabitem tabitem = (Tabitem) Browser.llBrowserTabs.getChildAt(i).getTag();
				Starting.webURLs_type.add(tabitem.getIsPrivate()+"");
			}
			
			}
			// From here every global is written under the same key that onCreate reads back,
			// including credentials and the current settings tab.
			outState.putStringArrayList("webURLs", Starting.webURLs);
			outState.putStringArrayList("webURLs_type", Starting.webURLs_type);
			outState.putString("User_Score", GlobalApplication.User_Score);
			
			
			outState.putLong("loginTime", GlobalApplication.loginTime);
			outState.putString("validCertificate", GlobalApplication.validCertificate);
			outState.putString("issuedByCertificate", GlobalApplication.issuedByCertificate);
			outState.putString("issuedToCertificate", GlobalApplication.issuedToCertificate);
			outState.putBoolean("isSetX509Certificate", GlobalApplication.isSetX509Certificate);
			outState.putString("externalURL", GlobalApplication.externalURL);
			outState.putString("User_Image", GlobalApplication.User_Image);
			outState.putString("User_Name", GlobalApplication.User_Name);
			outState.putString("user_id", GlobalApplication.user_id);



			outState.putString("User_Referrals_Number", GlobalApplication.User_Referrals_Number);
			outState.putString("User_Sites_Number", GlobalApplication.User_Sites_Number);
			outState.putString("User_Days", GlobalApplication.User_Days);
			outState.putInt("user_licence_count", GlobalApplication.user_licence_count);
			outState.putString("resultOfAuthenticating", GlobalApplication.resultOfAuthenticating);
			outState.putString("userAgent", GlobalApplication.userAgent);

			
			outState.putBoolean("doGrid", Dashboard.doGrid);
			outState.putBoolean("doBrowserSetting", Setting.doBrowserSetting);
			outState.putBoolean("doCert", Setting.doCert);
			outState.putBoolean("doInvite", Setting.doInvite);
			outState.putBoolean("doProfileSetting", Setting.doProfileSetting);
			outState.putString("Settings_cur_tab", GlobalApplication.Settings_cur_tab);
			outState.putInt("auto_logout_time", GlobalApplication.auto_logout_time);

			outState.putString("AUTHTOKEN", GlobalApplication.AUTHTOKEN);
			outState.putString("key", GlobalApplication.key);
			outState.putString("password", GlobalApplication.password);

	// The superclass call comes after the puts and adds its own view state, such as the edit
	// texts' contents, to the same bundle.
	super.onSaveInstanceState(outState);
		 }

}
