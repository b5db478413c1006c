/*
 * Renders an informational message row, such as a call notice, in the chat list. getView inflates
 * chat_info_text only when no recycled view is given, keeps its text and icon views in a holder
 * stored as the view's tag, then binds the message text. The icon is picked by comparing the
 * message text with localized call strings, so the stored text must match those resources exactly
 * for an icon to appear.
 */
package com.selvevik.asiamessenger.chat;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvevik.asiamessenger.ApplicationContext;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.chat.utils.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class InfoTextRowItem implements ChatRow {
	MessageObject message;
	
	public InfoTextRowItem(MessageObject message){
		this.message = message;
	}
	
	@Override
	public int getViewType() {
		return ChatBaseAdapter.RowType.INFO_TEXT_ROW.ordinal();
	}

	@Override
	public View getView(LayoutInflater inflater, View convertView, int position, ImageLoader imageLoader, HashMap<String, Integer> selectedItems) {
		InfoTextHolder holder;
		// A null convertView means the list has no recycled view of this type; otherwise the tag
		// set earlier supplies the holder without another findViewById.
		if(convertView==null) {
			convertView = inflater.inflate(R.layout.chat_info_text,null);
			holder = new InfoTextHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (InfoTextHolder) convertView.getTag();
		}
		
		holder.messageText.get().setText(message.getMessage());
		// Caps the text at 80% of the display width, e.g. 864 px on a 1080 px wide screen.
		holder.messageText.get().setMaxWidth((int)(MediaUtils.displaySize.x*0.8));
		
		if(message.getMessage().equals(ApplicationContext.getContext().getString(R.string.Missed_Call))) {
			holder.messageIcon.get().setImageResource(R.drawable.missed_call);
		} else if(message.getMessage().equals(ApplicationContext.getContext().getString(R.string.incoming_call))) {
			holder.messageIcon.get().setImageResource(R.drawable.received_call);
		} else  if(message.getMessage().equals(ApplicationContext.getContext().getString(R.string.outgoing_call))) {
			holder.messageIcon.get().setImageResource(R.drawable.outgoing_call);
		} else {
			// Clearing the bitmap matters because a recycled view may still show a call icon from
			// an earlier row.
			holder.messageIcon.get().setImageBitmap(null);
		} 
		
		return convertView;
	}

	@Override
	public String getDate() {
		return message.getDate();
	}

	@Override
	public MessageObject getMessageObject() {
		return message;
	}
	
	private final class InfoTextHolder { 
		public WeakReference<TextView> messageText;
		public WeakReference<ImageView> messageIcon;
		
		public InfoTextHolder(View base) {
			messageText = new WeakReference<TextView>((TextView) base.findViewById(R.id.chat_info_text));
			messageIcon = new WeakReference<ImageView>((ImageView) base.findViewById(R.id.chat_info_image));
		}
	}
}
