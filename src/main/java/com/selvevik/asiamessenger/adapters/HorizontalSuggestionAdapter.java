/*
 * Shows "people you may know" avatars in a horizontal list, reading each row from one shared
 * Cursor. Each bind moves the cursor to its position and reads the name from user_name, or from
 * user_fullname when the short name has one character or fewer. The name text is hidden, but its
 * first letter still feeds the placeholder avatar behind the image loaded from the image column. A
 * tap moves the cursor to the holder's current position and opens ProfileActivity with that row's
 * user_id, but only when the network is available. A null cursor gives zero items.
 */
package com.selvevik.asiamessenger.adapters;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.drawable.ScalingUtils;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.connectivity.NetworkChecker;
import com.selvevik.asiamessenger.ui.ProfileActivity;
import com.selvevik.asiamessenger.utils.SnackbarUtils;
import com.selvevik.asiamessenger.utils.TextDrawableFactory;
import com.selvevik.asiamessenger.viewholder.PymkViewHolder;
import com.selvevik.asiamessenger.widget.TextDrawable;

public class HorizontalSuggestionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * One cursor is shared by every row, so its position reflects whichever row was bound or
     * tapped last.
     */
    private Cursor mCursor;
    private TextDrawableFactory avatarFactory;
    private Activity activity;

    public HorizontalSuggestionAdapter(Activity activity, Cursor mCursor) {
        avatarFactory = new TextDrawableFactory(activity);
        this.mCursor = mCursor;
        this.activity = activity;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        return PymkViewHolder
                .create(LayoutInflater.from(activity).inflate(R.layout.row_horizontal_pymk, parent, false),activity);

    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final PymkViewHolder pymkHolder = (PymkViewHolder) holder;
        // Moves the shared cursor first so every column read below comes from this row.
        mCursor.moveToPosition(position);
        String name = mCursor.getString(mCursor.getColumnIndex("user_name"));
        if (name != null && name.length() > 1) {
            pymkHolder.nameText.setText(name);
        } else {
            name = mCursor.getString(mCursor.getColumnIndex("user_fullname"));
            pymkHolder.nameText.setText(name);
        }

        // The resolved name still drives the placeholder initial even though its text view is
        // hidden.
        pymkHolder.nameText.setVisibility(View.GONE);

        Uri uri = Uri.parse(mCursor.getString(mCursor.getColumnIndex("image")));
        TextDrawable drawable = null;
        // Same rule as the name fallback: an uppercased first letter for names longer than one
        // character, otherwise ".".
        if (name != null && name.length() > 1) {
            String firstLetter;
            firstLetter = name.charAt(0) + "";
            firstLetter = firstLetter.toUpperCase();
            drawable = avatarFactory.createBorderedRoundTextDrawable(firstLetter);
            drawable.setPadding(1, 1, 1, 1);

        } else {
            drawable = avatarFactory.createBorderedRoundTextDrawable(".");
            drawable.setPadding(1, 1, 1, 1);
        }


        if (drawable != null) {
            pymkHolder.image.getHierarchy().setPlaceholderImage(drawable, ScalingUtils.ScaleType.CENTER_CROP);
        }

        pymkHolder.image.setImageURI(uri);

        pymkHolder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Re-positions the cursor from the holder's current adapter position, because
                // later binds have moved the shared cursor since this row was bound.
                getCursor().moveToPosition(pymkHolder.getAdapterPosition());
                if (new NetworkChecker(activity).isNetworkAvailable()) {
                    Intent profileActivity = new Intent(activity, ProfileActivity.class);
                    profileActivity.putExtra(ProfileActivity.EXTRA_TYPE_USER, ProfileActivity.TYPE_OTHER_USER);
                    profileActivity.putExtra(ProfileActivity.EXTRA_USER_ID, Integer.toString(mCursor.getInt(mCursor.getColumnIndex("user_id"))));
                    activity.startActivity(profileActivity);
                } else
                    SnackbarUtils.showErrorSnackbar(activity, activity.getString(R.string.no_connection));
            }
        });
    }


    @Override
    public int getItemCount() {
        // Reads the cursor through getCursor, so a null cursor reports zero items instead of
        // failing.
        mCursor = getCursor();
        if (mCursor == null) return 0;

        return mCursor.getCount();
    }


    public Cursor getCursor() {
        return mCursor;
    }


    /**
     * Item 0 reports view type 2 and every other item reports 1.
     */
    @Override
    public int getItemViewType(int position) {
        if (isFirstPosition(position)) {
            return 2;
        }
        return 1;
    }

    private boolean isFirstPosition(int position) {
        return position == 0;
    }

}
