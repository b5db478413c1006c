/*
 * Shows a received image as a row with a thumbnail, time, size label and progress indicator. The
 * constructor loads a placeholder bitmap once, from a file named by messageId or else the
 * empty_photo resource, and getView passes it to imageLoader.showImage with the file path and
 * display width. Visibility of the size label and progress view follows message.getFileStatus();
 * tapping the label of a pending file starts a download, and tapping the progress view cancels one
 * through MediaUtils.activeTasks or, when none is registered, resets the database status and
 * broadcasts a failure.
 */
package com.selvevik.asiamessenger.chat;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvevik.asiamessenger.ApplicationContext;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.chat.utils.ImageLoader;
import com.selvevik.asiamessenger.http.FileDownloadTask;
import com.selvevik.asiamessenger.provider.ChatDatabase;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.jivesoftware.smack.util.StringUtils;

public class LeftImageRowItem implements ChatRow {
	MessageObject message;
	int position;
	/**
	 * Decoded in the constructor and reused on every bind, so the fallback decode happens once per
	 * row item instead of on each scroll.
	 */
	Bitmap placeholderBitmap = null;
	
	@SuppressLint("NewApi")
	public LeftImageRowItem(MessageObject message){
		this.message = message;
		placeholderBitmap = ImageLoader.loadBitmapFromFile(ApplicationContext.getContext(), message.messageId);
		if(placeholderBitmap == null){
			placeholderBitmap = BitmapFactory.decodeResource(ApplicationContext.getContext().getResources(), R.drawable.empty_photo);
		}
	}
	
	@Override
	public int getViewType() {
		return ChatBaseAdapter.RowType.LEFT_CHAT_IMAGE.ordinal();
	}

	/**
	 * A field rather than a local so the pending-download click listener can hide the label and
	 * show progress on the view bound most recently.
	 */
	ImageViewHolder holder;
	@SuppressLint("NewApi")
	@Override
	public View getView(LayoutInflater inflater, View convertView, int position, ImageLoader imageLoader,HashMap<String, Integer> selectedItems) {
		this.position = position;
		if(convertView == null){
			convertView = inflater.inflate(R.layout.chat_left_image_row,null);
			holder = new ImageViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ImageViewHolder)convertView.getTag();
		}
	
		if(selectedItems.get(message.messageId) == null){
			convertView.setBackgroundColor(Color.TRANSPARENT);
		} else {
			convertView.setBackgroundColor(0x9972BCE1);
		}
		
		imageLoader.showImage(message.getPath(),holder.imageView.get(),ApplicationContext.getContext(),placeholderBitmap,MediaUtils.displaySize.x);
	
		holder.timeText.get().setText(message.getDate().split("%%")[1]);
		holder.actionText.get().setText(MediaUtils.formatFileSize(message.getFileSize()));
		// Animation starts on every bind, even when the status check below then hides the progress
		// view.
		holder.progressView.get().setAnimationSpeed(3);
		holder.progressView.get().startAnimating();
		holder.progressView.get().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 // Same cancel path as the audio row: the task registered under messageId is
				 // cancelled; otherwise the database status returns to pending and a failure
				 // broadcast carries the message. Exceptions are swallowed.
				 FileDownloadTask downloadTask = MediaUtils.activeTasks.get(message.messageId);
				 try {
					 if (downloadTask != null) {
						 downloadTask.cancel(ApplicationContext.getContext(),true);
					 } else {
						ChatDatabase.getInstance().updateFileStatus(message.messageId, ChatBaseAdapter.FileStatus.FILE_PENDING);
		        		ApplicationContext.getContext().sendBroadcast(new Intent("ACTION_FILE_DOWNLOAD_FAILED_"+StringUtils.parseName(message.userId)).putExtra("BUNDLE_MESSAGE_OBJECT", message));
					 }
		        } catch (Exception e) {}
			}
		});
		
		// Completed hides both controls, in-progress and starting show only the progress view, and
		// pending shows only the size label; any other status leaves visibility as the recycled
		// view had it.
		if(message.getFileStatus() == ChatBaseAdapter.FileStatus.FILE_COMPLETED.ordinal()){
			holder.actionText.get().setVisibility(View.GONE);
			holder.progressView.get().setVisibility(View.GONE);
		} else if(message.getFileStatus() == ChatBaseAdapter.FileStatus.FILE_IN_PROGRESS.ordinal()){
			holder.actionText.get().setVisibility(View.GONE);
			holder.progressView.get().setVisibility(View.VISIBLE);
		} else if(message.getFileStatus() == ChatBaseAdapter.FileStatus.FILE_STARTING.ordinal()){
			holder.actionText.get().setVisibility(View.GONE);
			holder.progressView.get().setVisibility(View.VISIBLE);
		} else if(message.getFileStatus() == ChatBaseAdapter.FileStatus.FILE_PENDING.ordinal()){
			holder.actionText.get().setVisibility(View.VISIBLE);
			holder.progressView.get().setVisibility(View.GONE);
			holder.actionText.get().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					holder.actionText.get().setVisibility(View.GONE);
					holder.progressView.get().setVisibility(View.VISIBLE);
					// Status changes to in-progress in memory before the notify broadcast so a
					// re-render shows progress; it is then persisted and the image download is
					// started.
					message.setFileStatus(ChatBaseAdapter.FileStatus.FILE_IN_PROGRESS.ordinal());
					ApplicationContext.getContext().sendBroadcast(new Intent("ACTION_NOTIFY_CHAT_ADAPTER_"+StringUtils.parseName(getMessageObject().userId)));
					ChatDatabase.getInstance().updateFileStatus(message.messageId, ChatBaseAdapter.FileStatus.FILE_IN_PROGRESS);
					FileDownloadTask downloadtask = new FileDownloadTask();
					MediaUtils.downloadFile(message, downloadtask, "image");
				}
			});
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

	private final class ImageViewHolder { 
		public WeakReference<ImageView> imageView;
		public WeakReference<TextView> timeText;
		public WeakReference<AntroidProgressBar>progressView;
		public WeakReference<TextView>actionText;
		public ImageViewHolder(View base) {
			imageView = new WeakReference<ImageView>((ImageView) base.findViewById(R.id.left_chat_image_image));
			timeText = new WeakReference<TextView>((TextView) base.findViewById(R.id.left_chat_image_time));
			progressView = new WeakReference<AntroidProgressBar>((AntroidProgressBar) base.findViewById(R.id.left_chat_image_progress));
			actionText = new WeakReference<TextView>((TextView) base.findViewById(R.id.left_chat_image_button));
		}
	}
}
