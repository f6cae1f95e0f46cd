package com.zentetix.miacore.permissions;

import java.util.ArrayList;

/**
 * Receives the outcome of a PermissionManager.buildRequest.
 */
public interface ResponseCallback {
    /**
     * groupsRequested holds names; granted and denied hold Permission objects.
     */
    void onResponseReady(ArrayList<String> groupsRequested, ArrayList<Permission> granted, ArrayList<Permission> denied);
}
