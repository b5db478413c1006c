/*
 * Builds the list row for a video message the user sent and handles its upload controls. The
 * constructor turns the thumbnail file into a drawable once, using the bundled empty_photo image
 * when the file can't be loaded. getView sets that drawable as the image view's background, shows
 * the time and status, and switches between the upload button and the spinner by file status.
 * Tapping the button starts an upload through MediaUtils on a new thread. Tapping the spinner
 * cancels the active task or marks the message PENDING again, and both paths announce the change
 * with a per-contact broadcast.
 */
package com.selvevik.asiamessenger.chat;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvevik.asiamessenger.ApplicationContext;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.chat.ChatBaseAdapter.FileStatus;
import com.selvevik.asiamessenger.chat.ChatBaseAdapter.RowType;
import com.selvevik.asiamessenger.chat.utils.ImageLoader;
import com.selvevik.asiamessenger.http.FileDownloadTask;
import com.selvevik.asiamessenger.provider.ChatDatabase;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.jivesoftware.smack.util.StringUtils;

public class RightChatVideoRow implements ChatRow {

	MessageObject message;
	Bitmap thumbnail;
	/**
	 * Wraps thumbnail once in the constructor, so every bind reuses the same drawable instead of
	 * creating one.
	 */
	Drawable thumbnailDrawable;
	int position;
	/**
	 * Holder of the view bound most recently. The button and spinner handlers read it when
	 * clicked.
	 */
	VideoViewHolder holder;
	
	 @SuppressLint("NewApi")
	public RightChatVideoRow(final MessageObject message) {
		this.message = message;
		thumbnail = ImageLoader.loadBitmapFromFile(ApplicationContext.getContext(), this.message.getThumbnailPath());
		
		if(thumbnail == null) {
			thumbnail = BitmapFactory.decodeResource(ApplicationContext.getContext().getResources(), R.drawable.empty_photo);
		}
		// Passing Resources lets BitmapDrawable take the screen density from them when sizing the
		// bitmap.
		thumbnailDrawable = new BitmapDrawable(ApplicationContext.getContext().getResources(), thumbnail);
	}

	@Override
	public int getViewType() {
		return RowType.RIGHT_CHAT_VIDEO.ordinal();
	}

	@Override
	public View getView(LayoutInflater inflater, View convertView, int position, ImageLoader imageLoader,HashMap<String, Integer> uniqueIdMap) {
		this.position = position;
		View row = convertView;
		if (row == null) {
			row = inflater.inflate(R.layout.chat_right_video_row, null);
			holder = new VideoViewHolder(row);
			row.setTag(holder);
		} else {
			holder = (VideoViewHolder) row.getTag();
		}
		// Rows whose messageId is in the map are highlighted; the rest are reset to transparent,
		// which clears the colour left on a recycled view.
		if (uniqueIdMap.get(message.messageId) == null) {
			row.setBackgroundColor(Color.TRANSPARENT);
		} else {
			row.setBackgroundColor(Color.argb(153,114,188,225));
		}
		// The thumbnail is set as the image view's background, not its image, and no full-size
		// file is loaded for video rows.
		holder.imageView.get().setBackgroundDrawable(thumbnailDrawable);
		holder.statusView.get().setImageResource(this.message.getStatusIconResource());
		// Shows the second "%%" segment of the date; a date without "%%" throws here.
		holder.timeView.get().setText(message.getDate().split("%%")[1]);
		holder.progressView.get().setAnimationSpeed(3);
		holder.progressView.get().startAnimating();
		// A spinner tap cancels the task registered for this message in MediaUtils.activeTasks.
		// With no task, it stores FILE_PENDING in the database and on the message and broadcasts
		// ACTION_FILE_UPLOAD_FAILED_ with the message id. The task lookup sits outside the try, so
		// only the cancel, database and broadcast calls are inside the catch.
		holder.progressView.get().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				FileDownloadTask task = MediaUtils.activeTasks.get(message.messageId);
				try{
					if (task != null) {
						task.cancel(ApplicationContext.getContext(), true);
					} else {
						ChatDatabase.getInstance().updateFileStatus(message.messageId, FileStatus.FILE_PENDING);
						message.setFileStatus(FileStatus.FILE_PENDING.ordinal());
						ApplicationContext.getContext().sendBroadcast(new Intent("ACTION_FILE_UPLOAD_FAILED_"+StringUtils.parseName(message.userId)).putExtra("BUNDLE_MESSAGE_ID", message.messageId));
					}
				}catch(Exception e){
				}
				
			}
		});
		// STARTING and IN_PROGRESS show the spinner, and COMPLETED hides both controls. PENDING
		// shows the upload button and is the only case that sets the button's listener.
		if (message.getFileStatus() == FileStatus.FILE_STARTING.ordinal()) {
			holder.button.get().setVisibility(View.GONE);
			holder.progressView.get().setVisibility(View.VISIBLE);
		} else if (message.getFileStatus() == FileStatus.FILE_COMPLETED.ordinal()) {
			holder.button.get().setVisibility(View.GONE);
			holder.progressView.get().setVisibility(View.GONE);
		} else if (message.getFileStatus() == FileStatus.FILE_IN_PROGRESS.ordinal()) {
			holder.button.get().setVisibility(View.GONE);
			holder.progressView.get().setVisibility(View.VISIBLE);
		}
		else if (message.getFileStatus() == FileStatus.FILE_PENDING.ordinal()) {
			holder.button.get().setVisibility(View.VISIBLE);
			holder.progressView.get().setVisibility(View.GONE);
			holder.button.get().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					holder.button.get().setVisibility(View.GONE);
					holder.progressView.get().setVisibility(View.VISIBLE);
					new Thread(new Runnable() {
						public void run() {

							holder.button.get().setVisibility(View.GONE);
							holder.progressView.get().setVisibility(View.VISIBLE);
							// The message is set to IN_PROGRESS before the notify broadcast, so a
							// redraw shows the spinner. Then the database is updated and
							// uploadFile is called with the "video" type.
							message.setFileStatus(FileStatus.FILE_IN_PROGRESS.ordinal());					
							ApplicationContext.getContext().sendBroadcast(new Intent("ACTION_NOTIFY_CHAT_ADAPTER_"+StringUtils.parseName(getMessageObject().userId)));
							ChatDatabase.getInstance().updateFileStatus(message.messageId, FileStatus.FILE_IN_PROGRESS);
							FileDownloadTask task = new FileDownloadTask();
							MediaUtils.uploadFile(message, task, "video",ApplicationContext.getContext());
						}
					}).start();
				}
			});
		}
		// Keeps the button from taking focus away from the list row.
		holder.button.get().setFocusable(false);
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
	 * ViewHolder used for the Video view
	 *
	 */
	private final class VideoViewHolder {
		public WeakReference<ImageView> imageView, statusView;
		public WeakReference<TextView> timeView;
		public WeakReference<AntroidProgressBar> progressView;
		public WeakReference<Button> button;

		public VideoViewHolder(View view) {
			imageView = new WeakReference<ImageView>((ImageView) view.findViewById(R.id.right_chat_Video_image));
			timeView = new WeakReference<TextView>((TextView) view.findViewById(R.id.right_chat_Video_time));
			statusView = new WeakReference<ImageView>((ImageView) view.findViewById(R.id.right_chat_Video_status));
			progressView = new WeakReference<AntroidProgressBar>((AntroidProgressBar) view.findViewById(R.id.right_chat_Video_progress));
			button = new WeakReference<Button>((Button) view.findViewById(R.id.right_chat_Video_button));
		}
	}

}
