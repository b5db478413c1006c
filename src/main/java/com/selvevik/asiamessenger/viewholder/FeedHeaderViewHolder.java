package com.selvevik.asiamessenger.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.selvevik.asiamessenger.R;

/**
 * Holds only the header container; the adapter is expected to add child views to it when binding.
 */
public class FeedHeaderViewHolder extends RecyclerView.ViewHolder {

    public final LinearLayout headerContainer;

    public FeedHeaderViewHolder(View rootView, LinearLayout headerContainer) {
        super(rootView);
        this.headerContainer = headerContainer;
    }

    public static FeedHeaderViewHolder create(View rootView) {
        LinearLayout headerContainer = (LinearLayout) rootView.findViewById(R.id.feed_header_ll_container);
        return new FeedHeaderViewHolder(rootView, headerContainer);
    }
}
