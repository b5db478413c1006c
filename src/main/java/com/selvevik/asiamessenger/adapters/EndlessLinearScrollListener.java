/*
 * Asks a subclass for the next page of a linear RecyclerView when the user scrolls near the end.
 * It works like the grid listener but with a threshold of 2. The loading flag stays set until the
 * LinearLayoutManager's item count exceeds the count recorded at the last load, so each growth
 * allows exactly one request.
 */
package com.selvevik.asiamessenger.adapters;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public abstract class EndlessLinearScrollListener extends RecyclerView.OnScrollListener {
    public static String TAG = "f";
    int visibleCount, totalItemCount, firstVisiblePosition;
    private int previousTotal = 0;
    private boolean loading = true;
    /**
     * With 20 items, 5 attached children and first visible position 13, 20-5=15 ≤ 13+2=15, so
     * onLoadMore is called.
     */
    private int visibleThreshold = 2;
    /**
     * Page 1 is taken as already loaded, so the first request is for page 2.
     */
    private int currentPage = 1;

    private LinearLayoutManager layoutManager;

    public EndlessLinearScrollListener(LinearLayoutManager gridLayoutManager) {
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
