/*
 * Draws an incoming video row in a chat list with a thumbnail, the time, a file-size button and an
 * animated progress view, and starts or cancels the video download. The constructor loads the
 * thumbnail once, falling back to a placeholder image, and wraps it in a drawable reused on each
 * bind. getView reuses or inflates the row and its holder. It then chooses from the file status
 * whether the size button or the progress view shows. Clicking the button of a pending row starts
 * the download, and clicking the progress view cancels it or resets the row to pending.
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
import android.view.View.OnClickListener;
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

public class VideoRowItem implements ChatRow {

	private final class VideoViewHolder {

		public WeakReference<ImageView> videoImage;
		public WeakReference<TextView> timeText;
		public WeakReference<AntroidProgressBar> progressView;
		public WeakReference<Button> actionButton;

		public VideoViewHolder(View mainView) {

			videoImage = new WeakReference<ImageView>((ImageView) mainView
					.findViewById(R.id.left_chat_Video_image));

			timeText = new WeakReference<TextView>((TextView) mainView
					.findViewById(R.id.left_chat_Video_time));

			progressView = new WeakReference<AntroidProgressBar>(
					(AntroidProgressBar) mainView
							.findViewById(R.id.left_chat_Video_progress));

			actionButton = new WeakReference<Button>(
					(Button) mainView.findViewById(R.id.left_chat_Video_button));

		}
	}

	MessageObject messageObject;
	Bitmap avatarBitmap = null;
	VideoViewHolder holder;
	int position;
	Drawable thumbnailDrawable;

	@SuppressLint("NewApi")
	public VideoRowItem(MessageObject messageObject) {

		this.messageObject = messageObject;

		// Unlike the recording row, the image file is keyed by the message id, not by the sender.
		avatarBitmap = ImageLoader.loadBitmapFromFile(
				ApplicationContext.getContext(), messageObject.messageId);

		if (avatarBitmap == null) {
			avatarBitmap = BitmapFactory.decodeResource(ApplicationContext
					.getContext().getResources(), R.drawable.empty_photo);

		}
		// The drawable is built once here, so getView does not decode or wrap the bitmap again for
		// each bind.
		thumbnailDrawable = new BitmapDrawable(ApplicationContext.getContext()
				.getResources(), avatarBitmap);
	}

	@Override
	public int getViewType() {
		return RowType.LEFT_CHAT_VIDEO.ordinal();
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(LayoutInflater inflater, View convertView,
			int position, ImageLoader imageLoader,
			HashMap<String, Integer> hashMap) {

		this.position = position;

		if (convertView == null) {

			convertView = inflater.inflate(R.layout.chat_left_video_row, null);

			holder = new VideoViewHolder(convertView);
			convertView.setTag(holder);

		} else {

			holder = (VideoViewHolder) convertView.getTag();

		}

		// rows contained in the selection map are highlighted
		if (hashMap.get(messageObject.messageId) == null) {
			convertView.setBackgroundColor(Color.TRANSPARENT);
		} else {
			convertView.setBackgroundColor(0x9972BCE1);
		}

		// The thumbnail is set as the view's background, not as its image content.
		holder.videoImage.get().setBackgroundDrawable(thumbnailDrawable);

		holder.timeText.get().setText(messageObject.getDate().split("%%")[1]);

		holder.actionButton.get().setText(
				MediaUtils.formatFileSize(messageObject.getFileSize()));

		// The animation is started on every bind, whether or not the progress view is then made
		// visible below.
		holder.progressView.get().setAnimationSpeed(3);
		holder.progressView.get().startAnimating();

		// Cancels the running download for this message if one exists. Otherwise it resets the
		// status to pending in the database and broadcasts the failure with the message attached.
		// Any exception is caught and ignored.
		holder.progressView.get().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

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
		});

		// Completed hides both controls; starting and in-progress show only the progress view;
		// pending shows only the size button. Other statuses leave visibility as the reused view
		// had it.
		if (messageObject.getFileStatus() == FileStatus.FILE_COMPLETED.ordinal()) {
			holder.actionButton.get().setVisibility(View.GONE);
			holder.progressView.get().setVisibility(View.GONE);
		} else if (messageObject.getFileStatus() == FileStatus.FILE_IN_PROGRESS.ordinal()) {
			holder.actionButton.get().setVisibility(View.GONE);
			holder.progressView.get().setVisibility(View.VISIBLE);
		} else if (messageObject.getFileStatus() == FileStatus.FILE_STARTING.ordinal()) {
			holder.actionButton.get().setVisibility(View.GONE);
			holder.progressView.get().setVisibility(View.VISIBLE);
		} else if (messageObject.getFileStatus() == FileStatus.FILE_PENDING.ordinal()) {

			holder.actionButton.get().setVisibility(View.VISIBLE);
			holder.progressView.get().setVisibility(View.GONE);

			// The start listener is attached only in the pending branch.
			holder.actionButton.get().setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// The controls are switched before anything else so the click gets immediate
					// feedback. Then the in-memory status is set, the adapter is told to refresh,
					// the status is saved, and the download starts with the "video" label.
					holder.actionButton.get().setVisibility(View.GONE);
					holder.progressView.get().setVisibility(View.VISIBLE);

					messageObject.setFileStatus(FileStatus.FILE_IN_PROGRESS.ordinal());

					Intent intent = new Intent(
							"ACTION_NOTIFY_CHAT_ADAPTER_"
									+ StringUtils
											.parseName(getMessageObject().userId));
					ApplicationContext.getContext().sendBroadcast(intent);

					ChatDatabase.getInstance().updateFileStatus(
							messageObject.messageId, FileStatus.FILE_IN_PROGRESS);

					FileDownloadTask task = new FileDownloadTask();
					MediaUtils.downloadFile(messageObject, task, "video");

				}
			});

		}

		// Keeps the button from taking focus so clicks on the list row still reach the list.
		holder.actionButton.get().setFocusable(false);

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
}
