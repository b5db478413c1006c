/*
 * Holds one text view found by id and the caller's Activity; the constructor only stores them and
 * create is the usual entry point.
 */
package com.selvevik.asiamessenger.viewholder;

import android.app.Activity;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.selvevik.asiamessenger.R;

public class NoPostsViewHolder  extends RecyclerView.ViewHolder{

    public final AppCompatTextView emptyText;
    public final Activity activity;

    public NoPostsViewHolder(View rootView,AppCompatTextView emptyText,Activity activity) {
        super(rootView);
        this.emptyText = emptyText;
        this.activity = activity;
    }

    /**
     * emptyText is null if the layout lacks that id, and nothing here sets its text.
     */
    public static NoPostsViewHolder create(View rootView,Activity activity) {
        AppCompatTextView emptyText = (AppCompatTextView) rootView.findViewById(R.id.no_posts_tv);
        return new NoPostsViewHolder(rootView,emptyText,activity);
    }
}
