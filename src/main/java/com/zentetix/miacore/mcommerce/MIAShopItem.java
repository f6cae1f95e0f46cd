/*
 * Wraps one cart item's JSON and caches its product and cart-item identifiers, so the item can be
 * matched by either, ignoring case.
 */
package com.zentetix.miacore.mcommerce;

import org.json.JSONObject;

public class MIAShopItem {

    private JSONObject item;
    private String productID;  //identifier del prodotto
    private String itemID;     //identifier item nel carrello

    public MIAShopItem(JSONObject item) {
        this.setInfoDict(item);
    }

    /**
     * optString turns a missing productid or uniqueid into an empty string, so the cached IDs are
     * set even then; a null infoDict throws NullPointerException here.
     */
    public void setInfoDict(JSONObject infoDict) {
        this.item = infoDict;
        this.productID = this.item.optString("productid");
        this.itemID = this.item.optString("uniqueid");
    }

    /**
     * Compares the string value under any key, ignoring case; a missing key reads as empty and so
     * matches only an empty argument.
     */
    public boolean compareForkey(String key, String string) {
        return (this.item != null && this.item.optString(key) != null && this.item.optString(key).equalsIgnoreCase(string));
    }

    public boolean compareProductID(String productid) {
        return (this.productID != null && this.productID.equalsIgnoreCase(productid));
    }

    public boolean compareItemID(String itemid) {
        return (this.itemID != null && this.itemID.equalsIgnoreCase(itemid));
    }

    public String getItemID() {
        return itemID;
    }

    public JSONObject getItem() {
        return item;
    }
}
