package com.zentetix.miacore.components.listeners;

import org.json.JSONObject;

/**
 * Listener for message dispatching between components.
 */
public interface DispatcherListener {

    /**
     * Delivers object to the component with uid uidOfTarget and returns its reply.
     */
    Object dispatchMessage(String uidOfTarget, Object object, String... options);

    /**
     * Delivers object to every component that targets targetUid and returns their replies.
     */
    Object dispatchMessageToAllTargeting(String targetUid, Object object, String... options);

    /**
     * Delivers object to every child of parentComponent and returns their replies.
     */
    Object dispatchMessageToAllChilds(JSONObject parentComponent, Object object, String... options);
}
