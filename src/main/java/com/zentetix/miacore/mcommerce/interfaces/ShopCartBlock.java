package com.zentetix.miacore.mcommerce.interfaces;

import com.zentetix.miacore.mcommerce.MIAShopCart;

/**
 * Result of a cart operation: the cart (null on failure), the error and whether it succeeded.
 */
public interface ShopCartBlock {

    /**
     * Unlike the other blocks, the cart comes first and the error second.
     */
    void onCallback(MIAShopCart cart, Object error, boolean success);
}
