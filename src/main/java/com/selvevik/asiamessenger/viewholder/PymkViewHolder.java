/*
 * Caches a name text and an image view from one row, found by id in create, together with the
 * caller's Activity. The constructor only stores them; text, image loading and clicks are left to
 * binding code.
 */
package com.selvevik.asiamessenger.viewholder;

import android.app.Activity;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;
import com.selvevik.asiamessenger.R;

public class PymkViewHolder extends RecyclerView.ViewHolder {

    public final AppCompatTextView nameText;
    public final SimpleDraweeView image;
    public final Activity activity;

    public PymkViewHolder(View rootView,AppCompatTextView nameText,SimpleDraweeView image,Activity activity) {
        super(rootView);
        this.nameText = nameText;
        this.image = image;
        this.activity = activity;
    }

    /**
     * Either lookup yields null if its id is missing from rootView's layout.
     */
    public static PymkViewHolder create(View rootView,Activity activity) {
        AppCompatTextView nameText = (AppCompatTextView) rootView.findViewById(R.id.pymk_name);
        SimpleDraweeView image = (SimpleDraweeView) rootView.findViewById(R.id.pymk_image);
        return new PymkViewHolder(rootView,nameText,image,activity);
    }
}
