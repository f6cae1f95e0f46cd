/*
 * Performs server-side cart operations for one user session against a single endpoint. Each method
 * builds a params object with the user and session ids from the cart id, plus a task name where
 * one applies. It wraps the params with an HTTP method and the endpoint and hands them to a new
 * MIAShopAPICall along with two callbacks. Those callbacks translate the call's result for the
 * caller, sometimes overriding its flags or parsing an added item. updateQty, set separately,
 * affects only addRemoteItem.
 */
package com.zentetix.miacore.mcommerce;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.mcommerce.interfaces.ShopAPICallEndBlock;
import com.zentetix.miacore.mcommerce.interfaces.ShopActionEndBlockWithData;
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MIARemoteCart {
    private String endpoint;
    private MIAShopCartID cartID;
    /**
     * When true, add requests carry force_qty_increase; it is read on every addRemoteItem call.
     */
    private boolean updateQty;

    public MIARemoteCart(String endpoint, MIAShopCartID cartID) {
        this.endpoint = endpoint;

        this.cartID = cartID;
    }

    public void emptyCartWithCompletion(final ShopAPICallEndBlock shopAPICallEndBlock) {
        JSONObject mutArgs = new JSONObject();
        JSONObject params = new JSONObject();

        // A JSONException is only printed, so the request is still sent with whatever keys were
        // added before the failure.
        try {
            params.put("userid", cartID.getUserID());
            params.put("session_id", cartID.getSessionID());
            params.put("task", "emptycart");
        }
        catch (JSONException je) { je.printStackTrace(); }

        try {
            mutArgs.put("method", "POST");
            mutArgs.put("endpoint", endpoint);
            mutArgs.put("params", params);
        }
        catch (JSONException je) { je.printStackTrace(); }

        MIAShopAPICall miaShopAPICall = new MIAShopAPICall();

        // The first wrapper always reports (null, data, true) and the second always (error, null,
        // false), whatever flags MIAShopAPICall passed.
        miaShopAPICall.performApiCallWithArgs(mutArgs, new ShopAPICallEndBlock() {
            @Override
            public void onCallback(Object error, JSONObject data, boolean success) {
                if (shopAPICallEndBlock != null) shopAPICallEndBlock.onCallback(null, data, true);
            }
        }, new ShopAPICallEndBlock() {
            @Override
            public void onCallback(Object error, JSONObject data, boolean success) {
                if (shopAPICallEndBlock != null) shopAPICallEndBlock.onCallback(error, null, false);
            }
        });
    }

    /**
     * A GET with only the user and session ids and no task; the callback contract is the same as
     * emptyCartWithCompletion.
     */
    public void updateCartFromRemote(final ShopAPICallEndBlock shopAPICallEndBlock) {
        JSONObject mutArgs = new JSONObject();
        JSONObject params = new JSONObject();

        try {
            params.put("userid", cartID.getUserID());
            params.put("session_id", cartID.getSessionID());
        }
        catch (JSONException je) { je.printStackTrace(); }

        try {
            mutArgs.put("method", "GET");
            mutArgs.put("endpoint", endpoint);
            mutArgs.put("params", params);
        }
        catch (JSONException je) { je.printStackTrace(); }

        MIAShopAPICall miaShopAPICall = new MIAShopAPICall();

        miaShopAPICall.performApiCallWithArgs(mutArgs, new ShopAPICallEndBlock() {
            @Override
            public void onCallback(Object error, JSONObject data, boolean success) {
                if (shopAPICallEndBlock != null) shopAPICallEndBlock.onCallback(null, data, true);
            }
        }, new ShopAPICallEndBlock() {
            @Override
            public void onCallback(Object error, JSONObject data, boolean success) {
                if (shopAPICallEndBlock != null) shopAPICallEndBlock.onCallback(error, null, false);
            }
        });
    }

    public void addRemoteItem(final JSONObject item, final int qty, JSONObject options, final ShopActionEndBlockWithData shopActionEndBlockWithData) {
        // Requires an item with a uniqueid; otherwise the callback gets (null, false, null, null)
        // and no request is made.
        if (item != null && item.opt("uniqueid") != null) {
            JSONObject mutArgs = new JSONObject();
            JSONObject params;

            // Caller options become the params object itself, so the ids, task and qty are written
            // into the caller's JSONObject and replace same-named keys.
            if (options != null)
                params = options;
            else
                params = new JSONObject();

            try {
                params.put("userid", cartID.getUserID());
                params.put("productid", item.opt("uniqueid"));
                params.put("session_id", cartID.getSessionID());
                params.put("task", "add");

                // Quantities of zero or below become 1; for example, qty -3 sends 1 and qty 4
                // sends 4.
                if (qty <= 0)
                    params.put("qty", 1);
                else
                    params.put("qty", qty);

                if (updateQty) {
                    params.put("force_qty_increase", true);
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }

            try {
                mutArgs.put("method", "POST");
                mutArgs.put("endpoint", endpoint);
                mutArgs.put("params", params);
            }
            catch (JSONException je) { je.printStackTrace(); }

            MIAShopAPICall miaShopAPICall = new MIAShopAPICall();

            miaShopAPICall.performApiCallWithArgs(mutArgs, new ShopAPICallEndBlock() {
                @Override
                public void onCallback(Object error, JSONObject data, boolean success) {
                    if (success) {
                        // Even on the success path, a response without added_item is reported as a
                        // failure with no item or data.
                        if (data != null && data.opt("added_item") != null) {
                            MIAShopItem miaShopItem = null;

                            // added_item may be a JSONObject or a Gson LinkedTreeMap, which is
                            // converted through a HashMap into a JSONObject. Any other type leaves
                            // the item null while success is still reported true.
                            if (data.opt("added_item") instanceof JSONObject)
                                miaShopItem = new MIAShopItem((JSONObject)data.opt("added_item"));
                            else
                                if (data.opt("added_item") instanceof LinkedTreeMap)
                                    miaShopItem = new MIAShopItem(JSONUtils.HashMapToJSONObject(HashMapUtils.linkedTreeMapToHashMap(((LinkedTreeMap) data.opt("added_item")))));

                            if (shopActionEndBlockWithData != null) shopActionEndBlockWithData.onCallback(error, true, miaShopItem, data);
                        }
                        else {
                            if (shopActionEndBlockWithData != null) shopActionEndBlockWithData.onCallback(error, false, null, null);
                        }

                    } else {
                        if (shopActionEndBlockWithData != null) shopActionEndBlockWithData.onCallback(error, false, null, null);
                    }
                }
            }, new ShopAPICallEndBlock() {
                @Override
                public void onCallback(Object error, JSONObject data, boolean success) {
                    // Unlike the other methods, this error path forwards the call's success flag
                    // and data unchanged.
                    if (shopActionEndBlockWithData != null) shopActionEndBlockWithData.onCallback(error, success, null, data);
                }
            });
        }
        else {
            if (shopActionEndBlockWithData != null) shopActionEndBlockWithData.onCallback(null, false, null, null);
        }
    }

    /**
     * Removes by the item's item id rather than the uniqueid used when adding; miaShopItem is
     * dereferenced before any request, so it must not be null.
     */
    public void removeRemoteItem(final MIAShopItem miaShopItem, final ShopActionEndBlockWithData shopActionEndBlockWithData) {
        JSONObject mutArgs = new JSONObject();
        JSONObject params = new JSONObject();

        try {
            params.put("userid", cartID.getUserID());
            params.put("itemid", miaShopItem.getItemID());
            params.put("session_id", cartID.getSessionID());
            params.put("task", "remove");
        }
        catch (JSONException je) { je.printStackTrace(); }

        try {
            mutArgs.put("method", "POST");
            mutArgs.put("endpoint", endpoint);
            mutArgs.put("params", params);
        }
        catch (JSONException je) { je.printStackTrace(); }

        MIAShopAPICall miaShopAPICall = new MIAShopAPICall();

        miaShopAPICall.performApiCallWithArgs(mutArgs, new ShopAPICallEndBlock() {
            @Override
            public void onCallback(Object error, JSONObject data, boolean success) {
                // Forwards the call's own success flag and echoes the same item back, so a
                // success-path response can still report false.
                if (shopActionEndBlockWithData != null) shopActionEndBlockWithData.onCallback(error, success, miaShopItem, data);
            }
        }, new ShopAPICallEndBlock() {
            @Override
            public void onCallback(Object error, JSONObject data, boolean success) {
                // The error path drops both the item and the data.
                if (shopActionEndBlockWithData != null) shopActionEndBlockWithData.onCallback(error, success, null, null);
            }
        });
    }

    /**
     * qty is sent as given; unlike addRemoteItem, zero or negative values are not raised to 1.
     */
    public void updateItem(final MIAShopItem miaShopItem, int qty, final ShopActionEndBlockWithData shopActionEndBlockWithData) {
        JSONObject mutArgs = new JSONObject();
        JSONObject params = new JSONObject();

        try {
            params.put("userid", cartID.getUserID());
            params.put("itemid", miaShopItem.getItemID());
            params.put("session_id", cartID.getSessionID());
            params.put("qty", qty);
            params.put("task", "update");
        }
        catch (JSONException je) { je.printStackTrace(); }

        try {
            mutArgs.put("method", "POST");
            mutArgs.put("endpoint", endpoint);
            mutArgs.put("params", params);
        }
        catch (JSONException je) { je.printStackTrace(); }

        MIAShopAPICall miaShopAPICall = new MIAShopAPICall();

        miaShopAPICall.performApiCallWithArgs(mutArgs, new ShopAPICallEndBlock() {
            @Override
            public void onCallback(Object error, JSONObject data, boolean success) {
                // Same contract as removeRemoteItem: the item is echoed only on the success path.
                if (shopActionEndBlockWithData != null) shopActionEndBlockWithData.onCallback(error, success, miaShopItem, data);
            }
        }, new ShopAPICallEndBlock() {
            @Override
            public void onCallback(Object error, JSONObject data, boolean success) {
                if (shopActionEndBlockWithData != null) shopActionEndBlockWithData.onCallback(error, success, null, null);
            }
        });
    }

    /**
     * Affects only add requests made after this call.
     */
    public void setUpdateQty(boolean updateQty) {
        this.updateQty = updateQty;
    }
}
