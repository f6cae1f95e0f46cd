package com.zentetix.miacore.mcommerce.interfaces;

import com.zentetix.miacore.mcommerce.MIAShopItem;
import org.json.JSONObject;

/**
 * Result of a remote cart item action: the error, whether it succeeded, the item concerned and the reply.
 */
public interface ShopActionEndBlockWithData {

    /**
     * Argument order differs from ShopAPICallEndBlock: success comes before the item and the
     * reply.
     */
    void onCallback(Object error, boolean success, MIAShopItem item, JSONObject data);
}
