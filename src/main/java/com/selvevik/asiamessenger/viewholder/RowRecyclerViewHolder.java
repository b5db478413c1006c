/*
 * Keeps a nested RecyclerView and a see-more text from one row so an outer adapter can configure
 * both without further lookups.
 */
package com.selvevik.asiamessenger.viewholder;

import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.selvevik.asiamessenger.R;

public class RowRecyclerViewHolder extends RecyclerView.ViewHolder {
    public final RecyclerView recyclerView;
    public final AppCompatTextView seeMoreText;
    /**
     * Refers to the same view as ViewHolder.itemView, kept in a non-final field.
     */
    public View rootView;

    public RowRecyclerViewHolder(View rootView, RecyclerView recyclerView,AppCompatTextView seeMoreText) {
        super(rootView);
        this.recyclerView = recyclerView;
        this.seeMoreText = seeMoreText;
        this.rootView = rootView;
    }

    /**
     * Either field is null if its id is missing from the inflated layout.
     */
    public static RowRecyclerViewHolder create(View rootView) {
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.row_recyclerview);
        AppCompatTextView seeMoreText = (AppCompatTextView) rootView.findViewById(R.id.see_more);
        return new RowRecyclerViewHolder(rootView, recyclerView,seeMoreText);
    }
}
