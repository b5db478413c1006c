/*
 * Shows a received location as a tappable row. The constructor splits the trimmed message text on
 * %% once; the first two pieces are coordinates and any further pieces are a place name and an
 * address. getView picks the name and address text by piece count, and tapping the name opens a
 * geo: URI in whatever app handles ACTION_VIEW.
 */
package com.selvevik.asiamessenger.chat;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvevik.asiamessenger.ApplicationContext;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.chat.utils.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class LeftLocationRowItem implements ChatRow {
	MessageObject message;
	String[] locationParts;
	
	public LeftLocationRowItem(MessageObject message){
		this.message = message;
		// Example: 10.5%%59.9%%Cafe%%Main St gives four pieces; pieces 0 and 1 must exist for the
		// click handler to build its URI.
		locationParts =  message.getMessage().trim().split("%%");
	}
	
	@Override
	public int getViewType() {
		return ChatBaseAdapter.RowType.LEFT_CHAT_LOCATION.ordinal();
	}

	@Override
	public View getView(LayoutInflater inflater, View convertView, int position, ImageLoader imageLoader,HashMap<String, Integer> selectedItems) {
		LocationViewHolder holder;
		if(convertView==null) {
			convertView = inflater.inflate(R.layout.chat_left_location,null);
			holder = new LocationViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (LocationViewHolder) convertView.getTag();
		}
		
		if(selectedItems.get(message.messageId) == null){
			convertView.setBackgroundColor(Color.TRANSPARENT);
		} else {
			convertView.setBackgroundColor(0x9972BCE1);
		}
		
		holder.timeText.get().setText(message.getDate().split("%%")[1]);
		// This row is capped at 90% of display width, wider than the 80% used by text rows.
		holder.rowLayout.get().getLayoutParams().width = (int) (MediaUtils.displaySize.x *0.9);
		
		if(locationParts.length > 3){ // addressed location
			// A place name stored as the literal text null counts as missing, so the address moves
			// up to the name line and the address line is blanked.
			if(locationParts[2] != null && !locationParts[2].trim().equals("null")){
				holder.nameText.get().setText(locationParts[2]);
				holder.addressText.get().setText(locationParts[3]);
			} else {
				holder.nameText.get().setText(locationParts[3]);
				holder.addressText.get().setText(" ");
			}
		} else {
			if(locationParts.length > 2){ // place name location
				holder.nameText.get().setText(locationParts[2]);
			} else { // current location
				holder.nameText.get().setText(ApplicationContext.getContext().getResources().getString(R.string.current_location));
			}
			// Clears any address left on a recycled view.
			holder.addressText.get().setText(" ");
		}
		
		holder.nameText.get().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// geo URIs put latitude first, so piece 1 is used as latitude and piece 0 as
				// longitude; the example above yields geo:59.9,10.5?q=59.9,10.5&z=15.
				String geoData = "geo:"+locationParts[1]+","+locationParts[0]+"?q="+locationParts[1]+","+locationParts[0]+"&z=15";  
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(geoData.trim()));
				// NEW_TASK is needed because the application context, not an Activity, starts the
				// activity.
				ApplicationContext.getContext().startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		});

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
	
	private final class LocationViewHolder { 
		public WeakReference<TextView> timeText;
		public WeakReference<TextView> nameText;
		public WeakReference<TextView> addressText;
		public WeakReference<RelativeLayout> rowLayout;
		
		public LocationViewHolder(View base) {
			timeText = new WeakReference<TextView>((TextView) base.findViewById(R.id.left_chat_location_time));
			nameText = new WeakReference<TextView>((TextView) base.findViewById(R.id.left_chat_location_name));
			addressText = new WeakReference<TextView>((TextView) base.findViewById(R.id.left_chat_location_address));
			rowLayout = new WeakReference<RelativeLayout>((RelativeLayout)base.findViewById(R.id.Left_Chat_Location_Row));
		}
	}
}
