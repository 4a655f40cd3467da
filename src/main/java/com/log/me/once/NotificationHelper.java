package com.log.me.once;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.annotation.RequiresApi;

/**
 * Wraps a context to create the app's notification channel and to build and post notifications on
 * it.
 */
public class NotificationHelper extends ContextWrapper {
    public static final String PRIMARY_CHANNEL = "default";
    private NotificationManager manager;

    /**
     * Registers notification channels, which can be used later by individual notifications.
     *
     * @param ctx The context
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public NotificationHelper(Context ctx) {
        super(ctx);

        // The channel id must equal PRIMARY_CHANNEL, because getNotification1 posts to that id.
        NotificationChannel chan1 = new NotificationChannel(PRIMARY_CHANNEL,
                getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);

        chan1.setLightColor(Color.GREEN);
        chan1.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        // Importance is raised before the channel is registered below. Once a channel exists, the
        // system keeps its importance and the app can't change it.
        chan1.setImportance(NotificationManager.IMPORTANCE_HIGH);
        chan1.setShowBadge(true);
        chan1.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
        );
        // Creating a channel that already exists is allowed, and settings the user has changed are
        // kept.
        getManager().createNotificationChannel(chan1);


    }

    /**
     * Get a notification of type 1
     *
     * @param title the title of the notification
     * @param body the body text for the notification
     * @param intent the intent fired when the notification is tapped
     * @return the builder for the notification
     */
    @TargetApi(Build.VERSION_CODES.O)
    public Notification.Builder getNotification1(String title, String body, PendingIntent intent) {
        return new Notification.Builder(getApplicationContext(), PRIMARY_CHANNEL)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(getSmallIcon())
                .setContentIntent(intent)
                .setPriority(Notification.PRIORITY_HIGH)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setLights(Color.BLUE, 500, 500)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setAutoCancel(true);


    }



    /**
     * Send a notification.
     *
     * @param id The ID of the notification
     * @param notification The notification builder
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void notify(int id, Notification.Builder notification) {
        getManager().notify(id, notification.build());
    }

    /**
     * Get the small icon for this app
     *
     * @return The small icon resource id
     */
    private int getSmallIcon() {
        return R.drawable.notification_icon;
    }

    /**
     * Get the notification manager.
     *
     */
    private NotificationManager getManager() {
        // Looked up on first use and cached after that.
        if (manager == null) {
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }

}
