/*
 * Shows suggested people from a cursor of user rows as round avatars in a horizontal list; the
 * name is set on a text view that is then hidden, so each row shows only the avatar over a letter
 * placeholder. Tapping an avatar reads that user's id, name, image, number and server domain from
 * the cursor and opens ChatActivity with them in a bundle. The cursor is held directly rather than
 * through a base adapter, and it is moved to the row before each read.
 */
package com.selvevik.asiamessenger.adapters;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.drawable.ScalingUtils;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.chat.ChatActivity;
import com.selvevik.asiamessenger.utils.TextDrawableFactory;
import com.selvevik.asiamessenger.viewholder.PymkViewHolder;
import com.selvevik.asiamessenger.utils.AppHelper;
import com.selvevik.asiamessenger.widget.TextDrawable;

public class PymkAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private TextDrawableFactory drawableFactory;
	/**
	 * May be null; getItemCount then reports no rows.
	 */
	private Cursor mCursor;
	private Activity activity;

	public PymkAdapter(Activity activity, Cursor cursor) {
		drawableFactory = new TextDrawableFactory(activity);
		mCursor = cursor;
		this.activity = activity;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final LayoutInflater inflater = LayoutInflater.from(activity);
		final View view = inflater.inflate(R.layout.row_horizontal_pymk, parent, false);
		// viewType is ignored, so both types from getItemViewType share this layout.
		return PymkViewHolder.create(view, activity);
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

		final PymkViewHolder pymkViewHolder = (PymkViewHolder) holder;

		mCursor.moveToPosition(position);
		String displayName = mCursor.getString(mCursor.getColumnIndex("user_name"));

		// user_name is used only when it has at least two characters; otherwise user_fullname is
		// shown, which may itself be null.
		if (displayName != null && displayName.length() > 1) {
			pymkViewHolder.nameText.setText(displayName);
		}
		else {
			displayName = mCursor.getString(mCursor.getColumnIndex("user_fullname"));
			pymkViewHolder.nameText.setText(displayName);
		}

		pymkViewHolder.nameText.setVisibility(View.GONE);

		TextDrawable drawable = null;
		String ownerName = displayName;
		// The placeholder shows the uppercased first letter, so maria gives M; a name that is null
		// or only one character long gets a dot instead.
		if (ownerName != null && ownerName.length() > 1) {
			final String initialLetter = String.valueOf(ownerName.charAt(0));
			drawable = drawableFactory.createBorderedRoundTextDrawable(initialLetter.toUpperCase());
			drawable.setPadding(1, 1, 1, 1);
		}
		else {
			drawable = drawableFactory.createBorderedRoundTextDrawable(".");
			drawable.setPadding(1, 1, 1, 1);
		}
		if (drawable != null) {
			pymkViewHolder.image.getHierarchy().setPlaceholderImage(drawable, ScalingUtils.ScaleType.CENTER_CROP);
		}

		final String image = mCursor.getString(mCursor.getColumnIndex("image"));
		// A null image column gives a null Uri, so only the letter placeholder is shown.
		Uri uri = image == null ? null : Uri.parse(image);
		pymkViewHolder.image.setImageURI(uri);

		pymkViewHolder.image.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// Uses the position captured when the row was bound, not a live adapter position,
				// and repeats the same two-character name fallback as above.
				mCursor.moveToPosition(position);
				final String displayName;

				String displayNameAlt = mCursor.getString(mCursor.getColumnIndex("user_name"));
				if (displayNameAlt == null || displayNameAlt.length() < 2) {
					displayNameAlt = mCursor.getString(mCursor.getColumnIndex("user_fullname"));
				}
				displayName = displayNameAlt;

				final String imageUrl = mCursor.getString(mCursor.getColumnIndex("image"));
				final String userId = mCursor.getString(mCursor.getColumnIndex("user_id"));
				final String userMObile = mCursor.getString(mCursor.getColumnIndex("user_msisdn"));
				final String xmppDomain = mCursor.getString(mCursor.getColumnIndex("xmpp_domain"));


				final Intent intent = new Intent(activity, ChatActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                Bundle bundle = new Bundle();

                bundle.putString("BUNDLE_CONTACT_ID", userId);
                // The name passes through AppHelper.unescapeSpecialCharsSafe before going into the
                // bundle; voip-servers is always sent as an empty string.
                bundle.putString("BUNDLE_CONTACT_NAME", AppHelper.unescapeSpecialCharsSafe(displayName));
                bundle.putString("BUNDLE_CONTACT_THUMB_URL", imageUrl);
                bundle.putString("contact-mo",  userMObile);
                bundle.putString("xmpp-server", xmppDomain);
                bundle.putString("voip-servers", "");
                
                intent.putExtras(bundle);

                activity.startActivity(intent);
			}
		});
	}

	@Override
	public int getItemCount() {
		mCursor = getCursor();
		return mCursor == null ? 0 : mCursor.getCount();
	}

	public Cursor getCursor(){
		return mCursor;
	}

	@Override
	public int getItemViewType(int position) {
		// Position 0 reports type 2 and every other position type 1.
		if (isFirstPosition(position)){
			return 2;
		}else{
			return 1;
		}
	}

	private boolean isFirstPosition(final int position) {
		return position == 0;
	}
}
