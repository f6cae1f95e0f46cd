/*
 * Wraps a Google Maps fragment in a layout, adds one marker per located item plus an optional user
 * pin, and frames the camera around them. createMapView must run first: it resets state and
 * attaches a new map fragment under this view's id. initMapView then stores the binding, raw rows
 * and items and asks the fragment for the map. When the map is ready, onMapReady configures it
 * and, after a short delay, builds the markers and camera updates and centers on the pins. The
 * inner adapter draws a bubble for a tapped item marker; tapping that bubble notifies the listener
 * and may start an activity, and a plain map tap reports the bubble as unselected.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.policies.MIABaseBindingLocation;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.BitmapUtils;
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.LocationUtils;
import com.zentetix.miacore.utils.Utils;
import com.zentetix.miacore.widgets.Bubble;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as its own map-ready and map-click callback, and receives onMapLoaded from the fragment
 * it creates.
 */
public class MIAMapView extends RelativeLayout implements MIAMapFragment.OnMapListener, GoogleMap.OnMapClickListener, OnMapReadyCallback {

    /**
     * Supplies the Intent started when an item's bubble is tapped; the position passed in is the
     * list position parsed back from the marker snippet.
     */
    public interface OnLoadMarkerView {
        /**
         * Get Intent associated to Marker
         *
         * @param position int
         * @return Intent
         */
        public Intent getMarkerIntent(int position);
    }

    /**
     * Receives bubble click, selection and unselection events; a selection is reported once and
     * stays current until a map tap reports it unselected.
     */
    public interface OnMapListener {
        /**
         * Callback on infocard click
         *
         * @param annotationViewSelected View
         */
        public void onClickListener(View annotationViewSelected, LatLng currentPosition, LatLng userPosition);

        /**
         * Callback on infocard selection
         *
         * @param annotationViewSelected View
         */
        public void onAnnotationSelected(View annotationViewSelected);

        /**
         * Callback on infocard unselection
         *
         * @param annotationViewUnselected View
         */
        public void onAnnotationUnselected(View annotationViewUnselected);
    }


    /**
     * createMapView does not clear this field, so a value set earlier survives a new map.
     */
    private OnLoadMarkerView onLoadMarkerView = null;
    /**
     * Set by createMapView; only receives the onMapLoaded event forwarded from the fragment.
     */
    private MIAMapFragment.OnMapListener componentOnMapListener = null;

    /**
     * Cleared by createMapView, so setOnMapListener has to be called after it for events to
     * arrive.
     */
    private OnMapListener onMapListener = null;
    private Activity activity = null;
    private MIABaseBindingLocation miaBaseBindingLocation = null;
    /**
     * Raw rows indexed by item list position; addMarkerOnScreen reads each row's category_info to
     * pick the pin color and icon.
     */
    private JSONArray ds_data = null;
    /**
     * Used by the info window adapter; it is only set by initMapView, which must run before any
     * bubble opens.
     */
    private LayoutInflater layoutInflater = null;
    /**
     * Hosts the map fragment and starts the Intent of a tapped bubble.
     */
    private FragmentActivity fragmentActivity = null;

    private MIAMapFragment mapFragment = null;
    /**
     * Null until onMapReady supplies it; addMarkerOnScreen skips adding markers while it is null.
     */
    private GoogleMap map = null;

    /**
     * Both gesture flags are read only in onMapReady, so their setters take effect only if called
     * before the map becomes ready.
     */
    private boolean zoomEnabled = true;
    private boolean scrollEnabled = true;
    /**
     * The first centering jumps with moveCamera; every later one animates. centerOnPins and
     * centerOnUser share this flag.
     */
    private boolean firstTimeMove = true;
    private boolean showUserLocation = false;


    /**
     * initMapView stores the caller's item here, but buildUserBoundsAndCamera replaces it with a
     * GPS-based item or null.
     */
    private MIAMapViewItem userPosition = null;
    private ArrayList<MIAMapViewItem> positions = null;

    /**
     * Bounds and camera updates are built by the delayed task in onMapReady and stay null until
     * then, or when building them fails.
     */
    private LatLngBounds userBounds = null;
    private LatLngBounds positionsBounds = null;

