/*
 * Handles the "notification_cancelled" broadcast by tearing down the image-notification state kept
 * in static fields of GCMIntentService. It cancels a running bitmap task, deletes the image file,
 * stops the timer, resets the progress counter to 0, empties the address in
 * Mugshot2FAInfoFragment, and recycles the large icon bitmap.
 */
package com.log.me.once;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.log.me.once.fcm.GCMIntentService;
import com.log.me.once.fragments.Mugshot2FAInfoFragment;

public class NotificationBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent.getAction().equals("notification_cancelled")) {

			Log.e("NotificationBroadcastReceiver", "onReceive");
			
			if(GCMIntentService.getBitmapTask != null && GCMIntentService.getBitmapTask.getStatus() == AsyncTask.Status.RUNNING){

				GCMIntentService.getBitmapTask.cancel(true);
			
			}else{
				GCMIntentService.getBitmapTask=null;
				
			}

			if(GCMIntentService.imgFile != null && GCMIntentService.imgFile.exists()){
			GCMIntentService.imgFile.delete();
			}
			if(GCMIntentService.timer != null){
				GCMIntentService.timer.cancel();
				Log.e("timer", "cancelled");
			}
				
			GCMIntentService.prog = 0;
			Mugshot2FAInfoFragment.address = "";

			if(GCMIntentService.largeIconBitmap != null){
				  GCMIntentService.largeIconBitmap.recycle();
				  // Nulling after recycle keeps a later cancel broadcast from recycling the same
				  // bitmap twice.
				  GCMIntentService.largeIconBitmap = null;
				
			}
		}
	}
}
