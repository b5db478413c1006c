/*
 * Draws an incoming voice-recording row in a chat list and runs its play, pause, download and
 * cancel controls. The constructor loads the sender's avatar once. getView inflates or reuses a
 * row view and caches its widgets in a holder stored as the view's tag. It then sets the
 * highlight, avatar, time and duration, and chooses between the seek bar and the progress bar from
 * the message's fileStatus ordinal. A button click moves the status between pending, in-progress,
 * paused and playing, updating the icon, the database and the audio manager. Broadcasts keyed by
 * the sender's name part tell the adapter to refresh.
 */
package com.selvevik.asiamessenger.chat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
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

public class RecordingRowItem implements ChatRow {

	/**
	 * Holds weak references to the row's child views, looked up by id once per inflated view, so a
	 * reused view is rebound without repeated findViewById calls.
	 */
	private final class RecordingViewHolder {

		public WeakReference<ImageButton> recordButton;
		public WeakReference<SeekBar> seekBar;
		public WeakReference<RelativeLayout> rowLayout;
		public WeakReference<ImageView> contactImage;
		public WeakReference<TextView> timeText;
		public WeakReference<TextView> durationText;
		public WeakReference<ProgressBar> progressBar;

		public RecordingViewHolder(View mainView) {
			this.recordButton = new WeakReference<ImageButton>(
					(ImageButton) mainView
							.findViewById(R.id.left_chat_recorder_button));
			this.seekBar = new WeakReference<SeekBar>((SeekBar) mainView
					.findViewById(R.id.left_chat_recorder_seekBar));
			this.rowLayout = new WeakReference<RelativeLayout>(
					(RelativeLayout) mainView
							.findViewById(R.id.left_Chat_Recording_Row));
			this.contactImage = new WeakReference<ImageView>(
					(ImageView) mainView
							.findViewById(R.id.left_recording_contact_image));
			this.timeText = new WeakReference<TextView>(
					(TextView) mainView.findViewById(R.id.left_chat_recorder_time));
			this.durationText = new WeakReference<TextView>(
					(TextView) mainView.findViewById(R.id.left_recorder_duration));
			this.progressBar = new WeakReference<ProgressBar>(
					(ProgressBar) mainView
							.findViewById(R.id.left_chat_recorder_progressBar));
		}
	}

	MessageObject messageObject;
	Bitmap avatarBitmap = null;
	RecordingViewHolder holder;
	int position;
	
	public RecordingRowItem(MessageObject object) {
		
		messageObject = object;
		
		// Loads the avatar from a file keyed by the name part of the sender's id as returned by
		// StringUtils.parseName. When no bitmap is found the field stays null and getView falls
		// back to the default avatar drawable.
		avatarBitmap = ImageLoader.loadBitmapFromFile(ApplicationContext.getContext(), StringUtils.parseName(object.getUserId()));

	}

	@Override
	public int getViewType() {
		return RowType.LEFT_CHAT_RECORD.ordinal();
	}

