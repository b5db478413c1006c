/*
 * Turns a View click into an OnItemClickListener callback, carrying the list position that was
 * fixed when this listener was built.
 */
package com.selvevik.asiamessenger.chat.gallery;

import android.view.View;

public class ItemClickListener implements View.OnClickListener {
	private int position;
	private OnItemClickListener listener;

	public ItemClickListener(OnItemClickListener listener, int pos) {
		position = pos;
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		listener.onItemClick(v, position);
	}
}
