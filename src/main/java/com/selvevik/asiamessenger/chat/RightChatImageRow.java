/*
 * Builds the list row for an image message the user sent and drives its upload controls. The
 * constructor loads the thumbnail once. getView fills a recycled or newly inflated row through its
 * holder and shows the button or the spinner that matches the message's file status. Clicks change
 * that status in the message and in ChatDatabase, and either start an upload through MediaUtils or
 * cancel the task registered in MediaUtils.activeTasks. Each change is announced with a
 * per-contact broadcast so the chat adapter refreshes.
 */
package com.selvevik.asiamessenger.chat;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvevik.asiamessenger.ApplicationContext;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.chat.ChatBaseAdapter.FileStatus;
import com.selvevik.asiamessenger.chat.utils.ImageLoader;
import com.selvevik.asiamessenger.http.FileDownloadTask;
import com.selvevik.asiamessenger.provider.ChatDatabase;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.jivesoftware.smack.util.StringUtils;

/**
 * This class holds an image message that the user has sent to
 * other people.
 * 
 */
public class RightChatImageRow implements ChatRow {

	/**
	 * The message this row draws. Every bind reads its file status, and the click handlers change
	 * it.
	 */
	MessageObject message;
	/**
	 * Decoded once in the constructor and reused on every bind, so scrolling does not reread the
	 * thumbnail file.
	 */
	Bitmap thumbnail;
	int position;
	/**
	 * Holder of the view that getView bound most recently. The click handlers read it when they
	 * run, so they act on whichever view this row filled last.
	 */
	ImageViewHolder holder;

	@SuppressLint("NewApi")
	public RightChatImageRow(final MessageObject message) {
		this.message = message;
		thumbnail = ImageLoader.loadBitmapFromFile(ApplicationContext.getContext(), this.message.getThumbnailPath());
		

		// A null result from the file load is replaced with the bundled empty_photo bitmap, so
		// getView still has a bitmap to hand to the image loader.
		if(thumbnail == null) {
			thumbnail = BitmapFactory.decodeResource(ApplicationContext.getContext().getResources(), R.drawable.empty_photo);
		}

	}

	@Override
	public int getViewType() {
		return ChatBaseAdapter.RowType.RIGHT_CHAT_IMAGE.ordinal();
	}

	@Override
	public View getView(LayoutInflater inflater, View convertView, int position, ImageLoader imageLoader,HashMap<String, Integer> uniqueIdMap) {
		this.position = position;
		View row = convertView;
		// With no view to reuse, the layout is inflated and its child views are cached in a holder
		// kept as the tag. A recycled view already carries that holder.
		if (row == null) {
			row = inflater.inflate(R.layout.chat_right_image_row, null);
			holder = new ImageViewHolder(row);
			row.setTag(holder);
		} else {
			holder = (ImageViewHolder) row.getTag();			
		}
		// Rows whose messageId is present in the map get a translucent highlight; every other row
		// is reset to transparent so a recycled view drops an old highlight.
		if (uniqueIdMap.get(message.messageId) == null) {
			row.setBackgroundColor(Color.TRANSPARENT);
		} else {
			row.setBackgroundColor(Color.argb(153,114,188,225));
		}
		// Passes the full-size image path, the constructor's thumbnail and the display width to
		// the shared ImageLoader for the image view.
		imageLoader.showImage(message.getPath(),holder.imageView.get(), ApplicationContext.getContext(),thumbnail,MediaUtils.displaySize.x);
		holder.statusView.get().setImageResource(this.message.getStatusIconResource());
		// Shows the second "%%" segment of the date: "a%%12:30" shows "12:30". A date with no "%%"
		// makes index 1 throw ArrayIndexOutOfBoundsException.
		holder.timeView.get().setText(message.getDate().split("%%")[1]);
		holder.progressView.get().setAnimationSpeed(3);
		holder.progressView.get().startAnimating();
		// Tapping the spinner stops the upload. If a task for this message is active it is
		// cancelled. Otherwise the message is set back to FILE_PENDING in the database and in
		// memory, and an ACTION_FILE_UPLOAD_FAILED_ broadcast carries its id. Exceptions from
		// these calls are caught and dropped.
		holder.progressView.get().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				try{
					FileDownloadTask task = MediaUtils.activeTasks.get(message.messageId);
					if (task != null) {
						task.cancel(ApplicationContext.getContext(), true);
					} else {
						ChatDatabase.getInstance().updateFileStatus(message.messageId, FileStatus.FILE_PENDING);
						message.setFileStatus(FileStatus.FILE_PENDING.ordinal());
						// The action ends with StringUtils.parseName of userId, the part before
						// "@", so only receivers registered for this contact's action get it.
						ApplicationContext.getContext().sendBroadcast(new Intent("ACTION_FILE_UPLOAD_FAILED_"+StringUtils.parseName(message.userId)).putExtra("BUNDLE_MESSAGE_ID", message.messageId));
					}
				}catch(Exception e){
				}
				
			}
		});
		// The status decides the controls. STARTING and IN_PROGRESS show the spinner, COMPLETED
		// hides both, and PENDING shows the upload button. Any other status keeps the visibility
		// the view already had.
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
			// The button's listener is set only in this branch, the one where the button is
			// visible.
			holder.button.get().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					holder.button.get().setVisibility(View.GONE);
					holder.progressView.get().setVisibility(View.VISIBLE);
					// The status change, the database write and the upload call run on a new
					// thread rather than inside the click handler.
					new Thread(new Runnable() {
						public void run() {

							holder.button.get().setVisibility(View.GONE);
							holder.progressView.get().setVisibility(View.VISIBLE);
							// The in-memory status is set before the notify broadcast, so a redraw
							// it triggers reads FILE_IN_PROGRESS. Only then is the database row
							// updated and the upload started with the "image" type.
							message.setFileStatus(FileStatus.FILE_IN_PROGRESS.ordinal());					
							ApplicationContext.getContext().sendBroadcast(new Intent("ACTION_NOTIFY_CHAT_ADAPTER_"+StringUtils.parseName(getMessageObject().userId)));
							ChatDatabase.getInstance().updateFileStatus(message.messageId, FileStatus.FILE_IN_PROGRESS);
							FileDownloadTask task = new FileDownloadTask();
							MediaUtils.uploadFile(message, task, "image",ApplicationContext.getContext());
						}
					}).start();
				}
			});
		}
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
	 * ViewHolder used for the Images view
	 *
	 */
	private final class ImageViewHolder {
		/**
		 * Each reference is filled once from the inflated layout. getView and the click handlers
		 * call get() on every use.
		 */
		public WeakReference<ImageView> imageView, statusView;
		public WeakReference<TextView> timeView;
		public WeakReference<AntroidProgressBar> progressView;
		public WeakReference<Button> button;

		public ImageViewHolder(View view) {
			imageView = new WeakReference<ImageView>((ImageView) view.findViewById(R.id.right_chat_image_image));
			timeView = new WeakReference<TextView>((TextView) view.findViewById(R.id.right_chat_image_time));
			statusView = new WeakReference<ImageView>((ImageView) view.findViewById(R.id.right_chat_image_status));
			progressView = new WeakReference<AntroidProgressBar>((AntroidProgressBar) view.findViewById(R.id.right_chat_image_progress));
			button = new WeakReference<Button>((Button) view.findViewById(R.id.right_chat_image_button));
		}
	}

}
