/*
 * Sends XMPP "read" receipts in the background for a chat's pending rows, removing each row from
 * the local database as it goes. The first row sets the mode through the two flags, and that mode
 * holds for the rest of the cursor; send timeouts and XMPP errors are dropped silently.
 */
package com.selvevik.asiamessenger.chat;

import android.database.Cursor;
import android.os.AsyncTask;

import com.selvevik.asiamessenger.chat.service.Messages_service;
import com.selvevik.asiamessenger.provider.ChatDatabase;

import java.net.SocketTimeoutException;

import org.jivesoftware.smack.XMPPException;

public class ReadReceiptTask extends AsyncTask<Void, Void, Void> {
    /**
     * Starts true and is cleared only when the first row is not a text message.
     */
    boolean firstSucceeded = true;
    boolean firstTime = true;

    private String chatJid;
    private String server;

    public ReadReceiptTask(String chatJid, String server) {
        this.chatJid = chatJid;
        this.server = server;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Cursor cursor = ChatDatabase.getInstance().queryPendingByRemoteJid(chatJid);
        while (cursor.moveToNext()) {
            String messageId = cursor.getString(cursor.getColumnIndex("message_id"));
            String remoteJid = cursor.getString(cursor.getColumnIndex("remote_jid"));
            // Column 0 is taken as the pending row's id, and each row is deleted before any
            // receipt attempt, so a skipped or failed send is never retried.
            ChatDatabase.getInstance().deletePendingById(cursor.getLong(0));
            // Only the first row is checked: if it passes, a receipt goes out for it alone;
            // if it fails, receipts go out for every row.
            if (firstTime) {
                if (!ChatDatabase.getInstance().isTextMessage(remoteJid, messageId)) {
                    firstSucceeded = false;
                } else {
                    try {
                        if (firstSucceeded && !messageId.equals("") && !remoteJid.equals("") && Messages_service.xmppConnection != null) {
                            Messages_service.sendReceipt(messageId, remoteJid + "@" + server, "read");
                        }
                    } catch (SocketTimeoutException | XMPPException ignored) {}
                }
            }
            if (!firstSucceeded && !messageId.equals("") && !remoteJid.equals("")) {
                try {
                    if (Messages_service.xmppConnection != null) {
                        Messages_service.sendReceipt(messageId, remoteJid + "@" + server, "read");
                    }
                } catch (SocketTimeoutException | XMPPException ignored) {}
            }
            // Cleared after the first pass so later rows skip the text-message check.
            firstTime = false;
        }
        cursor.close();
        return null;
    }
}
