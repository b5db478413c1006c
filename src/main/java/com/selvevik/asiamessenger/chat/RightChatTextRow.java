/*
 * Draws one outgoing text row in the chat list: the message is rendered as HTML with inline emoji
 * images, linkified and shown in the user's saved font size. getView reuses the TextViewHolder
 * kept in the recycled view's tag, and the constructor computes the inline image size once per row
 * object.
 */
package com.selvevik.asiamessenger.chat;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvevik.asiamessenger.ApplicationContext;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.chat.utils.ImageLoader;
import com.selvevik.asiamessenger.utils.AppHelper;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class RightChatTextRow implements ChatRow {
	
	
	/**
	 * Edge length of inline images: 24 dp in pixels, e.g. density 2.0 gives 48.5, truncated to 48.
	 */
	private int iconSizePx;

	private final class TextViewHolder {
		public WeakReference<TextView> textView;
		public WeakReference<TextView> timeView;
		public WeakReference<ImageView> statusView;

		public TextViewHolder(View row) {
			textView = new WeakReference<TextView>((TextView) row.findViewById(R.id.right_chat_text));
			timeView = new WeakReference<TextView>((TextView) row.findViewById(R.id.right_chat_time));
			statusView = new WeakReference<ImageView>((ImageView) row.findViewById(R.id.right_chat_status));
		}

	}

	MessageObject message;
	
	public RightChatTextRow(MessageObject message) {
		this.message = message;
		this.iconSizePx = (int) (24 * ApplicationContext.getContext().getResources().getDisplayMetrics().density + .5f);
		
	}
	
	@Override
	public int getViewType() {

		return ChatBaseAdapter.RowType.RIGHT_CHAT_TEXT.ordinal();
	}

	@Override
	public View getView(LayoutInflater inflater, View convertView, int position,
			final ImageLoader imageLoader, HashMap<String, Integer> selector) {
		
		TextViewHolder viewHolder = null;

		if (convertView == null) {

			convertView = inflater.inflate(R.layout.chat_right_chat_row, null);

			viewHolder = new TextViewHolder(convertView);

			convertView.setTag(viewHolder);

		}
		else {
			viewHolder = (TextViewHolder) convertView.getTag();
		}

		if (selector.get(message.messageId) == null)
		{
			convertView.setBackgroundColor(0);
		}
		else	{
			convertView.setBackgroundColor(0x9972bce1);
		}

		((ViewGroup) convertView).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

		if(ChatActivity.chatInForeground) {
			Log.i("message.getMessage()", message.getMessage());	
		}


		viewHolder.textView.get().setText(Html.fromHtml(message.getMessage(), new Html.ImageGetter() {

			// Each img source is read as a drawable resource id; a non-numeric source or an id
			// with no resource falls back to e001, and every image is sized iconSizePx square.
			@Override
			public Drawable getDrawable(String source) {
				
				int id = R.drawable.e001;
				
				try{
				id  = Integer.parseInt(source);
				}catch(NumberFormatException ne) {}
				Drawable d;
				try {
					d = ApplicationContext.getContext().getResources().getDrawable(id);
				} catch(Resources.NotFoundException rnfe) {
					d = ApplicationContext.getContext().getResources().getDrawable(R.drawable.e001);
				}

				d.setBounds(0, 0, iconSizePx,iconSizePx);

				return d;
			}
		}, null));


		// An empty preference keeps the layout's default size; otherwise the stored value is
		// parsed as a float and applied in sp, the unit TextView.setTextSize uses.
		String sizePrfz = AppHelper.getEncryptedPref(ApplicationContext.getContext(), "FONT_SIZE");
		if (!sizePrfz.equals(""))
		{
			float size = Float.parseFloat(sizePrfz);
			viewHolder.textView.get().setTextSize(size);
		}
		
		viewHolder.textView.get().setMaxWidth((int) (MediaUtils.displaySize.x * 0.8));
			
		viewHolder.timeView.get().setText(message.getDate().split("%%")[1]);

		viewHolder.statusView.get().setImageResource(message.getStatusIconResource());

		// Runs after the HTML text is set and turns web, email, phone and map addresses into
		// clickable links.
		Linkify.addLinks(viewHolder.textView.get(), Linkify.ALL);
		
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
	
	
}
