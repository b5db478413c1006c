/*
 * Caches the image, name, id text, block and more icons and the row container of one user entry
 * for an adapter to bind. create finds them by id; the constructor only stores them.
 */
package com.selvevik.asiamessenger.viewholder;

import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.selvevik.asiamessenger.R;

public class UserViewHolder extends RecyclerView.ViewHolder
{

    /**
     * Unlike most holders here, these fields are not final, so code holding the holder may replace
     * a widget reference after construction.
     */
    public SimpleDraweeView userImage;
    public AppCompatTextView userName;
    public AppCompatTextView userId;
    public ImageView blockIcon;
    public ImageView moreIcon;
    public RelativeLayout row;

    public UserViewHolder(View rootView,SimpleDraweeView userImage, AppCompatTextView userName,
                          AppCompatTextView userId,ImageView blockIcon,ImageView moreIcon,RelativeLayout row)
    {
        super(rootView);
        this.userImage = userImage;
        this.userName = userName;
        this.userId = userId;
        this.blockIcon = blockIcon;
        this.moreIcon = moreIcon;
        this.row =row;

    }

    /**
     * All six lookups are independent; a missing id leaves that field null, and the casts of
     * blockIcon and moreIcon to ImageView fail if the layout uses another widget class.
     */
    public static UserViewHolder create (View rootView)
    {
        SimpleDraweeView userImage = (SimpleDraweeView) rootView.findViewById(R.id.user_image);
        AppCompatTextView userName = (AppCompatTextView) rootView.findViewById(R.id.user_name);
        AppCompatTextView userId = (AppCompatTextView) rootView.findViewById(R.id.user_id);
        ImageView blockIcon = (ImageView) rootView.findViewById(R.id.block_iv);
        ImageView moreIcon = (ImageView) rootView.findViewById(R.id.more_iv);
        RelativeLayout row = (RelativeLayout) rootView.findViewById(R.id.user_row);
        return  new UserViewHolder(rootView,userImage,userName,userId,blockIcon,moreIcon,row);
    }
}
