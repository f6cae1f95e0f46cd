package com.zentetix.miacore.components.policies;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;

/**
 * Binds the items of a data array to map locations: position, title, subtitle and image of each.
 */
public abstract class MIABaseBindingLocation {

    protected JSONArray data;

    public MIABaseBindingLocation(JSONArray data) {
        this.data = data;
    }

    /**
     * Returns null when the item has no location; MIAMapViewComponent then puts no pin for it.
     */
    public abstract LatLng getLocation(int position);

    public abstract String getTitle(int position);

    public abstract String getSubtitle(int position);

    public abstract String getImage(int position);
}
