/*
 * Handles incoming Firebase Cloud Messaging messages. For each message it only fetches the system
 * notification manager into its field; the message itself is never read.
 */
package com.selvevik.asiamessenger.fcm;

import android.app.NotificationManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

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
    }
}
