/*
 * Filters incoming presence stanzas and, when another account goes online or offline, posts a
 * broadcast through the given Handler so that it is sent on that handler's thread.
 */
package com.selvevik.asiamessenger.chat.service;

import android.content.Intent;
import android.os.Handler;

import com.selvevik.asiamessenger.provider.ChatDatabase;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Tells the app when a contact comes online or goes offline: ACTION_PRESENCE_AVAILABLE or
 * ACTION_PRESENCE_UNAVAILABLE + contact id, with the presence status as extra "status".
 */
public class PresencePacketListener implements PacketListener {

    Messages_service service;
    ChatDatabase chatDatabase;
    Handler handler;

    public PresencePacketListener(Messages_service service, ChatDatabase chatDatabase, Handler handler) {
        this.service = service;
        this.chatDatabase = chatDatabase;
        this.handler = handler;
    }

    @Override
    public void processPacket(Packet packet) {
        if (!(packet instanceof Presence) || packet.getFrom() == null) {
            return;
        }
        final Presence presence = (Presence) packet;
        // Presences from our own account, on any resource, are dropped by comparing bare
        // addresses; the check is skipped until the shared connection has a user.
        if (Messages_service.xmppConnection != null && Messages_service.xmppConnection.getUser() != null
                && StringUtils.parseBareAddress(presence.getFrom())
                .equals(StringUtils.parseBareAddress(Messages_service.xmppConnection.getUser()))) {
            return;
        }
        final String contactId = StringUtils.parseName(presence.getFrom());
        final String action;
        // Only available and unavailable produce a broadcast; subscription and error presences
        // return here.
        if (presence.getType() == Presence.Type.available) {
            action = "ACTION_PRESENCE_AVAILABLE" + contactId;
        } else if (presence.getType() == Presence.Type.unavailable) {
            action = "ACTION_PRESENCE_UNAVAILABLE" + contactId;
        } else {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The status text is null when the contact sent none, and the extra then carries
                // null.
                service.sendBroadcast(new Intent(action).putExtra("status", presence.getStatus()));
            }
        });
    }
}
