/*
 * Turns incoming XMPP message packets into stored chat rows, conversation-list updates, UI
 * broadcasts and notifications. Smack hands each packet to processPacket, which queues a
 * PacketTask on the given Handler. The task drops the account's own echoes and body-less packets,
 * sends a "received" receipt, and then picks a handler by extension namespace: text, file or
 * location. Each handler skips packet IDs already stored and inserts the chat row. It then either
 * broadcasts the message and sends a "read" receipt, or records it as pending and shows a
 * notification, and finally inserts or updates the sender's conversation row. Parsed values pass
 * through instance fields reused between packets, and notifications draw on a static list shared
 * by all instances.
 */
package com.selvevik.asiamessenger.chat.service;

import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.selvevik.asiamessenger.ApplicationContext;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.chat.ChatActivity;
import com.selvevik.asiamessenger.chat.ChatBaseAdapter;
import com.selvevik.asiamessenger.chat.MessageObject;
import com.selvevik.asiamessenger.chat.utils.ImageLoader;
import com.selvevik.asiamessenger.chat.utils.MessageNotifier;
import com.selvevik.asiamessenger.chat.utils.SoundPlayer;
import com.selvevik.asiamessenger.emojikeyboard.EmojiUtil;
import com.selvevik.asiamessenger.provider.ChatDatabase;
import com.selvevik.asiamessenger.utils.AppHelper;
import com.selvevik.asiamessenger.utils.Logger;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collection;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.MessageExtension;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Smack calls processPacket once per packet, and all real work runs later inside PacketTask on the
 * handler's thread.
 */
public class IncomingMessageListener implements PacketListener {
    /**
     * Used as the Context for broadcasts, preferences and notifications, and to send delivery
     * receipts.
     */
    Messages_service messagesService;
    ChatDatabase chatDatabase;
    /**
     * Every PacketTask runs on this handler's Looper, one at a time, so the shared fields below
     * are not written by two packets at once.
     */
    Handler handler;
    /**
     * Static, so every listener instance and every sender adds to the same list; each notification
     * shows the whole list, and the shown code only ever adds to it. The 7 is an initial capacity,
     * not a limit.
     */
    public  static ArrayList<NamedMessage> pendingMessages = new ArrayList<NamedMessage>(7);

    MessageObject.MessageState deliveryState  = MessageObject.MessageState.SERVER_DELIVERED;

    /**
     * These fields hold values parsed from the latest extension and are overwritten, not reset,
     * for each packet; messageBody is only assigned in the text branch.
     */
    String messageBody="";
    String userName="";
    String deviceName="";
    /**
     * fileDuration starts as "0" and is set back to "0" when an extension gives null, so the later
     * Integer.parseInt sees a number.
     */
    String fileType="", fileName="", fileSize="", fileLink="", fileThumb="", fileDuration="0";
    String longitude="", latitude="";
    /**
     * The handler passed here sets the thread on which every packet is processed.
     */
    public IncomingMessageListener(Messages_service messages_service, com.selvevik.asiamessenger.provider.ChatDatabase chatDatabase, Handler handler){

        this.messagesService=messages_service;
        this.chatDatabase=chatDatabase;
        this.handler=handler;

    }
	@Override
	public void processPacket(Packet packet) {
        // Posting returns at once to Smack's packet thread; database work, broadcasts and receipts
        // happen later, in arrival order.
        handler.post(new PacketTask(packet));

	}


    /**
     * Processes one packet end to end; it reads and writes the outer listener's fields.
     */
    class PacketTask implements Runnable {
        Packet packet;
        PacketTask(Packet packet){
            this.packet=packet;
        }

