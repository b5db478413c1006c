/*
 * Caches the widgets of one followed item, plus the caller's Activity, for an adapter to bind.
 * create finds each widget by id, hides the plus-count text before the holder exists, and passes
 * everything to the constructor, which only stores it.
 */
package com.selvevik.asiamessenger.viewholder;

import android.app.Activity;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.selvevik.asiamessenger.R;

public class FollowingViewHolder extends RecyclerView.ViewHolder {

    public final RelativeLayout itemLayout;

    public final SimpleDraweeView image;
    public final AppCompatTextView title;
    public final AppCompatTextView memberCount;
    public final AppCompatTextView actionButton;
    /**
     * Starts hidden because create sets it GONE; binding code must make it visible to show it and,
     * since holders are reused, hide it again for rows that should not show it.
     */
    public final AppCompatTextView plusCount;

    public final Activity activity;

    public FollowingViewHolder(View rootView, RelativeLayout itemLayout, SimpleDraweeView image,
                              AppCompatTextView title, AppCompatTextView memberCount, AppCompatTextView actionButton,
                               AppCompatTextView plusCount, Activity activity) {
        super(rootView);
        this.itemLayout = itemLayout;
        this.image = image;
        this.title = title;
        this.memberCount = memberCount;
        this.actionButton = actionButton;
        this.plusCount = plusCount;
        this.activity = activity;
    }

    public static FollowingViewHolder create(View rootView, Activity activity) {
        RelativeLayout itemLayout = (RelativeLayout) rootView.findViewById(R.id.following_item_rl);
        SimpleDraweeView image = (SimpleDraweeView) rootView.findViewById(R.id.following_sdv);
        AppCompatTextView title = (AppCompatTextView) rootView.findViewById(R.id.following_title);
        AppCompatTextView memberCount = (AppCompatTextView) rootView.findViewById(R.id.following_member_nbr);
        AppCompatTextView actionButton = (AppCompatTextView) rootView.findViewById(R.id.member_btn);
        AppCompatTextView plusCount = (AppCompatTextView) rootView.findViewById(R.id.plusCount);

        // Called on the freshly found view, so a layout without the plusCount id throws
        // NullPointerException here; GONE also removes it from layout, so it takes no space.
        plusCount.setVisibility(View.GONE);
        return new FollowingViewHolder(rootView, itemLayout, image, title, memberCount, actionButton, plusCount, activity);

    }
}
