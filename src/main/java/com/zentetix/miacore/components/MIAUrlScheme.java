/*
 * Non-visual component that answers "getIntent" messages with an Intent opening map directions to
 * a location passed in the message. onCreate reads app_scheme from the args. Once all components
 * are ready, the "map" scheme asks for the location permission group, while any other scheme is
 * treated as permitted. The resulting flag decides both whether the device's GPS fix is used as
 * the start point and whether any Intent is returned.
 */
package com.zentetix.miacore.components;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.permissions.Permission;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.permissions.ResponseCallback;
import com.zentetix.miacore.utils.LocationUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MIAUrlScheme extends MIABaseComponent {

    private String app_scheme = "";
    /**
     * Set only by onComponentsReady or its permission callback; until then getIntent returns null.
     */
    private boolean permissionGranted = false;

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes, which keeps app_scheme and the permission flag.
        setRetainInstance(true);
        permissionGranted = false;
        app_scheme = getComponent().optJSONObject("args").optString("app_scheme");
        componentIsReady();
    }

    @Override
    public void onComponentsReady() {
        if (app_scheme.equalsIgnoreCase("map")) {
            try {
                PermissionManager.getInstance().buildRequest(getActivity(), new String[]{"android.permission-group.LOCATION"}, new ResponseCallback() {
                    @Override
                    public void onResponseReady(ArrayList<String> groupsRequested, ArrayList<Permission> granted, ArrayList<Permission> denied) {
                        // The flag is set when at least one permission is granted, or when the
                        // granted and denied lists are the same length; with 0 granted and 1
                        // denied it stays false, and with both lists empty it becomes true.
                        if (granted.size() > 0 || (granted.size() == denied.size())) {
                            permissionGranted = true;
                        }
                    }
                });
            }
            catch (Exception e) {
                // A failure while building the request is only printed, which leaves the flag
                // false.
                e.printStackTrace();
            }
        }
        else {
            permissionGranted = true;
        }
    }

    /**
     * Returns a map directions Intent to the location given as JSON in the message's extra info,
     * or null.
     */
    @Override
    public Object onMessageReceived(String component_id, String component_class, Object message) {
        MessageModel messageModel = new MessageModel();
        if (message instanceof MessageModel) {
            messageModel = (MessageModel)message;
        }
        Intent intent = null;
        if (messageModel.getTrigger_event().equalsIgnoreCase("getIntent") && app_scheme.equalsIgnoreCase("map") && messageModel.getExtra_info()!= null && messageModel.getExtra_info() instanceof JSONObject) {
            JSONObject user = new JSONObject();
            try {
                // Placeholder origin at lat and lng "0", which the check below treats as having no
                // start point.
                user.put("uniqueid", "1");
                user.put("lat", "0");
                user.put("lng", "0");
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            if (permissionGranted) {
                // The first two array elements are taken as latitude and longitude.
                double[] gpsPos = LocationUtils.getGPS(getContext());
                try {
                    user.put("lat", gpsPos[0]);
                    user.put("lng", gpsPos[1]);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            JSONObject item = (JSONObject)messageModel.getExtra_info();
            // Destination coordinates are read as strings from the lat and lng keys of the
            // extra_info object.
            String map_url = "http://maps.google.com/maps?daddr=" + item.optString("lat") + "," + item.optString("lng");
            // The start point is appended only when neither coordinate reads as "0", "0.0" or
            // "0.00", so without a usable fix the result is destination-only directions.
            if (user != null && user.has("lat") && user.has("lng") && user.optString("lat") != null && user.optString("lng") != null && !(user.optString("lat").equalsIgnoreCase("0") || user.optString("lat").equalsIgnoreCase("0.0") || user.optString("lat").equalsIgnoreCase("0.00")) && !(user.optString("lng").equalsIgnoreCase("0") || user.optString("lng").equalsIgnoreCase("0.0") || user.optString("lng").equalsIgnoreCase("0.00"))) {
                map_url +="&saddr=" + user.optString("lat") + "," + user.optString("lng");
            }

            if (permissionGranted) {
                // The Intent is only built and returned here, never started.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(map_url));
            }
        }
        return intent;
    }
}