        public void run(){
            // The cast assumes every packet delivered to this listener is a Message; any other
            // type throws ClassCastException here.
            final Message message = (Message) this.packet;
            String from =  message.getFrom().toString();
            String senderId = StringUtils.parseName(message.getFrom());

            // Drops packets whose full sender address equals this connection's own user. The null
            // check lets packets through while getUser() has no value.
            if( Messages_service.xmppConnection.getUser() != null) {
           if(from.equals( Messages_service.xmppConnection.getUser()))
               return;
            }

            String pack_id = message.getPacketID();
            // The stored time is the local clock at receipt, not a time supplied by the sender;
            // Math.abs leaves positive epoch millis as they are.
            long time = Math.abs(System.currentTimeMillis());

            // Packets without a body stop here, before any receipt is sent.
            if (message.getBody() == null)
                return;

            try {
                // A "received" receipt goes to the sender's bare address for every packet with an
                // ID, except the literal ID "ChatState". Send failures are only printed, so the
                // message is still stored.
                if(pack_id != null && !pack_id.equals("ChatState"))
                    messagesService.sendReceipt(pack_id, StringUtils.parseBareAddress(from),"received");
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
            } catch (XMPPException e) {
                e.printStackTrace();
            }

            Logger.logErrorIfEnabled("!!!!! CHAT RECEIVED !!!!");

             String msg = message.getBody().toString();
            long timestamp = time;
            Log.d("XMPPClient", AppHelper.getEncryptedPref(messagesService,"KEY_LAST_ID_") + " Got text [" + message.getBody() + "] from ["
                    + message.getFrom() + "]");
            Log.d("Packet", this.packet.toXML().toString());


            // Sent before any extension is parsed, so it fires even when no handler ends up
            // storing anything.
            messagesService.sendBroadcast(new Intent("update_tab_view"));


            Collection<PacketExtension> c = this.packet.getExtensions();
            // Looked up once per packet; the stored conversation name and image URL take
            // precedence over what the sender supplied.
            Cursor cursor = chatDatabase.queryConversationById(senderId);

            try
            {
                // Every MessageExtension whose namespace matches causes one handler call, and all
                // of them use the same packet ID.
                for (PacketExtension pe : c) {
                    if (pe instanceof MessageExtension) {
                        if (pe.getNamespace().equals(MessageExtension.namespaceTEXT)) {
                            // Text extensions with an empty body are ignored, though the
                            // "received" receipt has already gone out.
                            if(msg !=null && !msg.equals("")) {
                                deviceName=((MessageExtension)pe).getDevice_name();
                                userName=((MessageExtension)pe).getUser_name();
                                String profileName=((MessageExtension)pe).getProfileName();

                                messageBody=msg;
                                if (cursor != null) {
                                    // moveToNext consumes the single conversation row, so a second
                                    // matching extension in the same packet gets false and falls
                                    // back to the sender's profileName and image "0".
                                    if (cursor.moveToNext()) {
                                        handleTextMessage(messageBody, cursor.getString(cursor.getColumnIndex("conversation_name")), deviceName, pack_id, from, this.packet.toXML(), cursor.getString(cursor.getColumnIndex("conversation_image_url")), userName, timestamp);
                                    } else {
                                        // No stored conversation: the profile name from the
                                        // extension is used, with "0" as the image URL.
                                        handleTextMessage(messageBody, profileName, deviceName, pack_id, from, this.packet.toXML(), "0", userName, timestamp);
                                    }
                                }
                            }
                        } else if (pe.getNamespace()
                                .equals(MessageExtension.namespaceFIle)) {
                                deviceName=((MessageExtension)pe).getDevice_name();
                                userName=((MessageExtension)pe).getUser_name();
                                 fileType=((MessageExtension)pe).getFile_type();
                                 fileLink=((MessageExtension)pe).getFile_link();
                                 fileName=((MessageExtension)pe).getFile_name();
                                 fileSize=((MessageExtension)pe).getFile_size();
                                 fileThumb=((MessageExtension)pe).getFile_thumb();
                                fileDuration=((MessageExtension)pe).getFile_duration();
                                // A missing duration becomes "0" so handleFileMessage always
                                // receives a numeric-looking string.
                                if(fileDuration==null)
                                    fileDuration ="0";

                                String profileName=((MessageExtension)pe).getProfileName();
                                if (cursor != null) {
                                    if (cursor.moveToNext()) {
                                        // Passes messageBody from the shared field;
                                        // handleFileMessage does not read that parameter, building
                                        // its own display text from the file type.
                                        handleFileMessage(messageBody, cursor.getString(cursor.getColumnIndex("conversation_name")), deviceName, pack_id, from, this.packet.toXML(), cursor.getString(cursor.getColumnIndex("conversation_image_url")), fileType, fileName, fileSize, fileLink, fileThumb, fileDuration, userName, timestamp);
                                    } else {
                                        handleFileMessage(messageBody, profileName, deviceName, pack_id, from, this.packet.toXML(), "0", fileType, fileName, fileSize, fileLink, fileThumb, fileDuration, userName, timestamp);
                                    }
                                }
                        }else if (pe.getNamespace()
                                .equals(MessageExtension.namespaceLOCATION)) {
                                deviceName=((MessageExtension)pe).getDevice_name();
                                userName=((MessageExtension)pe).getUser_name();
                                 latitude=((MessageExtension)pe).getLatitude();
                                 longitude=((MessageExtension)pe).getLongitude();
                                String profileName=((MessageExtension)pe).getProfileName();

                            // Like the other branches, a stored conversation row supplies the name
                            // and image URL; otherwise the extension's profile name and "0" are
                            // used.
                            if (cursor.moveToNext()) {
                                    handleLocationMessage(longitude, latitude, ((MessageExtension) pe).getLocation_name(), ((MessageExtension) pe).getLocation_Address(), cursor.getString(cursor.getColumnIndex("conversation_name")), deviceName, pack_id, from, this.packet.toXML(), cursor.getString(cursor.getColumnIndex("conversation_image_url")), userName, timestamp);
                                } else {
                                handleLocationMessage(longitude, latitude, ((MessageExtension) pe).getLocation_name(), ((MessageExtension) pe).getLocation_Address(), profileName, deviceName, pack_id, from, this.packet.toXML(), "0", userName, timestamp);
                                }
                        }
                    }

                }
            } finally {
                // Closes the conversation cursor even when a handler throws.
                if(cursor != null)
                    cursor.close();
            }
        }
    }

