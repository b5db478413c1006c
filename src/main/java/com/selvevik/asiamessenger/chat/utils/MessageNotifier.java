/*
 * Builds and posts the chat notification. On Android O and later it first makes sure the
 * high-importance channel exists. It then wraps a Launcher intent carrying the contact and server
 * extras in a PendingIntent and renders each message's HTML as one inbox line. Everything is
 * posted under the fixed id, so each call replaces the notification already shown instead of
 * adding another.
 */
package com.selvevik.asiamessenger.chat.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.Html;

import com.selvevik.asiamessenger.Launcher;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.chat.service.IncomingMessageListener;

/**
 * The notification for chat messages that arrive while their chat is not on screen. There is one
 * notification (id 333369, which ChatActivity cancels); a tap opens the chat through Launcher.
 */
public class MessageNotifier {

    public static final int NOTIFICATION_ID = 333369;
    private static final String CHANNEL_ID = "chat_messages";

    /** messages are the unread ones, newest first. */
    public static void showNotification(Context context, String contactId, IncomingMessageListener.NamedMessage[] messages,
                                        String contactName, String contactMo, String xmppServer) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; the channel is created on the first call, and later
        // calls find it and skip creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.chats), NotificationManager.IMPORTANCE_HIGH));
        }

        Intent intent = new Intent(context, Launcher.class)
                .putExtra("BUNDLE_DIRECT_TO_CONVERSATION", "direct_to_convo")
                .putExtra("BUNDLE_CONTACT_ID", contactId)
                .putExtra("BUNDLE_CONTACT_NAME", contactName)
                .putExtra("xmpp-server", xmppServer)
                .putExtra("contact-mo", contactMo)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means every call reuses one PendingIntent and
        // overwrites its extras, so a tap opens the contact of the latest call; FLAG_IMMUTABLE
        // stops whoever fires it from filling in the intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The collapsed text is the first, newest message; with an empty array it is empty, the
        // inbox has no lines and the notification is still posted with number 0.
        CharSequence latest = messages.length > 0 ? Html.fromHtml(messages[0].getMessage()) : "";
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        for (IncomingMessageListener.NamedMessage message : messages) {
            style.addLine(Html.fromHtml(message.getMessage()));
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(contactName)
                .setContentText(latest)
                .setStyle(style)
                .setNumber(messages.length)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent);
        // Because the id never changes, messages from a second contact replace the first contact's
        // notification rather than stacking beside it.
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
