/*
 * Binds a cursor of feed posts to a RecyclerView, choosing a row layout from each post's
 * media_type column: 0 is a text post, 1 an image, 2 an image with a play button whose tap opens
 * the post's url, 5 a header and 7 a horizontal strip of suggested people. getItemViewType moves
 * the shared cursor to read the type, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder passes the cursor it receives to one bind method. Click listeners move the
 * adapter's current cursor to the holder's adapter position before reading, since every bind moves
 * that cursor. Tapping media replaces the activity's main container with an image or video
 * fragment.
 */
package com.selvevik.asiamessenger.adapters;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selvevik.asiamessenger.MainActivity;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.channels.DetailedChannelActivity;
import com.selvevik.asiamessenger.chat.MediaUtils;
import com.selvevik.asiamessenger.fragment.FeedsFragment;
import com.selvevik.asiamessenger.fragment.MediaImageFragment;
import com.selvevik.asiamessenger.fragment.VideoPlayerFragment;
import com.selvevik.asiamessenger.provider.ProviderContract;
import com.selvevik.asiamessenger.ui.PYMKActivity;
import com.selvevik.asiamessenger.utils.AppTheme;
import com.selvevik.asiamessenger.viewholder.DetailRowViewHolder;
import com.selvevik.asiamessenger.viewholder.ExpandableFeedViewHolder;
import com.selvevik.asiamessenger.viewholder.FeedHeaderViewHolder;
import com.selvevik.asiamessenger.viewholder.FeedItemViewHolder;
import com.selvevik.asiamessenger.viewholder.RowRecyclerViewHolder;

public class FeedsAdapter extends CursorRecyclerAdapter<RecyclerView.ViewHolder> {

	private final Activity activity;
	private final AppTheme theme;
	/**
	 * Refreshed from getCursor() in getItemCount and getItemViewType, so it follows whatever
	 * cursor the base adapter currently holds.
	 */
	private Cursor mCursor;
	/**
	 * Media type of the row most recently bound or tapped; all rows share it, and bindImageRow and
	 * its image click listener recompute it before each use.
	 */
	int type;

	FeedsFragment feedsFragment;

	/**
	 * Static, and non-null only between beginTransaction and commit inside showMediaFragment.
	 */
	public static FragmentTransaction fragmentTransaction;

	public FeedsAdapter(Activity activity, Cursor cursor, FeedsFragment feedsFragment) {
		super(activity, cursor);
		this.feedsFragment = feedsFragment;
		this.activity = activity;
		this.mCursor = getCursor();
		theme = AppTheme.INSTANCE;
	}

	@Override
	public int getItemCount() {
		mCursor = getCursor();
		return mCursor == null ? 0 : mCursor.getCount();
	}

	@Override
	public int getItemViewType(int position) {
		mCursor = getCursor();
		// Every case without a readable row (position -1, no cursor, an empty cursor, or a
		// position that moveToPosition rejects) returns -1, which onCreateViewHolder sends to its
		// default layout and onBindViewHolder leaves unbound.
		if (position == -1) {
			return -1;
		} else if (getCursor() != null) {
			if (mCursor.getCount() == 0) {
				return -1;
			} else if (mCursor.moveToPosition(position)) {
				// Reading the type moves the shared cursor, so later code must not assume the
				// cursor is still on the row it was on before.
				return mCursor.getInt(mCursor.getColumnIndex("media_type"));
			} else {
				return -1;
			}
		} else {
			return -1;
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
		holder.getItemViewType();

		// Any exception during binding is caught and logged, so a bad row is left partly bound
		// instead of crashing the list.
		try {
			switch (holder.getItemViewType()) {
				case 1:
					this.bindImageRow((ExpandableFeedViewHolder) holder, cursor, false);
					break;

				case 2:
					this.bindImageRow((ExpandableFeedViewHolder) holder, cursor, true);
					break;

				case 5:
					this.bindHeaderRow((FeedHeaderViewHolder) holder);
					break;

				case 7:
					this.bindPymkRow((RowRecyclerViewHolder) holder, cursor);
					break;

				case 0:
					this.bindTextRow((FeedItemViewHolder) holder, cursor);
					break;

				default:
					break;
			}
		}
		catch (Exception e) {
			Log.e("FeedsAdapter", "Failed to bind row " + holder.getAdapterPosition(), e);
		}
	}

	/**
	 * Lives as long as the adapter and is handed to each image row's caption view together with
	 * the row position, so the state is keyed by position rather than by holder.
	 */
	private SparseBooleanArray expandedPositions = new SparseBooleanArray();

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		final View view;

		switch (viewType) {
			case 0:
				view = inflater.inflate(R.layout.feed_row_text, parent, false);
				return FeedItemViewHolder.create(view);

			case 5:
				view = inflater.inflate(R.layout.feed_row_header, parent, false);
				return FeedHeaderViewHolder.create(view);

			case 1:
				view = inflater.inflate(R.layout.feed_row_image, parent, false);

				return ExpandableFeedViewHolder.create(view);


			// Types 1 and 2 share one layout; bindImageRow tells them apart by showing or hiding
			// the play button.
			case 2:
				view = inflater.inflate(R.layout.feed_row_image, parent, false);
				return ExpandableFeedViewHolder.create(view);

			case 7:
				view = inflater.inflate(R.layout.layout_pymk_recycler_horizontal, parent, false);
				return RowRecyclerViewHolder.create(view);

			// Any other type, including -1, gets a horizontal detail row, which onBindViewHolder
			// then leaves as inflated.
			default:
				view = inflater.inflate(R.layout.layout_recycler_horizontal, parent, false);
				return DetailRowViewHolder.create(view);
		}


	}