    /**
     * Stores one received text message and updates the sender's conversation. The duplicate check
     * by packet ID comes before every side effect, so a redelivered packet adds no row,
     * notification or unread count.
     */
    public void handleTextMessage(String messageBody, String profileName,String deviceName, String packet_id, String from, String packetXml, String imageUrl, String userName, long timestamp) {
        String jid = StringUtils.parseBareAddress(from);
        String user = StringUtils.parseName(from);
        String serverName = StringUtils.parseServer(from);
        // The escaped body is what is stored and broadcast, while the notification uses the raw
        // messageBody.
        String escapedBody = AppHelper.escapeSpecialCharsSafe(messageBody);
        // skip messages that are already stored
       if(chatDatabase.hasChatMessage(user, packet_id ))
           return;

        // Stores a left-side text row in RECEIVED state with emoji markup in the body, empty file
        // fields, NOT_FILE status and "0.0" coordinates; the receipt time fills both timestamp
        // columns.
        chatDatabase.insertChat(user, AppHelper.escapeSpecialCharsSafe(profileName), "userDeviceName",
                packet_id, ChatActivity.Type.received.ordinal(),
                ChatBaseAdapter.RowType.LEFT_CHAT_TEXT.toString(),
                EmojiUtil.toImageHtml(escapedBody), MessageObject.MessageState.RECEIVED.ordinal(),
                "", "", "", "", "",
                ChatBaseAdapter.FileStatus.NOT_FILE.ordinal(), "0.0", "0.0",
                packetXml, timestamp + "", timestamp + "");



        // Branches on whether the sender's user part equals the encrypted preference KEY_LAST_ID_.
        // On a match the message is broadcast for display; otherwise it only goes to the pending
        // list and a notification.
        if( AppHelper.getEncryptedPref(messagesService, "KEY_LAST_ID_").equals(user)) {

            try {
                // Even for the matching sender, a "read" receipt is sent only while the
                // application is active; otherwise the message is handled as pending and notified.
                if(ApplicationContext.isActive()){
                    messagesService.sendReceipt(packet_id,jid, "read");
                }else {
                    // Records the packet ID as pending for this user, and the entry is also kept
                    // in the shared static list.
                    chatDatabase.insertPending(user, packet_id);
                    this.pendingMessages.add(new NamedMessage(profileName, messageBody));
                    // reverse so the newest message comes first
                    NamedMessage[] namedMessages = new NamedMessage[pendingMessages.size()];
                    // Copies the list back to front: pending [A, B, C] becomes the array [C, B,
                    // A].
                    int k = 0;
                    for (int i = this.pendingMessages.size() - 1; i >= 0; i--) {
                        namedMessages[k] = this.pendingMessages.get(i);
                        k++;
                    }

                    // The notification shows the messages of every sender in the shared list,
                    // titled with this sender's unescaped profile name.
                    MessageNotifier.showNotification(messagesService, user, namedMessages, AppHelper.unescapeSpecialCharsSafe(profileName), "mo",serverName);
                }
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
            } catch (XMPPException e) {
                e.printStackTrace();
            }


            // The time is passed as raw epoch millis in a string, and the broadcast action carries
            // the user part, so only receivers registered for "DISPLAY_CHAT_alice" get messages
            // from alice.
            MessageObject messageObject = new MessageObject(jid, profileName, escapedBody, null, timestamp + "", null, packet_id, ChatBaseAdapter.FileStatus.NOT_FILE.ordinal(), MessageObject.MessageState.RECEIVED.ordinal(), 0, 0, 0, 0f, 0, MessageObject.MessageType.TEXT.ordinal(), packetXml);
            messagesService.sendBroadcast(new Intent("DISPLAY_CHAT_" + user).putExtra("BUNDLE_MESSAGE_OBJECT", messageObject));


            // The in-app tone plays unless the CHAT_TONE preference is set to false; it is on by
            // default.
            if (PreferenceManager.getDefaultSharedPreferences(ApplicationContext.getContext()).getBoolean("CHAT_TONE", true))
                SoundPlayer.playSound(ApplicationContext.getContext(), R.raw.inappsound);
        }else{
            // A sender that does not match never gets a "read" receipt here; the message is always
            // added to the pending list and notified.
            chatDatabase.insertPending(user, packet_id);
            this.pendingMessages.add(new NamedMessage(profileName, messageBody));
            // reverse so the newest message comes first
            NamedMessage[] namedMessages = new NamedMessage[pendingMessages.size()];
            int k=0;
            for(int i= this.pendingMessages.size() - 1; i >=0; i--){
                namedMessages[k] = this.pendingMessages.get(i);
                k++;
            }

            MessageNotifier.showNotification(messagesService, user, namedMessages, AppHelper.unescapeSpecialCharsSafe(profileName), "mo",serverName);
        }

        // Looked up after the message row is stored, to insert or refresh the conversation's last
        // message, time and unread count.
        Cursor conversationCursor = chatDatabase.queryConversationRow(user);

         try
         {
            if (conversationCursor.moveToNext()) {
                if (!AppHelper.getEncryptedPref(messagesService, "KEY_LAST_ID_").equals(user)) {
                    // Adds one to the stored unread count: "4" becomes 5 and is written back as
                    // "5". A value that is not a number throws NumberFormatException out of this
                    // method after the finally block closes the cursor.
                    int msgCount = Integer.parseInt(conversationCursor.getString(conversationCursor.getColumnIndex("conversation_nrc"))) + 1;
                    // Keeps columns 4, 5, 11, 12 and 13 from the existing row, while name, last
                    // message, time and count are replaced; the name becomes the profileName
                    // passed in.
                    chatDatabase.updateConversation(conversationCursor.getLong(0), user, profileName, "userDeviceName",
                            conversationCursor.getString(4), conversationCursor.getString(5),
                            EmojiUtil.toImageHtml(escapedBody), timestamp + "", msgCount +"",
                            "chat_contact", "mo", conversationCursor.getString(11), conversationCursor.getString(12), conversationCursor.getString(13));
                    // Only the non-matching branches send update_conv_list, because only they
                    // change the unread count shown in the list.
                    Intent intent = new Intent("update_conv_list");
                    messagesService.sendBroadcast(intent);
                } else {
                    // For the matching sender the unread count is written as "0" instead of being
                    // increased.
                    chatDatabase.updateConversation(conversationCursor.getLong(0), user, profileName, "userDeviceName",
                            conversationCursor.getString(4), conversationCursor.getString(5),
                            EmojiUtil.toImageHtml(escapedBody), timestamp + "", "0",
                            "chat_contact", "mo", conversationCursor.getString(11), conversationCursor.getString(12), conversationCursor.getString(13));

                }
            } else {
                if (!AppHelper.getEncryptedPref(messagesService, "KEY_LAST_ID_").equals(user)) {
                    // A first message from a sender that does not match creates the conversation
                    // with an unread count of "1" and the given image URL.
                    chatDatabase.insertConversation(user, profileName, "userDeviceName",
                            imageUrl, serverName, EmojiUtil.toImageHtml(escapedBody), timestamp + "", "1",
                            "chat_contact", "mo", "voipserver", "", "0");
                    Intent intent = new Intent("update_conv_list");
                    messagesService.sendBroadcast(intent);
                } else {


                    // For the matching sender the new conversation starts with an unread count of
                    // "0".
                    chatDatabase.insertConversation(user, profileName, "userDeviceName",
                            imageUrl, serverName, EmojiUtil.toImageHtml(escapedBody), timestamp + "", "0",
                            "chat_contact", "mo", "voipserver", "", "0");

                }
            }
        }
         finally {
             if (conversationCursor != null)
                  conversationCursor.close();
         }

    }

