/*
 * Stores and queries chat data in one writable SQLite handle, which is kept in a static field and
 * opened when the eagerly created singleton is built. It also covers contacts, conversations,
 * pending entries, recent emoji and users. Most single-field chat updates read the whole row by
 * message id and pass every column back through updateChat with one or two values replaced, so the
 * full row is rewritten each time. Contact sync runs in stages. Phone numbers are first copied
 * into a temporary table and duplicates removed; that table is then compared by contactid with the
 * stored contact table to find new, removed and renamed entries. Country and governorate data go
 * through a ContentResolver instead of the direct handle. Methods that return a Cursor leave
 * closing it to the caller.
 */
package com.selvevik.asiamessenger.provider;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;

import com.selvevik.asiamessenger.ApplicationContext;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.chat.ChatActivity;
import com.selvevik.asiamessenger.chat.ChatBaseAdapter;
import com.selvevik.asiamessenger.chat.MessageObject;
import com.selvevik.asiamessenger.model.Contact;
import com.selvevik.asiamessenger.model.Country;
import com.selvevik.asiamessenger.model.Province;
import com.selvevik.asiamessenger.model.UserModel;
import com.selvevik.asiamessenger.utils.AppHelper;
import com.selvevik.asiamessenger.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Static and instance methods share one database handle. Constructing another instance opens a new
 * handle and replaces the shared static one.
 */
public class ChatDatabase {

    /**
     * Assigned only in the constructor. The static instance field is initialized when the class
     * loads, so any call to a static method here first runs that constructor and finds the handle
     * set.
     */
    public static SQLiteDatabase database;
    /**
     * Built at class load, which requires ApplicationContext.getContext() to return a usable
     * context at that moment.
     */
    private static final ChatDatabase instance = new ChatDatabase();

    public static ChatDatabase getInstance() {
        return instance;
    }

