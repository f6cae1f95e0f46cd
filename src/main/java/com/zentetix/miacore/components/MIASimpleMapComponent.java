/*
 * Shows a map with a single pin placed at the latitude and longitude from the location arg,
 * labelled with its annotation. onCreateView inflates the map layout and builds the one-item
 * position list. It then creates the map view, initialises it with that list, applies styling and
 * returns the layout. Readiness is reported from onViewCreated, and messages are ignored.
 */
package com.zentetix.miacore.components;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.core.BitmapLoader;
import com.zentetix.miacore.core.MIAMapView;
import com.zentetix.miacore.core.MIAMapViewItem;

import java.util.ArrayList;

import org.json.JSONObject;

public class MIASimpleMapComponent extends MIABaseComponent {


    @Override
    public boolean hasUI() {
        return true;
    }


    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {

        View view = layoutInflater.inflate(R.layout.miasimplemaplayout, viewGroup, false);

        MIAMapView mapView = (MIAMapView)view.findViewById(R.id.map);

        // A missing "location" makes location null. The coordinate reads then fall back to 0, and
        // the annotation is left empty.
        JSONObject location = getComponent().optJSONObject("args").optJSONObject("location");

        ArrayList<MIAMapViewItem> positions = new ArrayList<MIAMapViewItem>();

        // Zero stays for any coordinate that is missing or not a number, so a location lacking
        // both puts the pin at 0,0.
        double lat_d=0;
        double lng_d=0;

        try {
            // Any JSON number, including an integer coordinate such as 40, is read as a double.
            lat_d = ((Number)location.get("latitude")).doubleValue();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            lng_d = ((Number)location.get("longitude")).doubleValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        LatLng position = new LatLng(lat_d, lng_d);
        MIAMapViewItem pos = new MIAMapViewItem(position, (BitmapDrawable) BitmapLoader.getScaledImageDrawable(R.drawable.map_pin, 1, getActivity()));

        // A location without an annotation key gets an empty label, since optString returns an
        // empty string.
        pos.setText(location != null ? location.optString("annotation") : "");

        positions.add(pos);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mapView.createMapView(getActivity(), null);

        mapView.initMapView(getActivity(), null, null, inflater, null, positions, true);

        styleComponent(view);

        return view;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Ready is signalled only after the view, and with it the map, has been built.
        componentIsReady();
    }

    public void onComponentsReady() {

    }

    @Override
    public Object onMessageReceived(String sourceComponentUID, String sourceComponentName, Object data) {

        return null;
    }
}