    /**
     * Follows the same steps as handleTextMessage, but stores the location as one delimited body,
     * and the conversation list and notification show a fixed "location received" text instead of
     * coordinates.
     */
    public void handleLocationMessage(String longitude, String latitude, String location_name,String adress, String profileName,String deviceName, String packet_id, String from, String packetXml, String imageUrl, String userName, long timestamp) {
        String jid = StringUtils.parseBareAddress(from);
        String user = StringUtils.parseName(from);
        String serverName = StringUtils.parseServer(from);

        // skip messages that are already stored
        if(chatDatabase.hasChatMessage(user, packet_id ))
            return;

        // The body packs four values with "%%", such as "10.7%%59.9%%Home%%Main St 1", and
        // longitude and latitude are also stored in their own columns.
        chatDatabase.insertChat(user, AppHelper.escapeSpecialCharsSafe(profileName), "userDeviceName",
                packet_id, ChatActivity.Type.received.ordinal(),
                ChatBaseAdapter.RowType.LEFT_CHAT_LOCATION.toString(),
                longitude+"%%" + latitude+"%%" + location_name+"%%" + adress, MessageObject.MessageState.RECEIVED.ordinal(),
                "", "", "", "", "",
                ChatBaseAdapter.FileStatus.NOT_FILE.ordinal(),longitude, latitude,
                packetXml,  timestamp + "", timestamp + "");



        // Same branch rule as for text: a match with KEY_LAST_ID_ means a broadcast and possibly a
        // read receipt; otherwise the message is pending and notified.
        if( AppHelper.getEncryptedPref(messagesService, "KEY_LAST_ID_").equals(user)) {

            try {
                if(ApplicationContext.isActive()){
                    messagesService.sendReceipt(packet_id,jid, "read");
                }else {
                    chatDatabase.insertPending(user, packet_id);
                    // The notification line is the localized location_received string, not the
                    // coordinates.
                    this.pendingMessages.add(new NamedMessage(profileName, ApplicationContext.getContext().getResources().getString(R.string.location_received)));
                    // reverse so the newest message comes first
                    NamedMessage[] namedMessages = new NamedMessage[pendingMessages.size()];
                    int k = 0;
                    for (int i = this.pendingMessages.size() - 1; i >= 0; i--) {
                        namedMessages[k] = this.pendingMessages.get(i);
                        k++;
                    }

                    MessageNotifier.showNotification(messagesService, user, namedMessages, AppHelper.unescapeSpecialCharsSafe(profileName), "mo",serverName);
                }
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
            } catch (XMPPException e) {
                e.printStackTrace();
            }

            // Unlike the text and file paths, the time here is formatted with
            // AppHelper.formatDateTime instead of being sent as raw millis.
            MessageObject messageObject = new MessageObject(jid, profileName, longitude+"%%" + latitude+"%%" + location_name+"%%" + adress, null, AppHelper.formatDateTime(timestamp), null, packet_id, ChatBaseAdapter.FileStatus.NOT_FILE.ordinal(), MessageObject.MessageState.RECEIVED.ordinal(), 0, 0, 0, 0f, 0, MessageObject.MessageType.LOCATION.ordinal(), packetXml);
            // Location messages use their own broadcast action per user, separate from
            // DISPLAY_CHAT_.
            messagesService.sendBroadcast(new Intent("ACTION_LOCATION_RECEIVED_" + user).putExtra("BUNDLE_MESSAGE_OBJECT", messageObject));

            if (PreferenceManager.getDefaultSharedPreferences(ApplicationContext.getContext()).getBoolean("CHAT_TONE", true))
                SoundPlayer.playSound(ApplicationContext.getContext(), R.raw.inappsound);
        }else{
            chatDatabase.insertPending(user, packet_id);
            this.pendingMessages.add(new NamedMessage(profileName,ApplicationContext.getContext().getResources().getString(R.string.location_received)));
            // reverse so the newest message comes first
            NamedMessage[] namedMessages = new NamedMessage[pendingMessages.size()];
            int k=0;
            for(int i= this.pendingMessages.size() - 1; i >=0; i--){
                namedMessages[k] = this.pendingMessages.get(i);
                k++;
            }

            MessageNotifier.showNotification(messagesService, user, namedMessages, AppHelper.unescapeSpecialCharsSafe(profileName), "mo",serverName);
        }

        // The conversation update follows the same count rules as the text path: increase it and
        // broadcast for other senders, reset it to "0" for the matching sender.
        Cursor conversationCursor = chatDatabase.queryConversationRow(user);

        try{
            if (conversationCursor.moveToNext()) {
                if (!AppHelper.getEncryptedPref(messagesService, "KEY_LAST_ID_").equals(user)) {
                    int msgCount = Integer.parseInt(conversationCursor.getString(conversationCursor.getColumnIndex("conversation_nrc"))) + 1;
                    // Here the stored name in column 2 is kept, whereas the text path overwrites
                    // it with the incoming profileName.
                    chatDatabase.updateConversation(conversationCursor.getLong(0), user, conversationCursor.getString(2), "userDeviceName",
                            conversationCursor.getString(4), conversationCursor.getString(5),
                            ApplicationContext.getContext().getResources().getString(R.string.location_received), timestamp + "", msgCount +"",
                            "chat_contact", "mo", conversationCursor.getString(11), conversationCursor.getString(12), conversationCursor.getString(13));
                    Intent intent = new Intent("update_conv_list");
                    messagesService.sendBroadcast(intent);
                } else {
                    chatDatabase.updateConversation(conversationCursor.getLong(0), user, conversationCursor.getString(2), "userDeviceName",
                            conversationCursor.getString(4), conversationCursor.getString(5),
                            ApplicationContext.getContext().getResources().getString(R.string.location_received), timestamp + "", "0",
                            "chat_contact", "mo", conversationCursor.getString(11), conversationCursor.getString(12), conversationCursor.getString(13));

                }
            } else {
                if (!AppHelper.getEncryptedPref(messagesService, "KEY_LAST_ID_").equals(user)) {
                    // This new row gets "" where the matching branch below and the text path write
                    // "voipserver".
                    chatDatabase.insertConversation(user, profileName, "userDeviceName",
                            imageUrl, serverName, ApplicationContext.getContext().getResources().getString(R.string.location_received), timestamp + "", "1",
                            "chat_contact", "mo", "", "", "0");
                    Intent intent = new Intent("update_conv_list");
                    messagesService.sendBroadcast(intent);
                } else {
                    chatDatabase.insertConversation(user, profileName, "userDeviceName",
                            imageUrl, serverName, ApplicationContext.getContext().getResources().getString(R.string.location_received), timestamp + "", "0",
                            "chat_contact", "mo", "voipserver", "", "0");

                }
            }
        }
         finally {
             if (conversationCursor != null)
                   conversationCursor.close();
         }

    }
    /**
     * Stores a received file message as FILE_PENDING with its link, size and duration, and picks
     * its display text and message type from fileType. Storage, notification and conversation
     * steps then follow the text path.
     */
    public void handleFileMessage(String messageBody, String profileName,String deviceName, String packet_id, String from, String packetXml, String imageUrl, String fileType, String fileName, String fileSize, String fileLink, String fileThumb, String fileDuration, String userName, long timestamp) {
        String jid = StringUtils.parseBareAddress(from);
        String user = StringUtils.parseName(from);
        String serverName = StringUtils.parseServer(from);

        // calculate the type of the file
        String messageBodyToDisplay="";
        // The type ordinal ends up only in the broadcast MessageObject; the stored row uses the
        // row type from getRowTypeForFileType.
        int messageType=0;
        // The match here ignores case, but getRowTypeForFileType uses exact matching, so "Image"
        // becomes an IMAGE message type in a LEFT_CHAT_FILE row.
        if(fileType.equalsIgnoreCase("image")) {
            messageBodyToDisplay = ApplicationContext.getContext().getString(R.string.image_received);

            // Writes the sender's base64 thumbnail to a file keyed by packet ID. This runs before
            // the duplicate check, so it happens again when a packet is redelivered.
            ImageLoader.saveBase64ToFile(fileThumb, packet_id);

            messageType= MessageObject.MessageType.IMAGE.ordinal();
        }
        else if(fileType.equalsIgnoreCase("recorder")) {
            messageBodyToDisplay=ApplicationContext.getContext().getString(R.string.recording_received);
            messageType= MessageObject.MessageType.RECORDER.ordinal();
        }
        else if(fileType.equalsIgnoreCase("audio")) {
            messageBodyToDisplay=ApplicationContext.getContext().getString(R.string.audio_received);
            messageType= MessageObject.MessageType.AUDIO.ordinal();
        }
        else if(fileType.equalsIgnoreCase("video")) {
            messageBodyToDisplay=ApplicationContext.getContext().getString(R.string.video_received);
            messageType= MessageObject.MessageType.VIDEO.ordinal();

            // Videos also get their thumbnail saved; recordings, audio and documents do not.
            ImageLoader.saveBase64ToFile(fileThumb,packet_id);
        }
        else if(fileType.equalsIgnoreCase("document")) {
            messageBodyToDisplay=ApplicationContext.getContext().getString(R.string.file_received);
            messageType= MessageObject.MessageType.FILE.ordinal();
        }
        else {
            // other file types
            messageBodyToDisplay=ApplicationContext.getContext().getString(R.string.file_received);
            // Any unrecognized type is shown and typed as a generic file, the same as "document".
            messageType= MessageObject.MessageType.FILE.ordinal();
        }
        // skip messages that are already stored
        if(chatDatabase.hasChatMessage(user, packet_id ))
            return;

            // The stored body is the localized display text; file name, size, link and duration go
            // into their own columns, and the link is left for later download under FILE_PENDING
            // status.
            chatDatabase.insertChat(user, AppHelper.escapeSpecialCharsSafe(profileName), "userDeviceName",
                    packet_id, ChatActivity.Type.received.ordinal(),
                    getRowTypeForFileType(fileType), messageBodyToDisplay, MessageObject.MessageState.RECEIVED.ordinal(),
                    fileName, fileSize, fileLink, "", fileDuration,
                    ChatBaseAdapter.FileStatus.FILE_PENDING.ordinal(), "0.0", "0.0",
                    packetXml, timestamp + "", timestamp + "");

            // Same branch rule as for text and location, keyed on the KEY_LAST_ID_ preference.
            if (AppHelper.getEncryptedPref(messagesService, "KEY_LAST_ID_").equals(user)) {

                try {
                    if(ApplicationContext.isActive()){
                        messagesService.sendReceipt(packet_id,jid, "read");
                    }else {
                        chatDatabase.insertPending(user, packet_id);
                        // The pending entry shows the display text, for example "image received",
                        // not the file name.
                        this.pendingMessages.add(new NamedMessage(profileName, messageBodyToDisplay));
                        // reverse so the newest message comes first
                        NamedMessage[] namedMessages = new NamedMessage[pendingMessages.size()];
                        int k = 0;
                        for (int i = this.pendingMessages.size() - 1; i >= 0; i--) {
                            namedMessages[k] = this.pendingMessages.get(i);
                            k++;
                        }

                        MessageNotifier.showNotification(messagesService, user, namedMessages, AppHelper.unescapeSpecialCharsSafe(profileName), "mo",serverName);
                    }
                }
                 catch (SocketTimeoutException e) {
                    e.printStackTrace();
                } catch (XMPPException e) {
                    e.printStackTrace();
                }

                    // A size or duration that is not a number becomes 0.
                    int fileSizeInt = 0;
                    try {
                        // A size such as "2048" becomes 2048, while "2 KB" or null leaves the
                        // default 0 instead of aborting the broadcast.
                        fileSizeInt = Integer.parseInt(fileSize);
                    } catch (NumberFormatException e) {
                        // fileSize is not a number
                    }
                    int fileDurationInt = 0;
                    try {
                        fileDurationInt = Integer.parseInt(fileDuration);
                    } catch (NumberFormatException e) {
                        // fileDuration is not a number
                    }
                    // Body and a second text field are left empty; the link, numeric size,
                    // duration and type ordinal carry the file details.
                    MessageObject messageObject = new MessageObject(jid, profileName, "", "", timestamp + "",
                            fileLink, packet_id, ChatBaseAdapter.FileStatus.FILE_PENDING.ordinal(), MessageObject.MessageState.RECEIVED.ordinal(),
                            0, fileSizeInt, fileDurationInt, 0f, 0, messageType, packetXml);

                    // Receivers get the raw fileType string as an extra next to the message
                    // object.
                    messagesService.sendBroadcast(new Intent("DISPLAY_FILE_" + user).putExtra("BUNDLE_MESSAGE_OBJECT", messageObject).putExtra("BUNDLE_FILETYPE_", fileType));
                    if (PreferenceManager.getDefaultSharedPreferences(ApplicationContext.getContext()).getBoolean("CHAT_TONE", true))
                        SoundPlayer.playSound(ApplicationContext.getContext(), R.raw.inappsound);
            } else {
                // A sender that does not match is only added to the pending list and notified,
                // with no receipt and no broadcast.
                chatDatabase.insertPending(user, packet_id);
                this.pendingMessages.add(new NamedMessage(profileName, messageBodyToDisplay));
                // reverse so the newest message comes first
                NamedMessage[] namedMessages = new NamedMessage[pendingMessages.size()];
                int k = 0;
                for (int i = this.pendingMessages.size() - 1; i >= 0; i--) {
                    namedMessages[k] = this.pendingMessages.get(i);
                    k++;
                }

                MessageNotifier.showNotification(messagesService, user, namedMessages, AppHelper.unescapeSpecialCharsSafe(profileName), "mo",serverName);
            }

        // Same count rules as the other handlers; the last-message text is the localized display
        // string.
        Cursor conversationCursor = chatDatabase.queryConversationRow(user);

        try{
            if (conversationCursor.moveToNext()) {
                if (!AppHelper.getEncryptedPref(messagesService, "KEY_LAST_ID_").equals(user)) {
                    int msgCount = Integer.parseInt(conversationCursor.getString(conversationCursor.getColumnIndex("conversation_nrc"))) + 1;
                    // Keeps the stored name in column 2 but replaces column 5 with the sender's
                    // server name.
                    chatDatabase.updateConversation(conversationCursor.getLong(0), user, conversationCursor.getString(2), "userDeviceName",
                            conversationCursor.getString(4), serverName,
                            messageBodyToDisplay, timestamp + "", msgCount +"",
                            "chat_contact", "mo", conversationCursor.getString(11), conversationCursor.getString(12), conversationCursor.getString(13));
                    Intent intent = new Intent("update_conv_list");
                    messagesService.sendBroadcast(intent);
                } else {
                    chatDatabase.updateConversation(conversationCursor.getLong(0), user, conversationCursor.getString(2), "userDeviceName",
                            conversationCursor.getString(4), serverName,
                            messageBodyToDisplay, timestamp + "", "0",
                            "chat_contact", "mo", conversationCursor.getString(11), conversationCursor.getString(12), conversationCursor.getString(13));

                }
            } else {
                if (!AppHelper.getEncryptedPref(messagesService, "KEY_LAST_ID_").equals(user)) {
                    // New conversations from this path get "" where the text path writes
                    // "voipserver".
                    chatDatabase.insertConversation(user, profileName, "userDeviceName",
                            imageUrl, serverName, messageBodyToDisplay, timestamp + "", "1",
                            "chat_contact", "mo", "", "", "0");
                    Intent intent = new Intent("update_conv_list");
                    messagesService.sendBroadcast(intent);
                } else {
                    chatDatabase.insertConversation(user, profileName, "userDeviceName",
                            imageUrl, serverName, messageBodyToDisplay, timestamp + "", "0",
                            "chat_contact", "mo", "", "", "0");

                }
            }
        }
         finally {
             if (conversationCursor != null)
                 conversationCursor.close();
         }

        }

