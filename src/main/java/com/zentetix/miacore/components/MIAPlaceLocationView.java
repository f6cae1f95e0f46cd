/*
 * Displays one location on a map as a tinted pin with a 25 m red circle, and reports taps on it.
 * Locations arrive through the r_location receptor: onLocation stores them and calls
 * reloadLocation, which requests the map again. onMapReady then rebuilds the camera, the overlays
 * and the info window handlers from the stored location. A button from the layout fires the
 * locationTapped signal with the current coordinates. The MapView is created in onCreateView, and
 * the component's lifecycle callbacks are relayed to it, so every later callback relies on that
 * view having been set up.
 */
package com.zentetix.miacore.components;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.core.BitmapLoader;
import com.zentetix.miacore.core.ColorParser;
import com.zentetix.miacore.core.FontManager;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.utils.BitmapUtils;
import com.zentetix.miacore.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The second string of each receptor names one of the private handlers below, and locationTapped
 * is the name passed to fireSignal in the click listener.
 */
@Receptors({@Receptor({"r_location", "onLocation"}), @Receptor({"r_pin_image", "onPinImage"})})
@Signals({@Signal({"s_location_tapped", "locationTapped"})})
public class MIAPlaceLocationView extends MIABaseComponent implements OnMapReadyCallback {

    // Shared by the click listener, onMapReady and the info window listener, and each reads it
    // when it runs. onCreateView fills in 0,0 when no location has arrived yet, and onLocation
    // accepts only Location instances.
    private Location location;
    private FrameLayout root;
    private MapView mapView;
    // Clicks on this button, not on the map itself, produce the locationTapped signal.
    private Button clickableLayout;

