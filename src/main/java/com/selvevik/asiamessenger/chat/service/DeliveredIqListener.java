/*
 * Reacts to RESULT IQs from the XMPP connection. The sender's local part is used as the contact id
 * and the packet id as the message id. For a DeliveredIQ, the client status text is split on ":"
 * and its first token selects a MessageState. A "servermodified" status takes its own path: it
 * rewrites the conversation and chat rows to the new id, broadcasts the change, resends the stored
 * message and returns. Every other status is saved through ChatDatabase.resetMessageStatus and
 * broadcast only for the contact stored under KEY_LAST_ID_.
 */
package com.selvevik.asiamessenger.chat.service;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.selvevik.asiamessenger.ApplicationContext;
import com.selvevik.asiamessenger.chat.ChatActivity;
import com.selvevik.asiamessenger.chat.MessageObject;
import com.selvevik.asiamessenger.model.UserProfile;
import com.selvevik.asiamessenger.provider.ChatDatabase;
import com.selvevik.asiamessenger.utils.AppHelper;

import java.util.ArrayList;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.DeliveredIQ;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.MessageExtension;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Handles delivery result IQs from the server: updates the state of sent messages and,
 * when the server reports a changed contact id, moves the conversation and resends the message.
 */
public class DeliveredIqListener implements PacketListener {
    /**
     * Service that owns the connection; it is the Context for the preference lookup and for the
     * status broadcasts below.
     */
    public Messages_service service;
    ChatDatabase chatDatabase;

    public DeliveredIqListener(Messages_service service, ChatDatabase chatDatabase) {
        this.service = service;
        this.chatDatabase = chatDatabase;
    }

    @Override
    public void processPacket(Packet packet) {
        // Messages_service registers this listener with a PacketTypeFilter on IQ.class, so the
        // packets passed here are IQs and the cast holds.
        IQ iq = (IQ) packet;    //cast into an xmpp smack iq
        if (iq.getType() == IQ.Type.RESULT) {
            // parseName keeps the part before "@", so a sender "42@host/res" gives the contact id
            // "42".
            String contactId = StringUtils.parseName(iq.getFrom());
            // The packet id of the result keys both the status update and the tbl_chat lookup, so
            // it must equal the message_id stored for the sent message.
            String messageId = iq.getPacketID();
            if (iq instanceof DeliveredIQ) {
                DeliveredIQ deliveredIQ = (DeliveredIQ) iq;
                Log.i("DeliveredIQ", deliveredIQ.getClientStatus());
                // status, optionally followed by ":" and a value
                String s[] = deliveredIQ.getClientStatus().split(":");

                // Default state: any first token not matched below, including an empty status
                // (split gives [""]), leaves SERVER_DELIVERED.
                MessageObject.MessageState msgState = MessageObject.MessageState.SERVER_DELIVERED;

                if (s[0].equals("blocked"))
                    msgState = MessageObject.MessageState.CONTACT_BLOCKED;

                else if (s[0].equals("chatoff"))
                    msgState = MessageObject.MessageState.CONTACT_CHAT_OFF;

                else if (s[0].equals("notfound"))
                    msgState = MessageObject.MessageState.CONTACT_NOT_FOUND;

                else if (s[0].equals("servermodified")) {


                    // A status such as "servermodified:77" gives s[1] = "77", which every step of
                    // this branch uses as the contact's new id.
                    msgState = MessageObject.MessageState.CONTACT_SERVER_MODIFIED;

                    String remoteJid = StringUtils.parseName(iq.getFrom());
                    Cursor c = chatDatabase.queryConversationRow(remoteJid);
                    // Only the first matching row is rewritten; it is written back with its own
                    // column values except the second argument, which becomes s[1].
                    if (c.moveToNext()) {
                        chatDatabase.updateConversation(
                                c.getLong(0),
                                s[1],
                                c.getString(2),
                                c.getString(3),
                                c.getString(4),
                                c.getString(5),
                                c.getString(6),
                                c.getString(7),
                                c.getString(8),
                                c.getString(9),
                                c.getString(10),
                                c.getString(11),
                                c.getString(12),
                                c.getString(13)
                        );

                    }
                    // Closed before the chat rows are updated and the broadcast is sent, so the
                    // cursor is not held open during those steps.
                    c.close();
                    // Moves the chat rows from the old remote id to the new one, so the resend
                    // lookup below still finds the message by its id.
                    chatDatabase.updateChatRemoteJid(remoteJid, s[1]);

                    // refresh chat
                    ApplicationContext.getContext().sendBroadcast(new Intent("ACTION_UPDATE_CONTACT_ID" + contactId).putExtra("BUNDLE_UPDATE_CONTACT_ID", s[1]));

                    // resend the message to the new contact id
                    Cursor chatCursor = ChatDatabase.database.rawQuery("SELECT * FROM tbl_chat WHERE message_id=?", new String[]{String.valueOf(messageId)});
                    // The message is rebuilt from the stored stanza's body instead of being resent
                    // as stored, so it goes to s[1] but keeps the original packet id.
                    if (chatCursor.moveToNext()) {
                        try {
                            // Waits 100 ms before resending; an interruption is ignored and the
                            // resend still goes ahead.
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }
                        Message message = new Message(s[1], Message.Type.chat);
                        message.setBody(ChatActivity.getBody(chatCursor.getString(chatCursor.getColumnIndex("message_stanza"))));
                        message.setPacketID(messageId);
                        MessageExtension extension = new MessageExtension(MessageExtension.namespaceTEXT);
                        // The sender's full name is attached only when a profile is saved under
                        // "myProfile"; otherwise the extension is sent without it.
                        UserProfile myProfile = (UserProfile) AppHelper.getObjectPref("myProfile", ApplicationContext.getContext(), UserProfile.class);
                        if (myProfile != null) {
                            extension.setProfileName(myProfile.getFullName());
                        }
                        message.addExtension(extension);
                        Messages_service.xmppConnection.sendPacket(message);
                    }
                    chatCursor.close();
                    // Returning skips resetMessageStatus and the broadcasts below, so no delivery
                    // state is stored for this message here.
                    return;
                }

                // update message delivery status
                ArrayList<String> chatIdList = chatDatabase.resetMessageStatus(messageId, msgState, contactId);
                // The UI is told only when the contact matches the id saved under KEY_LAST_ID_;
                // for other contacts the database update is the only effect.
                if (AppHelper.getEncryptedPref(service, "KEY_LAST_ID_").equals(contactId)) {
                    if (msgState != MessageObject.MessageState.SERVER_DELIVERED) {
                        // Blocked, chat-off and not-found states share one per-contact action and
                        // are told apart by the ordinal, so receivers rely on the order of
                        // MessageState.
                        Intent intent = new Intent("DISPLAY_CHAT_OFF_" + contactId).putExtra("BUNDLE_STATE", msgState.ordinal());
                        Bundle bundle = new Bundle();
                        bundle.putString("BUNDLE_STATE_MESSAGE_ID_", messageId);
                        bundle.putStringArrayList("chat_id_array", chatIdList);
                        intent.putExtras(bundle);
                        service.sendBroadcast(intent);
                    } else {
                        // Plain server delivery uses its own action and carries no state extra.
                        Intent intent = new Intent("DISPLAY_SERVER_DELIVERED_" + contactId);
                        Bundle bundle = new Bundle();
                        bundle.putString("BUNDLE_STATE_MESSAGE_ID_", messageId);
                        bundle.putStringArrayList("chat_id_array", chatIdList);
                        intent.putExtras(bundle);
                        service.sendBroadcast(intent);
                    }
                }
            }
        }
    }
}