    /**
     * Maps a file type to the chat row type with exact, case-sensitive matching; "video" gives
     * LEFT_CHAT_VIDEO, while "Video" or "pdf" falls through to LEFT_CHAT_FILE.
     */
    public String getRowTypeForFileType(String fileType){
        if(fileType.equals("image")){
            return ChatBaseAdapter.RowType.LEFT_CHAT_IMAGE.toString();
        }else
        if(fileType.equals("recorder")){
            return ChatBaseAdapter.RowType.LEFT_CHAT_RECORD.toString();
        }else
        if(fileType.equals("audio")){
            return ChatBaseAdapter.RowType.LEFT_CHAT_AUDIO.toString();
        }else
        if(fileType.equals("video")){
            return ChatBaseAdapter.RowType.LEFT_CHAT_VIDEO.toString();
        }else
        if(fileType.equals("document")){
            return ChatBaseAdapter.RowType.LEFT_CHAT_DOCUMENT.toString();
        }else
            return ChatBaseAdapter.RowType.LEFT_CHAT_FILE.toString();
    }
    /**
     * Pairs a display name with a line of text for the notification list. As a non-static inner
     * class, each instance also holds a reference to the listener that created it.
     */
    public class NamedMessage{
        public String name;
        public String  message;

        public NamedMessage(String name, String message){
            this.name=name;
            this.message=message;
        }
        public String getName() {
            return name;
        }

        public String getMessage() {
            return message;
        }
    }
}
