package com.zentetix.miacore.core;

import android.os.Bundle;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * The map fragment that MIAMapView places into its own container. Its listener hears once the
 * fragment's map view exists, so the map can be asked for with getMapAsync.
 */
public class MIAMapFragment extends SupportMapFragment {

    public interface OnMapListener {
        void onMapLoaded();
    }

    private OnMapListener onMapListener = null;

    public static MIAMapFragment newInstance(OnMapListener _onMapListener) {
        MIAMapFragment fragment = new MIAMapFragment();
        // The listener lives in a field, not in arguments, so a fragment the system recreates has
        // none.
        fragment.onMapListener = _onMapListener;
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The map view exists by this point, so the listener may call getMapAsync.
        if (onMapListener != null)
            onMapListener.onMapLoaded();
    }
}
