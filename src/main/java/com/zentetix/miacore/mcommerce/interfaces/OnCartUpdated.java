package com.zentetix.miacore.mcommerce.interfaces;

/**
 * Told the number of items in the cart whenever it changes.
 */
public interface OnCartUpdated {

    /**
     * count is the new total, not the change.
     */
    void onCartItemsCountChanged(int count);
}
