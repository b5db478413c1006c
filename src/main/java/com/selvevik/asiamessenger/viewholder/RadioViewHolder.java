/*
 * Wraps one radio button found by id plus the caller's Activity; the holder keeps no checked
 * state, so binding code must set it on each bind because the button's state travels with reused
 * holders.
 */
package com.selvevik.asiamessenger.viewholder;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioButton;

import com.selvevik.asiamessenger.R;

public class RadioViewHolder extends RecyclerView.ViewHolder {

    public final RadioButton radioButton;
    public final Activity activity;

    public RadioViewHolder(View rootView,RadioButton radioButton,Activity activity) {
        super(rootView);
        this.radioButton = radioButton;
        this.activity = activity;
    }

    public static RadioViewHolder create(View rootView, Activity activity) {
        RadioButton radioButton = (RadioButton) rootView.findViewById(R.id.radio_bundle);
        return new RadioViewHolder(rootView,radioButton,activity);
    }
}
