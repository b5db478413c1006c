/*
 * Caches every widget of one feed post row that has an expandable caption, a main image and a play
 * button, for an adapter to bind. create looks the caption's three widgets up inside the caption
 * container and the rest directly under the root, then passes all fifteen to the constructor,
 * which only stores them. No listeners are attached here, unlike FeedItemViewHolder.
 */
package com.selvevik.asiamessenger.viewholder;

import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.widget.ExpandableTextView;

public class ExpandableFeedViewHolder extends RecyclerView.ViewHolder {

    public final AppCompatTextView userName;
    public final AppCompatTextView userInfo;
    public final AppCompatTextView time;
    public final AppCompatTextView likesCount;
    public final AppCompatTextView commentsCount;
    public final SimpleDraweeView userImage;
    public final SimpleDraweeView mainImage;
    public final ImageView shareIcon;
    /**
     * The caption trio: the expandable container plus its text and collapse toggle views, all
     * found under the caption container rather than the whole row.
     */
    public final ExpandableTextView captionView;
    public final TextView captionText;
    public final TextView collapseText;
    public final ImageView likesIcon;
    public final ImageView commentsIcon;
    public final ImageView playButton;
    public final RelativeLayout bottomLayout;

    /**
     * Parameter order differs from field declaration order, with the three icons coming before the
     * caption views; because the ImageView and TextView groups share types, a swap in create would
     * compile and bind the wrong widget.
     */
    public ExpandableFeedViewHolder(View rootView,
                                    AppCompatTextView userName,
                                    AppCompatTextView userInfo,
                                    AppCompatTextView time,
                                    AppCompatTextView likesCount,
                                    AppCompatTextView commentsCount,
                                    SimpleDraweeView userImage,
                                    SimpleDraweeView mainImage,
                                    ImageView likesIcon,
                                    ImageView commentsIcon,
                                    ImageView shareIcon,
                                    ExpandableTextView captionView,
                                    TextView captionText,
                                    TextView collapseText,
                                    ImageView playButton,
                                    RelativeLayout bottomLayout) {
        super(rootView);
        this.userName = userName;
        this.userInfo = userInfo;
        this.time = time;
        this.likesCount = likesCount;
        this.commentsCount = commentsCount;
        this.userImage = userImage;
        this.mainImage = mainImage;
        this.shareIcon = shareIcon;
        this.captionView = captionView;
        this.captionText = captionText;
        this.collapseText = collapseText;
        this.likesIcon = likesIcon;
        this.commentsIcon = commentsIcon;
        this.playButton = playButton;
        this.bottomLayout = bottomLayout;

    }

    public static ExpandableFeedViewHolder create(View rootView) {

        // Each caption lookup first finds the caption container, then searches inside it; if the
        // container id is absent the first findViewById returns null and the chained call throws
        // NullPointerException. Scoping the search means only views inside the container can match
        // these inner ids.
        ExpandableTextView captionView = (ExpandableTextView) rootView.findViewById(R.id.feed_row_caption).findViewById(R.id.expand_text_view);
        TextView captionText = (TextView) rootView.findViewById(R.id.feed_row_caption).findViewById(R.id.expandable_text);
        TextView collapseText = (TextView) rootView.findViewById(R.id.feed_row_caption).findViewById(R.id.expand_collapse);
        AppCompatTextView userName = (AppCompatTextView) rootView.findViewById(R.id.feed_row_user_name);
        AppCompatTextView userInfo = (AppCompatTextView) rootView.findViewById(R.id.feed_row_user_info);
        AppCompatTextView time = (AppCompatTextView) rootView.findViewById(R.id.feed_row_time);
        AppCompatTextView likesCount = (AppCompatTextView) rootView.findViewById(R.id.feed_row_likes_count);
        AppCompatTextView commentsCount = (AppCompatTextView) rootView.findViewById(R.id.feed_row_comments_count);

        SimpleDraweeView userImage = (SimpleDraweeView) rootView.findViewById(R.id.feed_row_user_image);
        SimpleDraweeView mainImage = (SimpleDraweeView) rootView.findViewById(R.id.feed_row_main_image);

        ImageView likesIcon = (ImageView) rootView.findViewById(R.id.feed_row_likes_image);
        ImageView commentsIcon = (ImageView) rootView.findViewById(R.id.feed_row_coments_image);
        ImageView shareIcon = (ImageView) rootView.findViewById(R.id.feed_row_share);
        // mainImage and playButton exist only in this holder, not in the plain feed row holder.
        ImageView playButton = (ImageView) rootView.findViewById(R.id.feed_row_media_play_btn);


        RelativeLayout bottomLayout = (RelativeLayout) rootView.findViewById(R.id.feed_row_bottom);

        // Argument order mirrors the constructor's parameter list, not the field list.
        return new ExpandableFeedViewHolder(rootView, userName, userInfo, time, likesCount, commentsCount, userImage,
                mainImage,likesIcon,commentsIcon,shareIcon,captionView,captionText,collapseText,playButton,bottomLayout);
    }
}
