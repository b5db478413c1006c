/*
 * Caches the widgets of one item row, namely layout, image, title, member count, delete text and
 * status label, plus the caller's Activity, for an adapter to bind. create finds each by id and
 * the constructor only stores them.
 */
package com.selvevik.asiamessenger.viewholder;

import android.app.Activity;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.selvevik.asiamessenger.R;

public class YoursViewHolder extends RecyclerView.ViewHolder {

    public final RelativeLayout itemLayout;

    public final SimpleDraweeView image;
    public final AppCompatTextView title;
    public final AppCompatTextView memberCount;
    /**
     * Declared as a text view, so the cast in create fails unless the widget under delete_btn is
     * an AppCompatTextView or a subclass of it.
     */
    public final AppCompatTextView deleteButton;
    public final AppCompatTextView statusLabel;

    public final Activity activity;

    /**
     * Four consecutive AppCompatTextView parameters share a type, so swapping two in create
     * compiles but binds the wrong widget.
     */
    public YoursViewHolder(View rootView, RelativeLayout itemLayout, SimpleDraweeView image,
                               AppCompatTextView title, AppCompatTextView memberCount, AppCompatTextView deleteButton,
                               AppCompatTextView statusLabel,Activity activity) {
        super(rootView);
        this.itemLayout = itemLayout;
        this.image = image;
        this.title = title;
        this.memberCount = memberCount;
        this.deleteButton = deleteButton;
        this.statusLabel = statusLabel;
        this.activity = activity;
    }

    public static YoursViewHolder create(View rootView,Activity activity) {
        RelativeLayout itemLayout = (RelativeLayout) rootView.findViewById(R.id.yours_item_rl);
        SimpleDraweeView image = (SimpleDraweeView) rootView.findViewById(R.id.yours_sdv);
        AppCompatTextView title = (AppCompatTextView) rootView.findViewById(R.id.yours_title);
        AppCompatTextView memberCount = (AppCompatTextView) rootView.findViewById(R.id.yours_member_nbr);
        AppCompatTextView deleteButton = (AppCompatTextView) rootView.findViewById(R.id.delete_btn);
        // status_label is searched only under this rootView and is null if the layout lacks it.
        AppCompatTextView statusLabel = (AppCompatTextView) rootView.findViewById(R.id.status_label);

        return new YoursViewHolder(rootView,itemLayout,image,title,memberCount,deleteButton,statusLabel,activity);

    }
}
