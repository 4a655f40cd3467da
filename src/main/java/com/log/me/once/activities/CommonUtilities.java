package com.log.me.once.activities;

import android.content.Context;
import android.content.Intent;

/**
 * Helper class with shared constants for push messages.
 */
public final class CommonUtilities {
	
    /**
     * Tag used on log messages.
     */
    static final String TAG = "AndroidHive GCM";
    
    static final String DISPLAY_MESSAGE_ACTION = "com.androidhive.pushnotifications.DISPLAY_MESSAGE";

    static final String EXTRA_MESSAGE = "message";	
    // Google project id
    static final String SENDER_ID = "YOUR_SENDER_ID";


    /**
     * Notifies UI to display a message.
     *  @param context application's context.
     * @param message message to be displayed.
     */
    static void displayMessage(Context context, String message) {
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        // This is an ordinary broadcast, so any receiver registered for DISPLAY_MESSAGE_ACTION
        // gets the message under EXTRA_MESSAGE.
        context.sendBroadcast(intent);
    }
}
