/*
 * Posts a single ongoing, high-priority call notification whose icon, running timer and tap action
 * depend on the status code, and removes a notification by id. Every post uses the shared
 * notificationId, so a new status replaces the shown notification instead of adding a second one.
 */
package com.selvevik.asiamessenger.callwebrtc;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * The ongoing notification of a call. Its status is 1 for an outgoing call, 2 for an incoming one
 * and 3 for a call in progress; touching it opens CallActivity with that status.
 */
public class CallNotifier {
    private static final String CHANNEL_ID = "calls";
    /**
     * Public and mutable; showCallNotification posts under whatever value it holds at the time.
     */
    public static int notificationId = 1001;

    public static void showCallNotification(Context context, String callerName, String statusText,
                                            String number, int status) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        // From Android O on, a notification must belong to a channel; the channel is created on
        // the first call that finds it missing and reused afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Calls", NotificationManager.IMPORTANCE_HIGH));
        }
        Intent intent = new Intent(context, CallActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("user_id", number);
        intent.putExtra("call_status", status);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every post overwrite the extras of the
        // same PendingIntent, so a tap carries the latest number and status; FLAG_IMMUTABLE keeps
        // the intent from being filled in by whoever fires it.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Status 2 shows the incoming-call icon; 1, 3 and any other value show the outgoing one.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(status == 2 ? android.R.drawable.sym_call_incoming : android.R.drawable.sym_call_outgoing)
                .setContentTitle(callerName)
                .setContentText(statusText)
                .setSubText(number)
                .setOngoing(true)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(contentIntent);
        // Only status 3 shows a running timer, counted from the moment of this call, so posting
        // status 3 again restarts the shown duration.
        if (status == 3) {
            builder.setUsesChronometer(true).setWhen(System.currentTimeMillis());
        }
        manager.notify(notificationId, builder.build());
    }

    /**
     * Takes any id; passing notificationId removes the call notification.
     */
    public static void cancelNotification(Context context, int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(id);
        }
    }
}
