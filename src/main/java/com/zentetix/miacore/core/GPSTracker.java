/*
 * Keeps the latest device position from the network and GPS providers in two fields that callers
 * poll. Construction registers for updates from each enabled provider and seeds the fields from
 * that provider's last known fix. Later fixes arrive through onLocationChanged until stopUsingGPS
 * unregisters. getInstance shares one tracker across the process.
 */
package com.zentetix.miacore.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

/**
 * Follows the device position through the GPS and network providers from construction until
 * stopUsingGPS. Latitude and longitude are 0 while no position is known.
 */
public class GPSTracker extends Service implements LocationListener {
    /**
     * At most one update per minute (60,000 ms), and only after a move of at least 10 metres.
     */
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60;
    private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;

    private static GPSTracker instance;

    private Context mContext;
    private LocationManager locationManager;
    private boolean canGetLocation = false;
    private double latitude;
    private double longitude;

    public GPSTracker(Context context) {
        this.mContext = context;
        getLocation();
    }

    public static GPSTracker getInstance(Context context) {
        // The first caller's context is the one kept; contexts passed later are ignored.
        if (instance == null) instance = new GPSTracker(context);
        return instance;
    }

    private void getLocation() {
        try {
            locationManager = (LocationManager) mContext.getSystemService(LOCATION_SERVICE);
            // Network is handled before GPS, so when both have a last known fix the GPS one is
            // applied second and wins.
            for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
                if (locationManager.isProviderEnabled(provider)) {
                    // Set as soon as a provider is enabled, even before any fix, so the
                    // coordinates can still read 0.
                    canGetLocation = true;
                    // Updates are delivered on the main looper, so the tracker can be built on a
                    // thread that has no looper.
                    locationManager.requestLocationUpdates(provider, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this, Looper.getMainLooper());
                    Location location = locationManager.getLastKnownLocation(provider);
                    if (location != null) onLocationChanged(location);
                }
            }
        }
        catch (Exception e) {
            // No location permission or no location service: the position stays unknown.
            e.printStackTrace();
        }
    }

    /**
     * Unregistering leaves canGetLocation and the last coordinates as they were.
     */
    public void stopUsingGPS() {
        if (locationManager != null) {
            try {
                locationManager.removeUpdates(this);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getLatitudeString() {
        // String.valueOf of the double, e.g. "0.0" while no position is known.
        return String.valueOf(getLatitude());
    }

    public String getLongitudeString() {
        return String.valueOf(getLongitude());
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    public void setCanGetLocation(boolean canGetLocation) {
        this.canGetLocation = canGetLocation;
    }

    @Override
    public void onLocationChanged(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
