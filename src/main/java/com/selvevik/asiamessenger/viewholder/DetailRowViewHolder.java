/*
 * Keeps the nested RecyclerView found inside a row so an outer adapter can give it an adapter and
 * data without searching again.
 */
package com.selvevik.asiamessenger.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.selvevik.asiamessenger.R;

public class DetailRowViewHolder extends RecyclerView.ViewHolder {
    public final RecyclerView recyclerView;
    /**
     * Refers to the same view as ViewHolder.itemView and, unlike the other field, is not final, so
     * it can be reassigned.
     */
    public View rootView;

    public DetailRowViewHolder(View rootView, RecyclerView recyclerView) {
        super(rootView);
        this.recyclerView = recyclerView;
        this.rootView = rootView;
    }

    public static DetailRowViewHolder create(View rootView) {
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.detail_row_recyclerview);
        return new DetailRowViewHolder(rootView, recyclerView);
    }
}
