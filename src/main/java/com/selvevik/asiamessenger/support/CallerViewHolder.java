/*
 * Holds the views of one caller row in a RecyclerView list so they are looked up once per row
 * instead of on every bind. The static factory finds each child view by id in the inflated row and
 * passes them to the constructor, which stores them in public fields for the adapter to fill.
 */
package com.selvevik.asiamessenger.support;

import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selvevik.asiamessenger.R;

public class CallerViewHolder extends RecyclerView.ViewHolder
{
    public final AppCompatTextView callerName;
    public AppCompatTextView callerInfo;
    public AppCompatTextView pendingCount;
    public final ImageView listImage;
    public final RelativeLayout centerView;

    /**
     * The callerTime argument is stored in callerInfo. callerInfo and pendingCount are not final,
     * so a binder may replace them after construction.
     */
    public CallerViewHolder(View itemView, AppCompatTextView callerName, AppCompatTextView callerTime, ImageView listImage, AppCompatTextView pendingCount, RelativeLayout centerView)
    {
        super(itemView);

        this.callerName = callerName;
        this.callerInfo = callerTime;
        this.pendingCount = pendingCount;
        this.listImage = listImage;
        this.centerView = centerView;
    }

    /**
     * Expects a row inflated from the layout that defines these ids; findViewById returns null for
     * any id the row lacks, so that field ends up null instead of failing here.
     */
    public static CallerViewHolder create(View itemView)
    {
        AppCompatTextView callerName = (AppCompatTextView) itemView.findViewById(R.id.support_recyclerView_item_caller_name);
        AppCompatTextView callerTime = (AppCompatTextView) itemView.findViewById(R.id.support_recyclerView_item_caller_info);
        ImageView listImage = (ImageView) itemView.findViewById(R.id.support_recyclerView_list_item_image);
        AppCompatTextView pendingCount = (AppCompatTextView) itemView.findViewById(R.id.support_recyclerView_item_pending_count);
        RelativeLayout centerView = (RelativeLayout) itemView.findViewById(R.id.support_recyclerView_item_center_view);

        return new CallerViewHolder(itemView, callerName, callerTime, listImage, pendingCount, centerView);
    }
}
