// Stand-in for com.google.android.gms.maps.CameraUpdate (Google Maps Android API, not served here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * One camera move, made by CameraUpdateFactory and applied by GoogleMap.moveCamera / animateCamera.
 * Each field left null means "keep the map's current value".
 */
public final class CameraUpdate {

    final LatLng target;
    final Float zoom;
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }
}
