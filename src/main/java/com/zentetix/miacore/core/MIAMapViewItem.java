/*
 * Holds one marker's data: coordinates, marker bitmap, title text and index in the source list.
 * MIAMapView stores the index in the marker snippet to find its data row and the Intent for a
 * tapped bubble.
 */
package com.zentetix.miacore.core;

import android.graphics.drawable.BitmapDrawable;

import com.google.android.gms.maps.model.LatLng;

public class MIAMapViewItem {

    /**
     * Defaults to 0, so items never given a position all refer to the first row.
     */
    private int list_position = 0;
    private LatLng position;
    private BitmapDrawable marker;
    private String text = "";

    public MIAMapViewItem(LatLng position, BitmapDrawable marker) {

        this.position = position;
        this.marker = marker;

    }

    public int getList_position() {
        return list_position;
    }

    public void setList_position(int list_position) {
        this.list_position = list_position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public BitmapDrawable getMarkerIcon() {
        return marker;
    }

    public void setMarkerIcon(BitmapDrawable marker) {
        this.marker = marker;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
