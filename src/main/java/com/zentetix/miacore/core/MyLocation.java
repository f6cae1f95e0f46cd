/*
 * Holds one position: latitude, longitude and speed are each set on their own, apart from the
 * Location, and only latitude and longitude can be read back.
 */
package com.zentetix.miacore.core;

import android.location.Location;

/**
 * The last position LocationProvider received.
 */
public class MyLocation {
    private Location location;
    private double lat;
    private double lng;
    private float speed;

    public void setLocation(Location location) {
        this.location = location;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }
}
