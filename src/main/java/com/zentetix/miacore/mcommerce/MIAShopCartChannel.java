/*
 * Serves one cart channel: it stores a fixed cart path and a fixed checkout path, builds argument
 * objects for MIAShopAPICall, and keeps one saved cart in miaSavedShopCart. loadCart creates that
 * cart from the reply's cart_id. The item methods check their inputs and forward to the passed
 * MIAShopCart. linkCart and checkoutCart send the cart's ids to the server. Every method reports
 * through a block, and a missing input is reported at once as a false result instead of a request.
 */
package com.zentetix.miacore.mcommerce;

import com.zentetix.miacore.mcommerce.interfaces.ShopAPICallEndBlock;
import com.zentetix.miacore.mcommerce.interfaces.ShopCartBlock;
import com.zentetix.miacore.mcommerce.interfaces.ShopDataBlock;

import org.json.JSONException;
import org.json.JSONObject;

public class MIAShopCartChannel {

    private String channelID;
    private String userid;
    /**
     * Paths are relative; MIAShopAPICall prefixes its own base URL.
     */
    private String cartEndPoint;
    private String checkoutEndPoint;
    /**
     * Set by checkoutCart, linkCart and a successful loadCart, and cleared by a successful
     * cancelCart that has a block; getCart and readItemAtIndex read it, and id lookups fall back
     * to it.
     */
    private MIAShopCart miaSavedShopCart;

    /**
     * create new cart channel
     *
     * @param channelID string representing ID of this channel
     *
     */
    public MIAShopCartChannel(String channelID){
        this.channelID = channelID;
        cartEndPoint = "/v2/ecommerce/cart.php";
        checkoutEndPoint = "/v2/ecommerce/paypal/checkout.php";
    }

    /**
     * call the checkout endpoint for passed cart
     *
     * @param miaShopCart cart to check out
     * @param shopAPICallEndBlock block to run for result
     *
     */
    public void checkoutCart(final MIAShopCart miaShopCart,  final ShopAPICallEndBlock shopAPICallEndBlock){
        // The passed cart becomes the saved cart before any request, even if checkout later fails;
        // if it is null, the exception is caught below and args keeps method and endpoint but no
        // params.
        miaSavedShopCart = miaShopCart;
        JSONObject args = null;

        try{
            args = new JSONObject();
            // Checkout is a GET, so userid, session_id, user_token and force_qty_increase become
            // query parameters; because the query then contains "userid", the resource userid is
            // not appended.
            args.put("method", "GET");
            args.put("endpoint", checkoutEndPoint);
            JSONObject data = new JSONObject();
            data.put("userid",miaSavedShopCart.getCartId().getUserID());
            data.put("session_id",miaSavedShopCart.getCartId().getSessionID());
            data.put("user_token",miaSavedShopCart.getCartId().getUserToken());
            args.put("params", data);
        }catch (Exception e){
            e.printStackTrace();
        }

        MIAShopAPICall miaShopAPICall = new MIAShopAPICall();
        miaShopAPICall.performApiCallWithArgs(args, new ShopAPICallEndBlock() {
            @Override
            public void onCallback(Object err, JSONObject jres, boolean success) {
                if(shopAPICallEndBlock != null){
                    // The success flag is fixed by which block fires, true here and false in the
                    // failure block, whatever flag was received.
                    shopAPICallEndBlock.onCallback(err, jres, true);
                }
            }
        }, new ShopAPICallEndBlock() {
            @Override
            public void onCallback(Object err, JSONObject jres, boolean success) {
                if(shopAPICallEndBlock != null){
                    shopAPICallEndBlock.onCallback(err, jres, false);
                }
            }
        });
    }

