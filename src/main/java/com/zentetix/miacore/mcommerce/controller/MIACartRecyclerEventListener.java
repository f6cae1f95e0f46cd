package com.zentetix.miacore.mcommerce.controller;

import android.view.View;

/**
 * Events of the cart recycler views: clicks on an item view, swipe pinning and removal, quantity
 * changes and the item's action.
 */
public interface MIACartRecyclerEventListener {

    void onItemViewClicked(View v);

    void onItemViewLongClicked(View v);

    void onItemRemoved(int position);

    /**
     * toLeft gives the side the item was pinned to.
     */
    void onItemPinned(int position, boolean toLeft);

    void onItemUnpinned(int position);

    void onItemIncrement(int position);

    void onItemDecrement(int position);

    void onActionItem(int position);
}
