package com.zentetix.miacore.permissions;

/**
 * A request waiting for the system's answer about one of its permissions.
 */
public class PendingRequest {
    /**
     * Pairs the request with the one permission awaiting an answer, so the answer can be routed
     * back to it.
     */
    private Request request;
    private Permission permission;

    public PendingRequest(Request request, Permission permission) {
        this.request = request;
        this.permission = permission;
    }

    public Request getRequest() {
        return request;
    }

    public Permission getPermission() {
        return permission;
    }
}
