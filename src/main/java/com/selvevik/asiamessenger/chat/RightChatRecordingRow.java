/*
 * Builds the list row for a voice recording the user sent and handles both its upload and its
 * playback. getView binds a recycled or inflated row through the holder and loads the avatar with
 * Universal Image Loader. It then formats the duration and picks the button icon, seek bar and
 * progress bar from the message's file status. togglePlayback, run from the button, moves that
 * status between PAUSED and PLAYING through AudioMessageManager, or between PENDING and
 * IN_PROGRESS by starting or cancelling the upload. Every change is stored on the MessageObject
 * and announced with a per-contact broadcast so the adapter redraws.
 */
package com.selvevik.asiamessenger.chat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selvevik.asiamessenger.ApplicationContext;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.chat.ChatBaseAdapter.FileStatus;
import com.selvevik.asiamessenger.chat.ChatBaseAdapter.RowType;
import com.selvevik.asiamessenger.chat.utils.ImageLoader;
import com.selvevik.asiamessenger.http.FileDownloadTask;
import com.selvevik.asiamessenger.provider.ChatDatabase;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.jivesoftware.smack.util.StringUtils;

public class RightChatRecordingRow implements ChatRow {

	MessageObject message;
	/**
	 * Holder of the view bound last. togglePlayback uses it to swap the button icon at once,
	 * before the adapter redraws.
	 */
	RecordingViewHolder holder;
	String avatarUrl;
	int position;
	/**
	 * Built once per row. avatar_contact shows while loading, for an empty URL and on failure, and
	 * the avatar is drawn rounded and cached in memory and on disk.
	 */
	private DisplayImageOptions imageOptions;
	Bitmap thumbnail = null;
	