    private CameraUpdate userCamera = null;
    private CameraUpdate positionsCamera = null;

    /**
     * Contains position (integers) of loaded images
     */
    private ArrayList<Integer> loaded = null;


    /**
     * Set once the user marker has been added, so a later build does not add it twice.
     */
    private boolean userAdded = false;
    /**
     * When true, item pins are only tinted with the primary color instead of receiving a category
     * color and icon.
     */
    private boolean hasCustomDrawable = false;
    /**
     * The bubble container last reported as selected; while it is null, the next bubble shown is
     * reported as selected.
     */
    private View annotationViewSelected = null;

    /**
     * Each constructor only passes through to RelativeLayout; the view does nothing until
     * createMapView is called.
     */
    public MIAMapView(Context context) {
        super(context);
    }

    public MIAMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MIAMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Create Map View
     */
    public void createMapView(FragmentActivity fragmentActivity, MIAMapFragment.OnMapListener _onMapListener) {

        // Resets per-map state so the view can be reused; onLoadMarkerView, hasCustomDrawable,
        // annotationViewSelected and canMeasure keep their values.
        onMapListener = null;
        activity = null;
        miaBaseBindingLocation = null;
        ds_data = null;
        layoutInflater = null;
        mapFragment = null;
        map = null;
        zoomEnabled = true;
        scrollEnabled = true;
        firstTimeMove = true;
        showUserLocation = false;
        userPosition = null;
        positions = null;
        userBounds = null;
        positionsBounds = null;
        userCamera = null;
        positionsCamera = null;
        loaded = null;
        userAdded = false;

        this.componentOnMapListener = _onMapListener;
        this.fragmentActivity = fragmentActivity;

        firstTimeMove = true;

        // The fragment is placed into the container with this id by the replace below, so the id
        // must be set before the transaction.
        setId(R.id.mia_map_view);

        // mapFragment was nulled above, so each call creates and commits a new fragment.
        if (mapFragment == null) {


            mapFragment = MIAMapFragment.newInstance(this);
            fragmentActivity.getSupportFragmentManager().beginTransaction().replace(R.id.mia_map_view, mapFragment).commit();

        }

    }

    @Override
    public void onMapLoaded() {

        if (componentOnMapListener != null) {

            componentOnMapListener.onMapLoaded();

        }

    }

    /**
     * Handles Click Map Event
     *
     * @param latLng LatLng
     */
    @Override
    public void onMapClick(LatLng latLng) {

        // Selection is cleared only when a listener is registered; without one,
        // annotationViewSelected keeps its value.
        if (onMapListener != null) {

            if (annotationViewSelected != null) {

                onMapListener.onAnnotationUnselected(annotationViewSelected);

                annotationViewSelected = null;

            }

        }

    }

