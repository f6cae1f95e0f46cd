// Stand-in for com.google.android.gms.maps.SupportMapFragment (Google Maps Android API, not served
// here), on android.support.v4.app.Fragment 25.3.1.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * A fragment whose view is a MapView; getMapAsync hands its map over once that view exists.
 */
public class SupportMapFragment extends Fragment {

    private MapView mapView;
    private final ArrayList<OnMapReadyCallback> pending = new ArrayList<OnMapReadyCallback>();

    public SupportMapFragment() {
    }

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new MapView(inflater.getContext());
        mapView.onCreate(savedInstanceState);
        for (OnMapReadyCallback callback : pending)
            mapView.getMapAsync(callback);
        pending.clear();
        return mapView;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (mapView != null)
            mapView.getMapAsync(callback);
        else
            pending.add(callback);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mapView = null;
    }
}
