/*
 * Draws one outgoing audio-file row in the chat list and makes its button play, retry or cancel
 * according to the message's fileStatus. getView binds a new or recycled row through
 * AudioViewHolder and stores that holder in the viewHolder field, which onButtonClick later uses
 * to relabel the button. A click opens a completed file in an external audio app, restarts a
 * pending upload or cancels a running one, saving status changes in ChatDatabase and broadcasting
 * them.
 */
package com.selvevik.asiamessenger.chat;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvevik.asiamessenger.ApplicationContext;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.chat.utils.ImageLoader;
import com.selvevik.asiamessenger.http.FileDownloadTask;
import com.selvevik.asiamessenger.provider.ChatDatabase;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.jivesoftware.smack.util.StringUtils;

public class RightChatAudioRow implements ChatRow {
	
	/**
	 * Caches the row's child views in the view's tag so recycled rows skip findViewById; the
	 * references are weak, so the row view alone keeps its children alive.
	 */
	private final class AudioViewHolder {
		public WeakReference<TextView> timeView;
		public WeakReference<Button> buttonView;
		public WeakReference<ImageView> statusView;
		public WeakReference<ProgressBar> progressView;
		public WeakReference<RelativeLayout> layoutView;

		public AudioViewHolder(View row) {
			timeView = new WeakReference<TextView>((TextView) row.findViewById(R.id.right_chat_audio_time));
			buttonView = new WeakReference<Button>((Button)row.findViewById(R.id.right_chat_audio_button));
			statusView = new WeakReference<ImageView>((ImageView) row.findViewById(R.id.right_chat_audio_status));
			progressView = new WeakReference<ProgressBar>((ProgressBar) row.findViewById(R.id.right_chat_audio_progressBar));
			layoutView = new WeakReference<RelativeLayout>((RelativeLayout) row.findViewById(R.id.right_Chat_audio_Rowlayout));
		}

	}

	MessageObject message;
	AudioViewHolder viewHolder;
	
	public RightChatAudioRow(MessageObject message) {
		this.message = message;
	}
	
	@Override
	public int getViewType() {
		return ChatBaseAdapter.RowType.RIGHT_CHAT_AUDIO.ordinal();
	}

	@Override
	public View getView(LayoutInflater inflater, View convertView, int position,final ImageLoader imageLoader, HashMap<String, Integer> selector) {

		// With no convertView a row is inflated and its holder attached as tag; otherwise the
		// holder is read back from the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.chat_right_audio_row, null);
			viewHolder = new AudioViewHolder(convertView);
			convertView.setTag(viewHolder);
		}
		else {
			viewHolder = (AudioViewHolder) convertView.getTag();
		}

		// Rows whose messageId is a key in selector are highlighted; the rest get color 0, which
		// clears a highlight left on a recycled view.
		if (selector.get(message.messageId) == null)
		{
			convertView.setBackgroundColor(0);
		}
		else	{
			convertView.setBackgroundColor(0x9972bce1);
		}

		// Bubble width is 80% of the display width, e.g. 864 px on a screen 1080 px wide.
		viewHolder.layoutView.get().getLayoutParams().width = (int) (MediaUtils.displaySize.x * 0.8);

		// The stored date holds a '%%' separator, and only the part after the first one is shown.
		viewHolder.timeView.get().setText(message.getDate().split("%%")[1]);

		viewHolder.buttonView.get().setFocusable(false);

