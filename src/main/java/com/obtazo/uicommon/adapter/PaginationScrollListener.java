package com.obtazo.uicommon.adapter;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page when the last row of a linear list comes into view, unless a page is
 * loading or the last page was reached. RecyclerView also reports a layout that changed its rows
 * as a scroll, so a first page too short to fill the list pulls the next one by itself.
 */
public abstract class PaginationScrollListener extends RecyclerView.OnScrollListener {
    private final LinearLayoutManager mLayoutManager;

    public PaginationScrollListener(LinearLayoutManager layoutManager) {
        mLayoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        int visibleItemCount = mLayoutManager.getChildCount();
        int totalItemCount = mLayoutManager.getItemCount();
        int firstVisibleItemPosition = mLayoutManager.findFirstVisibleItemPosition();

        // onScrolled fires many times per scroll, so isLoading should be true as soon as
        // loadMoreItems starts, or each event asks again.
        if (!isLoading() && !isLastPage()) {
            // A negative first position means no row is laid out. Example: rows 10 to 19 of 20
            // shown gives 10 + 10 >= 20, so a page is requested.
            if (firstVisibleItemPosition >= 0
                    && visibleItemCount + firstVisibleItemPosition >= totalItemCount) {
                loadMoreItems();
            }
        }
    }

    protected abstract void loadMoreItems();

    public abstract int getTotalPageCount();

    public abstract boolean isLastPage();

    public abstract boolean isLoading();
}
