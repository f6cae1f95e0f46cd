// Stand-in for com.google.android.gms.maps.CameraUpdateFactory (Google Maps Android API, not served here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(latLng, null, null, 0);
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(null, zoom, null, 0);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        // Zoom is kept, unlike the real update, which zooms to fit the bounds.
        return new CameraUpdate(bounds.getCenter(), null, bounds, padding);
    }

    /**
     * The width and height of the area the bounds must fit in only matter for the zoom level,
     * which the stand-in map does not compute.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate(bounds.getCenter(), null, bounds, padding);
    }
}
