/*
 * Builds the list row for a location message the user sent. The constructor splits the message
 * text on "%%" once. getView reads those segments to fill the name and address and to build a geo:
 * URI for the tap handler. It also sets the width, time and status icon on a recycled or newly
 * inflated row through its holder.
 */
package com.selvevik.asiamessenger.chat;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvevik.asiamessenger.ApplicationContext;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.chat.ChatBaseAdapter.RowType;
import com.selvevik.asiamessenger.chat.utils.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * This class holds a location message that the user has sent to
 * other people.
 * 
 */
public class RightChatLocationRow implements ChatRow {

	MessageObject message;
	/**
	 * Message text split on "%%". Segments 0 and 1 go into the geo link, 2 is the place name and
	 * 3, if present, the address. With fewer than three segments, getView throws on segments[2].
	 */
	String[] segments;


	public RightChatLocationRow(final MessageObject message) {
		this.message = message;
		// trim() strips surrounding whitespace before the split, so a trailing newline does not
		// end up in the last segment.
		segments = this.message.getMessage().trim().split("%%");
	}

	@Override
	public int getViewType() {
		return RowType.RIGHT_CHAT_LOCATION.ordinal();
	}

	@Override
	public View getView(LayoutInflater inflater, View convertView, int position, ImageLoader imageLoader,HashMap<String, Integer> uniqueIdMap) {
		View row = convertView;
		// The holder is a local here, unlike in the media rows, because the tap handler only reads
		// segments and never the views.
		LocationViewHolder holder;
		if (row == null) {
			row = inflater.inflate(R.layout.chat_right_location_row, null);
			holder = new LocationViewHolder(row);
			row.setTag(holder);
		} else {
			holder = (LocationViewHolder) row.getTag();
		}
		if (uniqueIdMap.get(message.messageId) == null) {
			row.setBackgroundColor(Color.TRANSPARENT);
		} else {
			row.setBackgroundColor(Color.argb(153,114,188,225));
		}
		// Sets the bubble to 90% of the display width. On a display 1080 wide, 1080 * 0.9 = 972,
		// truncated by the int cast.
		holder.rowLayout.get().getLayoutParams().width = (int) (MediaUtils.displaySize.x * 0.9);
		// Shows the second "%%" segment of the date; the date must contain at least one "%%".
		holder.timeView.get().setText(message.getDate().split("%%")[1]);
		
		holder.nameView.get().setText(segments[2]);
		// A missing address is written as a single space rather than left unset, so a recycled
		// view does not keep the previous row's address.
		if(segments.length>3)
			holder.addressView.get().setText(segments[3]);
		else
			holder.addressView.get().setText(" ");
		// Opens the location in a maps application
		holder.nameView.get().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The geo link puts segments[1] before segments[0]; with "2.35%%48.85%%…" it
				// becomes geo:48.85,2.35?q=48.85,2.35&z=15.
				String uri = "geo:" + segments[1]+","+segments[0] + "?q=" + segments[1]+","+segments[0] + "&z=15";
				Intent Loc = new Intent(Intent.ACTION_VIEW, Uri.parse(uri.trim()));
				// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
				// application context, not from an activity. If no app handles geo: URIs,
				// startActivity throws ActivityNotFoundException.
				ApplicationContext.getContext().startActivity(Loc.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		});
		holder.statusView.get().setImageResource(message.getStatusIconResource());
		return row;
	}

	@Override
	public String getDate() {
		return message.getDate();
	}

	@Override
	public MessageObject getMessageObject() {
		return message;
	}

	/**
	 * ViewHolder used for the Location view
	 * 
	 */
	private final class LocationViewHolder {
		public WeakReference<TextView> timeView,nameView,addressView;
		public WeakReference<ImageView> statusView;
		public WeakReference<RelativeLayout> rowLayout;

		public LocationViewHolder(View view) {
			timeView = new WeakReference<TextView>((TextView) view.findViewById(R.id.right_chat_location_time_1));
			nameView = new WeakReference<TextView>((TextView) view.findViewById(R.id.right_chat_location_name_1));
			addressView = new WeakReference<TextView>((TextView) view.findViewById(R.id.right_chat_location_address_1));
			statusView = new WeakReference<ImageView>((ImageView) view.findViewById(R.id.right_location_status_1));
			rowLayout = new WeakReference<RelativeLayout>((RelativeLayout) view.findViewById(R.id.Right_Chat_Location_Row));
		}
	}

}