	public RightChatRecordingRow(MessageObject message, String avatarUrl) {
		this.message = message;
		this.avatarUrl = avatarUrl;

		imageOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.avatar_contact)	// resource or drawable
		.showImageForEmptyUri(R.drawable.avatar_contact)	// resource or drawable
		.showImageOnFail(R.drawable.avatar_contact)
		.displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(300)).cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.ARGB_8888).build();
	}

	@Override
	public int getViewType() {
		return RowType.RIGHT_CHAT_RECORD.ordinal();
	}

	@Override
	public View getView(LayoutInflater inflater, View convertView, int position,ImageLoader imageLoader,HashMap<String, Integer> uniqueIdMap) {
		this.position = position;
		View row = convertView;
		if (row == null) {
			row = inflater.inflate(R.layout.chat_right_recording_row, null);
			holder = new RecordingViewHolder(row);
			row.setTag(holder);
		} else {
			holder = (RecordingViewHolder) row.getTag();
		}
		if (uniqueIdMap.get(message.messageId) == null) {
			row.setBackgroundColor(Color.TRANSPARENT);
		} else {
			row.setBackgroundColor(Color.argb(153,114,188,225));
		}
		// Bubble width is 80% of the display width: 1080 * 0.8 = 864 after the int cast.
		holder.rowLayout.get().getLayoutParams().width = (int) (MediaUtils.displaySize.x * 0.8);
		// The single button handles play, pause, upload and cancel; togglePlayback picks the
		// action from the current file status.
		holder.button.get().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				togglePlayback();
				
			}
		});
		holder.seekBar.get().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
				// When the user lets go of the seek bar, the chat adapter for this contact is told
				// to redraw.
				ApplicationContext.getContext().sendBroadcast(new Intent("ACTION_NOTIFY_CHAT_ADAPTER_"+StringUtils.parseName(getMessageObject().userId)));
				Log.d("seekBar", "onStopTrackingTouch");
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar arg0, int progress,
					boolean fromUser) {
				// Changes made with setProgress from code arrive with fromUser false and are
				// ignored. A user drag stores the value on the message and asks
				// AudioMessageManager to seek this message to that percentage.
				if(fromUser){
					getMessageObject().setSeekProgress(progress);
					AudioMessageManager.instance.seekToPercent(getMessageObject(),progress);
					Log.d("seekBar", "" + progress);
				}
				
			}
		});
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(avatarUrl, holder.avatarView.get(), imageOptions);
		holder.statusView.get().setImageResource(message.getStatusIconResource());
		holder.timeView.get().setText(message.getDate().split("%%")[1]);
		// Duration is treated as seconds and split into minutes and seconds. 125 gives 125 / 60 =
		// 2 and 125 % 60 = 5, shown as "02:05". Minutes above 99 widen the field.
		String durationString = String.format("%02d:%02d", message.getDuration() / 60, message.getDuration()% 60);
		holder.durationView.get().setText(durationString);
		// STARTING and IN_PROGRESS show a cancel icon and a determinate progress bar. PENDING
		// shows the upload icon with both bars hidden. PAUSED and PLAYING show the seek bar with a
		// play or pause icon. Any other status leaves these views as they were.
		if(message.fileStatus == FileStatus.FILE_STARTING.ordinal()) {
			holder.button.get().setImageResource(R.drawable.filecancel);
			holder.seekBar.get().setVisibility(View.GONE);
			holder.progressBar.get().setVisibility(View.VISIBLE);
			holder.progressBar.get().setIndeterminate(false);
		}else if(message.fileStatus == FileStatus.FILE_IN_PROGRESS.ordinal()){
			holder.button.get().setImageResource(R.drawable.filecancel);
			holder.seekBar.get().setVisibility(View.GONE);
			holder.progressBar.get().setVisibility(View.VISIBLE);
			holder.progressBar.get().setIndeterminate(false);
		} else if (message.fileStatus == FileStatus.FILE_PENDING.ordinal()) {
			holder.button.get().setImageResource(R.drawable.fileupload);
			holder.seekBar.get().setVisibility(View.GONE);
			holder.progressBar.get().setVisibility(View.GONE);
		} else if (message.fileStatus == FileStatus.FILE_PAUSED.ordinal()) {
			holder.button.get().setImageResource(R.drawable.ic_media_play);
			holder.seekBar.get().setVisibility(View.VISIBLE);
			holder.progressBar.get().setVisibility(View.GONE);
		} else if (message.fileStatus == FileStatus.FILE_PLAYING.ordinal()) {
			holder.button.get().setImageResource(R.drawable.ic_media_pause);
			holder.seekBar.get().setVisibility(View.VISIBLE);
			holder.progressBar.get().setVisibility(View.GONE);
		}
		// The child controls are made non-focusable so they do not take focus away from the list
		// row itself.
		holder.seekBar.get().setFocusable(false);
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
	 * ViewHolder used for the RIGHT_CHAT_RECORD view
	 * 
	 */
	private final class RecordingViewHolder {
		public WeakReference<TextView> timeView,durationView;
		public WeakReference<ImageView> statusView,avatarView;
		public WeakReference<ImageButton> button;
		public WeakReference<SeekBar> seekBar;
		public WeakReference<RelativeLayout> rowLayout;
		public WeakReference<ProgressBar> progressBar;

		public RecordingViewHolder(View view) {
			button = new WeakReference<ImageButton>((ImageButton) view.findViewById(R.id.right_chat_recorder_button));
			seekBar = new WeakReference<SeekBar>((SeekBar) view.findViewById(R.id.right_chat_recorder_seekBar));
			rowLayout = new WeakReference<RelativeLayout>((RelativeLayout) view.findViewById(R.id.Right_Chat_Recording_Row));
			avatarView = new WeakReference<ImageView>((ImageView) view.findViewById(R.id.right_recording_contact_image));
			timeView = new WeakReference<TextView>((TextView) view.findViewById(R.id.right_chat_recorder_time));
			statusView = new WeakReference<ImageView>((ImageView) view.findViewById(R.id.right_chat_recorder_status));
			durationView = new WeakReference<TextView>((TextView) view.findViewById(R.id.right_recorder_duration));
			progressBar = new WeakReference<ProgressBar>((ProgressBar) view.findViewById(R.id.right_chat_recorder_progressBar));
		}
	}
	
	
	
	/**
	 * Acts on the current file status. PAUSED plays and PLAYING pauses, each changing status only
	 * when AudioMessageManager returns true. PENDING starts the upload, and IN_PROGRESS or
	 * STARTING cancels it. Any other status does nothing. It runs on the UI thread that delivers
	 * the click.
	 */
	private void togglePlayback() {
		if (this.message.fileStatus == FileStatus.FILE_PAUSED.ordinal()) {
			if (AudioMessageManager.instance.play(message)) {
				// The status flips only after play succeeds. The broadcast then makes the adapter
				// redraw, and the icon is swapped at once on the bound view.
				message.fileStatus = FileStatus.FILE_PLAYING.ordinal();
				ApplicationContext.getContext().sendBroadcast(new Intent("ACTION_NOTIFY_CHAT_ADAPTER_"+StringUtils.parseName(getMessageObject().userId)));
				holder.button.get().setImageResource(R.drawable.ic_media_pause);
			}
		} else if (this.message.fileStatus == FileStatus.FILE_PLAYING.ordinal()) {
			if (AudioMessageManager.instance.pause(message)) {
				message.fileStatus = FileStatus.FILE_PAUSED.ordinal();
				ApplicationContext.getContext().sendBroadcast(new Intent("ACTION_NOTIFY_CHAT_ADAPTER_"+StringUtils.parseName(getMessageObject().userId)));
				holder.button.get().setImageResource(R.drawable.ic_media_play);
			}
		} else if (this.message.fileStatus == FileStatus.FILE_PENDING.ordinal()) {
			
			// Starts the upload in the same order as the image row, but on the calling thread. The
			// status is set first, then the broadcast goes out, the controls switch on the bound
			// view, the database is written, and uploadFile is called with the "recorder" type.
			message.fileStatus = FileStatus.FILE_IN_PROGRESS.ordinal();					
			ApplicationContext.getContext().sendBroadcast(new Intent("ACTION_NOTIFY_CHAT_ADAPTER_"+StringUtils.parseName(getMessageObject().userId)));
			holder.button.get().setImageResource(R.drawable.filecancel);
			holder.seekBar.get().setVisibility(View.GONE);
			holder.progressBar.get().setVisibility(View.VISIBLE);
			holder.progressBar.get().setIndeterminate(false);
			ChatDatabase.getInstance().updateFileStatus(message.messageId, FileStatus.FILE_IN_PROGRESS);
			FileDownloadTask task = new FileDownloadTask();
			MediaUtils.uploadFile(message, task , "recorder",ApplicationContext.getContext());
		} else if (this.message.fileStatus == FileStatus.FILE_IN_PROGRESS.ordinal() || this.message.fileStatus == FileStatus.FILE_STARTING.ordinal()) {
			// The status is set to PENDING and announced before the cancel. With an active task in
			// MediaUtils.activeTasks, that task is cancelled. Otherwise the database and message
			// are set to PENDING and an ACTION_FILE_UPLOAD_FAILED_ broadcast carries the message
			// id. Exceptions here are caught and dropped.
			message.fileStatus = FileStatus.FILE_PENDING.ordinal();			
			ApplicationContext.getContext().sendBroadcast(new Intent("ACTION_NOTIFY_CHAT_ADAPTER_"+StringUtils.parseName(getMessageObject().userId)));
			try{
				FileDownloadTask task = MediaUtils.activeTasks.get(message.messageId);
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
		
	}

}
