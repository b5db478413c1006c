/*
 * Holds one message with public, mutable fields, and the getters and setters work on the same
 * fields. The delivery state and the message type are kept as int ordinals; stateOf() maps a
 * stored state back to MessageState for getStatusIconResource(). Parcelling writes all sixteen
 * fields in a fixed order and reads them back in the same order through the Parcel constructor.
 */
package com.selvevik.asiamessenger.chat;

import android.os.Parcel;
import android.os.Parcelable;

import com.selvevik.asiamessenger.R;

/**
 * One chat message as shown by the rows and passed in broadcasts. The ordinals of MessageState and
 * MessageType are stored in tbl_chat, so their order must not change.
 */
public class MessageObject implements Parcelable {

    /**
     * Nine states, ordinals 0 to 8; getStatusIconResource() gives CONTACT_SERVER_MODIFIED and
     * RECEIVED the not-sent icon.
     */
    public enum MessageState {
        NOT_SENT, SERVER_DELIVERED, CONTACT_DELIVERED, CONTACT_READ, CONTACT_BLOCKED,
        CONTACT_CHAT_OFF, CONTACT_NOT_FOUND, CONTACT_SERVER_MODIFIED, RECEIVED
    }

    /**
     * messageType holds one of these ordinals.
     */
    public enum MessageType { TEXT, IMAGE, RECORDER, AUDIO, VIDEO, LOCATION, FILE }

    public String userId;
    public String userName;
    public String message;
    public String path;
    // the date as formatted by AppHelper.formatDateTime, or the time in ms for a fresh incoming message
    public String timeMillis;
    public String fileLink;
    public String messageId;
    public int fileStatus;
    public int state;
    public int progress;
    public int fileSize;
    public int duration;
    public float seekProgress;
    public int playPosition;
    public int messageType;
    public String xmlPacket;

    public MessageObject(String userId, String userName, String message, String path, String date,
                         String fileLink, String messageId, int fileStatus, int state, int progress,
                         int fileSize, int duration, float seekProgress, int playPosition,
                         int messageType, String xmlPacket) {
        this.userId = userId;
        this.userName = userName;
        this.message = message;
        this.path = path;
        this.timeMillis = date;
        this.fileLink = fileLink;
        this.messageId = messageId;
        this.fileStatus = fileStatus;
        this.state = state;
        this.progress = progress;
        this.fileSize = fileSize;
        this.duration = duration;
        this.seekProgress = seekProgress;
        this.playPosition = playPosition;
        this.messageType = messageType;
        this.xmlPacket = xmlPacket;
    }

    /**
     * Java evaluates arguments left to right, so the reads happen in the order written here, which
     * must match writeToParcel() field by field; a new field has to be added at the same place in
     * both.
     */
    protected MessageObject(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.readString(), in.readInt(), in.readInt(), in.readInt(),
                in.readInt(), in.readInt(), in.readFloat(), in.readInt(), in.readInt(), in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(userName);
        dest.writeString(message);
        dest.writeString(path);
        dest.writeString(timeMillis);
        dest.writeString(fileLink);
        dest.writeString(messageId);
        dest.writeInt(fileStatus);
        dest.writeInt(state);
        dest.writeInt(progress);
        dest.writeInt(fileSize);
        dest.writeInt(duration);
        dest.writeFloat(seekProgress);
        dest.writeInt(playPosition);
        dest.writeInt(messageType);
        dest.writeString(xmlPacket);
    }

    @Override
    public int describeContents() {
        // No file descriptors are parcelled, hence 0.
        return 0;
    }

    public static final Creator<MessageObject> CREATOR = new Creator<MessageObject>() {
        @Override
        public MessageObject createFromParcel(Parcel in) {
            return new MessageObject(in);
        }

        @Override
        public MessageObject[] newArray(int size) {
            return new MessageObject[size];
        }
    };

    /**
     * Any ordinal outside 0 to 8, e.g. -1 or 9, falls back to NOT_SENT instead of throwing.
     */
    public static MessageState stateOf(int ordinal) {
        MessageState[] states = MessageState.values();
        return ordinal >= 0 && ordinal < states.length ? states[ordinal] : MessageState.NOT_SENT;
    }

    public String getUserId() {
        return userId;
    }

    public String getMessage() {
        return message;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDate() {
        return timeMillis;
    }

    public void setDate(String date) {
        this.timeMillis = date;
    }

    public String getLink() {
        return fileLink;
    }

    public void setLink(String fileLink) {
        this.fileLink = fileLink;
    }

    public String getMessageId() {
        return messageId;
    }

    public int getFileStatus() {
        return fileStatus;
    }

    public void setFileStatus(int fileStatus) {
        this.fileStatus = fileStatus;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setState(MessageState state) {
        // Stores the ordinal, e.g. CONTACT_READ becomes 3.
        this.state = state.ordinal();
    }

    public int getMessageType() {
        return messageType;
    }

    public String getXmlPacket() {
        return xmlPacket;
    }

    /** Thumbnails are cached in the app's private files under the message id. */
    public String getThumbnailPath() {
        // The id itself serves as the file name, so a null id gives a null path.
        return messageId;
    }

    public void setSeekProgress(float seekProgress) {
        this.seekProgress = seekProgress;
    }

    /** The tick shown beside an outgoing message for its delivery state. */
    public int getStatusIconResource() {
        // The int state is decoded first, e.g. 3 gives CONTACT_READ and the read icon; NOT_SENT,
        // CONTACT_SERVER_MODIFIED, RECEIVED and out-of-range values get the not-sent icon.
        switch (stateOf(state)) {
            case SERVER_DELIVERED:
                return R.drawable.msg_state_server_delivered;
            case CONTACT_DELIVERED:
                return R.drawable.msg_state_delivered;
            case CONTACT_READ:
                return R.drawable.msg_state_read;
            case CONTACT_BLOCKED:
            case CONTACT_CHAT_OFF:
            case CONTACT_NOT_FOUND:
                return R.drawable.msg_state_failed;
            default:
                return R.drawable.msg_state_not_sent;
        }
    }
}
