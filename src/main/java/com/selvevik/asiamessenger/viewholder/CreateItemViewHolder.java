/*
 * Wraps a single container layout found by id, plus the caller's Activity, for an adapter row; the
 * holder itself adds no behaviour.
 */
package com.selvevik.asiamessenger.viewholder;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;

import com.selvevik.asiamessenger.R;

public class CreateItemViewHolder extends RecyclerView.ViewHolder{

    public final RelativeLayout container;
    public final Activity activity;

    public CreateItemViewHolder(View rootView,RelativeLayout container,Activity activity) {
        super(rootView);
        this.container = container;
        this.activity = activity;
    }

    /**
     * Returns a holder whose container is null if the layout lacks that id.
     */
    public static CreateItemViewHolder create(View rootView,Activity activity) {
        RelativeLayout container = (RelativeLayout) rootView.findViewById(R.id.createItem);
        return new CreateItemViewHolder(rootView,container,activity);
    }
}