    public ChatDatabase() {
        // getWritableDatabase on the helper opens the file, creating or upgrading the schema
        // through the helper's callbacks if needed.
        MyContentProvider.DatabaseHelper dbHelper = new MyContentProvider.DatabaseHelper(ApplicationContext.getContext());
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Calls must be paired in order: beginTransaction, then setTransactionSuccessful once the work
     * succeeds, then endTransaction. Ending without the success mark rolls the work back.
     */
    public void beginTransaction() {
        database.beginTransaction();
    }

    /**
     * Marks the open transaction for commit. No further database work should run between this call
     * and endTransaction.
     */
    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    /**
     * Commits if the transaction was marked successful and rolls back otherwise. It must run even
     * after a failure, which is why updateChatRemoteJid calls it in a finally block.
     */
    public void endTransaction() {
        database.endTransaction();
    }

    /**
     * Keys must match the temp table columns that the join queries below compare: contactid, name
     * and mobile.
     */
    private ContentValues buildTempContactValues(String contact_id, String contact_name, String contact_msisdn) {
        ContentValues cv = new ContentValues();
        cv.put("contactid", contact_id);
        cv.put("name", contact_name);
        cv.put("mobile", contact_msisdn);
        return cv;
    }

    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert reports an error. The initial -1 is
     * always overwritten by the insert result.
     */
    public long insertTempContact(String contact_id, String contact_name, String contact_msisdn) {
        long resultCode = -1;
        ContentValues cv = buildTempContactValues(contact_id, contact_name, contact_msisdn);
        resultCode = database.insert("tbl_contacts_temp", null, cv);

        return resultCode;
    }

    /**
     * True only if at least one row was removed, so clearing an already empty table returns false.
     */
    public boolean deleteAllTempContacts() {
        return database.delete("tbl_contacts_temp", null, null) > 0;
    }

    /**
     * Uses the same three keys as the temp builder, because queryNewContacts, queryRemovedContacts
     * and the mismatch query join the two tables on contactid and compare name and mobile.
     */
    private ContentValues buildContactValues(String contact_id, String contact_name, String contact_msisdn) {
        ContentValues cv = new ContentValues();
        cv.put("contactid", contact_id);
        cv.put("name", contact_name);
        cv.put("mobile", contact_msisdn);
        return cv;
    }

    /**
     * Adds a row to the stored contact table and returns its row id, or -1 on insert error.
     * importNewContacts feeds it rows that exist only in the temp table.
     */
    public long insertContact(String contact_id, String contact_name, String contact_msisdn) {
        long resultCode = -1;
        ContentValues cv = buildContactValues(contact_id, contact_name, contact_msisdn);
        resultCode = database.insert("tbl_all_contacts", null, cv);

        return resultCode;
    }

    /**
     * Empties the stored contact table. The return value is false when nothing was there to
     * delete.
     */
    public boolean deleteAllContacts() {
        return database.delete("tbl_all_contacts", null, null) > 0;
    }

    /**
     * Maps to tbl_contacts, where the number parameter is written to the column named contactmo
     * and is_visible is stored as an integer.
     */
    private ContentValues buildContactRowValues(String contact_id,
                                                String contact_msisdn,
                                                String contact_name,
                                                String contact_image,
                                                String contact_image_thumb,
                                                String contact_xmpp_server,
                                                String contact_xmpp_port,
                                                String contact_voip_server,
                                                String contact_voip_port,
                                                String contact_idhandset,
                                                String contact_status,
                                                int is_visible) {
        ContentValues cv = new ContentValues();

        cv.put("contactid", contact_id);
        cv.put("contactmo", contact_msisdn);
        cv.put("name", contact_name);
        cv.put("imageurl", contact_image);
        cv.put("thumburl", contact_image_thumb);
        cv.put("xmppserver", contact_xmpp_server);
        cv.put("xmppport", contact_xmpp_port);
        cv.put("voip_server", contact_voip_server);
        cv.put("voip_port", contact_voip_port);
        cv.put("idhandset", contact_idhandset);
        cv.put("userstatus", contact_status);
        cv.put("is_visible", is_visible);

        return cv;
    }

    /**
     * Overwrites every column listed in the builder on the row whose _id equals rowId, so a null
     * argument writes NULL. The id is a long and is appended straight into the where clause.
     * Returns true when a row matched.
     */
    public boolean updateContact(long rowId,
                                 String contact_id,
                                 String user_msisdn,
                                 String contact_name,
                                 String contact_image,
                                 String contact_image_thumb,
                                 String contact_xmpp_server,
                                 String contact_xmpp_port,
                                 String contact_voip_server,
                                 String contact_voip_port,
                                 String contact_idhandset,
                                 String contact_status,
                                 int is_visible) {
        ContentValues cv = buildContactRowValues(contact_id,
                user_msisdn,
                contact_name,
                contact_image,
                contact_image_thumb,
                contact_xmpp_server,
                contact_xmpp_port,
                contact_voip_server,
                contact_voip_port,
                contact_idhandset,
                contact_status,
                is_visible);

        return database.update("tbl_contacts", cv, "_id=" + rowId, null) > 0;
    }

    /**
     * Renames a contact while keeping its other columns. It reads the existing row, copies each
     * stored value and writes them back with the new name. is_visible is written as 1 whatever
     * value was stored. Only the first row with this contactid is touched, and nothing happens if
     * none exists.
     */
    public void updateContactName(String contact_id, String contact_name) {
        Cursor current_row = queryContact(contact_id);
        if (current_row.moveToNext()) {
            // Column 0 is read as the row id, which relies on _id being the first column returned
            // by SELECT * on tbl_contacts.
            long rowId = current_row.getLong(0);

            String contact_mo = current_row.getString(current_row.getColumnIndex("contactmo"));

            String image = current_row.getString(current_row.getColumnIndex("imageurl"));
            String image_thumb = current_row.getString(current_row.getColumnIndex("thumburl"));

            String xmpp_server = current_row.getString(current_row.getColumnIndex("xmppserver"));
            String xmpp_port = current_row.getString(current_row.getColumnIndex("xmppport"));

            String voip_server = current_row.getString(current_row.getColumnIndex("voip_server"));
            String voip_port = current_row.getString(current_row.getColumnIndex("voip_port"));

            String idhandset = current_row.getString(current_row.getColumnIndex("idhandset"));
            String status = current_row.getString(current_row.getColumnIndex("userstatus"));

            updateContact(rowId,
                    contact_id,
                    contact_mo,
                    contact_name,
                    image,
                    image_thumb,
                    xmpp_server,
                    xmpp_port,
                    voip_server,
                    voip_port,
                    idhandset,
                    status,
                    1);
        }
        // Closed whether or not a row was found.
        current_row.close();
    }

    /**
     * Returns every column of the matching rows. The caller owns the cursor and must close it.
     */
    public Cursor queryContact(String contact_id) {
        return database.rawQuery("SELECT * FROM tbl_contacts WHERE contactid=?", new String[]{String.valueOf(contact_id)});
    }

    /**
     * Same statement as queryConversationRow and queryConversationCursor; all three return an open
     * cursor for the caller to close.
     */
    public Cursor queryConversationById(String conversation_id) {
        return database.rawQuery("SELECT * FROM tbl_conversations WHERE conversation_id=?", new String[]{String.valueOf(conversation_id)});
    }
    /**
     * Counts user rows with this id whose favorite flag equals 1, and returns true for any count
     * above zero. When the count query yields no row, the result stays false.
     */
    public Boolean isFavoriteUser(String user_id) {
        Boolean isFavorite=false;
        Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM users WHERE user_id=? AND user_isfavorite= 1", new String[]{String.valueOf(user_id)});
        if (cursor.moveToNext()) {
            isFavorite= cursor.getInt(0)>0;
        }
        cursor.close();
        return isFavorite;
    }

    /**
     * Starts from the localized "available" string and replaces it with the stored userstatus when
     * a contact row exists. A stored NULL status therefore comes back as null rather than the
     * default.
     */
    public String getContactStatus(String contactid, Context ctx) {
        String status = ctx.getString(R.string.available);
        Cursor cursor = database.rawQuery("SELECT userstatus" +
                " FROM tbl_contacts" +
                " WHERE contactid=?", new String[]{String.valueOf(contactid)});
        if (cursor.moveToNext()) {
            status = cursor.getString(0);
        }
        cursor.close();

        return status;
    }

    /**
     * The location value goes under the key LOCATION; SQLite column names are case-insensitive, so
     * this matches the column however its case is declared.
     */
    private ContentValues buildConversationValues(String conversation_id,
                                                  String conversation_name,
                                                  String conversation_device,
                                                  String conversation_image_url,
                                                  String conversation_server,
                                                  String conversation_chat,
                                                  String conversation_time,
                                                  String conversation_nrc,
                                                  String conversation_type,
                                                  String conversation_mo,
                                                  String conversation_voice_server,
                                                  String location,
                                                  String conversation_status) {
        ContentValues cv = new ContentValues();
        cv.put("conversation_id", conversation_id);
        cv.put("conversation_name", conversation_name);
        cv.put("conversation_device", conversation_device);
        cv.put("conversation_image_url", conversation_image_url);
        cv.put("conversation_server", conversation_server);
        cv.put("conversation_chat", conversation_chat);
        cv.put("conversation_time", conversation_time);
        cv.put("conversation_nrc", conversation_nrc);
        cv.put("conversation_type", conversation_type);
        cv.put("conversation_mo", conversation_mo);
        cv.put("conversation_voice_server", conversation_voice_server);
        cv.put("LOCATION", location);
        cv.put("conversation_status", conversation_status);

        return cv;
    }

    /**
     * Unlike updateConversation, location is stored as given here, so a null location becomes NULL
     * in the new row. Returns the row id or -1.
     */
    public long insertConversation(String conversation_id,
                                   String conversation_name,
                                   String conversation_device,
                                   String conversation_image_url,
                                   String conversation_server,
                                   String conversation_chat,
                                   String conversation_time,
                                   String conversation_nrc,
                                   String conversation_type,
                                   String conversation_mo,
                                   String conversation_voice_server,
                                   String location,
                                   String conversation_status) {
        long resultCode = -1;
        ContentValues cv = buildConversationValues(conversation_id,
                conversation_name,
                conversation_device,
                conversation_image_url,
                conversation_server,
                conversation_chat,
                conversation_time,
                conversation_nrc,
                conversation_type,
                conversation_mo,
                conversation_voice_server,
                location,
                conversation_status);

        resultCode = database.insert("tbl_conversations", null, cv);

        return resultCode;
    }

    public Cursor queryConversationRow(String conversation_id){
        return database.rawQuery("SELECT * FROM tbl_conversations" +
                " WHERE conversation_id=?", new String[]{String.valueOf(conversation_id)});
    }

    public Cursor queryConversationCursor(String conversation_id) {
        return database.rawQuery("SELECT * FROM tbl_conversations WHERE conversation_id=?", new String[]{String.valueOf(conversation_id)});
    }

    /**
     * Rewrites every conversation column on the row with this _id and returns true if a row
     * matched.
     */
    public boolean updateConversation(long rowId,
                                      String conversation_id,
                                      String conversation_name,
                                      String conversation_device,
                                      String conversation_image_url,
                                      String conversation_server,
                                      String conversation_chat,
                                      String conversation_time,
                                      String conversation_nrc,
                                      String conversation_type,
                                      String conversation_mo,
                                      String conversation_voice_server,
                                      String location,
                                      String conversation_status) {
        ContentValues cv = buildConversationValues(conversation_id,
                conversation_name,
                conversation_device,
                conversation_image_url,
                conversation_server,
                conversation_chat,
                conversation_time,
                conversation_nrc,
                conversation_type,
                conversation_mo,
                conversation_voice_server,
                location == null ? "" : location,
                conversation_status);

        return database.update("tbl_conversations", cv, "_id=" + rowId, null) > 0;
    }

    /**
     * Removes every conversation row. Returns false when the table was already empty.
     */
    public boolean deleteAllConversations() {
        return database.delete("tbl_conversations", null, null) > 0;
    }

    /**
     * A pending entry links a remote jid to one message id. Rows are later read back newest first
     * by queryPendingByRemoteJid and removed by id or by jid.
     */
    private ContentValues buildPendingValues(String remote_jid, String message_id) {
        ContentValues cv = new ContentValues();
        cv.put("remote_jid", remote_jid);
        cv.put("message_id", message_id);
        return cv;
    }

    /**
     * Returns the new pending row id, or -1 on insert error.
     */
    public long insertPending(String remote_jid, String message_id) {
        ContentValues cv = buildPendingValues(remote_jid, message_id);
        return database.insert("tbl_pending", null, cv);
    }

    /**
     * Nineteen chat columns. file_size and file_duration are stored from strings but read back
     * with getInt in toMessageObject, so they need numeric text for that read to give the intended
     * value.
     */
    private ContentValues buildChatValues(String remote_jid,
                                          String remote_name,
                                          String remote_device,
                                          String message_id,
                                          int from_me,
                                          String chat_type,
                                          String chat_body,
                                          int message_status,
                                          String file_name,
                                          String file_size,
                                          String file_link,
                                          String file_path,
                                          String file_duration,
                                          int file_status,
                                          String longitude,
                                          String latitude,
                                          String message_stanza,
                                          String delay_time,
                                          String date_time) {
        ContentValues cv = new ContentValues();
        cv.put("remote_jid", remote_jid);
        cv.put("name", remote_name);
        cv.put("device", remote_device);
        cv.put("message_id", message_id);
        cv.put("from_me", from_me);
        cv.put("chat_type", chat_type);
        cv.put("chat_body", chat_body);
        cv.put("message_status", message_status);
        cv.put("file_name", file_name);
        cv.put("file_size", file_size);
        cv.put("file_link", file_link);
        cv.put("file_path", file_path);
        cv.put("file_duration", file_duration);
        cv.put("file_status", file_status);
        cv.put("longitude", longitude);
        cv.put("latitude", latitude);
        cv.put("message_stanza", message_stanza);
        cv.put("delay_time", delay_time);
        cv.put("date_time", date_time);
        return cv;
    }

    /**
     * Inserts one chat row built by buildChatValues and returns its row id, or -1 on insert error.
     * hasChatMessage can be used first to check whether the pair of jid and message id is already
     * stored.
     */
    public long insertChat(String remote_jid,
                           String remote_name,
                           String remote_device,
                           String message_id,
                           int from_me,
                           String chat_type,
                           String chat_body,
                           int message_status,
                           String file_name,
                           String file_size,
                           String file_link,
                           String file_path,
                           String file_duration,
                           int file_status,
                           String longitude,
                           String latitude,
                           String message_stanza,
                           String delay_time,
                           String date_time) {
        long resultCode = -1;
        ContentValues cv = buildChatValues(remote_jid,
                remote_name,
                remote_device,
                message_id,
                from_me,
                chat_type,
                chat_body,
                message_status,
                file_name,
                file_size,
                file_link,
                file_path,
                file_duration,
                file_status,
                longitude,
                latitude,
                message_stanza,
                delay_time,
                date_time);

        resultCode = database.insert("tbl_chat", null, cv);

        return resultCode;
    }

    /**
     * Emoji rows carry an integer id, the unicode text and a date string.
     */
    private ContentValues buildRecentEmojiValues(int emoji_id,
                                                 String emoji_unicode,
                                                 String emoji_date) {
        ContentValues cv = new ContentValues();
        cv.put("emoji_id", emoji_id);
        cv.put("emoji_unicode", emoji_unicode);
        cv.put("emoji_date", emoji_date);

        return cv;
    }

    /**
     * Returns the new row id, or -1 if the insert fails.
     */
    public long insertRecentEmoji(int emoji_id,
                                  String emoji_unicode,
                                  String emoji_date) {
        long resultCode = -1;
        ContentValues cv = buildRecentEmojiValues(emoji_id,
                emoji_unicode,
                emoji_date);
        resultCode = database.insert("tbl_recent_emoji", null, cv);

        return resultCode;
    }

    /**
     * Replaces all three emoji columns on the row with this _id and returns true if a row matched.
     */
    public boolean updateRecentEmoji(long rowId,
                                     int emoji_id,
                                     String emoji_unicode,
                                     String emoji_date) {
        ContentValues cv = buildRecentEmojiValues(emoji_id, emoji_unicode, emoji_date);

        return database.update("tbl_recent_emoji", cv, "_id=" + rowId, null) > 0;

    }

    /**
     * Both the remote jid and the message id must match the same row for this to return true.
     */
    public boolean hasChatMessage(String remote_jid, String messageId) {
        boolean hasMessage = false;
        Cursor cursor = database.rawQuery("SELECT COUNT(*) from tbl_chat" +
                " where remote_jid = ? and message_id = ?", new String[]{String.valueOf(remote_jid), String.valueOf(messageId)});
        if (cursor.moveToNext()) {
            hasMessage = cursor.getInt(0) > 0;
        }
        cursor.close();

        return hasMessage;
    }

    /**
     * Every chat column is rewritten, so callers pass the current value for each field they are
     * not changing. The update count is ignored, so a missing rowId produces no error and no
     * change.
     */
    public void updateChat(long rowId,
                           String remote_jid,
                           String remote_name,
                           String remote_device,
                           String message_id,
                           int from_me,
                           String chat_type,
                           String chat_body,
                           int message_status,
                           String file_name,
                           String file_size,
                           String file_link,
                           String file_path,
                           String file_duration,
                           int file_status,
                           String longitude,
                           String latitude,
                           String message_stanza,
                           String delay_time,
                           String date_time) {
        ContentValues cv = new ContentValues();

        cv.put("remote_jid", remote_jid);
        cv.put("name", remote_name);
        cv.put("device", remote_device);
        cv.put("message_id", message_id);
        cv.put("from_me", from_me);
        cv.put("chat_type", chat_type);
        cv.put("chat_body", chat_body);
        cv.put("message_status", message_status);
        cv.put("file_name", file_name);
        cv.put("file_size", file_size);
        cv.put("file_link", file_link);
        cv.put("file_path", file_path);
        cv.put("file_duration", file_duration);
        cv.put("file_status", file_status);
        cv.put("longitude", longitude);
        cv.put("latitude", latitude);
        cv.put("message_stanza", message_stanza);
        cv.put("delay_time", delay_time);
        cv.put("date_time", date_time);

        database.update("tbl_chat", cv, "_id=" + rowId, null);
    }

    /**
     * Moves a run of outgoing messages in one conversation to a new state and returns the ids it
     * changed. It first finds the row id of messageId, then selects outgoing rows for remoteJid
     * with _id at most that id, a file status in the four finished-or-not-a-file states, and the
     * status that precedes the target state. Example: outgoing rows 5 and 7 are SERVER_DELIVERED
     * and messageId is row 7, so CONTACT_DELIVERED updates both and returns their message ids.
     */
    public ArrayList<String> resetMessageStatus(String messageId, MessageObject.MessageState state, String remoteJid){

        ArrayList<String> list = new ArrayList();

        try {

            // Only the first row with this message id sets the cut-off. If none is found the id
            // stays 0, and only rows with _id at most 0 can be selected.
            Cursor cursor1 = database.rawQuery("SELECT * FROM tbl_chat WHERE message_id =?", new String[]{String.valueOf(messageId)});
            int id = 0;
            if (cursor1.moveToNext()) {
               id = cursor1.getInt(0);
            }
            cursor1.close();

            Cursor cur = null;
            // The target state decides which earlier status qualifies for the step:
            // server-delivered for contact-delivered, contact-delivered for read, and not-sent for
            // the remaining four states.
            if (state.equals(MessageObject.MessageState.CONTACT_DELIVERED)) {
                // mark server-delivered messages up to this one as delivered to the contact
                cur = database.rawQuery("SELECT * FROM tbl_chat" +
                        " WHERE message_status =" + MessageObject.MessageState.SERVER_DELIVERED.ordinal() +
                        " AND from_me=" + ChatActivity.Type.sent.ordinal() +
                        " AND remote_jid=?" +
                        " AND (file_status = " + ChatBaseAdapter.FileStatus.NOT_FILE.ordinal() +
                        " OR file_status = " + ChatBaseAdapter.FileStatus.FILE_COMPLETED.ordinal() +
                        " OR file_status = " + ChatBaseAdapter.FileStatus.FILE_PLAYING.ordinal() +
                        " OR file_status = " + ChatBaseAdapter.FileStatus.FILE_PAUSED.ordinal() + ")" +
                        "  AND _id<=" + id, new String[]{String.valueOf(remoteJid)});

            } else if (state.equals(MessageObject.MessageState.CONTACT_READ)) {
                // mark contact-delivered messages up to this one as read
                cur = database.rawQuery("SELECT * FROM tbl_chat" +
                        " WHERE message_status =" + MessageObject.MessageState.CONTACT_DELIVERED.ordinal() +
                        " AND from_me=" + ChatActivity.Type.sent.ordinal() +
                        " AND remote_jid=?" +
                        " AND (file_status = " + ChatBaseAdapter.FileStatus.NOT_FILE.ordinal() +
                        " OR file_status = " + ChatBaseAdapter.FileStatus.FILE_COMPLETED.ordinal() +
                        " OR file_status = " + ChatBaseAdapter.FileStatus.FILE_PLAYING.ordinal() +
                        " OR file_status = " + ChatBaseAdapter.FileStatus.FILE_PAUSED.ordinal() + ")" +
                        "  AND _id<=" + id, new String[]{String.valueOf(remoteJid)});
            } else if(state.equals(MessageObject.MessageState.SERVER_DELIVERED)
                    || state.equals(MessageObject.MessageState.CONTACT_BLOCKED)
                    || state.equals(MessageObject.MessageState.CONTACT_CHAT_OFF)
                    || state.equals(MessageObject.MessageState.CONTACT_NOT_FOUND)
                    ) {
                // SERVER_DELIVERED and the three contact failure states all take rows from
                // NOT_SENT, so a failure report marks each earlier unsent outgoing message with
                // that failure.
                cur = database.rawQuery("SELECT * FROM tbl_chat" +
                        " WHERE message_status =" + MessageObject.MessageState.NOT_SENT.ordinal() +
                        " AND from_me=" + ChatActivity.Type.sent.ordinal() +
                        " AND remote_jid=?" +
                        " AND (file_status = " + ChatBaseAdapter.FileStatus.NOT_FILE.ordinal() +
                        " OR file_status = " + ChatBaseAdapter.FileStatus.FILE_COMPLETED.ordinal() +
                        " OR file_status = " + ChatBaseAdapter.FileStatus.FILE_PLAYING.ordinal() +
                        " OR file_status = " + ChatBaseAdapter.FileStatus.FILE_PAUSED.ordinal() + ")" +
                        "  AND _id<=" + id, new String[]{String.valueOf(remoteJid)});
            }

            // For any state outside the three branches cur stays null; the exception this raises
            // is caught below.
            while (cur.moveToNext()) {
                list.add(cur.getString(cur.getColumnIndex("message_id")));
                // Only message_status changes, to the target state's ordinal. Every other column
                // is copied from the row so updateChat keeps it.
                updateChat(cur.getLong(0),
                        cur.getString(cur.getColumnIndex("remote_jid")),
                        cur.getString(cur.getColumnIndex("name")),
                        cur.getString(cur.getColumnIndex("device")),
                        cur.getString(cur.getColumnIndex("message_id")),
                        cur.getInt(cur.getColumnIndex("from_me")),
                        cur.getString(cur.getColumnIndex("chat_type")),
                        cur.getString(cur.getColumnIndex("chat_body")),
                        state.ordinal(),
                        cur.getString(cur.getColumnIndex("file_name")),
                        cur.getString(cur.getColumnIndex("file_size")),
                        cur.getString(cur.getColumnIndex("file_link")),
                        cur.getString(cur.getColumnIndex("file_path")),
                        cur.getString(cur.getColumnIndex("file_duration")),
                        cur.getInt(cur.getColumnIndex("file_status")),
                        cur.getString(cur.getColumnIndex("longitude")),
                        cur.getString(cur.getColumnIndex("latitude")),
                        cur.getString(cur.getColumnIndex("message_stanza")),
                        cur.getString(cur.getColumnIndex("delay_time")),
                        cur.getString(cur.getColumnIndex("date_time")));
            }
            cur.close();
        }catch (Exception e){
            // Any exception lands here and messageId is appended to the list. Ids added and rows
            // updated before the failure remain, since no transaction wraps this work.
            list.add(messageId);
        }

        return list;
    }

    /**
     * Removes each message of the conversation one row at a time by _id. moveToFirst handles the
     * first row and the loop the rest, so an empty result deletes nothing.
     */
    public void deleteChatByRemoteJid(String remoteJid) {
        Cursor cursor = database.rawQuery("SELECT * FROM tbl_chat WHERE remote_jid =?", new String[]{String.valueOf(remoteJid)});
        if (cursor.moveToFirst()) {
            database.delete("tbl_chat", "_id=" + cursor.getLong(cursor
                    .getColumnIndex("_id")), null);
            while (cursor.moveToNext()) {
                database.delete("tbl_chat", "_id=" + cursor.getLong(cursor
                        .getColumnIndex("_id")), null);
            }
        }
        cursor.close();
    }

    /**
     * Deletes every pending row for this jid by iterating the matches and removing each by _id.
     */
    public void deletePendingByRemoteJid(String remoteJid) {
        Cursor cursor = database.rawQuery("SELECT * FROM tbl_pending WHERE remote_jid =?", new String[]{String.valueOf(remoteJid)});
        while (cursor.moveToNext()) {
            database.delete("tbl_pending", "_id=" + cursor.getLong(cursor
                    .getColumnIndex("_id")), null);
        }
        cursor.close();
    }

    /**
     * Deletes each conversation row with this id, one by one by _id. Nothing happens when none
     * match.
     */
    public void deleteConversationById(String conversation_id) {
        Cursor cursor = database.rawQuery("SELECT * FROM tbl_conversations WHERE conversation_id =?", new String[]{String.valueOf(conversation_id)});
        if (cursor.moveToFirst()) {
            database.delete("tbl_conversations", "_id=" + cursor.getLong(cursor
                    .getColumnIndex("_id")), null);

            while (cursor.moveToNext()) {
                database.delete("tbl_conversations", "_id=" + cursor.getLong(cursor
                        .getColumnIndex("_id")), null);
            }
        }
        cursor.close();
    }

    /**
     * Empties tbl_chat. Returns true only if rows were removed.
     */
    public boolean deleteAllChats() {
        return database.delete("tbl_chat", null, null) > 0;
    }

    /**
     * Empties tbl_pending. Returns true only if rows were removed.
     */
    public boolean deleteAllPending() {
        return database.delete("tbl_pending", null, null) > 0;
    }

    /**
     * Deletes every chat row carrying this message id, not just the first.
     */
    public void deleteChatByMessageId(String message_id) {
        Cursor cursor = database.rawQuery("SELECT * FROM tbl_chat WHERE message_id =?", new String[]{String.valueOf(message_id)});

        while (cursor.moveToNext()) {
            database.delete("tbl_chat", "_id=" + cursor.getLong(cursor
                    .getColumnIndex("_id")), null);
        }
        cursor.close();
    }

    /**
     * Sets file_link and file_status on the first row with this message id by rewriting the whole
     * row through updateChat. No row means no change.
     */
    public void updateFileLinkAndStatus(String message_id, ChatBaseAdapter.FileStatus status, String file_link) {
        Cursor cur = database.rawQuery("SELECT * FROM tbl_chat WHERE message_id =?", new String[]{String.valueOf(message_id)});
        if (cur.moveToNext()) {
            updateChat(cur.getLong(0), cur.getString(cur.getColumnIndex("remote_jid")),
                    cur.getString(cur.getColumnIndex("name")),
                    cur.getString(cur.getColumnIndex("device")),
                    cur.getString(cur.getColumnIndex("message_id")),
                    cur.getInt(cur.getColumnIndex("from_me")),
                    cur.getString(cur.getColumnIndex("chat_type")),
                    cur.getString(cur.getColumnIndex("chat_body")),
                    cur.getInt(cur.getColumnIndex("message_status")),
                    cur.getString(cur.getColumnIndex("file_name")),
                    cur.getString(cur.getColumnIndex("file_size")),
                    file_link,
                    cur.getString(cur.getColumnIndex("file_path")),
                    cur.getString(cur.getColumnIndex("file_duration")),
                    status.ordinal(),
                    cur.getString(cur.getColumnIndex("longitude")),
                    cur.getString(cur.getColumnIndex("latitude")),
                    cur.getString(cur.getColumnIndex("message_stanza")),
                    cur.getString(cur.getColumnIndex("delay_time")),
                    cur.getString(cur.getColumnIndex("date_time")));

        }
        cur.close();
    }

    /**
     * Replaces only file_status, keeping the stored link and path. The finally block closes the
     * cursor even if a column read or the update throws.
     */
    public void updateFileStatus(String message_id, ChatBaseAdapter.FileStatus status) {
        Cursor cur = database.rawQuery("SELECT * FROM tbl_chat WHERE message_id =?", new String[]{String.valueOf(message_id)});
        try {
            if (cur.moveToNext()) {
                updateChat(cur.getLong(0), cur.getString(cur.getColumnIndex("remote_jid")),
                        cur.getString(cur.getColumnIndex("name")),
                        cur.getString(cur.getColumnIndex("device")),
                        cur.getString(cur.getColumnIndex("message_id")),
                        cur.getInt(cur.getColumnIndex("from_me")),
                        cur.getString(cur.getColumnIndex("chat_type")),
                        cur.getString(cur.getColumnIndex("chat_body")),
                        cur.getInt(cur.getColumnIndex("message_status")),
                        cur.getString(cur.getColumnIndex("file_name")),
                        cur.getString(cur.getColumnIndex("file_size")),
                        cur.getString(cur.getColumnIndex("file_link")),
                        cur.getString(cur.getColumnIndex("file_path")),
                        cur.getString(cur.getColumnIndex("file_duration")),
                        status.ordinal(),
                        cur.getString(cur.getColumnIndex("longitude")),
                        cur.getString(cur.getColumnIndex("latitude")),
                        cur.getString(cur.getColumnIndex("message_stanza")),
                        cur.getString(cur.getColumnIndex("delay_time")),
                        cur.getString(cur.getColumnIndex("date_time")));
            }
        } finally {
            if (cur != null) cur.close();
        }
    }

    /**
     * Like updateFileLinkAndStatus but replaces file_path instead of file_link, together with the
     * status.
     */
    public void updateFilePathAndStatus(String message_id, ChatBaseAdapter.FileStatus status, String file_path) {
        Cursor cur = database.rawQuery("SELECT * FROM tbl_chat WHERE message_id =?", new String[]{String.valueOf(message_id)});
        if (cur.moveToNext()) {
            updateChat(cur.getLong(0), cur.getString(cur.getColumnIndex("remote_jid")),
                    cur.getString(cur.getColumnIndex("name")),
                    cur.getString(cur.getColumnIndex("device")),
                    cur.getString(cur.getColumnIndex("message_id")),
                    cur.getInt(cur.getColumnIndex("from_me")),
                    cur.getString(cur.getColumnIndex("chat_type")),
                    cur.getString(cur.getColumnIndex("chat_body")),
                    cur.getInt(cur.getColumnIndex("message_status")),
                    cur.getString(cur.getColumnIndex("file_name")),
                    cur.getString(cur.getColumnIndex("file_size")),
                    cur.getString(cur.getColumnIndex("file_link")),
                    file_path,
                    cur.getString(cur.getColumnIndex("file_duration")),
                    status.ordinal(),
                    cur.getString(cur.getColumnIndex("longitude")),
                    cur.getString(cur.getColumnIndex("latitude")),
                    cur.getString(cur.getColumnIndex("message_stanza")),
                    cur.getString(cur.getColumnIndex("delay_time")),
                    cur.getString(cur.getColumnIndex("date_time")));

        }
        cur.close();
    }

    /**
     * Lists outgoing NOT_SENT messages across all conversations whose file status is NOT_FILE,
     * FILE_COMPLETED, FILE_PLAYING or FILE_PAUSED. The caller closes the cursor.
     */
    public Cursor queryUnsentChats() {
        return database.rawQuery("SELECT * FROM tbl_chat" +
                " WHERE message_status= " + MessageObject.MessageState.NOT_SENT.ordinal() +
                " AND from_me = " + ChatActivity.Type.sent.ordinal() +
                " AND (file_status = " + ChatBaseAdapter.FileStatus.NOT_FILE.ordinal() +
                " OR file_status = " + ChatBaseAdapter.FileStatus.FILE_COMPLETED.ordinal() +
                " OR file_status = " + ChatBaseAdapter.FileStatus.FILE_PLAYING.ordinal() +
                " OR file_status = " + ChatBaseAdapter.FileStatus.FILE_PAUSED.ordinal() + ")", null);
    }

    /**
     * Builds a MessageObject from the cursor's current row, which the caller must already have
     * positioned. The jid gets "@" plus host appended, and a NULL name becomes an empty string
     * before unescaping. date_time is parsed with Long.parseLong, so non-numeric or NULL text
     * throws NumberFormatException. The constants 0, 0.0F and 0 are passed unchanged for three
     * constructor arguments.
     */
    public MessageObject toMessageObject(Cursor cur, String host) {
        MessageObject msgObject = new MessageObject(
                cur.getString(cur.getColumnIndex("remote_jid")) + "@" + host,
                AppHelper.unescapeSpecialChars(cur.getString(cur.getColumnIndex("name")) != null ? cur.getString(cur.getColumnIndex("name")) : ""),
                AppHelper.unescapeSpecialChars(cur.getString(cur.getColumnIndex("chat_body"))),
                AppHelper.unescapeSpecialChars(cur.getString(cur.getColumnIndex("file_path"))),
                AppHelper.formatDateTime(Long.parseLong(cur.getString(cur.getColumnIndex("date_time")))),
                cur.getString(cur.getColumnIndex("file_link")),
                cur.getString(cur.getColumnIndex("message_id")),
                cur.getInt(cur.getColumnIndex("file_status")),
                cur.getInt(cur.getColumnIndex("message_status")),
                0,
                cur.getInt(cur.getColumnIndex("file_size")),
                cur.getInt(cur.getColumnIndex("file_duration")),
                0.0F,
                0,
                getMessageTypeOfChatType(cur.getString(cur.getColumnIndex("chat_type"))),
                cur.getString(cur.getColumnIndex("message_stanza")));

        return msgObject;
    }

    /**
     * Left and right row types collapse to one message type. For example, the string form of
     * RIGHT_CHAT_IMAGE returns MessageType.IMAGE.ordinal(). Strings matching no row type fall
     * through to FILE, while a null chat_type throws, because equals is called on it.
     */
    public int getMessageTypeOfChatType(String chat_type) {
        if (chat_type.equals(ChatBaseAdapter.RowType.LEFT_CHAT_TEXT.toString())
                || chat_type.equals(ChatBaseAdapter.RowType.RIGHT_CHAT_TEXT.toString())) {
            return MessageObject.MessageType.TEXT.ordinal();
        } else if (chat_type.equals(ChatBaseAdapter.RowType.LEFT_CHAT_IMAGE.toString())
                || chat_type.equals(ChatBaseAdapter.RowType.RIGHT_CHAT_IMAGE.toString())) {
            return MessageObject.MessageType.IMAGE.ordinal();
        } else if (chat_type.equals(ChatBaseAdapter.RowType.LEFT_CHAT_RECORD.toString())
                || chat_type.equals(ChatBaseAdapter.RowType.RIGHT_CHAT_RECORD.toString())) {
            return MessageObject.MessageType.RECORDER.ordinal();
        } else if (chat_type.equals(ChatBaseAdapter.RowType.LEFT_CHAT_AUDIO.toString())
                || chat_type.equals(ChatBaseAdapter.RowType.RIGHT_CHAT_AUDIO.toString())) {
            return MessageObject.MessageType.AUDIO.ordinal();
        } else if (chat_type.equals(ChatBaseAdapter.RowType.LEFT_CHAT_VIDEO.toString())
                || chat_type.equals(ChatBaseAdapter.RowType.RIGHT_CHAT_VIDEO.toString())) {
            return MessageObject.MessageType.VIDEO.ordinal();
        } else if (chat_type.equals(ChatBaseAdapter.RowType.LEFT_CHAT_LOCATION.toString())
                || chat_type.equals(ChatBaseAdapter.RowType.RIGHT_CHAT_LOCATION.toString())) {
            return MessageObject.MessageType.LOCATION.ordinal();
        } else if (chat_type.equals(ChatBaseAdapter.RowType.LEFT_CHAT_FILE.toString())
                || chat_type.equals(ChatBaseAdapter.RowType.RIGHT_CHAT_FILE.toString())) {
            return MessageObject.MessageType.FILE.ordinal();
        }
        // Reached for any chat_type string not matched above, so unknown types are treated as
        // files.
        return MessageObject.MessageType.FILE.ordinal();
    }

    /**
     * Deletes one pending row by _id. Returns true if it existed.
     */
    public boolean deletePendingById(long rowId) {
        return database.delete("tbl_pending", "_id=" + rowId, null) > 0;
    }

    /**
     * Precondition: a row with this message id must exist. The moveToFirst result is not checked,
     * so on an empty cursor the getString calls throw. Callers index the result by position: name,
     * file_path, message_id, chat_type, date_time, remote_jid.
     */
    public String[] getMessageDetails(String message_id) {
        Cursor cursor = database.rawQuery("SELECT * FROM tbl_chat WHERE message_id=?", new String[]{String.valueOf(message_id)});
        cursor.moveToFirst();
        String[] details = {cursor.getString(cursor.getColumnIndex("name")),
                cursor.getString(cursor.getColumnIndex("file_path")),
                cursor.getString(cursor.getColumnIndex("message_id")),
                cursor.getString(cursor.getColumnIndex("chat_type")),
                cursor.getString(cursor.getColumnIndex("date_time")),
                cursor.getString(cursor.getColumnIndex("remote_jid"))};

        cursor.close();
        return details;
    }

    /**
     * Returns a conversation's messages except text and location rows, leaving image, audio,
     * record, video, file and any unrecognized types. The row type strings are embedded in quotes
     * and the jid is bound as a parameter.
     */
    public Cursor queryNonTextChats(String remoteJid) {
        return database.rawQuery("SELECT * FROM tbl_chat" +
                " WHERE remote_jid=?" +
                " AND chat_type<>'" + ChatBaseAdapter.RowType.LEFT_CHAT_TEXT.toString() + "'" +
                " AND chat_type<>'" + ChatBaseAdapter.RowType.RIGHT_CHAT_TEXT.toString() + "'" +
                " AND chat_type<>'" + ChatBaseAdapter.RowType.RIGHT_CHAT_LOCATION.toString() + "'" +
                " AND chat_type<>'" + ChatBaseAdapter.RowType.LEFT_CHAT_LOCATION.toString() + "'", new String[]{String.valueOf(remoteJid)});

    }

    /**
     * Number of chat rows stored for this jid, or 0 when the count query yields no row.
     */
    public int countChatsByRemoteJid(String remoteJid) {
        int count = 0;
        Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM tbl_chat WHERE remote_jid=?", new String[]{String.valueOf(remoteJid)});
        if (cursor.moveToNext()) {
            count = cursor.getInt(0);
        }
        cursor.close();

        return count;
    }

    /**
     * Static, so it can be called without getInstance. It relies on the class load having opened
     * the shared handle.
     */
    public static boolean hasConversationById(String conversation_id) {
        boolean hasConversation = false;
        Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM tbl_conversations" +
                " WHERE conversation_id=?", new String[]{String.valueOf(conversation_id)});
        if (cursor.moveToNext()) {
            hasConversation = cursor.getInt(0) > 0;
        }
        cursor.close();
        return hasConversation;
    }

