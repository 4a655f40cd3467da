/*
 * Entry screen for a login-request notification: it reads a username from the JSON in the "data"
 * extra, checks which sign-in methods exist for that username (stored password key, PIN,
 * fingerprint), and forwards the request to LoginRequestPushNotification with a flag for the
 * chosen method. With exactly one method it forwards at once; otherwise it shows a chooser dialog,
 * and dismissing or cancelling that dialog finishes the activity. The order in which methods are
 * added to loginMethods is the order of the dialog items, and the clicked index is mapped back
 * through the same list.
 */
package com.log.me.once.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.ArrayList;

import com.log.me.once.fcm.GCMIntentService;
import com.log.me.once.R;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.utils.Storage;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectMethodActivity extends Activity
{	
	SharedPreferences deviceSharedPreferences;
	SharedPreferences pref;
	
	String data, username;	
	
	ArrayList<String> loginMethods; 
	
	String key; 
		           
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Clears the pending notification as soon as the screen opens.
		GCMIntentService.cancelNotification(this);
		
		deviceSharedPreferences = getSharedPreferences(GlobalApplication.PREFS_NAME, MODE_PRIVATE);
		pref = getSharedPreferences(GlobalApplication.PREFS_NAME, MODE_PRIVATE);
		
		if(this.getIntent()!=null && this.getIntent().hasExtra("data"))
		{
			try
			{
				data=getIntent().getStringExtra("data");
				JSONObject jsonObject = new JSONObject(data);
				username = jsonObject.getString("username");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		
		loginMethods = new ArrayList<String>();
		
		// hasPassword returns "Not found" when no key is stored for the username and "" when
		// reading fails; both mean no password method.
		key = hasPassword(deviceSharedPreferences, pref, username);
        if (!key.equals("") && !key.equals("Not found"))
        {
        	loginMethods.add("Password");
        }        
        if (LogMeOnceActivity.isPinRegistered(pref, deviceSharedPreferences, username))
        {
        	loginMethods.add("PIN");
        }
        if (!LogMeOnceActivity.getKeyForFingerprint(username, pref, deviceSharedPreferences).equals(""))
        {
        	loginMethods.add("Fingerprint");
        }
        			
		// With one method, index 0 picks it directly; with zero methods the dialog opens with the
		// other title and no items.
		if (loginMethods.size() == 1)
		{
			startActivity(0);
		}
		else
		{
			int backgroundImage = R.drawable.login_bg;			
	        getWindow().setBackgroundDrawableResource(backgroundImage);
		
			OpenAlertForSelectingMethod();
		}
	}
	
	protected void OpenAlertForSelectingMethod()
	{
		AlertDialog.Builder MethodDialog = new AlertDialog.Builder(this);
	    CharSequence opsChars[] = new CharSequence[loginMethods.size()];
	    if (loginMethods.size() > 0)
	    { 
	    	MethodDialog.setTitle(R.string.select_method_of_authentication);
	    }
	    else
	    {
	    	MethodDialog.setTitle(R.string.make_sure_login_with_lmo);
	    }
	    
	    // Any dismissal, including the one right after an item is picked, finishes this activity.
	    MethodDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{			
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				finish();
			}
		});
	    MethodDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
	    {
			@Override
			public void onCancel(DialogInterface dialog)
			{
				finish();
			}
		});
	    
	    for(int i = 0; i < loginMethods.size(); i++)
	    {
	    	opsChars[i] = loginMethods.get(i);
	    }
	    
	    MethodDialog.setItems(opsChars, new DialogInterface.OnClickListener()
	    {
	        @Override
	        public void onClick(DialogInterface dialog, int which)
	        {
	        	dialog.dismiss();
	        	
	        	startActivity(which);
	        }
	    });
	    
		MethodDialog.show();
	}
	
	protected void startActivity(int which)
	{
		Intent intent = new Intent(SelectMethodActivity.this, LoginRequestPushNotification.class);
        intent.putExtra("data", data);
        if(this.getIntent().hasExtra("isAccepted"))
        {
        	intent.putExtra("isAccepted", this.getIntent().getBooleanExtra("isAccepted", false));
        }
        
        // which indexes loginMethods, so dialog position 1 with Password and PIN registered
        // selects "PIN".
        String method = loginMethods.get(which);
        
        if (method.equals("PIN"))
        {
        	intent.putExtra("authenticatePIN", true);
        }
        else if (method.equals("Fingerprint"))
        {
        	intent.putExtra("authenticateFinger", true);
        }
        else if (method.equals("Password"))
        {
        	intent.putExtra("authenticatePassword", true);
        }
        // The new-task flag lets the target start as a separate task before this screen finishes.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
	}
	
	private String hasPassword(SharedPreferences deviceSharedPreferences, SharedPreferences pref, String username)
    {
		if (pref.contains("emailForLoginArray"))
		{
			try
			{
				JSONObject obj = new JSONObject(Storage.getString("emailForLoginArray", pref, deviceSharedPreferences));
				// Stored keys are matched in lower case; a null username throws here, is caught
				// below, and the method returns "".
				username = username.toLowerCase();
				if (obj.has(username))
				{
					return obj.getJSONObject(username).getString("key");
				}
				else
				{
					return "Not found";
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			 return "Not found";
		}
        return "";
	}	
}
