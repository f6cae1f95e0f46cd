package com.zentetix.miacore.components.recycler;

import android.support.v7.widget.RecyclerView;

/**
 * Scroll listener that pages the list: when scrolling stops, the list is moved to the nearest
 * multiple of pageSize pixels on its scroll axis.
 */
public class MIARecyclerViewPagedScrollListener extends RecyclerView.OnScrollListener {

    private int pageSize;

    public MIARecyclerViewPagedScrollListener(int pageSize) {
        this.pageSize = pageSize;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);

        // Only acts once scrolling has stopped; a page size of zero or less is skipped, which also
        // avoids dividing by zero.
        if (newState != RecyclerView.SCROLL_STATE_IDLE || pageSize <= 0 || recyclerView.getLayoutManager() == null) return;

        boolean horizontal = recyclerView.getLayoutManager().canScrollHorizontally();
        int offset = horizontal ? recyclerView.computeHorizontalScrollOffset() : recyclerView.computeVerticalScrollOffset();

        // With pageSize 1000, offset 2700 gives delta 700, past 500, so delta becomes -300 and the
        // list scrolls forward to 3000. Offset 2300 scrolls back to 2000.
        int delta = offset % pageSize;
        // past the half of a page the next page is shown, else the list goes back to the current one
        if (delta > pageSize / 2) delta = delta - pageSize;

        if (delta != 0) {
            if (horizontal) recyclerView.smoothScrollBy(-delta, 0);
            else recyclerView.smoothScrollBy(0, -delta);
        }
    }
}
