/*
 * Keeps a local copy of one shopping cart (item count, total, currency and item list) and sends
 * every change through a MIARemoteCart built from the cart id and endpoint. Each mutating method
 * calls the remote cart, then on its reply runs updateCartFromData to overwrite the local fields
 * before passing the result and this cart to the caller's block. Items are rebuilt from the
 * reply's "items" list of Gson tree maps. Lookups by id or index read that list, which stays null
 * until a reply with "items" has been applied.
 */
package com.zentetix.miacore.mcommerce;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.mcommerce.interfaces.ShopAPICallEndBlock;
import com.zentetix.miacore.mcommerce.interfaces.ShopActionEndBlockWithData;
import com.zentetix.miacore.mcommerce.interfaces.ShopCartBlock;
import com.zentetix.miacore.mcommerce.interfaces.ShopDataBlock;
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.JSONUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class MIAShopCart {

    /**
     * count, total and currency change only when a reply carries those keys;
     * emptyCartWithCompletion zeroes count and total but keeps currency.
     */
    private int count;
    private float total;
    private String currency;
    private MIAShopCartID cartId;
    private MIARemoteCart remoteCart;
    private ArrayList<MIAShopItem> items;
    /**
     * Not read elsewhere in this class; setUpdateQuantity also forwards the value to the remote
     * cart.
     */
    private boolean updateQty;

    /**
     * create new shop cart
     *
     * @param cartID cart id containing userid, session and token information
     * @param endpoint cart endpoint
     *
     */
    public MIAShopCart(MIAShopCartID cartID, String endpoint){
        cartId = cartID;
        // The remote cart receives the same cart id object held in cartId, not a copy.
        remoteCart = new MIARemoteCart(endpoint,cartID);
    }

    /**
     * set whether to update quantity
     *
     * @param updateQty whether to update quantity
     *
     */
    public void setUpdateQuantity(boolean updateQty){
        this.updateQty = updateQty;
        remoteCart.setUpdateQty(updateQty);
    }

    /**
     * read cart id
     *
     * @return cart id containing userid, session and token information
     *
     */
    public MIAShopCartID getCartId(){
        return cartId;
    }

    /**
     * refresh cart from passed json response
     *
     * @param data data to construct new cart with
     *
     */
    public void updateCartFromData(JSONObject data) {
            // Counts are parsed through Float and then cast, so "3", 3 and "3.0" all give 3 and
            // "3.9" truncates to 3; a non-numeric value throws NumberFormatException.
            if (data.opt("count") != null) {
                count = (int) Float.parseFloat("" + data.opt("count"));
            }
            if (data.opt("currency") != null) {
                currency = data.optString("currency");
            }
            if (data.opt("total") != null) {
                total = Float.parseFloat("" + data.opt("total"));
            }

            // The list is replaced only when the reply has "items"; a reply without that key
            // leaves the old items in place.
            if (data.opt("items") != null) {
                if (items == null) {
                    items = new ArrayList<MIAShopItem>();
                } else {
                    items.clear();
                }
                // Only an ArrayList of LinkedTreeMap entries, the shape Gson gives for arrays of
                // objects, is read; any other type leaves the list cleared and empty.
                if (data.opt("items") instanceof ArrayList) {
                    ArrayList<LinkedTreeMap<String, Object>> jtems = (ArrayList<LinkedTreeMap<String, Object>>) data.opt("items");
                    if (jtems != null && jtems.size() > 0) {
                        for (LinkedTreeMap<String, Object> jitem : jtems) {
                            // Each entry is converted to a HashMap and then a JSONObject before it
                            // is wrapped as an item.
                            items.add(new MIAShopItem(JSONUtils.HashMapToJSONObject(HashMapUtils.linkedTreeMapToHashMap(jitem))));

                        }
                    }
                }
            }
    }

    /**
     * refresh cart from remote
     *
     * @param shopCartBlock block to return fresh cart and error
     *
     */
    public void updateCart(final ShopCartBlock shopCartBlock){
        remoteCart.updateCartFromRemote(new ShopAPICallEndBlock() {
            @Override
            public void onCallback(Object err, JSONObject data, boolean success) {
                // The reply is applied before success is checked, and the block receives this same
                // cart object whatever the outcome.
                updateCartFromData(data);
                if(shopCartBlock != null){
                    shopCartBlock.onCallback(MIAShopCart.this, err, success);
                }
            }
        });
    }

    /**
     *
     * add item to cart
     *
     * @param json item to add
     * @param qty quantity to add
     * @param shopDataBlock block to return updated cart and result of call
     *
     */
    public void addItem(JSONObject json, int qty, final ShopDataBlock shopDataBlock){
        // The remote call is made when json is present or when no block is given; only a null item
        // together with a block short-circuits to a false result with no cart.
        if(json != null || shopDataBlock == null) {
            remoteCart.addRemoteItem(json, qty, null, new ShopActionEndBlockWithData() {
                @Override
                public void onCallback(Object err, boolean success, MIAShopItem item, JSONObject data) {
                    // On success the reply updates the local fields first, so the block sees the
                    // new count and total; on error the local state is left as it was.
                    if (err == null) {
                        updateCartFromData(data);
                        if (shopDataBlock != null) {
                            shopDataBlock.onCallback(null, success, item, MIAShopCart.this);
                        }
                    } else {
                        if (shopDataBlock != null) {
                            shopDataBlock.onCallback(err, false, item, MIAShopCart.this);
                        }
                    }
                }
            });
        }
        else{
            shopDataBlock.onCallback(null, false, null, null);
        }
    }

    /**
     * add item to cart with extra args
     *
     * @param data item to add
     * @param qty quantity to add
     * @param extra_args map of key and values to be added to cart
     * @param shopDataBlock block to return updated cart and result of call
     *
     */
    public void addItem(JSONObject data, int qty, JSONObject extra_args, final ShopDataBlock shopDataBlock){
        if(data != null || shopDataBlock == null) {
            remoteCart.addRemoteItem(data, qty, extra_args, new ShopActionEndBlockWithData() {
                @Override
                public void onCallback(Object err, boolean success, MIAShopItem item, JSONObject jres) {
                    if (err == null) {
                        updateCartFromData(jres);
                        if (shopDataBlock != null) {
                            shopDataBlock.onCallback(null, success, item, MIAShopCart.this);
                        }
                    } else {
                        if (shopDataBlock != null) {
                            // This overload puts the reply itself in the error position, where the
                            // other addItem passes err.
                            shopDataBlock.onCallback(jres, false, item, MIAShopCart.this);
                        }
                    }
                }
            });
        }
        else{
            shopDataBlock.onCallback(null, false, null, null);
        }
    }

    public void removeItem(MIAShopItem data, final ShopDataBlock shopDataBlock){
        if(data != null || shopDataBlock == null) {
            remoteCart.removeRemoteItem(data, new ShopActionEndBlockWithData() {
                @Override
                public void onCallback(Object err, boolean success, MIAShopItem item, JSONObject jres) {
                    // Unlike add and update, removal always applies the reply and passes err and
                    // success through unchanged.
                    updateCartFromData(jres);
                    if (shopDataBlock != null) {
                        shopDataBlock.onCallback(err, success, item, MIAShopCart.this);
                    }
                }
            });
        }
        else{
            shopDataBlock.onCallback(null, false, null, null);
        }
    }

    public void updateItem(MIAShopItem data, int qty, final ShopDataBlock shopDataBlock){
        if(data != null || shopDataBlock == null) {
            remoteCart.updateItem(data, qty, new ShopActionEndBlockWithData() {
                @Override
                public void onCallback(Object err, boolean success, MIAShopItem item, JSONObject jres) {
                    if (err == null) {
                        updateCartFromData(jres);
                        if (shopDataBlock != null) {
                            shopDataBlock.onCallback(null, success, item, MIAShopCart.this);
                        }
                    } else {
                        if (shopDataBlock != null) {
                            shopDataBlock.onCallback(err, false, item, MIAShopCart.this);
                        }
                    }
                }
            });
        }
        else{
            shopDataBlock.onCallback(null, false, null, null);
        }
    }

    public void emptyCartWithCompletion(final ShopAPICallEndBlock shopAPICallEndBlock){
        remoteCart.emptyCartWithCompletion(new ShopAPICallEndBlock() {
            @Override
            public void onCallback(Object err, JSONObject data, boolean success) {
                // On success the local list is cleared and count and total are set to 0 without
                // waiting for a fresh cart reply; the caller then gets a null error.
                if(success) {
                    // items is null until a reply with "items" has been applied, so it is only
                    // cleared when present.
                    if (items != null) {
                        items.clear();
                    }
                    count = 0;
                    total = 0;
                    if(shopAPICallEndBlock != null){
                        shopAPICallEndBlock.onCallback(null, data, success);
                    }
                }
                else{
                    if(shopAPICallEndBlock != null){
                        shopAPICallEndBlock.onCallback(err, data, success);
                    }
                }
            }
        });
    }

    public MIAShopItem findItemInCartFromItemId(String itemID){
        MIAShopItem ret = null;
        // Returns the first matching item, or null; also null when items are not loaded.
        if (items == null) {
            return null;
        }
        for(MIAShopItem item : items){
            if(item.compareItemID(itemID)){
                ret = item;
                break;
            }
        }
        return ret;
    }

    public MIAShopItem readItemAtIndex(int index){
        // Returns null when the index is at or past the end; e.g. with 2 items, index 2 gives
        // null.
        return items.size()>index?items.get(index) : null;
    }

    public ArrayList<MIAShopItem> getItems() {
        return items;
    }

    public int getCount() {
        return count;
    }

    public String getCurrency() {
        return currency;
    }

    public float getTotal() {
        return total;
    }
}
