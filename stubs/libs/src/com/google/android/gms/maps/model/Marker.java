// Stand-in for com.google.android.gms.maps.model.Marker (Google Maps Android API, not served here).
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/** A marker placed on a GoogleMap by addMarker. */
public final class Marker {

    private final GoogleMap map;
    private final String id;
    /**
     * Fixed at creation; the real Marker can be moved by setPosition and by dragging.
     */
    private final LatLng position;
    private final BitmapDescriptor icon;
    private final String title;
    private final String snippet;
    private boolean draggable = false;

    public Marker(GoogleMap map, String id, MarkerOptions options) {
        this.map = map;
        this.id = id;
        this.position = options.getPosition();
        this.icon = options.getIcon();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public boolean isDraggable() {
        return draggable;
    }

    /** Takes the marker off its map. */
    public void remove() {
        map.removeMarker(this);
    }

    public void showInfoWindow() {
        map.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        map.hideInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return map.isInfoWindowShown(this);
    }
}
