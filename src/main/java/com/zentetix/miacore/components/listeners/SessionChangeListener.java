package com.zentetix.miacore.components.listeners;

import java.util.HashMap;

/**
 * Listener for user session changes, fired by {@link com.zentetix.miacore.core.MIAUserSessionManager}.
 */
public interface SessionChangeListener {

    /**
     * Called when the user logs in, with the session data.
     */
    void onUserLogin(HashMap<String, String> data);

    /**
     * Called when the user logs out.
     */
    void onUserLogout();
}
