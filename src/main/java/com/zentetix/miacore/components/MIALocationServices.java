/*
 * Asks for fine location permission and, once it is granted, reports the newest last-known fix
 * across all enabled providers as a {"lat", "lng"} object. A denial, an exception while asking, or
 * the lack of any fix each end on the error signal with a short reason.
 */
package com.zentetix.miacore.components;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import com.zentetix.miacore.components.base.MIAHeadlessComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.permissions.Permission;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.permissions.ResponseCallback;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * On "request_location" asks for the location permission and emits the last known location as
 * {"lat", "lng"} on "location", or on "error" when there is none or it is not allowed.
 */
@Receptors({@Receptor({"request_location", "requestLocation"})})
@Signals({@Signal({"location", "onLocation"}), @Signal({"error", "onError"})})
public class MIALocationServices extends MIAHeadlessComponent {

    private void requestLocation(Object object) {
        // Without an activity, no request starts and no signal fires.
        if (getActivity() == null) return;
        try {
            PermissionManager.getInstance().buildRequest(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new ResponseCallback() {
                @Override
                public void onResponseReady(ArrayList<String> request, ArrayList<Permission> allowed, ArrayList<Permission> denied) {
                    // Any entry in allowed counts as granted.
                    if (allowed.size() > 0) emitLocation();
                    else fireSignal("onError", "permission denied");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // The error signal carries the exception message, which may be null.
            fireSignal("onError", e.getMessage());
        }
    }

    // emitLocation is called only from the granted branch of the permission callback above.
    @SuppressWarnings("MissingPermission")
    private void emitLocation() {
        Location best = null;
        try {
            LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            // getProviders(true) lists only enabled providers. No new fix is requested, so a
            // device with no stored fix yields none.
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                // The fix with the latest timestamp wins: a fix at time 2000 from one provider
                // beats a fix at time 1000 from another.
                if (location != null && (best == null || location.getTime() > best.getTime())) best = location;
            }
        } catch (Exception e) {
            // A failure partway through keeps whatever best fix had been found before it.
            e.printStackTrace();
        }
        // Still null when no provider had a stored fix or the lookup threw before finding one.
        if (best == null) {
            fireSignal("onError", "no location");
            return;
        }
        JSONObject position = new JSONObject();
        try {
            position.put("lat", best.getLatitude());
            position.put("lng", best.getLongitude());
        } catch (Exception e) {
            e.printStackTrace();
        }
        fireSignal("onLocation", position);
    }
}