    /**
     * link session and user cart to save it
     *
     * @param cart cart to link
     * @param userToken token of user to link cart to
     * @param shopAPICallEndBlock block to run for result
     *
     */
    public void linkCart(MIAShopCart cart, String userToken, final ShopAPICallEndBlock shopAPICallEndBlock){
         miaSavedShopCart = cart;
        JSONObject args = new JSONObject();
        JSONObject data = new JSONObject();
        try{
            data.put("userid",miaSavedShopCart.getCartId().getUserID());
            data.put("session_id",miaSavedShopCart.getCartId().getSessionID());
            // The "setcustomer" task and the token are sent as POST form fields to the cart path,
            // along with the cart's user id and session id.
            data.put("task", "setcustomer");
            data.put("token", userToken);

        }catch (JSONException je){
            je.printStackTrace();
        }
        try{
            args.put("method", "POST");
            args.put("endpoint", cartEndPoint);
            args.put("params", data);
        }catch (JSONException je){
            je.printStackTrace();
        }

        MIAShopAPICall miaShopAPICall = new MIAShopAPICall();
        miaShopAPICall.performApiCallWithArgs(args, new ShopAPICallEndBlock() {
            @Override
            public void onCallback(Object err, JSONObject jres, boolean success) {
                // On success the cart id's user id is replaced with the token, so a later
                // checkoutCart on this cart sends the token as userid; the caller gets a null
                // error whatever the reply holds.
                miaSavedShopCart.getCartId().setUserID(userToken);
                if(shopAPICallEndBlock != null){
                    shopAPICallEndBlock.onCallback(null, jres, true);
                }
            }
        }, new ShopAPICallEndBlock() {
            @Override
            public void onCallback(Object err, JSONObject jres, boolean success) {
                if(shopAPICallEndBlock != null){
                    shopAPICallEndBlock.onCallback(err, jres, false);
                }
            }
        });

    }

    /**
     * load cart from the end point specified in the constructor
     *
     * @param shopCartBlock block to run for result
     * @param args custom args for call
     *
     */
    public void loadCart(final ShopCartBlock shopCartBlock, JSONObject args){
        if(cartEndPoint != null){
            JSONObject uArgs = new JSONObject();
            try{
                uArgs.put("method", "POST");
                uArgs.put("endpoint", cartEndPoint);
                // Only userid, params and session_id are copied from args; MIAShopAPICall reads
                // params and session_id, moving session_id into the payload, while method and
                // endpoint are always POST and the cart path.
                if(args != null && args.has("userid")){
                    uArgs.put("userid", args.opt("userid"));
                }
                if(args != null && args.has("params")){
                    uArgs.put("params", args.opt("params"));
                }
                if(args != null && args.has("session_id")){
                    uArgs.put("session_id", args.opt("session_id"));
                }
            }catch (JSONException je){
                je.printStackTrace();
            }

            MIAShopAPICall miaShopAPICall = new MIAShopAPICall();
            miaShopAPICall.performApiCallWithArgs(uArgs, new ShopAPICallEndBlock() {
                @Override
                public void onCallback(Object err, JSONObject jres, boolean success) {
                    // A successful load builds a new cart from the reply's cart_id, which is empty
                    // text when absent, and replaces the saved cart, so earlier references no
                    // longer match getCart.
                    MIAShopCartID miaShopCartID = new MIAShopCartID(jres.optString("cart_id"));
                    miaSavedShopCart = new MIAShopCart(miaShopCartID, cartEndPoint);
                    miaSavedShopCart.updateCartFromData(jres);
                    if(shopCartBlock != null){
                        shopCartBlock.onCallback(miaSavedShopCart, err, true);
                    }
                }
            }, new ShopAPICallEndBlock() {
                @Override
                public void onCallback(Object err, JSONObject jres, boolean success) {
                    // On failure the saved cart is left unchanged and the block gets no cart.
                    if(shopCartBlock != null){
                        shopCartBlock.onCallback(null, err, success);
                    }
                }
            });
        }
        else{
            if(shopCartBlock != null){
                shopCartBlock.onCallback(null, null, false);
            }
        }
    }

    public void updateCart(MIAShopCart miaShopCart, final ShopCartBlock shopCartBlock){
        if(miaShopCart != null) {
            miaShopCart.updateCart(new ShopCartBlock() {
                @Override
                public void onCallback(MIAShopCart cart, Object err, boolean success) {
                    // The block gets the cart only on success; on failure it gets a null cart with
                    // the error, and the saved cart is never touched here.
                    if(success && shopCartBlock != null){
                        shopCartBlock.onCallback(cart, null, true);
                    }
                    else{
                        if(shopCartBlock != null){
                            shopCartBlock.onCallback(null, err, false);
                        }
                    }
                }
            });
        }
        else{
            if(shopCartBlock != null){
                shopCartBlock.onCallback(null, null, false);
            }
        }
    }

