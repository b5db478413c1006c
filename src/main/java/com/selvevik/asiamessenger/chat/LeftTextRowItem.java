/*
 * Shows a received text message whose body is HTML with inline emoji images. getView parses the
 * body with Html.fromHtml, turning each img source into a drawable resource id drawn as a 24 dp
 * square. It then applies an optional user font size from an encrypted preference, caps the width,
 * sets the time and finally linkifies the text.
 */
package com.selvevik.asiamessenger.chat;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvevik.asiamessenger.ApplicationContext;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.chat.utils.ImageLoader;
import com.selvevik.asiamessenger.utils.AppHelper;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class LeftTextRowItem implements ChatRow {
	MessageObject message;
	private int emojiSize;
	
	public LeftTextRowItem(MessageObject message){
		this.message = message;
		// 24 dp converted to pixels and rounded: at density 2.0, 24*2+0.5 = 48.5, which truncates
		// to 48 px.
		emojiSize = (int)((24 * ApplicationContext.getContext().getResources().getDisplayMetrics().density + 0.5f));
	}
	
	@Override
	public MessageObject getMessageObject() {
		return message;
	}

	@Override
	public int getViewType() {
		return ChatBaseAdapter.RowType.LEFT_CHAT_TEXT.ordinal();
	}
	
	@Override
	public View getView(LayoutInflater inflater, View convertView, int position, ImageLoader imageLoader, HashMap<String, Integer> selectedItems) {
		TextViewHolder holder;
		if(convertView==null) {
			convertView = inflater.inflate(R.layout.chat_left_chat_row,null);
			holder = new TextViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (TextViewHolder)convertView.getTag();
		}
		if(selectedItems.get(message.messageId) == null){
			convertView.setBackgroundColor(Color.TRANSPARENT);
		} else {
			convertView.setBackgroundColor(0x9972BCE1);
		}
		((ViewGroup)convertView).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		holder.messageText.get().setText(Html.fromHtml(message.getMessage(), 
				new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
            	// An img source that is not a number falls back to e001, as does a numeric id with
            	// no matching resource, so each img tag gets a drawable.
            	int id = R.drawable.e001;
            	try{ 
            		id = Integer.parseInt(source);
            	} catch(NumberFormatException nfe){
            	}
            	Drawable d;
            	try {
            		d = ApplicationContext.getContext().getResources().getDrawable(id);
            	} catch(Resources.NotFoundException rnfe) {
            		d = ApplicationContext.getContext().getResources().getDrawable(R.drawable.e001);
            	}
            	d.setBounds(0, 0,emojiSize, emojiSize);
                return d;
            }
	    }, null));
		
		String fontSize = AppHelper.getEncryptedPref(ApplicationContext.getContext(), "FONT_SIZE");
        // An empty preference keeps the layout's size; otherwise the value is parsed as a float in
        // scaled pixels, and a non-numeric value throws.
        if(!fontSize.equals("")) {
        	float size = Float.parseFloat(fontSize);
        	holder.messageText.get().setTextSize(size);
        }
		
		holder.messageText.get().setMaxWidth((int)(MediaUtils.displaySize.x*0.8));
		
		holder.timeText.get().setText(message.getDate().split("%%")[1]);
		
		// Runs after setText because it adds link spans to the text currently set.
		Linkify.addLinks(holder.messageText.get(), Linkify.ALL);
		return convertView;
	}


	@Override
	public String getDate() {
		return message.getDate();
	}
	
	private final class TextViewHolder { 
		public WeakReference<TextView> messageText;
		public WeakReference<TextView> timeText;
		
		public TextViewHolder(View base) {
			messageText = new WeakReference<TextView>((TextView) base.findViewById(R.id.left_chat_text));
			timeText = new WeakReference<TextView>((TextView) base.findViewById(R.id.left_chat_time));
		}
	}
}
