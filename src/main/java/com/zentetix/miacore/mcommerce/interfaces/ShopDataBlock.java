package com.zentetix.miacore.mcommerce.interfaces;

import com.zentetix.miacore.mcommerce.MIAShopCart;
import com.zentetix.miacore.mcommerce.MIAShopItem;

/**
 * Result of a cart item operation: the error, whether it succeeded, the item and the cart it belongs to.
 */
public interface ShopDataBlock {

    /**
     * Same order as ShopActionEndBlockWithData, with the item's cart in place of the reply.
     */
    void onCallback(Object error, boolean success, MIAShopItem item, MIAShopCart cart);
}
