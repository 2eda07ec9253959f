/*
 * Builds and posts notifications that open a given intent when tapped, and creates the channel
 * first on Android O and above. Every posted notification uses the same id, so a new one replaces
 * the one shown before.
 */
package com.beldario.appid413.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.beldario.appid413.R;

public class NotificationHelper {

    /**
     * Because createNotification always posts under this id, each call updates the shown
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1;

    private final Context context;
    private final NotificationManager manager;

    public NotificationHelper(Context context) {
        this.context = context;
        this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Builds a notification that opens target when tapped; on O and above the channel is created
     * first.
     */
    public Notification getNotification(String title, String text, Intent target, String channelId, String channelName, int importance) {
        // With request code 0 and FLAG_UPDATE_CURRENT, a later call's target extras overwrite
        // those of the earlier pending intent. FLAG_IMMUTABLE stops the app that fires it from
        // altering the intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, target,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an id that already exists is allowed, so this can run on
            // every call.
            manager.createNotificationChannel(new NotificationChannel(channelId, channelName, importance));
            builder = new Notification.Builder(context, channelId);
        } else {
            builder = new Notification.Builder(context);
        }
        // setAutoCancel removes the notification once the user taps it.
        return builder.setSmallIcon(R.drawable.icon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
    }

    public void createNotification(String title, String text, Intent target, String channelId, String channelName, int importance) {
        manager.notify(NOTIFICATION_ID, getNotification(title, text, target, channelId, channelName, importance));
    }
}
