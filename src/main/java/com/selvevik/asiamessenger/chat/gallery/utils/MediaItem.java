/*
 * Parcelable description of one media file: location, display name, byte size and a type string,
 * plus selection and position flags. The constructor derives missing names and sizes from the
 * path. Parceling carries only the four descriptive fields, and an unparceled item always comes
 * back selected.
 */
package com.selvevik.asiamessenger.chat.gallery.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class MediaItem implements Parcelable {
	private String location;
	private String mFileName;
	private long mSize;
	private String type;
	private boolean selected;
	
	private int position;
	
	public void setPosition(int position) {
		this.position = position;
	}

	public MediaItem(String location, String fileName, long fileSize, String inType) {
		super();
		this.location = location;
		// An empty name is derived from the path, while a null name throws NullPointerException.
		mFileName = (fileName.length() == 0) ? extractFileName(location) : fileName;
		// A zero size is read from the file; File.length gives 0 again if the file does not exist.
		mSize = (fileSize == 0) ? getFileLength(location) : fileSize;
		type = inType;
		selected = false;
	}

	public MediaItem(Parcel in) {
		super();
		readFromParcel(in);
	}

	public String getLocation() {
		return location;
	}

	public String getFileName() {
		return mFileName;
	}
	public long getSize() {
		return mSize;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * Returns the text after the last separator, e.g. "/sdcard/DCIM/a.jpg" gives "a.jpg". It
	 * returns "Unknown" when the path has no separator or no dot anywhere.
	 */
	static String extractFileName(String path) {
		String fileName = "Unknown";
		int slashIndex = path.lastIndexOf(File.separator);
		int dotIndex = path.lastIndexOf(".");
		if ((slashIndex == -1) || (dotIndex == -1)) {
			return fileName;
		} else {
			fileName = path.substring(slashIndex + 1);
		}
		return fileName;
	}

	static long getFileLength(String path) {
		File file = new File(path);
		return file.length();
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public MediaItem createFromParcel(Parcel in) {
			return new MediaItem(in);
		}

		public MediaItem[] newArray(int size) {
			return new MediaItem[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	/**
	 * selected and position are not written.
	 */
	public void writeToParcel(Parcel out, int flags) {
		// Order of data is important to write it (MUST MATCH ORDER IN
		// "readFromParcel")
		out.writeString(location);
		out.writeString(mFileName);
		out.writeLong(mSize);
		out.writeString(type);
	}

	public void readFromParcel(Parcel in) {
		// Data MUST be in order as it was written (must match "writeToParcel")
		location = in.readString();
		mFileName = in.readString();
		mSize = in.readLong();
		type = in.readString();
		selected = true;
	}
}