    @Override
    public boolean hasUI() {
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // A component shown before any r_location delivery starts at latitude 0 and longitude 0
        // instead of holding no location.
        if (location == null) {
            location = new Location("");
            location.setLatitude(0.0);
            location.setLongitude(0.0);
        }

        try{
            // The view is not attached here because the caller adds the returned root to the
            // container.
            root = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.mia_place_location_view, container, false);
            clickableLayout = (Button) root.findViewById(R.id.clickable_layout);

            clickableLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A fresh object is built on every click from the location at that moment, so
                    // a later onLocation is reflected; for example latitude 45.1 and longitude 9.2
                    // give {"lat":45.1,"lng":9.2}.
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("lat", location.getLatitude());
                        jsonObject.put("lng", location.getLongitude());
                    } catch (JSONException je) {
                        // org.json rejects NaN or infinite doubles; the signal is still fired with
                        // whatever was put before the failure.
                        je.printStackTrace();
                    }
                    fireSignal("locationTapped", jsonObject);
                }
            });

            //Initialize the Map system
            MapsInitializer.initialize(getActivity());
            mapView = (MapView) root.findViewById(R.id.map);
            // MapView needs its own onCreate with the saved state before getMapAsync and before
            // the other lifecycle events are relayed.
            mapView.onCreate(savedInstanceState);

            styleComponent(root);

            // onMapReady runs once the map is available; reloadLocation calls this same method
            // again to redraw.
            mapView.getMapAsync(this);

        }
        catch (InflateException ex)
        {
            // On failure root keeps its earlier value, which is null on a first creation, and that
            // value is what gets returned.
            ex.printStackTrace();
        }

        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Readiness is reported only after the view hierarchy exists.
        componentIsReady();
    }

    // Each of these overrides relays its lifecycle event to the MapView, as the Maps view
    // requires, in step with the component's own callbacks.
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
    }

    @Override
    public Object onMessageReceived(String uid, String name, Object message) {
        // No direct messages are handled; this component's inputs come through its receptor
        // handlers.
        return null;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // mapView is still null if inflation failed, so nothing is drawn.
        if (mapView == null || googleMap == null) {
            return;
        }

        // The map is hidden while it is recentred and redrawn, and shown again at the end of this
        // method.
        mapView.setVisibility(View.GONE);

        // Only the on-screen zoom buttons are turned off; gestures keep their defaults.
        googleMap.getUiSettings().setZoomControlsEnabled(false);

        LatLng latLng;
        if (location != null) {
            latLng = new LatLng(location.getLatitude(), location.getLongitude());
        } else {
            // Same 0,0 fallback that onCreateView uses.
            latLng = new LatLng(0, 0);
        }
        // Recentres at once; the zoom animation further down then zooms around this centre.
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));

        // The pin drawable is scaled to 75 percent and then tinted with the primary colour. The
        // cast requires the scaled drawable to be a BitmapDrawable.
        BitmapDrawable drawable = (BitmapDrawable) BitmapLoader.getScaledImageDrawable(R.drawable.map_pin, 0.75f, getActivity());
        Bitmap icon = BitmapUtils.colorBitmap(BitmapUtils.bitmapDrawableToBitmap(drawable), getResources().getColor(R.color.zentetix_color_primary));

        // Each reload clears the previous marker and circle before adding the current ones.
        googleMap.clear();
        // Added after clear, so the map shows only one pin for the latest location.
        googleMap.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromBitmap(icon)));

        // The radius is in metres, so a red ring of 25 m is drawn around the pin.
        googleMap.addCircle(new CircleOptions().center(latLng).radius(25).strokeColor(Color.RED));
        googleMap.animateCamera(CameraUpdateFactory.zoomTo(15.0f));

        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                // Returning null here keeps the default window frame and asks getInfoContents for
                // the inner view.
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                // With an empty address inflateMarkerView inflates nothing and returns {null,
                // marker}. The cast element is therefore null, and the map falls back to its
                // default contents.
                return (View) inflateMarkerView("", "", null, marker)[0];
            }
        });

        // Tapping the info window opens a maps URL for the stored location in whichever app
        // handles ACTION_VIEW.
        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            public void onInfoWindowClick(Marker marker) {
                try {
                    double[] current_location = {0.0, 0.0};
                    LatLng myPosition = new LatLng(current_location[0], current_location[1]);
                    boolean myPositionEmpty = myPosition == null || (myPosition.latitude == 0 && myPosition.longitude == 0) || (myPosition.latitude == 0.00 && myPosition.longitude == 0.00) || (myPosition.latitude == 0.0 && myPosition.longitude == 0.0);

                    String uriString = "http://maps.google.com/maps?";
                    // The destination comes from the stored location; for example latitude 45.46
                    // and longitude 9.19 append daddr=45.46,9.19.
                    uriString += "daddr=" + location.getLatitude() + "," + location.getLongitude();
                    if (!myPositionEmpty) {
                        uriString += "&saddr=" + myPosition.latitude + "," + myPosition.longitude;
                    }

                    Intent directionsIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uriString));

                    // The isChild flag is passed on to the intent through Utils.
                    Utils.copyBundleValue("isChild", true, directionsIntent);
                    startActivity(directionsIntent);
                }catch (Exception e){
                    // Any failure here, such as no app handling the intent, is printed instead of
                    // thrown.
                    e.printStackTrace();
                }
            }
        });

        mapView.setVisibility(View.VISIBLE);
    }

    // Returns a two-element array of {view, marker}. When the address is empty it returns the
    // caller's rootView and marker unchanged. Otherwise it inflates info_current_location and
    // fills the title and address from the arguments, styled from app_settings, plus two icon
    // glyphs.
    public Object[] inflateMarkerView(String address, String title, View rootView, Marker marker) {
        Object[] obj = {rootView, marker};
        try {
            if (Utils.isNotEmpty(address)) {

                // A null parent is used because the info view is not attached to any hierarchy.
                rootView = LayoutInflater.from(getContext()).inflate(R.layout.info_current_location, null);
                TextView ivMarker = (TextView) rootView.findViewById(R.id.ivAddress);
                ivMarker.setVisibility(View.VISIBLE);

                TextView tvAddressTitle = (TextView) rootView.findViewById(R.id.currentPlaceTitle);
                if (Utils.isNotEmpty(title)) {
                    tvAddressTitle.setVisibility(View.VISIBLE);
                    // The title is shown in upper case; for example "Store" becomes "STORE".
                    tvAddressTitle.setText(title != null ? title.toUpperCase() : "");
                    // Each style key is applied only when present. A non-numeric size makes
                    // Float.valueOf throw, and the outer catch then handles it.
                    if (IPConstants.app_settings.containsKey("app_std_title_table_size")) {
                        tvAddressTitle.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_table_size")));
                    }
                    if (IPConstants.app_settings.containsKey("app_std_title_table_color")) {
                        tvAddressTitle.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_title_table_color")));
                    }
                    if (IPConstants.app_settings.containsKey("app_std_title_table_font_android")) {
                        String font = IPConstants.getKeySafely("app_std_title_table_font_android");
                        Typeface tvTitleTypeface = FontManager.getInstance(getContext()).getFont(font);
                        tvAddressTitle.setTypeface(tvTitleTypeface);
                    }
                } else {
                    tvAddressTitle.setVisibility(View.GONE);
                }

                TextView tvAddress = (TextView) rootView.findViewById(R.id.currentLocaionAddress);
                if (Utils.isNotEmpty(address)) {
                    tvAddress.setVisibility(View.VISIBLE);
                    tvAddress.setText(address);
                    if (IPConstants.app_settings.containsKey("app_std_subtitle_table_size")) {
                        tvAddress.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_subtitle_table_size")));
                    }
                    if (IPConstants.app_settings.containsKey("app_std_subtitle_table_color")) {
                        tvAddress.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_subtitle_table_color")));
                    }
                    if (IPConstants.app_settings.containsKey("app_std_subtitle_table_font_android")) {
                        String font = IPConstants.getKeySafely("app_std_subtitle_table_font_android");
                        Typeface tvSubtitleTypeface = FontManager.getInstance(getContext()).getFont(font);
                        tvAddress.setTypeface(tvSubtitleTypeface);
                    }
                } else {
                    tvAddress.setVisibility(View.GONE);
                }

                TextView ivDisclosure = (TextView) rootView.findViewById(R.id.disclosure_icon);
                ivDisclosure.setVisibility(View.VISIBLE);

                // The web font supplies the icon glyphs. Without it the disclosure icon is hidden,
                // while the marker icon stays visible with no text set.
                Typeface webFont = FontManager.getInstance(getContext()).getFont("webFont.ttf");
                if (webFont != null) {
                    ivMarker.setTypeface(webFont);
                    ivDisclosure.setTypeface(webFont);

                    ivMarker.setTextColor(getResources().getColor(R.color.grey));
                    ivDisclosure.setTextColor(getResources().getColor(R.color.grey));

                    // Both icons are set to 20, which TextView reads as scaled pixels.
                    ivMarker.setTextSize(20);
                    ivDisclosure.setTextSize(20);

                    // The icon strings configured for these keys go through Utils.getIconCharacter
                    // and are then parsed as HTML before display.
                    ivMarker.setText(Html.fromHtml(Utils.getIconCharacter(IPConstants.getKeySafely("icon_marker_location"))));
                    ivDisclosure.setText(Html.fromHtml(Utils.getIconCharacter(IPConstants.getKeySafely("icon_disclosure1"))));
                } else {
                    ivDisclosure.setVisibility(View.GONE);
                }

                // The results are stored only after every step succeeds. An exception anywhere
                // above returns the caller's original rootView and marker.
                obj[0] = rootView;
                obj[1] = marker;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return obj;
    }

    /*
     * Data Listener
     */

    private void onLocation(Object data) {
        // Anything that is not a Location is ignored, and the map keeps its previous position.
        if (data == null || !(data instanceof  Location)) {
            return;
        }

        location = (Location) data;

        //Reload by notifying the map config that changed
        reloadLocation();
    }

    // The payload is not read. The call re-runs onMapReady, which rebuilds the pin from the
    // drawable resource.
    private void onPinImage(Object data) {
        //Reload by notifying the map config that changed
        reloadLocation();
    }

    /*
     * Asynchronous reload of map
     */

    private void reloadLocation() {
        // Each call queues another onMapReady, which clears the map and draws it again from the
        // current location.
        mapView.getMapAsync(this);
    }
}