    /**
     * Pages through a conversation in ascending date_time order using SQLite's "LIMIT offset,
     * count" form. Example: messageCount 100, page 2, pageSize 20 gives offset 60, so rows 61 to
     * 80 come back. When page times pageSize exceeds messageCount the offset goes negative, which
     * SQLite treats as zero.
     */
    public Cursor queryChatPage(String roomId, int pageSize, int page, int oldMessagesCount, int messageCount) {
        return database.rawQuery("SELECT * FROM tbl_chat WHERE remote_jid=? ORDER BY " +
                "date_time LIMIT (" + messageCount + "-(" + page + "*" + pageSize + ")),"
                + pageSize, new String[]{String.valueOf(roomId)});
    }

    /**
     * All messages of one conversation in storage order. The caller closes the cursor.
     */
    public Cursor queryChatByRemoteJid(String roomId) {
        return database.rawQuery("SELECT * FROM tbl_chat WHERE remote_jid=?", new String[]{String.valueOf(roomId)});
    }

    /**
     * Clears chat, conversation, emoji, pending and tbl_contacts rows. The two contact sync tables
     * and users are left as they are. Each delete runs on its own, so a failure part way leaves
     * the earlier tables already emptied.
     */
    public void clearAllTables() {
        database.delete("tbl_chat", null, null);
        database.delete("tbl_conversations", null, null);
        database.delete("tbl_recent_emoji", null, null);
        database.delete("tbl_pending", null, null);
        database.delete("tbl_contacts", null, null);
    }

