package com.zentetix.miacore.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Where the device last was, as known to the location providers.
 */
public class LocationUtils {

    /**
     * The newest last-known position of any provider as {latitude, longitude}; {0, 0} when there
     * is none or location access is not allowed.
     */
    public static double[] getGPS(Context context) {
        double[] gps = new double[]{0, 0};
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location best = null;
            // Enabled providers only; the newest fix by timestamp wins, not the most accurate one.
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime()))
                    best = location;
            }
            if (best != null) {
                gps[0] = best.getLatitude();
                gps[1] = best.getLongitude();
            }
        }
        catch (SecurityException e) {
            e.printStackTrace();
        }
        return gps;
    }
}
