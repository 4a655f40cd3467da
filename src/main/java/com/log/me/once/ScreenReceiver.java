/*
 * Listens for screen-on and screen-off broadcasts and calls GCMIntentService.makeRingMute for
 * either one. Build it with the context constructor, which sets up the filter, then call
 * registerReciever and later unRegisterReciever on that same instance.
 */
package com.log.me.once;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.log.me.once.fcm.GCMIntentService;

public class ScreenReceiver extends BroadcastReceiver {

	Context context;
	IntentFilter screenStateFilter;
	/**
	 * Leaves context and screenStateFilter null, so an instance made this way must not call
	 * registerReciever or unRegisterReciever.
	 */
	public ScreenReceiver() {
	}
	
	public ScreenReceiver(Context context) {
		Log.e("ScreenReceiver","ScreenReceiver");
		this.context = context;
		screenStateFilter = new IntentFilter();
        screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
	}

	/*Register receiver for screen on/off*/
	public void registerReciever() {
		Log.e("ScreenReceiver","registerReciever");
		context.registerReceiver(this, screenStateFilter);
	}

	/*Unregister receiver*/
	public void unRegisterReciever() {
		Log.e("ScreenReceiver","unRegisterReciever");
		context.unregisterReceiver(this);
	}
	
    @Override
    public void onReceive(Context context, Intent intent) {
       
    	Log.e("ScreenReceiver","onReceive"+intent.getAction());
        // Both branches make the same call, so the action only decides whether a call is made; any
        // other action does nothing.
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
        	
        	GCMIntentService.makeRingMute();

        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {

        	GCMIntentService.makeRingMute();
		}
    }

}
