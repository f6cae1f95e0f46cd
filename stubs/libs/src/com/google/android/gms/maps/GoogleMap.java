// Stand-in for com.google.android.gms.maps.GoogleMap (Google Maps Android API, not served here).
package com.google.android.gms.maps;

import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A map without tiles: it keeps the markers, circles, camera and settings it is given, so they can
 * be read back (getMarkers, getCircles, getCameraTarget, getCameraZoom, getCameraBounds), and it
 * asks its info window adapter for the window of the marker that shows one.
 */
public final class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<CircleOptions> circles = new ArrayList<CircleOptions>();
    private final UiSettings uiSettings = new UiSettings();
    private int nextMarkerId = 0;

    private LatLng cameraTarget = new LatLng(0, 0);
    private float cameraZoom = 2.0f;
    private LatLngBounds cameraBounds = null;
    private final int[] padding = new int[4];

    private boolean myLocationEnabled = false;
    private Location myLocation = null;

    private InfoWindowAdapter infoWindowAdapter = null;
    private OnInfoWindowClickListener onInfoWindowClickListener = null;
    private OnMapClickListener onMapClickListener = null;
    private OnMapLongClickListener onMapLongClickListener = null;
    private OnMyLocationChangeListener onMyLocationChangeListener = null;

    private Marker infoWindowMarker = null;
    private View infoWindow = null;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        // A null position is kept here; the real map rejects it with IllegalArgumentException.
        Marker marker = new Marker(this, "m" + (nextMarkerId++), options);
        markers.add(marker);
        return marker;
    }

    public void addCircle(CircleOptions options) {
        circles.add(options);
    }

    /**
     * Removes every marker and circle.
     */
    public void clear() {
        markers.clear();
        circles.clear();
        infoWindowMarker = null;
        infoWindow = null;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null)
            cameraTarget = update.target;
        if (update.zoom != null)
            cameraZoom = update.zoom;
        if (update.bounds != null)
            cameraBounds = update.bounds;
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * There is no animation: the camera is set at once and the callback told it finished.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null)
            callback.onFinish();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Only stored; the real map also shifts its controls and camera center by this padding.
     */
    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    /**
     * No location permission is checked here, unlike the real map, which throws SecurityException
     * without it.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    /**
     * The stand-in has no location layer, so there is never a fix to report.
     */
    public Location getMyLocation() {
        return myLocationEnabled ? myLocation : null;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        onMapLongClickListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        onMyLocationChangeListener = listener;
    }

    /** The markers on the map, oldest first. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    /** The circles on the map, oldest first. */
    public List<CircleOptions> getCircles() {
        return Collections.unmodifiableList(circles);
    }

    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    public float getCameraZoom() {
        return cameraZoom;
    }

    /** The bounds of the last bounds camera update, or null. */
    public LatLngBounds getCameraBounds() {
        return cameraBounds;
    }

    /** The view the info window adapter gave for the marker that shows its window, or null. */
    public View getInfoWindow() {
        return infoWindow;
    }

    /** A tap on the map: on the shown info window it is an info window click, else a map click. */
    void click() {
        if (infoWindowMarker != null) {
            if (onInfoWindowClickListener != null)
                onInfoWindowClickListener.onInfoWindowClick(infoWindowMarker);
        } else if (onMapClickListener != null) {
            onMapClickListener.onMapClick(cameraTarget);
        }
    }

    /** A long press on the map, at the camera target (the stand-in has no projection). */
    void longClick() {
        if (onMapLongClickListener != null)
            onMapLongClickListener.onMapLongClick(cameraTarget);
    }

    // Marker's side (it lives in the model package).

    public void removeMarker(Marker marker) {
        markers.remove(marker);
        if (infoWindowMarker == marker)
            hideInfoWindow(marker);
    }

    public void showInfoWindow(Marker marker) {
        infoWindowMarker = marker;
        infoWindow = null;
        if (infoWindowAdapter != null) {
            infoWindow = infoWindowAdapter.getInfoWindow(marker);
            // Both giving null leaves no window here; the real map falls back to its default
            // window.
            if (infoWindow == null)
                infoWindow = infoWindowAdapter.getInfoContents(marker);
        }
    }

    public void hideInfoWindow(Marker marker) {
        if (infoWindowMarker == marker) {
            infoWindowMarker = null;
            infoWindow = null;
        }
    }

    public boolean isInfoWindowShown(Marker marker) {
        return infoWindowMarker == marker;
    }
}
