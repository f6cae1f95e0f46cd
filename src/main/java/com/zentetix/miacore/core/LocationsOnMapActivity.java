/*
 * Shows one or more locations as pins on a map. It builds a list of items that starts with a pin
 * made from the launching intent's extras, then appends any list stored in ObjectStore under
 * "ds_data" and removes that entry after reading it. If any item has class
 * "LocationsListActivity", tapping a marker opens a detail controller with that item's values
 * copied into the intent; otherwise marker taps yield no intent. Pins are made only for items
 * where the default location binder finds a LatLng, and each pin keeps its list index so a tap
 * maps back to ds_data. The screen also adds a center-on-pins button and requests the location
 * permission group.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.components.policies.MIABaseBindingLocation;
import com.zentetix.miacore.components.policies.MIADefaultLocationBinder;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.permissions.Permission;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.permissions.ResponseCallback;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class LocationsOnMapActivity extends ZenteTixActivity {
    /**
     * Index 0 holds the pin built from intent extras when that step succeeds; stored items follow
     * in their stored order.
     */
    private ArrayList<HashMap<String, Object>> ds_data = new ArrayList<HashMap<String, Object>>();
    private MIAMapView mapView = null;
    private boolean isLocationsList = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.locations_on_map, R.id.map_layout);
            onCreateContentView();
            setLeftMenu();

            hideProgressDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateContentView() {
        mapView = new MIAMapView(getActivity());
        ds_data = new ArrayList<HashMap<String, Object>>();
        try {
            // JSONObject.put with a null value removes the key, so extras missing from the intent
            // simply leave that field out of the pin.
            JSONObject pin = new JSONObject();
            pin.put("lat", Utils.getBundleValue(getIntent(), "lat"));
            pin.put("lng", Utils.getBundleValue(getIntent(), "lng"));
            pin.put("name", Utils.getBundleValue(getIntent(), "name"));
            pin.put("title", Utils.getBundleValue(getIntent(), "title"));
            pin.put("image", Utils.getBundleValue(getIntent(), "image"));
            pin.put("address", Utils.getBundleValue(getIntent(), "address"));
            ds_data.add(JSONUtils.JSONObjectToHashMap(pin));
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // Stored entries may come back as plain HashMaps or as Gson LinkedTreeMaps, so both are
        // converted, and entries of any other type are skipped. Removing "ds_data" afterwards
        // keeps a later launch from picking up this list again.
        ObjectStore objectStore = new ObjectStore(this);
        if (objectStore.contains("ds_data")) {
            ArrayList<Object> object = objectStore.get("ds_data", ArrayList.class);
            for (int i = 0; i < object.size(); i++) {
                if (object.get(i) instanceof HashMap) {
                    ds_data.add((HashMap<String, Object>) object.get(i));
                } else if (object.get(i) instanceof LinkedTreeMap) {
                    ds_data.add(HashMapUtils.linkedTreeMapToHashMap((LinkedTreeMap) object.get(i)));
                }
            }
            objectStore.remove("ds_data");
        } else {
            Logger.onChannel(Channel.DEBUG, "# DS_DATA OBJECT NOT PASSED IN");
        }

        try {
            for (int i = 0; i < ds_data.size(); i++) {
                HashMap<String, Object> item = ds_data.get(i);
                // The comparison ignores case, and the loop stops at the first matching item.
                if (item.containsKey("class") && item.get("class") != null && item.get("class").toString().equalsIgnoreCase("LocationsListActivity")) {
                    isLocationsList = true;
                    break;
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        Logger.onChannel(Channel.DEBUG, "# IS LOCATIONS LIST MODE ? " + isLocationsList);

        try {
            mapView.setId(R.id.mia_map_view);
            mapView.setOnMapListener(new MIAMapView.OnMapListener() {
                @Override
                public void onClickListener(View annotationView, LatLng pin, LatLng user) {
                    new MessageModel().setTrigger_event("hide");
                }

                @Override
                public void onAnnotationSelected(View view) {

                }

                @Override
                public void onAnnotationUnselected(View view) {

                }
            });
            // The default marker handler is installed only when none is set yet.
            if (mapView.getOnLoadMarkerView() == null) {
                mapView.setOnLoadMarkerView(new MIAMapView.OnLoadMarkerView() {
                    @Override
                    public Intent getMarkerIntent(int selectedPosition) {
                        Intent intent = null;

                        if (!isLocationsList)
                            return intent;

                        try {
                            intent = new Intent(LocationsOnMapActivity.this, Factory.of(Controller.class).getControllerClass("LocationDetailAdvancedViewController"));

                            HashMap<String, Object> item;
                            // The bounds check means an out-of-range position still yields an
                            // intent, carrying only isChild. For example, with 3 items and
                            // position 3, no item values are copied.
                            if (ds_data != null && ds_data.size() > selectedPosition) {
                                item = ds_data.get(selectedPosition);
                                Utils.copyBundleValues(item, intent);
                            }
                            Utils.copyBundleValue("isChild", true, intent);

                        } catch (Exception e) {
                            e.printStackTrace();
                            intent = null;
                        }

                        return intent;
                    }
                });
            }
            // Stays null when ds_data is empty, and that null is then passed to initMapView.
            MIABaseBindingLocation location_binder=null;

            ArrayList<MIAMapViewItem> positions = new ArrayList<>();
            if (ds_data != null && ds_data.size() > 0) {
                String location_binding = "mia.default";

                location_binder = new MIADefaultLocationBinder(JSONUtils.ArrayListToJSONArray(ds_data));

                if (location_binder == null) {
                    try {
                        throw new Exception("no binder for name : " + location_binding);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }

                if (location_binder != null) {
                    Logger.onChannel(Channel.DEBUG, "# LOADING MAP PINS");
                    for (int i = 0; i < ds_data.size(); i++) {
                        // Items without a location get no pin, but setList_position keeps each
                        // pin's original index. For example, if only items 0 and 2 have
                        // coordinates, two pins are made with list positions 0 and 2, so marker
                        // taps still address the right item.
                        LatLng location = location_binder.getLocation(i);
                        if (location != null) {
                            BitmapDrawable bitmapDrawable;
                            bitmapDrawable = (BitmapDrawable) BitmapLoader.getScaledImageDrawable(R.drawable.map_pin, 1.0f, getActivity());

                            MIAMapViewItem pos = new MIAMapViewItem(location, bitmapDrawable);
                            pos.setList_position(i);
                            positions.add(pos);
                        }
                    }
                }
            }

            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // createMapView is called before initMapView, which receives the binder, the same data
            // as a JSON array, and the prepared pins.
            mapView.createMapView(this, null);

            mapView.initMapView(getActivity(), location_binder, JSONUtils.ArrayListToJSONArray(ds_data), layoutInflater, null, positions, true);


        } catch (Exception e) {
            e.printStackTrace();
        }

        // The map view is added to the layout only after setup, filling the map_layout container.
        RelativeLayout mapLayout = (RelativeLayout) findViewById(R.id.map_layout);
        mapLayout.addView(mapView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        AwesomeTextView centerOnMap = (AwesomeTextView) findViewById(R.id.tvbtn_center_map);
        // The center button is optional in the layout, so it is styled and wired only when found.
        // Its label is an icon glyph drawn with webFont, colored with the navbar icon color.
        if (centerOnMap != null) {
            centerOnMap.setBackgroundColor(Color.TRANSPARENT);
            centerOnMap.setVisibility(View.VISIBLE);
            centerOnMap.setText(Html.fromHtml("&#xf041"));
            centerOnMap.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color")));
            centerOnMap.setTypeface(webFont);
            centerOnMap.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22.0f);

            centerOnMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mapView.centerOnPins();
                }
            });
        }

        try {

            // Asks for the whole location permission group through PermissionManager using the
            // activity.
            PermissionManager.getInstance().buildRequest(
                    activity,
                    new String[]{"android.permission-group.LOCATION"},
                    new ResponseCallback() {
                        @Override
                        public void onResponseReady(ArrayList<String> groupsRequested, ArrayList<Permission> granted, ArrayList<Permission> denied) {
                            if (granted.size() > 0) {
                            } else if (granted.size() == denied.size()) {
                            }
                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
