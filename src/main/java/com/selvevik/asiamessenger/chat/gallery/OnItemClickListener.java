/*
 * Callback that receives the clicked view and its adapter position.
 */
package com.selvevik.asiamessenger.chat.gallery;

import android.view.View;

public interface OnItemClickListener
{
	public void onItemClick(View v, int position);
}