	protected void bindTextRow(final FeedItemViewHolder holder, final Cursor cursor) {

		holder.userName.setText(cursor.getString(cursor.getColumnIndex("channel_name")));
		holder.userInfo.setText("");

		holder.caption.setText(cursor.getString(cursor.getColumnIndex("description")));
		Linkify.addLinks(holder.caption, Linkify.ALL);
		// The date column holds seconds as text and is parsed and multiplied by 1000 to get
		// milliseconds, so "90" becomes 90000 ms, then shown relative to now in abbreviated form;
		// a non-numeric value throws and is caught in onBindViewHolder.
		holder.time.setText(DateUtils.getRelativeTimeSpanString(Long.parseLong(cursor.getString(cursor.getColumnIndex("date")))*1000L, System.currentTimeMillis(), 0, DateUtils.FORMAT_ABBREV_RELATIVE).toString());
		holder.likesCount.setText("" + cursor.getInt(cursor.getColumnIndex("likescount")));
		holder.commentsCount.setText("" + cursor.getInt(cursor.getColumnIndex("commentscount")));

		// A null channel image becomes an empty string before Uri.parse, so the parse never gets
		// null.
		Uri uri = Uri.parse((cursor.getString(cursor.getColumnIndex("channelimage")) == null) ? "" : cursor.getString(cursor.getColumnIndex("channelimage")));
		holder.userImage.setImageURI(uri);

		holder.userName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Reads through the adapter's current cursor, moved to the holder's live position,
				// because the cursor captured at bind time may since have moved to another row.
				final Cursor current = getCursor();

				current.moveToPosition(holder.getAdapterPosition());

				final Intent intent = new Intent(activity, DetailedChannelActivity.class);

				intent.putExtra("channel_id", current.getString(cursor.getColumnIndex("idchannel")));
				intent.putExtra("channel_title", current.getString(cursor.getColumnIndex("channel_name")));
				intent.putExtra("channel_type", 2);

				activity.startActivity(intent);

			}
		});

		holder.userImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final Cursor current = getCursor();

				current.moveToPosition(holder.getAdapterPosition());

				final Intent intent = new Intent(activity, DetailedChannelActivity.class);

				intent.putExtra("channel_id", current.getString(cursor.getColumnIndex("idchannel")));
				intent.putExtra("channel_title", current.getString(cursor.getColumnIndex("channel_name")));
				intent.putExtra("channel_type", 2);

				activity.startActivity(intent);
			}
		});


		// A display_type of 1 shows the like and comment bar, with the liked or unliked icon from
		// isliked; any other value hides the bar.
		if(cursor.getInt(cursor.getColumnIndex("display_type")) == 1) {
			if(cursor.getInt(cursor.getColumnIndex("isliked")) == 1) {
				holder.likesIcon.setImageResource(R.drawable.media_like_icon_clicked);
			}else {
				holder.likesIcon.setImageResource(R.drawable.like_light_grey_l);
			}

			holder.commentsIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

				}
			});

			holder.likesCount.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

				}
			});

			holder.commentsCount.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

				}
			});


			// A view keeps one click listener, so this replaces the empty listener set on
			// likesCount just above; its body only moves the cursor to this row.
			holder.likesCount.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					final Cursor cursor = getCursor();

					cursor.moveToPosition(holder.getAdapterPosition());
				}
			});

			holder.likesIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					final Cursor cursor = getCursor();

					cursor.moveToPosition(holder.getAdapterPosition());
				}
			});

			holder.shareIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

				}
			});
			holder.bottomLayout.setVisibility(View.VISIBLE);
		}else{
			holder.bottomLayout.setVisibility(View.GONE);
		}

	}

	protected void bindImageRow(final ExpandableFeedViewHolder holder, final Cursor cursor, final boolean useUrl) {

		// Realigns the cursor with this holder's position before any column is read.
		cursor.moveToPosition(holder.getAdapterPosition());

		if(!useUrl) {
			holder.playButton.setVisibility(View.GONE);
		}else{
			holder.playButton.setVisibility(View.VISIBLE);
		}

		// Maps the view type into the shared type field: 1 for image, 2 for play-button rows, 0
		// for anything else.
		switch (holder.getItemViewType()) {
			case 1:
				type = 1;
				break;

			case 2:
				type = 2;
				break;

			default:
				type = 0;
				break;
		}

		int height = cursor.getInt(cursor.getColumnIndex("height"));
		int width = cursor.getInt(cursor.getColumnIndex("width"));

		// Width over height as a float, later passed to the image fragment; a height of 0 gives
		// infinity or NaN rather than an exception.
		final float ratio = ((float) width / (float) height);

		if (width != 0) {
			// Scales the stored height to the screen width: a 1080x720 image on a screen 1080
			// pixels wide gets 720, and a 540x720 one gets 1440. Rows with width 0 skip this
			// division and get a 320 minimum converted by MediaUtils.toPx.
			int maxHeight = MediaUtils.displaySize.x * height / width;
			holder.mainImage.setMinimumHeight(maxHeight);
			holder.mainImage.setMinimumWidth(MediaUtils.displaySize.x);

		} else {
			holder.mainImage.setMinimumHeight(MediaUtils.toPx(320));
		}



		holder.userName.setText(cursor.getString(cursor.getColumnIndex("channel_name")));
		holder.userInfo.setText("");

		// The adapter-wide expandedPositions map goes in together with this row's cursor position,
		// so expansion state follows the position, not the recycled holder.
		holder.captionView.setText(cursor.getString(cursor.getColumnIndex("description")), expandedPositions, cursor.getPosition());
		Linkify.addLinks(holder.captionText, Linkify.ALL);
		holder.time.setText(DateUtils.getRelativeTimeSpanString(Long.parseLong(cursor.getString(cursor.getColumnIndex("date")))*1000L, System.currentTimeMillis(), 0, DateUtils.FORMAT_ABBREV_RELATIVE).toString());
		holder.likesCount.setText("" + cursor.getInt(cursor.getColumnIndex("likescount")));
		holder.commentsCount.setText("" + cursor.getInt(cursor.getColumnIndex("commentscount")));

		holder.mainImage.setBackgroundColor(theme.getBackgroundColor());

		if(cursor.getInt(cursor.getColumnIndex("display_type")) == 1) {
			if(cursor.getInt(cursor.getColumnIndex("isliked")) == 1) {
				holder.likesIcon.setImageResource(R.drawable.media_like_icon_clicked);
			}else {
				holder.likesIcon.setImageResource(R.drawable.like_light_grey_l);
			}

			holder.commentsIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

				}
			});

			holder.likesCount.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

				}
			});

			holder.commentsCount.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

				}
			});


			holder.likesCount.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					final Cursor cursor = getCursor();

					cursor.moveToPosition(holder.getAdapterPosition());
				}
			});

			holder.likesIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					final Cursor cursor = getCursor();

					cursor.moveToPosition(holder.getAdapterPosition());
				}
			});

			holder.bottomLayout.setVisibility(View.VISIBLE);
		}else{
			holder.bottomLayout.setVisibility(View.GONE);
		}

		holder.mainImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Recomputed on tap because the shared type field holds whichever row was bound
				// last.
				switch (holder.getItemViewType()) {
					case 1:
						type = 1;
						break;

					case 2:
						type = 2;
						break;

					default:
						type = 0;
						break;
				}

				getCursor().moveToPosition(holder.getAdapterPosition());

				String mediaUrl;
				// Image rows open the feedimage column and play-button rows open the url column;
				// both pass the description as caption and the ratio computed at bind time.
				if (!useUrl){
					mediaUrl = cursor.getString(cursor.getColumnIndex("feedimage"));
				}else{
					mediaUrl = cursor.getString(cursor.getColumnIndex("url"));
				}


				String caption = cursor.getString(cursor.getColumnIndex("description"));
				showMediaFragment(type, mediaUrl, caption, ratio);
			}
		});

		holder.userName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final Cursor current = getCursor();

				current.moveToPosition(holder.getAdapterPosition());

				final Intent intent = new Intent(activity, DetailedChannelActivity.class);

				intent.putExtra("channel_id", current.getString(cursor.getColumnIndex("idchannel")));
				intent.putExtra("channel_title", current.getString(cursor.getColumnIndex("channel_name")));
				intent.putExtra("channel_type", 2);

				activity.startActivity(intent);

			}
		});

		holder.userImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final Cursor current = getCursor();

				current.moveToPosition(holder.getAdapterPosition());

				final Intent intent = new Intent(activity, DetailedChannelActivity.class);

				intent.putExtra("channel_id", current.getString(cursor.getColumnIndex("idchannel")));
				intent.putExtra("channel_title", current.getString(cursor.getColumnIndex("channel_name")));
				intent.putExtra("channel_type", 2);

				activity.startActivity(intent);
			}
		});

		Uri uri = Uri.parse((cursor.getString(cursor.getColumnIndex("channelimage")) == null) ? "" : cursor.getString(cursor.getColumnIndex("channelimage")));
		holder.userImage.setImageURI(uri);

		// The main image always shows feedimage, also for type 2 rows whose tap opens the url
		// instead.
		String imageUrl = cursor.getString(cursor.getColumnIndex("feedimage"));
		Uri imageUri = Uri.parse(imageUrl);
		holder.mainImage.setImageURI(imageUri);

	}

	/**
	 * Type 1 gets an image fragment with the ratio in its arguments, type 2 a video player from
	 * newInstance, and any other type keeps the plain VideoPlayerFragment created first. The
	 * activity must be a MainActivity, or the cast throws ClassCastException.
	 */
	public void showMediaFragment(int type, String url, String caption, float ratio){
		final Bundle bundle = new Bundle();

		//initialize fragment
		Fragment newFragment = new VideoPlayerFragment();

		if (1 == type) {
			newFragment = MediaImageFragment.newInstance();
			bundle.putFloat("ratio", ratio);
		}
		else if (2 == type) {
			newFragment = VideoPlayerFragment.newInstance();
		}

		bundle.putString("image_url", url);
		bundle.putString("caption_text", caption);

		newFragment.setArguments(bundle);

		fragmentTransaction = ((MainActivity) activity).getSupportFragmentManager().beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
		// Added to the back stack so that Back pops the media fragment and brings the feed back
		// into the container.
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.replace(R.id.mainFragmentContainer, newFragment);
		fragmentTransaction.commit();
		fragmentTransaction = null;
	}

	public void bindPymkRow(final RowRecyclerViewHolder holder, Cursor cursor){
		// Each bind runs a fresh provider query for users whose user_ispymk is 1 and gives the
		// result to a new HorizontalSuggestionAdapter laid out horizontally.
		Uri RAW_PEOPLE_URI = ProviderContract.UserColumns.CONTENT_URI;

		String selection;
		String[] selectionArgs = null;

		selection = "user_ispymk= 1";

		ContentResolver cr = activity.getContentResolver();
		Cursor cursor2 = cr.query(RAW_PEOPLE_URI, null, selection, selectionArgs,
				null);

		LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);

		HorizontalSuggestionAdapter adapter = new HorizontalSuggestionAdapter(activity, cursor2);

		holder.recyclerView.setLayoutManager(layoutManager);
		holder.recyclerView.setAdapter(adapter);

		// See more opens PYMKActivity with no extras.
		holder.seeMoreText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final Intent intent = new Intent(activity, PYMKActivity.class);
				activity.startActivity(intent);
			}
		});
	}

	public void bindHeaderRow(final FeedHeaderViewHolder holder){

	}
}
