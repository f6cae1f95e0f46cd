/*
 * Builds a per-call view of the user session from UserData. When no user data is stored, it
 * returns a map that sends the caller to the login controller. The token helpers sit on top of
 * sessionManager, and logout clears both session stores.
 */
package com.zentetix.miacore.core;

import android.content.Context;

import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;

import java.util.HashMap;

public class SessionProvider {

    /**
     * Never returns null. A null context gives an empty map. A missing or empty user record gives
     * a map whose "activity" entry is the simple class name of the controller class mapped to
     * "loginviewcontroller".
     */
    public static HashMap<String, String> sessionManager(Context c) {
        if (c == null)
            return new HashMap<String, String>();
        HashMap<String, String> u = UserData.getInstance(c).getAllUserData();
        if (u == null || u.size() == 0){
            if (u == null)
                u = new HashMap<String, String>();
            String forward = Factory.of(Controller.class).getControllerClass("loginviewcontroller").getSimpleName();
            // Puts the entry into the same map that getAllUserData returned, if that map was not
            // null.
            u.put("activity", forward);
        }
        return u;
    }

    public static void logout(Context context) {
        UserData.getInstance(context).deleteUserData();
        // Clear the session data
        MIAUserSessionManager.getInstance(context).logout();
    }

    /**
     *  Method to get the Token Session
     */
    public static String getSessionToken(Context context){
        String session_token = "";
        // Returns "" when there is no token or the token is empty, so callers never get null from
        // here.
        HashMap<String, String> _login = sessionManager(context);
        if (_login != null && _login.get(UserData.KEY_TOKEN) != null && _login.get(UserData.KEY_TOKEN).length() > 0)
            session_token = _login.get(UserData.KEY_TOKEN);
        return session_token;
    }

    public static boolean haveLoginToken(Context context){
        String session_token = getSessionToken(context);
        return (session_token != null && session_token.length() > 0 && !session_token.equalsIgnoreCase(""));
    }
}
