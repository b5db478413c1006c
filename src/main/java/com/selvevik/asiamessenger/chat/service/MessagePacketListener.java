/*
 * Reads each incoming message stanza and turns its extensions into local broadcasts whose action
 * names end with the sender's user part. Receipt extensions go through onReceipt, which hands the
 * message id, new state and contact to ChatDatabase and broadcasts the chat ids it returns.
 * Chat-state extensions become typing broadcasts directly, and a plain body with no chat state
 * stops the typing display.
 */
package com.selvevik.asiamessenger.chat.service;

import android.content.Intent;
import android.os.Bundle;

import com.selvevik.asiamessenger.chat.MessageObject;
import com.selvevik.asiamessenger.provider.ChatDatabase;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.DeliveredClientMessage;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

import java.util.ArrayList;

/**
 * Handles what a contact's client sends about our messages and about itself: delivery and read
 * receipts move the sent messages to CONTACT_DELIVERED / CONTACT_READ and tell the chat screen
 * (DISPLAY_DELIVERED_ / DISPLAY_READ_ + contact), and chat states show or hide "typing"
 * (ACTION_SHOW_USER_TYPING_ / ACTION_SHOW_USER_STOP_TYPING_ + contact).
 */
public class MessagePacketListener implements PacketListener {

    private static final String CHAT_STATES = "http://jabber.org/protocol/chatstates";

    Messages_service service;
    ChatDatabase chatDatabase;

    public MessagePacketListener(Messages_service service, ChatDatabase chatDatabase) {
        this.service = service;
        this.chatDatabase = chatDatabase;
    }

    @Override
    public void processPacket(Packet packet) {
        if (!(packet instanceof Message) || packet.getFrom() == null) {
            return;
        }
        Message message = (Message) packet;
        // The contact id is the user part of the sender address, e.g. "alice" from
        // "alice@host/phone".
        String contactId = StringUtils.parseName(message.getFrom());

        boolean hasChatState = false;
        for (PacketExtension extension : message.getExtensions()) {
            if (extension instanceof DeliveredClientMessage) {
                DeliveredClientMessage receipt = (DeliveredClientMessage) extension;
                // Delivery and read receipts share one extension class and are told apart by
                // element name; any other name is ignored.
                if (DeliveredClientMessage.RECEIVED.equals(receipt.getElementName())) {
                    onReceipt(contactId, receipt.getId(), MessageObject.MessageState.CONTACT_DELIVERED, "DISPLAY_DELIVERED_");
                } else if (DeliveredClientMessage.READ.equals(receipt.getElementName())) {
                    onReceipt(contactId, receipt.getId(), MessageObject.MessageState.CONTACT_READ, "DISPLAY_READ_");
                }
            } else if (CHAT_STATES.equals(extension.getNamespace())) {
                // Only "composing" shows typing; active, paused, inactive and gone all hide it.
                String action = "composing".equals(extension.getElementName())
                        ? "ACTION_SHOW_USER_TYPING_" : "ACTION_SHOW_USER_STOP_TYPING_";
                service.sendBroadcast(new Intent(action + contactId));
                hasChatState = true;
            }
        }
        // a message with a body ends the contact's typing
        if (!hasChatState && message.getBody() != null) {
            // Skipped when a chat state was present, since that state already sent its own
            // broadcast, e.g. a body with "active" gives one stop-typing broadcast, not two.
            service.sendBroadcast(new Intent("ACTION_SHOW_USER_STOP_TYPING_" + contactId));
        }
    }

    private void onReceipt(String contactId, String messageId, MessageObject.MessageState state, String action) {
        // A receipt without an id cannot be matched to a message, so nothing is stored or
        // broadcast.
        if (messageId == null) {
            return;
        }
        // The returned chat ids go into the broadcast under "chat_id_array" next to the message
        // id, so receivers learn which chats the change touched.
        ArrayList<String> chatIdList = chatDatabase.resetMessageStatus(messageId, state, contactId);
        Intent intent = new Intent(action + contactId);
        Bundle bundle = new Bundle();
        bundle.putString("BUNDLE_STATE_MESSAGE_ID_", messageId);
        bundle.putStringArrayList("chat_id_array", chatIdList);
        intent.putExtras(bundle);
        service.sendBroadcast(intent);
    }
}
