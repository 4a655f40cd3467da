/*
 * Creates a named site group. The save button checks that the name is not empty and that the
 * network is up, then runs CreateGroupTask, which sends the name as a PUT to the sitegroups/create
 * path with the stored login cookies and device header. On success the returned JSON becomes a
 * Group appended to Config.user.groups, the field is cleared, and control moves to the tab chosen
 * by the static activity field; errors show a failure dialog.
 */
package com.log.me.once.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.log.me.once.R;
import com.log.me.once.extension.Config;
import com.log.me.once.extension.Group;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.helpers.RequestManager;
import com.log.me.once.utils.ApplicationUtils;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class AddCloud2 extends FanBaseActivity2{
	/**
	 * Not assigned in this class; back, the back arrow and a successful create all read it to pick
	 * which tab to switch to.
	 */
	static Activity activity;
	private EditText edCloudName;
	private TextView btn_edit;
	private ImageView imgBack;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		initBasecontrols(R.layout.add_cloud2, R.layout.fan);
		
		AdView adViewGoogle = (AdView) findViewById(R.id.adViewGoogle);
		if (!GlobalApplication.showAds) {
			adViewGoogle.setVisibility(View.GONE);
		} else {
			AdRequest adRequest = new AdRequest.Builder().build();
			// Start loading the ad in the background.
			adViewGoogle.loadAd(adRequest);
		}

		edCloudName = (EditText) findViewById(R.id.edCloudName);
		ImageView fanmenu = (ImageView) findViewById(R.id.fanmenu);
		fanmenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				drawerLayout.openDrawer(drawerView);
			}
		});
		imgBack = (ImageView) findViewById(R.id.imgBack);
		imgBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tab 10 for SelectCloud, tab 13 for the groups screen; any other value of activity
				// leaves this screen showing.
				if(activity instanceof SelectCloud){
					Starting.switchTab(10);
				}else if(activity instanceof NestedFoldersActivity){
					Starting.switchTab(13);
				}
			}
		});
		btn_edit = (TextView) findViewById(R.id.btn_edit);
		btn_edit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A name made only of spaces passes this check, since the text is compared
				// untrimmed.
				if (edCloudName.getText().toString().equals("")) {
					Toast toast = Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.plz_provide_grp_name), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else {
					// With no connection the task is not started.
					if (GlobalApplication.checkNetworkConnection(AddCloud2.this)) {
						new CreateGroupTask().execute();
					}
				}

			}

		});

	}
	@Override
	protected void onPause() {
		super.onPause();
		// Hides the soft keyboard tied to the name field's window when the screen pauses.
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edCloudName.getWindowToken(),0);
	}

	@Override
	protected void onResume() {
		Starting.hideTab();
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		if(activity instanceof SelectCloud){
			Starting.switchTab(10);
		}else if(activity instanceof NestedFoldersActivity){
			Starting.switchTab(13);
		}
	}
	/*
	 * Async Task to create a site group
	 */
	class CreateGroupTask extends AsyncTask<String, Void, String> {
		private ProgressDialog progressDialog;
		private String errorMessage;
		int position;

		@Override
		protected void onPreExecute() {
			// Not cancelable, so the user cannot dismiss it; onPostExecute dismisses it once the
			// request ends.
			progressDialog = new ProgressDialog(AddCloud2.this);
			progressDialog.setMessage(getResources().getString(R.string.plz_wait));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			String response = null;
			String url = GlobalApplication.SERVER_URL + "/rest/sitegroups/create";
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// The name is read from the field at send time, not captured when the button was
			// pressed.
			nameValuePairs.add(new BasicNameValuePair("name", edCloudName.getText().toString()));
			try {
				// Any exception is printed and leaves response null, which onPostExecute reports
				// as a generic error.
				response = RequestManager.putrequestWithCookies(url, GlobalApplication.resultOfAuthenticating, nameValuePairs, GlobalApplication.getDeviceHeader(AddCloud2.this));
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			if (result != null) {
				// Any response whose text contains "exception" is treated as an error; for example
				// {"exception":{"message":"Name taken"}} shows a dialog with Name taken.
				if (result.contains("exception")) {
					JSONObject jobj;
					try {
						jobj = new JSONObject(result);
						errorMessage = jobj.getJSONObject("exception").getString("message");
					} catch (JSONException e) {
						e.printStackTrace();
						// If the error JSON cannot be parsed, a generic error text is shown
						// instead.
						errorMessage = getResources().getString(R.string.error_ocurred);
					}
					ApplicationUtils.showDialog(AddCloud2.this, getResources().getString(R.string.failure), errorMessage);
				} else {
					try {
						JSONObject jobj = new JSONObject(result);
						Group group = new Group(jobj);
						Config.user.groups.add(group);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					edCloudName.setText("");
					if(activity instanceof SelectCloud){
						Starting.switchTab(10);
					}else if(activity instanceof NestedFoldersActivity){
						Starting.switchTab(13);
					}
					
				}
			} else {
				// A null result means the request threw, so the generic error is shown.
				ApplicationUtils.showDialog(AddCloud2.this, getResources().getString(R.string.failure), getResources().getString(R.string.error_ocurred));
			}
		}
	}
}