	@Override
	public View getView(LayoutInflater inflater, View convertView, int position, ImageLoader imageLoader, HashMap<String, Integer> hashMap) {

		this.position = position;

		// A null convertView means there is no recycled view, so a new one is inflated and given a
		// fresh holder. Otherwise the holder is read back from the tag, which relies on the list
		// handing back only views of this row's type, as reported by getViewType.
		if (convertView == null) {

			convertView = inflater.inflate(R.layout.chat_left_recording_row,
					null);

			holder = new RecordingViewHolder(convertView);
			convertView.setTag(holder);

		} else {

			holder = (RecordingViewHolder) convertView.getTag();

		}
		
		// rows contained in the selection map are highlighted
		if (hashMap.get(messageObject.messageId) == null) {
			convertView.setBackgroundColor(Color.TRANSPARENT);
		}
		else {
			convertView.setBackgroundColor(0x9972BCE1);
		}

		// Sets the row to 80% of the display width, for example 864 px on a 1080 px wide display.
		holder.rowLayout.get().getLayoutParams().width = (int) (MediaUtils.displaySize.x * 0.80);

		// The listener is set again on every bind because a recycled view may last have been bound
		// to another message.
		holder.recordButton.get().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				onRecordButtonClick();

			}
		});

		// Inner controls are made non-focusable so they don't take focus away from the list row
		// and block its item clicks.
		holder.recordButton.get().setFocusable(false);

		holder.seekBar.get().setOnSeekBarChangeListener(
				new OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

						// When the drag ends, an ACTION_NOTIFY_CHAT_ADAPTER_ broadcast suffixed
						// with the sender's name part asks the adapter for this conversation to
						// redraw.
						Intent intent = new Intent(
								"ACTION_NOTIFY_CHAT_ADAPTER_"
										+ StringUtils
												.parseName(getMessageObject().userId));
						ApplicationContext.getContext().sendBroadcast(intent);

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {

						// Only drags by the user seek. Programmatic progress updates arrive with
						// fromUser false, so they are not sent back to the audio manager.
						if (fromUser) {

							getMessageObject().setSeekProgress(progress);

							AudioMessageManager.instance.seekToPercent(
									getMessageObject(), progress);
							Log.d("left seekBar", String.valueOf(progress));
						}

					}
				});

		if (avatarBitmap != null) {

			holder.contactImage.get().setImageBitmap(avatarBitmap);

		} else {

			holder.contactImage.get().setImageResource(R.drawable.avatar_contact);

		}

		// Shows the part of the date string after the first "%%", so "A%%B" displays "B". A date
		// without "%%" throws ArrayIndexOutOfBoundsException here.
		holder.timeText.get().setText(messageObject.getDate().split("%%")[1]);

		// Treats the duration as seconds and formats it as mm:ss. For example, 125 gives "02:05",
		// and 3725 gives "62:05" because minutes are not wrapped into hours.
		String duration = String.format(
				"%02d:%02d",
				(messageObject.getDuration()) / 60,
				(messageObject.getDuration()) % 60);

		holder.durationText.get().setText(duration);

		// The starting and in-progress states show the cancel icon and a determinate progress bar,
		// and pending shows the upload icon; all three replace the duration with the file size.
		// Paused and playing show the seek bar. Any other status changes none of these widgets, so
		// they keep whatever the reused view last showed.
		if (messageObject.fileStatus == FileStatus.FILE_STARTING.ordinal()) {
			holder.recordButton.get().setImageResource(R.drawable.filecancel);
			holder.seekBar.get().setVisibility(View.GONE);
			holder.progressBar.get().setVisibility(View.VISIBLE);
			holder.progressBar.get().setIndeterminate(false);
			holder.durationText.get().setText(MediaUtils.formatFileSize(messageObject.getFileSize()));
		} else if (messageObject.fileStatus == FileStatus.FILE_IN_PROGRESS.ordinal()) {
			holder.recordButton.get().setImageResource(R.drawable.filecancel);
			holder.seekBar.get().setVisibility(View.GONE);
			holder.progressBar.get().setVisibility(View.VISIBLE);
			holder.progressBar.get().setIndeterminate(false);
			holder.durationText.get().setText(MediaUtils.formatFileSize(messageObject.getFileSize()));
		} else if (messageObject.fileStatus == FileStatus.FILE_PENDING.ordinal()) {
			holder.recordButton.get().setImageResource(R.drawable.fileupload);
			holder.seekBar.get().setVisibility(View.GONE);
			holder.progressBar.get().setVisibility(View.GONE);
			holder.durationText.get().setText(MediaUtils.formatFileSize(messageObject.getFileSize()));
		} else if (messageObject.fileStatus == FileStatus.FILE_PAUSED.ordinal()) {
			holder.recordButton.get().setImageResource(R.drawable.ic_media_play);
			holder.seekBar.get().setVisibility(View.VISIBLE);
			holder.progressBar.get().setVisibility(View.GONE);
		} else if (messageObject.fileStatus == FileStatus.FILE_PLAYING.ordinal()) {
			holder.recordButton.get().setImageResource(R.drawable.ic_media_pause);
			holder.seekBar.get().setVisibility(View.VISIBLE);
			holder.progressBar.get().setVisibility(View.GONE);
		}

		holder.seekBar.get().setFocusable(false);
		holder.recordButton.get().setFocusable(false);

		return convertView;
	}

	@Override
	public String getDate() {

		return messageObject.getDate();
	}

	@Override
	public MessageObject getMessageObject() {

		return messageObject;
	}

	/**
	 * Paused and playing are toggled only when the audio manager's play or pause call returns
	 * true; otherwise the status and icon are left unchanged.
	 */
	private void onRecordButtonClick() {

		if (messageObject.fileStatus == FileStatus.FILE_PAUSED.ordinal()) {

			if (AudioMessageManager.instance.play(messageObject)) {

				messageObject.fileStatus = FileStatus.FILE_PLAYING.ordinal();
				holder.recordButton.get().setImageResource(
						R.drawable.ic_media_pause);

			}

		} else if (messageObject.fileStatus == FileStatus.FILE_PLAYING.ordinal()) {

			if (AudioMessageManager.instance.pause(messageObject)) {

				messageObject.fileStatus = FileStatus.FILE_PAUSED.ordinal();
				holder.recordButton.get().setImageResource(
						R.drawable.ic_media_play);

			}

		} else if (messageObject.fileStatus == FileStatus.FILE_PENDING.ordinal()) {

			// The in-memory status changes before the refresh broadcast so the redraw already sees
			// it. It is then saved to the database, and a new FileDownloadTask is started through
			// MediaUtils with the "recorder" label.
			messageObject.fileStatus = FileStatus.FILE_IN_PROGRESS.ordinal();

			holder.recordButton.get().setImageResource(R.drawable.filecancel);
			holder.seekBar.get().setVisibility(View.GONE);
			holder.progressBar.get().setVisibility(View.VISIBLE);
			holder.progressBar.get().setIndeterminate(false);

			Intent intent = new Intent("ACTION_NOTIFY_CHAT_ADAPTER_"
					+ StringUtils.parseName(getMessageObject().userId));
			ApplicationContext.getContext().sendBroadcast(intent);

			ChatDatabase.getInstance().updateFileStatus(
					messageObject.messageId, FileStatus.FILE_IN_PROGRESS);

			FileDownloadTask task = new FileDownloadTask();
			MediaUtils.downloadFile(messageObject, task, "recorder");

		} else if (messageObject.fileStatus == FileStatus.FILE_IN_PROGRESS.ordinal()
				|| messageObject.fileStatus == FileStatus.FILE_STARTING.ordinal()) {

			// A running download is found by message id and cancelled. Without one, the status is
			// reset to pending in the database, and an ACTION_FILE_DOWNLOAD_FAILED_ broadcast
			// carries the message object. Any exception from these calls is caught and ignored.
			FileDownloadTask task = MediaUtils.activeTasks
					.get(messageObject.messageId);

			try {
				if (task != null) {

					task.cancel(ApplicationContext.getContext(), true);

				} else {

					ChatDatabase.getInstance().updateFileStatus(
							messageObject.messageId, FileStatus.FILE_PENDING);

					Intent intent = new Intent(
							"ACTION_FILE_DOWNLOAD_FAILED_"
									+ StringUtils
											.parseName(messageObject.userId))
							.putExtra("BUNDLE_MESSAGE_OBJECT", messageObject);

					ApplicationContext.getContext().sendBroadcast(intent);

				}
			} catch (Exception e) {
			}

		}

	}

}
