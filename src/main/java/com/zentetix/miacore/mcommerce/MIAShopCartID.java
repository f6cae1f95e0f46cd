package com.zentetix.miacore.mcommerce;

import com.zentetix.miacore.MIABundle;
import com.zentetix.miacore.R;
import com.zentetix.miacore.core.SessionProvider;

/**
 * Identifies a remote cart: the session id is the cart_id the backend gave it, the user id starts
 * as the app's user_id (the one the cart was created with) and becomes the user's token once the
 * cart is linked to a user; the user token is the signed-in user's session token.
 */
public class MIAShopCartID {

    private String userID;
    private String sessionID;
    private String userToken;

    public MIAShopCartID(String sessionID) {
        this.sessionID = sessionID;
        this.userID = MIABundle.getInstance().getString(R.string.user_id);
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getSessionID() {
        return sessionID;
    }

    /**
     * The token given at checkout; until one is given, the signed-in user's session token.
     */
    public String getUserToken() {
        // The session token is looked up again on every call until a token is set, so it follows
        // sign-in changes.
        return userToken != null ? userToken : SessionProvider.getSessionToken(MIABundle.getInstance());
    }

    /**
     * Passing null falls back to the signed-in user's session token again.
     */
    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }
}
