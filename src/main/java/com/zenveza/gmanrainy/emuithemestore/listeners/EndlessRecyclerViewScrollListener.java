package com.zenveza.gmanrainy.emuithemestore.listeners;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Asks for the next page when the list, laid out by a LinearLayoutManager, scrolls near its end.
 * It asks once per page: after onLoadMore it waits until the list has grown before asking again.
 * When the list shrinks (a new adapter or a cleared list) it starts counting pages from 0 again.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {
    /**
     * Items left below the last visible one when the next page is asked for.
     */
    private static final int VISIBLE_THRESHOLD = 5;

    private LinearLayoutManager layoutManager;
    /**
     * The last page asked for; onLoadMore gets 1 for the first.
     */
    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    /**
     * True from onLoadMore until the list grows.
     */
    private boolean loading = true;
    /**
     * Vertical movement summed over the scroll events that went the same way, 0 after a layout
     * pass that moved nothing.
     */
    private int scrollTotal = 0;

    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    /**
     * Called with the page to load, counted from 1, and the number of items in the list.
     */
    public abstract void onLoadMore(int page, int totalItemsCount);

    /**
     * Called at each scroll event with its vertical movement (scrollDelta, up negative) and the
     * movement summed since the scrolling last changed direction (scrollTotal).
     */
    public void onScrolled(int scrollDelta, int scrollTotal) {
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int totalItemCount = layoutManager.getItemCount();
        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();

        if (totalItemCount < previousTotalItemCount) {
            currentPage = 0;
            previousTotalItemCount = totalItemCount;
            loading = totalItemCount == 0;
        }
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }
        if (!loading && lastVisibleItemPosition + VISIBLE_THRESHOLD >= totalItemCount) {
            currentPage++;
            loading = true;
            onLoadMore(currentPage, totalItemCount);
        }

        if (dy == 0 || (scrollTotal > 0 && dy < 0) || (scrollTotal < 0 && dy > 0)) {
            scrollTotal = 0;
        }
        scrollTotal += dy;
        onScrolled(dy, scrollTotal);
    }
}
