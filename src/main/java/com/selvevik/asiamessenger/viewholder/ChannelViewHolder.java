/*
 * Holds direct references to the widgets of one channel row so a RecyclerView adapter can bind
 * data without repeated view lookups. The static create method resolves each widget by id under
 * the given root view and hands them, with the caller's Activity, to the constructor, which only
 * stores them. Nothing is bound, styled or given listeners here; all of that is left to whoever
 * reads the public fields.
 */
package com.selvevik.asiamessenger.viewholder;

import android.app.Activity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.selvevik.asiamessenger.R;

/**
 * Every field is final and public, so a holder keeps the same widget references for its lifetime
 * while the adapter reuses it for different positions.
 */
public class ChannelViewHolder  extends RecyclerView.ViewHolder {

    public final ImageView arrowImage;

    /**
     * Six image slots, the plain header image and five numbered ones, each found by its own id;
     * they share one type, so swapping two in create or the constructor compiles but binds the
     * wrong view.
     */
    public final SimpleDraweeView headerImage;
    public final SimpleDraweeView headerImage1;
    public final SimpleDraweeView headerImage2;
    public final SimpleDraweeView headerImage3;
    public final SimpleDraweeView headerImage4;
    public final SimpleDraweeView headerImage5;

    public final AppCompatTextView description;
    public final AppCompatTextView memberCount;

    public final AppCompatTextView title;
    public final AppCompatTextView smallDescription;
    public final LinearLayout membersInfo;

    public final AppCompatButton joinButton;

    public final AppCompatTextView followingMembers;

    /**
     * Stored alongside the views so binding code has an Activity at hand; the holder itself never
     * uses it.
     */
    public final Activity activity;


    /**
     * Arguments are assigned positionally; because many share a type, their order must match the
     * one used in create.
     */
    public ChannelViewHolder(View rootView,
                             ImageView arrowImage,
                             SimpleDraweeView headerImage,
                             SimpleDraweeView headerImage1,
                             SimpleDraweeView headerImage2,
                             SimpleDraweeView headerImage3,
                             SimpleDraweeView headerImage4,
                             SimpleDraweeView headerImage5,
                             AppCompatTextView description,
                             AppCompatTextView memberCount,
                             AppCompatTextView title,
                             AppCompatTextView smallDescription,
                             LinearLayout membersInfo,
                             AppCompatButton joinButton,
                             AppCompatTextView followingMembers,
                             Activity activity) {

        super(rootView);
        this.arrowImage = arrowImage;
        this.headerImage = headerImage;
        this.headerImage1 = headerImage1;
        this.headerImage2 = headerImage2;
        this.headerImage3 = headerImage3;
        this.headerImage4 = headerImage4;
        this.headerImage5 = headerImage5;
        this.description = description;
        this.memberCount = memberCount;
        this.title = title;
        this.smallDescription = smallDescription;
        this.membersInfo = membersInfo;
        this.joinButton = joinButton;
        this.followingMembers = followingMembers;
        this.activity = activity;

    }

    /**
     * Each findViewById returns null when the id is absent from the inflated layout, and a cast
     * throws ClassCastException when the widget there has another type, so the layout and these
     * casts must agree.
     */
    public static ChannelViewHolder create(View rootView, Activity activity) {

        ImageView arrowImage = (ImageView) rootView.findViewById(R.id.arrow_expand);
        SimpleDraweeView headerImage = (SimpleDraweeView) rootView.findViewById(R.id.header_img);
        SimpleDraweeView headerImage1 = (SimpleDraweeView) rootView.findViewById(R.id.header_img_1);
        SimpleDraweeView headerImage2 = (SimpleDraweeView) rootView.findViewById(R.id.header_img_2);
        SimpleDraweeView headerImage3 = (SimpleDraweeView) rootView.findViewById(R.id.header_img_3);
        SimpleDraweeView headerImage4 = (SimpleDraweeView) rootView.findViewById(R.id.header_img_4);
        SimpleDraweeView headerImage5 = (SimpleDraweeView) rootView.findViewById(R.id.header_img_5);
        AppCompatTextView description = (AppCompatTextView) rootView.findViewById(R.id.channel_description);
        AppCompatTextView memberCount = (AppCompatTextView) rootView.findViewById(R.id.channel_member_nbr);
        AppCompatTextView title = (AppCompatTextView) rootView.findViewById(R.id.channel_title);
        AppCompatTextView smallDescription = (AppCompatTextView) rootView.findViewById(R.id.channel_small_description);
        AppCompatTextView followingMembers = (AppCompatTextView) rootView.findViewById(R.id.following_members);

        LinearLayout membersInfo = (LinearLayout) rootView.findViewById(R.id.members_info);

        AppCompatButton joinButton = (AppCompatButton) rootView.findViewById(R.id.join_btn);


        // Argument order here mirrors the constructor's parameter list, with joinButton before
        // followingMembers.
        return new ChannelViewHolder(rootView, arrowImage, headerImage, headerImage1,
        headerImage2, headerImage3, headerImage4, headerImage5, description, memberCount,
        title, smallDescription, membersInfo,joinButton,followingMembers,activity);
    }

}