    /**
     * Callback on MapReady event
     *
     * @param googleMap GoogleMap
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        // On a repeated ready callback, markers of the previous map are wiped and userAdded is
        // cleared so the user pin is drawn again.
        if (map != null) {
            map.clear();
            userAdded = false;
        }

        map = googleMap;
        // Padding of 12dp left and right and 48dp top, converted with the screen density; at
        // density 2 this gives 24, 96, 24 and 0 pixels.
        map.setPadding((int) (12 * getContext().getResources().getDisplayMetrics().density), (int) (48 * getContext().getResources().getDisplayMetrics().density), (int) (12 * getContext().getResources().getDisplayMetrics().density), (int) (0 * getContext().getResources().getDisplayMetrics().density));

        map.setInfoWindowAdapter(new FlatInfoWindowAdapter());
        map.setOnMapClickListener(this);

        // Gesture and control settings are copied from the fields at this moment only.
        map.getUiSettings().setZoomGesturesEnabled(zoomEnabled);
        map.getUiSettings().setZoomControlsEnabled(zoomEnabled);
        map.getUiSettings().setScrollGesturesEnabled(scrollEnabled);

        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

            @Override
            public void onInfoWindowClick(Marker marker) {

                // Passes the current bubble, the tapped marker's position and the user position,
                // which is null when no user item was built.
                if (onMapListener != null)
                    onMapListener.onClickListener(annotationViewSelected, (marker != null) ? marker.getPosition() : null, (userPosition != null) ? userPosition.getPosition() : null);

                if (onLoadMarkerView != null) {

                    String pos;
                    int markerPosition = 0;

                    // The snippet is either "user" or the item's list position as a decimal
                    // string, as set in addMarkerOnScreen; the user pin starts nothing.
                    pos = marker.getSnippet();

                    if (!pos.equalsIgnoreCase("user")) {

                        markerPosition = Integer.parseInt(pos);
                        try {

                            Intent intent = onLoadMarkerView.getMarkerIntent(markerPosition);
                            try {

                                // Copies the legacy_args extra of the activity given to
                                // initMapView into the Intent; a failure here is printed and the
                                // Intent is still started.
                                Utils.copyBundleValue("legacy_args", Utils.getBundleValue(activity.getIntent(), "legacy_args").toString(), intent);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            fragmentActivity.startActivity(intent);

                        } catch (Exception e) {

                            e.printStackTrace();

                        }

                    }

                }

            }

        });

        // Posts the build to the handler of the calling thread, running it 500 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // The user pin is built first, so its marker is added before the item markers;
                // centerOnPins then uses the positionsCamera built by the second call.
                buildUserBoundsAndCamera();
                buildPositionsBoundsAndCamera();

                centerOnPins();

            }
        }, 500);

    }

    /**
     * Build user position bounds and camera
     */
    private void buildUserBoundsAndCamera() {

        // Cleared first so the user values stay null when showUserLocation is false or the fix has
        // a zero coordinate.
        userPosition = null;
        userBounds = null;
        userCamera = null;

        if (showUserLocation) {

            double[] gps;

            // gps[0] is used as latitude and gps[1] as longitude.
            gps = LocationUtils.getGPS(getContext());

            // The tinted pin is stored on the item, but the user marker itself is drawn by
            // addUserPinIcon.
            BitmapDrawable bitmapDrawable = (BitmapDrawable) BitmapLoader.getScaledImageDrawable(R.drawable.map_pin, 1f, fragmentActivity);
            Bitmap userPin = BitmapUtils.colorBitmap(BitmapUtils.bitmapDrawableToBitmap(bitmapDrawable), getResources().getColor(R.color.zentetix_color_primary));
            userPosition = new MIAMapViewItem(new LatLng(gps[0], gps[1]), BitmapUtils.bitmapToBitmapDrawable(userPin));
            // A coordinate of exactly 0 on either axis counts as no fix, so no marker, bounds or
            // camera is produced.
            if (userPosition.getPosition().latitude != 0 && userPosition.getPosition().longitude != 0) {

                // userAdded stops a second user marker from being added. It is reset by
                // createMapView and when map.clear() runs in onMapReady.
                if (!userAdded) {

                    userAdded = true;
                    addMarkerOnScreen(userPosition, true);

                }

                try {

                    // Bounds made of a single point with 4dp of padding, which is 12 pixels at
                    // density 3.
                    userBounds = new LatLngBounds(userPosition.getPosition(), userPosition.getPosition());
                    userCamera = CameraUpdateFactory.newLatLngBounds(userBounds, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()));

                } catch (Exception e) {

                    e.printStackTrace();

                }

            }

        }

    }

    /**
     * Build bounds and camera basing on entity positions, and enqueue markers on map
     */
    private void buildPositionsBoundsAndCamera() {

        LatLngBounds.Builder latLngBuilder = new LatLngBounds.Builder();

        if (positions != null) {

            for (MIAMapViewItem item : positions) {

                // The same zero rule as for the user applies: such items get no marker and do not
                // widen the bounds.
                if (item.getPosition().latitude != 0 && item.getPosition().longitude != 0) {

                    addMarkerOnScreen(item, false);
                    latLngBuilder.include(item.getPosition());

                }

            }

        }

        try {

            // build throws when no point was included, so with no valid items both values keep
            // what they held before, which is null after createMapView.
            positionsBounds = latLngBuilder.build();
            positionsCamera = CameraUpdateFactory.newLatLngBounds(positionsBounds, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()));


        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    /**
     * Add markers on Map
     *
     * @param item   MIAMapViewItem
     * @param isUser boolean
     */
    private void addMarkerOnScreen(MIAMapViewItem item, boolean isUser) {

        MarkerOptions itemMarker = new MarkerOptions();

        LatLng position = item.getPosition();
        itemMarker.position(position);
        if (isUser) {

            // getInfoWindow and the click listener tell the user pin apart by this snippet,
            // because it does not parse as a number.
            itemMarker.snippet("user");

        } else {

            // For example, list position 3 becomes "3" and is parsed back in both listeners.
            itemMarker.snippet(String.valueOf(item.getList_position()));

        }
        BitmapDrawable markerDrawable = item.getMarkerIcon();


        int color;
        // Primary color and the default code are used when the row lookup fails, and for the user
        // pin.
        color = getContext().getResources().getColor(R.color.zentetix_color_primary);

        String icon;
        icon = "f05a";

        if (!isUser) {

            try {

                // A row may be a LinkedTreeMap, HashMap or JSONObject; each is turned into a
                // LinkedTreeMap, and any other type gives null.
                Object object = ds_data.get(item.getList_position());
                LinkedTreeMap<String, Object> data;
                if (object instanceof LinkedTreeMap) {

                    data = (LinkedTreeMap<String, Object>) object;

                } else if (object instanceof HashMap) {

                    data = HashMapUtils.hashMapToLinkedTreeMap((HashMap) object);

                } else if (object instanceof JSONObject) {

                    data = HashMapUtils.hashMapToLinkedTreeMap(JSONUtils.JSONObjectToHashMap((JSONObject) object));

                } else {

                    data = null;

                }

                LinkedTreeMap<String, Object> category_values;

                // category_info gets the same conversion; when it is missing or has another type,
                // an empty map is used.
                if (data != null && data.containsKey("category_info")) {

                    if (data.get("category_info") instanceof LinkedTreeMap) {

                        category_values = (LinkedTreeMap<String, Object>) data.get("category_info");

                    } else if (data.get("category_info") instanceof HashMap) {

                        category_values = HashMapUtils.hashMapToLinkedTreeMap((HashMap) data.get("category_info"));

                    } else if (data.get("category_info") instanceof JSONObject) {

                        category_values = HashMapUtils.hashMapToLinkedTreeMap(JSONUtils.JSONObjectToHashMap((JSONObject) data.get("category_info")));

                    } else {

                        category_values = new LinkedTreeMap<>();

                    }

                } else {

                    category_values = new LinkedTreeMap<>();

                }

                // A map whose only key is nameValuePairs, holding another map, is unwrapped one
                // level so its inner keys are read.
                if (category_values != null && category_values.size() == 1 && category_values.containsKey("nameValuePairs") && category_values.get("nameValuePairs") instanceof LinkedTreeMap) {

                    category_values = (LinkedTreeMap<String, Object>) category_values.get("nameValuePairs");

                }

                // If color is absent, toString throws and the catch keeps the default color and
                // icon for this pin, because the icon is only read after the color.
                color = ColorParser.parseColor(category_values.get("color").toString(), 1);

                // The icon replaces the default only when present, not null, not the text "null"
                // and not empty.
                if (category_values.containsKey("icon") && category_values.get("icon") != null && !category_values.get("icon").toString().equalsIgnoreCase("null") && category_values.get("icon").toString().length() > 0)
                    icon = category_values.get("icon").toString();

            } catch (Exception e) {
                e.printStackTrace();
            }


            Bitmap bitmap = markerDrawable.getBitmap();

            // The custom drawable branch uses neither the category color nor the icon found above.
            if (!hasCustomDrawable) {

                BitmapDescriptor btmp = BitmapDescriptorFactory.fromBitmap(addPinIcon(icon, color, bitmap));
                itemMarker.icon(btmp);

            } else {

                bitmap = BitmapUtils.colorBitmap(bitmap, getContext().getResources().getColor(R.color.zentetix_color_primary));
                BitmapDescriptor btmp = BitmapDescriptorFactory.fromBitmap(bitmap);
                itemMarker.icon(btmp);

            }

        } else {

            Bitmap bitmap = addUserPinIcon();
            BitmapDescriptor btmp = BitmapDescriptorFactory.fromBitmap(bitmap);
            itemMarker.icon(btmp);

        }

        itemMarker.title(item.getText());

        // Markers built before the map is ready are not added; in this code they are built only
        // from the delayed task in onMapReady.
        if (map != null)
            map.addMarker(itemMarker);

    }

    /**
     * Set color and icon to Pin
     *
     * @param icon   String
     * @param color  int
     * @param bitmap Bitmap
     * @return Bitmap
     */
    private Bitmap addPinIcon(String icon, int color, Bitmap bitmap) {

        // A bitmap without a config is copied as ARGB_8888.
        Bitmap.Config bitmapConfig = bitmap.getConfig();

        // set default bitmap config if none
        if (bitmapConfig == null) {

            bitmapConfig = Bitmap.Config.ARGB_8888;

        }
        // resource bitmaps are imutable,
        // so we need to convert it to mutable one
        bitmap = bitmap.copy(bitmapConfig, true);

        Canvas canvas = new Canvas(bitmap);


        Paint colorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // LightingColorFilter(color, 0) multiplies each channel by the color's channel, so a white
        // pixel under 0xFF3366CC becomes 0x3366CC and dark areas stay dark.
        ColorFilter filter = new LightingColorFilter(color, 0);
        colorPaint.setColorFilter(filter);
        canvas.drawBitmap(bitmap, 0, 0, colorPaint);


        Paint experimentalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Picks the glyph color from a weighted brightness: pure red (255, 0, 0) gives 255 * 299 /
        // 1000 = 76, which is not above 127, so the glyph is white.
        experimentalPaint.setColor((Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000 > 127 ? Color.BLACK : Color.WHITE);

        // 14sp, scaled with the user's font size setting.
        float textSize = 14 * getContext().getResources().getDisplayMetrics().scaledDensity;
        experimentalPaint.setTextSize(textSize);
        experimentalPaint.setTextAlign(Paint.Align.CENTER);
        Rect textBounds = new Rect();
        experimentalPaint.setTypeface(FontManager.getInstance(getContext()).getFont("webFont"));
        experimentalPaint.getTextBounds(icon, 0, icon.length(), textBounds);


        // All three values come from the width: at 100 pixels the circle has radius 30 and center
        // (50, 34.61).
        float baseCircleWidth = bitmap.getWidth() * 0.6f;
        float baseCircleCenterX = bitmap.getWidth() * 0.5f;
        float baseCircleCenterY = bitmap.getWidth() * 0.3461f;
        Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setColor(color);
        canvas.drawCircle(baseCircleCenterX, baseCircleCenterY, baseCircleWidth / 2, circlePaint);


        // Only the two default codes go through getUnicodeValue; other icon text is drawn as
        // given. Subtracting exactCenterY puts the middle of the glyph on the circle's center.
        canvas.drawText(icon.equalsIgnoreCase("f05a") || icon.equalsIgnoreCase("f007") ? getUnicodeValue(icon) : icon, baseCircleCenterX, bitmap.getWidth() * 0.3461f - textBounds.exactCenterY(), experimentalPaint);

        return bitmap;

    }


    /**
     * Draw User Position Icon
     *
     * @return Bitmap
     */
    private Bitmap addUserPinIcon() {

        // 24dp square; at density 2 it is 48 pixels, giving a border radius of 21.6, a glow radius
        // of 22.6 and a body radius of 16.8.
        float squareSize = 24 * getResources().getDisplayMetrics().density;

        // base bitmap
        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = Bitmap.createBitmap((int) squareSize, (int) squareSize, conf);
        Canvas canvas = new Canvas(bitmap);


        Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // A half-transparent black ring, one pixel wider than the white border, drawn first so the
        // border covers all of it but its edge.
        glowPaint.setColor(0x7f000000);

        Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(Color.WHITE);

        Paint bodyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bodyPaint.setColor(0xff3498db);


        float borderDiameter = bitmap.getWidth() * 0.9f;
        float bodyDiameter = bitmap.getWidth() * 0.7f;

        float baseCircleCenterX = bitmap.getWidth() / 2f;
        float baseCircleCenterY = bitmap.getWidth() / 2f;

        canvas.drawCircle(baseCircleCenterX, baseCircleCenterY, (borderDiameter / 2) + 1, glowPaint);// glow dimension
        canvas.drawCircle(baseCircleCenterX, baseCircleCenterY, borderDiameter / 2, borderPaint); // border dimension
        canvas.drawCircle(baseCircleCenterX, baseCircleCenterY, bodyDiameter / 2, bodyPaint);


        return bitmap;

    }

    /**
     * Get unicode value
     *
     * @param icon String
     * @return String
     */
    private String getUnicodeValue(String icon) {

        // Returns an empty string when the lookup or conversion throws.
        String returnValue = "";
        try {

            // Html.fromHtml turns the markup from Utils.getIconCharacter into plain text.
            returnValue = Html.fromHtml(Utils.getIconCharacter(icon)).toString();

        } catch (Exception e) {


            e.printStackTrace();

        }

        return returnValue;

    }

    /**
     * Center on pins bounds
     */
    public void centerOnPins() {

        try {

            // Any exception from the map, including a camera update it cannot apply yet, is
            // printed and leaves firstTimeMove true.
            if (firstTimeMove && positionsCamera != null) {

                map.moveCamera(positionsCamera);

            } else {

                if (positionsCamera != null)
                    map.animateCamera(positionsCamera);

            }

            firstTimeMove = false;

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Center on user position
     */
    public void centerOnUser() {

        // Does nothing unless showUserLocation is set; because it shares firstTimeMove with
        // centerOnPins, whichever centers first jumps.
        if (showUserLocation) {

            try {

                if (firstTimeMove && userCamera != null) {

                    map.moveCamera(userCamera);

                } else {

                    if (userCamera != null)
                        map.animateCamera(userCamera);

                }

                firstTimeMove = false;

            } catch (Exception e) {
                e.printStackTrace();
            }


        }

    }

    /**
     * Set OnMapListener
     *
     * @param _onMapListener OnMapListener
     */
    public void setOnMapListener(OnMapListener _onMapListener) {
        onMapListener = _onMapListener;
    }

    /**
     * Set Scroll Enabled
     *
     * @param enabled boolean
     */
    public void setScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
    }

    /**
     * Set Zoom Control enabled
     *
     * @param enabled boolean
     */
    public void setZoomControlEnable(boolean enabled) {
        zoomEnabled = enabled;
    }

    /**
     * Set OnLoadMarkerView
     *
     * @param _onLoadMarkerView OnLoadMarkerView
     */
    public void setOnLoadMarkerView(OnLoadMarkerView _onLoadMarkerView) {
        onLoadMarkerView = _onLoadMarkerView;
    }

    /**
     * Get OnLoadMarkerView
     *
     * @return OnLoadMarkerView
     */
    public OnLoadMarkerView getOnLoadMarkerView() {
        return onLoadMarkerView;
    }

    /**
     * SetHasCustomDrawable
     *
     * @param which boolean
     */
    public void setHasCustomDrawable(boolean which) {

        // Read each time an item marker is added, so it only affects markers built after this
        // call.
        hasCustomDrawable = which;

    }

    /**
     * Info window adapter
     */
    private class FlatInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        /**
         * Builds the whole window for item markers; for the user pin it returns null, which lets
         * the map fall back to getInfoContents and then its default window.
         */
        @Override
        public View getInfoWindow(final Marker marker) {

            // bubble container
            final View containerView = layoutInflater.inflate(R.layout.map_annotation_container, null);
            Bubble bubble = (Bubble) containerView.findViewById(R.id.bubble);
            bubble.initialize();

            // base back annotation view
            View view = layoutInflater.inflate(R.layout.map_annotation, null);

            int markerPosition;

            final int position;

            String string_position = marker.getSnippet();

            try {

                markerPosition = Integer.parseInt(string_position);

            } catch (Exception e) {

                e.printStackTrace();
                markerPosition = -1;

            }

            if (markerPosition != -1) {

                position = markerPosition;


                ((TextView) view.findViewById(R.id.title)).setText(miaBaseBindingLocation.getTitle(markerPosition));
                ((TextView) view.findViewById(R.id.subtitle)).setText(miaBaseBindingLocation.getSubtitle(markerPosition));

                // Index 0 is used as the thumbnail width and index 1 as the height.
                int cropImageDim[] = Utils.getImageThumbnailSize(getContext());

                // load image thumb
                String image = miaBaseBindingLocation.getImage(markerPosition);
                if (image == null || image.equalsIgnoreCase("") || image.length() == 0) {

                    ((MIAImageView) view.findViewById(R.id.image)).setImageResource(R.drawable.ic_launcher);
                    // Calling showInfoWindow again makes the map ask for this window once more;
                    // recording the position in loaded stops that second call from repeating.
                    if (!loaded.contains(position)) {

                        loaded.add(position);
                        marker.showInfoWindow();

                    }


                } else {


                    // Builds the image address sized to the thumbnail dimensions.
                    String url = UrlsFactory.getCdnUrl(miaBaseBindingLocation.getImage(position), cropImageDim[0], cropImageDim[1]);

                    MIAImageView.Options opt = MIAImageView.Options.getInstance();
                    opt.fixedWidth = cropImageDim[0];
                    opt.fixedHeight = cropImageDim[1];
                    opt.placeholder = R.drawable.ic_launcher;

                    ((MIAImageView) view.findViewById(R.id.image)).setImageListener(new MIAImageView.ImageListener() {

                        @Override
                        public void onImageLoaded(MIAImageView miaImageView) {

                            // The window is redrawn once per position after its image has loaded,
                            // so later openings of the same marker skip the redraw.
                            if (!loaded.contains(position)) {

                                loaded.add(position);
                                marker.showInfoWindow();

                            }

                        }

                    });

                    ((MIAImageView) view.findViewById(R.id.image)).loadImage(url, "ic_launcher", opt);

                }

                ((TextView) view.findViewById(R.id.disclosure)).setTypeface(FontManager.getInstance(getContext()).getFont("webFont"));
                ((TextView) view.findViewById(R.id.disclosure)).setTextColor(Color.BLACK);
                ((TextView) view.findViewById(R.id.disclosure)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                ((TextView) view.findViewById(R.id.disclosure)).setText(getUnicodeValue("f129"));

                // add view to bubble container
                bubble.getContainerView().addView(view);

                // Only reported when nothing is selected; later bubbles, including a redraw of the
                // same marker, leave the stored view unchanged until a map tap clears it.
                if (onMapListener != null) {

                    if (annotationViewSelected == null) {

                        onMapListener.onAnnotationSelected(containerView);
                        annotationViewSelected = containerView;

                    }

                }

                return containerView;

            }

            return null;

        }

        @Override
        public View getInfoContents(Marker marker) {
            // Returning null here as well leaves the default window for markers getInfoWindow
            // declines.
            return null;
        }

    }

    /**
     * One-shot flag: when set, the next measure pass recenters on the pins.
     */
    private boolean canMeasure = false;

    public void setCanMeasure(boolean yesOrNo) {

        canMeasure = yesOrNo;

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);



        if (canMeasure) {

            // Cleared before centering so later measure passes do nothing until
            // setCanMeasure(true) is called again.
            canMeasure = false;

            centerOnPins();

        }

    }

    /**
     * Initialize and refresh Map View
     *
     * @param activity                Activity
     * @param miaBaseBindingLocation  MIABaseBindingLocation
     * @param ds_data                 JSONArray
     * @param layoutInflater          LayoutInflater
     * @param userPosition            MIAMapViewItem
     * @param positions               ArrayList<MIAMapViewItem>
     * @param showUserLocation        boolean
     */
    public void initMapView(Activity activity, MIABaseBindingLocation miaBaseBindingLocation, JSONArray ds_data, LayoutInflater layoutInflater, MIAMapViewItem userPosition, ArrayList<MIAMapViewItem> positions, boolean showUserLocation) {

        Logger.onChannel(Channel.DEBUG, "# MIAMapViewComponent : initMapView !!!");


        // set data
        this.activity = activity;
        this.miaBaseBindingLocation = miaBaseBindingLocation;
        this.ds_data = ds_data;
        this.layoutInflater = layoutInflater;

        this.showUserLocation = showUserLocation;
        this.userPosition = userPosition;
        this.positions = positions;
        // A fresh list per init, so bubbles of the new data are redrawn once their images load.
        this.loaded = new ArrayList<>();
        // mapFragment comes from createMapView, which must have run first; the map arrives later
        // through onMapReady.
        mapFragment.getMapAsync(this);

    }

}