    /**
     * Newest pending entries first, by descending _id.
     */
    public Cursor queryPendingByRemoteJid(String remoteJid) {
        return database.rawQuery("SELECT * FROM tbl_pending WHERE remote_jid=?" +
                " ORDER BY _id DESC", new String[]{String.valueOf(remoteJid)});
    }

    /**
     * Counts all pending rows across conversations. The null checks guard the cursor before it is
     * read and closed.
     */
    public static int countPendingMessages() {
        int count = 0;
        Cursor cursor = database.rawQuery("select count(*) from tbl_pending", null);
        if (cursor != null) {
            cursor.moveToFirst();
            count = cursor.getInt(0);
        }
        if (cursor != null) {
            cursor.close();
        }

        return count;
    }

    /**
     * Looks up the row for the jid and message id pair and reports whether its chat_type maps to
     * TEXT. False when no row matches.
     */
    public boolean isTextMessage(String remoteJid, String messageId) {
        boolean is_text = false;
        Cursor cursor = database.rawQuery("select * from tbl_chat where remote_jid = ? and message_id = ?", new String[]{String.valueOf(remoteJid), String.valueOf(messageId)});
        if (cursor.moveToNext()) {
            is_text = getMessageTypeOfChatType(cursor.getString(cursor.getColumnIndex("chat_type"))) == MessageObject.MessageType.TEXT.ordinal();
        }
        cursor.close();
        return is_text;
    }

