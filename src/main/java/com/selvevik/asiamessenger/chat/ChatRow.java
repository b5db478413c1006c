/*
 * Contract for one chat list row: its view-type index, building or rebinding its view, its
 * message's date string, and the message itself.
 */
package com.selvevik.asiamessenger.chat;

import android.view.LayoutInflater;
import android.view.View;

import com.selvevik.asiamessenger.chat.utils.ImageLoader;

import java.util.HashMap;

public interface ChatRow {
	public int getViewType();
	public View getView(LayoutInflater inflater, View convertView, int viewPosition, ImageLoader imageLoader,HashMap<String, Integer> selectedItems);
	public String getDate();
	public MessageObject getMessageObject();
}
