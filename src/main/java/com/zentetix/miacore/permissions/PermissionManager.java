/*
 * Runs runtime permission requests one permission at a time. A request built from group names
 * loses the permissions already held, its first remaining permission is asked of the system and
 * parked in PENDING, and onRequestPermissionsResult records the answer and re-enters
 * requestPermissions until none remain. finalizeRequest then passes the requested groups and the
 * granted and denied lists to the callback. Below API 23 every permission is reported granted
 * without asking. Request reads the group list through the static instance, so a manager must be
 * constructed before buildRequest.
 */
package com.zentetix.miacore.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class PermissionManager {

    private static PermissionManager instance;

    private ArrayList<Permission>   PERMISSIONS;
    /**
     * Requests awaiting a system answer, each paired with the single permission being asked;
     * looked up by that permission's code.
     */
    private ArrayList<PendingRequest> PENDING;

    public PermissionManager()
    {
        instance        = this;
        PERMISSIONS     = PermissionMapper.getPermissionGroups();
        PENDING         = new ArrayList<>();

    }

    public static void setInstance(PermissionManager instance) {
        PermissionManager.instance = instance;
    }

    public static PermissionManager getInstance() {
        return instance;
    }

    public ArrayList<Permission> getPERMISSIONS() {
        return PERMISSIONS;
    }


    public void buildRequest(Activity activity, String[] groups, ResponseCallback callback)
    {

        try
        {
            // A HashSet drops repeated group names so their permissions are not queued twice;
            // group order is not kept.
            Set<String> set = new HashSet<String>(Arrays.asList(groups));
            groups = set.toArray(new String[0]);

            Request request = new Request(groups, new Response(callback));
            requestPermissions(activity, request);
        }catch(Exception e)
        {
            e.printStackTrace();
        }

    }



    public void requestPermissions( Activity activity, Request request)
    {

        ArrayList<Permission> toRequest = request.getPermissions();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            // Without runtime permissions they were granted at install, so the whole list is
            // reported as granted.
            request.getResponse().setGranted(toRequest);
            finalizeRequest(request);

        }else
        {

            ArrayList<Permission> toRemove = new ArrayList<>();
            for(Permission permission : toRequest)
            {
                if(checkPermission(activity, permission))
                {
                    toRemove.add(permission);

                }

            }

            // toRequest is this same list, so removing held permissions also shrinks it before the
            // size check below.
            request.getPermissions().removeAll(toRemove);
            request.getResponse().getGranted().addAll(toRemove);




            if(toRequest.size() > 0)
            {
                //Need to perform a request
                PENDING.add(new PendingRequest(request, toRequest.get(0)));

                // The permission's code becomes the request code, e.g. 0x21 for CAMERA, which
                // onRequestPermissionsResult matches.
                ActivityCompat.requestPermissions(activity,
                        new String[]{toRequest.get(0).name},
                        toRequest.get(0).code);

            }else
            {
                //Finished
                finalizeRequest(request);

            }

        }


    }


    public boolean checkPermission(Context context, Permission permission) {
        if (ContextCompat.checkSelfPermission(context, permission.name) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    public boolean checkPermission(Context context, String permission) {
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }


    public void onRequestPermissionsResult(Activity activity, int requestCode, int[] grantResults) {

        for(PendingRequest pendingRequest : PENDING)
        {
            if(pendingRequest.getPermission().code == requestCode)
            {

                // Removing the answered permission lets the recursive requestPermissions call move
                // on to the next one.
                pendingRequest.getRequest().getPermissions().remove(pendingRequest.getPermission());

                // An empty result array is counted as a denial.
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    pendingRequest.getRequest().getResponse().addGrantedPermission(pendingRequest.getPermission());

                }else
                {
                    pendingRequest.getRequest().getResponse().addDeniedPermission(pendingRequest.getPermission());
                }

                // The break right after this removal keeps the for-each iterator from being
                // advanced on the changed list.
                PENDING.remove(pendingRequest);
                requestPermissions(activity, pendingRequest.getRequest());

                break;
            }

        }

    }

    public void finalizeRequest(Request request)
    {
        // With a null callback the results are gathered but nobody is notified.
        if(request.getResponse().getResponseCallback() != null)
        {
            request.getResponse().getResponseCallback().onResponseReady(
                    request.getGroupsRequested(),
                    request.getResponse().getGranted(),
                    request.getResponse().getDenied());
        }

    }


}