    /**
     * Replaces file_link and message_stanza on the first row with this message id and keeps the
     * file status and all other columns.
     */
    public void updateChatFileLinkAndStanza(String message_id, String stanza, String link) {
        Cursor cur = database.rawQuery("SELECT * FROM tbl_chat WHERE message_id =?", new String[]{String.valueOf(message_id)});
        if (cur.moveToNext()) {
            updateChat(cur.getLong(0), cur.getString(cur.getColumnIndex("remote_jid")),
                    cur.getString(cur.getColumnIndex("name")),
                    cur.getString(cur.getColumnIndex("device")),
                    cur.getString(cur.getColumnIndex("message_id")),
                    cur.getInt(cur.getColumnIndex("from_me")),
                    cur.getString(cur.getColumnIndex("chat_type")),
                    cur.getString(cur.getColumnIndex("chat_body")),
                    cur.getInt(cur.getColumnIndex("message_status")),
                    cur.getString(cur.getColumnIndex("file_name")),
                    cur.getString(cur.getColumnIndex("file_size")),
                    link,
                    cur.getString(cur.getColumnIndex("file_path")),
                    cur.getString(cur.getColumnIndex("file_duration")),
                    cur.getInt(cur.getColumnIndex("file_status")),
                    cur.getString(cur.getColumnIndex("longitude")),
                    cur.getString(cur.getColumnIndex("latitude")),
                    stanza,
                    cur.getString(cur.getColumnIndex("delay_time")),
                    cur.getString(cur.getColumnIndex("date_time")));
        }
        cur.close();
    }

