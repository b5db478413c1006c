package com.selvevik.asiamessenger.viewholder;

import android.app.Activity;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.selvevik.asiamessenger.R;

/**
 * Card for a featured entry; the activity is passed in so the adapter can open screens from the
 * item.
 */
public class FeaturedViewHolder extends RecyclerView.ViewHolder {

    public final RelativeLayout itemLayout;

    public final SimpleDraweeView image;
    public final AppCompatTextView title;
    public final AppCompatTextView memberCount;
    public final AppCompatTextView actionButton;
    public final AppCompatTextView members;

    public final Activity activity;

    public FeaturedViewHolder(View rootView, RelativeLayout itemLayout, SimpleDraweeView image,
                              AppCompatTextView title, AppCompatTextView memberCount, AppCompatTextView actionButton,
                              AppCompatTextView members,Activity activity) {
        super(rootView);
        this.itemLayout = itemLayout;
        this.image = image;
        this.title = title;
        this.memberCount = memberCount;
        this.actionButton = actionButton;
        this.members = members;
        this.activity = activity;
    }

    public static FeaturedViewHolder create(View rootView,Activity activity) {
        RelativeLayout itemLayout = (RelativeLayout) rootView.findViewById(R.id.featured_item_rl);
        SimpleDraweeView image = (SimpleDraweeView) rootView.findViewById(R.id.featured_sdv);
        AppCompatTextView title = (AppCompatTextView) rootView.findViewById(R.id.featured_title);
        AppCompatTextView memberCount = (AppCompatTextView) rootView.findViewById(R.id.featured_member_nbr);
        // The member_btn id is also looked up by FollowingViewHolder, so both item layouts must
        // declare it with a text-view type.
        AppCompatTextView actionButton = (AppCompatTextView) rootView.findViewById(R.id.member_btn);
        AppCompatTextView members = (AppCompatTextView) rootView.findViewById(R.id.featured_members);

        return new FeaturedViewHolder(rootView,itemLayout,image,title,memberCount,actionButton,members,activity);
    }
}
