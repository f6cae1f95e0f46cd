package com.zentetix.miacore.mcommerce.interfaces;

import org.json.JSONObject;

/**
 * Receives the request parameters, endpoint and HTTP method decoded from a shop API call's args.
 */
public interface ShopAPICallPayloadEndBlock {

    /**
     * endpoint and method arrive as plain strings, as decoded from the call's args.
     */
    void onCallback(JSONObject jdata, String endpoint, String method);
}