    /**
     * Moves every message from one jid to another inside a single transaction. The cursor is
     * opened before the transaction starts.
     */
    public void updateChatRemoteJid(String oldRemoteJid, String newRemoteJid) {
        Cursor cursor = database.rawQuery("SELECT * FROM tbl_chat WHERE remote_jid =?", new String[]{String.valueOf(oldRemoteJid)});
        try {
            beginTransaction();
            while (cursor.moveToNext()) {
                updateChat(cursor.getLong(0), newRemoteJid,
                        cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getString(cursor.getColumnIndex("device")),
                        cursor.getString(cursor.getColumnIndex("message_id")),
                        cursor.getInt(cursor.getColumnIndex("from_me")),
                        cursor.getString(cursor.getColumnIndex("chat_type")),
                        cursor.getString(cursor.getColumnIndex("chat_body")),
                        cursor.getInt(cursor.getColumnIndex("message_status")),
                        cursor.getString(cursor.getColumnIndex("file_name")),
                        cursor.getString(cursor.getColumnIndex("file_size")),
                        cursor.getString(cursor.getColumnIndex("file_link")),
                        cursor.getString(cursor.getColumnIndex("file_path")),
                        cursor.getString(cursor.getColumnIndex("file_duration")),
                        cursor.getInt(cursor.getColumnIndex("file_status")),
                        cursor.getString(cursor.getColumnIndex("longitude")),
                        cursor.getString(cursor.getColumnIndex("latitude")),
                        cursor.getString(cursor.getColumnIndex("message_stanza")),
                        cursor.getString(cursor.getColumnIndex("delay_time")),
                        cursor.getString(cursor.getColumnIndex("date_time")));
            }

            // Reached only if every row updated without throwing. A caught exception skips this
            // mark, so endTransaction rolls back all updates from this call and the caller gets no
            // signal.
            setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            endTransaction();
            cursor.close();
        }
    }

