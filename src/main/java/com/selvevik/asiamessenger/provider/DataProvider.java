package com.selvevik.asiamessenger.provider;

import com.selvevik.asiamessenger.model.UserModel;

/**
 * The call screen's name for the chat database: insertMessage is ChatDatabase.insertChat and
 * getUser is ChatDatabase.getUserById.
 */
public class DataProvider {

    private static final DataProvider instance = new DataProvider();

    public static DataProvider getInstance() {
        return instance;
    }

    public long insertMessage(String remote_jid, String remote_name, String remote_device, String message_id,
                              int from_me, String chat_type, String chat_body, int message_status,
                              String file_name, String file_size, String file_link, String file_path,
                              String file_duration, int file_status, String longitude, String latitude,
                              String message_stanza, String delay_time, String date_time) {
        return ChatDatabase.getInstance().insertChat(remote_jid, remote_name, remote_device, message_id,
                from_me, chat_type, chat_body, message_status, file_name, file_size, file_link, file_path,
                file_duration, file_status, longitude, latitude, message_stanza, delay_time, date_time);
    }

    public UserModel getUser(String userId) {
        return ChatDatabase.getUserById(userId);
    }
}
