/*
 * Gathers the permissions granted and denied for one request and holds the callback
 * PermissionManager invokes when the request is finished.
 */
package com.zentetix.miacore.permissions;

import java.util.ArrayList;

public class Response {

    private ArrayList<Permission> granted;
    private ArrayList<Permission> denied;
    private ResponseCallback responseCallback;

    public Response(ResponseCallback responseCallback)
    {
        setGranted(new ArrayList<Permission>());
        setDenied(new ArrayList<Permission>());
        this.responseCallback = responseCallback;

    }

    /**
     * Below API 23 PermissionManager passes the request's own permission list here, so granted
     * then shares that list.
     */
    public void setGranted(ArrayList<Permission> granted) {
        this.granted = granted;
    }

    public ArrayList<Permission> getGranted() {
        return granted;
    }

    public void setDenied(ArrayList<Permission> denied) {
        this.denied = denied;
    }

    public ArrayList<Permission> getDenied() {
        return denied;
    }

    public ResponseCallback getResponseCallback() {
        return responseCallback;
    }

    public void addGrantedPermission(Permission permission)
    {
        // A null permission is ignored, as is every add after setGranted(null).
        if(granted != null && permission != null)
            granted.add(permission);

    }

    public void addDeniedPermission(Permission permission)
    {
        if(denied != null && permission != null)
            denied.add(permission);

    }

}