    /**
     * Selects temp contacts whose contactid has a stored row with the same mobile but a different
     * name. The where clause on M.name drops rows with no stored match, because comparing NULL is
     * never true, so the left join acts like an inner join here.
     */
    String mismatchedContactsQuery =
            "SELECT T.name, T.mobile FROM tbl_contacts_temp AS T LEFT JOIN " +
                    "tbl_all_contacts AS M on M.contactid= T.contactid where M.name <> T.name and T.mobile = M.mobile";

    /**
     * Total rows in the stored contact table. Used as a plain count with no filter.
     */
    public int countAllContacts() {
        Cursor cursor = database.rawQuery("select count(*) from tbl_all_contacts", null);
        cursor.moveToFirst();
        int allContactsCount = cursor.getInt(0);
        cursor.close();

        return allContactsCount;

    }

    /**
     * Temp rows with no stored row sharing their contactid; the trailing constant 0 is an extra
     * result column. Example: temp holds contactids 1 and 2 and the stored table holds only 1, so
     * the cursor returns the row for 2.
     */
    public Cursor queryNewContacts(){
        String query =
                "SELECT T.name, T.mobile, T.contactid, 0 FROM tbl_contacts_temp AS T LEFT JOIN " +
                        "tbl_all_contacts AS M on M.contactid= T.contactid where M.mobile is NULL";
        return database.rawQuery(query , null);
    }

    /**
     * Copies every temp-only contact into the stored table and returns them as Contact objects
     * holding name and number. It should run after loadPhoneContacts has filled the temp table, or
     * it finds nothing new.
     */
    public ArrayList<Contact> importNewContacts(){

        ArrayList<Contact> contacts=new ArrayList<>();

        Logger.debug("insertNewContacts:: start");
        Cursor cursor = queryNewContacts();
        Logger.debug("insertNewContacts:: "+cursor.getCount());

        while (cursor.moveToNext()) {

            // The contactid is concatenated with an empty string, so a NULL id is stored as the
            // text "null". The mobile is trimmed for storage, which needs it non-null;
            // loadPhoneContacts skips null numbers before they reach the temp table.
            getInstance().insertContact(cursor.getString(cursor.getColumnIndex("contactid"))+"",cursor.getString(cursor.getColumnIndex("name"))
                    ,cursor.getString(cursor.getColumnIndex("mobile")).trim());

            Contact contact=new Contact();
            contact.setName(cursor.getString(cursor.getColumnIndex("name")));
            // The returned Contact keeps the untrimmed mobile, while the stored row holds the
            // trimmed one.
            contact.setContactMsisdn(cursor.getString(cursor.getColumnIndex("mobile")));

            contacts.add(contact);

        }
        if(cursor!=null){
            cursor.close();
        }

        Logger.debug("insertNewContacts:: finish");

        return contacts;
    }

    /**
     * Stored contacts whose contactid no longer appears in the temp table. Read this before
     * deleteRemovedContacts, which removes exactly these rows.
     */
    public Cursor queryRemovedContacts() {
        String query =
                "SELECT T.name, T.mobile, T.contactid, 0 FROM tbl_all_contacts AS T LEFT JOIN " +
                        "tbl_contacts_temp AS M on M.contactid = T.contactid where M.mobile is NULL ";

        return database.rawQuery(query, null);
    }

    /**
     * Deletion matches on mobile. The subquery collects the mobiles of stored rows whose contactid
     * has no temp row, and every stored row with one of those mobiles is deleted.
     */
    public void deleteRemovedContacts(){
        String query = "delete from tbl_all_contacts where mobile IN (" + "SELECT T.mobile FROM tbl_all_contacts AS T LEFT JOIN " +
                "tbl_contacts_temp AS M on M.contactid= T.contactid where M.mobile is NULL)";

        ChatDatabase.database.execSQL(query);
    }

    /**
     * Runs the shared mismatch query. The result has only name and mobile columns, both taken from
     * the temp table.
     */
    public Cursor queryMismatchedTempContacts(){

        return database.rawQuery(this.mismatchedContactsQuery,null);
    }

    /**
     * For each temp contact whose name differs from the stored row with the same contactid and
     * mobile, it rewrites the name on every stored row holding that mobile. It returns those
     * contacts with their new names.
     */
    public ArrayList<Contact> updateMismatchedContactNames(){

        ArrayList<Contact> contacts = new ArrayList<>();
         Cursor cursor = queryMismatchedTempContacts();

        while (cursor.moveToNext()){
            long row_id=cursor.getLong(0);
            String temp_contact_name= cursor.getString(cursor.getColumnIndex("name"));
            String temp_contact_mobile= cursor.getString(cursor.getColumnIndex("mobile"));
            Contact contact =new Contact();
            contact.setContactMsisdn(cursor.getString(cursor.getColumnIndex("mobile")));
            contact.setName(cursor.getString(cursor.getColumnIndex("name")));

            contacts.add(contact);

            // A second cursor runs per mismatch and is closed before the next one, so two cursors
            // are open at a time at most.
            Cursor c = database.rawQuery("SELECT * FROM tbl_all_contacts where mobile = ?", new String[]{String.valueOf(temp_contact_mobile)});

            while (c.moveToNext()){
                long all_msisdn_row_id = c.getLong(0);

                ContentValues cv = new ContentValues();
                cv.put("name", temp_contact_name);
                cv.put("mobile", temp_contact_mobile);

                // Writes both name and mobile, but the mobile value is the one matched on, so only
                // the name actually changes.
                database.update("tbl_all_contacts", cv, "_id=" + all_msisdn_row_id, null);
            }
            c.close();
        }
        cursor.close();
        return contacts;
    }