    public void addItem(JSONObject data, int qty, MIAShopCart miaShopCart, final ShopDataBlock shopDataBlock){
        // A null item or a null cart is answered at once with a false result and no cart;
        // otherwise the cart's own addItem makes the request.
        if(data != null) {
            if(miaShopCart != null) {
                miaShopCart.addItem(data, qty, shopDataBlock);
            }
            else{
                if(shopDataBlock != null) {
                    shopDataBlock.onCallback(null, false, null, null);
                }
            }
        }
        else{
            if(shopDataBlock != null) {
                shopDataBlock.onCallback(null, false, null, null);
            }
        }
    }

    public void addItem(JSONObject data, int qty, JSONObject extra_args, MIAShopCart miaShopCart, final ShopDataBlock shopDataBlock){
        if(data != null) {
            if(miaShopCart != null) {
                miaShopCart.addItem(data, qty, extra_args, shopDataBlock);
            }
            else{
                if(shopDataBlock != null) {
                    shopDataBlock.onCallback(null, false, null, null);
                }
            }
        }
        else{
            if(shopDataBlock != null) {
                shopDataBlock.onCallback(null, false, null, null);
            }
        }
    }

    public void removeItemFromId(String itemID, MIAShopCart miaShopCart, final ShopDataBlock shopDataBlock){
        // The item is looked up in the passed cart, or in the saved cart when none is passed.
        MIAShopCart lookupCart = miaShopCart != null ? miaShopCart : miaSavedShopCart;
        MIAShopItem item = lookupCart != null ? lookupCart.findItemInCartFromItemId(itemID) : null;
        if(item != null){
            // The removal itself needs a passed cart: when only the saved cart held the item, the
            // block gets false with that item and a null cart, and nothing is sent; e.g.
            // removeItemFromId("42", null, block) after loadCart reports item 42 but removes
            // nothing.
            if(miaShopCart != null) {
                miaShopCart.removeItem(item, shopDataBlock);
            }
            else{
                if(shopDataBlock != null) {
                    shopDataBlock.onCallback(null, false, item, miaShopCart);
                }
            }
        }
        else{
            if(shopDataBlock != null) {
                shopDataBlock.onCallback(null, false, item, miaShopCart);
            }
        }
    }

    public void updateItemWithId(String itemID, int qty, MIAShopCart miaShopCart, final ShopDataBlock shopDataBlock){
        // Follows the same lookup and dispatch rules as removeItemFromId, forwarding qty to the
        // cart's updateItem.
        MIAShopCart lookupCart = miaShopCart != null ? miaShopCart : miaSavedShopCart;
        MIAShopItem item = lookupCart != null ? lookupCart.findItemInCartFromItemId(itemID) : null;
        if(item != null){
            if(miaShopCart != null) {
                miaShopCart.updateItem(item, qty, shopDataBlock);
            }
            else{
                if(shopDataBlock != null) {
                    shopDataBlock.onCallback(null, false, item, miaShopCart);
                }
            }
        }
        else{
            if(shopDataBlock != null) {
                shopDataBlock.onCallback(null, false, item, miaShopCart);
            }
        }
    }

    public MIAShopItem readItemAtIndex(int index){
        // Reads from the saved cart only; null when no cart is saved or the index is past the end.
        return miaSavedShopCart != null?miaSavedShopCart.readItemAtIndex(index) : null;
    }

    public void cancelCart(MIAShopCart miaShopCart, final ShopAPICallEndBlock shopAPICallEndBlock){
        if(miaShopCart != null){
            miaShopCart.emptyCartWithCompletion(new ShopAPICallEndBlock() {
                @Override
                public void onCallback(Object err, JSONObject data, boolean success) {
                    if(success){
                        if(shopAPICallEndBlock != null){
                            // The saved cart is cleared only on success and only when a block was
                            // given, even if it is not the cart that was emptied; with a null
                            // block it stays set.
                            miaSavedShopCart = null;
                            shopAPICallEndBlock.onCallback(null, data, true);
                        }
                    }
                    else{
                        if(shopAPICallEndBlock != null){
                            shopAPICallEndBlock.onCallback(err, data, false);
                        }
                    }
                }
            });
        }
        else{
            if(shopAPICallEndBlock != null){
                shopAPICallEndBlock.onCallback(null, null, false);
            }
        }
    }

    public MIAShopCart getCart(){
        return this.miaSavedShopCart;
    }

    public String getChannelID(){
        return channelID;
    }
}