		// Starting and in-progress transfers show the spinner and Cancel, pending shows Retry, and
		// completed shows Play.
		if(message.fileStatus == ChatBaseAdapter.FileStatus.FILE_STARTING.ordinal()) {
			viewHolder.progressView.get().setVisibility(View.VISIBLE);
			viewHolder.buttonView.get().setText(R.string.cancel);

		} else if(message.fileStatus == ChatBaseAdapter.FileStatus.FILE_IN_PROGRESS.ordinal()) {

			viewHolder.progressView.get().setVisibility(View.VISIBLE);
			viewHolder.buttonView.get().setText(R.string.cancel);

		} else if(message.fileStatus == ChatBaseAdapter.FileStatus.FILE_PENDING.ordinal()) {

			viewHolder.progressView.get().setVisibility(View.INVISIBLE);
			viewHolder.buttonView.get().setText(R.string.Retry);

		}else if(message.fileStatus == ChatBaseAdapter.FileStatus.FILE_COMPLETED.ordinal()) {

			viewHolder.progressView.get().setVisibility(View.INVISIBLE);
			viewHolder.buttonView.get().setText(R.string.play);
		}else {
			// Any other status keeps the button visible and the spinner hidden, and leaves the
			// button label unchanged.
			viewHolder.buttonView.get().setVisibility(View.VISIBLE);

			viewHolder.progressView.get().setVisibility(View.INVISIBLE);
		}

		viewHolder.statusView.get().setImageResource(message.getStatusIconResource());
		
		// A new listener is set on every bind, so a recycled button acts on this row's message.
		viewHolder.buttonView.get().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onButtonClick();
			}

		});
		
		return convertView;
	}
	
	/**
	 * The actions match the labels set in getView; each status change goes to the message object,
	 * the database and a broadcast.
	 */
	void onButtonClick() {
		if (message.fileStatus == ChatBaseAdapter.FileStatus.FILE_COMPLETED.ordinal()) {		
			Intent i = new Intent();
			i.setAction(android.content.Intent.ACTION_VIEW);
			i.setDataAndType(Uri.fromFile(new File(message.getPath())), "audio/*");

			// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
			// application context rather than from an activity.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ApplicationContext.getContext().startActivity(i);
		} else if(message.fileStatus == ChatBaseAdapter.FileStatus.FILE_PENDING.ordinal()) {

			viewHolder.buttonView.get().setText(R.string.cancel);
			
			// The status moves to in progress before the upload starts, and the adapter broadcast
			// lets the list redraw with the spinner.
			message.setFileStatus(ChatBaseAdapter.FileStatus.FILE_IN_PROGRESS.ordinal());
			ApplicationContext.getContext().sendBroadcast(new Intent("ACTION_NOTIFY_CHAT_ADAPTER_"+StringUtils.parseName(getMessageObject().userId)));
			ChatDatabase.getInstance().updateFileStatus(message.messageId, ChatBaseAdapter.FileStatus.FILE_IN_PROGRESS);

			FileDownloadTask task = new FileDownloadTask();
					
			MediaUtils.uploadFile(message,task, "audio", ApplicationContext.getContext());
		}
		else if(message.fileStatus == ChatBaseAdapter.FileStatus.FILE_IN_PROGRESS.ordinal() ||
				message.fileStatus == ChatBaseAdapter.FileStatus.FILE_STARTING.ordinal())
		{
			// Running uploads are looked up by messageId; with no active task the status falls
			// back to pending and ACTION_FILE_UPLOAD_FAILED_ is sent. Exceptions here are ignored,
			// and in both cases the label becomes Retry.
			FileDownloadTask task = MediaUtils.activeTasks.get(message.messageId);
			try{
			if(task !=null)
				task.cancel(ApplicationContext.getContext(), true);
			
			else {
				ChatDatabase.getInstance().updateFileStatus(message.messageId, ChatBaseAdapter.FileStatus.FILE_PENDING);
				message.setFileStatus(ChatBaseAdapter.FileStatus.FILE_PENDING.ordinal());
				ApplicationContext.getContext().sendBroadcast(new Intent("ACTION_FILE_UPLOAD_FAILED_"+StringUtils.parseName(message.userId)).putExtra("BUNDLE_MESSAGE_ID", message.messageId));
			}
			}catch(Exception e) {}

			viewHolder.buttonView.get().setText(R.string.Retry);
		}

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