    /**
     * Lists removed contacts from queryRemovedContacts and skips rows lacking a name or a number.
     */
    public ArrayList<Contact> queryRemovedContactsWithNames() {

        ArrayList<Contact> newContacts = new ArrayList<>();

        // Depends on call order: it must run before deleteRemovedContacts, because afterwards no
        // stored row lacks a temp match.
        Cursor cursor = queryRemovedContacts();

        while (cursor.moveToNext()) {

            Contact contact = new Contact();
            contact.setName(cursor.getString(cursor.getColumnIndex("name")));
            contact.setContactMsisdn(cursor.getString(cursor.getColumnIndex("mobile")));

            if ((contact.getName()) != (null) && contact.getContactMsisdn() != null) {
                newContacts.add(contact);
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        return newContacts;
    }

    /**
     * Fills the temp table from the device's phone data rows, sorted by display name, with one
     * temp row per phone number found. The content resolver query needs contacts read permission.
     * It sits outside the try block, so a failure there reaches the caller, while failures inside
     * the loop are swallowed and keep the rows already inserted.
     */
    public void loadPhoneContacts(Context context){

        Logger.debug("TempContacts:: Start");
        Uri contentUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String RawContactIdColumnName = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
        // Excludes rows whose account type and data set equal either of the two listed values.
        String AccountTypeAndDataSetStatement =
                ContactsContract.RawContacts.ACCOUNT_TYPE_AND_DATA_SET + "<>'com.whatsapp' AND " +
                        ContactsContract.RawContacts.ACCOUNT_TYPE_AND_DATA_SET + "<>'com.viber'";
        String[] projection = new String[]{
                ContactsContract.RawContacts.ACCOUNT_TYPE_AND_DATA_SET,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER
        };
        Cursor contacts = context.getContentResolver().query(
                contentUri,
                projection,
                AccountTypeAndDataSetStatement,
                null,
                ContactsContract.Contacts.DISPLAY_NAME + " ASC"
        );

        // A null cursor from the resolver means nothing is inserted and only the log lines run.
        if(contacts != null) {
            Logger.debug("contacts:: "+contacts.getCount());
            try {

                // Not read in the loop below; the column is requested in the projection so the
                // selection can filter on it.
                int accountType =
                        contacts.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE_AND_DATA_SET);
                int uidIndex = contacts.getColumnIndex(RawContactIdColumnName);
                int nameIndex = contacts.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                int phoneIndex = contacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                while (contacts.moveToNext()) {

                    String contactId = contacts.getString(uidIndex);
                    String number = contacts.getString(phoneIndex);
                    String contactName = contacts.getString(nameIndex);
                    // Rows without a number are skipped, so every temp row has a non-null mobile.
                    if (number == null) {
                        continue;
                    }
                    // Whitespace of any kind is stripped, so "12 34 56" becomes "123456". Matching
                    // against stored mobiles therefore compares numbers without spaces.
                    number = number.replaceAll("\\s+", "");// remove all spaces in phone number

                    // A contact with two numbers yields two temp rows sharing the same contactid.
                    getInstance().insertTempContact(contactId, contactName, number);
                }

            }catch (Exception ex){

            }finally {
                contacts.close();
            }
        }

        Logger.debug("TempContacts:: finish");
    }

    /**
     * For each name and mobile pair it keeps the row whose contactid is the group's minimum and
     * deletes the rest. Example: rows with contactid 3 and 5 both named Ann with the same mobile
     * leave only contactid 3.
     */
    public void removeDuplicateTempContacts() {
        ChatDatabase.database.execSQL("DELETE FROM "
                + "tbl_contacts_temp"
                + " WHERE "
                + "contactid"
                + " NOT IN (SELECT MIN("
                + "contactid"
                + ") FROM tbl_contacts_temp"
                + " GROUP BY "
                + "name, "
                + "mobile"
                + ")");
    }

    /**
     * Compares user_ismatch with the text '1'. Returns true when at least one user row matches.
     */
    public static boolean hasMismatchedUsers() {
        int count = 0;
        boolean hasMismatchedUsers = false;
        Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM users"
                + " WHERE user_ismatch='1'", null);
        if (cursor.moveToNext()) {
            count = cursor.getInt(0);
        }

        if (cursor != null) {
            cursor.close();
        }

        if (count > 0) {
            hasMismatchedUsers = true;
        }

        return hasMismatchedUsers;
    }

    /**
     * Returns an already positioned cursor, or null when the user is absent. The caller must close
     * a non-null result. An empty cursor is closed here.
     */
    public static Cursor queryUserById(String userId) {
        Cursor cursor = database.rawQuery("SELECT * FROM users WHERE user_id=?", new String[]{String.valueOf(userId)});
        if (cursor.moveToFirst()) {
            return cursor;
        }
        cursor.close();

        return null;
    }

    /**
     * Returns null when no user has this id. Otherwise it reads the already positioned cursor from
     * queryUserById and closes it in the finally block even if a column read throws.
     */
    public static UserModel getUserById(String userId) {

        UserModel item = null;
        Cursor cursor = queryUserById(userId);
        try {
            if (cursor != null) {
                item = readUserFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return item;
    }

    /**
     * Reads the cursor's current row, which the caller must position first. Flag columns go to the
     * model setters as they are named: user_isfavorite to setReserved2, user_ismatch to
     * setReserved1, user_isdiscover to setReserved3 and user_ispymk to setReserved4.
     */
    public static UserModel readUserFromCursor(Cursor cursor) {
        UserModel user = new UserModel();

        user.setName(cursor.getString(cursor.getColumnIndex("user_name")));
        user.setIdUser(cursor.getInt(cursor.getColumnIndex("user_id")));
        user.setDateOfBirth(cursor.getString(cursor.getColumnIndex("user_birthdate")));
        user.setXmppDomain(cursor.getString(cursor.getColumnIndex("xmpp_domain")));
        user.setXmppPort(cursor.getString(cursor.getColumnIndex("xmpp_port")));
        user.setFirstName(cursor.getString(cursor.getColumnIndex("user_firstname")));
        user.setLastName(cursor.getString(cursor.getColumnIndex("user_lastname")));
        user.setFullName(cursor.getString(cursor.getColumnIndex("user_fullname")));
        user.setGender(cursor.getString(cursor.getColumnIndex("user_gender")));
        user.setImage(cursor.getString(cursor.getColumnIndex("image")));
        user.setMsisdn(cursor.getString(cursor.getColumnIndex("user_msisdn")));
        user.setMaritalStatusId(cursor.getInt(cursor.getColumnIndex("user_maritalstatus")));

        user.setIsLikeYou(cursor.getInt(cursor.getColumnIndex("user_islikeyou")));
        user.setIsLiked(cursor.getInt(cursor.getColumnIndex("user_isliked")));
        user.setReserved2(cursor.getInt(cursor.getColumnIndex("user_isfavorite")));
        user.setIsBlocked(cursor.getInt(cursor.getColumnIndex("user_isblocked")));
        user.setReserved1(cursor.getInt(cursor.getColumnIndex("user_ismatch")));
        user.setReserved3(cursor.getInt(cursor.getColumnIndex("user_isdiscover")));
        user.setReserved4(cursor.getInt(cursor.getColumnIndex("user_ispymk")));
        return user;
    }
    /*countries and governorates */

    public static void clearCountriesAndGovernorates(Context context) {
        ContentResolver resolver = context.getContentResolver();
        resolver.delete(CountryProviderContract.CountryContract.CONTENT_URI, null, null);
        resolver.delete(GovernorateProviderContract.GovernorateContract.CONTENT_URI, null, null);
    }

    /**
     * Returns the governorate name for this id, or an empty string when the id is null or no row
     * matches.
     */
    public static String getGovernorateName(Context context,String governorateId) {
        String name = "";

        if (governorateId != null) {
            String selection = "governorate_id = ?";

            ContentResolver resolver = context.getContentResolver();

            Cursor cursor = resolver.query(GovernorateProviderContract.GovernorateContract.CONTENT_URI, null, selection, new String[]{governorateId}, null);
            if (cursor.moveToNext()) {
                name = cursor.getString(cursor.getColumnIndex("governorate_name"));
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        return name;
    }

    /**
     * Returns the country name for this code, or an empty string when the code is null or no row
     * matches.
     */
    public static String getCountryName(Context context,String countryCode) {
        String name = "";

        if (countryCode != null) {
            String selection = "country_code = ?";

            ContentResolver resolver = context.getContentResolver();

            Cursor cursor = resolver.query(CountryProviderContract.CountryContract.CONTENT_URI, null, selection, new String[]{countryCode}, null);
            if (cursor.moveToNext()) {
                name = cursor.getString(cursor.getColumnIndex("country_name"));
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        return name;
    }

    /**
     * Replaces all country and governorate rows with the given list. An empty list leaves existing
     * data untouched. Each country insert is queued before its provinces, so two countries with 3
     * and 4 provinces produce 9 operations.
     */
    public static void saveCountriesAndGovernorates(List<Country> countries, Context context) {

        if (countries.size() > 0) {

            // The clear runs before and outside the batch, so if applyBatch fails the tables are
            // left empty.
            ChatDatabase.clearCountriesAndGovernorates(context);

            ArrayList<ContentProviderOperation> operations = new ArrayList<>();

            for (Country country : countries) {

                operations.add(
                        ContentProviderOperation.newInsert(CountryProviderContract.CountryContract.CONTENT_URI)
                                .withValue("country_code", country.getCountryCode())
                                .withValue("country_id", country.getId())
                                .withValue("country_name", country.getName())
                                .build()
                );

                for (Province gov : country.getProvinces()) {

                    operations.add(
                            ContentProviderOperation.newInsert(GovernorateProviderContract.GovernorateContract.CONTENT_URI)
                                    .withValue("country_id", country.getId())
                                    .withValue("governorate_id", gov.getId())
                                    .withValue("governorate_name", gov.getName())
                                    .build()
                    );

                }

            }
            try {
                // Both exception types are only printed, so the caller cannot tell whether the
                // data was saved.
                context.getContentResolver().applyBatch(ProviderContract.authority, operations);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
        }
    }
}
