/*
 * Asks a subclass for the next page of a grid RecyclerView when the user scrolls near the end of
 * the loaded items. Each scroll event compares the GridLayoutManager's item count with how far
 * down the first visible item is. The loading flag blocks further requests until the item count
 * grows past the count recorded at the last load; if a load adds no items, no further page is
 * requested.
 */
package com.selvevik.asiamessenger.adapters;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

public abstract class EndlessGridScrollListener extends RecyclerView.OnScrollListener {
    public static String TAG = EndlessLinearScrollListener.class.getSimpleName();
    int visibleCount, totalItemCount, firstVisiblePosition;
    private int previousTotal = 0;
    private boolean loading = true;
    /**
     * With 40 items, 12 attached children and first visible position 22, 40-12=28 ≤ 22+6=28, so
     * page 2 is requested.
     */
    private int visibleThreshold = 6;
    /**
     * Page 1 is taken as already loaded, so the first onLoadMore call receives 2.
     */
    private int currentPage = 1;

    private GridLayoutManager layoutManager;

    public EndlessGridScrollListener(GridLayoutManager gridLayoutManager) {
        this.layoutManager = gridLayoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        visibleCount = recyclerView.getChildCount();
        totalItemCount = layoutManager.getItemCount();
        firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();

        if (loading) {
            if (totalItemCount > previousTotal) {
                loading = false;
                previousTotal = totalItemCount;
            }
        }

        if (!loading && (totalItemCount - visibleCount) <= (firstVisiblePosition + visibleThreshold)) {
            currentPage++;
            onLoadMore(currentPage);
            loading = true;
        }
    }

    public abstract void onLoadMore(int page);

}
