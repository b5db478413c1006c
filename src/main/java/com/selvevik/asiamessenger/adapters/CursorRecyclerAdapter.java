package com.selvevik.asiamessenger.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

/**
 * A RecyclerView adapter over a Cursor. onBindViewHolder(VH, int) moves the cursor to the row and
 * calls onBindViewHolder(VH, Cursor), whose default passes on to bindViewHolder(VH, Cursor), so a
 * subclass overrides either of the two.
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected Context mContext;
    private Cursor mCursor;

    public CursorRecyclerAdapter(Context context, Cursor cursor) {
        mContext = context;
        mCursor = cursor;
    }

    public Cursor getCursor() {
        return mCursor;
    }

    @Override
    public int getItemCount() {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        if (mCursor == null || !mCursor.moveToPosition(position)) {
            return;
        }
        onBindViewHolder(holder, mCursor);
    }

    public void onBindViewHolder(VH holder, Cursor cursor) {
        bindViewHolder(holder, cursor);
    }

    public void bindViewHolder(VH holder, Cursor cursor) {
    }

    /** Replaces the cursor and closes the old one. */
    public void changeCursor(Cursor cursor) {
        Cursor old = swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    /** Replaces the cursor and returns the old one, not closed. */
    public Cursor swapCursor(Cursor newCursor) {
        if (newCursor == mCursor) {
            return null;
        }
        Cursor old = mCursor;
        mCursor = newCursor;
        notifyDataSetChanged();
        return old;
    }
}
