/*
 * Shows a map with one pin for each located entry of a list received on the "data" receptor.
 * onCreateView inflates the layout, reads the show_user_location flag and creates the map view,
 * and onViewCreated then reports the component ready. setData accepts a JSONArray, or an object
 * holding one under "data", and builds a pin item for each entry the binder can locate. It then
 * hands the items, the binder and the raw array to the map on the UI thread. setData does nothing
 * until onCreateView has set mapView.
 */
package com.zentetix.miacore.components;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.policies.MIADefaultLocationBinder;
import com.zentetix.miacore.core.BitmapLoader;
import com.zentetix.miacore.core.MIAMapView;
import com.zentetix.miacore.core.MIAMapViewItem;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A map with one pin per place of the list (a JSON array or a data model) that "data" receives,
 * bound by {@link MIADefaultLocationBinder}; args.show_user_location shows the user too.
 */
@Receptors({@Receptor({"data", "setData"})})
public class MIAMapViewComponent extends MIABaseComponent {

    private MIAMapView mapView;
    private LayoutInflater inflater;
    // Starts true and stays true when args is missing, because the failed read in onCreateView is
    // swallowed.
    private boolean showUserLocation = true;

    @Override
    public boolean hasUI() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        inflater = layoutInflater;
        View view = layoutInflater.inflate(R.layout.miasimplemaplayout, viewGroup, false);
        mapView = (MIAMapView) view.findViewById(R.id.map);
        try {
            // Any non-zero value, such as 2, shows the user and 0 hides it. Without "args",
            // optJSONObject returns null, the call throws NullPointerException, and the default
            // true is kept.
            showUserLocation = getComponent().optJSONObject("args").optInt("show_user_location", 1) != 0;
        } catch (Exception e) {
        }
        mapView.createMapView(getActivity(), null);
        setRootView(view);
        styleComponent(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        componentIsReady();
    }

    @Override
    public Object onMessageReceived(String uid, String name, Object object) {
        return null;
    }

    private void setData(Object object) {
        JSONArray data = null;
        if (object instanceof JSONArray) data = (JSONArray) object;
        else if (object instanceof JSONObject) data = ((JSONObject) object).optJSONArray("data");
        // Also returns when the component is detached or the view is not built yet. Input that is
        // neither an array nor an object is ignored.
        if (data == null || mapView == null || getActivity() == null) return;

        final JSONArray ds_data = data;
        final MIADefaultLocationBinder binder = new MIADefaultLocationBinder(data);
        final ArrayList<MIAMapViewItem> positions = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            LatLng location = binder.getLocation(i);
            // Entries without a location get no pin, so positions can be shorter than data and its
            // indexes need not match those of data.
            if (location == null) continue;
            MIAMapViewItem item = new MIAMapViewItem(location, (BitmapDrawable) BitmapLoader.getScaledImageDrawable(R.drawable.map_pin, 1, getActivity()));
            item.setText(binder.getTitle(i));
            positions.add(item);
        }
        // Posted through runOnUiThread so initMapView runs on the UI thread whichever thread
        // delivered the data; if the caller is already on it, it runs at once.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mapView.initMapView(getActivity(), binder, ds_data, inflater, null, positions, showUserLocation);
            }
        });
    }
}
