/*
 * Handles incoming Firebase Cloud Messaging messages: each message's data becomes a notification
 * (title and text from the data) whose tap opens ChannelsRedirect for a channel push (the data
 * holds "channel-id") and Redirect for a match or like push, with the extras each of them reads.
 */
package com.selvevik.asiamessenger.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.selvevik.asiamessenger.ChannelsRedirect;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.Redirect;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private NotificationManager notificationManager;
    String adminChannelId = "ADMIN_CHANNEL_ID";
    String pendingMessage = "";
    public static long lastNotifyTime;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // "notification" is the value of Context.NOTIFICATION_SERVICE, which is why the cast to
        // NotificationManager holds.
        notificationManager = (NotificationManager) getSystemService("notification");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(adminChannelId) == null) {
            notificationManager.createNotificationChannel(new NotificationChannel(adminChannelId,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
        }
        Map<String, String> data = message.getData();
        pendingMessage = data.get("message");

        Intent intent;
        if (data.get("channel-id") != null) {
            intent = new Intent(this, ChannelsRedirect.class)
                    .putExtra("channel-id", data.get("channel-id"))
                    .putExtra("channel-tag", data.get("channel-tag"))
                    .putExtra("channel-name", data.get("channel-name"));
        } else {
            String matchLike = data.get("is_match_like");
            intent = new Intent(this, Redirect.class)
                    .putExtra("is_match_like", matchLike == null ? 0 : Integer.parseInt(matchLike))
                    .putExtra("user_id_from_push", data.get("user_id_from_push"));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Each push gets its own notification and request code, so an earlier one keeps its extras.
        lastNotifyTime = System.currentTimeMillis();
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) lastNotifyTime, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, adminChannelId)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(data.get("title"))
                .setContentText(pendingMessage)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent);
        notificationManager.notify((int) lastNotifyTime, builder.build());
    }
}
