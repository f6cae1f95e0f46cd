package com.zentetix.miacore.mcommerce.interfaces;

import org.json.JSONObject;

/**
 * Result of one shop API call: the error (null when none), the parsed reply and whether it succeeded.
 */
public interface ShopAPICallEndBlock {

    /**
     * error is untyped; callers inspect its runtime type before using it.
     */
    void onCallback(Object error, JSONObject data, boolean success);
}
