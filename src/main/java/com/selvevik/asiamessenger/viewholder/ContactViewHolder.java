/*
 * Caches the name, info, avatar and state widgets of one contact row, looked up once by create and
 * stored by the constructor for an adapter to bind.
 */
package com.selvevik.asiamessenger.viewholder;

import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvevik.asiamessenger.R;

public class ContactViewHolder extends RecyclerView.ViewHolder {
    public final AppCompatTextView nameText;
    public final TextView infoText;
    public final ImageView avatarImage;
    /**
     * A text view, not an ImageView; the cast in create must match the layout's widget type.
     */
    public final AppCompatTextView stateText;

    /**
     * Only stores references; a null view found by create is kept as null and fails only when
     * binding code uses it.
     */
    public ContactViewHolder(View rootView, AppCompatTextView nameText, TextView infoText, ImageView avatarImage, AppCompatTextView stateText) {
        super(rootView);
        this.nameText = nameText;
        this.infoText = infoText;
        this.avatarImage = avatarImage;
        this.stateText = stateText;
    }

    /**
     * Looks up the four widgets under rootView by id; infoText is cast to a plain TextView while
     * the name and state use AppCompatTextView, so each cast must match the layout's widget class.
     */
    public static ContactViewHolder create(View rootView) {
        AppCompatTextView nameText = (AppCompatTextView) rootView.findViewById(R.id.contact_list_item_contacter_name);
        TextView infoText = (TextView) rootView.findViewById(R.id.contact_list_item_contacter_info);
        ImageView avatarImage = (ImageView) rootView.findViewById(R.id.contact_list_item_image);
        AppCompatTextView stateText = (AppCompatTextView) rootView.findViewById(R.id.contact_list_item_contact_state_image);
        return new ContactViewHolder(rootView, nameText, infoText, avatarImage,stateText);
    }
}
