/*
 * Shows a received audio attachment as a row whose single button reflects the file's transfer
 * state and acts on it. getView binds the view and wires the button to handleFileClick, which
 * reads message.fileStatus and then cancels an active download, starts a pending one, or opens a
 * finished file in an external player. Download state is shared through MediaUtils.activeTasks
 * keyed by messageId, the ChatDatabase file status, and broadcasts whose action names end in the
 * sender's JID user part.
 */
package com.selvevik.asiamessenger.chat;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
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

public class LeftAudioRowItem implements ChatRow {
	MessageObject message;
	
	public LeftAudioRowItem(MessageObject message){
		this.message = message;
	}
	
	@Override
	public int getViewType() {
		return ChatBaseAdapter.RowType.LEFT_CHAT_AUDIO.ordinal();
	}

	/**
	 * Holder from the most recent getView; handleFileClick uses it to reveal the progress bar, so
	 * it refers to whichever view this item was last bound to.
	 */
	AudioViewHolder holder;
	@Override
	public View getView(LayoutInflater inflater, View convertView, int position, ImageLoader imageLoader, HashMap<String, Integer> selectedItems) {
		if(convertView == null){
			convertView = inflater.inflate(R.layout.chat_left_audio_row,null);
			holder = new AudioViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (AudioViewHolder)convertView.getTag();
		}
		
		// Rows whose messageId is a key in selectedItems get the highlight colour; others are
		// reset to transparent because a recycled view may still carry an earlier highlight.
		if(selectedItems.get(message.messageId) == null){
			convertView.setBackgroundColor(Color.TRANSPARENT);
		} else {
			convertView.setBackgroundColor(0x9972BCE1);
		}
		
		holder.rowLayout.get().getLayoutParams().width = (int)(MediaUtils.displaySize.x * .8);
		
		// getDate() must contain a %% separator; the piece after the first one is shown as the
		// time, and a date without one throws on index 1.
		holder.timeText.get().setText(message.getDate().split("%%")[1]);
		// Not focusable, so the button does not take focus from the list row and row clicks still
		// reach the list.
		holder.actionButton.get().setFocusable(false);
		
		if(message.fileStatus == ChatBaseAdapter.FileStatus.FILE_STARTING.ordinal()){
			holder.progressBar.get().setVisibility(View.VISIBLE);
			holder.actionButton.get().setText(R.string.cancel);
		} else if(message.fileStatus == ChatBaseAdapter.FileStatus.FILE_IN_PROGRESS.ordinal()){
			holder.progressBar.get().setVisibility(View.VISIBLE);
			holder.actionButton.get().setText(R.string.cancel);
		} else if(message.fileStatus == ChatBaseAdapter.FileStatus.FILE_PENDING.ordinal()){
			holder.actionButton.get().setVisibility(View.VISIBLE);
			holder.progressBar.get().setVisibility(View.INVISIBLE);
			holder.actionButton.get().setText(ApplicationContext.getContext().getResources().getString(R.string.Download) + " " + MediaUtils.formatFileSize(message.getFileSize()));
		} else {
			holder.actionButton.get().setVisibility(View.VISIBLE);
			holder.progressBar.get().setVisibility(View.INVISIBLE);
			holder.actionButton.get().setText(R.string.play);
		}
		
		holder.actionButton.get().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleFileClick();
			}
		});
		
		return convertView;
	}
	
	void handleFileClick(){
		// Starting and in-progress transfers are cancelled. If no task is registered for this
		// message, the status is set back to pending in the database and a failure broadcast
		// carries the message so listeners can refresh; any exception in this branch is ignored.
		if(message.fileStatus == ChatBaseAdapter.FileStatus.FILE_IN_PROGRESS.ordinal() || message.fileStatus == ChatBaseAdapter.FileStatus.FILE_STARTING.ordinal()){
			 FileDownloadTask downloadTask = MediaUtils.activeTasks.get(message.messageId);
			 try {
				 if (downloadTask != null) {
					 downloadTask.cancel(ApplicationContext.getContext(),true);
				 } else {
					ChatDatabase.getInstance().updateFileStatus(message.messageId, ChatBaseAdapter.FileStatus.FILE_PENDING);
	        		// StringUtils.parseName keeps the part of the JID before @, e.g.
	        		// user1@host/res gives user1, so the action name is scoped per sender.
	        		ApplicationContext.getContext().sendBroadcast(new Intent("ACTION_FILE_DOWNLOAD_FAILED_"+StringUtils.parseName(message.userId)).putExtra("BUNDLE_MESSAGE_OBJECT", message));
				 }
	        } catch (Exception e) {}
		} else if(message.fileStatus == ChatBaseAdapter.FileStatus.FILE_PENDING.ordinal()){
			// The in-memory status changes before the notify broadcast, so a refresh triggered by
			// it already renders the cancel state; the database is updated afterwards and the
			// download then starts with the audio media type.
			holder.progressBar.get().setVisibility(View.VISIBLE);
			message.setFileStatus(ChatBaseAdapter.FileStatus.FILE_IN_PROGRESS.ordinal());
			ApplicationContext.getContext().sendBroadcast(new Intent("ACTION_NOTIFY_CHAT_ADAPTER_"+StringUtils.parseName(getMessageObject().userId)));
			ChatDatabase.getInstance().updateFileStatus(message.messageId, ChatBaseAdapter.FileStatus.FILE_IN_PROGRESS);
		    FileDownloadTask downloadtask = new FileDownloadTask();
			if(Build.VERSION.SDK_INT >=  Build.VERSION_CODES.HONEYCOMB)
				MediaUtils.downloadFile(message, downloadtask,"audio");
			else 
				MediaUtils.downloadFile(message, downloadtask,"audio");
		} else if(message.fileStatus == ChatBaseAdapter.FileStatus.FILE_COMPLETED.ordinal()){
			Intent intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_VIEW);
			String type = "audio/*";
			intent.setDataAndType(Uri.fromFile(new File(message.getPath())), type);
			// Needed because the activity is started from the application context rather than an
			// Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ApplicationContext.getContext().startActivity(intent);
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

	private final class AudioViewHolder { 
		public WeakReference<TextView> timeText;
		public WeakReference<Button>actionButton;
		public WeakReference<RelativeLayout>rowLayout;
		public WeakReference<ProgressBar>progressBar;
		
		public AudioViewHolder(View base) {
			timeText = new WeakReference<TextView>((TextView) base.findViewById(R.id.left_chat_audio_time));
			actionButton = new WeakReference<Button>((Button) base.findViewById(R.id.left_chat_audio_button_1));
			rowLayout = new WeakReference<RelativeLayout>((RelativeLayout)base.findViewById(R.id.left_chat_audio_Rowlayout));
			progressBar = new WeakReference<ProgressBar>((ProgressBar)base.findViewById(R.id.left_chat_audio_progressBar));
		}
	}
}
