/*
 * Caches the widgets of one plain feed post row and routes clicks on its interactive parts to this
 * holder. The constructor stores the views and registers itself as click listener on the likes and
 * comments icons and counts, the caption and the share icon; onClick then tells which view was
 * tapped by reference comparison. Comment and like taps show a short toast through the
 * application-wide context, so no Activity is kept.
 */
package com.selvevik.asiamessenger.viewholder;

import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.selvevik.asiamessenger.ApplicationContext;
import com.selvevik.asiamessenger.R;

/**
 * Implements the click listener itself, so one holder instance serves as listener for all six
 * registered views.
 */
public class FeedItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public final AppCompatTextView userName;
    public final AppCompatTextView userInfo;
    public final AppCompatTextView time;
    public final AppCompatTextView likesCount;
    public final AppCompatTextView commentsCount;
    public final SimpleDraweeView userImage;
    public final ImageView shareIcon;
    public final AppCompatTextView caption;
    public final ImageView likesIcon;
    public final ImageView commentsIcon;
    public final RelativeLayout bottomLayout;

    public FeedItemViewHolder(View rootView,
                              AppCompatTextView userName,
                              AppCompatTextView userInfo,
                              AppCompatTextView time,
                              AppCompatTextView likesCount,
                              AppCompatTextView commentsCount,
                              SimpleDraweeView userImage,
                              ImageView likesIcon,
                              ImageView commentsIcon,
                              ImageView shareIcon,
                              AppCompatTextView caption,
                              RelativeLayout bottomLayout) {
        super(rootView);
        this.userName = userName;
        this.userInfo = userInfo;
        this.time = time;
        this.likesCount = likesCount;
        this.commentsCount = commentsCount;
        this.userImage = userImage;
        this.likesIcon = likesIcon;
        this.caption = caption;
        this.commentsIcon = commentsIcon;
        this.bottomLayout = bottomLayout;
        this.shareIcon = shareIcon;

        // Registration happens in the constructor, so every view passed in must be non-null; a
        // missing id in create leads to a NullPointerException here rather than at bind time.
        likesIcon.setOnClickListener(this);
        commentsIcon.setOnClickListener(this);
        likesCount.setOnClickListener(this);
        commentsCount.setOnClickListener(this);
        caption.setOnClickListener(this);
        shareIcon.setOnClickListener(this);

    }

    public static FeedItemViewHolder create(View rootView) {
        AppCompatTextView userName = (AppCompatTextView) rootView.findViewById(R.id.feed_row_user_name);
        AppCompatTextView userInfo = (AppCompatTextView) rootView.findViewById(R.id.feed_row_user_info);
        AppCompatTextView time = (AppCompatTextView) rootView.findViewById(R.id.feed_row_time);
        AppCompatTextView likesCount = (AppCompatTextView) rootView.findViewById(R.id.feed_row_likes_count);
        AppCompatTextView commentsCount = (AppCompatTextView) rootView.findViewById(R.id.feed_row_comments_count);

        SimpleDraweeView userImage = (SimpleDraweeView) rootView.findViewById(R.id.feed_row_user_image);

        ImageView likesIcon = (ImageView) rootView.findViewById(R.id.feed_row_likes_image);
        ImageView commentsIcon = (ImageView) rootView.findViewById(R.id.feed_row_coments_image);
        ImageView shareIcon = (ImageView) rootView.findViewById(R.id.feed_row_share);

        // Unlike the expandable row, the caption here is a single text view found directly under
        // the root.
        AppCompatTextView caption = (AppCompatTextView) rootView.findViewById(R.id.feed_row_caption);

        RelativeLayout bottomLayout = (RelativeLayout) rootView.findViewById(R.id.feed_row_bottom);

        return new FeedItemViewHolder(rootView, userName, userInfo, time, likesCount, commentsCount, userImage,
                likesIcon, commentsIcon, shareIcon, caption, bottomLayout);
    }

    @Override
    public void onClick(View v) {
        // Comparison is by identity against this holder's own fields, which works because the
        // listener is attached only to this holder's views; a share-icon tap matches no branch and
        // has no effect.
        if (v == caption) {
            // caption clicks are ignored
        } else if (v == commentsCount || v == commentsIcon) {
            // Uses the application context rather than the clicked view's context, so the toast
            // does not depend on the hosting Activity.
            Toast.makeText(ApplicationContext.getContext(), "Comments", Toast.LENGTH_SHORT).show();

        } else if (v == likesCount || v == likesIcon) {
            // The likes count and icon share one branch, like the comments pair.
            Toast.makeText(ApplicationContext.getContext(), "likes", Toast.LENGTH_SHORT).show();

        }

    }
}
