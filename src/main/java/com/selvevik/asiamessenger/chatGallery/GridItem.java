/*
 * Holds one media message for the gallery screens and lets lists of them travel between activities
 * inside intent extras. Fields are public and read directly by other classes. writeToParcel and
 * the Parcel constructor share one eight-string layout that must stay in step.
 */
package com.selvevik.asiamessenger.chatGallery;

import android.os.Parcel;
import android.os.Parcelable;

public class GridItem implements Parcelable {
    public String filePath, messageId, chatType, name, remoteJid, thumbnailPath;
    public long dateTime;
    public int index;

    public GridItem(String filePath, String messageId, String chatType, long dateTime, String name, String remoteJid, String thumbnailPath, int index) {
        this.filePath = filePath;
        this.messageId = messageId;
        this.chatType = chatType;
        this.dateTime = dateTime;
        this.name = name;
        this.remoteJid = remoteJid;
        this.thumbnailPath = thumbnailPath;
        this.index = index;
    }

    /**
     * Reads fields in the order writeToParcel wrote them; the array needs exactly eight slots, and
     * s[3] and s[7] are parsed back from decimal strings.
     */
    public GridItem(Parcel p) {
        String[] s = new String[8];
        p.readStringArray(s);
        filePath = s[0];
        messageId = s[1];
        chatType = s[2];
        dateTime = Long.valueOf(s[3]);
        name = s[4];
        remoteJid = s[5];
        thumbnailPath = s[6];
        index = Integer.valueOf(s[7]);
    }

    public String getName() {
        return this.name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        // Every field is written as a string, numbers through String.valueOf, so a new field needs
        // a slot here and a matching index in the Parcel constructor.
        p.writeStringArray(new String[]{this.filePath, this.messageId, this.chatType, String.valueOf(this.dateTime), this.name, this.remoteJid, this.thumbnailPath, String.valueOf(this.index)});
    }

    /**
     * Android uses this creator to rebuild items, for example when GridActivity calls
     * getParcelableArrayList.
     */
    public static final Parcelable.Creator<GridItem> CREATOR = new Parcelable.Creator<GridItem>() {
        @Override
        public GridItem createFromParcel(Parcel in) {
            return new GridItem(in);
        }

        @Override
        public GridItem[] newArray(int size) {
            return new GridItem[size];
        }
    };
}
