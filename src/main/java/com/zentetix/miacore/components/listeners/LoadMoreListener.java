package com.zentetix.miacore.components.listeners;

import android.view.View;

/**
 * Listener to notify {@link com.zentetix.miacore.components.recycler.MIARecycler} that the bottom of the recycler list is reached.
 */
public interface LoadMoreListener {

    /**
     * True if the recycler is ready for load more items.
     * Implementers must store a private boolean to trigger the "load more remotely" for one shot per time.
     */
    boolean needsLoadMore();

    /**
     * Called from MIARecycler to notify to the surrounding scroll view that the bottom is reached.
     */
    void onLoadMore();

    /**
     * Called when the {@link com.zentetix.miacore.components.recycler.MIARecycler} request what view is the target for the bottom reached.
     */
    View onLoadMoreTargetRequested();

    /**
     * True once the bottom of the list is reached; only the name and return type say so, since no
     * implementation is shown here.
     */
    boolean hasReachedBottom();
}
